package ai.grazie.rules.de;
import ai.grazie.rules.common.CommaLicense.NeedCommas;
import ai.grazie.rules.common.PhraseCommaChange;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodeRange;

import java.util.ArrayList;
import java.util.List;

import static ai.grazie.rules.common.CommaLicense.addCommaDirectlyAfter;
import static ai.grazie.rules.common.CommaLicense.forRange;
import static ai.grazie.rules.common.CommonPatterns.arrow;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.ellipsis;
import static ai.grazie.rules.common.CommonPatterns.firstToken;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.lastWord;
import static ai.grazie.rules.common.CommonPatterns.openingParen;
import static ai.grazie.rules.common.CommonPatterns.reportWithPrevWord;
import static ai.grazie.rules.de.GermanTreePatterns.verbalClause;
import static ai.grazie.rules.de.GermanTreePatterns.whWord;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.or;
import static java.util.Objects.requireNonNull;

class PunctuationRules {
  static final NodePattern commaOrStronger = or(ellipsis, N.form("[,.;:!?|/]"), PUNCT.form("..+"), arrow);

  static final NodePattern eatLeft =
    or(N.withHeadRelation("cc"), N.form("nur|auch|doch").beforeHead(),
       N.form("zumindest"),
       N.withHeadRelation("advmod").inFormSequence(0, new String[]{".+mal", "p(er|ro)"}));

  static final NodePattern misparsedClauseBegin =
    or(N.form("mal").withDependent("det", N.form("jedes")),
       N.inFormSequence(1, new String[]{"vor", "allem"}),
       N.inFormSequence(1, new String[]{"unter", "anderem"}));
  static final NodePattern misparsedClauseEndPrev =
    N.form("dann").directlyAfter(N.withHeadRelation("cop|aux(:pass)?"));

  private static final NodePattern advclWithMisparsedConjAfter =
    N.withHead("advcl", N.withHeadRelation("conj")).beforeHead().withDependent("advmod", N.directlyAfterHead());

  private static NodePattern missingSubordinationComma() {
    return needSubordinationComma.and((node, match) -> {
      List<NodeRange> ranges = getNodeRangesForSubordinationComma(node);
      String message = null;
      PhraseCommaChange change = null; 
      List<NodeCorrector> correctors = new ArrayList<>();

      for (NodeRange range : ranges) {
        change = forRange(range.start(), range.end(), NeedCommas.around).addMissingCommas(commaOrOpening, commaOrClosing);
        if (change == null) {
          continue;
        } 
        message = change.selectMessage("Fehlendes Komma vor einem Nebensatz?", 
                                       "Fehlendes Komma nach einem Nebensatz?", 
                                       "Fehlende Kommas bei einem Nebensatz?");
        correctors.add(change.correct());
      }
      // The message and change come from the last range whose change was not null. An earlier
      // range producing a change still adds its corrector even if a later one yields null. When no
      // range produces a change, nothing is reported.
      if (change == null || message.isEmpty()) {
        return null;
      }
      return change.highlight(match).withCorrectors(correctors).withMessage(message);
    });
  }

  private static NodePattern misplacedSubordinationComma() {
    NodePattern advmod = N.withHeadRelation("advmod").onlyPos("ADV:MOD");
    // The comma after a modal adverb gets removed and re-added after the next word, so it ends up
    // directly before the subordinate clause.
    return comma.directlyAfter(advmod).and(reportWithPrevWord).directlyBefore(advmod.andOr(
      N.withHead(N.withHeadRelation("xcomp")),
      N.directlyBefore(N.pos("KON:UNT").withHead("mark", N.withHeadRelation("ccomp|csubj").markAs("Verb")))
        .withNextSibling(N.alreadyMarkedAs("Verb"))
    )).and((node, match) -> match.withCorrector(
      NodeCorrector.removeNode(node).join(addCommaDirectlyAfter(node.neighbor(1)))
    ).withMessage("Sollte das Komma direkt vor dem Nebensatz stehen?"));
  }

  private static final NodePattern ambiguousStart =
    or(
      N.form("auch|schon|besonders|noch|sogar|erst|immer"),
      // Kein erster Satz "Nur der Hund ist da."
      N.form("nur").directlyAfter(verbalClause.noDependents("aux(:pass)?|cop"))
    ).andNot(firstWord).andNot(lastWord)
     .andNot(N.directlyBefore(or( 
       N.pos("KON.*"), whWord, N.form("das"), commaOrStronger
     )));

  static List<NodeRange> getNodeRangesForSubordinationComma(Node node) {
    if (zusatz.matches(node)) {
      Node zusatzStart = node.neighbor(-1);
      // When the zusatz is preceded by a question word at the very start, the range begins one
      // token earlier.
      if (N.directlyAfter(firstToken.and(whWord)).matches(zusatzStart)) {
        zusatzStart = zusatzStart.prevNode();
      }
      return List.of(new NodeRange(zusatzStart, node));
    }

    Node start = node.phraseStart();
    Node prev = start.prevNode();
    Node end = node.phraseEnd();
    // The phrase start is widened only when it is not already a comma or an opening token.
    // Otherwise a comma that is already present would get pulled inside the range.
    if (!commaOrOpening.matches(start) && eatLeft.matches(prev)) {
      start = prev;
    } else if (!commaOrOpening.matches(start) && misparsedClauseBegin.matches(prev)) {
      // For "vor allem" and "unter anderem", the second word matches, so the start moves back to
      // the phrase of the word before it. This keeps the whole two-word expression inside the
      // clause.
      start = prev.hasForm("allem|anderem") && prev.prevNode() != null ? prev.prevNode().phraseStart() : prev.phraseStart();
    } else if (openingParen.matches(start) && start.head() != null &&
               start.head().nextSibling() != null && start.head().nextSibling().isBefore(end)) {
      start = start.head().nextSibling().phraseStart();
    }
    
    // The end is checked twice, first extended forward and then shortened back by one node. Both
    // steps are skipped when the end is already a comma or a closing token.
    if (!commaOrClosing.matches(end) && misparsedClauseEndNext.matches(end.nextNode())) {
      end = end.nextNode();
    }
    if (!commaOrClosing.matches(end) && misparsedClauseEndPrev.matches(end)) {
      end = end.prevNode();
    }

    if (aclWithMisattachedConjAfter.matches(node) || ccompAdvclWithMisattachedConjAfter.matches(node)) {
      end = requireNonNull(node.nextSibling()).phraseEnd();
    }
    if (advclWithMisparsedConjAfter.matches(node)) {
      end = node;
    }
    if (withMisattachedConjDependent.matches(node)) {
      Node conjDep = node.findSingleDependent("conj");
      if (conjDep != null) {
        // Only the first conj dependent's phrase bounds the end, so the clause stops right before
        // that conjunct starts; when no single conj dependent is found, the end is left as it was.
        end = node.findSingleDependent("conj").phraseStart().prevNode();
      }
    }
    // An ambiguous particle such as "auch" or "sogar" may belong to the clause or to the words
    // before it. Two candidate ranges are returned, one with the particle and one without, and
    // each is checked separately for missing commas.
    if (ambiguousStart.matches(start)) {
      return List.of(new NodeRange(start, end), new NodeRange(start.nextNode(), end));
    } else if (ambiguousStart.matches(prev)) {
      return List.of(new NodeRange(prev, end), new NodeRange(start, end));
    }

    return List.of(new NodeRange(start, end));
  }
}
