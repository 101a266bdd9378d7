/*
 * Detects English punctuation problems by matching NodePattern trees against dependency-parsed
 * sentences. Each rule is a static pattern or factory method that chains structural tests (head
 * relations, forms, POS tags, neighbours, marked nodes), then attaches a message and NodeCorrector
 * suggestions. Where a declarative test is not enough, a lambda inspects the parse and returns
 * null to reject or a decorated NodeMatch to report. Several rules share helpers:
 * addCommasQuoteAware turns a CommaLicense into quote-aware comma insertions, wordsBetween counts
 * non-punctuation tokens, and the clause-complexity helpers serve both the comma-splicing check
 * and the comma-before-conjunction check. Static fields are initialised top to bottom, so a field
 * read directly while building another must be declared above it.
 */
package ai.grazie.rules.en;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FormattingIssues;
import ai.grazie.rules.common.PairedPunctuation;
import ai.grazie.rules.common.PhraseCommaChange;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.util.CharUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.DASH_NODE;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.closingParen;
import static ai.grazie.rules.common.CommonPatterns.colon;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.conjBeforeHead;
import static ai.grazie.rules.common.CommonPatterns.dot;
import static ai.grazie.rules.common.CommonPatterns.ellipsis;
import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.highlightPlusOneChar;
import static ai.grazie.rules.common.CommonPatterns.inCodeContext;
import static ai.grazie.rules.common.CommonPatterns.inParentheses;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.lastChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.lastWord;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.openingParen;
import static ai.grazie.rules.common.CommonPatterns.parenthesizedPhrase;
import static ai.grazie.rules.common.CommonPatterns.personMentionEnd;
import static ai.grazie.rules.common.CommonPatterns.phraseEndsWithComma;
import static ai.grazie.rules.common.CommonPatterns.phraseEndsWithPunct;
import static ai.grazie.rules.common.CommonPatterns.phraseStartsWithComma;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.quotedWord;
import static ai.grazie.rules.common.CommonPatterns.reportWithPrevWord;
import static ai.grazie.rules.common.CommonPatterns.semicolon;
import static ai.grazie.rules.common.CommonPatterns.skipBack;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.common.CommonPatterns.slash;
import static ai.grazie.rules.common.CommonPatterns.touchHierarchy;
import static ai.grazie.rules.common.CommonPatterns.withNumberLikeForm;
import static ai.grazie.rules.common.FormattingIssues.abbrOrNameDot;
import static ai.grazie.rules.common.FormattingIssues.colonDash;
import static ai.grazie.rules.common.FormattingIssues.doublePunctuation;
import static ai.grazie.rules.common.FormattingIssues.endWhitespace;
import static ai.grazie.rules.common.FormattingIssues.excessiveEllipsis;
import static ai.grazie.rules.common.FormattingIssues.hyphenTextHighlightingStart;
import static ai.grazie.rules.common.FormattingIssues.joinAdjacentFixes;
import static ai.grazie.rules.common.FormattingIssues.leadingHyphen;
import static ai.grazie.rules.common.FormattingIssues.movePunctAfterQuote;
import static ai.grazie.rules.common.FormattingIssues.movePunctBeforeQuote;
import static ai.grazie.rules.common.FormattingIssues.multiWhiteSpace;
import static ai.grazie.rules.common.FormattingIssues.namedEmojiInColons;
import static ai.grazie.rules.common.FormattingIssues.noSpaceWithBrackets;
import static ai.grazie.rules.common.FormattingIssues.openingQuoteSpaceMismatch;
import static ai.grazie.rules.common.FormattingIssues.punctQuoteSentenceEnd;
import static ai.grazie.rules.common.FormattingIssues.punctWhitespace;
import static ai.grazie.rules.common.FormattingIssues.quoteWhitespace;
import static ai.grazie.rules.common.FormattingIssues.sentenceStartingPunctuation;
import static ai.grazie.rules.common.FormattingIssues.singleHyphenWhitespace;
import static ai.grazie.rules.common.FormattingIssues.strangeQuotes;
import static ai.grazie.rules.common.FormattingIssues.trailingComma;
import static ai.grazie.rules.common.FormattingIssues.twoEntities;
import static ai.grazie.rules.common.FormattingIssues.unpairedParentheses;
import static ai.grazie.rules.common.FormattingIssues.wordSplittingHyphen;
import static ai.grazie.rules.common.KnownPhrases.forLanguage;
import static ai.grazie.rules.common.Quotes.closingPosition;
import static ai.grazie.rules.common.TreeMigration.revise;
import static ai.grazie.rules.en.Commas.anyRelcl;
import static ai.grazie.rules.en.EnglishTreePatterns.apostropheS;
import static ai.grazie.rules.en.EnglishTreePatterns.aposOrQuote;
import static ai.grazie.rules.en.EnglishTreePatterns.clause;
import static ai.grazie.rules.en.EnglishTreePatterns.dashes;
import static ai.grazie.rules.en.EnglishTreePatterns.imperativePossible;
import static ai.grazie.rules.en.EnglishTreePatterns.imperativeVB;
import static ai.grazie.rules.en.EnglishTreePatterns.negation;
import static ai.grazie.rules.en.EnglishTreePatterns.possiblyNonNounTypo;
import static ai.grazie.rules.en.EnglishTreePatterns.quotations;
import static ai.grazie.rules.en.EnglishTreePatterns.quote;
import static ai.grazie.rules.en.EnglishTreePatterns.quotes;
import static ai.grazie.rules.en.EnglishTreePatterns.sentenceBoundary;
import static ai.grazie.rules.en.EnglishTreePatterns.startsWithApostrophe;
import static ai.grazie.rules.en.EnglishTreePatterns.thankYou;
import static ai.grazie.rules.en.EnglishTreePatterns.verbalClause;
import static ai.grazie.rules.en.EnglishTreePatterns.withToMark;
import static ai.grazie.rules.en.Questions.question;
import static ai.grazie.rules.en.Questions.whPhrase;
import static ai.grazie.rules.en.Questions.whWord;
import static ai.grazie.rules.en.Semantics.directSpeech;
import static ai.grazie.rules.en.Semantics.timePoints;
import static ai.grazie.rules.en.Semantics.timeUnits;
import static ai.grazie.rules.en.SubjectVerbAgreement.possiblyMisattachedNP;
import static ai.grazie.rules.en.VariantDifferences.punctAfterQuotesVariant;
import static ai.grazie.rules.en.VariantDifferences.punctBeforeQuotesVariant;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.util.CharUtil.isAnySpace;
import static org.languagetool.tools.StringTools.uppercaseFirstChar;

class PunctuationRules {

  /**
   * Matches tokens that already separate clauses: runs of hyphens, a comma, semicolon or colon,
   * quotation marks, dashes and arrows. commaBeforeCcClause uses it to skip conjunctions that
   * already follow such a mark, and misparsedNpInternalConj uses it to find noun phrases that
   * start right after one.
   */
  static final NodePattern commaLike =
      NodePattern.or(N.form("-+|[,;:]"), quotations, dashes, CommonPatterns.arrow);

  /**
   * Signals that the sentence talks about a port or ports, so a colon glued to a short number, as
   * in "localhost:8080", is not reported by the spacing rule in formattingIssues.
   */
  private static final NodePattern sentenceWithPort =
      N.inSentenceWith(N.form("ports?"));

  // clauses with reason or condition words, like "City is where we live" or "so we won't go"
  private static final NodePattern withReasonWords = NodePattern.or(
    N.withDependent("advmod|cc", N.form("so|as|since|for")),
    // "Where I was"
    N.withDependent("advmod", N.form("where")).noHeadRelation("acl:relcl"),
    N.withDependent("mark", N.form("if|while|because|so|as|where"))
  );

  /**
   * A comma that no CommaLicense for the sentence allows. The licenses are recomputed from the
   * whole tree each time a comma is tested. When at least one license allows this comma, the match
   * is returned in a prevented state instead of null, so the trace names the allowing licenses
   * joined with "&".
   */
  static final NodePattern unmandatedComma =
    CommonPatterns.comma.and((node, match) -> {
    List<CommaLicense> licenses = Commas.allCommaLicenses(node.tree());
    List<CommaLicense> suitable = licenses.stream().filter(c -> c.allows(node)).toList();
    if (!suitable.isEmpty()) {
      // Returning a prevented match rather than null keeps the reason for rejection visible in
      // traces, for example "trace licensed commas A&B" when two licenses allow it.
      return match.preventedBy("trace licensed commas " + StreamEx.of(suitable).joining("&"));
    }
    return match;
  }).and(touchHierarchy);

  /**
   * Turns an unlicensed comma into a report that also highlights the word before it and offers to
   * delete the comma. subordination and markedness build on this pattern.
   */
  static final NodePattern removeUnmandatedComma =
    unmandatedComma
      .and(reportWithPrevWord)
      .correct(NodeCorrector.replace(""));

  private static final String TOO_MANY_PUNCTUATION_MARKS = "Too many punctuation marks";
  private static final String WRITE_CONTRACTIONS_WITHOUT_SPACES = "Write contractions without spaces";
  private static final String UNNECESSARY_HYPHEN = "Unnecessary hyphen?";
  /**
   * Shared by the "please" and the "thanks/sorry" branches of commaBeforePoliteWords, so both use
   * the same wording.
   */
  private static final String POLITE_COMMA = "Use a comma before '$_' interjection at the end of a sentence";
  private static final String EXCESSIVE_COLON_MESSAGE = "Don’t put a colon after phrases such as 'such as,' 'including,' and 'for example.'";
  private static final String REMOVE_HOWEVER_COMMA_MSG = "Don’t add a comma after 'however' if it is not a linking word";

  private static final String SPLICING_MSG = "Consider separating independent sentences with stronger punctuation";
  private static final String COMMA_BEFORE_CC_MSG = "Add a comma between clauses unless they are short and closely related";

  private static final String LIST_COLON_MSG = "Use a colon to introduce a list";

  private static final String REDUNDANT_SUBORDINATION_COMMA_MSG = "Redundant comma before a subordinate clause?";
  private static final String MISSING_QUESTION_MARK_MSG = "Is this a question?";

  private static final String DIRECT_SPEECH_MISSING_PUNCTUATION = "Missing direct speech punctuation?";
  private static final String DIRECT_SPEECH_MISSING_COMMA_AFTER = "Missing comma after direct speech?";
  private static final String DIRECT_SPEECH_MISSING_COMMA_BEFORE = "Missing comma before direct speech?";
  private static final String DIRECT_SPEECH_COMMA_BEFORE_QUOTE_US = "Comma should precede closing quote after direct speech in American English";

  /**
   * Begins with a space because it is appended right after a quoted abbreviation, as in "The
   * abbreviation 'pp'" followed by this text.
   */
  private static final String NEEDS_PERIOD_MSG = " needs a single period at the end";

  /**
   * Removes commas on both sides of the matched node's phrase, but only commas that
   * unmandatedComma accepts, so licensed commas stay. PhraseCommaChange returns null when nothing
   * would change, and the lambda then returns null so the pattern fails instead of producing an
   * empty report.
   */
  static final NodePattern removeSurroundingCommas =
    NodePattern.custom((node, match) -> {
      PhraseCommaChange change =
        PhraseCommaChange.removeSurroundingCommas(node.phraseStart(), node.phraseEnd(), unmandatedComma);
      return change == null ? null : change.highlightAndCorrect(match);
    }).and(CommonPatterns.touchHierarchy);

  /**
   * A short apology or thanks clause ("sorry", "thanks", "thank you") without advcl or obl
   * dependents, so "sorry for the delay" does not count as short. Comma splicing rejects it as the
   * first clause, hasInternalCommas uses it to extend a clause back over "please, ...", and
   * commaBeforeCcClause accepts it as a clause before a conjunction.
   */
  private static final NodePattern shortDiscourseClause =
    NodePattern.or(N.form("pardon|sorry|thanks"),
                   thankYou)
      .noDependents("advcl|obl");

  /**
   * Built during class initialisation; the fields that commaSplicing() reads outside its lambdas
   * (withReasonWords, shortDiscourseClause) are declared above this line.
   */
  static final NodePattern commaSplicing = commaSplicing();

  /**
   * Reports punctuation inside a word as a possibly missing space, with the listed conjunctions
   * and adverbs handled specially by the shared factory. Chained references are left alone when
   * the token two positions ahead hangs under a word with lemma type, expression, member or
   * framework, or under a named IT place.
   */
  private static final NodePattern wordInternalPunctuation =
    FormattingIssues.wordInternalPunctuation("Missing space?", "and|but|yet|or|just")
      .andNot(FormattingIssues.possiblyChainedReference3.withNeighbor(2,
        N.withHead(NodePattern.or(N.lemma("type|expression|member|framework"), EnglishTreePatterns.namedITPlace))));

  /**
   * The suffix test decides which glued words after a number count as separate words; && binds
   * tighter than ||, so a word qualifies when it has at least 4 characters, or has at least 2
   * characters and is tagged CC, or is tagged IN at any length. For example "and" (3 letters, CC)
   * and "in" (IN) qualify, while a one-letter CC word does not.
   */
  private static final NodePattern joinedNumberWord =
    FormattingIssues.joinedNumberWord("Missing space?", "NNPS?",
      word -> word.form().length() >= 4 || word.form().length() >= 2 && word.hasPos("CC") || word.hasPos("IN"));

  /**
   * Keeps only word-internal punctuation whose suppressable kind is
   * UNDECORATED_SENTENCE_SEPARATION, plus every joined number/word. checkJoining refuses to report
   * a comma splice anywhere in a sentence that contains one of these, because such text already
   * has broken sentence boundaries.
   */
  static final NodePattern wordInternalSentenceBoundary = NodePattern.or(
    wordInternalPunctuation.and((node, match) ->
      match.suppressableKind == NodeMatch.SuppressableKind.UNDECORATED_SENTENCE_SEPARATION ? match : null),
    joinedNumberWord);

  /**
   * A clause with an adverb "maybe"; quotePunctuation does not move a question mark inside quotes
   * when the head clause is built like this.
   */
  static final NodePattern possiblyInformalQuestion = N.withDependent("advmod", N.form("maybe"));

  private static final String ET_AL_MSG = "The abbreviation 'et al.' stands for 'et alii' and thus needs a single period at the end";

  private static final String ETC_COMMA_MESSAGE = "A comma is necessary before 'etc.' in lists";

  // "word(s" written without the closing parenthesis
  static final NodePattern incompleteOptionalPluralParen =
    openingParen.noSpaceAround()
      .directlyBefore(N.formCaseSensitive("s"))
      .directlyAfter(N.pos("NNP?"))
      .andNot(N.withNeighbor(2, skipForward(CommonPatterns.questionMark, closingParen)))
      .and((paren, match) -> {
        // The noun right before the parenthesis is joined with "s" and tagged on its own. For
        // "file(s" the candidate is "files"; when the tagger gives it a plural noun tag, two
        // alternatives are offered: insert ")" after the "s" token to get "file(s)", or replace
        // noun, parenthesis and "s" with "files".
        Node noun = paren.neighbor(-1);
        String concat = noun.lowForm() + "s";
        // hasPos("NNP?S") accepts both NNS and NNPS, so proper-noun plurals also qualify.
        if (paren.tree().treeSupport().tagToken(concat).hasPos("NNP?S")) {
          return match.withMessage("Did you mean plural '" + concat + "'?")
            .withCorrector(NodeCorrector.insertAfter(noun.neighbor(2), ")"))
            .withCorrector(NodeCorrector.replaceNodes(noun, noun.neighbor(2), concat));
        }
        // No report when the joined form is not tagged as a plural noun, so "x(s" stays silent if
        // "xs" gets another tag.
        return null;
      });

  /**
   * A parataxis dependent after its head whose phrase does not start with punctuation. A number
   * glued to preceding punctuation and a token ending in punctuation characters also count as a
   * punctuation start. subordination uses this to insert a comma after a fronted clause that is
   * directly followed by such a clause.
   */
  static final NodePattern unseparatedParataxis =
    N.withHeadRelation("parataxis").afterHead()
      .andNot(CommonPatterns.phraseStartsWithPunct(NodePattern.or(
        PUNCT,
        N.form("\\d+").noSpaceBefore().directlyAfter(PUNCT),
        revise("maybe unnecessary with v2_1 tokenizer", N.form(".*" + CharUtil.onlyPunctuation.pattern())))));

  /**
   * A number-like token right after a capitalised word in mid-sentence that the parser made a
   * subject, the shape of a product name with a version, such as "Python 3". Both adverbialComma
   * and subordination reject matches whose next sibling looks like this.
   */
  private static final NodePattern misparsedVersion =
    withNumberLikeForm.directlyAfter(capitalizedMiddle).withHeadRelation("nsubj").trace("version number");

  /**
   * Builds the comma-splice rule: a comma, marked "Comma", directly before the phrase of a second
   * clause marked "Clause2". Clause2 must hang as parataxis under a clause that starts before the
   * comma, or be a conj starting with ", however" or ", hence". It must also pass validClause2 and
   * the procedural filters in checkJoining. The result suggests a semicolon or a split into two
   * sentences, with a dash first when the second part starts with "for example".
   */
  private static NodePattern commaSplicing() {
    // Second clauses already joined by a connector: a cc of and/but/or/yet/while that is not
    // preceded by an advmod sibling, an e.g./i.e. adverb, or "be" right before "why". checkJoining
    // drops the splice report when a following clause matches this.
    NodePattern withCoordinatingWords = NodePattern.or(N.withDependent("cc", N.form("and|but|or|yet|while").andNot(N.withPrevSibling(N.withHeadRelation("advmod")))),
                                                       N.withDependent("advmod", Commas.egIe),
                                                       N.lemma("be").directlyBefore(N.form("why")));
    // Second clauses introduced by reason or condition words, by a wh-phrase as subject, object or
    // obl, by a "whether"-like mark on a parataxis without a copula before it, or by an inverted
    // copula "is it ..." without an auxiliary. These read as subordinate, so they are not treated
    // as independent sentences.
    NodePattern withSubordinatingWords = NodePattern.or(withReasonWords,
                                                        N.withDependent("nsubj.*|obj|obl", whPhrase),
                                                        // whether it's based on X or not, ...
                                                        N.withHeadRelation("parataxis").withDependent("mark", N.markAs("Mark")).noDependents("cop", N.before("Mark"))
                                                          .trace("it's based on X, not whether Y"),
                                                        // inverted copular clause: "is it ..."
                                                        N.withDependent("cop", N.form("be").withNextSibling(N.withHeadRelation("nsubj"))).noDependents("aux.*")
    );

    // A fronted infinitive clause such as "To win we train": the first child phrase, before its
    // head, with mark "to", with no dependents after its own head, and not followed by
    // punctuation. The missing comma after it makes the later comma ambiguous, so checkJoining
    // stops when a clause after the comma matches.
    NodePattern frontedAdvCl = N.withDependent("advcl", CommonPatterns.firstChildPhrase
      .beforeHead()
      .withDependent("mark", N.form("to"))
      .noDependents(N.afterHead())
      .withNextSibling(NodePattern.not(NodePattern.PUNCT))
    );

    // Clauses that open with subordinate material: an obl like "in addition", a fronted infinitive
    // clause, or a root whose shape shows the sentence began subordinately. Examples are a
    // cop/nsubj pair right after the first word ("For example is school"), a non-"to" mark with no
    // subject before it, or a first-word past participle with an adverb.
    NodePattern frontedSubordinate = NodePattern.or(N.withDependent("obl", Commas.inAddition),
                                                    frontedAdvCl,
                                                    ROOT.andOr(
                                                      // "For example is school"
                                                      N.withDependent("cop").withDependent("nsubj").directlyAfter(firstWord).trace("for example is school"),
                                                      N.withDependent("mark", N.noForm("to").markAs("Mark")).noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl", N.before("Mark")),
                                                      firstWord.pos("VBN").withDependent("advmod")));
    // An adverbial clause carrying reason, condition or wh-words, either after its head and
    // starting with a comma (possibly one advmod level down) or before its head. Such a comma
    // usually ends a subordinate clause rather than splicing two sentences.
    NodePattern ambiguousSubordination =
      NodePattern.or(CommonPatterns.possiblySkipDown("advmod", N.withDependent("advcl", N.afterHead().and(Commas.commaStartingPhrase).and(withSubordinatingWords))),
                     N.withDependent("advcl", N.beforeHead().and(withSubordinatingWords))).trace("ambiguous subordination");
    // Structures where the second "clause" is really a relative clause misattached by the parser.
    // These include a "that" subject at the start of a relcl or of a parataxis after a noun
    // followed by a comma, with verb tags restricting the parataxis case, and a parataxis right
    // after "wh-word," as in "One can do this, what can be difficult".
    NodePattern misparsedRelCl =
      or(N.withDependent("nsubj", CommonPatterns.firstChildPhrase.form("that").markAs("That")).andOr(
           N.withHeadRelation("acl:relcl"),
           N.withHeadRelation("parataxis").withPrevSibling(
               skipBack(CommonPatterns.comma, N.onlyPos("NNS?").withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound").markAs("HeadNoun")))
             // "False because it is wrong"
             // "based on what we know"
             // "because this is small"
           .andOr(N.pos("VB[DP]?"), N.pos("VBZ").and(N.markedNodeMatches("HeadNoun", N.pos("NN"))))),
         // "One can do this, what can be difficult to do"
         N.withHeadRelation("parataxis").withPrevSibling(Questions.whWord.directlyBefore("Comma")));
    // Conditions on the clause after the comma: verbal or with cop/aux, with a subject or
    // expletive that has no cc and is not a likely non-noun typo, and without a "that" mark. The
    // chained exclusions remove known misparses, such as participial "being" clauses, misread
    // restrictive relatives, noun lists split by commas, attached tag questions, two questions in
    // a row and direct speech.
    NodePattern validClause2 = NodePattern.or(verbalClause, N.withDependent("cop|aux|aux:pass"))
      .withDependent("nsubj.*|expl", N.noDependents("cc").andNot(possiblyNonNounTypo))
      .noDependents("mark", N.form("that"))
      .andNot(misparsedRelCl.trace("misparsed relative clause"))
      .andNot(ambiguousSubordination.trace("ambiguous subordination"))
      // "flaky tests, being extremely annoying..."
      .noDependents("cop", N.form("being"))
      // "North Korea, which I wanted to visit little, remains rather inaccessible"
      .andNot(Commas.misparsedRestrictiveRelcl.trace("misparsedRestrictiveRelcl"))
      // "prisoners, wardens, jailers, and lieutenants..."
      .andNot(N.withPhraseStart(comma.directlyBefore(N.pos("NN.*").withHeadRelation("nsubj.*").withDependent("conj")).directlyAfter(N.pos("NN.*"))).trace("possibly misparsed NP conjunction"))
      // "being able to print"
      // "population reached 100"
      .andNot(N.withHead(withToMark.noHeadRelation("clausal_comp").noDependents("cop")).trace("head with to mark"))
      .andNot(TagQuestions.attachedTagQuestion)
      // "As planned, sales will be stable"
      .andNot(N.withPrevSibling(N.withHeadRelation("conj").withDependent("cc", N.form("as")).andNot(clause)).trace("misattached 'as' obl"))
      // "what can I do, and what is a thank note?"
      .andNot(question.withHead(question).trace("two questions"))
      .andNot(N.or(directSpeech, N.lemma("hear").withDependent("ccomp", directSpeech)));

    // An adverb that is the first child phrase of the clause; it lets a short second clause
    // through the length check in checkJoining, as in ", then we stop".
    NodePattern withFrontedIntroduction = N.withDependent("advmod", CommonPatterns.firstChildPhrase);

    // Procedural filters for a candidate splice, run after the structural pattern has marked
    // Clause2. Each early return null drops the report. The order puts cheap structural tests
    // first; the scan over every token of the tree comes last, just before the suggestions are
    // built.
    NodePattern checkJoining = NodePattern.custom((comma, match) -> {
      Node prev = comma.neighbor(-1);
      Node next = comma.neighbor(1);

      // Collects the clause nodes in the hierarchy of the tokens on each side of the comma,
      // stopping at the first node that crosses the comma. They are copied into mutable lists
      // because removeIf prunes them below.
      List<Node> clausesBefore = new ArrayList<>(prev.hierarchy()
        .takeWhile(n -> n.isBefore(comma)).filter(clause::matches).toList());
      List<Node> clausesAfter = new ArrayList<>(next.hierarchy()
        .takeWhile(n -> n.isAfter(comma)).filter(clause::matches).toList());

      // Clause2 is marked by the outer pattern, which also requires it to have a clause head, so
      // requireNonNull documents that clause1 exists here.
      Node clause2 = match.getMarkedNode("Clause2");
      Node clause1 = Objects.requireNonNull(clause2.head());

      // A ccomp of clause1 after Clause2 means the comma sits inside a larger complement, as in
      // reported speech, not between two sentences.
      if (clause1.findDependents("ccomp").stream().anyMatch(c -> c.isAfter(clause2))) {
        return null;
      }
      // They say: ..., architects say: supply frameworks should be replaceable.
      if (comma.back().anyMatch(n -> colon.matches(n) || semicolon.matches(n))) {
        return null;
      }

      // isTooSmall counts non-punctuation tokens from Clause2's phrase start onward; fewer than 4,
      // as in ", it works.", is too little to call a sentence, unless Clause2 opens with an
      // introductory adverb.
      if (isTooSmall(clause2) && !withFrontedIntroduction.matches(clause2)) return null;
      // A sentence boundary between clause1 and Clause2 means the parser joined two sentences, so
      // the comma is not a splice inside one sentence.
      if (clause1.nextUntil(clause2.phraseStart()).anyMatch(sentenceBoundary::matches)) return null;
      if (clause1.nextUntil(clause2).anyMatch(ellipsis::matches)) return null;
      // A comma-preceded parataxis of clause1 before Clause2 signals a list of clauses such as "A,
      // B, C", where one splice report would be misleading.
      if (hasParataxisBeforeClause2(clause1, clause2)) return null;

      // Keeps only clauses inside the phrases of clause1 and Clause2, dropping outer clauses
      // reached through the hierarchy that span both sides.
      clausesBefore.removeIf(n -> !n.isInPhraseOf(clause1));
      clausesAfter.removeIf(n -> !n.isInPhraseOf(clause2));
      // Reports only when at least one clause has internal complexity (a complement, fronted
      // advcl, acl or internal comma); two plain clauses joined by a comma are tolerated.
      if (!hasInternalComplexity(clause1, clause2) && !hasInternalComplexity(clause2, null)) return null;
      // Drops the report when a clause before the comma parallels the first clause after it,
      // expresses difference or sameness, opens subordinately, or carries reason words without
      // starting the text and without being a clausal complement. Parallel or reasoning clauses
      // are commonly joined by commas on purpose.
      if (clausesBefore.stream().anyMatch(c1 ->
        seemAboutTheSame(c1, clausesAfter.getFirst()) || seemsRequiringExplanation(c1) ||
                                              frontedSubordinate.matches(c1) ||
                                              c1.phraseStart().startOffset() > 0 && withReasonWords.matches(c1) && !c1.hasHeadRelation("clausal_comp")
      )) return null;
      if (clausesAfter.stream().anyMatch(c2 -> frontedAdvCl.matches(c2))) return null;
      // A later "cc + conj" chain under one of the earlier clauses means the comma belongs to a
      // coordinated series like "A, B and C".
      if (clausesBefore.stream().anyMatch(c1 -> hasConjWithCCAfter(c1, clause2))) return null;
      // A clause after the comma that already has a coordinating or subordinating word, is direct
      // speech, or starts its own coordinated series is not a bare splice.
      if (clausesAfter.stream().anyMatch(n -> NodePattern.or(withCoordinatingWords, withSubordinatingWords, directSpeech).matches(n)
                                              || hasConjWithCCAfter(n, n))) return null;
      // Scans every token of the sentence; one word-internal sentence boundary is enough to
      // suppress the report, since splice suggestions over such text would be unreliable.
      if (comma.tree().nodes().stream().anyMatch(wordInternalSentenceBoundary::matches)) {
        return null;
      }
      // "this is more fun, for example a thing out"
      boolean mayAddDash = N.inFormSequence(0, "for", "example").matches(next);
      // to tame FPs
      boolean mayAddLinkingWord = !N.withDependent("advmod", Commas.adverbsToFrontWithComma).matches(clause2);
      // The optional tail yields "...stronger punctuation or a linking word" when Clause2 has no
      // adverb from adverbsToFrontWithComma.
      String message = SPLICING_MSG + (mayAddLinkingWord ? " or a linking word" : "");

      if (mayAddDash) {
        match = match.withCorrector(NodeCorrector.replace(comma, " —"));
      }
      NodeCorrector splitSentences = NodeCorrector.replace(comma, ".").join(
        NodeCorrector.rawReplace(next.textRange(), StringTools.uppercaseFirstChar(next.form(), next.language())));
      // Both clauses are recorded as touched nodes; the semicolon suggestion comes before the
      // split suggestion.
      return match
        .withTouchedNodes(clause1, clause2)
        .withMessage(message)
        .withCorrector(NodeCorrector.replace(comma, ";"))
        .withCorrector(splitSentences);
    });

    // avoiding finding Y in "for X, Y" relation
    NodePattern ambiguousClauseBoundary = CommonPatterns.skipConjUp(N.withHeadRelation("obl")
                                                                      .and(Commas.commaStartingPhrase));
    // avoiding "just in case SOME CONDITION, X do Y" to go as "Just in case, condition; X do Y"
    NodePattern misparsedCoordination = N.withDependent("conj", N.after("Clause2"));
    // The comma must not be inside parentheses, and the next token must not be a quote or "(". The
    // token before it must not be a discourse or vocative word, "thus", a token starting with
    // sentence punctuation, part of "that is", an obl ending a "for X," phrase, or a capitalised
    // mid-sentence adverb. The optional unspaced non-punctuation token after the next one is added
    // to the report, and the previous word is highlighted as well.
    return
      comma.markAs("Comma")
        .directlyBefore(
          N.inPhrase(
            N.markAs("Clause2")
              // either within a single clause list (if there is a cc before) or within subordinated parataxis
              .andOr(N.withHead("parataxis", NodePattern.not(N.withNextSibling(N.withHeadRelation("conj")))),
                     N.withHeadRelation("conj")
                       .withPhraseStart(N.alreadyMarkedAs("Comma").directlyBefore(N.form("however|hence")))
              )
              .withHead(
                clause.before("Comma")
                  .andNot(misparsedCoordination)
                  .andNot(shortDiscourseClause.trace("short discourse clause"))
                  // "He learned this stuff, having many problems"
                  .andNot(N.lemma("know").noDependents("ccomp", N.before("Clause2")))
              )
              .withPhraseStart(NodePattern.not(N.before("Comma")))
              .and(clause)
              .and(validClause2)
          )
          .noForm("[\"(]")
          .includeIntoReport()
          .andOptionally(N.noSpaceAfter().directlyBefore(NodePattern.not(NodePattern.PUNCT).includeIntoReport()))
        )
        .and(checkJoining)
        .directlyAfter(
          N.noHeadRelation("discourse|vocative")
            .noForm("thus")
            .andNot(N.form("[.?!].*").trace("mistokenized sentence boundary"))
            .andNot(N.inFormSequence(1, "that", "is"))
            .andNot(ambiguousClauseBoundary)
            .andNot(CommonPatterns.capitalizedMiddle.withHeadRelation("advmod")))
        .andNot(CommonPatterns.inParentheses)
        // "for him, he..."
        .andNot(N.inPhrase(N.withDependent("nsubj", N.withDependent("case", N.form("for").beforeHead()))))
        .and(reportWithPrevWord);
  }

  /**
   * Counts non-punctuation tokens from Clause2's phrase start onward and compares them with
   * COMMA_CLAUSE_MIN_LENGTH (4); for ", it works." the count is 2, so the clause is too small.
   */
  private static boolean isTooSmall(Node clause2) {
    return clause2.phraseStart().forward().filter(n -> !NodePattern.PUNCT.matches(n)).count() < COMMA_CLAUSE_MIN_LENGTH;
  }

  /**
   * True when clause1 has a parataxis dependent before clause2 whose phrase is directly preceded
   * by a comma, i.e. an earlier comma-joined clause in the same series.
   */
  private static boolean hasParataxisBeforeClause2(Node clause1, Node clause2) {
    return clause1.findDependents("parataxis").stream().anyMatch(c -> c.isBefore(clause2) && CommonPatterns.comma.matches(c.phraseStart().prevNode()));
  }

  /**
   * Delegates to Semantics.differOrSame; clauses matching it tend to introduce the explanation
   * that follows the comma.
   */
  private static boolean seemsRequiringExplanation(Node clause) {
    return Semantics.differOrSame.matches(clause);
  }

  /**
   * Looks at tokens after anchorAfter (skip(1) excludes the anchor itself) for a cc whose head is
   * a conj that is a clause, or any conj in a flat tree, and that has the given clause in its
   * hierarchy. Such a later conjunction shows the comma is part of a coordinated list under that
   * clause.
   */
  private static boolean hasConjWithCCAfter(Node clause, Node anchorAfter) {
    return anchorAfter.forward().skip(1).anyMatch(n -> {
      Node head = n.head();
      return n.hasHeadRelation("cc") && head != null && head.hasHeadRelation("conj") && (head.tree().isFlat() || EnglishTreePatterns.clause.matches(head)) && head.hierarchy().has(clause);
    });
  }

  /**
   * Heuristics for two clauses that continue one thought and may share a comma. Examples are a
   * shared auxiliary lemma, two copular clauses without clausal material between them, a repeated
   * word with a number, the same subject within 8 words, a proper name followed by he/she, or
   * subjects with the same possessor. An "even" in the second clause rules out the parallel
   * reading.
   */
  private static boolean seemAboutTheSame(Node clause1, Node clause2) {
    if (Commas.withEven.matches(clause2)) {
      return false;
    }
    // Collects every lemma reading of clause1's auxiliaries, so "we can stay, they can leave"
    // matches through the shared "can".
    Set<String> aux1 = StreamEx.of(clause1.findDependents("aux")).flatCollection(Tree.Token::lemmaReadings).toSet();
    if (clause2.findDependents("aux").stream().anyMatch(aux -> aux.lemmaReadings().stream().anyMatch(aux1::contains))) {
      return true;
    }

    // "What does he like? He is open"
    if (clause2.hasDependent("cop")) {
      // "What is he like?" or "What is this?" vs. "Not me"
      if (clause1.hasDependent("cop") && noClausalDependentsBetween(clause1, clause2)) return true;
      // For copular second clauses: "this is step 1, that is step 2" matches because the predicate
      // "step" has a number and an earlier "step" in the sentence also has one, with no
      // punctuation inside the second clause before its head.
      if (noChildPunctBefore(clause2) && hasSameWordWithNumber(clause1, clause2)) return true;
    }
    Node subj1 = clause1.findSingleDependent("nsubj(:pass|:outer)?|csubj(:pass)?");
    Node subj2 = clause2.findSingleDependent("nsubj(:pass|:outer)?|csubj(:pass)?");
    // Only a single subject on each side is compared; findSingleDependent yields null otherwise
    // and the check falls through to false.
    if (subj1 != null && subj2 != null) {
      // "one code coverage code looks..., the other fails it"
      if (subj1.form().equalsIgnoreCase(subj2.form()) && wordsBetween(subj1, subj2) <= 8) return true;

      // like "Nick... S/he"
      if (subj1.hasPos("NNP") && subj2.hasLemma("s?he")) return true;

      // "X of Y, Z of Y"
      Node poss1 = subj1.findSingleDependent("nmod:poss");
      // Subjects sharing a possessor form, ignoring case, count as parallel, for example "his car
      // ..., his bike ...".
      Node poss2 = subj2.findSingleDependent("nmod:poss");
      return poss1 != null && poss2 != null && poss1.form().equalsIgnoreCase(poss2.form());
    }
    return false;
  }

  /**
   * True when no punctuation lies between the clause's phrase start and its head word.
   */
  private static boolean noChildPunctBefore(Node clause) {
    return clause.phraseStart().nextUntil(clause).noneMatch(NodePattern.PUNCT::matches);
  }

  /**
   * True when clause1 has no adverbial, relative, complement or parataxis dependent lying between
   * clause1 and clause2, so two copular clauses are directly adjacent.
   */
  private static boolean noClausalDependentsBetween(Node clause1, Node clause2) {
    return clause1.findDependents("advcl|acl(:relcl)?|ccomp|parataxis").stream().noneMatch(c -> c.isAfter(clause1) && c.isBefore(clause2));
  }

  /**
   * The second argument is the second clause's head word. It must have a number, and an earlier
   * token from the clause's phrase start up to the word's phrase start must have the same
   * lowercase form and its own number, as in "step 1 ... step 2".
   */
  private static boolean hasSameWordWithNumber(Node clause, Node word) {
    return word.hasDependent("nummod") && clause.phraseStart().nextUntil(word.phraseStart()).anyMatch(n -> n.lowForm().equals(word.lowForm()) && n.hasDependent("nummod"));
  }

  /**
   * A clause is complex when it has complement, clausal subject or acl dependents, is itself a
   * complement or clausal subject, has an adverbial clause before it, has an object or obl
   * carrying an acl, or contains commas. Splicing and commaBeforeCcClause accept commas only
   * around clauses that pass this.
   */
  private static boolean hasInternalComplexity(Node clause, @Nullable Node nextClause) {
    return clause.hasDependent("ccomp|clausal_comp|csubj|acl.*") ||
           clause.hasHeadRelation("csubj|ccomp|clausal_comp") ||
           // to support "If you want some, do something"
           clause.findDependents("advcl").stream().anyMatch(n -> n.isBefore(clause)) ||
           clause.findDependents("obj|obl").stream().anyMatch(n -> n.hasDependent("acl")) ||
           hasInternalCommas(clause, nextClause);

  }

  /**
   * Looks for a comma inside the clause's own span. When nextClause is given, the scan stops where
   * nextClause's phrase begins; without one, it stops before the first following conj or parataxis
   * dependent, so commas of later coordinated clauses are not counted.
   */
  private static boolean hasInternalCommas(Node clause, @Nullable Node nextClause) {
    Node start = clause.phraseStart();
    Node head = clause.head();
    // For "please, do X", where "do" hangs as parataxis under "please", the start moves back to
    // "please" so the comma after it counts as internal.
    if (clause.hasHeadRelation("parataxis") && shortDiscourseClause.matches(head)) {
      // "please, do XXX"
      start = head;
    }
    Node end = nextClause != null ? nextClause.phraseStart().neighbor(-1) : clause.phraseEnd();
    // The loop takes the first dependent in findDependents order that lies after the clause and
    // ends the span just before that dependent's phrase.
    if (nextClause == null) {
      for (Node dep : clause.findDependents("conj|parataxis")) {
        if (dep.isAfter(clause)) {
          end = dep.phraseStart().neighbor(-1);
          break;
        }
      }
    }

    return start.nextUntil(end).anyMatch(comma::matches);
  }

  /**
   * Minimum clause length in non-punctuation tokens; shared by isTooSmall and areShortAndSimple.
   */
  private static final int COMMA_CLAUSE_MIN_LENGTH = 4;

  /**
   * Extra allowance for the coordinating conjunction counted at the start of the second clause in
   * areShortAndSimple.
   */
  private static final int CC_LENGTH = 1;

  /**
   * Comma rules for introductory and linking adverbials. The first alternative adds missing commas
   * after, or around, an adverbial that needs them. The second replaces a hyphen-like dash after a
   * fronted adverbial with ", ", as long as no other hyphen-like token sits inside the phrase. The
   * third removes the comma after "however" when the continuation shows it is not a linking word.
   * nonCrazy is applied to the combined result.
   */
  static NodePattern adverbialComma() {
    // An adverbial with its own case word, subject or object, except a clause after its head that
    // starts with "if" or "when".
    NodePattern complex = N.withDependent("case|nsubj.*|obj").andNot(N.afterHead().withDependent("mark", N.form("if|when")));
    // A complex adverbial whose phrase ends right before an "as" that is the mark of a clause
    // under the same head; the comma position is unclear there, so no commas are proposed.
    NodePattern unclearEnding = complex.withHead(N.markAs("Head").before("Adverbial"))
      .withPhraseEnd(N.directlyBefore(N.form("as").withHead("mark", N.withHead(N.alreadyMarkedAs("Head")))));
    // An obl before its head; used to accept "in turn" when it follows such a fronted obl, with or
    // without a comma between them.
    NodePattern frontedObl = N.markAs("Obl").withHead("obl", N.after("Obl"));
    // Adverbs from adverbsToFrontWithComma right after "so" or "and" are excluded, since "and
    // then" or "so therefore" usually run on without a comma.
    NodePattern afterLinkingWord = N.directlyAfter(N.form("so|and"));
    // a root verb that may also be a noun of a compound
    NodePattern withMisparsedCompound = N.withHead("obl", ROOT.pos("VB").potentialPos("NN.*").markAs("VB")).withPhraseEnd(N.directlyBefore("VB"));

    // Adverbials that need commas: a commaAdverbial that is the first phrase of the sentence, or
    // that is complex, "in turn" after a fronted obl, or a frontable adverb not already followed
    // by punctuation and not sitting between a verb and its own aux/cop/subject. Several
    // exclusions remove known misparses: a root verb that could be a compound noun, "Not where
    // ...", a following xcomp, and a following misparsed version number.
    NodePattern adverbialInNeedOfCommas =
      Commas.commaAdverbial.andOr(
        CommonPatterns.firstPhrase,
        NodePattern.or(
          complex.andNot(Commas.inTurn),
          Commas.inTurn.withPrevSibling(
            NodePattern.or(comma.withPrevSibling(frontedObl), frontedObl)
          ),
          Commas.adverbsToFrontWithComma
            .andNot(afterLinkingWord)
            .andNot(N.directlyBefore(N.withHeadRelation("punct")))
            .andNot(N.markAs("Adverb").withHead(N.after("Adverb").withDependent("cop|aux.*|nsubj.*", N.before("Adverb"))))
        ).andNot(unclearEnding)
      ).andNot(withMisparsedCompound)
        // "Not where you think"
        .andNot(N.withNextSibling(N.withHeadRelation("advmod")).directlyBefore(N.withHeadRelation("cc")))
        // "Where 2 plus 5 is 6"
        .andNot(N.withNextSibling(N.withHeadRelation("xcomp").beforeHead()))
        // a version number misparsed as a subject
        .andNot(N.withNextSibling(misparsedVersion));
    // Chooses commas around the phrase when its start does not follow and/but/or/that/so and no
    // earlier sibling is itself an adverbial needing commas; otherwise only a comma after it is
    // proposed.
    NodePattern needsCommaBefore = N.withPhraseStart(N.directlyAfter(NodePattern.not(N.form("and|but|or|that|so")))).andNot(N.withPrevSibling(adverbialInNeedOfCommas));
    return NodePattern.or(
      adverbialInNeedOfCommas.and((node, match) -> {
        // Trims punctuation at both ends so that a one-word adverbial with attached punctuation
        // still counts as a single word.
        Node start = node.phraseStart().skipForward(NodePattern.PUNCT::matches);
        Node end = node.phraseEnd().skipBack(NodePattern.PUNCT::matches);
        // Chooses the message wording: a relative-clause-bearing phrase is "an adverbial phrase";
        // a multi-token VBN/VBG phrase with no mark, such as "Having finished", is "a participial
        // phrase"; other multi-token phrases are linking/introductory phrases and a single token
        // like "Fortunately" is a linking/introductory word.
        String kind = anyRelcl.matches(node) ? "an adverbial phrase" :
                      start != end && node.hasPos("VB[NG]") && node.findDependents("mark").isEmpty() ? "a participial phrase" :
                      start != end ? "a linking/introductory phrase" : "a linking/introductory word";
        return addCommas(node, match, needsCommaBefore.matches(node) ? CommaLicense.NeedCommas.around : CommaLicense.NeedCommas.after, kind);
      }),
      adverbialInNeedOfCommas
        .and(CommonPatterns.firstPhrase)
        .beforeHead()
        .noPos("VBG") // "not forgiving, people suck"
        .withDependent("punct", CommonPatterns.HYPHEN_LIKE_NODE.afterHead()
          .and(CommonPatterns.lastChildPhrase)
          .and(reportWithPrevWord)
          .and((dash, match) -> match.withCorrector(CommonPatterns.replaceWithWhitespace(dash, ", ")))
        )
        .withPhraseStart(N.markAs("AdvPhStart"))
        .withPhraseEnd(N.noMatchUntil("AdvPhStart", CommonPatterns.HYPHEN_LIKE_NODE.andNot(CommonPatterns.noSpaceHyphen)))
        .message("Missing comma after a linking/introductory phrase?"),
      N.form("however").includeIntoReport().directlyBefore(
        comma.includeIntoReport().directlyBefore(Commas.howeverContinuationNoComma)
          .message(REMOVE_HOWEVER_COMMA_MSG)
          .correct(NodeCorrector.replace(""))
      )
    ).nonCrazy();
  }

  /**
   * Quotation marks or apostrophes standing where a closing or an opening quote would; used to
   * decide which side of a quote a new comma may go.
   */
  private static final NodePattern seemsClosingQuotation = aposOrQuote.and(Quotes.closingPosition);
  private static final NodePattern seemsOpeningQuotation = aposOrQuote.and(Quotes.openingPosition);

  /**
   * Punctuation test passed to CommaLicense for the first comma's position: any punctuation or
   * arrow, except a closing-looking quote that does not itself follow punctuation.
   */
  static final NodePattern commaOrOpening =
    NodePattern.or(NodePattern.PUNCT.andNot(seemsClosingQuotation.andNot(N.directlyAfter(NodePattern.PUNCT))), CommonPatterns.arrow);
  /**
   * Punctuation test for the second comma's position: any punctuation or arrow except runs of
   * backticks, opening-looking quotes, and tokens right after an opening quote.
   */
  static final NodePattern commaOrClosing =
    NodePattern.or(NodePattern.PUNCT.noForm("``+")
      .andNot(seemsOpeningQuotation)
      .andNot(N.directlyAfter(seemsOpeningQuotation)), CommonPatterns.arrow);

  /**
   * Computes both comma insertions for a phrase under the requested need (before, after or
   * around). Each insertion point comes from CommaLicense and is converted by
   * insertCommaQuoteAware; null is returned when neither side needs a comma.
   */
  @Nullable
  static PhraseCommaChange addCommasQuoteAware(Node head, CommaLicense.NeedCommas need) {
    CommaLicense license = CommaLicense.forPhrase(head, need);
    NodeCorrector changeBefore = insertCommaQuoteAware(license.firstCommaInsertionPosition(commaOrOpening));
    NodeCorrector changeAfter = insertCommaQuoteAware(license.secondCommaInsertionPosition(commaOrClosing));
    if (changeBefore == null && changeAfter == null) return null;
    return new PhraseCommaChange(license.start, license.end, changeBefore, changeAfter);
  }

  /**
   * Wraps addCommasQuoteAware for reports: highlights the change and picks the before, after or
   * around message by which sides the change touches, inserting the phrase kind, for example
   * "Missing comma after a subordinate clause?". Returns null when no comma is needed.
   */
  @Nullable
  private static NodeMatch addCommas(Node head, NodeMatch match, CommaLicense.NeedCommas need, String phraseKind) {
    PhraseCommaChange change = addCommasQuoteAware(head, need);
    return change == null ? null : change.highlightAndCorrect(match)
      .withMessage(change.selectMessage("Missing comma before " + phraseKind + "?",
                                        "Missing comma after " + phraseKind + "?",
                                        "Missing commas around " + phraseKind + "?"));
  }

  /**
   * Same as addCommas with commas around the phrase, but keeps the caller's message instead of
   * setting one.
   */
  static NodeMatch addCommasAround(Node head, NodeMatch match) {
    PhraseCommaChange change = addCommasQuoteAware(head, CommaLicense.NeedCommas.around);
    return change == null ? null : change.highlightAndCorrect(match);
  }

  /**
   * Returns no edit for a missing position. When the token before the new comma is a closing quote
   * and the text's variant puts punctuation before quotes, the comma goes inside the quote, so
   * `"yes"` becomes `"yes,"`; otherwise the comma is added right after the token.
   */
  private static NodeCorrector insertCommaQuoteAware(@Nullable Node beforeComma) {
    if (beforeComma == null) return null;
    if (aposOrQuote.matches(beforeComma) && closingPosition.matches(beforeComma) && punctBeforeQuotesVariant.matches(beforeComma)) {
      return NodeCorrector.insertBefore(beforeComma, ",");
    }
    return CommaLicense.addCommaDirectlyAfter(beforeComma);
  }

  /**
   * A phrase whose last token is the given punctuation or sits directly before it.
   */
  static NodePattern hasPunctuationAfter(NodePattern punct) {
    return N.withPhraseEnd(NodePattern.or(punct, N.directlyBefore(punct)));
  }

  /**
   * A phrase whose first token is the given punctuation or sits directly after it.
   */
  static NodePattern hasPunctuationBefore(NodePattern punct) {
    return N.withPhraseStart(NodePattern.or(punct, N.directlyAfter(punct)));
  }

  /**
   * Reports a root question that does not end with a question mark. When the sentence ends in "."
   * or "!", that mark is replaced with "?" and the report spans from the previous token to it.
   * When the last token is anything else but "?", a "?" is inserted after it, with an optional
   * replacement of an ellipsis. Quoted questions are checked at the token before the closing
   * quote.
   */
  static NodePattern missingQuestionMark() {
    NodePattern addQuestionMark = NodePattern.or(
      N.form("[.!]").and((node, match) -> match.withReportedRange(Objects.requireNonNull(node.prevNode()).startOffset(), node.endOffset(), node.tree())).correct(NodeCorrector.replace("?")),
      NodePattern.not(N.form("\\?")).correct(NodeCorrector.insertAfter("?"))
        .andOptionally(CommonPatterns.ellipsis.correct(NodeCorrector.replace("?")))
    );
    // Declarative word order that the question detector can misread: a wh-phrase subject at the
    // start, a subject right after an initial "what", or "What ..." whose subject is the last
    // word, as in "What, where".
    NodePattern normalWordOrder = NodePattern.or(
      N.withDependent("nsubj.*", NodePattern.or(
        CommonPatterns.firstChildPhrase.and(whPhrase),
        N.directlyAfter(CommonPatterns.firstWord.form("what"))
      )),
      // "What, where"
      whWord.and(CommonPatterns.firstWord)
        .withDependent("nsubj", CommonPatterns.lastWord)
    );

    // Form regex of the quote/apostrophe pattern, used to build form sequences for an exclamation
    // mark glued to a quote.
    String aposOrQuote = EnglishTreePatterns.aposOrQuote.getFormRegex();
    // an exclamation mark right next to a quote overrides the question
    NodePattern exclOverridesQuestion = NodePattern.or(
      N.inFormSequence(0, "!", aposOrQuote).noSpaceAfter(),
      N.inFormSequence(1, aposOrQuote, "!").noSpaceBefore()
      );
    // Any token containing "?", ";" or ":", an ellipsis that is not the last token or follows a
    // preposition or "a", or an exclamation mark glued to a quote. It is checked on the root and
    // on the whole sentence, so one such token anywhere silences the rule.
    NodePattern ignore =
    NodePattern.or(
      N.form(".*[?;:].*"),
      ellipsis.andOr(NodePattern.not(lastToken), N.directlyAfter(NodePattern.or(N.pos("IN"), N.form("a")))),
      exclOverridesQuestion
    );
    // Matches "why don't you go" by checking the four tokens after "why": a form of "do", a
    // negation, a personal pronoun and a VB/VBP verb. These read as suggestions rather than
    // questions.
    NodePattern whyDontYou = N.withDependent("advmod", N.form("why")
      .withNeighbor(1, N.lemma("do")).withNeighbor(2, negation).withNeighbor(3, N.pos("PRP")).withNeighbor(4, N.pos("VBP?")));
    // A root that is a question, without a "may" auxiliary before the head, without copula/aux
    // plus parataxis, without normal word order, and not one of the listed "do you/don't you"
    // idioms.
    return ROOT
      .and(question)
      .noDependents("aux", N.form("may").beforeHead())
      .andNot(ignore)
      .andNot(N.inSentenceWith(ignore))

      .withPhraseStart(N)
      .withPhraseEnd(N)
      .message(MISSING_QUESTION_MARK_MSG)
      .andNot(N.withDependent("cop|aux|aux:pass").withDependent("parataxis"))
      .andNot(normalWordOrder)
      // "With you guys are something nice"
      .andNot(N.inFormSequence(3, "are|do|is", "n.t", ".*", "something").directlyAfter(N.pos("PRP")))
      .andNot(whyDontYou)
      .andNot(N.form("try|give|hang|dare|worry|go").withPhraseStart(N.inFormSequence(0, "do", "n.t", "you")))
      .andOr(
        N.withPhraseStart(quotations).withPhraseEnd(skipBack(quote, addQuestionMark)),
        N.withPhraseEnd(addQuestionMark)
      );
  }

  /**
   * Three subordinate-clause comma rules. The first inserts a comma after a fronted subordinate
   * clause, or around it after "then", or between a fronted clause and an unseparated parataxis.
   * The second replaces a dash after a fronted "if/when" clause with ", ". The third reports a
   * redundant comma before a trailing "if" or "when" clause.
   */
  static NodePattern subordination() {
    // Time or place words before "when": proper nouns, time units, "initially" and "then". A
    // "when" after them is usually relative ("in May, when ...") and the comma stays.
    NodePattern isTimeOrPlace = NodePattern.or(N.pos("NNP"), timeUnits, N.form("initially|then"));
    // A token whose head relation is none of advcl, mark, advmod or punct; used to find
    // "when/where" whose clause is followed by material that is not subordinate.
    NodePattern notSubordinate = NodePattern.not(N.withHeadRelation("(advcl|mark|advmod|punct)"));
    // "Then we leave"
    NodePattern afterThen = N.withPrevSibling(N.form("then"));
    // "That is, we can change config options"
    NodePattern misparsedConjHead =
      N.withHeadRelation("advcl").withDependent("mark|advmod", N.sameWordAs("Mark"));
    // "Natural languages tend to be syntactically complex, even more so when contrasted to formal languages."
    NodePattern similarAdvcl =
      N.withHeadRelation("advcl").withDependent("mark", N.sameWordAs("Mark")).trace("misparsed coordination");
    // A trailing clause whose advcl head itself has a wh-mark or the same mark word, or hangs from
    // a wh-adverb relative clause; the parser probably read a coordination as nesting, so the
    // comma is kept.
    NodePattern misparsedConj =
      N.withHead("advcl", NodePattern.or(
        N.withDependent("mark", NodePattern.or(whWord, N.sameWordAs("Mark"))),
        N.withDependent("advmod", N.sameWordAs("Mark")),
        N.withHead("advcl:relcl", whWord.withHeadRelation("advmod"))
      )).trace("misparsed conj");
    // The first alternative needs a fronted advcl with a subject whose head clause also has a
    // subject, and requires either a phrase of at least 5 tokens or a modal or do/have/be head
    // with only "not" after it. It also requires a subject that is not a misattached noun phrase,
    // or a preceding "then". The phrase must end before a space, a closing mark or a quote, and
    // not before a cc. The following exclusions drop "only if ... aux", "As we know", "so far" and
    // similar ambiguous shapes.
    return NodePattern.or(
      N.beforeHead().withDependent("nsubj").noDependents("mark|advmod", N.directlyAfter(N.form("that")))
        .withHead("advcl", N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?"))
        .andOr(NodePattern.custom(n -> n.phraseStart().forward().takeWhile(p -> p != n.phraseEnd()).count() >= 5), NodePattern.or(
          N.pos("MD"),
          N.lemma("do|have|be").andNot(N.directlyBefore(N.form("to")))
        ).noDependents(N.afterHead().noLemma("not")).withHead(
          /*
           * There are a lot of cases like this:
           * "Why are the kids, who presumably watched the gifs while at home for Easter..."
           * "Maybe I shouldn't have implemented things this way..."
           * "And yes, I can also go away for a day or two for crap like this..."
           * "This must include someone who reject the pushed a deformed brain"
           * Marking verb phrase from the relative clause *starting with NNS?* as the clause begin is usually an error.
           */
          N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.not(possiblyMisattachedNP))),
          afterThen
        ).withPhraseEnd(
        N.directlyBefore(NodePattern.not(N.withHeadRelation("cc")))
          .andOr(N.spaceAfter(), N.directlyBefore(commaOrClosing), aposOrQuote)
      )
        .andNot(N.withPhraseStart(N.inFormSequence(0, "only", "if|when|after"))
                  .withPhraseEnd(N.directlyBefore(N.withHeadRelation("aux"))))
        // "if you configured YYY, then we will take into consideration..."
        .andNot(N.withNextSibling(or(
          N.withHeadRelation("mark|xcomp").trace("mark|xcomp"),
          N.withHeadRelation("advcl").noDependents(N.beforeHead()),
          N.withHeadRelation("advmod").and(phraseEndsWithComma).trace("misattached advmod?"),
          misparsedVersion)))
        // "As we know, X is Y", "As referenced above, this is Y"
        .andNot(Commas.asClause.withDependent("ccomp")
                  .trace("ambiguity: as we know X is Y"))
        // "person in question so far, when XXX"
        .andNot(N.withPhraseEnd(N.withHeadRelation("nmod")).withNextSibling(N.withHeadRelation("obl")))
        // "When you we're in call so far, do not unmute the microphone"
        .andNot(N.withNextSibling(N.inFormSequence(1, "so", "far")))
        .andNot(N.withPhraseEnd(or(N.withHeadRelation("advcl").directlyBefore(N.form("that")), N.pos("W.*"),
                                   N.withHeadRelation("cc"))))
        .noDependents("mark", lastChildPhrase.trace("last child mark"))
        .andOr(
          firstChildPhrase.withHead(unseparatedParataxis)
            .andNot(phraseEndsWithPunct(NodePattern.PUNCT))
            .withPhraseEnd(N.correct(NodeCorrector.insertAfter(",")))
            .message("Missing comma between clauses?"),
          NodePattern.custom((clause, match) -> {
            // "Then we leave"-style clauses get commas around, other fronted clauses only a comma
            // after.
            return addCommas(clause, match, afterThen.matches(clause) ? CommaLicense.NeedCommas.around : CommaLicense.NeedCommas.after, "a subordinate clause");
          })
        ),
      N.beforeHead()
        .withHeadRelation("advcl")
        .withDependent("mark", N.form("if|when"))
        .withNextSibling(CommonPatterns.HYPHEN_LIKE_NODE.and(reportWithPrevWord).and((dash, match) -> match.withCorrector(CommonPatterns.replaceWithWhitespace(dash, ", "))))
        .withPhraseStart(N.markAs("AdvclStart"))
        .withPhraseEnd(N.noMatchUntil("AdvclStart", CommonPatterns.HYPHEN_LIKE_NODE.andNot(CommonPatterns.noSpaceHyphen)))
        .message("Separate subordinate clauses with commas"),
      // a comma before a trailing "if" or "when" clause is usually redundant
      N.afterHead().withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")
        .withDependent("mark|advmod", firstChildPhrase.andOr(
          // "These steps are simple, especially if you have an old version..."
          N.form("if")
            .directlyAfter(NodePattern.not(N.form("especially|only|particularly|even")))
            .andNot(WordConfusion.ifInWhCoordination),
          // "Signed relocation applications go to a separate restricted-access payroll, when
          // they are received and processed..."
          N.form("when").directlyAfter(
            NodePattern.not(isTimeOrPlace)
              .andNot(comma.directlyAfter(isTimeOrPlace))
              .andNot(comma.directlyAfter(N.pos("NNS?|CD|JJ")))
              .andNot(comma.directlyAfter(N.withHead(parenthesizedPhrase.withPrevSibling(withNumberLikeForm))))
              .andNot(comma.directlyAfter(N.withHeadRelation("acl:relcl")))
              .trace("comma after relative clause"))
        ).markAs("Mark"))
        .markAs("Subordinate")
        .withHead("advcl|ccomp", NodePattern.or(clause, N.pos("VBG"))
          .withDependent(".*", NodePattern.not(NodePattern.PUNCT).before("Subordinate"))
          // "This happens even when the code looks like Python and behaves like Python."
          .andNot(N.withHead("acl:relcl", NodePattern.not(clause).withHeadRelation("ccomp")).trace("misparsed coordination")))
        .andNot(misparsedConj)
        .noDependents("mark|advmod",
                      N.form("when|where").withHead("mark|advmod", N.withNextSibling(NodePattern.or(
                        NodePattern.PUNCT.withNextSibling(notSubordinate),
                        notSubordinate
                      )))
        )
        .noDependents("advcl",
                      phraseStartsWithComma.withDependent("mark", N.noForm("if|when"))
                        .trace("misparsed splicing"))
        // "You can turn this on for local clusters to benchmark ranking changes independent of production issue,
        // while mitigating the chances..."
        .andNot(N.withDependent("conj").andOr(
          N.withHead(N.withHead("xcomp", misparsedConjHead)),
          N.withPrevSibling(comma.withPrevSibling(misparsedConjHead))
        ))
        .and(hasPunctuationBefore(removeUnmandatedComma.markAs("Comma")))
        .andNot(markedNodeMatches("Mark", N.form("when")).and(markedNodeMatches("Comma", N.directlyAfter(timePoints))))
        .andNot(N.withPrevSibling(or(comma.withPrevSibling(similarAdvcl), similarAdvcl)))
        .andNot(N.withPhraseEnd(N.directlyBefore(comma)).andOr(
          // a parenthetical clause: something other than a conjunct follows the comma after it
          N.withNextSibling(N.noHeadRelation("conj|punct|parataxis")),
          N.withNextSibling(PUNCT.withNextSibling(N.noHeadRelation("conj|punct|parataxis")))
        ).trace("parenthetical advcl"))
        .withPhraseEnd(N.reportRangeTo("Comma", ReportingKind.Hover))
        .message(REDUNDANT_SUBORDINATION_COMMA_MSG)
    );
  }

  /**
   * Collects the English formatting checks: spacing around punctuation, quotes and brackets,
   * contraction spaces, doubled punctuation, hyphen spacing, ellipsis length and similar. Most
   * come from FormattingIssues factories with English messages and exclusions added here.
   */
  static NodePattern formattingIssues() {
    // An apostrophe token after its head with relation "case", i.e. a possessive marker rather
    // than a contraction.
    NodePattern isPossessive = N.afterHead().withHeadRelation("case");
    // A token starting with an apostrophe right after a letter word, with a space before or after
    // the apostrophe. The apostrophe must be followed, in the same token or the next one, by a
    // known contraction suffix.
    NodePattern contractionWhitespace = startsWithApostrophe.directlyAfter(letterWord).and((node, match) -> {
      int offset = node.startOffset();
      String text = node.tree().text();
      Node next = node.nextNode(); // has different meaning for word with suffix but without space: "John 's"
      Node prev = node.prevNode();
      // Keeps charAt(offset - 1) and charAt(offset + 1) inside the text and requires neighbours on
      // both sides; a token at the very start or end is skipped.
      if (offset <= 0 || offset >= text.length() - 1 || next == null || prev == null) return null;
      if (isAnySpace(text.charAt(offset - 1)) || isAnySpace(text.charAt(offset + 1))) {
        String form = node.form();
        // Joined means the token holds the apostrophe and the suffix together, as in "'s" in "John
        // 's"; otherwise the apostrophe stands alone and the suffix is the next token, as in "don
        // ' t".
        boolean joined = form.length() > 1;
        // if word does not have a suffix, we have to check next whitespace
        if (!N.spaceAfter().matches(joined ? node : next)) return null;
        String after = joined ? form.substring(1) : next.form();
        // The suffix is lowercased with Locale.ROOT before the lookup, so "'S" and "'s" are
        // treated alike.
        if (ToggleContraction.CONTRACTION_SUFFIXES.contains(after.toLowerCase(Locale.ROOT))) {
          // the replaced range runs from the end of the previous word to the suffix start
          NodeCorrector corrector = NodeCorrector.rawReplace(new TextRange(prev.endOffset(), joined ? offset + 1 : next.startOffset()), form.substring(0, 1));
          // Possessive apostrophes get their own wording; all other cases use the contraction
          // message.
          String msg = isPossessive.matches(node) ? "Write possessive apostrophes without spaces" : WRITE_CONTRACTIONS_WITHOUT_SPACES;
          // When the suffix is a separate token it is reported too; a null third node leaves it
          // out for joined forms.
          return match.withMessage(msg)
            .withReportedNodes(prev, node, joined ? null : next)
            .withCorrector(corrector);
        }
      }
      return null;
    }).andNot(revise("check after tokenization changes", CommonPatterns.beforeSkipping(N.form(ToggleContraction.CONTRACTION_SUFFIXES), N.lemma("(af|pre|suf|in|post)fix"))))
      // "So you know, 'twa fine"
      .andNot(N.directlyAfter(N.pos("IN|CC")).noHeadRelation("cop|aux").trace("not a contraction context"));

    // "language-specific" or "system- and language-specific"
    NodePattern hyphenMarkupStart = CommonPatterns.HYPHEN_NODE.noSpaceAfter().spaceBefore();
    // A hyphen with a space after it and none before, preceded somewhere earlier by a hyphen with
    // a space before and none after, like a pair of text markers. singleHyphenWhitespace ignores
    // it.
    NodePattern hyphenMarkupEnd =
        CommonPatterns.HYPHEN_NODE.spaceAfter()
                                  .noSpaceBefore()
                                  .and(n -> n.back().anyMatch(hyphenMarkupStart::matches));
    //  "-l hDJ -s hvVj"
    NodePattern technicalOptionHyphen = NodePattern.or(
        N.inFormSequence(0, "-", "[a-z][a-z0-9]*(?:-[a-z0-9]+)*")
         .spaceBefore().noSpaceAfter().inSentenceWith(N.form("args?|options?|flags?|namespaces?|syntax|compiler|commands?|publish|" +
                                                      "release|cli|shell|terminal")).trace("command line"),
        // "data- attribute"
        N.inFormSequence(1, "data", "-", "attribute").noSpaceBefore().spaceAfter().trace("data- attribute")
    );
    // The middle dot of a spaced ellipsis ". . .", with spaces on both sides; excluded from the
    // double-punctuation check.
    NodePattern spacedEllipsis = N.inFormSequence(1, "\\.", "\\.", "\\..*").spaceAround();
    // An apostrophe right after a word ending in x or s that acts as a possessor, as in "boss'
    // office". Quote matching and opening-quote spacing checks must not treat it as a stray quote.
    NodePattern possessiveApostrophe = N.form("['’`‘]").directlyAfter(
      N.form(".*[xs]").andOr(
        N.withHeadRelation("nmod:poss"),
        N.withHeadRelation("nmod").withDependent("nmod:poss"),
        N.withHead("flat|case", N.withHeadRelation("nmod:poss")),
        N.directlyBefore(N.pos("POS"))))
      .trace("possessive apostrophe");
    // Alternatives are tried as one OR. Notable exclusions: doublePunctuation skips spaced
    // ellipses and odd quote sequences; punctWhitespace skips glued cases such as ",'", "Node.js,
    // Both", "a:b", port numbers like "localhost:8080", "AB:CD" and named emoji. Opening-quote
    // spacing does not report right after a comma where the suggestion would start with ", a".
    // trailingComma ignores plain noun phrases, "welcome/thank", a lone "please" and imperatives.
    // Hyphen checks skip valid known phrases, "op-ed", compounds, command-line options, text
    // inside quotes and hyphen markup. The last alternative deletes a dash directly before , ; : .
    // ? or !.
    return NodePattern.or(
      unpairedParentheses.message("Did you mean to use a closing parenthesis?"),
      doublePunctuation.message(TOO_MANY_PUNCTUATION_MARKS)
        .andNot(spacedEllipsis)
        .andNot(strangeQuotes)
        .andNot(N.directlyBefore(N.directlyBefore(strangeQuotes))),
      strangeQuotes.message("Did you mean to use quotes?"),
      incompleteOptionalPluralParen,
      punctWhitespace(m -> "There should be no space before " + punctuationName(m.anchor().form()) +
                           " and a single space after it")
        .andNot(CommonPatterns.comma.noSpaceAround().directlyBefore(aposOrQuote))
        // "Node.js, Both"
        .andNot(N.noSpaceAfter().directlyAfter(N.noSpaceAfter().formCaseSensitive("[a-z]{1,5}")))
        .andNot(CommonPatterns.colon.noSpaceAfter().directlyBefore(N.formCaseSensitive("[a-z]+")))
        // port numbers, like "localhost:8080"
        .andNot(CommonPatterns.colon.noSpaceAfter().directlyBefore(N.form("\\d{1,4}")).and(sentenceWithPort))
        .andNot(N.noSpaceAround().inFormSequence(1, "[A-Z]+", ":", "[A-Z]+"))
        .andNot(namedEmojiInColons)
        .andNot(N.directlyBefore(strangeQuotes)),

      endWhitespace(m -> "Extra space before " + punctuationName(m.anchor().form())),
      contractionWhitespace,
      quotes.asymmetricalRule().andNot(markedNodeMatches("ClosingQuote", possessiveApostrophe)).message("Consider using matching quotation marks"),
      openingQuoteSpaceMismatch("Fix quotation mark?", possessiveApostrophe)
      // we don't want corrections like ", a"
      .andNot(N.directlyAfter(comma).andOr(N.afterHead(), N.beforeHead().withHead(ROOT)))
        .andOptionally(N.directlyAfter(comma).and(reportWithPrevWord)),
      quoteWhitespace("Missing space?", "Unnecessary space?").andNot(N.noSpaceAfter().directlyBefore(N.form("s"))),
      joinAdjacentFixes(
        N.form("[“(]").and(PairedPunctuation.Opening.checkSpace("Missing space", "Unnecessary space")),
        N.form("[”)]").and(PairedPunctuation.Closing.checkSpace("Missing space", "Unnecessary space")).andNot(N.directlyBefore(apostropheS))
      ),
      multiWhiteSpace("Multiple space"),
      trailingComma(clause.andNot(N.pos("NN.*").noDependents("cop"))
                      // Welcome back, To be honest, but I'm here now.
                      .andNot(firstWord.form("welcome|thank"))
                      .andNot(firstWord.and(lastWord).form("please"))
                      // "I was thinking about naming fluorongart, anyone here know some dealers that could help."
                      .andNot(imperativePossible),
                    "Unfinished sentence?"),
      wordSplittingHyphen(UNNECESSARY_HYPHEN)
        .directlyAfter(N.noForm("co|socio"))
        .andNot(n -> forLanguage(Language.ENGLISH).isPartOfValidPhrase(n))
        .andNot(CommonPatterns.noSpaceHyphen.inFormSequence(1, "op", "-", "ed")),
      singleHyphenWhitespace("Unnecessary space?", "Missing space?", or(),
                             or(
                               N.directlyBefore(CommonPatterns.severalDependents("conj").noHeadRelation("nmod")), // "in-, out-, ons-and-offshoring"
                               twoEntities,                                                    // "James Bond - Agent 007"
                               // "Application start-up crashed"
                               N.directlyAfter(N.withHeadRelation("compound")).directlyBefore(N.withHeadRelation("compound")) // "Java-based middleware"
                             ), or(), or())
        .directlyBefore(NodePattern.not(N.or(N.pos("CC"), N.withHeadRelation("cop"))).noForm(".|to"))
        .andNot(N.withNeighbor(-2, N.lemma("prefix")))
        .andNot(N.directlyAfter(N.or(N.form(".*\\W.*"), conjBeforeHead))) // likely the hyphen was between two entity parts.
        // "On the other hand, the 58-sentences"
        .andNot(N.directlyAfter(N.withHeadRelation("amod").directlyAfter(N.withHeadRelation("det|nmod:poss|case")))
                  .directlyBefore(N.withHeadRelation("nsubj.*|i?obj|obl.*|nmod.*")))
        .andNot(hyphenTextHighlightingStart)
        .andNot(insideQuotes)
        .andNot(technicalOptionHyphen)
        .andNot(hyphenMarkupEnd),
      leadingHyphen(UNNECESSARY_HYPHEN).andNot(technicalOptionHyphen),
      sentenceStartingPunctuation("Incorrect sentence-starting punctuation").andNot(N.directlyBefore(strangeQuotes)),
      wordInternalPunctuation,
      joinedNumberWord,
      noSpaceWithBrackets("Missing space?").andNot(inCodeContext),
      excessiveEllipsis("Unusually long ellipsis"),
      colonDash("Start list items on a new line"),
      // a dash right before other punctuation
      DASH_NODE.directlyBefore(N.form("[,;:.?!]")).and(reportWithPrevWord).correct(NodeCorrector.replace("")).message(TOO_MANY_PUNCTUATION_MARKS)
    );
  }

  /**
   * Three rules on punctuation next to closing quotes. The first handles punctuation on both sides
   * of a quote: it keeps the strongest mark, on the side the English variant expects, or on the
   * side where the question lies. The second moves a final "?" inside the quotes when only the
   * quoted part is a question. The third moves a question mark, colon or semicolon after the quote
   * when it belongs to the outer sentence.
   */
  static NodePattern quotePunctuation() {
    NodePattern questionSentence = ROOT.and(question);
    // Requires exactly one quote or apostrophe between the marked Head and the punctuation, so
    // that the quote closes a quotation inside the head clause rather than opening one.
    NodePattern singleQuoteUntilHead = NodePattern.custom((quote, match) ->
      match.getMarkedNode("Head").nextUntil(quote).filter(aposOrQuote::matches).count() == 1 ? match : null);
    // A mark that currently follows a quote is told to go inside, otherwise outside; `he said
    // "hi"?` gives "A question mark should be placed inside quotation marks".
    NodePattern movementMessage = NodePattern.custom((node, match) -> {
      String expected = aposOrQuote.matches(node.prevNode()) ? "inside" : "outside";
      String message = uppercaseFirstChar(punctuationName(node.form())) + " should be placed " + expected + " quotation marks";
      return match.withMessage(message);
    });
    // Punctuation attached, through any chain of xcomp/ccomp/obj relations, to a sentence that is
    // itself a question, with a single quote between; the question is the outer sentence.
    NodePattern questionOutsideQuotes = N.withHead("punct", skipUp("xcomp|ccomp|obj",
                                                                   questionSentence.markAs("Head")))
      .and(singleQuoteUntilHead);
    // A token right before the start of a phrase containing a question that begins after that
    // start, i.e. an opening quote that introduces a question.
    NodePattern beforeQuestionStart = N.directlyBefore(N.markAs("Start").inPhrase(question.after("Start")));
    // The quoted part is a question when a non-root question phrase starts right after a quote. It
    // also counts as one when the nearest quote before the token opens a question, or when a
    // wh-word lies between that quote and the token, as in "and he asked, where he hasn't been?".
    NodePattern questionInsideQuotes = NodePattern.or(
      N.inPhrase(question.andNot(ROOT).withPhraseStart(N.directlyAfter(aposOrQuote))),
      NodePattern.custom(n -> {
        Node openingQuote = n.back().findFirst(aposOrQuote::matches).orElse(null);
        return beforeQuestionStart.matches(openingQuote) ||
          // quotation might go - "and he asked, where he hasn't been?"
          n.back().takeWhile(nn -> nn != openingQuote).anyMatch(Questions.whWord::matches);
      })
    );

    // avoiding matches on "..., but?!"
    NodePattern exclWithQuestion =
      N.form("[!?]").withNeighbor(2, N.form("[!?]").andNot(N.sameWordAs(-2)));
    // Dots of abbreviations or names stay inside the quotes, since they belong to the word.
    NodePattern leaveDotInside = abbrOrNameDot;
    // The first alternative excludes "?!"-like pairs whose two marks differ, so "..., but?!" is
    // left alone.
    return NodePattern.or(
      punctQuoteSentenceEnd.and(Quotes.punctAllowedBeforeClosingQuote).andNot(exclWithQuestion).and((p1, match) -> {
        // The matched shape is mark, quote, mark, so p2 is the mark after the quote, as in `."`
        // followed by "?".
        Node p2 = p1.neighbor(2);
        boolean forceMoveIn = leaveDotInside.matches(p1);
        // With an abbreviation dot before the quote, only a duplicate period after it is handled,
        // e.g. `etc.".` loses the final period; any other mark after the quote leaves the match
        // unreported.
        if (forceMoveIn && !p2.lowForm().equals(".")) return null;
        // Uses rankPunctuation; on a tie p2 wins. For `?".`, "?" ranks 9 against 8 for ".", so "?"
        // is kept.
        String strongest = rankPunctuation(p1.form()) > rankPunctuation(p2.form()) ? p1.form() : p2.form();
        // Without a configured variant both placements are offered, one suggestion each.
        boolean genericEnglish = EnglishParameters.VARIANT.getValue(p1.tree()).isEmpty();
        boolean moveIn =
          forceMoveIn ||
          genericEnglish || punctBeforeQuotesVariant.match(p1, match) != null;
        boolean moveOut = !forceMoveIn && (genericEnglish || punctAfterQuotesVariant.match(p1, match) != null);
        // When the strongest mark is a question mark, the side is chosen by where the question is.
        // Neither side being a question offers both placements; both sides prefer inside;
        // otherwise the side that is a question wins.
        if (strongest.contains("?")) {
          boolean questionOutside = questionOutsideQuotes.matches(p1);
          boolean questionInside = questionInsideQuotes.matches(p1.prevNode());
          if (!questionInside && !questionOutside) {
            moveOut = true;
            moveIn = true;
          } else if (questionInside && questionOutside) {
            moveIn = true;
            moveOut = false;
          } else {
            moveIn = questionInside;
            moveOut = questionOutside;
          }
        }
        // Inside placement writes the strongest mark before the quote and deletes the mark after
        // it, as one joined edit.
        if (moveIn) {
          match = match.withCorrector(NodeCorrector.replace(p1, strongest).join(NodeCorrector.replace(p2, "")));
        }
        // Outside placement writes the strongest mark after the quote and deletes the one before
        // it.
        if (moveOut) {
          match = match.withCorrector(
            NodeCorrector.replace(p2, strongest).join(NodeCorrector.replace(p1, ""))
          );
        }
        Node weakest = p1.form().equals(strongest) ? p2 : p1;
        String weakestName = punctuationName(weakest.form());
        // Drops the article from the mark's name: "a period" gives "Excessive period?", and "this
        // punctuation mark" gives "Excessive punctuation mark?".
        int afterDet = weakestName.indexOf(' ');
        String msg = "Excessive " + weakestName.substring(afterDet + 1) + "?";
        return match.withMessage(msg);
      }),
      // a question mark belongs inside the quotes when only the quoted part is a question
      N.form("\\?").and(lastToken).and(movePunctBeforeQuote)
        .withHead("punct", clause.andNot(questionSentence).andNot(possiblyInformalQuestion).markAs("Head"))
        .directlyAfter(aposOrQuote.and(singleQuoteUntilHead).directlyAfter(questionInsideQuotes))
        .and(movementMessage),
      movePunctAfterQuote().andOr(
        N.form("\\?").directlyBefore(lastToken).andNot(questionInsideQuotes).and(questionOutsideQuotes),
        // colons and semicolons go outside the quotes
        N.form("[:;]")
      ).and(movementMessage)
    );
  }

  /**
   * Strength order used to choose which mark survives: "!" 10, "?" 9, "." 8, ";" 7, ":" 6,
   * anything else 0. Forms are searched by containment, so "?!" ranks 10.
   */
  private static int rankPunctuation(String form) {
    if (form.contains("!")) return 10;
    if (form.contains("?")) return 9;
    if (form.contains(".")) return 8;
    if (form.contains(";")) return 7;
    if (form.contains(":")) return 6;
    return 0;
  }

  /**
   * Names with an article for exactly one-character forms; any other form, including "?!" or
   * "...", becomes "this punctuation mark".
   */
  static String punctuationName(String form) {
    return ",".equals(form) ? "a comma" :
           ";".equals(form) ? "a semicolon" :
           ":".equals(form) ? "a colon" :
           ".".equals(form) ? "a period" :
           "!".equals(form) ? "an exclamation mark" :
           "?".equals(form) ? "a question mark" :
           "this punctuation mark";
  }

  /**
   * Replaces the comma after "the following X" with a colon when a list follows, as in "the
   * following items, A, B and C". The comma and the token before it are reported, and the
   * suggestion is ":".
   */
  static NodePattern listColon() {
    // The noun before the comma must carry the adjective "following".
    NodePattern firstItem = N.before("Comma").pos("NN.*")
      .withDependent("amod", N.form("following"));
    // The item after the comma hangs as conj or appos under the first noun, with no conj, appos or
    // nmod of that noun before it. It must also continue into a coordination that reaches the last
    // word of the sentence.
    NodePattern secondItem = N.markAs("Second").after("Comma")
      .withHead(
        "conj|appos", firstItem
          .noDependents("conj|appos|nmod", N.before("Second"))
      ).andOr(
        N.withDependent("conj").withPhraseEnd(lastWord),
        N.withNextSibling(N.withHead("conj", N.withPhraseEnd(lastWord)))
      );
    // The second item must not have its own cc, and the token before the comma must not belong to
    // the second item's phrase.
    return comma.markAs("Comma")
      .includeIntoReport()
      .directlyBefore(N.inPhrase(secondItem.noDependents("cc")))
      .directlyAfter(NodePattern.not(N.inPhrase(N.alreadyMarkedAs("Second"))).includeIntoReport())
      .message(LIST_COLON_MSG)
      .correct(NodeCorrector.replace(":"))
    ;
  }

  /**
   * A parataxis whose phrase starts with a comma; used as an alternative to conj when deciding
   * whether clauses are already coordinated.
   */
  private static final NodePattern parataxisStartingWithComma =
    Commas.commaStartingPhrase.withHeadRelation("parataxis");

  /**
   * Suggests ", " before a coordinating conjunction that joins two clauses unless they are short
   * and simple. The conjunction is marked "CC". Its head must be a likely main clause or sit next
   * to one, and its clause must match clauseAfter. Then a long list of exclusions drops
   * subordinate readings, ellipsis, shared arguments and known misparses. The report covers the
   * previous word's whitespace and the conjunction.
   */
  static NodePattern commaBeforeCcClause() {
    // "Overall," is not treated as a common introduction that would make the clause look complex.
    NodePattern singleClauseIntros = N.form("overall");
    NodePattern ccAndOr = markedNodeMatches("CC", N.form("and|or"));
    // An advmod whose only dependents are punctuation, i.e. a bare adverb like "Afterwards,".
    NodePattern singleAdverb = N.withHeadRelation("advmod")
      .withOnlyDependents(NodePattern.PUNCT);
    // The head clause starts with a typical introduction: a comma-ended adverbial, obl or case
    // phrase that is not a bare adverb (unless it is "so"), a hedge like "maybe" or "when" with
    // "and/or", a comma-ended discourse word, or any fronted advcl. Such clauses are not judged by
    // the short-and-simple test.
    NodePattern hasCommonIntro =
      NodePattern.or(
        N.withDependent("advmod|obl|case", N.beforeHead().and(phraseEndsWithComma).andNot(singleClauseIntros)
          // " Afterwards, Microsoft"
          .andOr(NodePattern.not(singleAdverb), N.form("so"))),
        // more likely introductory phrases and "When x or y is a precondition"
        N.withDependent("advmod", N.form("maybe|possibly|seemingly|when").beforeHead()).and(ccAndOr),
        N.withDependent("discourse", N.beforeHead().and(phraseEndsWithComma)),
        N.withDependent("advcl", N.beforeHead())
      ).trace("hasCommonIntro");
    // A proper noun with an adjective; clauses with it as vocative, or rooted at it, are not
    // treated as a first clause.
    NodePattern unitingExclamation = N.pos("NNP").withDependent("amod");
    // A clause whose phrase starts right after a colon; the colon already joins the clauses, so
    // short pairs after it get no comma.
    NodePattern afterUnitingColon = N.withPhraseStart(N.directlyAfter(colon));
    // The clause before the conjunction: a root or a clause hanging as conj or parataxis from a
    // root, possibly reached through clausal complements, or a parataxis after a colon. It must
    // have a subject, object, complement, copula or auxiliary, be a short discourse clause, or be
    // a "for X to do Y" clausal subject. Double subjects, vocative name phrases and non-"be"
    // clauses with ccomp are excluded.
    NodePattern clauseBefore = N.before("CC")
      .and(skipUp("clausal_comp",
          NodePattern.or(
            ROOT,
            N.withHead("conj|parataxis", skipUp("clausal_comp", ROOT.andNot(unitingExclamation))),
            N.withHeadRelation("parataxis").and(afterUnitingColon)
          )
        )
      )
      .andOr(shortDiscourseClause,
             N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl|i?obj|obl.*|[xc]comp|cop|aux|aux:pass"),
             //  "For me to do this requires all my power"
             withToMark.withHeadRelation("clausal_comp"))
      .andNot(
        N.withHead("clausal_comp", N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?"))
          .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?").trace("previously dismissed as severalSubjects, maybe eventually remove")
      )
      // "AMD, judging by their ability not to burn down the motherboard fairly well."
      .noDependents("vocative", unitingExclamation)
      .andNot(N.not(N.lemma("be")).withDependent("ccomp"))
      .andNot(N.lemma("be").directlyBefore("CC"))
      .andNot(N.withHeadRelation("parataxis").and(ccAndOr).and(parenthesizedPhrase))
      // either he saw, not sure if he wanted
      .noDependents("cc:preconj", N.form("n?either"));
    // An "and" right after a conj phrase that itself has an "and"; in "A and B and C" the second
    // "and" is ambiguous.
    NodePattern andAmbiguity =
      N.form("and")
        .markAs("And")
        .directlyAfter(
          N.inPhrase(
            N.before("And")
              .withHeadRelation("conj")
              .withDependent("cc", N.form("and"))
          )
        );
    // A root or parataxis, possibly reached up through clausal complements.
    NodePattern isLikelyMainClause = skipUp("clausal_comp", N.withHeadRelation("root|parataxis"));
    // A clause with a subject, not in parentheses, and not of the "for X to Y" shape.
    NodePattern subordinateClause = N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")
      .andNot(parenthesizedPhrase)
      .andNot(N.withDependent("mark", N.form("for")).withDependent("mark", N.form("to")));
    // A conj whose previous sibling is a subordinate clause (acl, advcl, csubj, or an
    // acl/advmod/xcomp containing one); the parser probably attached the coordination to the wrong
    // level.
    NodePattern misattachedSubordinateCoordination = N.withHeadRelation("conj")
      .withPrevSibling(or(
        subordinateClause.withHeadRelation("acl|advcl|csubj.*"),
        N.withHeadRelation("acl").withDependent("ccomp", subordinateClause),
        N.withHeadRelation("advmod").withDependent("advcl", subordinateClause),
        N.withHeadRelation("xcomp").and(withToMark)
          .withDependent("advcl", subordinateClause)
          .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl")
      ))
      .trace("misattachedSubordinateCoordination");
    // A subject containing an obl or compound with a dash; such subjects are often misparsed, so
    // the clause is skipped.
    NodePattern withPotentiallyMisparsedDash = N.withDependent("obl|compound", N.withDependent("punct", DASH_NODE));
    // An expletive "it" after its head, usually an object misparsed as expletive.
    NodePattern misparsedExpl = N.form("it").afterHead().withHeadRelation("expl");
    // both clauses share the subject and the second one is short before its argument
    NodePattern possiblySharingArgument = verbalClause
      .withDependent("i?obj|obl.*", N.withPhraseStart(N.markAs("ArgStart")))
      .withDependent("nsubj", N.markAs("Subj2").noDependents())
      .withHead(verbalClause
        .andOr(CommonPatterns.beforeSkipping(N.pos("IN"), N.alreadyMarkedAs("CC")), parataxisStartingWithComma)
        .withDependent("nsubj", N.sameWordAs("Subj2"))
        .noDependents("i?obj|obl.*", N.beforeHead()))
      .and((node, m) -> wordsBetween(m.getMarkedNode("CC"), m.getMarkedNode("ArgStart")) < 4 ? m : null)
      .andNot(markedNodeMatches("CC", N.form("for|although|so")));
    // A passive "be" auxiliary with no other auxiliary or copula before it, a shape left by elided
    // material.
    NodePattern auxEllipsis = N.withDependent("aux:pass", N.form("be").markAs("BeAux"))
      .noDependents("cop|aux|aux:pass", N.before("BeAux"))
      .trace("auxEllipsis");
    // A passive subject without any auxiliary, copula or modal, i.e. an incomplete passive.
    NodePattern incompletePassive = N.withDependent("nsubj:pass")
      .noDependents("cop|aux|aux:pass")
      .noPos("MD")
      .trace("incompletePassive");
    // A clausal subject whose head is not a verb and has no auxiliary or copula.
    NodePattern csubjEllipsis = N.withDependent("csubj")
      .noDependents("cop|aux|aux:pass")
      .noPos("V.*")
      .trace("csubjEllipsis");
    // A fronted advcl without parentheses, an advmod carrying advcl/ccomp, or an obl with a gerund
    // case word, ending with a comma; a clause after it already has its own commas.
    NodePattern interruptingClause = or(
        N.withHeadRelation("advcl").noDependents("punct", N.form("[()]")),
        N.withHeadRelation("advmod").withDependent("advcl|ccomp"),
        N.withHeadRelation("obl").withDependent("case", N.pos("VBG")))
      .beforeHead()
      .and(phraseEndsWithComma);
    // The clause after the conjunction: with a real subject, an imperative that is not "let's"
    // before a subject, or thanks/apologies under a clause, hanging from clauseBefore. It is kept
    // only when the pair has many conjuncts, a discourse head, an "and" ambiguity, or is not short
    // and simple without a common intro. The subsequent exclusions and the colon check below then
    // apply.
    NodePattern clauseAfter = or(
        N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl", NodePattern.not(misparsedExpl).andNot(possiblyNonNounTypo)),
        imperativePossible.andNot(EnglishTreePatterns.letUs.and(possiblyConj(N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")))),
        Semantics.thanksApologies.withHead(clause))
      .withHead("conj|parataxis|advcl", clauseBefore.markAs("ClauseBefore"))
      .andOr(
        hasManyConjuncts.trace("hasManyConjuncts"),
        N.withHead(or(shortDiscourseClause, thankYou)).trace("discourse clause head"),
        N.withPhraseStart(andAmbiguity).trace("andAmbiguity phrase start"),
        NodePattern.custom(clause2 -> !areShortAndSimple(clause2.head(), clause2))
          .withHead(NodePattern.not(hasCommonIntro)).trace("!areShortAndSimple"))
      .andNot(N.withDependent("mark", N.form("for")).withDependent("mark", N.form("to")).trace("for X to do Y"))
      .noDependents("mark", N.form("because").trace("or perhaps because"))
      .andNot(auxEllipsis)
      .andNot(incompletePassive)
      .andNot(csubjEllipsis)
      .noDependents(N.before("CC"))
      .andNot(N.withDependent("mark", N.form("so")).withHead(N.lemma("explain")))
      .andNot(EnglishTreePatterns.misparsedObl)
      .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?", N.withDependent("amod", N.form("resulting")))
      .andNot(CommonPatterns.possiblySkipDown("nsubj(:pass|:outer)?|csubj(:pass)?", withPotentiallyMisparsedDash))
      .andNot(imperativePossible.sameWordAs("ClauseBefore").withHead(imperativePossible))
      .andNot(imperativeVB.andNot(thankYou).withHead(imperativeVB.andNot(thankYou)))
      .and(clause2 -> {
        // The head must exist because clauseAfter requires a head marked ClauseBefore.
        Node clause1 = Objects.requireNonNull(clause2.head());
        // Word budget in non-punctuation tokens for treating two clauses as one short unit.
        int twoShortClauses = 9;
        // A short pair right after a colon, e.g. "Result: it failed and we retried", stays
        // unreported.
        if (wordsBetween(clause1.phraseStart(), clause2.phraseEnd()) <= twoShortClauses && afterUnitingColon.matches(clause1)) {
          return false;
        }
        // a colon later in the sentence may unite the clauses
        Node colonAfter = clause2.forward().findFirst(colon.directlyBefore(NodePattern.not(PUNCT))::matches).orElse(null);
        // Finds the first colon followed by non-punctuation after the second clause; the report
        // goes ahead only when there is none or it lies more than 9 words after the first clause's
        // start.
        return colonAfter == null || wordsBetween(clause1.phraseStart(), colonAfter) > twoShortClauses;
      })
      .andNot(possiblySharingArgument)
      .andNot(MissingVerb.pattern.trace("MissingVerb"))
      .noDependents("cop", EnglishTreePatterns.itsConfusion);
    // A modal auxiliary, or "have to" with an xcomp.
    NodePattern withModalVerb = or(
      N.withDependent("aux", N.pos("MD")),
      N.inFormSequence(0, "have", "to").withDependent("xcomp"));
    // A "so" followed by a subject that probably means "so that": after an imperative, a "to"
    // clausal subject, a gerund head, "make it so ...", "can" without negation outside "there is"
    // clauses, or a non-past head under an object-taking or passive clause. No comma is suggested
    // before such "so".
    NodePattern possiblySoThat = N.form("so").withNextSibling(N.withHeadRelation("nsubj.*"))
      .withHead("advmod|mark", or(
        N.withHead("advcl|parataxis|conj", imperativeVB),
        N.withPrevSibling(withToMark.withHeadRelation("csubj")),
        N.withHeadRelation("advcl").andOr(
          N.withHead(N.pos("VBG").noDependents("cop|aux|aux:pass"))
            .trace("learning the shortcuts so they get loaded into our muscle memory"),
          markedNodeMatches("CC", N.withNeighbor(-1, N.form("it")).withNeighbor(-2, N.pos("V.*")))
            .trace("make it so something happens")),
        N.withDependent("aux", N.form("can").directlyBefore(NodePattern.not(negation)))
          .andNot(N.withHead(or(N.lemma("be"), N.withDependent("cop"))).trace("there is no X, so you can Y")),
        N.noPos("VBD").noDependents("cop")
          .withHead("advcl|parataxis|conj", or(
            CommonPatterns.possiblySkipDown("xcomp|acl:relcl", N.withDependent("obj").noLemma("have")),
            skipConjUp(N.withDependent("aux:pass"))
          ).andNot(EnglishTreePatterns.negated))))
      .trace("possiblySoThat");

    // this disallows "and" in "these cars take us from A to B and back, and continue..."
    NodePattern misparsedNpInternalConj = N.form("and").directlyAfter(N.pos("NN.*|JJ.*").withDependent("det")
                                                                        .withPhraseStart(N.directlyAfter(commaLike)))
      .directlyBefore(N.withHead("det", N.withDependent("amod|compound")));
    // A conj or parataxis whose first child is "so", "for" or "although".
    NodePattern soForAlthoughClause =
      N.withHeadRelation("conj|parataxis")
        .withDependent("cc|advmod|mark", N.form("so|for|although").and(firstChildPhrase));
    // A conjunction whose head has a previous sibling without cc and is followed, directly or
    // after a comma, by a so/for/although clause, or has one as parataxis; the reasoning clause
    // carries the comma instead.
    NodePattern beforeCommonReasoning =
      N.withHead("cc",
        N.withPrevSiblingIncludingOtherSide(N.noDependents("cc"))
          .andOr(
            N.withNextSibling(
              NodePattern.or(
                soForAlthoughClause,
                comma.withNextSibling(soForAlthoughClause))
              ),
            // I don't feasibly need either, but I would love to have a looser index policy
            N.withDependent("parataxis", soForAlthoughClause)
          )
      ).trace("beforeCommonReasoning");

    // "so" is allowed as CC directly; the other conjunctions must hang from a likely main clause,
    // its sibling, or a coordinated main clause without a common intro. The conjunction must not
    // be the first word, must not follow a clause-separating mark, sentence boundary or "(", and
    // must not be followed by a comma or quote.
    return NodePattern.or(
      N.form("so").markAs("CC"),
      N.form("for|and|although|nor|but|or|yet").markAs("CC")
        .withHead(
          or(isLikelyMainClause, N.withPrevSibling(isLikelyMainClause),
             N.withHead(
               or(isLikelyMainClause,
                  N.withDependent("cc", N.sameWordAs("CC")).withHead("conj", isLikelyMainClause).andNot(hasCommonIntro))))
        ))
        .andNot(firstWord)
        .andNot(N.directlyAfter(or(commaLike, sentenceBoundary, openingParen)))
        .withHead("cc|advmod|mark", or(
          clauseAfter,
          N.beforeHead().withHead("ccomp", clauseAfter)
        ))
        .andNot(misparsedNpInternalConj)
        .andNot(N.directlyBefore(comma))
        .andNot(N.directlyBefore(quotations))
        .andNot(N.form("for").andOr(
          N.directlyBefore(or(N.pos("CC"), whWord)),
          N.withHead(N.withDependent("aux(:pass)?", N.pos("VBG")))
        ).trace("for + NP-like")) // for a bright future...
        .andNot(N.directlyBefore(or(N.inFormSequence(0, ".*", ","), N.inFormSequence(0, ".*", ".*", ","))))
        // someone but me, no, but seriously
        .andNot(N.inFormSequence(1, "(no|any|every)body", "but"))
        .andNot(N.inFormSequence(0, "so", "that"))
        .andNot(N.inFormSequence(1, "even", "so"))
        .andNot(possiblySoThat)
        .andNot(N.withHead("cc", misattachedSubordinateCoordination))
        // I never know whether (subject), I would (?) know whether (subject)
        .andNot(NodePattern.not(N.form("so")).withHead(
          N.withDependent(".*", or(whPhrase, N.form("whether"))))
        )
        // "a name and how it should behave"
        .andNot(N.withNextSibling(N.withHeadRelation("advcl").withDependent("mark", N.form("how"))))
        .andNot(NodePattern.not(N.form("and").directlyBefore(N.form("so"))).withHead("cc", N.withPrevSibling(
          N.withDependent("cc", N.form("but"))
        )))
        .andNot(N.withHead("cc", N.withPrevSibling(N.withDependent("advmod", N.form("then")))))
        // I think that you need to place a command, or that some future command should un-place one.
        .andNot(N.form("and").withHead("cc", withModalVerb.withPrevSiblingIncludingOtherSide(
          N.withDependent("ccomp", withModalVerb.withDependent("mark", N.form("that")))
        )))
        .andNot(N.form("and").withHead("cc", N.withDependent("expl").withPrevSibling(
          N.withDependent("expl").withDependent("ccomp", N.withDependent("mark", N.form("that")))
        )))
        .andNot(N.form("and").directlyBefore(N.form("that").withHeadRelation("mark")))
        .andNot(beforeCommonReasoning)
        // "Well, if we don't get an account and remember the password, that's it."
        .andNot(N.withHead("cc", N.noPotentialPos("VB.*").withHead("conj", N.pos("VBZ")
          .potentialPos("NNS")
          .withDependent("obl", N.directlyBefore("CC")))))
        // "one ... and the other ..."
        .andNot(N.withHead("cc", N.withDependent("nsubj", N.inFormSequence(1, "the", "other")).withHead(
          N.withDependent("nsubj", N.form("one"))
        )))
        // "more than this). Like what we find on X or so."
        .andNot(N.withHead("cc", N.onlyPos("JJ|VBG").noDependents("cop|aux|aux:pass")).trace("incomplete or misparsed clause"))
        // "The bug number and desc that is missing (if no failing test associated)."
        .andNot(N.withHead(N.withDependent("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", N.form("that")).withPrevSibling(N.withHeadRelation("acl:relcl"))))
        // Query parcellation
        // "I just need mark or label a specific column or row..."
        // "I really need to see or change how the stuff is evaluated."
        // "I usually buy soap or other hygienic products, whereby I meticulously choose..."
        // "Occurs every now or then"
        .andNot(N.form("and|or").withHead("cc", N.withHead(N.withPhraseStart(
          N.pos("WRB").noForm("how(ever)?|whereby").withHead("mark|advmod", ROOT)
        ))).trace("parcellated subordinate clause"))
        .noDependents(N.beforeHead())
        // "the case is that tools ignore incentives..."
        .andNot(N.withNextSibling(interruptingClause))
        .andNot(N.withNextSibling(N.withHeadRelation("advmod").withNextSibling(interruptingClause)))
        .correct(NodeCorrector.insertAfterPrevious(", "))
        // highlighting both the whitespace and the comma
        .and((n, m) -> m.withReportedRange(CommonPatterns.withPrevWord(n.neighbor(-1)).start(), n.endOffset(), n.tree()))
        .message(COMMA_BEFORE_CC_MSG)
        .nonCrazy();
  }


  private static boolean areShortAndSimple(Node clause1, Node clause2) {
    if (hasInternalComplexity(clause1, clause2) || hasInternalComplexity(clause2, null)) return false;
    Node c2Start = clause2.phraseStart();
    return wordsBetween(clause1.phraseStart(), c2Start) <= COMMA_CLAUSE_MIN_LENGTH
           || wordsBetween(c2Start, clause2.phraseEnd()) <= COMMA_CLAUSE_MIN_LENGTH + CC_LENGTH;
  }

  /**
   * True when the second clause's head is itself a conj or comma parataxis, when the first clause
   * has more than one conj/parataxis dependent counting the second clause, or when a clausal
   * complement has conj/parataxis dependents.
   */
  private static final NodePattern hasManyConjuncts =
    NodePattern.or(
      N.withHead(NodePattern.or(N.withHeadRelation("conj"), parataxisStartingWithComma)),
      // "The patient is healed, brought back to life by the healer"
      NodePattern.custom(clause2 -> {
        // Counts the second clause plus every other conj or parataxis of the first clause; with
        // "healed, brought back" both count, giving 2 > 1.
        Node clause1 = Objects.requireNonNull(clause2.head());
        return clause1.allDependents().stream().filter(n -> n == clause2 || n.hasHeadRelation("conj|parataxis"))
                   .count() > 1;
      }),
      // "Justify adding a new build profiles from an advocacy PoV..."
      CommonPatterns.possiblySkipDown("clausal_comp", N.withDependent("conj|parataxis"))
    );

  /**
   * A low-confidence hint that a comma after a first-word discourse marker or time adverbial makes
   * it very emphatic. The comma must be one no license requires, and the suggestion removes it.
   */
  static NodePattern markedness() {
    // "please" before a subjectless verbal clause, "maybe" not before a mark, or "but"/"yet". In
    // each case the token two positions on must not be a discourse word or the last word.
    NodePattern discourseMarkers = N.withHeadRelation("advmod|discourse|cc").andOr(
      N.form("please")
        .withHead(verbalClause.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl")),
      N.form("maybe").withNeighbor(2, N.noHeadRelation("mark")),
      N.form("but|yet")
    ).withNeighbor(2, NodePattern.not(N.withHeadRelation("discourse")).andNot(lastWord));

    // Time points other than "before/now/then" that modify a clause with a subject or act as case
    // words; "later" followed by a noun is excluded to avoid a "later X" reading.
    NodePattern timePointAdverbials = timePoints
      .noForm("before|now|then")
      .includeIntoReport()
      .andOr(
        N.withHead("advmod|obl:tmod", N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")),
        N.withHeadRelation("case")
      ).andNot(N.form("later").withNeighbor(2, N.pos("NN.*")).trace("don't introduce a 'later X' ambiguity"));

    // Only the first word of the sentence is checked, and the following comma must match
    // removeUnmandatedComma.
    return firstWord.andOr(discourseMarkers, timePointAdverbials)
      .and((node, match) -> match.withLowConfidence())
      .directlyBefore(removeUnmandatedComma)
      .message("The comma makes '$_' very emphasized, is that intended?");
  }

  /**
   * Colon after "such as", "for example" or "including" when the colon is not the last token. The
   * colon is deleted after "such as" and "including" and turned into a comma after "for example",
   * unless a URL follows.
   */
  static NodePattern excessiveColonAfterSuchAs() {
    return CommonPatterns.colon.andNot(CommonPatterns.lastWord).andOr(
      N.inFormSequence(2, "such", "as", ":").reportEverythingTouched().correct(NodeCorrector.replace("")),
      N.inFormSequence(2, "for", "example", ":").reportEverythingTouched().andNot(N.directlyBefore(CommonPatterns.urlLike)).correct(NodeCorrector.replace(",")),
      N.directlyAfter(N.form("including")).reportEverythingTouched().correct(NodeCorrector.replace(""))
    ).message(EXCESSIVE_COLON_MESSAGE);
  }

  /**
   * Inserts ", " before a polite word at the end of a sentence that follows a word containing a
   * letter or digit (not a person mention). "please" must be the last word with no dependents.
   * "thanks/sorry" must be last or the root after an initial "awesome/cool/great/nice/wow/well",
   * with grammar checks excluding noun and adjective uses. "thank you" must be right before the
   * last token and not inside a complement or conjunction.
   */
  static NodePattern commaBeforePoliteWords() {
    // can be previous sentence end
    return N.form("please|thanks?|sorry")
      .directlyAfter(N.form(".*[\\p{L}\\d].*").andNot(personMentionEnd).includeIntoReport())
      .andOr(
        // "That's it please" is ambiguous: it may as well meant to be a "starting command"
        N.form("please").and(lastWord).noDependents().includeIntoReport().correct(NodeCorrector.insertBefore(", ")).message(POLITE_COMMA),
        N.form("thanks|sorry").includeIntoReport().andOr(
          lastWord.noHeadRelation("conj|xcomp")
            .andNot(N.withHeadRelation("root|parataxis").withDependent("amod").noDependents("cop")),
          // "Awesome, cool, great, well and so on thanks."
          ROOT.directlyAfter(firstWord.form("awesome|cool|great|nice|wow|well"))
        ).andNot(
          N.directlyAfter(firstWord.andOr(N.form("oh"), N.pos("PRP"))) // "oh thanks"
        ).noDependents("det", N.form("an?|the")) // "the thanks" tend to be processed as interjections less often
          .noDependents("nmod:poss|nummod|case")  // "my sorry" - meh
          .andNot(N.withHeadRelation("parataxis").withDependent("nsubj"))
          .andNot(N.withHead("vocative|obj|ccomp|discourse",
                             // special thanks, "Make sorry = make a sorry face"
                             or(directSpeech, N.lemma("give|make"), N.noPos())))
          // "I'm sorry you were mistreated but note that"
          .andNot(N.form("sorry").withDependent("cop|aux|aux:pass"))
          .correct(NodeCorrector.insertBefore(", "))
          .message(POLITE_COMMA),
      thankYou
        .directlyBefore(lastWord)
        .directlyAfter(or(N.noForm("no").noHeadRelation("advmod"), firstWord))
        .noHeadRelation("xcomp|ccomp|conj")
        .andNot(N.withHeadRelation("parataxis").withDependent("advmod"))
        // "Yes thank you are there but I would love..."
        .andNot(ROOT.withDependent("cop|aux|aux:pass"))
        // "Edit: thanks to Google / MS"
        .and(skipUp("compound", N.noDependents("aux|mark|det|nsubj|nmod:poss")))
        .reportEverythingTouched().correct(NodeCorrector.insertBefore(", "))
        .message("Use a comma before 'thank you' interjection at the end of a sentence")
    );
  }

  /**
   * A quote without space after it, placed right after the direct-speech verb or after a comma
   * following that verb, attached as punct; marks where the quotation opens after "said".
   */
  private static final NodePattern withQuoteMarkAfterDirectSpeechVerb = N.withDependent("punct", aposOrQuote.noSpaceAfter()
    .and(CommonPatterns.afterSkipping(CommonPatterns.comma, N.alreadyMarkedAs("DirectSpeechVerb"))));

  /**
   * Four direct-speech punctuation rules: missing final mark inside closing quotes, missing comma
   * after quoted speech before "said", missing comma before an opening quote after "said", and a
   * US-variant comma after the closing quote. The last rule offers switching the variant to GB
   * instead of a text edit.
   */
  static NodePattern directSpeech() {
    // A closing quote glued to the preceding word that ends quoted speech: attached to the speech
    // verb before the ccomp it closes, or, after its head, closing a phrase that is a ccomp of a
    // speech verb, or closing a root followed by a speech-verb parataxis.
    NodePattern directSpeechRightEdge = aposOrQuote.noSpaceBefore().includeIntoReport()
      .andOr(
        N.beforeHead().withHead("punct", directSpeech.withDependent("ccomp", N.markAs("DirectSpeech")))
          .withPrevSibling(N.alreadyMarkedAs("DirectSpeech")),
        N.afterHead().markAs("ClosingQuote").andOr(
          N.withHead("punct", N.withPhraseEnd(skipBack(CommonPatterns.comma, N.alreadyMarkedAs("ClosingQuote")))
                                .and(skipUp("clausal_comp", N.beforeHead().withHead("ccomp", directSpeech)))),
          N.withHead("punct", or(
             ROOT,
             N.withPhraseEnd(N.alreadyMarkedAs("ClosingQuote"))
           ).withDependent("parataxis", directSpeech
              .afterHead()
              .markAs("DirectSpeechVerb")
              .andOr(
                N.withNextSibling(N.withHeadRelation("ccomp|parataxis")),
                N.withDependent("ccomp|parataxis")))
           ).before("DirectSpeechVerb")
      )
    );
    // An opening quote that starts speech: attached to the speech verb before the ccomp it
    // introduces, or hanging before a phrase that is a ccomp, parataxis or neighbour of a speech
    // verb. It must follow the verb or its comma and have no mark dependent.
    NodePattern directSpeechLeftEdge =
      or(
        N.afterHead().withHead("punct", directSpeech.withDependent("ccomp", N.afterHead().markAs("DirectSpeech"))).withNextSibling(N.alreadyMarkedAs("DirectSpeech")),
        N.beforeHead().withHead("punct", N.afterHead().andOr(
        N.withHead("ccomp", directSpeech.markAs("DirectSpeechVerb").andOr(
          possiblyConj(skipUp("clausal_comp", ROOT)),
          // "Didn't Mindy arrive?" she asked
          N.pos("VBG").withDependent("mark")
        )),
        N.withHead(directSpeech.markAs("DirectSpeechVerb").withHeadRelation("parataxis")),
        // I don't know what to do", said .
        N.withPrevSibling(directSpeech.markAs("DirectSpeechVerb").withHeadRelation("parataxis"))
      ).and(withQuoteMarkAfterDirectSpeechVerb).noDependents("mark")));
    // The first alternative needs a closing quote as the last token, glued to a non-punctuation
    // word, closing speech of a speech verb; it offers inserting ".", "!" or "?" before the quote.
    return or(
      aposOrQuote.noSpaceBefore().and(lastToken).includeIntoReport().directlyAfter(NodePattern.not(PUNCT).includeIntoReport())
        .withHead(
          "punct", revise("one of the conditions might become redundant",
                          or(directSpeech.markAs("DirectSpeechVerb").withDependent("ccomp", N.afterHead().withPrevSibling(aposOrQuote)),
                                N.withHead("ccomp", directSpeech.markAs("DirectSpeechVerb").noHeadRelation("ccomp")
                                             .andNot(N.pos("VBG").withDependent("mark")))
                                  .and(withQuoteMarkAfterDirectSpeechVerb)))
        )
        .correct(NodeCorrector.insertBefore("."))
        .correct(NodeCorrector.insertBefore("!"))
        .correct(NodeCorrector.insertBefore("?"))
        .message(DIRECT_SPEECH_MISSING_PUNCTUATION),
      // <speech>" said
      directSpeechRightEdge.spaceAfter()
        .andNot(CommonPatterns.afterSkipping(aposOrQuote.noSpaceAround(), N.form("[,?!]")))
        .directlyBefore(NodePattern.not(PUNCT).includeIntoReport())
        .directlyAfter(N.includeIntoReport())
        .correct(NodeCorrector.insertBefore(","))
        .message(DIRECT_SPEECH_MISSING_COMMA_AFTER),
      // said "<speech>
      aposOrQuote.spaceBefore().noSpaceAfter().includeIntoReport()
        .andNot(N.directlyAfter(PUNCT))
        .and(directSpeechLeftEdge)
        .andOr(N.directlyBefore(capitalized),
               N.withHead("punct", or(N.withDependent("ccomp", N.beforeHead()),
                                      N.withHeadRelation("parataxis")
                 )
               ))
        .directlyBefore(N.includeIntoReport())
        .directlyAfter(N.includeIntoReport())
        .correct(NodeCorrector.insertBefore(", "))
        .message(DIRECT_SPEECH_MISSING_COMMA_BEFORE),
      movePunctBeforeQuote.directlyAfter(directSpeechRightEdge.directlyAfter(N.includeIntoReport()))
        .directlyBefore(N.includeIntoReport())
        .and(EnglishParameters.VARIANT.withValue("US"))
        .and(NodePattern.custom((node, match) -> match.withActions(EnglishParameters.VARIANT.changeTo(node.tree(), "GB"))))
        .message(DIRECT_SPEECH_COMMA_BEFORE_QUOTE_US)
    );
  }

  /**
   * Two "etc" rules at the end of a list: a missing comma before "etc" after list items separated
   * by commas, and an ellipsis combined with "etc.". "etc" must follow its head as the last child
   * phrase, and the token before it, skipping closing quotes, must not be "," or "/".
   */
  static NodePattern etcComma() {
    // A phrase starting with a cc not preceded by a comma, whose previous sibling starts with a
    // comma, e.g. ", X and Y".
    NodePattern xAndYSeparate =
      N.withPhraseStart(N.withHeadRelation("cc").directlyAfter(NodePattern.not(CommonPatterns.comma)))
        .withPrevSibling(Commas.commaStartingPhrase.noDependents("cc"));

    // The previous conjunct of "etc" under a non-clause or subjectless gerund head, starting with
    // a comma or of the ", X and Y" shape; it proves the list already uses commas.
    NodePattern prevConj =
      N.withHead("conj|list", NodePattern.or(NodePattern.not(clause), N.pos("VBG?")
        // "he was leaving the country, addressing he employees"
          .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl")))
        .andOr(
        Commas.commaStartingPhrase.noDependents("cc"),
        xAndYSeparate
      );
    // "etc" directly after an ellipsis and directly before the sentence-final period; the ellipsis
    // is reported with its preceding word.
    NodePattern withEllipsis = N.directlyAfter(ellipsis.markAs("Ellipsis").and(reportWithPrevWord))
      .directlyBefore(dot.and(lastWord).markAs("Period"));
    return
      N.form("etc").directlyAfter(skipBack(quotes.closing(), N.noForm("[,/]"))).reportEverythingTouched().afterHead()
        .and(lastChildPhrase).andOr(
        N.or(
          N.withPrevSibling(prevConj),
          // "see RFC 0987: OAuth2, etc. (RFC 0346)"
          N.withHead("advmod", capitalizedMiddle.withHeadRelation("parataxis").withPrevSibling(prevConj))
        )
          // "Belgium, Congo, etc . . . and these"
          .withOnlyDependents(NodePattern.PUNCT)
          .andNot(N.directlyAfter(ellipsis))
          .correct(NodeCorrector.insertAfterPrevious(","))
          .message(ETC_COMMA_MESSAGE),
        withEllipsis.andOptionally(N.directlyAfter(N.noSpaceAfter().markAs("NeedsSpace")))
          .and(NodePattern.custom((node, match) -> {
          Node ellipsis = match.getMarkedNode("Ellipsis");
          Node period = match.getMarkedNode("Period");
          Node needsSpace = match.findMarkedNode("NeedsSpace");

          NodeCorrector removeEtc = NodeCorrector.replace(node, "");
          // The two corrections are separate alternatives. "pears...etc." becomes "pears, etc."
          // with a space added because the ellipsis was glued, or "pears..." with "etc" and the
          // period removed.
          NodeCorrector replaceEllipsis = NodeCorrector.replace(ellipsis, needsSpace != null ? ", " : ",");
          NodeCorrector replacePeriod = NodeCorrector.replace(period, "").join(removeEtc);

          String message = "Use either an ellipsis or 'etc.' to imply incompletion, but not both";
          return match
            .withCorrector(replaceEllipsis)
            .withCorrector(replacePeriod)
            .withMessage(message);
        }))
      );
  }

  /**
   * Next token is a run of dots or a single ellipsis character.
   */
  private static final NodePattern beforeDot = N.directlyBefore(N.form("\\.+|…"));

  /**
   * "etc" and "ca"/"c" (before a number, possibly after AD/BC) without a following dot get a
   * period; "etc" between slashes is skipped. "vs" gets a period only in the US variant, outside
   * quotes. Quoted words are skipped.
   */
  private static NodePattern popularLatinAbbreviations() {
    // only the lowercase forms are corrected
    Map<String, String> latinAbbreviation = Map.of("etc", "et cetera", "ca", "circa", "c", "circa");
    // The message looks up the lowercase form, so both "ca" and "c" expand to "circa"; the
    // optional "c" branch extends the highlight by one character.
    NodePattern etcCa =
     NodePattern.or(
       N.formCaseSensitive("etc").andNot(beforeDot).andNot(N.or(N.withNeighbor(1, slash), N.withNeighbor(-1, slash))),
       N.formCaseSensitive("ca?")
         .andOptionally(
           N.form("c").and(highlightPlusOneChar)
         )
         .directlyBefore(
           skipForward(N.form("AD|BC"), withNumberLikeForm)
         )
     )
     .and(NodePattern.custom((node, match) -> match.withCorrector(NodeCorrector.insertAfter(node, "."))
       .withMessage("The abbreviation '" + node.lowForm() + "' stands for '" + latinAbbreviation.get(node.lowForm()) + "' and thus needs a single period at the end")));

    // Only the US variant expects "vs."; other variants or no variant are not reported.
    NodePattern vs = N.formCaseSensitive("vs").andNot(beforeDot)
      .and(EnglishParameters.VARIANT.withValue("US"))
      .andNot(insideQuotes)
      .correct(NodeCorrector.insertAfter(".")).message("Put a period after '$_' in American English");
    return NodePattern.or(etcCa, vs).andNot(quotedWord);
  }

  /**
   * Reference abbreviations: "et al" without its period or with a misplaced one,
   * page/volume/chapter abbreviations before numbers without a period, and such abbreviations
   * glued to their number.
   */
  private static NodePattern referenceAbbreviations() {
    // "al" after "et" or "at", possibly with a dot between, reported when no dot follows, a space
    // follows, or a dot separates the two words. "End" is "al" when no dot follows, otherwise the
    // dot after it, so "et. al." becomes "et al." and "et al" becomes "et al.".
    NodePattern etAl =
      N.form("al").and(CommonPatterns.afterSkipping(dot, N.form("[ae]t").markAs("Et")))
        .message("The abbreviation 'et al.' stands for 'et alii' and thus needs a single period at the end")
        .andOr(
          NodePattern.not(beforeDot),
          N.spaceAfter(),
          NodePattern.not(N.directlyAfter("Et"))
        )
        .andOr(
          NodePattern.not(beforeDot).markAs("End"),
          N.directlyBefore(N.markAs("End"))
        ).correct(
          NodeCorrector.replaceNodes(NodePointer.marked("Et"), NodePointer.marked("End"), "et al.")
        );
    // Case-sensitive abbreviations that precede numbers: p, pp, para, paras, vol(s) and Vol(s), pt
    // and Pt, ch and Ch.
    String abbrFollowedByNumber = "(pp?|paras?|[Vv]ols?|[Pp]t|[Cc]h)";
    // These abbreviations before a number-like token, "ed" after an ordinal such as "2nd", and
    // "Ed", "Eds" or "cf" before a non-punctuation token or ")". The token must carry no label or
    // be in parentheses, and must not already be followed by a dot.
    NodePattern oneWordAbbreviations =
    NodePattern.or(
      N.formCaseSensitive(abbrFollowedByNumber).directlyBefore(withNumberLikeForm),
      N.form("ed").directlyAfter(N.form("\\d+(st|nd|rd|th)")),
      N.formCaseSensitive("Eds?|cf").directlyBefore(
        NodePattern.or(
          NodePattern.not(PUNCT),
          closingParen
        )
      )
    ).andOr(
      N.noLabel(".*"), inParentheses
    ).andNot(beforeDot)
     .andOptionally(N.form("\\w").and(highlightPlusOneChar))
     .correct(NodeCorrector.insertAfter("."))
     .message("The abbreviation '$_'" + NEEDS_PERIOD_MSG);

    // an abbreviation glued to its number, like "pp12"
    NodePattern missingSpaceBeforeNumber =
      N.formCaseSensitive(abbrFollowedByNumber + "[0-9]+").andOr(
          inParentheses,
          N.noDependents("compound")
           .noDependents("case", N.afterHead())
           .noLabel(".*")
           .andNot(skipConjUp(N.withHeadRelation("nummod|appos|compound")))
        ).and(NodePattern.custom((node, match) -> {
        String abbreviation = node.form().replaceAll("\\d+", "");
        return match
          .withCorrector(NodeCorrector.regexReplace(node, abbreviation, abbreviation + ".\u00A0"))
          .withMessage("The abbreviation '" + abbreviation + "'" + NEEDS_PERIOD_MSG);
      }))
    ;
    return NodePattern.or(etAl, oneWordAbbreviations, missingSpaceBeforeNumber);
  }

  /**
   * Period after "no" meaning "number" depends on the variant. Any variant not starting with "GB"
   * expects "no." before a number. A GB variant reports "no." before a number and offers "no".
   * When no variant is set, the outer condition fails and nothing is reported.
   */
  private static NodePattern noDot() {
    // True for any variant whose value does not start with "GB", including US.
    NodePattern dotVariant = NodePattern.not(EnglishParameters.VARIANT.withValue("GB.*"));
    return NodePattern.or(
    // replacing as a form issue, so as not to suggest whole replacements of sentences
    N.inFormSequence(0, "no", "\\.").withNeighbor(2, withNumberLikeForm)
      .andNot(dotVariant)
      .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "no"))
      .message("The abbreviation for 'number' does not require a period in British English"),
      N.form("no").directlyBefore(withNumberLikeForm).and(dotVariant).correct(NodeCorrector.replace("no."))
        .message("The abbreviation for 'number' requires a period")
    ).and(EnglishParameters.VARIANT.withValue(".+"));
  }

  /**
   * Combines Latin, reference and "no." abbreviation checks into one alternative pattern.
   */
  static NodePattern abbreviationDots() {
    return NodePattern.or(popularLatinAbbreviations(), referenceAbbreviations(), noDot());
  }

  /**
   * Counts non-punctuation tokens that nextUntil yields from one node towards another.
   * COMMA_CLAUSE_MIN_LENGTH, twoShortClauses and the subject-distance test in seemAboutTheSame
   * compare against this count.
   */
  static long wordsBetween(Node from, Node to) {
    return from.nextUntil(to).filter(n -> !NodePattern.PUNCT.matches(n)).count();
  }


}
