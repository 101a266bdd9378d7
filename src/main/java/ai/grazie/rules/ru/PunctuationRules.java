/*
 * Builds the Russian punctuation checks as dependency-tree patterns and groups them into rule
 * lists, where each rule pairs a pattern with a title, a description and examples. Shared patterns
 * are static fields created when the class initialises; the rule factories combine them with
 * or/and/andNot/andOr and attach corrections and messages. Comma checks share one per-tree cache:
 * licensedCommas collects, for every node, the phrases that justify a comma before them or around
 * them, and unmandatedComma matches a comma only when none of those licenses covers it.
 * Missing-comma checks widen a phrase with surroundingPhraseStart and pass its start and end to
 * surroundWithCommas, which delegates to CommaLicense. Comma removals go through removeCommas and
 * PhraseCommaChange.
 */
package ai.grazie.rules.ru;
import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.Rule.PatternRule;
import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.common.FormattingIssues;
import ai.grazie.rules.common.PairedPunctuation;
import ai.grazie.rules.common.PhraseCommaChange;
import ai.grazie.rules.common.Valence;
import ai.grazie.rules.common.ZeroWidthSpaceRule;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.ReportingKind;
import ai.grazie.rules.tree.TreeCache;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.DASH_NODE;
import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.arithmetics;
import static ai.grazie.rules.common.CommonPatterns.arrow;
import static ai.grazie.rules.common.CommonPatterns.ascendingRange;
import static ai.grazie.rules.common.CommonPatterns.beforeSkipping;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.closestDepToHead;
import static ai.grazie.rules.common.CommonPatterns.closingParen;
import static ai.grazie.rules.common.CommonPatterns.colon;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.firstPhrase;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.includeSurroundingWhitespace;
import static ai.grazie.rules.common.CommonPatterns.lastWord;
import static ai.grazie.rules.common.CommonPatterns.latin;
import static ai.grazie.rules.common.CommonPatterns.latinOrNumber;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.noSpaceHyphen;
import static ai.grazie.rules.common.CommonPatterns.openingParen;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.replaceWithWhitespace;
import static ai.grazie.rules.common.CommonPatterns.reportWithNext;
import static ai.grazie.rules.common.CommonPatterns.reportWithPrevWord;
import static ai.grazie.rules.common.CommonPatterns.romanNumeral;
import static ai.grazie.rules.common.CommonPatterns.separatesHeadDependent;
import static ai.grazie.rules.common.CommonPatterns.severalDependents;
import static ai.grazie.rules.common.CommonPatterns.skipBack;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.common.CommonPatterns.withNumberLikeForm;
import static ai.grazie.rules.common.CommonPatterns.withPrevWord;
import static ai.grazie.rules.common.DateChecker.year;
import static ai.grazie.rules.common.FormattingIssues.capitalizedDotCapitalized;
import static ai.grazie.rules.common.FormattingIssues.doublePunctuation;
import static ai.grazie.rules.common.FormattingIssues.endWhitespace;
import static ai.grazie.rules.common.FormattingIssues.excessiveEllipsis;
import static ai.grazie.rules.common.FormattingIssues.joinAdjacentFixes;
import static ai.grazie.rules.common.FormattingIssues.joinedNumberWord;
import static ai.grazie.rules.common.FormattingIssues.leadingHyphen;
import static ai.grazie.rules.common.FormattingIssues.missingSentenceDotAfterQuotedAbbreviation;
import static ai.grazie.rules.common.FormattingIssues.movePunctAfterQuote;
import static ai.grazie.rules.common.FormattingIssues.multiWhiteSpace;
import static ai.grazie.rules.common.FormattingIssues.noSpaceWithBrackets;
import static ai.grazie.rules.common.FormattingIssues.openingQuoteSpaceMismatch;
import static ai.grazie.rules.common.FormattingIssues.properlySpacedColon;
import static ai.grazie.rules.common.FormattingIssues.punctBeforeQuote;
import static ai.grazie.rules.common.FormattingIssues.punctQuoteSentenceEnd;
import static ai.grazie.rules.common.FormattingIssues.punctWhitespace;
import static ai.grazie.rules.common.FormattingIssues.quoteWhitespace;
import static ai.grazie.rules.common.FormattingIssues.sentenceStartingPunctuation;
import static ai.grazie.rules.common.FormattingIssues.singleHyphenWhitespace;
import static ai.grazie.rules.common.FormattingIssues.strangeQuotes;
import static ai.grazie.rules.common.FormattingIssues.trailingComma;
import static ai.grazie.rules.common.FormattingIssues.unpairedParentheses;
import static ai.grazie.rules.common.FormattingIssues.wordInternalPunctuation;
import static ai.grazie.rules.common.FormattingIssues.wordSplittingHyphen;
import static ai.grazie.rules.ru.ComplexConjunctions.allComplexConjunctions;
import static ai.grazie.rules.ru.ComplexConjunctions.nesmotryaNaToChto;
import static ai.grazie.rules.ru.GrammarRules.aclAfterHead;
import static ai.grazie.rules.ru.GrammarRules.finiteTsa;
import static ai.grazie.rules.ru.RussianTreePatterns.anyQuotation;
import static ai.grazie.rules.ru.RussianTreePatterns.clause;
import static ai.grazie.rules.ru.RussianTreePatterns.closingQuotations;
import static ai.grazie.rules.ru.RussianTreePatterns.commaOrStronger;
import static ai.grazie.rules.ru.RussianTreePatterns.dashes;
import static ai.grazie.rules.ru.RussianTreePatterns.definitelyClosingQuotations;
import static ai.grazie.rules.ru.RussianTreePatterns.finiteVerb;
import static ai.grazie.rules.ru.RussianTreePatterns.foreignWord;
import static ai.grazie.rules.ru.RussianTreePatterns.infinitive;
import static ai.grazie.rules.ru.RussianTreePatterns.tokenizerOvermerges;
import static ai.grazie.rules.ru.RussianTreePatterns.whPhrase;
import static ai.grazie.rules.ru.RussianTreePatterns.whWord;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Tree patterns and user messages for Russian punctuation checks.
 * Russian punctuation rules; the shared node patterns below are built once, when the class is
 * initialised, and reused by the rule patterns.
 * Russian-specific punctuation rules & patterns.
 */
@SuppressWarnings("unused")
class PunctuationRules {
  /**
   * Computed once per tree, on the first getCached call: every node of the tree goes through
   * licensedCommas and the per-node lists are flattened into one. The lambda runs at match time,
   * not during class initialisation, so it can use the license patterns declared further down in
   * the class without finding them unset.
   */
  private static final TreeCache<List<CommaLicense>> licenseCache =
    new TreeCache<>("licenses", tree -> StreamEx.of(tree.nodes()).toFlatList(PunctuationRules::licensedCommas));

  /**
   * Catches a sentence break that the parser may not have split. The token must have a space after
   * it and stand directly before a capitalised word. It must also be a closing parenthesis glued
   * to '.', '!' or '?', an arrow, or any form ending in a dot. In 'сказал.) Потом' the ')'
   * matches, and in 'конец. Начало' the dot matches.
   */
  static final NodePattern sentenceBoundary = NodePattern.N.spaceAfter()
    .directlyBefore(CommonPatterns.capitalized)
    .andOr(CommonPatterns.closingParen.directlyAfter(NodePattern.N.form("[.!?]").noSpaceAfter()),
           CommonPatterns.arrow, NodePattern.N.form(".*\\."));

  /**
   * Tokens accepted in place of a comma at the start of a phrase: comma-or-stronger punctuation,
   * opening quotes, '(', '<' or '[', dashes, and sentenceBoundary. One exception applies: an
   * abbrOrNameDot that has a space after it and a lowercase word next does not count, because the
   * sentence goes on after it.
   */
  static final NodePattern commaOrOpening = NodePattern.or(RussianTreePatterns.commaOrStronger
                                                             .andNot(FormattingIssues.abbrOrNameDot
                                                                       .spaceAfter().directlyBefore(CommonPatterns.lowerCase)),
                                                           RussianTreePatterns.openingQuotations,
                                                           NodePattern.N.form("[(<\\[]"),
                                                           RussianTreePatterns.dashes, sentenceBoundary);

  /**
   * Counterpart of commaOrOpening for the end of a phrase: comma-or-stronger punctuation, closing
   * quotes, ')', '>' or ']', and sentenceBoundary. Dashes are not in this set; surroundWithCommas
   * adds them only when its allowDashAfter flag is set.
   */
  static final NodePattern commaOrClosing = NodePattern.or(RussianTreePatterns.commaOrStronger,
                                                           RussianTreePatterns.closingQuotations,
                                                           NodePattern.N.form("[)>\\]]"), sentenceBoundary);

  /**
   * Regex that accepts the word with either 'е' or 'ё' in its last syllable.
   */
  private static final String prichem = "прич[её]м";
  /**
   * Matches a word that opens its head's phrase. It fails if that phrase carries a '!' punct
   * dependent, or if the word is directly followed by a comma and a parataxis dependent. In this
   * position 'однако' acts like 'но'. For that reason licenseCommasAround gives it no license, and
   * excessiveComma reports commas around it.
   */
  private static final NodePattern odnakoStart =
    CommonPatterns.firstChildPhrase.andNot(NodePattern.N.inPhrase(NodePattern.N.withDependent("punct", NodePattern.N.form("!")))).
      andNot(NodePattern.N.directlyBefore(CommonPatterns.comma.directlyBefore(NodePattern.N.withHeadRelation("parataxis"))));


  /**
   * 'и', 'а' or 'но' standing as the first phrase. surroundingPhraseStart pulls such a conjunction
   * into the phrase that follows it, so the comma is sought before the conjunction and not between
   * the conjunction and the phrase.
   */
  private static final NodePattern startAdjoiningConjunction =
    NodePattern.N.form("и|а|но").and(CommonPatterns.firstPhrase);

  /**
   * Idiomatic adverbial-participle phrases that take no commas. The first argument of
   * inFormSequence is the position of the matched node in the word list, so every entry is
   * anchored on the participle. 'раскрыв рот' uses index 0, and 'не моргнув глазом' uses index 1
   * because 'не' comes first.
   */
  private static final NodePattern fixedDptPhrase = NodePattern.or(
    NodePattern.N.inFormSequence(0, "раскрыв", "рот"),
    NodePattern.N.inFormSequence(0, "очертя|сломя", "голову"),

    NodePattern.N.inFormSequence(0, "скрепя", "сердце"),
    NodePattern.N.inFormSequence(0, "засучив", "рукава"),
    NodePattern.N.inFormSequence(0, "спустя", "рукава"),
    NodePattern.N.inFormSequence(0, "сложа", "руки"),

    NodePattern.N.inFormSequence(0, "затаив", "дыхание"),
    NodePattern.N.inFormSequence(0, "повесив", "нос"),
    NodePattern.N.inFormSequence(0, "высунув", "язык"),
    NodePattern.N.inFormSequence(0, "развесив", "уши"),
    NodePattern.N.inFormSequence(1, "не", "разгибая", "спины"),
    NodePattern.N.inFormSequence(1, "не", "моргнув", "глазом"),
    NodePattern.N.inFormSequence(1, "не", "смыкая", "глаз"),
    NodePattern.N.inFormSequence(1, "не", "покладая", "рук"),
    NodePattern.N.inFormSequence(0, "положа", "руку", "на", "сердце")
  );

  /**
   * Adds 'хотя бы', anchored on 'хотя', to the idioms. participleComma skips these phrases, and
   * the comma licenses refuse them, so excessiveComma can report commas placed around them.
   */
  private static final NodePattern noCommaDptPhrase = NodePattern.or(
    NodePattern.N.inFormSequence(0, "хотя", "бы"),
    fixedDptPhrase);

  /**
   * Accepts a comma only when no cached license allows it. If some licenses do allow it, the match
   * becomes a prevented one. Its trace lists those licenses joined with '&', which shows in
   * debugging output which phrase justified the comma. Every excessive-comma check and every comma
   * removal is built on this pattern.
   */
  static final NodePattern unmandatedComma =
    CommonPatterns.comma.and((node, match) -> {
      List<CommaLicense> licenses = node.tree().getCached(licenseCache);
      List<CommaLicense> suitable = licenses.stream().filter(c -> c.allows(node)).toList();
      if (!suitable.isEmpty()) {
        return match.preventedBy("trace licensed commas " + StreamEx.of(suitable).joining("&"));
      }
      return match;
    });

  /**
   * 'опа' is skipped when missingCoordinationComma looks back for the token before a clause.
   * conjunctionComma also does not ask for a comma right after it.
   */
  private static final NodePattern allowedBeforeConj = NodePattern.N.form("опа");

  /**
   * Wh-words plus 'как', marked 'Wh' so that messages can quote the word as $Wh.
   */
  private static final NodePattern bareWh = NodePattern.or(RussianTreePatterns.whWord, NodePattern.N.form("как")).markAs("Wh");
  /**
   * 'попало' or 'угодно' directly after a wh-word, as in 'как попало' or 'что угодно', marked
   * 'Head' for the $Head placeholder. Such pairs are kept out of comma licensing, and
   * excessiveComma reports commas around them.
   */
  private static final NodePattern kakPopalo = NodePattern.N.form("попало|угодно").markAs("Head").directlyAfter(bareWh);
  /**
   * Describes 'взял, что нужно': 'нужно' with no dependents after it, directly after a wh-word,
   * which itself directly follows a comma placed after a transitive verb. Both words are included
   * in the report, so the highlight covers the whole pair.
   */
  private static final NodePattern whatsNeeded = NodePattern.N.form("нужно").includeIntoReport().noDependents(NodePattern.N.afterHead()).
    directlyAfter(bareWh.includeIntoReport().directlyAfter(CommonPatterns.comma.directlyAfter(NodePattern.N.pos("VB:.*:TRANS.*"))));

  /**
   * The verb that opens a 'делай, что хочешь' construction: a transitive imperative or infinitive,
   * or any form of 'быть'.
   */
  private static final NodePattern whatWillBeVerb1 =
    NodePattern.or(NodePattern.N.pos("VB:(IMP|INF):TRANS.*"), NodePattern.N.lemma("быть"));
  /**
   * Anchored on the second word of 'что будет', 'что хочешь' and similar pairs. It matches only
   * when that word has no subject dependent placed after it; a subject after the verb makes the
   * clause a full one.
   */
  private static final NodePattern whatWillBeVerb2 = NodePattern.N
    .inFormSequence(1, "что", "будет|должен|дают|хочешь|нравится|вздумается|нужно|надо").
      noDependents("nsubj.*|csubj.*", NodePattern.N.afterHead());
  /**
   * Fixed token offsets from the anchor tie the three parts together. In 'делай, что хочешь' the
   * anchor is 'хочешь', -1 is 'что', -2 is the comma and -3 is 'делай'. The comma must therefore
   * be a separate token directly before 'что'.
   */
  private static final NodePattern whatWillBe = whatWillBeVerb2.withNeighbor(-2, CommonPatterns.comma).withNeighbor(-3, whatWillBeVerb1);

  /**
   * Covers a parse in which a participle placed after its head is attached by conj to a word that
   * is the det of a noun standing after the participle; the participle is marked 'PT'. This shape
   * is treated like a participle placed before its noun: it gets no 'before' license and asks for
   * no commas.
   */
  private static final NodePattern misparsedDetPtNoun = NodePattern.N.afterHead().pos("PT:.*").markAs("PT")
    .withHead("conj", NodePattern.N.withHead("det", NodePattern.N.pos("NN.*").after("PT")));
  /**
   * Participle phrases placed before their noun, which need no commas. The first case is an amod
   * or acl standing before its head with a det sibling before it, as in 'этот написанный вчера
   * текст'. The second is the misparse above.
   */
  private static final NodePattern ptPhraseNeedingNoCommas = NodePattern.or(NodePattern.N.beforeHead().withHeadRelation("amod|acl")
                                                                              .withPrevSibling(NodePattern.N
                                                                                                 .withHeadRelation("det")),
                                                                            misparsedDetPtNoun);

  /**
   * Message texts; the same strings are also written out inline in the rule code below.
   */
  private static final String
    DOUBLE_PUNCTUATION = "Лишний знак препинания?",
    FIX_SPACES = "Исправить пробелы?",
    EXTRA_HYPHEN = "Лишний дефис?";

  /**
   * A relative clause hanging on 'мало' or 'много' (when that word is not a subject) whose wh-word
   * is 'кто', 'что', 'где', 'куда' or 'зачем', as in 'мало кто знает'. If findWh returns null, the
   * match fails. The clause gets no comma license, and excessiveComma reports a comma in front of
   * it.
   */
  private static final NodePattern misparsedAdverbWh = NodePattern.N.withHead("acl:relcl",
                                                                              NodePattern.N.form("мало|много").noHeadRelation("nsubj"))
    .and(cl -> {
      Node wh = RussianTreePatterns.findWh(cl);
      return wh != null && wh.hasForm("кто|что|где|куда|зачем");
    });

  /**
   * Message triple in the order used by surroundWithCommas: comma missing before the clause,
   * missing after it, missing on both sides.
   */
  private static final String
    BEFORE_SUBORDINATE_MSG = "Пропущена запятая перед придаточным предложением?",
    AFTER_SUBORDINATE_MSG = "Пропущена запятая после придаточного предложения?",
    AROUND_SUBORDINATE_MSG = "Пропущены запятые вокруг придаточного предложения?";

  /**
   * The 'тем' half of a 'чем …, тем …' comparison: a clause with a 'тем' mark, attached as advcl
   * to a clause that carries a 'чем' mark. comparativeSubordinationComma asks for commas around
   * it, and the generic advcl license excludes it.
   */
  private static final NodePattern comparativeSubordinateClause =
    NodePattern.N.withHead("advcl", NodePattern.N.withDependent("mark", NodePattern.N.form("чем")))
      .withDependent("mark", NodePattern.N.form("тем"));

  private static final NodePattern andOr = NodePattern.N.form("и|или");
  /**
   * A later conjunct of Phrase2 whose own cc is the same word as the first conjunction and
   * directly follows a comma. The coordination checks reject a phrase that has such a member after
   * it.
   */
  private static final NodePattern withSameCcAsFirst = NodePattern.N.after("Phrase2")
    .withDependent("cc", NodePattern.N.sameWordAs("FirstConj").directlyAfter(CommonPatterns.comma));
  /**
   * True when the node and its head share at least one case. The bound method reference evaluates
   * casesOn(n.head()) once, and then tests each of the node's cases against that set.
   */
  private static final NodePattern hasSameCaseAsHead =
    NodePattern.custom(n -> casesOn(n).stream().anyMatch(casesOn(n.head())::contains));

  // A second coordinated phrase sharing the conjunction of the first one, e.g. "и ... и ..."
  private static final NodePattern nestedCoordinatedPhrase = NodePattern.N.markAs("Phrase2")
    .withDependent("cc", andOr.markAs("FirstConj").beforeHead())
    .withHead("conj",
              NodePattern.N.withHeadRelation("ccomp|xcomp|obl|csubj|obj|acl|nmod").markAs("Phrase1")
                .withPhraseStart(NodePattern.not(andOr)).noDependents("cc", andOr)
                .andNot(NodePattern.N.withHead("nmod", NodePattern.N.withDependent("cc", andOr))
                          .noDependents("conj", NodePattern.not(NodePattern.N.alreadyMarkedAs("Phrase2"))))
                .noDependents("conj", NodePattern.N.before("Phrase2").withDependent("cc"))
                .noDependents("advmod",
                              NodePattern.N.afterHead().before("Phrase2").withDependent("nsubj").and(RussianTreePatterns.whPhrase)
                                .trace("misparsed wh-clause"))
                .noDependents("appos", NodePattern.N.before("FirstConj"))
                .noDependents("conj", withSameCcAsFirst)
                .andNot(NodePattern.N.sameWordAs("Phrase2")
                          .withOnlyDependents(NodePattern.N.withHeadRelation("conj")
                                                .andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("conj"))))))
    .noDependents("conj", withSameCcAsFirst)
    .andOr(RussianTreePatterns.infinitive.withHead(
             RussianTreePatterns.infinitive.andNot(NodePattern.N.withHead(NodePattern.N.withDependent(
               "obj|obl",
               NodePattern.N.withDependent("cc", andOr.beforeHead()).before("Phrase2")
                 .trace("и...и... at predicate level"))))),
           NodePattern.N.withDependent("case").withHead(NodePattern.N.withDependent("case")),
           NodePattern.N.pos("NN.*").noDependents("case").and(hasSameCaseAsHead)
             .withHead(NodePattern.N.pos("NN.*"))
             .andNot(NodePattern.N.withDependent("cc")
                       .and(NodePattern.markedNodeMatches("Phrase1", NodePattern.N.withDependent("cc")))),
           NodePattern.N.pos("PT.*"),
           RussianTreePatterns.clause.withDependent("nsubj.*")
             .withHead(NodePattern.N.withDependent("nsubj.*")
                         .andNot(NodePattern.N.inPhrase(NodePattern.N.pos("ADV|ADJ.*"))))
             .noDependents("cc"))
    .andOr(NodePattern.N.withDependent(".*", RussianTreePatterns.whWord.markAs("Wh2"))
             .withHead(NodePattern.N.withDependent(".*", NodePattern.custom(
               (n, match) -> n.lowForm().equals(match.getMarkedNode("Wh2").lowForm()) ? match : null))),
           NodePattern.N.noDependents(RussianTreePatterns.whWord));

  /**
   * Marks a 'как' that stands before its head and is attached as case, mark or cc, as 'Kak', so
   * that later markedNodeMatches calls can inspect its neighbours.
   */
  private static final NodePattern withKakMark =
    NodePattern.N.withDependent("case|mark|cc", NodePattern.N.form("как").beforeHead().markAs("Kak"));
  /**
   * A node that has a det or advmod from 'тот', 'так' or 'такой'. These pointing words make a
   * 'как' phrase take commas, so qualityKak rejects verbs and objects that carry them.
   */
  private static final NodePattern withTakLike =
    NodePattern.N.withDependent("det|advmod", NodePattern.N.lemma("тот|так|такой"));
  /**
   * The 'как' meaning 'в качестве'. The node is a noun after its head, with a 'как' marker,
   * matching Case.V's part-of-speech pattern, attached as obl or advcl to a verb. Neither that
   * verb nor its object may carry a pointing word, and forms with 'и' or with their own subject
   * are excluded. In 'Мы его знаем, как хорошего человека' the noun 'человека' qualifies, so the
   * commas are removed.
   */
  private static final NodePattern qualityKak = withKakMark.afterHead().pos("NN.*")
    .and(Case.V.posPattern)
    .withHead("obl|advcl",
              NodePattern.N.pos("VB.*").andNot(withTakLike)
                .withDependent("obj", NodePattern.not(withTakLike)))
    .noDependents("advmod|cc", NodePattern.N.form("и")).noDependents("nsubj");
  /**
   * The 'как …, так и …' pattern: a noun with a 'как' marker, attached as obl or advcl to a verb,
   * that has a conj whose cc is 'так и' (anchored on 'так'). Commas around this phrase are
   * removed.
   */
  private static final NodePattern kakTakI = withKakMark.afterHead().pos("NN.*")
    .withHead("obl|advcl", NodePattern.N.pos("VB.*"))
    .withDependent("conj", NodePattern.N.withDependent("cc", NodePattern.N.inFormSequence(0, "так", "и")));

  private static final String
    SUBJ_PRED_COMMA_MSG = "Запятая между подлежащим и сказуемым не нужна",
    SUBJ_KAK_PRED_MSG = "Запятая между подлежащим и сказуемым не нужна; для акцентирования сказуемого можно использовать тире",
    KAK_QUALITY_MSG = "Обороты с союзом «как» в значении «в качестве» не выделяются запятыми";

  /**
   * A 'как' right after a comma, where the token before the comma is a limiting word such as 'не',
   * 'совсем' or 'почти' attached as advmod, or 'точь-в-точь' split into five tokens. In 'точь - в
   * - точь , как' the comma is at -1 and the first 'точь' at -6. The word is marked 'Prev' for the
   * message and the report range.
   */
  private static final NodePattern modifiedKak = NodePattern.N.form("как")
    .withNeighbor(-1, CommonPatterns.comma)
    .andOr(NodePattern.N.withNeighbor(-2, NodePattern.N.markAs("Prev")
             .form("не|совсем|совершенно|почти|вроде|именно|просто")
             .withHeadRelation("advmod")),
           NodePattern.N.withNeighbor(-6, NodePattern.N.inFormSequence(0, "точь", "-", "в", "-", "точь").markAs("Prev")));

  // Set comparative idioms with "как", each bound to its head word.
  private static final NodePattern kakIdiom = N.andOr(N.withHead(N.lemma("дрожать")).inFormSequence(2, "как", "осиновый", "лист"),
          N.withHead(N.lemma("седой")).inFormSequence(1, "как", "лунь"), N.withHead(N.lemma("упасть")).inFormSequence(1, "как", "подкошенный"),
          N.withHead(N.lemma("остановиться")).inFormSequence(1, "как", "вкопанный"), N.withHead(N.lemma("голодный")).inFormSequence(1, "как", "волк"),
          N.withHead(N.lemma("упрямый")).inFormSequence(1, "как", "ос[её]л"), N.withHead(N.lemma("гол")).inFormSequence(1, "как", "сокол"),
          N.withHead(N.lemma("развеяться|рассеяться")).inFormSequence(1, "как", "дым"), N.withHead(N.lemma("нужный")).inFormSequence(1, "как", "воздух"),
          N.withHead(N.lemma("лететь")).inFormSequence(1, "как", "стрела"), N.withHead(N.lemma("красный|покраснеть")).inFormSequence(1, "как", "рак"),
          N.withHead(N.lemma("побледнеть")).inFormSequence(1, "как", "полотно"), N.withHead(N.lemma("идти")).inFormSequence(2, "как", "на", "казнь"),
          N.withHead(N.lemma("сидеть")).inFormSequence(2, "как", "на", "иголках"), N.withHead(N.lemma("лить")).inFormSequence(2, "как", "из", "ведра"),
          N.withHead(N.lemma("вертеться|крутиться|кружиться")).inFormSequence(1, "как", "белка", "в", "колесе"),
          N.withHead(N.lemma("пристать")).inFormSequence(2, "как", "с", "ножом", "к", "горлу"),
          N.withHead(N.lemma("кататься")).inFormSequence(1, "как", "сыр", "в", "масле"),
          N.withHead(N.lemma("упасть")).inFormSequence(1, "как", "снег", "на", "голову"),
          N.withHead(N.lemma("ударить")).inFormSequence(1, "как", "обухом", "по", "голове"),
          N.withHead(N.lemma("ходить")).inFormSequence(3, "как", "в", "воду", "опущенный"),
          N.withHead(N.lemma("знать")).inFormSequence(3, "как", "свои", "пять", "пальцев"),
          N.withHead(N.lemma("блестеть")).inFormSequence(1, "как", "зеркало"));

  /**
   * An infinitive placed before the head it complements as csubj or xcomp, where that head has a
   * subject after it, as in 'Решить это, он не может'. excessiveComma reports a comma that
   * directly follows such an infinitive's phrase.
   */
  static final NodePattern xcompLike = N.pos("VB:INF.*").beforeHead().withHead("csubj.*|xcomp", N.withDependent("nsubj.*", N.afterHead()));

  /**
   * Anchored on 'есть' of 'то есть'; surroundingPhraseStart relies on this and steps one token
   * back to reach 'то'.
   */
  private static final NodePattern toJest = N.inFormSequence(1, "то", "есть");

  /**
   * A head (marked 'Head') followed by a conj sibling that has a cc (marked 'CC'), where the
   * head's phrase ends inside a conjunct lying between Head and CC. Where such a phrase ends is
   * unclear, so kakPunctuation leaves 'такой как' phrases that match this alone.
   */
  private static final NodePattern conjAmbiguityAtEnd = N.markAs("Head").withNextSibling(
          N.withHeadRelation("conj").withDependent("cc", N.markAs("CC"))).
      withPhraseEnd(N.inPhrase(N.between("Head", "CC").withHeadRelation("conj")));

  /**
   * Builds one alternative per complex conjunction. For a word list of length n, it tests the
   * token n−1 positions ahead against ComplexConjunctions.withComma. For a three-word conjunction
   * it therefore looks two tokens ahead of the node being tested.
   */
  private static final NodePattern splitComplexConjStart = NodePattern.or(ComplexConjunctions.allComplexConjunctions().map(
      words -> N.withNeighbor(words.length - 1, ComplexConjunctions.withComma(words))).toArray(NodePattern[]::new));

  private static final String HYPHEN_TO_DASH_MSG = "Используйте тире между членами предложения";
  private static final String MISSING_COORDINATION_COMMA =
      "Пропущена запятая между частями сложного предложения?";
  private static final String EXTRA_SUBORDINATE_COORDINATION_COMMA =
      "Лишняя запятая между однородными подчинёнными предложениями?";
  private static final String BEFORE_VOCATIVE_COMMA =
      "Пропущена запятая перед обращением?";
  private static final String AFTER_VOCATIVE_COMMA =
      "Пропущена запятая после обращения?";
  private static final String AROUND_VOCATIVE_COMMAS =
      "Пропущены запятые при обращении?";
  /**
   * These three messages are package-private, unlike the messages around them, so other classes of
   * the package can use them.
   */
  static final String EXCESSIVE_INSIDE_COMPLEX_CONJ_COMMA =
      "Лишняя запятая внутри сложного союза?";
  static final String MISSING_COMPLEX_CONJ_COMMA_NEGATION =
      "Пропущена запятая в сложном союзе после отрицания?";
  static final String EXCESSIVE_AFTER_COMPLEX_CONJ_COMMA =
      "Запятая после сложного союза не нужна";
  private static final String HYPHEN_IN_COMPOUND_MESSAGE =
      "Дефис в сложных словах должен быть без пробелов";
  private static final String DASH_SPACES =
      "Вокруг тире должны быть пробелы";
  private static final String COMMA_BEFORE_DASH =
      "Ставьте запятую перед тире";

  /**
   * 'и' attached as advmod rather than as a conjunction, or 'ни' attached as cc. Participle
   * phrases and inter-clause candidates that start with one of these are not given commas.
   */
  private static final NodePattern emphasizingConj = NodePattern.or(
      N.form("и").withHeadRelation("advmod"),
      N.form("ни").withHeadRelation("cc")
  );

  /**
   * Hyphen-like tokens that join parts of one word (the token is marked 'Dash'). Four cases match.
   * First, the middle token of 'из-за' or 'из-под' (index 1). Second, a hyphen between a compound
   * dependent (not 'папуа') and its head, when the word after it is amod or xcomp, as in
   * 'фиолетово-черным'. Third, a hyphen between a number and a case ending such as '5-й'. Fourth,
   * the particle hyphen of 'кто-то' or 'где-нибудь'.
   */
  private static final NodePattern compHyphen =
      N.markAs("Dash").andOr(
          N.inFormSequence(1, "из", ".*", "за|под"),
          N.directlyAfter(
              N.withHead("compound", N.directlyAfter("Dash")).noForm("папуа")
          ).directlyBefore(
              N.withHeadRelation("amod|xcomp")
          ),
          N.directlyAfter(
              withNumberLikeForm
          ).directlyBefore(
              N.formCaseSensitive("[ыи]?й|а?я|е|[её]?х|мя|у?ю|ти|ми|[ое]?го|[иы]?м|[ое]?му")
          ),
          N.directlyAfter(
              N.lemma("кто|какой|что|где|когда|кой|чей|сколько|(от)?куда")
          ).directlyBefore(
              N.form("то|либо|нибудь|кто|какой|что|где|когда|чей|сколько")
          ));

  private static final String RANGE_MSG = "Между цифрами пишется тире без пробелов";
  /**
   * Tokens that start with a digit, except those containing '=', 'x' or '×', such as '3x4', and
   * one listed literal.
   */
  private static final NodePattern numberOrCount =
      N.form("\\d+.*").andNot(N.form("(.*[=x×].*|1С)"));
  /**
   * Words after which a 'number-number' pair is read as an identifier rather than a range: the
   * listed lemmas (aircraft, boards, sessions, calls, laws, articles), named-entity labels, flat
   * relations and capitalised words. separatesRange checks the left number's head, via skipUp
   * through conj, and the token before the number against this set.
   */
  private static final NodePattern notRangeHead =
      NodePattern.or(
          N.lemma(
              "ISO|самол[её]т|борт|Boeing|Airbus|Bombardier|сессия|звонок|закон" +
                  "|законопроект|статья"
          ),
          N.label("GEO_POLITICAL_ENTITY|LOCATION|ORGANIZATION|NICKNAME|EVENT"),
          N.withHeadRelation("flat.*"),
          capitalizedMiddle
      );

  /**
   * A hyphen with an arithmetic token on either side, possibly across a parenthesis, as in '(a) -
   * (b)'. It is read as a minus sign, so separatesRange leaves it alone.
   */
  private static final NodePattern seemsMinus = NodePattern.or(
      afterSkipping(closingParen, afterSkipping(openingParen, arithmetics)),
      beforeSkipping(openingParen, beforeSkipping(closingParen, arithmetics))
  );

  /**
   * Street, avenue, lane and house abbreviations, with or without a final dot, such as 'ул.' or
   * 'д.'.
   */
  private static final NodePattern ulitsaDom = N.form("пр.?|ул.?|пер.?|д.?");
  /**
   * A hyphen inside an address or a code. Before it may stand an apposition or list item whose
   * head is the root, an address abbreviation or a foreign word; a word whose previous sibling is
   * such a word; or an apposition directly after another apposition. After it may stand an
   * apposition, or a token followed by a capitalised Latin word. Range dashes are not suggested
   * for these hyphens.
   */
  private static final NodePattern postalHyphen =
      HYPHEN_NODE.andOr(
          N.directlyAfter(
              N.andOr(
                  N.withHead("appos|list", NodePattern.or(NodePattern.ROOT, ulitsaDom, RussianTreePatterns.foreignWord)),
                  N.withPrevSibling(NodePattern.or(ulitsaDom, RussianTreePatterns.foreignWord)),
                  N.withHeadRelation("appos").directlyAfter(N.withHeadRelation("appos"))
              )
          ),
          N.directlyBefore(
              NodePattern.or(
                  N.withHeadRelation("appos"),
                  N.directlyBefore(latin.and(capitalizedMiddle))
              )
          )
      );

  /**
   * A number whose head is a page or article abbreviation; the regex accepts forms such as 'с',
   * 'ст' or 'стр', with or without a dot. A number like this still counts as a range start when
   * ascendingRange holds.
   */
  private static final NodePattern pageOrArticle = N.withHead(N.form("ст?р?\\.?"));

  /**
   * A hyphen-like token that separates a range: a number on each side, or a Roman numeral on each
   * side. The right number must not be followed by another hyphen and must not be a flat:title.
   * The left number must not be a subject, must not hang on or follow a notRangeHead, and must not
   * follow an unspaced hyphen or a parenthesis. In a chain like '1-2-3', both hyphens fail these
   * tests. Addresses and minus signs are excluded first.
   */
  private static final NodePattern separatesRange =
    not(postalHyphen)
    .andNot(seemsMinus)
    .andOr(
      N.directlyBefore(
        numberOrCount
          .andNot(N.directlyBefore(HYPHEN_NODE))
          .noHeadRelation("flat:title")
          .andNot(N.inFormSequence(0, "\\d\\d?", ",", "\\d+", "(KO|\u041a\u041e)"))
      ).directlyAfter(numberOrCount
                        .noHeadRelation("nsubj")
                        .andNot(CommonPatterns.skipUp("conj", N.withHead("nummod|compound|flat:title|list", notRangeHead)))
                        .andNot(N.directlyAfter(notRangeHead))
                        .andNot(N.directlyAfter(HYPHEN_NODE.noSpaceAfter()))
                        .andNot(N.directlyAfter(N.form("[)(]")))
                        .andNot(pageOrArticle.andNot(CommonPatterns.ascendingRange))),
      N.directlyBefore(romanNumeral).directlyAfter(romanNumeral)
    );

  /**
   * Reports the tokens on both sides together with the hyphen. The corrector hands the hyphen to
   * replaceWithWhitespace with an en dash (U+2013), and the message asks for a dash without spaces
   * between the numbers.
   */
  private static final NodePattern toDashInRange =
    reportWithNext.directlyAfter(N.includeIntoReport())
      .and((node, match) -> match.withCorrector(replaceWithWhitespace(node, "\u2013")))
      .message("Между цифрами пишется тире без пробелов");


  private static final NodePattern withHowMark = N.withDependent("mark", N.form("как"));

  /**
   * Letter-only tokens of one to three letters, such as a unit like 'кг'. hyphenVsDash does not
   * respace a dash that stands between a number (optionally followed by such a token) and another
   * number.
   */
  private static final NodePattern uomLike = N.form("\\p{L}{1,3}");

  /**
   * Collects every Case constant whose isPresentOn accepts the node. The set may hold several
   * cases, or none when no case applies.
   */
  private static Set<Case> casesOn(Node n) {
    return StreamEx.of(Case.values()).filter(c -> c.isPresentOn(n)).toSet();
  }

  /**
   * Rule for zero-width spaces inside words, kept in its own list apart from the punctuation
   * rules; the example text has a zero-width space inside 'просто'.
   */
  static List<Rule> highestPriorityRules() {
    return List.of(
      new ZeroWidthSpaceRule(
        "Пробелы нулевой ширины", "Поиск и замена пробелов нулевой ширины Unicode в словах.",
        "https://ru.wikipedia.org/wiki/%D0%9F%D1%80%D0%BE%D0%B1%D0%B5%D0%BB_%D0%BD%D1%83%D0%BB%D0%B5%D0%B2%D0%BE%D0%B9_%D1%88%D0%B8%D1%80%D0%B8%D0%BD%D1%8B",
        "Это слово содержит невидимые пробелы нулевой ширины, удалить?",
        "Очень <b>про\u200bсто</b>."
      )
    );
  }

  /**
   * Holds only the introductory-comma rule, whose pattern comes from introductoryComma. It is kept
   * apart from the main list returned by rules().
   */
  static List<Rule> priorityRules() {
    return List.of(
      new Rule.PatternRule(
        "Punctuation.INTRODUCTORY_COMMAS", "Запятые вокруг вводных слов и выражений",
        "Вводные слова и словосочетания должны выделяться запятыми с обеих сторон.",
        "https://russkiiyazyk.ru/sintaksis/vvodnye-slova-primery-predlozheniii.html",
        PunctuationRules::introductoryComma,
        new Example("<i>Кроме </i><b>того</b> нужно любить своё дело",
                    "<b>Кроме того,</b> нужно любить своё дело")
      )
    );
  }

    /**
     * Main rule list; each pattern is passed as a method reference or lambda rather than as a
     * built object. INTER_CLAUSE_COMMA joins the three subordinate-clause checks and drops clauses
     * that end at a smiley parenthesis or a sentence boundary, or start with a capital after ')'.
     * It then adds missingCoordinationComma and rejects nouns with a 'как' mark attached as
     * acl/advcl that have no copula or subject. honorCrazyParses is set on every rule except the
     * first two and the quote rule.
     */
    static List<Rule> rules() {
        return List.of(
            new PatternRule("Punctuation.FORMATTING_ISSUES", "Пробелы и знаки препинания",
                            "Проблемы с неправильной расстановкой пробелов и невозможные сочетания знаков препинания.", null, PunctuationRules::formattingIssues,
                    new Example("<b>Например,,</b> собака.", "<b>Например,</b> собака."),
                    new Example("<b>Например ,</b> собака.", "<b>Например,</b> собака."),
                    new Example("Интерьер, лишенный излишнего <b>за- искивания</b>.", "Интерьер, лишенный излишнего <b>заискивания</b>.")),
            new PatternRule("Punctuation.HYPHEN_VS_DASH", "Оформление тире и дефисов",
                            "В сложных словах используется дефис, а не тире. Вокруг тире между членами предложения должны быть пробелы. " +
                            "Запятые ставятся перед тире, а не после.",
                            "https://russkiiyazyk.ru/punktuatsiya/defis-tire.html", PunctuationRules::hyphenVsDash,
                    new Example("Стоит солнцу зайти, вот и я стану вмиг <b>фиолетово - черным</b>.", "Стоит солнцу зайти, вот и я стану вмиг <b>фиолетово-черным</b>."),
                    new Example("<b>Ночь—это</b> мир прекрасных грез.", "<b>Ночь — это</b> мир прекрасных грез."),
                    new Example("«Ну это уже совсем адовый <b>фон» -, прокомментировал</b> он и встал перед афишей певицы.",
                                "«Ну это уже совсем адовый <b>фон», — прокомментировал</b> он и встал перед афишей певицы.")),
            quotePunctuation(),
            new PatternRule("Punctuation.VOCATIVE_COMMAS", "Запятые вокруг обращения",
                            "Пропущенные запятые вокруг обращения.",
                            "http://gramota.ru/class/coach/punct/45_180", PunctuationRules::vocativeComma,
                    new Example("<i>Эльза и </i><b>Анна</b> не шумите!", "<i>Эльза и </i><b>Анна,</b> не шумите!"))
                .honorCrazyParses(),
            new PatternRule("Punctuation.PARTICIPLE_COMMAS", "Запятые вокруг причастных и деепричастных оборотов",
                            "Причастный оборот выделяется запятыми, если он стоит после определяемого слова, " +
                            "относится к личному местоимению либо имеет добавочный оттенок обстоятельственного значения причины, условия и т.п. " +
                            "Деепричастные обороты выделяются запятыми всегда, кроме случаев, когда они являются фразеологизмами " +
                            "либо соединены союзом «и» с другими однородными обстоятельствами.",
                            "https://russkiiyazyk.ru/chasti-rechi/glagol/prichastie/prichastnyi-deeprichastnyi-oborot.html",
                            PunctuationRules::participleComma,
                    new Example("<i>Подъезжая к сией станции и глядя на природу в </i><b>окно</b> я потерял шляпу.",
                                "<i>Подъезжая к сией станции и глядя на природу в </i><b>окно,</b> я потерял шляпу."))
                .honorCrazyParses(),
            new PatternRule("Punctuation.CONJUNCTION_COMMA", "Запятая перед союзами",
                            "Перед союзами «а» или «но» обычно ставится запятая. Перед «и» и «или» между однородными предложениями или членами предложения — не ставится.",
                            "http://n-t.ru/ac/56/pz03.htm", () -> or(conjunctionComma(), excessiveConjunctionComma()),
                    new Example("Это <b>красное а</b> не зелёное.", "Это <b>красное, а</b> не зелёное."),
                    new Example("Я решил начать <b>тренироваться, и</b> ходить в спортзал.", "Я решил начать тренироваться<b> и</b> ходить в спортзал."))
                .honorCrazyParses(),
            new PatternRule("Punctuation.EXCESSIVE_COMMA", "Лишние запятые",
                            "Поиск лишних запятых, не обусловленных никакими правилами.",
                            null, PunctuationRules::excessiveComma,
                    new Example("<i>Доктор </i><b>Марк,</b> был известным онкологом", "Доктор <b>Марк</b> был известным онкологом"),
                    new Example("<b>Также,</b> предлагается расширить перечень работ, финансируемых за счет средств фонда",
                                "<b>Также</b> предлагается расширить перечень работ, финансируемых за счет средств фонда"))
                .honorCrazyParses(),
            new PatternRule("Punctuation.KAK_PUNCTUATION", "Пунктуация в оборотах со словом «как»",
                            """
            <li>Обороты с «как» выделяются запятыми, когда в предложении присутствуют указательные слова (так, такой, такие, тот).\
            <li>Обороты, вводимые «как и», выделяются запятыми.\
            <li>Уточняющие обороты со словами «такие как» выделяются запятыми с обеих сторон.<br/>\
            <br/>\
            Запятые не ставятся:<li>В сравнениях с «как» между подлежащим и сказуемым, а также в обстоятельствах образа действия (в качестве чего).\
            <li>Во фразеологизмах (например, «блестеть как зеркало»).\
            <li>Если сравнительному обороту предшествует отрицание или некоторые частицы вроде «совсем».""",
                            "https://obrazovaka.ru/zapyataya/kak.html", PunctuationRules::kakPunctuation,
                    new Example("<b>Брови, как</b> дуги.", "<b>Брови как</b> дуги.", "<b>Брови — как</b> дуги."),
                    new Example("Мы его <b>знаем,</b><i> как хорошего человека</i>.", "Мы его <b>знаем как хорошего человека</b>."))
                .honorCrazyParses(),
            new PatternRule("Punctuation.INTER_CLAUSE_COMMA", "Запятая между частями сложного предложения",
                            "Пропущенная запятая между частями сложносочинённого или сложноподчинённого предложения.",
                            "https://ru.wikipedia.org/wiki/Сложное_предложение",
                            () -> or(or(whSubordinationComma(), whetherSubordinationComma(), comparativeSubordinationComma())
                                         .andNot(N.withPhraseEnd(or(PairedPunctuation.smileyParen, sentenceBoundary)))
                                         .andNot(N.withPhraseStart(capitalized.directlyAfter(closingParen))),
                                     missingCoordinationComma())
                                .andNot(withHowMark.pos("NN.*").withHeadRelation("acl|advcl").noDependents("cop|nsubj.*|csubj.*"))
                                .withPhraseStart(
                                    // the clause must not start inside a split complex conjunction or with an emphasizing particle
                                    not(splitComplexConjStart).andNot(emphasizingConj).andOptionally(
                                        N.directlyAfter(N.noPos().and((__, m) -> m.concedingToOtherGrammarCheckers())))),
                    new Example("Мой выбор впадает на живое <b>общение</b><i> потому что лежать и печатать на телефоне плохо</i>.",
                                "Мой выбор впадает на живое <b>общение,</b> потому что лежать и печатать на телефоне плохо."),
                    new Example("У меня своя <b>комната и</b> поэтому я счастлива.", "У меня своя <b>комната, и</b> поэтому я счастлива."))
                .honorCrazyParses(),
            new PatternRule("Punctuation.COMPLEX_CONJUNCTION_COMMA", "Запятые со сложными союзами",
                            "Составные подчинительные союзы (как «для того чтобы») могут как разделяться запятой, так и не разделяться. " +
                            "Часто они разделяются, если перед ними есть отрицание, частицы, вводные слова или наречия, если они входят " +
                            "в ряд однородных членов, или если на первую часть союза падает логическое ударение.",
                            "http://new.gramota.ru/spravka/punctum/punctum-attach3/", ComplexConjunctions::pattern,
                    new Example("<b>Для того, чтобы</b> определить, из чего сделана посуда, надо взять ее в руки.",
                                "<b>Для того чтобы</b> определить, из чего сделана посуда, надо взять ее в руки."),
                    new Example("Это происходит постоянно, и не <b>потому что</b> кто-то этого хочет.",
                                "Это происходит постоянно, и не <b>потому, что</b> кто-то этого хочет."),
                    new Example("<b>Так что,</b> тест не объективный.", "<b>Так что</b> тест не объективный."))
                .honorCrazyParses()
        );
    }

  /**
   * Removes the commas around a node's phrase, from its widened start (surroundingPhraseStart) to
   * its phraseEnd. unmandatedComma is passed along as the test for which commas may go. If there
   * is nothing to remove, removeCommas returns null, the pattern fails, and nothing is reported.
   */
  static final NodePattern removeSurroundingCommas = NodePattern
      .custom((node, match) -> removeCommas(match, surroundingPhraseStart(node), node.phraseEnd()));

  /**
   * Typography rule for hyphens used as dashes. A spaced dash-like hyphen that is not in a
   * compound and does not sit between two Latin words becomes a spaced em dash through
   * toSpacedDash (batch 'HyphenToDash'). A hyphen that separates a range becomes an en dash
   * through toDashInRange. coveringLTRules lists the ids of other rules this one covers.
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

  /**
   * Independent alternatives for 'как' phrases, each with its own message: the 'все как на подбор'
   * idiom, commas after 'такой …' nouns, 'как и', a comma between subject and a 'как' predicate,
   * the 'в качестве' reading, 'как …, так и …', 'такой как' with an inner comma or a negation,
   * modified comparisons, and fixed idioms.
   */
  private static NodePattern kakPunctuation() {
    // 'такой' as det or as root, marked 'Such' so messages can quote it as $Such.
    NodePattern such = NodePattern.N.lemma("такой")
        .withHeadRelation("det|root").markAs("Such");
    // A 'как' marking a phrase attached as advcl or obl to the node already marked 'Such'. It only
    // works after such has matched and set that mark.
    NodePattern kakInSuch = NodePattern.N.form("как")
            .withHead("case|mark", NodePattern.N.withHead("advcl|obl", NodePattern.N.alreadyMarkedAs("Such")));

    // A comma between a subject and a 'как' predicate. The corrector offers both removing it and
    // replacing it with ' —', which matches the rule's two example outcomes 'Брови как дуги' and
    // 'Брови — как дуги'. The report also takes in the word before the comma and the token after
    // it.
    NodePattern subjKakPredComma =
      CommonPatterns.comma.correct(NodeCorrector.replace("", " —"))
        .and(CommonPatterns.reportWithNext)
        .directlyAfter(NodePattern.N.includeIntoReport());
    // The idiom branch anchors on 'подбор' (index 4), so neighbor(-3) is the comma, and
    // removeCommas is given the range from that comma to 'подбор'. The noun branches need a 'как'
    // marker. The subject-predicate branches either take the comma at the start of an acl phrase
    // that hangs on a nominal root with nothing between them, or take the comma directly before
    // 'как' when the root has a subject before it. The modified-comparison branch removes the
    // comma only if no license covers it.
    return
        or(
          N.inFormSequence(4, "все", ",", "как", "на", "подбор")
            .and((node, match) -> removeCommas(match, node.neighbor(-3), node))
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
              // 'Prev' was set by modifiedKak. The split form 'точь' is shown as 'точь-в-точь', so
              // for 'совсем, как' the message reads 'В сравнительных оборотах с «совсем как»
              // запятая не нужна'.
              String prev = match.getMarkedNode("Prev").lowForm();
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

  /**
   * Builds a pattern that asks for commas around a node's phrase, from surroundingPhraseStart to
   * phraseEnd. The same message is used for a missing comma before, after or on both sides, and no
   * dash is accepted after the phrase.
   */
  private static NodePattern sameMsgSurround(String msg) {
    return NodePattern.custom((acl, match) -> surroundWithCommas(match, surroundingPhraseStart(acl), acl.phraseEnd(),
                                                                 false, msg, msg, msg));
  }

  /**
   * Handles adverbial participles (DPT) and participles (PT). A DPT phrase attached as advcl or
   * parataxis with arguments gets commas unless it ends at a dash, is an idiom, is one of the
   * listed forms, opens with an emphasising particle, or holds a relative wh-word. A PT phrase
   * with arguments gets commas when it follows its head, or precedes a head whose only POS is PNN,
   * and agrees with that head in case. Prenominal PT phrases with a det lose their commas instead.
   */
  private static NodePattern participleComma() {
    // существительное после союза, оторванное от однородного существительного, к которому относится оборот
    NodePattern possiblyTornNpConj = NodePattern.N
      .directlyBefore(andOr.withHead("cc", NodePattern.N.withHeadRelation("conj").pos("NN.*")
                                            .withPrevSibling(NodePattern.N.alreadyMarkedAs("PtClause"))
                                            .markAs("NP")))
      .inPhrase(NodePattern.N.after("PtClause").pos("NN.*")
                  .and((node, match) -> haveSameCase(node, match.getMarkedNode("NP")) ? match : null));
    // Phrase ends that suggest the parser cut the phrase in the wrong place. The first is a
    // foreign word not followed by punctuation. The second is a token directly before a case
    // marker whose head is the root, or an nmod/obl attached to a word not after the phrase. The
    // third is a token before 'соответственно'. The fourth is a noun possibly torn from its
    // coordinated noun. Phrases ending like this get no comma suggestion.
    NodePattern misparsedEnd = NodePattern.or(
      RussianTreePatterns.foreignWord.directlyBefore(NodePattern.not(NodePattern.PUNCT)),
      NodePattern.N.directlyBefore(
        NodePattern.or(
          NodePattern.N.withHead("case", NodePattern.or(
            NodePattern.ROOT, NodePattern.N.withHead("nmod|obl", NodePattern.not(NodePattern.N.after("PtClause"))))),
          NodePattern.N.form("соответственно"))),
      possiblyTornNpConj);
    // The phrase, possibly looked at through a conj link, must have an object, oblique, xcomp,
    // ccomp or parataxis dependent, or an advmod that is not an auxiliary adverb. A bare
    // participle without any of these gets no commas.
    NodePattern withArgs = CommonPatterns.possiblySkipDown("conj", NodePattern.or(
      NodePattern.N.withDependent("i?obj|obl.*|xcomp|ccomp|parataxis"),
      NodePattern.N.withDependent("advmod", NodePattern.not(RussianValences.auxAdverb))));
    // Lemmas of pronouns after which a participle phrase stands without commas. A PT phrase
    // attached as acl to one of them is left alone.
    String noCommaPronouns = "весь|всякий|другой|иной|каждый|любой|н[еи]где|н[еи]когда|н[еи]который|н[еи]кто|н[еи]куда|н[еи]откуда|н[еи]сколько|н[еи]что|незачем|некий|некого|нечего|никак|никакой|ничей|оный|сам(ый)?|сей|столько|тако[йв]|э(та)?кий|э?тот|многий";
    // Hyphenated indefinite pronouns such as 'кто-то', 'что-либо' or 'кое-кто'. Each pair is
    // listed from both sides, so the pattern matches whichever word the acl hangs on.
    NodePattern hyphenatedIndPronoun = NodePattern.or(
      RussianTreePatterns.toLiboNibud.directlyAfter(CommonPatterns.HYPHEN_NODE.directlyAfter(ParticleSeparation.interrogativePronoun)),
      NodePattern.N.form("кое").directlyBefore(CommonPatterns.HYPHEN_NODE.directlyBefore(ParticleSeparation.interrogativePronoun)),
      ParticleSeparation.interrogativePronoun.directlyBefore(CommonPatterns.HYPHEN_NODE.directlyBefore(RussianTreePatterns.toLiboNibud)),
      ParticleSeparation.interrogativePronoun.directlyAfter(CommonPatterns.HYPHEN_NODE.directlyAfter(NodePattern.N.form("кое"))));
    // The final andNot marks the candidate as 'PtClause' and only then tests its phrase end.
    // misparsedEnd and possiblyTornNpConj read that mark through after("PtClause") and
    // alreadyMarkedAs, so they rely on this order.
    return NodePattern.or(
      NodePattern.N.pos("DPT:.*")
        .withHead("advcl|parataxis", NodePattern.N)
        .and(withArgs)
        .andNot(NodePattern.N.withPhraseEnd(RussianTreePatterns.dashes))
        .andNot(noCommaDptPhrase)
        .noForm("исходя|мелея|какая")
        // "начиная с"
        .andNot(NodePattern.N.inFormSequence(0, "начиная", "с"))
        .andNot(NodePattern.N.withPhraseStart(emphasizingConj))
        .and((dpt, match) -> {
          // A DPT phrase that holds a relative wh-word, as found by AgreementSet.findRelWh, is not
          // a free adverbial phrase, so null is returned and no comma is suggested.
          if (AgreementSet.findRelWh(dpt) != null) {
            return null;
          }
          // The start is widened by surroundingPhraseStart. In 'и глядя на природу' the 'и' is
          // taken in, and the opening comma is sought before it.
          Node start = surroundingPhraseStart(dpt);
          return surroundWithCommas(match, start, dpt.phraseEnd(), false,
                                    "Пропущена запятая перед деепричастным оборотом?",
                                    "Пропущена запятая после деепричастного оборота?",
                                    "Пропущены запятые при деепричастном обороте?");
        }),
      fixedDptPhrase.and(removeSurroundingCommas).message("Запятые вокруг фразеологического деепричастного оборота не нужны"),
      NodePattern.N.pos("PT:.*").noPos("ADJ:.*:R|NN.*")
        .and(withArgs)
        .noDependents("case|mark|cop|aux.*")
        .noDependents("punct", CommonPatterns.comma.withPrevSibling(NodePattern.N).withNextSibling(NodePattern.N))
        .andNot(NodePattern.N.withHead("acl", NodePattern.or(NodePattern.N.lemma(noCommaPronouns), hyphenatedIndPronoun)))
        .andNot(NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("appos")))
        .andNot(NodePattern.N.withPhraseEnd(NodePattern.N.directlyBefore(NodePattern.N.inPhrase(NodePattern.N.withHeadRelation("obl")))))
        .andNot(NodePattern.N.withPhraseEnd(NodePattern.N.directlyBefore(NodePattern.N.inFormSequence(0, "и", "т|др.*|мног.*"))))
        // "само собой разумеющееся"
        .andNot(NodePattern.N.inFormSequence(2, "само", "собой", "разумеющееся"))
        .andOr(
          NodePattern.or(
            NodePattern.N.afterHead().withHeadRelation("acl")
              .andNot(NodePattern.N.directlyAfterHead().withHead(NodePattern.ROOT).withDependent("advmod", NodePattern.N.withDependent("advcl"))),
            NodePattern.N.beforeHead().withHead("acl", NodePattern.N.onlyPos("PNN.*"))
          )
          .andNot(NodePattern.N.withHead(NodePattern.N.withHeadRelation("det")))
          .and(n -> haveSameCase(n, n.head()))
          .and((pt, match) -> {
            // Same handling as for DPT phrases: the start is widened, and a dash is not accepted
            // in place of the closing comma.
            Node start = surroundingPhraseStart(pt);
            return surroundWithCommas(match, start, pt.phraseEnd(), false,
                                      "Пропущена запятая перед причастным оборотом?",
                                      "Пропущена запятая после причастного оборота?",
                                      "Пропущены запятые при причастном обороте?");
          }),
          ptPhraseNeedingNoCommas.message("Запятые вокруг причастного оборота перед существительным не нужны")
            .and(removeSurroundingCommas)
        )
    ).andNot(NodePattern.N.markAs("PtClause").withPhraseEnd(misparsedEnd));
  }

  /**
   * True when at least one Case is present on both nodes; a node with no case at all gives false.
   */
  private static boolean haveSameCase(Node n1, Node n2) {
    return Arrays.stream(Case.values()).anyMatch(c -> c.isPresentOn(n1) && c.isPresentOn(n2));
  }

  /**
   * Runs IntroductoryConstructions.analyze on each node and acts on the first obligatory license
   * it returns. A one-word construction (start equals end) gets the word messages, a longer one
   * the expression messages, and a dash is accepted after either. If surroundWithCommas returns
   * null for that first license, null is returned and later licenses are not tried.
   */
  private static NodePattern introductoryComma() {
    return NodePattern.custom((node, match) -> {
      for (CommaLicense commas : IntroductoryConstructions.analyze(node)) {
        if (commas.obligatory) {
          boolean isWord = commas.start == commas.end;
          return surroundWithCommas(match, commas.start, commas.end, true,
                             isWord ? "Пропущена запятая перед вводным словом?" : "Пропущена запятая перед вводным выражением?",
                             isWord ? "Пропущена запятая после вводного слова?" : "Пропущена запятая после вводного выражения?",
                             isWord ? "Пропущены запятые вокруг вводного слова?" : "Пропущены запятые вокруг вводного выражения?");
        }
      }
      // No obligatory introductory construction at this node: no match.
      return null;
    });
  }

  /**
   * Five alternatives. A dash glued between an opening quote and a word becomes a hyphen. A spaced
   * hyphen or dash between Roman numerals, years or an ascending numeric range becomes an en dash.
   * A dash missing a space on at least one side gets spaces, unless it is in a compound, a unit
   * range or sits between quotes. A dash followed by a comma gets the comma moved in front. A
   * spaced hyphen or dash inside a compound becomes an unspaced hyphen.
   */
  private static NodePattern hyphenVsDash() {
    return NodePattern.or(
      DASH_NODE
        .noSpaceAround()
        .directlyAfter(RussianTreePatterns.openingQuotations)
        .directlyBefore(not(PUNCT))
        .correct(NodeCorrector.replace("-"))
        .message("Перед частями слов ставится дефис"),

      (NodePattern.or(DASH_NODE, HYPHEN_NODE)
        .andNot(N.noSpaceAround())
        .andOr(
          N.directlyBefore(romanNumeral.noPos("PREP")).directlyAfter(romanNumeral.noPos("PREP")),
          N.directlyBefore(year).directlyAfter(year),
          separatesRange.and(DASH_NODE)
            .andOr(N.spaceBefore(), N.spaceAfter())
            .and(N.directlyAfter(ascendingRange)))
        .and(toDashInRange)),

      (DASH_NODE
        .andNot(N.spaceAround())
        .andNot(compHyphen)
        .andNot(N.directlyBefore(numberOrCount).and(afterSkipping(uomLike, numberOrCount)))
        .andNot(N.directlyAfter(RussianTreePatterns.openingQuotations).directlyBefore(RussianTreePatterns.closingQuotations))
        .and(toSpacedDash("AddDashSpaces"))
        .message("Вокруг тире должны быть пробелы")),

      (NodePattern.or(DASH_NODE, HYPHEN_NODE.andOr(N.spaceAfter(), N.spaceBefore()))
        .directlyBefore(comma.directlyBefore(N.markAs("Next")))
        .directlyAfter(N.markAs("Prev"))
        .and(reportWithPrevWord)
        .and((dash, match) -> {
          // The corrector rewrites the raw text from the end of the token before the dash to the
          // start of the token after the comma as ', — '. For example, 'фон» -, прокомментировал'
          // becomes 'фон», — прокомментировал'. The comma and the next word are reported, and the
          // batch id groups these corrections.
          Node next = match.getMarkedNode("Next");
          int prevEnd = match.getMarkedNode("Prev").endOffset();
          int nextStart = next.startOffset();
          return match.withReportedNodes(dash.nextNode(), next).withCorrector(NodeCorrector.rawReplace(prevEnd, nextStart, ", — ").batchCapable("CommaBeforeDash"));
        })
        .message("Ставьте запятую перед тире")),

      (NodePattern.or(DASH_NODE, HYPHEN_NODE.andOr(N.spaceAfter(), N.spaceBefore()))
        .and(compHyphen)
        .and((node, match) -> match.withCorrector(replaceWithWhitespace(node, "-")))
        .includeIntoReport()
        .directlyAfter(N.includeIntoReport()).directlyBefore(N.includeIntoReport())
        .andOr(
          DASH_NODE.message("Используйте дефис в сложных словах"),
          HYPHEN_NODE.message("Дефис в сложных словах должен быть без пробелов"))
      ).andOr(
        N.spaceAround().and((node, match) -> match.withReportedRange(includeSurroundingWhitespace(node), node.tree())),
        N.includeIntoReport().directlyBefore(N.includeIntoReport()).directlyAfter(N.includeIntoReport()))
      );
  }

  /**
   * Builds the spaced em-dash correction shared by hyphenToDashRule and hyphenVsDash. The hyphen
   * (marked 'Hyphen') must either separate a head from a dependent, with an exception for an
   * apposition of an nmod, or follow a word that is not a compound member. A dash between two
   * numbers, number words or Roman numerals is left to the range checks. The words on both sides
   * are reported.
   */
  private static NodePattern toSpacedDash(String batchId) {
    NodePattern textNumber = N.pos("Num.*");
    return (N.markAs("Hyphen")
      .andOr(
        separatesHeadDependent(not(N.directlyAfter("Hyphen").withHead("appos", N.withHeadRelation("nmod")))),
        N.directlyAfter(not(N.withHeadRelation("compound"))))
      .andNot(N.directlyBefore(NodePattern.or(numberOrCount, textNumber, romanNumeral.noPos("PREP"))).directlyAfter(NodePattern.or(numberOrCount, textNumber, romanNumeral.noPos("PREP"))))
      .and(reportWithPrevWord)
      .and(reportWithNext)
      .and((dash, match) -> {
        // If a ',', ';' or ':' directly follows the dash, that mark is moved in front of it. The
        // replacement text is the mark, the space and '— ', so 'X -, Y' yields 'X, — Y', and the
        // second corrector blanks the mark where it was.
        Node next = dash.nextNode();
        boolean moveNextPunct = next != null && next.hasForm("[,;:]");
        // A newline goes before the dash instead of a space when the token before it matches
        // properlySpacedColon.
        String spaceBefore = properlySpacedColon.matches(dash.prevNode()) ? "\n" : " ";
        NodeCorrector corrector = replaceWithWhitespace(dash, (moveNextPunct ? next.form() : "") + spaceBefore + "— ");
        if (moveNextPunct) {
          corrector = corrector.join(replaceWithWhitespace(next, ""));
        }
        // The corrector can be batched under batchId, and enableAutoFix flags the match for
        // automatic application.
        return match
          .withCorrector(corrector.batchCapable(batchId))
          .enableAutoFix();
      })
    );
  }

  /**
   * Shared FormattingIssues checks with Russian messages and local exceptions. doublePunctuation
   * and sentenceStartingPunctuation step aside near odd quotes. punctWhitespace leaves alone
   * colons next to Latin words or numbers, a comma between two such tokens such as '1,5', and an
   * unspaced colon between a word of three or more letters (not a verb) and an inflection-like
   * ending. trailingComma skips clauses built on the listed greeting, thanking and waiting verbs.
   */
  private static NodePattern formattingIssues() {
    // An unspaced hyphen between a token of at most four characters and one of at most three, such
    // as a short abbreviation; wordSplittingHyphen does not report it.
    NodePattern hyphenAbbreviation = N.noSpaceAround().directlyBefore(N.form(".{1,3}")).directlyAfter(N.form(".{1,4}"));
    // Hyphen contexts passed to singleHyphenWhitespace: before an apposition that has a conj, or
    // after 'по' used as case, after 'в' or 'во', or after a token with no part of speech.
    NodePattern hyphenPattern = NodePattern.or(
      N.directlyBefore(N.withHeadRelation("appos").withDependent("conj")),
      N.directlyAfter(NodePattern.or(
        N.form("по").withHeadRelation("case"),
        N.form("во?"),
        N.noPos()
      ))
    );
    return NodePattern.or(
      unpairedParentheses.message("Вы имели в виду закрывающуюся скобку?"),
      doublePunctuation.message("Лишний знак препинания?")
        .andNot(strangeQuotes)
        .andNot(N.directlyBefore(N.directlyBefore(strangeQuotes))),
      strangeQuotes.message("Вы имели в виду кавычки?"),
      punctWhitespace(m -> "Исправить пробелы?")
        .andNot(colon.directlyAfter(latinOrNumber))
        .andNot(colon.directlyBefore(latinOrNumber))
        .andNot(comma.directlyAfter(latinOrNumber).directlyBefore(latinOrNumber))
        .andNot(colon.noSpaceAround().directlyAfter(N.form("\\p{L}{3,}").andNot(N.onlyPos("VB.*"))).directlyBefore(N.formCaseSensitive("[вртм]?([ыиое]?й|[аь]?я|[оьы]?е|ь?и|([ое]?г)?о|([ыоеи]?м)?у|[ьу]?ю|[ыи]?х|(ыи)?ми?)|((ни)?[кц])?([аиыеу]|ой|ей|ами?|ах)|о?к|и?ц")))
        .andNot(N.directlyBefore(strangeQuotes)),
      endWhitespace(m -> {
        // For a '.' the message names 'точкой'. Any other mark is quoted, so a space before ','
        // gives 'Лишний пробел перед ','' as the message.
        String form = m.anchor().form();
        return "Лишний пробел перед " + (form.equals(".") ? "точкой" : "'" + form + "'");
      }),
      quoteWhitespace("Отсутствует пробел?", "Лишний пробел?"),
      RussianTreePatterns.quotes.asymmetricalRule().message("Непарные кавычки?"),
      openingQuoteSpaceMismatch("Неверно использованы кавычки?", NodePattern.or()),
      joinAdjacentFixes(
        NodePattern.or(openingParen, RussianTreePatterns.definitelyOpeningQuotations).and(
          PairedPunctuation.Opening.checkSpace("Отсутствует пробел", "Лишний пробел")
        ),
        NodePattern.or(closingParen, RussianTreePatterns.definitelyClosingQuotations)
          .andNot(N.noSpaceAfter().inFormSequence(0, "’", "\\d+"))
          .and(PairedPunctuation.Closing.checkSpace("Отсутствует пробел", "Лишний пробел"))
      ),
      multiWhiteSpace("Повтор пробела"),
      trailingComma(
        RussianTreePatterns.clause.noLemma("здравствовать|приветствовать|желать|поздравлять|ждать|благодарить|быть|ожидать"),
        "Незаконченное предложение?"),
      wordSplittingHyphen("Лишний дефис?")
        .andNot(hyphenAbbreviation)
        .andNot(N.inFormSequence(1, "бронхо", "-")),
      singleHyphenWhitespace("Лишний пробел?", "Отсутствует пробел?", NodePattern.or(),
        N.directlyAfter(severalDependents("appos").withDependent("appos", NodePattern.or(
          N.withDependent("punct", not(HYPHEN_LIKE_NODE)),
          N.withPrevSibling(PUNCT.andNot(HYPHEN_LIKE_NODE))
        ).andNot(closestDepToHead))),
        hyphenPattern,
        NodePattern.or())
        .directlyBefore(not(N.pos("CONJ")).noForm("до|к|по")),
      sentenceStartingPunctuation("Лишний знак препинания в начале предложения?")
        .andNot(N.directlyBefore(strangeQuotes)),
      wordInternalPunctuation("Отсутствует пробел?", "").andNot(capitalizedDotCapitalized),
      joinedNumberWord("Отсутствует пробел?", "NN:(Name|Fam).*", word -> word.form().length() >= 4 || word.form().length() >= 2 && word.hasPos("CONJ|PREP*")),
      leadingHyphen("Лишний дефис?").andNot(compHyphen).andNot(N.directlyBefore(N.form("ая"))),
      noSpaceWithBrackets("Отсутствует пробел?"),
      excessiveEllipsis("Слишком длинное многоточие")
    );
  }

  private static Rule.PatternRule quotePunctuation() {
    // Message for marks moved outside the quotes; abbrDotMsg covers a dot that must be repeated
    // after quotes when the dot inside ends an abbreviation.
    String plainMsg = "Знаки препинания ставятся после кавычек";
    String abbrDotMsg = "После закрывающих кавычек ставится точка, если перед ними она употреблена как часть сокращения";
    return new Rule.PatternRule("Punctuation.QUOTE_PUNCTUATION",
                                "Кавычки и другие знаки препинания",
                                "Точка, запятая, точка с запятой, двоеточие и тире ставятся только после закрывающих кавычек.\n" +
                                "<p>\n" +
                                "Если вопросительный/восклицательный знак и многоточие относятся к словам, заключенным в кавычки, то они ставятся перед закрывающими кавычками.\n" +
                                "Если же вопросительный/восклицательный знак и многоточие относятся ко всему предложению вместе со словами, заключенными в кавычки, то названные знаки ставятся после закрывающих кавычек.\n" +
                                "<p>\n" +
                                "Если перед закрывающими кавычками стоит вопросительный/восклицательный знак, то после кавычек он не повторяется.\n" +
                                "Неодинаковые же знаки, если они требуются по условиям контекста, ставятся и после закрывающих кавычек\n" +
                                "<p>\n" +
                                "Точка повторяется после закрывающих кавычек, если перед ними она употреблена в качестве знака, обозначающего сокращение слова.\n",
                                "http://old-rozental.ru/punctuatio.php?sid=178",
                                () -> {
      // '.', ',', ';', ':' and dashes belong after the closing quote.
      NodePattern moveOutside = NodePattern.or(N.form("[.,;:]"), dashes);
      // Four alternatives. At a sentence-ending quote, a moveOutside mark is removed when a '?' or
      // '!' stands two tokens later. Also at a sentence-ending quote, a repeated '?' or '!' two
      // tokens after an identical one is removed, so '«Куда?»?' loses its last mark. A dot inside
      // quotes is removed when punctuation stands two tokens later. Otherwise a moveOutside mark
      // is moved after the quote, unless it follows a Latin word.
      return NodePattern.or(
        punctQuoteSentenceEnd.andOr(
          moveOutside.withNeighbor(2, N.form("[?!]").message("Лишний знак препинания перед «$_» внутри кавычек"))
                     .correct(NodeCorrector.replace("")),
          N.form("[?!]").withNeighbor(2, N.sameWordAs(-2).correct(NodeCorrector.replace(""))).message("Знак «$_» не должен повторяться")
        ),
        punctBeforeQuote.and(CommonPatterns.dot).withNeighbor(2, NodePattern.PUNCT).correct(NodeCorrector.replace("")).message("Лишняя точка в кавычках?"),
        missingSentenceDotAfterQuotedAbbreviation.message(abbrDotMsg),
        movePunctAfterQuote().and(moveOutside).andNot(N.directlyAfter(latin)).message(plainMsg)
      );
    }, new Example("Я сказал «<b>прекрасно.»</b>", "Я сказал «<b>прекрасно».</b>"),
      new Example(" Это случилось «в 80 г. н. <b>э.»</b>", " Это случилось «в 80 г. н. <b>э.».</b>"));
  }

  /**
   * Check that there's no excessive comma between coordinated phrases
   */
  private static NodePattern excessiveConjunctionComma() {
    // The second conjunct's phrase must start with a comma that no license allows. That comma is
    // removed and reported with the word before it. The comma is kept if it directly follows a
    // phrase whose head has a 'как' marker with its own comma before it. For 'Я решил начать
    // тренироваться, и ходить' the comma before 'и' goes. A conjunct that is itself a clause under
    // a clause gets the subordinate-clause message.
    return nestedCoordinatedPhrase
      .withPhraseStart(unmandatedComma.directlyBefore(N.includeIntoReport()).correct(NodeCorrector.replace(""))
                                      .andNot(N.directlyAfter(N.withHead(withKakMark.withDependent("punct", CommonPatterns.comma.beforeHead())))).and(CommonPatterns.reportWithPrevWord))
      .andOr(
        clause.withHead(clause).message("Лишняя запятая между однородными подчинёнными предложениями?"),
        N.message("Лишняя запятая между однородными выражениями?")
      );
  }

  /**
   * Check that there's no comma missing between two clauses
   */
  private static NodePattern missingCoordinationComma() {
    // What already counts as a separator before the second clause: comma-or-stronger punctuation,
    // a dash or a smiley parenthesis.
    NodePattern commaLike = NodePattern.or(commaOrStronger, dashes, PairedPunctuation.smileyParen);
    // A clause whose head has a wh-word advmod opening its phrase; such an advcl still counts as a
    // separate clause.
    NodePattern invertedSubordination = N.withHead(N.withDependent("advmod", firstChildPhrase.and(whWord)));
    // A purely nominal conjunct with no aux or cop, whose previous sibling is an object, oblique
    // or subject after their head. This is read as a coordinated argument rather than as a clause
    // with its own subject.
    NodePattern misparsedArgumentConj = N.onlyPos("P?NN.*")
                                         .noDependents("aux.*|cop")
                                         .withPrevSibling(N.withHeadRelation("i?obj|obl.*|nsubj.*").afterHead());
    // A clause and its head (possibly through conj) introduced by the same mark word are
    // coordinated subordinates. They share one conjunction, so no comma is asked between them.
    NodePattern sameMarkCoordination = N.withDependent("mark", N.markAs("ClauseMark"))
                                        .withHead(possiblySkipDown("conj", N.withDependent("mark", N.sameWordAs("ClauseMark"))));
    // The second clause's subject comes after it, the clause has an 'и'/'или' cc, and its previous
    // sibling is a verb conjunct without a subject and without later dependents. This is a
    // coordination of verbs that share the later subject, not two clauses.
    NodePattern verbCoordinationBeforeSubj = markedNodeMatches("Subj2", N.afterHead())
      .withDependent("cc", andOr)
      .withPrevSibling(N.afterHead().pos("VB.*").withHeadRelation("conj")
                        .noDependents("nsubj.*|csubj.*").noDependents(N.afterHead()));
    // The second clause follows its head and has either a real subject (marked 'Subj2'), a PRDC
    // predicate, no cc, or one of two impersonal verb shapes. An advcl qualifies only if it opens
    // with a mark or has inverted subordination. Requiring an even quote count between head and
    // clause keeps quoted text from being split.
    NodePattern clause2 = clause.afterHead()
      .and(or(N.withDependent("nsubj.*", N.markAs("Subj2")).andNot(misparsedArgumentConj),
              N.pos("PRDC"),
              N.noDependents("cc"),
              N.withDependent("obl", N.withDependent("case", N.form("у"))).lemma("получиться|случиться"),
              N.withDependent("iobj", Case.D.posPattern).lemma("сделаться")))
      .andOr(
        not(N.withHeadRelation("advcl")),
        N.withDependent("mark", firstChildPhrase),
        invertedSubordination)
      .andNot(sameMarkCoordination)
      .andNot(verbCoordinationBeforeSubj)
      // only when the quotes between the head and the second clause are balanced
      .and((c2, m) -> Objects.requireNonNull(c2.head()).nextUntil(c2).filter(anyQuotation::matches).count() % 2 == 0 ? m : null);
    // A non-verb head whose subject follows it, where either the second clause lacks a nominative
    // subject or the head is an adverb. Such heads may share a copula with the second clause, so
    // they are not taken as a separate first clause.
    NodePattern sharedCopulaHead =
      N.noPos("VB.*")
        .withDependent("nsubj.*", N.afterHead())
        .andOr(
          markedNodeMatches("Clause2", N.noDependents("nsubj.*", Case.Nom.posPattern)),
          N.pos("ADV")
        );
    NodePattern question = whPhrase;
    // A question root with a '?' punct whose second clause is also a question with its own cc.
    // Coordinated questions like this are not given a comma.
    NodePattern questionCoordination = ROOT.withDependent("punct", N.form(".*\\?.*"))
      .and(question)
      .and(markedNodeMatches("Clause2", question.withDependent("cc")));
    // The first clause is a root with a subject (marked 'Subj') and no Latin conjunct. Either
    // nothing significant comes before the subject and it is not a shared-copula head, or it has
    // no 'и'/'или' conjunct at all.
    NodePattern rootClause = ROOT
      .noDependents("conj", latin)
      .withDependent("nsubj.*", N.markAs("Subj"))
      .andOr(
        N.noDependents("obj.*|obl|advcl|advmod|parataxis", N.before("Subj"))
         .noDependents("cc", N.withDependent(".*").before("Subj"))
         .andNot(sharedCopulaHead),
        N.noDependents("conj", N.withDependent("cc", andOr))
      ).andNot(questionCoordination);
    // The first clause is either that root or a conjunct of it that has no subject of its own.
    NodePattern clause1 = or(rootClause, N.withHead("conj", rootClause).noDependents("nsubj.*|csubj.*"));
    // Clause2 must hang as conj, ccomp, advcl or parataxis on clause1, with no tokenizer-overmerge
    // token between them. A question that starts with 'и'/'или' and has no ccomp is skipped. Its
    // first word must not be punctuation or 'либо', and the token before it must be a plain word,
    // not a sentence boundary, punctuation, a foreign word or a dep; both tokens are reported.
    return clause2.markAs("Clause2")
      .andNot(
        N.withPhraseEnd(N.directlyBefore(N.form("\\?")))
         .withPhraseStart(andOr)
         .noDependents("ccomp")
      )
      .withHead("conj|ccomp|advcl|parataxis", clause1.noMatchUntil("Clause2", tokenizerOvermerges))
      .withPhraseStart(
        not(PUNCT).includeIntoReport()
                  .noForm("либо")
                  .directlyAfter(
                    not(sentenceBoundary).andNot(PUNCT).andNot(foreignWord).noHeadRelation("dep").andNot(
                      N.pos("ADV").withHeadRelation("conj").withOnlyDependents(N.withHeadRelation("punct|cc")).withDependent("punct", CommonPatterns.comma.beforeHead())
                    ).includeIntoReport())
                  .and((node, match) -> {
                    // Walks back from the clause start, skipping the start itself and any 'опа',
                    // to the first other token.
                    Node prev = node.back().skip(1).findFirst(n -> !allowedBeforeConj.matches(n)).orElse(null);
                    if (prev != null) {
                      // If that token is not comma-like, a capitalised word in mid-sentence gets a
                      // sentence dot instead. No dot is suggested when the token before is a
                      // smiley or the word has no part-of-speech readings. Otherwise a comma goes
                      // after the token, so 'комната и поэтому' becomes 'комната, и поэтому'.
                      if (!commaLike.matches(prev)) {
                        if (CommonPatterns.capitalizedMiddle.matches(node)) {
                          return PairedPunctuation.smileyParen.matches(prev) || node.posReadings().isEmpty() ? null :
                                 suggestDot(match, prev);
                        }
                        return match.withCorrector(NodeCorrector.insertAfter(prev, ","))
                          .withMessage("Пропущена запятая между частями сложного предложения?");
                      }
                    }
                    // A comma-like separator is already there, or nothing precedes the clause: no
                    // match.
                    return null;
                  })
      )
      // skip clauses with their own copula but no subject
      .andNot(N.withDependent("cop").noDependents("nsubj.*|csubj.*|cc").trace("own cop without subj"));
  }

  /**
   * Inserts '.' after prev and tags the match with the undecorated-sentence-separation kind, so
   * this suggestion can be suppressed apart from the comma messages.
   */
  private static NodeMatch suggestDot(NodeMatch match, Node prev) {
    return match.withCorrector(NodeCorrector.insertAfter(prev, "."))
            .withMessage("Пропущена точка между предложениями?")
            .withSuppressableKind(NodeMatch.SuppressableKind.UNDECORATED_SENTENCE_SEPARATION);
  }

  /**
   * For clauses with 'ли': 'ли' as advmod, directly after a word (marked 'Start') with no
   * dependents before it, and directly before a phrase holding either an acl verb after its head,
   * or a copula whose head is Start. The end of that phrase is marked 'End', and commas are asked
   * around Start…End.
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
   * Asks for commas around the 'тем' clause of a 'чем …, тем …' comparison, from its widened start
   * to its phrase end, with no dash accepted after it.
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

  /**
   * Subordinate clauses introduced by a wh-word or an 'если'/'когда' mark get commas around them.
   * A clause qualifies if it hangs as advcl, acl, relcl, ccomp or parataxis on a main clause, or
   * as csubj with a subject of its own and no dash at its end. The exclusions drop indivisible
   * phrases, misattached coordinations, infinitive acls without 'что', clauses next to dashes or
   * ending before a final Latin word, and correlative constructions.
   */
  private static NodePattern whSubordinationComma() {
    // Preceded by punctuation, or the first phrase of the sentence.
    NodePattern afterPunctOrStart = or(N.directlyAfter(PUNCT), firstPhrase);
    // Complex conjunctions at a phrase start, anchored on their last word. For 'для того чтобы'
    // the anchor is 'чтобы' (index 2), and the token at −2, 'для', must follow punctuation or open
    // the sentence. A wh-word or mark inside such a conjunction does not trigger this check.
    NodePattern toIgnoreWh = or(allComplexConjunctions()
            .map(words -> N.inFormSequence(words.length - 1, words).withNeighbor(-words.length + 1, afterPunctOrStart))
            .toArray(NodePattern[]::new));
    // A mark right after another conjunction or 'поэтому', as in 'и если'.
    NodePattern afterAnotherConjunction = N.directlyAfter(or(N.pos("CONJ"), N.form("поэтому")));
    // 'пока' as the head of a fixed relation is not treated as a conjunction here.
    NodePattern notConj = N.withHead("fixed", N.form("пока"));
    // 'то', 'так', 'тогда' or 'значит' answering a preceding subordinate clause, not after an
    // unspaced hyphen (as in 'кто-то'), and standing inside a clause that comes after it; marked
    // 'ConjPart'.
    NodePattern pairingConjunctionPart = N.form("то|так|тогда|значит")
            .andNot(N.directlyAfter(noSpaceHyphen))
            .markAs("ConjPart").inPhrase(clause.after("ConjPart"));
    // A clause before its head, paired with such a part either through the head's mark or
    // discourse dependent, or at its own phrase end.
    NodePattern withPairingConjunctionPart = N.beforeHead().andOr(
            N.withHead(N.withDependent("mark|discourse", pairingConjunctionPart)),
            N.withPhraseEnd(pairingConjunctionPart)
    );
    // A node with 'где' as its mark or advmod.
    NodePattern withWhereMark = N.withDependent("mark|advmod", N.form("где"));
    // The main clause must not be 'все'/'всё' or lie inside a phrase whose root is an ABR token. A
    // closing parenthesis between it and the subordinate is allowed only when an opening one also
    // appears there.
    NodePattern mainClause =
            not(N.form("вс[её]")).andNot(N.inPhrase(ROOT.pos("ABR.*")))
                    .andOr(
                            N.noMatchUntil("Subordinate", closingParen),
                            N.anyMatchUntil("Subordinate", openingParen)
                    );
    // Indivisible phrases: 'что будет' and its kin under a verb of the whatWillBeVerb1 kind or as
    // a bare acl, 'как есть' / 'как следует', and a wh-word directly followed by an infinitive or
    // by 'хотеть'. Each must have nothing after its head, or stand directly before punctuation.
    NodePattern unsplittablePhrase =
            or(
                    whatWillBeVerb2.andOr(N.withHead("ccomp", whatWillBeVerb1),
                            N.withHead("acl", not(possiblyConj(N.withHeadRelation(
                                    "nsubj(:pass)?|i?obj|obl(:agent)?|nmod|compound")
                            )))),
                    N.inFormSequence(1, "как", "есть|следует"),
                    or(N.pos("VB:INF.*"), N.lemma("хотеть")).directlyAfter(whWord)
            ).andOr(N.noDependents(N.afterHead()), N.directlyBefore(PUNCT));
    // 'если' or 'когда' right after a 'котор…' word is part of the relative clause, not a separate
    // subordinate.
    NodePattern ifWhen = N.form("если|когда");
    NodePattern whichIf = ifWhen.directlyAfter(N.form("котор.*"));
    // Signs that the following token belongs to a misattached phrase: a cc of a finite verb
    // coordinated with an infinitive or with a non-verb whose earlier finite advcl lies outside
    // the subordinate, a root without part of speech that is not a letter word, or a case marker
    // of a foreign word.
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
    // A capitalised word in mid-sentence that is not a name, right after a plain word that is not
    // a boundary. It points to a missing sentence dot rather than a missing comma.
    NodePattern missingSentenceBoundary =
            capitalizedMiddle.noPos("NN:Name:.*")
                    .directlyAfter(not(PUNCT).andNot(sentenceBoundary));
    // A verb or predicate whose nominal conjunct with 'и'/'или' (marked 'NP') is not a clause.
    // This is skipped when a 'когда' mark meets a prepositional NP, or when the verb hangs as acl
    // on a noun.
    NodePattern coordinatedWithMisattachedNP = N.pos("VB.*|PRDC").withDependent("conj",
            N.pos("P?NN.*")
                    .withDependent("cc", andOr).andNot(clause).markAs("NP")
    ).andOr(
            N.withDependent("mark", N.form("когда")).and(markedNodeMatches("NP", N.withDependent("case"))),
            N.withHead("acl.*", N.pos("P?NN.*"))
    );
    // A wh-led csubj/ccomp placed before a head that lacks a subject, det or expl, whose phrase
    // after skipping edge punctuation contains no punctuation. This is a compact correlative
    // construction, so no commas are asked.
    NodePattern simpleCorrelative = N.beforeHead().withHead("csubj|ccomp", N.noDependents("nsubj.*|det|expl"))
            .withDependent(".*", firstChildPhrase.andOr(whWord, whPhrase))
            .withPhraseStart(skipForward(PUNCT, N.markAs("CorStart")))
            .withPhraseEnd(skipBack(PUNCT, N.noMatchUntil("CorStart", PUNCT)));
    // The main pattern marks the candidate as 'Subordinate'; mainClause and
    // possiblyMisattachedPhraseStart refer to that mark.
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
              // Takes the clause node itself if it is a wh-word, otherwise the wh-word found
              // inside it (possibly null).
              Node wh = whWord.matches(node) ? node : RussianTreePatterns.findWh(node);
              if (notConj.matches(wh)) return null;
              // The first 'если' or 'когда' mark of the clause, or null if there is none.
              Node mark = StreamEx.of(node.findDependents("mark")).findFirst(ifWhen::matches).orElse(null);

              boolean hasMark = mark != null;
              // With no usable wh-word (none, or one belonging to a complex conjunction) and no
              // 'если'/'когда' mark, there is nothing to set off.
              if ((
                      wh == null || toIgnoreWh.matches(wh)
              ) && !hasMark) {
                return null;
              }

              // Stops for 'который если …' or 'который когда …', where the mark belongs to the
              // relative clause.
              if (whichIf.matches(mark)) {
                return null;
              }

              if (toIgnoreWh.matches(mark)) {
                return null;
              }

              // In 'и если …, то …' the pairing part already closes the clause, so no comma is
              // asked.
              boolean afterConj = afterAnotherConjunction.matches(mark);
              if (afterConj && withPairingConjunctionPart.matches(node)) {
                return null;
              }

              // Also takes in a one-word conjunction just before the phrase, unless the phrase
              // itself starts with punctuation, so the opening comma lands before that
              // conjunction.
              Node start = surroundingPhraseStart(node);
              if (!PUNCT.matches(start) && firstWord.pos("CONJ").matches(start.prevNode())) {
                start = start.prevNode();
              }
              // A dash is accepted after the clause when the clause starts at a dash that does not
              // follow a comma, when it opens the sentence, or when it has an 'если'/'когда',
              // 'как' or 'где' mark.
              boolean allowDashAfter = dashes.matches(start) && !comma.matches(start.prevNode()) ||
                      firstWord.matches(start) || hasMark || withHowMark.matches(node) ||
                      withWhereMark.matches(node);

              // When a marked clause ends on a pairing part such as 'то' that is not itself a
              // clause, the end moves back one token, so the closing comma goes before 'то'.
              Node end = node.phraseEnd();
              if (mark != null && pairingConjunctionPart.matches(end) && !clause.matches(end)) {
                end = Objects.requireNonNull(end.prevNode());
              }

              // Gives up when the next token looks like the start of a phrase the parser attached
              // to the wrong place.
              if (end.nextNode() != null && possiblyMisattachedPhraseStart.match(end.nextNode(), match) != null) {
                return null;
              }

              // A missing sentence dot at either side is suggested instead of commas: before the
              // start, or after the end.
              if (missingSentenceBoundary.matches(start)) {
                return suggestDot(match, start.neighbor(-1));
              }
              if (missingSentenceBoundary.matches(end.nextNode())) {
                return suggestDot(match, end);
              }

              match = match.withTouchedNodes(wh, mark);
              // Computes which commas are missing around start…end. A null change means both sides
              // are already marked and there is no match; otherwise the message matches the side
              // or sides that change.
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
              // After another conjunction, for a clause that precedes its head and needs no
              // closing comma, ' то' is inserted after the first token from the end onward that
              // stands directly before punctuation. That token is reported together with its
              // previous word.
              if (afterConj && change.changeAfter() == null && N.beforeHead().matches(node)) {
                Node anchor = end.skipForward(N.directlyBefore(PUNCT)::matches);
                if (anchor != null) {
                  match = match.withCorrector(NodeCorrector.insertAfter(anchor, " то"))
                          .withReportedRange(withPrevWord(anchor), end.tree());
                }
              }
              // For a clause opening with 'так что' that lacks its opening comma, the comma goes
              // after 'так', giving 'так, что', and is joined with any closing comma; 'так' and
              // 'что' are reported.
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
   * Passes commaOrOpening as the marks accepted before the phrase. For the end it passes
   * commaOrClosing, with dashes added when allowDashAfter is set. The three messages cover a comma
   * missing before, after or on both sides.
   */
  @Nullable
  private static NodeMatch surroundWithCommas(NodeMatch match, Node start, Node end, boolean allowDashAfter,
                                              String missingBeforeMsg, String missingAfterMsg,
                                              String missingBothMsg) {
    return CommaLicense.surroundWithCommas(match, start, end, missingBeforeMsg, missingAfterMsg, missingBothMsg,
            commaOrOpening, allowDashAfter ? or(commaOrClosing, dashes) : commaOrClosing);
  }

  /**
   * Widens a phrase start over leading particles. For an advcl or csubj preceded by 'а' or 'и', or
   * for any phrase after a first-phrase 'и', 'а' or 'но', the start moves onto that word, unless
   * the phrase itself starts with punctuation. A 'ну' just before the start is taken in as well.
   * After 'то есть' the start moves to 'то'. For example, 'ну и глядя …' starts at 'ну'.
   */
  private static Node surroundingPhraseStart(Node node) {
    Node start = node.phraseStart();
    Node prev = start.prevNode();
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
   * Removes commas around start…end that unmandatedComma accepts. If there is nothing to change it
   * returns null, so the calling pattern does not match.
   */
  private static NodeMatch removeCommas(NodeMatch match, @NotNull Node start, @NotNull Node end) {
    PhraseCommaChange change = PhraseCommaChange.removeSurroundingCommas(start, end, unmandatedComma);
    return change == null ? null : change.highlightAndCorrect(match);
  }

  /**
   * Vocatives that are animate nouns with no pronoun apposition or conjunct, not after 'вон', and
   * not ending at a dash get commas around their widened phrase. In 'Эльза и Анна не шумите' a
   * comma is asked after 'Анна'.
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
   * 'а' or 'но' as the cc of a conjunct, where the previous token is a word that is not a sentence
   * boundary, not 'опа', and not placed before its own head. A comma is inserted after that token,
   * and $_ in the message names the conjunction. For example, 'красное а' becomes 'красное, а'.
   */
  private static NodePattern conjunctionComma() {
    return RussianTreePatterns.aNo.includeIntoReport().withHead("cc", NodePattern.N.withHead("conj", NodePattern.N.pos(".*")))
      .directlyAfter(NodePattern.not(NodePattern.PUNCT).andNot(sentenceBoundary).andNot(allowedBeforeConj).andNot(NodePattern.N.beforeHead()).includeIntoReport())
      .correct(NodeCorrector.insertAfterPrevious(","))
      .message("Пропущена запятая перед союзом «$_»?");
  }
  
  /**
   * Clarifying phrases that license commas on both sides. The first is an obl with an earlier obl
   * sibling on the same side of the head, ending in a comma. The second is an obl after a head
   * that has an advmod, starting with a comma and without 'и', 'или' or 'также'. The third is an
   * advmod after its head with its own obl. The fourth is a parataxis introduced by 'то есть'.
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

  /**
   * Every shape listed here gets a license for commas on both sides of its phrase. The exclusions
   * (idioms, 'в качестве' uses of 'как', indivisible wh-pairs, prenominal participles and others)
   * are the shapes the no-comma checks report. Without those exclusions, a comma there would be
   * licensed and excessiveComma would stay silent.
   */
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
   * Shapes that license a comma only before their phrase: 'а' or 'но', and a conj or parataxis
   * after its head. The listed idioms, coordinations and indivisible pairs are excluded, so commas
   * before them can be reported.
   */
  private static final NodePattern licenseCommasBefore = NodePattern.or(
    RussianTreePatterns.aNo,
    NodePattern.N
      .afterHead().withHeadRelation("conj|parataxis")
      .andNot(NodePattern.N.withHead("conj", NodePattern.ROOT.inFormSequence(2, "как", "на", "подбор")).withOnlyDependents(NodePattern.PUNCT))
      .andNot(whatsNeeded).andNot(whatWillBe).andNot(misparsedDetPtNoun).andNot(nestedCoordinatedPhrase).andNot(noCommaDptPhrase)
  );

  /**
   * Starts from the introductory-construction licenses and adds an 'around' license, a 'before'
   * license, or both, so one node can end up with several entries. The list is new for each call,
   * and licenseCache flattens these lists for the whole tree.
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

  /**
   * Reports and removes commas that no license justifies, in four branches. The first takes an
   * unlicensed comma in a known bad position (subject-verb, object-predicate, before or after an
   * infinitive complement, around an argument, before a misparsed relative). The second takes a
   * comma between an emphasis word and a conjunction. The third removes commas around phrases that
   * look introductory but are not. The fourth handles 'всё-таки'.
   */
  private static NodePattern excessiveComma() {
    // A comma between a word matching RussianTreePatterns.emphasis and 'что', 'чтобы', 'когда' or
    // 'если'. It is removed, and a comma is asked before the emphasis word instead, with
    // commaOrOpening given as the marks that already serve.
    NodePattern emphasizedConjComma = CommonPatterns.comma
        .directlyBefore(NodePattern.N.form("чтобы?|когда|если"))
        .directlyAfter(RussianTreePatterns.emphasis)
        .reportEverythingTouched()
        .message("Лишняя запятая между усилительным словом и союзом?")
        .and((comma, match) -> match.withCorrector(NodeCorrector.replace(comma, "")
            .join(CommaLicense.addCommaBefore(comma.prevNode(), commaOrOpening))));

    // Phrases that are not introductory and carry no commas, each with its own message;
    // placeholders such as $Wh, $Head, $Prep and $Adj come from the marks set inside. The closing
    // andNot skips a phrase placed before a later head clause, unless that clause directly follows
    // a comma or stands after a comma that follows the phrase.
    NodePattern nonIntroPhrase = NodePattern.or(
        NodePattern.or(kakPopalo, NodePattern.N.directlyBefore(kakPopalo))
          .reportEverythingTouched(ReportingKind.Hover)
          .withHeadRelation("advmod|acl.*")
          .message("""
            Выражение «$Wh $Head» — цельное по смыслу, запятыми не обособляется"""),
        whatsNeeded
          .message("Неделимое сочетание «$Wh нужно» запятыми не обособляется"),

        whatWillBe
          .withNeighbor(-3, NodePattern.N.markAs("Verb1"))
          .message("Фразеологизм «$Verb1 что $_» не обособляется"),

        NodePattern.N.withHeadRelation("obl")
          .withDependent("case", NodePattern.N.inFormSequence(0, new String[]{"в", "связи", "с"}))
          .message("Выражение «в связи с...» — не вводное, запятыми не выделяется"),

        NodePattern.or(
          NodePattern.N.inFormSequence(1, new String[]{"в", "основном"}).withHead("obl|parataxis", NodePattern.N.pos("VB.*"))
            .message("Выражение «в основном» — не вводное, запятыми не выделяется"),
          NodePattern.N.form("результате|действительности|итоге|особенности|остальном")
            .withDependent("case", NodePattern.N.form("во?"))
            .message("Выражение «в $_» — не вводное, запятыми не выделяется"),
          NodePattern.N.inFormSequence(2, new String[]{"во?", ".*[ое]м", "случае"})
            .markAs("Case")
            .andOr(
              NodePattern.N.withHead("parataxis|obl", NodePattern.or(
                RussianTreePatterns.finiteVerb,
                NodePattern.N.pos("ADJ:Short.*|PT_Short.*"),
                NodePattern.N.withDependent("nsubj", NodePattern.N.after("Case")))),
              NodePattern.N.withNeighbor(-2, NodePattern.N.withHeadRelation("cc")))
            .withNeighbor(-2, NodePattern.N.markAs("Prep"))
            .withNeighbor(-1, NodePattern.N.markAs("Adj"))
            .message("Выражение «$Prep $Adj $_» — не вводное, запятыми не выделяется"),
          NodePattern.N.inFormSequence(0, new String[]{"во?", ".*ую", "очередь", ","})
            .withNeighbor(1, NodePattern.N.markAs("Adj"))
            .message("Выражение «$_ $Adj очередь» — не вводное, запятыми не выделяется"),
          NodePattern.N.inFormSequence(0, new String[]{"вместе", "с", "тем"})
            .message("Выражение «вместе с тем» — не вводное, запятыми не выделяется"),
          NodePattern.N.inFormSequence(1, new String[]{"в", "большинстве", "сво[её]м"})
            .message("Выражение «в большинстве своём» — не вводное, запятыми не выделяется"),
          NodePattern.N.inFormSequence(1, new String[]{"при", "этом"})
            .withHead("obl|parataxis", RussianTreePatterns.clause)
            .message("Выражение «при этом» — не вводное, запятыми не выделяется"),
          NodePattern.N.form("вроде").withHeadRelation("parataxis")
            .message("Слово «вроде» — не вводное, запятыми не выделяется"),
          NodePattern.N.form("прич[её]м|аналогично|буквально|сперва|сначала")
            .message("Слово «$_» — не вводное, запятыми не выделяется"),
          NodePattern.N.inFormSequence(0, new String[]{"тем", "не", "менее"})
            .message("Выражение «тем не менее» — не вводное, запятыми не выделяется"),
          NodePattern.N.form("также|вдобавок|вдруг|однажды")
            .withOnlyDependents(NodePattern.PUNCT)
            .message("Слово «$_» — не вводное, запятыми не выделяется"),
          NodePattern.N.withDependent("case", NodePattern.N.form("на"))
            .andOr(NodePattern.N.form("случай").withHeadRelation("parataxis"),
              NodePattern.N.form("момент"))
            .message("Выражение «на какой-либо $_» — не вводное, запятыми не выделяется"),
          NodePattern.N.form("однако").and(odnakoStart)
            .message("Слово «однако» в начале фразы обычно несёт смысл «но» и запятыми не выделяется"),
          NodePattern.N.inFormSequence(2, new String[]{"по", "-", "прежнему"})
            .message("Слово «по-прежнему» — не вводное, запятыми не выделяется"),
          NodePattern.N.inFormSequence(0, new String[]{"почему", "-", "то"})
            .message("Слово «почему-то» — не вводное, запятыми не выделяется"),
          NodePattern.N.inFormSequence(1, new String[]{"по", "совместительству"})
            .message("Выражение «по совместительству» — не вводное, запятыми не выделяется"),
          toJest.message("Союз «то есть» запятыми не выделяется"),
          NodePattern.N.inFormSequence(3, new String[]{"в", "то", "же", "время"})
            .message("Выражение «в то же время» — не вводное, запятыми не выделяется"),
          NodePattern.N.inFormSequence(1, new String[]{"с", "течением", "времени"})
            .message("Выражение «с течением времени» — не вводное, запятыми не выделяется"))
          .markAs("NeVvod")
          .andNot(NodePattern.N.beforeHead().withHead(RussianTreePatterns.clause.noHeadRelation("xcomp").afterHead()
            .andNot(NodePattern.N.directlyBefore(CommonPatterns.comma))
            .andNot(NodePattern.N.after(CommonPatterns.comma.after("NeVvod")))))
    );

    // Anchored on 'все'/'всё'; neighbor(2) is 'таки', so removeCommas works on the range 'всё -
    // таки'.
    NodePattern nonIntroExact = NodePattern.N.inFormSequence(0, new String[]{"вс[её]", "-", "таки"})
      .message("Слово «всё-таки» — не вводное, запятыми не выделяется")
      .and((node, match) -> removeCommas(match, node, node.neighbor(2)));

    // A single comma between a subject phrase and a finite verb (marked 'Verb') that the subject
    // belongs to, directly or through cop/aux. It is skipped in wh-questions ending in '?' and for
    // 'мочь' with an earlier obl. It is also skipped when the subject ends with a comma-led
    // apposition. The hover range reaches the comma.
    NodePattern subjVerb = NodePattern.N.directlyBefore(NodePattern.N.inPhrase(NodePattern.N.pos("VB:(Real|Past|Fut).*").markAs("Verb")))
      .and(
        NodePattern.markedNodeMatches("Verb", NodePattern.N.after("Comma")
          .andNot(NodePattern.N.withDependent(".*", RussianTreePatterns.whWord.before("Comma"))
            .withDependent("punct", NodePattern.N.form(".*\\?.*"))
            .trace("поезда как, ходят?"))
          .andNot(NodePattern.N.lemma("мочь").withDependent("obl", NodePattern.N.beforeHead())
            .trace("может быть subjectless"))))
      .directlyAfter(NodePattern.N.inPhrase(NodePattern.N.before("Comma").withHead("nsubj.*", NodePattern.or(
        NodePattern.N.alreadyMarkedAs("Verb"),
        NodePattern.N.withDependent("cop|aux.*", NodePattern.N.alreadyMarkedAs("Verb"))
      )).withPhraseEnd(NodePattern.not(NodePattern.N.after("Comma")))
        .reportRangeTo("Comma", ReportingKind.Hover)
        // exactly one comma between the subject and the verb
        .and((node, match) -> node.nextUntil(match.getMarkedNode("Verb"))
          .filter(CommonPatterns.comma::matches).count() == 1 ? match : null)
        .noDependents("appos", CommonPatterns.phraseStartsWithComma)))
      .and(CommonPatterns.reportWithPrevWord)
      .message("Запятая между подлежащим и сказуемым не нужна");
    // A comma between an object or det, matching Case.V's pattern, and a PRDC predicate after the
    // comma. It is skipped when a punct dependent in the object's phrase stands before a discourse
    // word.
    NodePattern objPred = NodePattern.N.directlyBefore(NodePattern.N.inPhrase(NodePattern.N.pos("PRDC").markAs("Predicate").after("Comma")))
      .directlyAfter(NodePattern.N.includeIntoReport().inPhrase(Case.V.posPattern.before("Comma").withHead(
                "det|obj", NodePattern.N.alreadyMarkedAs("Predicate"))))
      .andNot(NodePattern.N.directlyAfter(NodePattern.N.inPhrase(NodePattern.N.withDependent("punct",
        NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("discourse"))))))
      .message("Лишняя запятая после дополнения?");
    // A comma before an infinitive used as the xcomp of a head before the comma. It is skipped
    // when 'ли'/'ль' follows the infinitive, when the head has an obl after it, or when the
    // infinitive has an 'или' conjunct.
    NodePattern xcomp = NodePattern.N.directlyBefore(RussianTreePatterns.infinitive.withHead("xcomp", NodePattern.N.before("Comma")
            .noDependents("obl", NodePattern.N.afterHead()))
          .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("л[иь]")))
          .noDependents("conj", NodePattern.N.withDependent("cc", NodePattern.N.form("или").beforeHead()))
          .includeIntoReport(ReportingKind.Hover))
      .and(CommonPatterns.reportWithPrevWord)
      .message("Запятая перед глаголом-дополнением не нужна?");
    // A comma right after the phrase of an infinitive of the xcompLike kind, whose subject comes
    // after the head.
    NodePattern xcompVerbNsubj = NodePattern.N.directlyAfter(
        NodePattern.N.includeIntoReport().inPhrase(xcompLike.before("Comma")))
        .message("Лишняя запятая после глагола-дополнения?");
    // A comma before a prepositional obl of a head that stands before the comma. It is reported
    // only when the head's valence list is not empty and every valence recognises the obl as its
    // argument; an empty list gives false.
    NodePattern misparsedArg = NodePattern.N.directlyBefore(NodePattern.N.withHead("case", NodePattern.N.withHead("obl", NodePattern.N.before("Comma"))
            .includeIntoReport(ReportingKind.Hover)
            .and(obl -> {
              Node verb = Objects.requireNonNull(obl.head());
              List<Valence> valences = RussianValences.get(verb);
              return !valences.isEmpty() && valences.stream().allMatch(as -> as.recognizesArgument(obl));
            })))
        .and(CommonPatterns.reportWithPrevWord)
        .message("Запятая перед косвенным дополнением не нужна?");
    // A comma before a relative clause of the misparsedAdverbWh kind, when the word it hangs on
    // sits right before the comma; that word is reported.
    NodePattern numRelcl = NodePattern.N.directlyBefore(NodePattern.N.inPhrase(
        misparsedAdverbWh.after("Comma").withHead(NodePattern.N.directlyBefore("Comma").includeIntoReport())))
        .message("Лишняя запятая?");

    // The unmandated comma is marked 'Comma' for the sub-patterns that look around it, and is
    // dropped when it stands before a nonIntroPhrase, which has its own message. The emphasis,
    // non-introductory and 'всё-таки' checks are tried as separate alternatives.
    return NodePattern.or(
        unmandatedComma.includeIntoReport().markAs("Comma")
          .andOr(subjVerb, objPred, xcompVerbNsubj, xcomp, leadingOblCommas(), misparsedArg, numRelcl)
          .andNot(NodePattern.N.directlyBefore(NodePattern.N.inPhrase(nonIntroPhrase)))
          .correct(NodeCorrector.replace("")),
        emphasizedConjComma,
        nonIntroPhrase.and(removeSurroundingCommas),
        nonIntroExact);
  }

  /**
   * Reports a comma before or after a nominal obl that acts as an argument or as a 'вместо'
   * adjunct of a head on the other side of the comma. The 'Comma' mark it reads is set by
   * excessiveComma, so this pattern only works inside that andOr.
   */
  private static NodePattern leadingOblCommas() {
    // существительное или местоимение в роли obl, у которого нет своих зависимых из запретного списка
    NodePattern common = N.pos("P?NN.*").markAs("Obl").includeIntoReport(ReportingKind.Hover).withHead("obl",
        N.after("Comma").noDependents("nsubj(:pass)?|i?obj|obl(:agent)?|nmod|compound", N.before("Obl"))
            .noDependents("advmod", N.form("вот"))
            .noDependents("parataxis|discourse", N.form("о"))
    ).noDependents("cop|mark").andNot(
        // не сразу после слова, присоединённого как mark
        N.directlyAfter(N.withHeadRelation("mark"))
    );

    // Accepts the obl as an argument in three cases: its head has 'это' as subject, it has no
    // preposition (unless its head is a conjunct with no comma before it), or all valences of its
    // head verb recognise it.
    NodePattern arg = NodePattern.or(
        // вершина имеет подлежащее «это»
        N.withHead(N.withDependent("nsubj.*", N.form("это"))),
        // или без предлога, если только вершина не однородный член без запятой перед ним
        N.noDependents("case").andNot(
            N.withHead("obl", N.withHeadRelation("conj").noDependents("punct", N.before("Comma")))
        ),
        // или все валентности вершинного глагола признают этот узел аргументом
        NodePattern.custom((obl) -> {
          // requireNonNull throws on a node without a head. An empty valence list gives false, so
          // an unknown verb never turns an obl into an argument.
          Node verb = Objects.requireNonNull(obl.head());
          List<Valence> valences = RussianValences.get(verb);

          return !valences.isEmpty() && valences.stream().allMatch((s) -> s.recognizesArgument(obl));
        })
    );
    // обстоятельство с предлогом «вместо»
    NodePattern adjunct = N.withDependent("case", N.form("вместо"));
    // In the first branch the comma follows a conjunction or particle that is neither in the obl's
    // phrase nor attached to a wh-word. In the second branch the comma follows the obl's phrase,
    // possibly after a closing quote, and the phrase must not continue after the comma or follow
    // an apposition.
    return NodePattern.or(
        // случаи, когда запятая стоит перед дополнением/обстоятельством
        N.includeIntoReport().directlyBefore(N.inPhrase(
            common.after("Comma").andOr(arg.message("Запятая перед дополнением не нужна?"), adjunct.message("Запятая перед обстоятельством не нужна?"))
        )).directlyAfter(
            N.pos("CONJ|PARTICLE").includeIntoReport()
                .andNot(N.inPhrase(N.alreadyMarkedAs("Obl")))
                .andNot(N.withHead(RussianTreePatterns.whWord.noDependents("case")).trace("Что ж,"))
        ),

        // случаи, когда запятая стоит после дополнения/обстоятельства
        N.directlyAfter(possiblyEndQuoted(N.inPhrase(common.before("Comma").andOr(arg.message("Запятая после дополнения не нужна?"), adjunct.message("Запятая после обстоятельства не нужна?")))))
            .and(CommonPatterns.reportWithPrevWord)
            .andNot(N.directlyBefore(N.inPhrase(N.alreadyMarkedAs("Obl"))))
            .andNot(N.directlyAfter(N.inPhrase(N.withHeadRelation("appos"))))
    );
  }


  /**
   * Tries the pattern on the node itself when the node is not an opening quote, or on the next
   * token when it is, so a '«' before a phrase does not block a match that starts at the quote.
   */
  static NodePattern possiblyStartQuoted(NodePattern pattern) {
    return NodePattern.or(
        NodePattern.not(RussianTreePatterns.openingQuotations).and(pattern), // either we don't have quotations around
        RussianTreePatterns.openingQuotations.directlyBefore(pattern) // or we do
    );
  }

  /**
   * Mirror for phrase ends: when the node is a closing quote, the pattern is tried on the token
   * before it, so leadingOblCommas still sees an obl ending in '»'.
   */
  static NodePattern possiblyEndQuoted(NodePattern pattern) {
    return NodePattern.or(
        NodePattern.not(RussianTreePatterns.closingQuotations).and(pattern), // either we don't have quotations around
        RussianTreePatterns.closingQuotations.directlyAfter(pattern) // or we do
    );
  }
}
