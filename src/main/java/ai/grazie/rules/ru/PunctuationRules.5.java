package ai.grazie.rules.ru;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.ReportingKind;

import static ai.grazie.rules.common.CommonPatterns.beforeSkipping;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.or;

class PunctuationRules {
  /**
   * Marks a "как" that is a case, mark or cc dependent placed before its head as "Kak", so later
   * branches can test that exact node with markedNodeMatches.
   */
  private static final NodePattern withKakMark = NodePattern.N.withDependent("case|mark|cc",
      NodePattern.N.form("как").beforeHead().markAs("Kak"));

  /**
   * Matches a noun after its "как" whose head is a verb via obl/advcl and which has a conj
   * dependent introduced by "так и"; commas around that whole construction get removed.
   */
  private static final NodePattern kakTakI = withKakMark.afterHead().pos("NN.*")
      .withHead("obl|advcl", NodePattern.N.pos("VB.*")).withDependent("conj",
          NodePattern.N.withDependent("cc", NodePattern.N.inFormSequence(0, "так", "и")));

  /**
   * Head has a next sibling joined by conj with a cc marked "CC", and the phrase ends inside a
   * conj between them; the "такой как" branches exclude this case with andNot.
   */
  private static final NodePattern conjAmbiguityAtEnd = NodePattern.N.markAs("Head")
      .withNextSibling(
          NodePattern.N.withHeadRelation("conj").withDependent("cc", NodePattern.N.markAs("CC")))
      .withPhraseEnd(NodePattern.N.inPhrase(NodePattern.N.between("Head", "CC").withHeadRelation("conj")));

  /**
   * Removes commas from the start of the surrounding phrase to the end of the matched node's
   * phrase.
   */
  static final NodePattern removeSurroundingCommas = NodePattern
      .custom((node, match) -> removeCommas(match, surroundingPhraseStart(node), node.phraseEnd()));

  /**
   * Spaced hyphens become spaced dashes unless compHyphen holds or they sit between Latin tokens;
   * a hyphen that separates a range gets the range dash instead.
   */
  static Rule.PatternRule hyphenToDashRule() {
    return new Rule.PatternRule(
        "Typography.HYPHEN_TO_DASH", "Дефис вместо тире",
        "Для разделения членов предложения используется тире.", "https://russkiiyazyk.ru/punktuatsiya/defis-tire.html",
        () -> CommonPatterns.dashLikeHyphens
            .andOr(NodePattern.N.spaceAround().andNot(compHyphen)
                .andNot(NodePattern.N.directlyAfter(CommonPatterns.latin)
                    .directlyBefore(CommonPatterns.latin))
                .and(toSpacedDash("HyphenToDash"))
                .message("Используйте тире между членами предложения"),
                separatesRange.and(toDashInRange)),
        new Example("Дефис и <b>тире - это</b> разные знаки.", "Дефис и <b>тире — это</b> разные знаки."))
        .honorCrazyParses()
        .coveringLTRules("TIRE", "RU_DASH_RULE", "COMMA_DEFIS");
  }

  private static NodePattern kakPunctuation() {
    NodePattern such = NodePattern.N.lemma("такой")
        .withHeadRelation("det|root").markAs("Such");
    // Requires "как" to attach through case/mark to an obl/advcl headed by the node already marked
    // "Such", so it only matches once such has run.
    NodePattern kakInSuch = NodePattern.N.form("как")
            .withHead("case|mark", NodePattern.N.withHead("advcl|obl", NodePattern.N.alreadyMarkedAs("Such")));

    // A comma right after a reported node is replaced by " —", and the report extends to the next
    // node.
    NodePattern subjKakPredComma =
      CommonPatterns.comma.correct(NodeCorrector.replace("", " —"))
        .and(CommonPatterns.reportWithNext)
        .directlyAfter(NodePattern.N.includeIntoReport());
    return
        or(
          N.inFormSequence(4, "все", ",", "как", "на", "подбор")
            .and((node, match1) -> removeCommas(match1, node.neighbor(-3), node))
            .message("Фразеологизм «все как на подбор» запятыми не выделяется"),

          NodePattern.N.pos("NN.*").and(withKakMark)
            .andOr(N.afterHead()
                     .withHead("nmod|acl", N.pos("NN.*").withDependent("det", N.lemma("такой").markAs("Det")))
                     .and(sameMsgSurround("Обороты с союзом «как» после указательного слова «такой» выделяются запятыми"))
                     .reportRangeTo("Det", ReportingKind.Hover),

                   N.afterHead().withHeadRelation("acl")
                     .and(markedNodeMatches("Kak", N.directlyBefore(N.form("и"))))
                     .and(sameMsgSurround("Обороты, вводимые «как и», выделяются запятыми")),

                   NodePattern.N.markAs("Acl").withHead("acl",
                       ROOT.pos("P?NN.*").noDependents(
                         N.afterHead().before("Acl")))
                              .withPhraseStart(subjKakPredComma)
                     .message("Запятая между подлежащим и сказуемым не нужна; для акцентирования сказуемого можно использовать тире"),
                   ROOT.withDependent("nsubj", N.pos("P?NN.*").beforeHead())
                     .and(markedNodeMatches("Kak", N.directlyAfter(subjKakPredComma)))
                     .message("Запятая между подлежащим и сказуемым не нужна; для акцентирования сказуемого можно использовать тире")),

          qualityKak.and(removeSurroundingCommas)
            .message("Обороты с союзом «как» в значении «в качестве» не выделяются запятыми"),
          kakTakI.and(removeSurroundingCommas)
            .message("Запятые вокруг выражения «как …, так и …» не ставятся"),
          such.andOr(N.directlyBefore(kakInSuch).noDependents("nsubj.*|csubj.*")
                       .and(sameMsgSurround("Уточняющие обороты со сложным союзом «такой как» выделяются запятыми")),
                     N.includeIntoReport()
                       .directlyAfter(CommonPatterns.comma)
                       .and(beforeSkipping(N.form("же"), CommonPatterns.comma
                         .includeIntoReport().directlyBefore(kakInSuch.includeIntoReport())
                         .correct(NodeCorrector.replace(""))
                         .message("Лишняя запятая внутри сложного союза «$Such как»?"))),
                     N.includeIntoReport().directlyAfter(N.form("не"))
                       .and(beforeSkipping(N.form("же"), kakInSuch.includeIntoReport()
                         .correct(NodeCorrector.insertAfterPrevious(","))
                         .message("При отрицании запятая ставится внутри оборота «$Such как»"))))
                   .andNot(conjAmbiguityAtEnd),
          modifiedKak.directlyAfter(unmandatedComma.correct(NodeCorrector.replace("")))
            .reportRangeTo("Prev").and((node, match) -> {
              String prev = match.getMarkedNode("Prev").lowForm();
              // "точь" is the lowered form of the token before "как"; the message shows the full
              // "точь-в-точь".
              if (prev.equals("точь")) {
                prev = "точь-в-точь";
              }
              return match.withMessage("В сравнительных оборотах с «" + prev + " как» запятая не нужна");
            }),
          kakIdiom.withHead("obl|advcl",
                            or(N.inFormSequence(0, ".*", ",", "как"),
                               N.withDependent("obj", N.withPhraseEnd(N.inFormSequence(0, ".*", ",", "как")))))
            .and(removeSurroundingCommas)
            .message("Фразеологизмы с «как» запятыми не выделяются")
        );
  }

  private static NodePattern sameMsgSurround(String msg) {
    // The same message fills all three message arguments.
    return NodePattern.custom((acl, match) -> surroundWithCommas(match, surroundingPhraseStart(acl), acl.phraseEnd(),
                                                                 false, msg, msg, msg));
  }
}
