package ai.grazie.rules.de;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import java.util.List;

class PunctuationRules {

  private static NodePattern abbreviationsWithDot() {
    // A token that is directly followed by one or more dots
    NodePattern beforeDot = NodePattern.N.directlyBefore(NodePattern.N.form("\\.+"));
    // The nested or() groups the branches so that message() labels the dotted-abbreviation fixes
    // separately from the single-dot ones. Regrouping them would change which message each match
    // shows.
    return NodePattern.or(NodePattern.or(NodePattern.or(

        NodePattern.or(

            NodePattern.N.inFormSequence(0, "z", "\\.", "B")
                .withNeighbor(2, NodePattern.not(beforeDot).markAs("End")),

            NodePattern.N.inFormSequence(0, "z", "B")
                .andOr(
                    NodePattern.N
                        .withNeighbor(1, NodePattern.N.directlyBefore(CommonPatterns.dot.markAs("End"))),
                    NodePattern.not(beforeDot).markAs("End")
                )
        ).correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("End"), "z.\u00a0B.")),

        NodePattern.N.form("zB").andOr(
            NodePattern.N.withHeadRelation("advmod|dep"),
            NodePattern.ROOT.directlyBefore(CommonPatterns.colon)
        ).andOr(
            beforeDot.correct(NodeCorrector.replace("z.\u00a0B")),
            NodePattern.N.correct(NodeCorrector.replace("z.\u00a0B."))
        ).andNot(NodePattern.N.formCaseSensitive("zB").and(GermanParameters.VARIANT.withValue("AT")))

    ),

        NodePattern.or(
            NodePattern.N.inFormSequence(0, "u", "a", "\\.").withNeighbor(2, NodePattern.N.markAs("End")),
            NodePattern.N.inFormSequence(0, "u", "\\.", "a").withNeighbor(2, NodePattern.not(beforeDot).markAs("End"))
        ).correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("End"), "u.\u00a0a.")),

        NodePattern.N.form("u\\.a").andNot(beforeDot).correct(NodeCorrector.replace("u.\u00a0a.")),

        NodePattern.N.inFormSequence(0, "o", "\u00C4", "\\.")
            .directlyBeforeHead()
            .withNeighbor(2, NodePattern.N.markAs("End"))
            .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("End"), "o.\u00a0\u00C4.")),

        NodePattern.N.form("idR").andOr(
            beforeDot.correct(NodeCorrector.replace("i.\u00a0d.\u00a0R")),
            NodePattern.N.correct(NodeCorrector.replace("i.\u00a0d.\u00a0R."))
        ),

        NodePattern.N.form("eV").withHead("flat(:name)?", SpellingRules.noun).andOr(
            beforeDot.correct(NodeCorrector.replace("e.V")),
            NodePattern.N.correct(NodeCorrector.replace("e.V."))
        ),

        NodePattern.N.inFormSequence(1, "z", "H(dn?)?").andOr(
            beforeDot.correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(),
                m -> List.of("z.\u00a0" + m.anchor().form()))),
            NodePattern.N.correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(),
                m -> List.of("z.\u00a0" + m.anchor().form() + ".")))
        ),

        NodePattern.N.inFormSequence(0, "[nv]", "Chr").andOr(
            NodePattern.N.withNeighbor(1, beforeDot)
                .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1),
                    m -> List.of(m.anchor().form() + ".\u00a0Chr"))),
            NodePattern.N.correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1),
                m -> List.of(m.anchor().form() + ".\u00a0Chr.")))
        ),

        NodePattern.N.inFormSequence(1, "i", "[AV]")
            .directlyBefore(NodePattern.or(
                NodePattern.N.label("PERSON"),
                NodePattern.N.form("von")
            ))
            .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(),
                    m -> List.of("i.\u00a0" + m.anchor().form() + ".")))

    ).message("Schreiben Sie diese Abkürzung mit Punkten"),
    NodePattern.or(
        NodePattern.N.inFormSequence(1, "ad", "lib"),
        NodePattern.N.inFormSequence(1, "et", "al"),
        NodePattern.N.form("etc").noHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
    ).andNot(beforeDot)
        .message("Schreiben Sie diese Abkürzung mit Punkt")
        .correct(NodeCorrector.insertAfter("."))

  );
  }

  /**
   * Flags plural abbreviations written with a hyphen, such as "PKW-s", and deletes the "-s" node.
   * The fix acts only where the abbreviation has no space after it, so the tokens form one written
   * word.
   */
  private static NodePattern pluralWithHyphen() {
    // The first branch matches case-sensitive capital runs, optionally with lowercase letters
    // after the first capital. The second allows any case but needs no vowels and a noun tag, so
    // ordinary words are left alone.
    return NodePattern.or(
        NodePattern.N.formCaseSensitive("[A-Z\u00c4\u00d6\u00dc]([a-z\u00e4\u00f6\u00fc\u00df]+)?[A-Z\u00c4\u00d6\u00dc]+|[A-Z\u00c4\u00d6\u00dc]+"),
        NodePattern.N.form("[A-Z]+").noForm(".*[aeiou\u00e4\u00f6\u00fc].*").pos("SUB.*")
    ).noSpaceAfter()
        .directlyBefore(
            NodePattern.N.inFormSequence(0, "-", "s")
                .and(CommonPatterns.reportWithPrevWord).correct(NodeCorrector.replace(""))
        )
        .andNot(NodePattern.N.withNeighbor(2, NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("appos|flat"))))
        .message("Vermeiden Sie den Bindestrich in der Pluralform von Abkürzungen");
  }
}
