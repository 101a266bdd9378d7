package ai.grazie.rules.ru;
import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.PhraseCommaChange;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import java.util.Objects;

import one.util.streamex.StreamEx;
import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.DASH_NODE;
import static ai.grazie.rules.common.CommonPatterns.arrow;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.closingParen;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.firstPhrase;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.lastWord;
import static ai.grazie.rules.common.CommonPatterns.latin;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.noSpaceHyphen;
import static ai.grazie.rules.common.CommonPatterns.openingParen;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.skipBack;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.common.CommonPatterns.withPrevWord;
import static ai.grazie.rules.ru.ComplexConjunctions.allComplexConjunctions;
import static ai.grazie.rules.ru.ComplexConjunctions.nesmotryaNaToChto;
import static ai.grazie.rules.ru.GrammarRules.aclAfterHead;
import static ai.grazie.rules.ru.GrammarRules.finiteTsa;
import static ai.grazie.rules.ru.RussianTreePatterns.clause;
import static ai.grazie.rules.ru.RussianTreePatterns.closingQuotations;
import static ai.grazie.rules.ru.RussianTreePatterns.commaOrStronger;
import static ai.grazie.rules.ru.RussianTreePatterns.dashes;
import static ai.grazie.rules.ru.RussianTreePatterns.definitelyClosingQuotations;
import static ai.grazie.rules.ru.RussianTreePatterns.finiteVerb;
import static ai.grazie.rules.ru.RussianTreePatterns.foreignWord;
import static ai.grazie.rules.ru.RussianTreePatterns.infinitive;
import static ai.grazie.rules.ru.RussianTreePatterns.whPhrase;
import static ai.grazie.rules.ru.RussianTreePatterns.whWord;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Russian-specific punctuation rules & patterns.
 */
class PunctuationRules {
  /**
   * Marks a node as ending a sentence when the next word is capitalized and a space follows. That
   * holds after a closing bracket that directly follows ".", "!" or "?" with no space, after an
   * arrow, or after any form ending in a dot.
   */
  static final NodePattern sentenceBoundary = N.spaceAfter()
  .directlyBefore(capitalized).andOr(
    closingParen.directlyAfter(N.form("[.!?]").noSpaceAfter()),
    arrow,
    N.form(".*\\.")
  );

  /**
   * Punctuation that already closes a subordinate clause on its right, so no comma is suggested
   * there.
   */
  static final NodePattern commaOrClosing = or(commaOrStronger, closingQuotations, N.form("[)>\\]]"),
          sentenceBoundary);

  /**
   * The "как попало" / "как угодно" type, where "попало|угодно" directly follows a bare wh-word;
   * excluded from subordinate clauses below.
   */
  private static final NodePattern kakPopalo =
      N.form("попало|угодно").markAs("Head").directlyAfter(bareWh);

  private static final NodePattern whatWillBeVerb1 = or(N.pos("VB:(IMP|INF):TRANS.*"), 
    N.lemma("быть"));

  /**
   * A "чем ..., тем ..." comparison: an advcl marked by "чем" whose head is itself marked by
   * "тем".
   */
  private static final NodePattern comparativeSubordinateClause = N.withHead("advcl",
      N.withDependent("mark", N.form("чем")))
            .withDependent("mark", N.form("тем"));

  private static final NodePattern andOr = N.form("и|или");

  private static final NodePattern withHowMark = N.withDependent("mark", N.form("как"));

  /**
   * Offers a dot after prev instead of commas, because a capitalized word with no punctuation
   * before it suggests two sentences run together.
   */
  private static NodeMatch suggestDot(NodeMatch match, Node prev) {
    return match.withCorrector(NodeCorrector.insertAfter(prev, "."))
            .withMessage("Пропущена точка между предложениями?")
            .withSuppressableKind(NodeMatch.SuppressableKind.UNDECORATED_SENTENCE_SEPARATION);
  }

  /**
   * Clause introduced by "ли" right after a word with no left dependents, marked Start. End is the
   * phrase end of a following acl verb or of the copula's head.
   */
  private static NodePattern whetherSubordinationComma() {
    return N.form("ли").withHeadRelation("advmod")
            .directlyAfter(N.noDependents(N.beforeHead()).markAs("Start"))
            .directlyBefore(N.inPhrase(or(
                    N.pos("VB.*").andNot(N.before("Start"))
                            .afterHead().withHeadRelation("acl")
                            .withPhraseEnd(N.markAs("End")),
                    N.withHead("cop", N.alreadyMarkedAs("Start").withPhraseEnd(N.markAs("End")))
            )))
            .and((node, match) -> surroundWithCommas(match, match.getMarkedNode("Start"), match.getMarkedNode("End"),
                    false,
                    "Пропущена запятая перед придаточным предложением?",
                    "Пропущена запятая после придаточного предложения?",
                    "Пропущены запятые вокруг придаточного предложения?"
            ));
  }

  /**
   * The comma range starts at the surrounding phrase start and ends at the advcl's phrase end.
   */
  private static NodePattern comparativeSubordinationComma() {
    return comparativeSubordinateClause
            .and((node, match) -> surroundWithCommas(match, surroundingPhraseStart(node), node.phraseEnd(),
                    false,
                    "Пропущена запятая перед придаточным предложением?",
                    "Пропущена запятая после придаточного предложения?",
                    "Пропущены запятые вокруг придаточного предложения?"
            ));
  }

  private static NodePattern whSubordinationComma() {
    NodePattern afterPunctOrStart = or(N.directlyAfter(PUNCT), firstPhrase);
    // One pattern per complex conjunction, anchored on its last word. It checks that the first
    // word follows punctuation or opens the phrase; for a three-word conjunction that word is
    // neighbor -2.
    NodePattern toIgnoreWh = or(allComplexConjunctions()
            .map(words -> N.inFormSequence(words.length - 1, words).withNeighbor(-words.length + 1, afterPunctOrStart))
            .toArray(NodePattern[]::new));
    NodePattern afterAnotherConjunction = N.directlyAfter(or(N.pos("CONJ"), N.form("поэтому")));
    NodePattern notConj = N.withHead("fixed", N.form("пока"));
    // Correlative "то/так/тогда/значит" opening the main clause; a hyphenated "-то" without spaces
    // is excluded.
    NodePattern pairingConjunctionPart = N.form("то|так|тогда|значит")
            .andNot(N.directlyAfter(noSpaceHyphen))
            .markAs("ConjPart").inPhrase(clause.after("ConjPart"));
    NodePattern withPairingConjunctionPart = N.beforeHead().andOr(
            N.withHead(N.withDependent("mark|discourse", pairingConjunctionPart)),
            N.withPhraseEnd(pairingConjunctionPart)
    );
    NodePattern withWhereMark = N.withDependent("mark|advmod", N.form("где"));
    // The head counts only if it is not "всё/все" and not in an abbreviation-rooted phrase. No
    // closing paren may lie between it and the subordinate clause, unless an opening paren comes
    // first.
    NodePattern mainClause =
            not(N.form("вс[её]")).andNot(N.inPhrase(ROOT.pos("ABR.*")))
                    .andOr(
                            N.noMatchUntil("Subordinate", closingParen),
                            N.anyMatchUntil("Subordinate", openingParen)
                    );
    NodePattern unsplittablePhrase =
            or(
                    whatWillBeVerb2.andOr(N.withHead("ccomp", whatWillBeVerb1),
                            N.withHead("acl", not(possiblyConj(N.withHeadRelation(
                                    "nsubj(:pass)?|i?obj|obl(:agent)?|nmod|compound")
                            )))),
                    N.inFormSequence(1, "как", "есть|следует"),
                    or(N.pos("VB:INF.*"), N.lemma("хотеть")).directlyAfter(whWord)
            ).andOr(N.noDependents(N.afterHead()), N.directlyBefore(PUNCT));
    NodePattern ifWhen = N.form("если|когда");
    NodePattern whichIf = ifWhen.directlyAfter(N.form("котор.*"));
    NodePattern possiblyMisattachedPhraseStart =
            or(
                    N.withHead("cc", finiteVerb.markAs("Finite")
                            .withHead("conj", or(infinitive, N.noPos("VB.*")
                                    .withDependent("advcl",
                                            finiteVerb.before("Finite").andNot(N.before("Subordinate")))
                            ))
                    ),
                    ROOT.noPos().andNot(letterWord),
                    N.withHead("case", foreignWord)
            );
    // A capitalized word mid-sentence that is not a name, right after a non-punctuation node that
    // is not a sentence boundary.
    NodePattern missingSentenceBoundary =
            capitalizedMiddle.noPos("NN:Name:.*")
                    .directlyAfter(not(PUNCT).andNot(sentenceBoundary));
    NodePattern coordinatedWithMisattachedNP = N.pos("VB.*|PRDC").withDependent("conj",
            N.pos("P?NN.*")
                    .withDependent("cc", andOr).andNot(clause).markAs("NP")
    ).andOr(
            N.withDependent("mark", N.form("когда")).and(markedNodeMatches("NP", N.withDependent("case"))),
            N.withHead("acl.*", N.pos("P?NN.*"))
    );
    // A wh-led csubj/ccomp before a head with no subject; skipped further down as a correlative
    // construction.
    NodePattern simpleCorrelative = N.beforeHead().withHead("csubj|ccomp", N.noDependents("nsubj.*|det|expl"))
            .withDependent(".*", firstChildPhrase.andOr(whWord, whPhrase))
            .withPhraseStart(skipForward(PUNCT, N.markAs("CorStart")))
            .withPhraseEnd(skipBack(PUNCT, N.noMatchUntil("CorStart", PUNCT)));
    return clause.markAs("Subordinate")
            .andOr(N.withHead("advcl|acl(:relcl)?|ccomp|parataxis",
                            mainClause).andNot(possiblySkipUp(".*", aclAfterHead.and(finiteTsa))),
                    N.withHead("csubj", mainClause).withDependent("nsubj")
                            .withPhraseEnd(not(dashes).andNot(N.directlyBefore(dashes)))
            )
            .andNot(
                    N.withDependent("mark",
                            capitalizedMiddle.directlyAfter(
                                    or(definitelyClosingQuotations, closingParen).directlyAfter(N.form("."))))
            )
            .andNot(unsplittablePhrase).andNot(kakPopalo)
            .andNot(N.withDependent("cc", firstChildPhrase))
            .andNot(coordinatedWithMisattachedNP)
            .andNot(N.withDependent("mark", N.withDependent("punct", comma).beforeHead()))
            .andNot(N.pos("VB:INF.*").withHeadRelation("acl")
                    .noDependents("mark", N.form("что")))
            .andNot(N.withPhraseEnd(
                   N.directlyBefore(latin.and(lastWord))
            ))
            .andNot(N.pos("VB:INF.*").withDependent("punct", DASH_NODE.afterHead()))
            .andNot(N.beforeHead()
                    .withPhraseEnd(or(DASH_NODE, N.directlyBefore(DASH_NODE)))
                    .andNot(N.withPhraseStart(comma.directlyAfter(N.form("то"))))
            )
            .andNot(N.withDependent("mark", ifWhen)
                    .withNextSibling(N.withHeadRelation("advcl").noDependents("mark").noPos("VB.*|DPT.*"))
                    .trace("если/когда clause with misattached sibling advcl")
            )
            .and((node, match) -> {
              // wh is null when the clause has no wh-word; the если/когда mark can still license
              // commas.
              Node wh = whWord.matches(node) ? node : RussianTreePatterns.findWh(node);
              if (notConj.matches(wh)) return null;
              Node mark = StreamEx.of(node.findDependents("mark")).findFirst(ifWhen::matches).orElse(null);

              boolean hasMark = mark != null;
              // Without a wh-word (or with one that belongs to a complex conjunction) and without
              // если/когда, this is not a clause that needs commas.
              if ((
                      wh == null || toIgnoreWh.matches(wh)
              ) && !hasMark) {
                return null;
              }

              // "который если/когда": the comma belongs to the relative clause, not here.
              if (whichIf.matches(mark)) {
                return null;
              }

              if (toIgnoreWh.matches(mark)) {
                return null;
              }

              // After another conjunction, a following "то/так/тогда/значит" already delimits the
              // clause, so no commas are suggested.
              boolean afterConj = afterAnotherConjunction.matches(mark);
              if (afterConj && withPairingConjunctionPart.matches(node)) {
                return null;
              }

              Node start = surroundingPhraseStart(node);
              // A leading conjunction joins the range so the comma goes before it, not between it
              // and the clause.
              if (!PUNCT.matches(start) && firstWord.pos("CONJ").matches(start.prevNode())) {
                start = start.prevNode();
              }
              // A dash may stand in for the closing comma after an opening dash not preceded by a
              // comma, at sentence start, or with если/когда, "как" or "где" marks.
              boolean allowDashAfter = dashes.matches(start) && !comma.matches(start.prevNode()) ||
                      firstWord.matches(start) || hasMark || withHowMark.matches(node) ||
                      withWhereMark.matches(node);

              Node end = node.phraseEnd();
              // A trailing correlative that is not a clause stays outside the range, so the
              // closing comma goes before it; this relies on end having a previous node.
              if (mark != null && pairingConjunctionPart.matches(end) && !clause.matches(end)) {
                end = Objects.requireNonNull(end.prevNode());
              }

              // The next phrase may belong to this clause through a wrong parse, so the clause end
              // is unreliable.
              if (end.nextNode() != null && possiblyMisattachedPhraseStart.match(end.nextNode(), match) != null) {
                return null;
              }

              // A missing sentence break on either side takes priority over commas.
              if (missingSentenceBoundary.matches(start)) {
                return suggestDot(match, start.neighbor(-1));
              }
              if (missingSentenceBoundary.matches(end.nextNode())) {
                return suggestDot(match, end);
              }

              match = match.withTouchedNodes(wh, mark);
              // Null means both edges are already punctuated acceptably.
              PhraseCommaChange change = CommaLicense.forRange(start, end, CommaLicense.NeedCommas.around)
                      .addMissingCommas(commaOrOpening, allowDashAfter ? or(commaOrClosing, dashes) : commaOrClosing);
              if (change == null) {
                return null;
              }
              match = change.highlightAndCorrect(match).withMessage(change.selectMessage(
                      "Пропущена запятая перед придаточным предложением?",
                      "Пропущена запятая после придаточного предложения?",
                      "Пропущены запятые вокруг придаточного предложения?"
              ));
              // After a conjunction, with the clause before its head and no comma needed after it,
              // " то" is offered after the anchor found by skipping forward from end.
              if (afterConj && change.changeAfter() == null && N.beforeHead().matches(node)) {
                Node anchor = end.skipForward(N.directlyBefore(PUNCT)::matches);
                if (anchor != null) {
                  match = match.withCorrector(NodeCorrector.insertAfter(anchor, " то"))
                          .withReportedRange(withPrevWord(anchor), end.tree());
                }
              }
              // For "так что" the comma goes between "так" and "что", joined with the closing
              // comma change.
              if (change.changeBefore() != null &&
                      N.inFormSequence(0, "так", "что").matches(start)) {
                match = match.withCorrector(NodeCorrector.insertAfter(start, ",").join(change.changeAfter()))
                        .withReportedNodes(start, start.neighbor(1));
              }
              return match;
            })
            .andNot(N.withPhraseStart(
                    or(N.inFormSequence(3, nesmotryaNaToChto), N.directlyAfter(N.form("смотря")))
            ).trace("смотря/несмотря"))
            .andNot(simpleCorrelative.trace("correlative construction"));
  }

  /**
   * Shared helper: commaOrOpening on the left, and commaOrClosing on the right, plus dashes when
   * allowDashAfter.
   */
  @Nullable
  private static NodeMatch surroundWithCommas(NodeMatch match, Node start, Node end, boolean allowDashAfter,
                                              String missingBeforeMsg, String missingAfterMsg,
                                              String missingBothMsg) {
    return CommaLicense.surroundWithCommas(match, start, end, missingBeforeMsg, missingAfterMsg, missingBothMsg,
            commaOrOpening, allowDashAfter ? or(commaOrClosing, dashes) : commaOrClosing);
  }

}
