package ai.grazie.rules.ru;
import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.PhraseCommaChange;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

class PunctuationRules {
  /**
   * A token ends a sentence only if a space and a capitalized word follow it, and it is a closing
   * parenthesis right after unspaced terminal punctuation, an arrow, or a form ending in a period.
   */
  static final NodePattern sentenceBoundary =
    NodePattern.N.spaceAfter().directlyBefore(CommonPatterns.capitalized).andOr(
      CommonPatterns.closingParen.directlyAfter(NodePattern.N.form("[.!?]").noSpaceAfter()),
      CommonPatterns.arrow,
      NodePattern.N.form(".*\\.")
    );

  /**
   * «однако» opening its phrase is not licensed for commas, unless its phrase has a «!» punct
   * dependent or it stands right before a comma and a parataxis dependent.
   */
  private static final NodePattern odnakoStart =
    CommonPatterns.firstChildPhrase.andNot(NodePattern.N.inPhrase(NodePattern.N.withDependent("punct", NodePattern.N.form("!"))))
      .andNot(NodePattern.N.directlyBefore(
        CommonPatterns.comma.directlyBefore(NodePattern.N.withHeadRelation("parataxis"))
      ));

  private static final NodePattern startAdjoiningConjunction = NodePattern.N.form("и|а|но").and(CommonPatterns.firstPhrase);

  private static final NodePattern noCommaDptPhrase = NodePattern.or(
    NodePattern.N.inFormSequence(0, "хотя", "бы"),
    fixedDptPhrase
  );

  private static final NodePattern allowedBeforeConj = NodePattern.N.form("опа");

  private static final NodePattern kakPopalo = NodePattern.N.form("попало|угодно").markAs("Head").directlyAfter(bareWh);

  /**
   * Matches only when a comma sits two tokens before this verb and the first verb three tokens
   * before it.
   */
  private static final NodePattern whatWillBe =
    whatWillBeVerb2.withNeighbor(-2, CommonPatterns.comma).withNeighbor(-3, whatWillBeVerb1);

  /**
   * Covers a participle after its head that was attached as a conjunct of a noun carrying a det
   * dependent, where that noun follows the participle.
   */
  private static final NodePattern misparsedDetPtNoun =
    NodePattern.N.afterHead().pos("PT:.*").markAs("PT")
      .withHead("conj", NodePattern.N.withHead("det", NodePattern.N.pos("NN.*").after("PT")));

  static final NodePattern removeSurroundingCommas =
    NodePattern.custom((node, match) -> removeCommas(match, surroundingPhraseStart(node), node.phraseEnd()));

  private static final NodePattern ptPhraseNeedingNoCommas = NodePattern.or(
    NodePattern.N.beforeHead().withHeadRelation("amod|acl").withPrevSibling(NodePattern.N.withHeadRelation("det")),
    misparsedDetPtNoun
  );

  private static final NodePattern comparativeSubordinateClause =
    NodePattern.N.withHead("advcl", NodePattern.N.withDependent("mark", NodePattern.N.form("чем"))).withDependent("mark", NodePattern.N.form("тем"));

  private static final NodePattern andOr = NodePattern.N.form("и|или");

  private static final NodePattern withKakMark =
    NodePattern.N.withDependent("case|mark|cc", NodePattern.N.form("как").beforeHead().markAs("Kak"));

  private static final NodePattern kakTakI =
    withKakMark.afterHead().pos("NN.*")
      .withHead("obl|advcl", NodePattern.N.pos("VB.*"))
      .withDependent("conj", NodePattern.N.withDependent("cc", NodePattern.N.inFormSequence(0, "так", "и")));

  private static final NodePattern toJest = NodePattern.N.inFormSequence(1, "то", "есть");

  /**
   * Widens the phrase start leftwards so commas go before a leading conjunction, «ну» or «то
   * есть», not between it and the phrase.
   */
  private static Node surroundingPhraseStart(Node node) {
    Node start = node.phraseStart();
    Node prev = start.prevNode();
    // A preceding «а»/«и» is taken in only for advcl or csubj heads, and only if the phrase does
    // not already start with punctuation.
    if (prev != null && !NodePattern.PUNCT.matches(start) && (node.hasHeadRelation("advcl|csubj") && prev.hasForm("[аи]") || startAdjoiningConjunction.matches(prev))) {
      start = prev;
      prev = start.prevNode();
    }
    if (prev != null && prev.hasForm("ну")) {
      start = prev;
    } else if (toJest.matches(prev)) {
      start = prev.prevNode();
    }
    return start;
  }

  /**
   * A null change means no comma needs removing, so the pattern yields no match.
   */
  private static NodeMatch removeCommas(NodeMatch match, @NotNull Node start, @NotNull Node end) {
    PhraseCommaChange change = PhraseCommaChange.removeSurroundingCommas(start, end, unmandatedComma);
    return change == null ? null : change.highlightAndCorrect(match);
  }

  /**
   * Inanimate nouns, nouns with pronoun appositions or conjuncts, nouns right after «вон» and
   * phrases ending in a dash are not treated as address.
   */
  private static NodePattern vocativeComma() {
    return NodePattern.N.withHead("vocative", NodePattern.N).pos("NN:.*").noPos("NN:Inanim.*")
      .noDependents("appos|conj", NodePattern.N.pos("PNN.*"))
      .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("вон")))
      .withPhraseEnd(NodePattern.not(RussianTreePatterns.dashes))
      .and((node, match) -> surroundWithCommas(match, surroundingPhraseStart(node), node.phraseEnd(), false,
                                               "Пропущена запятая перед обращением?",
                                               "Пропущена запятая после обращения?",
                                               "Пропущены запятые при обращении?")
      );
  }

  /**
   * Inserts a comma after the preceding token when «а»/«но» coordinates a conjunct and that token
   * is not punctuation, a sentence end, «опа» or a dependent before its head.
   */
  private static NodePattern conjunctionComma() {
    return RussianTreePatterns.aNo.includeIntoReport().withHead("cc", NodePattern.N.withHead("conj", NodePattern.N.pos(".*")))
      .directlyAfter(NodePattern.not(NodePattern.PUNCT).andNot(sentenceBoundary).andNot(allowedBeforeConj).andNot(NodePattern.N.beforeHead()).includeIntoReport())
      .correct(NodeCorrector.insertAfterPrevious(","))
      .message("Пропущена запятая перед союзом «$_»?");
  }
  
  /**
   * Obl phrases count as clarifying only when they follow a sibling obl on the same side of the
   * head and end in a comma.
   */
  private static final NodePattern clarifyingPhrase =
    NodePattern.or(
      NodePattern.N
        .withHeadRelation("obl").andNot(withKakMark)
        .withPrevSibling(NodePattern.N.withHeadRelation("obl"))
        .withPhraseEnd(CommonPatterns.comma)
        .andOr(NodePattern.N.beforeHead().withPrevSibling(NodePattern.N.beforeHead()),
               NodePattern.N.afterHead().withPrevSibling(NodePattern.N.afterHead())
        ),
      NodePattern.N
        .afterHead().withHead("obl", NodePattern.N.withDependent("advmod"))
        .and(CommonPatterns.phraseStartsWithComma).andNot(withKakMark)
        .noDependents(NodePattern.or(andOr, NodePattern.N.form("также"))),
      NodePattern.N.afterHead().withHeadRelation("advmod").withDependent("obl"),
      NodePattern.N.afterHead().withHeadRelation("parataxis").withDependent("mark", NodePattern.N.inFormSequence(0, "то", "есть"))
    );

  private static final NodePattern licenseCommasAround = NodePattern.or(
    NodePattern.N.pos("DPT:.*").andNot(noCommaDptPhrase),
    NodePattern.N.withDependent("cop", NodePattern.N.pos("DPT:.*")),
    clarifyingPhrase,
    NodePattern.N.withDependent("case", NodePattern.N.form("несмотря|согласно|вопреки|помимо|кроме|подобно")),
    NodePattern.N.withDependent("cc", NodePattern.N.form("прич[её]м")),
    NodePattern.N.withHeadRelation("advmod").andOr(
      NodePattern.N.withDependent("advmod", NodePattern.N.form("хоть")),
      NodePattern.N.withNextSibling(withKakMark.withHeadRelation("obl"))
    ),
    NodePattern.N.inFormSequence(0, "вкупе", "с"),
    NodePattern.N.form("случа(е|ях)").withDependent("case", NodePattern.N.form("в")).withDependent("nmod", Case.R.posPattern).andNot(CommonPatterns.firstPhrase),
    NodePattern.N.form("стороны").withDependent("case", NodePattern.N.form("с")).withDependent("amod|nummod", NodePattern.or(NodePattern.N.form("одной|другой"), NodePattern.N.pos("Ord.*"))),
    NodePattern.N.withDependent("case", NodePattern.N.form("кроме")).withHead("nmod", NodePattern.N.lemma("никто|ничто")),
    NodePattern.N.form("вдобавок").withDependent("obl"),
    NodePattern.N.form("однако").andNot(odnakoStart),
    NodePattern.N.withDependent("parataxis", NodePattern.N.form("вернее")),
    NodePattern.N.withHeadRelation("parataxis").andOr(
      RussianTreePatterns.clause,
      NodePattern.N.pos("PRDC"),
      NodePattern.N.withDependent("case", NodePattern.N.inFormSequence(0, "в", "отличие", "от")),
      NodePattern.N.withDependent("obl", NodePattern.N.form("особенно")),
      NodePattern.N.withDependent("parataxis|advmod", NodePattern.N.form("например")),
      NodePattern.N.lemma("увер[ия]ть"),
      NodePattern.N.form("прежде|раньше").withDependent("mark", NodePattern.N.form("как"))
    ),
    RussianTreePatterns.whPhrase.withHeadRelation("csubj|obl")
      .andNot(qualityKak).andNot(kakIdiom).andNot(kakTakI).noDependents(modifiedKak),
    NodePattern.N.pos("NN.*").withHead("appos", NodePattern.N.pos("NN.*")).withDependent(".*"),
    NodePattern.N.pos("ADJ:Posit.*").markAs("Adj").withDependent(".*").withHead("amod", NodePattern.N.before("Adj")),
    NodePattern.N.withHeadRelation("advcl|acl.*|ccomp|flat:foreign").andNot(whatWillBe).andNot(whatsNeeded).andNot(misparsedAdverbWh).andNot(fixedDptPhrase).andNot(ptPhraseNeedingNoCommas).andNot(qualityKak).andNot(kakIdiom).andNot(kakTakI).andNot(kakPopalo).andNot(comparativeSubordinateClause),
    NodePattern.N.withHeadRelation("nmod").withDependent("advmod", NodePattern.N.form("даже")),
    NodePattern.N.withHeadRelation("det").lemma("такой").directlyBefore(NodePattern.N.form("как")),
    NodePattern.N.withHeadRelation("vocative").trace("vocative comma licensing"),
    NodePattern.N.withHeadRelation("conj").andOr(
      NodePattern.N.withDependent("nmod", NodePattern.N.inFormSequence(2, "в", "том", "числе")),
      CommonPatterns.possiblySkipDown("obl", NodePattern.N.withDependent("advmod", NodePattern.N.form("только"))),
      NodePattern.N.withHead(NodePattern.N.pos("ADV")),
      NodePattern.N.pos("ADJ:Short:Neut").withOnlyDependents(NodePattern.or(NodePattern.PUNCT, NodePattern.N.form("но"))),
      NodePattern.N.withDependent("advmod", NodePattern.N.inFormSequence(1, "но|а", "не"))
    ),
    NodePattern.N.withHeadRelation("amod").andOr(
      NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("det")),
      NodePattern.N.pos("PT.*").afterHead()
    ),
    NodePattern.N.withHeadRelation("discourse").andOr(NodePattern.N.form("нет?"), NodePattern.N.noPos()),
    NodePattern.N.inFormSequence(0, "наконец", "-", "то"),
    NodePattern.N.inFormSequence(1, "по", "сути")
  );

  /**
   * A conjunct of a root «как на подбор» that has only punctuation dependents gets no comma before
   * it.
   */
  private static final NodePattern licenseCommasBefore = NodePattern.or(
    RussianTreePatterns.aNo,
    NodePattern.N
      .afterHead().withHeadRelation("conj|parataxis")
      .andNot(NodePattern.N.withHead("conj", NodePattern.ROOT.inFormSequence(2, "как", "на", "подбор")).withOnlyDependents(NodePattern.PUNCT))
      .andNot(whatsNeeded).andNot(whatWillBe).andNot(misparsedDetPtNoun).andNot(nestedCoordinatedPhrase).andNot(noCommaDptPhrase)
  );

  /**
   * Introductory licenses come first. One node can add both an around and a before license.
   */
  private static List<CommaLicense> licensedCommas(Node node) {
    List<CommaLicense> result = new ArrayList<>(IntroductoryConstructions.analyze(node));

    if(licenseCommasAround.matches(node)) {
      result.add(CommaLicense.forPhrase(node, CommaLicense.NeedCommas.around));
    }

    if(licenseCommasBefore.matches(node)) {
      result.add(CommaLicense.forPhrase(node, CommaLicense.NeedCommas.before));
    }
    return result;
  }
}
