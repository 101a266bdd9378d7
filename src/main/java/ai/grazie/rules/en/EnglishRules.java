/*
 * Builds the English rule set that a caller runs as one list. Each entry is a PatternRule that
 * pairs a dotted id with a title, a description, a supplier of its node pattern and one example.
 * The ids are grouped by prefix: Grammar, Punctuation, Typography, Spelling and Style. Most
 * entries are assembled here through one helper. The double-negation rule and the wordiness rules
 * come ready-made from their own classes. The patterns themselves live in the grammar,
 * punctuation, spelling and other rule classes, and this file only references them.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.Rule.PatternRule;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;
import java.util.function.Supplier;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;

/** The English rules, in the one list a caller runs: grammar, punctuation, spelling and style. */
@NullMarked
public class EnglishRules {
  /**
   * Each call builds a new list of new rule objects. Callers that run it often may want to keep
   * the result instead of calling again. The order of the entries is the order written below,
   * followed by whatever Wordiness.rules() returns. Building the list does not build any pattern:
   * every pattern is passed as a method reference or lambda, and none of them is invoked here. So
   * adding a rule cannot fail at this point because of a faulty pattern; that only shows up when
   * the supplier's get is called.
   */
  public static List<Rule> rules() {
    return StreamEx.<Rule>of(
      rule("Grammar.IS_BORN", "“Was born” for the past", "When talking about the past, use “was/were born”.", GrammarRules::isBorn,
           new Example("I am <b>born</b> in 1990.", "I <b>was</b> born in 1990.")),
      rule("Grammar.LETS_CONFUSION", "“Let’s” vs. “lets”", "Use “let’s” (“let us”) for suggestions and “lets” for the third-person singular.", GrammarRules::letsConfusion,
           new Example("<b>Lets</b> eat cake.", "<b>Let’s</b> eat cake.")),
      rule("Grammar.WORD_REPETITION", "Repeated words", "Accidentally repeated words and phrases.", GrammarRules::repetition,
           new Example("I saw <b>the the</b> cat.", "I saw <b>the</b> cat.")),
      rule("Grammar.MISSING_SUBJECT", "Missing subject", "A clause lacks its subject, such as “it”.", GrammarRules::missingSubject,
           new Example("In my opinion <b>is good</b>.", "In my opinion <b>it is</b> good.")),
      rule("Grammar.MISSING_OBJECT", "Missing object", "A verb that usually needs an object has none.", GrammarRules::missingObject,
           new Example("I really <b>enjoy</b>.", "I really <b>enjoy it</b>.")),
      rule("Grammar.CLAUSE_NEGATION", "Missing auxiliary verb in negation", "Negated verbs need an auxiliary verb, as in “I don’t think”.", GrammarRules::clauseNegation,
           new Example("<b>I not think</b> so.", "<b>I do not think</b> so.", "<b>I don’t think</b> so.")),
      rule("Grammar.POSSESSIVE_ISSUES", "Possessive apostrophes", "Missing, extra or misplaced possessive apostrophes.", GrammarRules::possessiveIssues,
           new Example("He has a <b>masters</b> degree.", "He has a <b>master’s</b> degree.")),
      rule("Grammar.SINCE_YEAR_TO_YEAR", "“From” for a finished period", "Use “from” because the time period is finished.", GrammarRules::sinceCDtoCD,
           new Example("He lived there since <b>1990</b> to 1995.", "He lived there <b>from</b> 1990 to 1995.")),
      rule("Grammar.CONDITIONAL_ISSUES", "Tenses in conditional clauses", "Use the present tense in a conditional clause, past tenses for hypotheticals.", GrammarRules::conditional,
           new Example("<b>If</b> it will rain, we will stay home.", "If it <b>rains</b>, we will stay home.")),
      rule("Grammar.WHAT_WHICH_CONFUSION", "“Which” vs. “what”", "Use “which” to refer to an option from a limited list.", GrammarRules::whatOfConfusion,
           new Example("<b>What</b> of these books is yours?", "<b>Which</b> of these books is yours?")),
      rule("Grammar.HOW_WHAT_LOOK_LIKE_CONFUSION", "“What … look like” vs. “how … look”", "Use either “look like what” or “look how”.", GrammarRules::howWhatLookLikeConfusion,
           new Example("I know <b>how</b> it <b>looks like</b>.", "I know <b>what</b> it looks like.", "I know how it <b>looks</b>.")),
      rule("Grammar.TEMPORAL_CLAUSES", "Tenses in temporal clauses", "In subordinate clauses, use the present tense to refer to the future.", GrammarRules::temporalClauses,
           new Example("I will call you <b>when</b> I will arrive.", "I will call you when I <b>arrive</b>.")),
      rule("Grammar.UNIVERSAL_RELATIVE_CLAUSE", "Tenses in relative clauses", "In subordinate clauses, use the present tense to refer to the future.", GrammarRules::universalRelativeClause,
           new Example("Anyone who will <b>come</b> will get a ticket.", "Anyone who <b>comes</b> will get a ticket.")),
      rule("Grammar.SEQUENCE_OF_TENSES", "Sequence of tenses", "When the main verb has past tense, other verbs often also express a past viewpoint.", GrammarRules::sequenceOfTenses,
           new Example("I thought that he is <b>ill</b>.", "I thought that he <b>was</b> ill.")),
      rule("Grammar.PREPOSITION_ISSUES", "Prepositions", "A preposition that does not go with its verb, noun or adjective.", PrepositionIssues::grammarRule,
           new Example("Do not <b>worry</b> for your exam.", "Do not worry <b>about</b> your exam.")),
      rule("Grammar.RELATIVE_PRONOUN_CONFUSION", "Relative pronouns", "Use “who” with people, “which” or “that” with things, and no “what” after a noun.", RelativeClauses::relativePronounConfusion,
           new Example("The man <b>which</b> came is here.", "The man <b>who</b> came is here.")),
      rule("Grammar.OR_AGREEMENT", "Agreement with “or”", "In formal writing, verbs agree with the closest noun in compound subjects joined by “or” or “nor”.", SubjectVerbAgreement::orAgreement,
           new Example("Either my sisters <b>or</b> my <b>brother are</b> coming.", "Either my sisters or my brother <b>is</b> coming.", "Either my sisters or my <b>brothers</b> are coming.")),
      rule("Grammar.SUBJECT_VERB_AGREEMENT", "Subject-verb agreement", "Subject-verb agreement seems to be violated.", () -> SubjectVerbAgreement.errorPattern,
           new Example("<b>He go</b> home.", "He <b>goes</b> home.")),
      rule("Grammar.WORD_ORDER", "Word order", "Unexpected word order, such as pronouns outside phrasal verb parts.", WordOrder::unexpectedWordOrder,
           new Example("Please turn <b>off</b> it.", "Please turn <b>it off</b>.")),
      rule("Grammar.ADVERB_WORD_ORDER", "Position of adverbs", "The position of the adverb seems incorrect.", WordOrder::adverbWordOrder,
           new Example("I like <b>very much tea</b>.", "I like <b>tea very much</b>.")),
      rule("Grammar.INVERSION", "Word order in questions", "Subjects go before verbs in embedded questions and after them in top-level questions.", WordOrder::inversion,
           new Example("I wonder <b>where is he</b>.", "I wonder where <b>he is</b>.")),

      rule("Punctuation.COMMA_SPLICING", "Comma splices", "Consider separating independent sentences with stronger punctuation or a linking word.", () -> PunctuationRules.commaSplicing,
           new Example("I think that you are <b>right, we</b> should leave now.", "I think that you are right<b>;</b> we should leave now.", "I think that you are right<b>. We</b> should leave now.")),
      rule("Punctuation.ADVERBIAL_COMMA", "Commas around adverbials", "Missing commas around adverbial, participial, linking and introductory phrases.", PunctuationRules::adverbialComma,
           new Example("<b>However we</b> lost the game.", "<b>However,</b> we lost the game.")),
      rule("Punctuation.MISSING_QUESTION_MARK", "Missing question mark", "Is this a question?", PunctuationRules::missingQuestionMark,
           new Example("Where are you <b>going.</b>", "Where are you <b>going?</b>")),
      rule("Punctuation.SUBORDINATION_COMMA", "Commas around subordinate clauses", "Missing or redundant commas around subordinate clauses.", PunctuationRules::subordination,
           new Example("When you <b>finish</b> your homework <b>today we</b> can go.", "When you finish your homework <b>today,</b> we can go.")),
      rule("Punctuation.FORMATTING_ISSUES", "Spaces and punctuation", "Extra or missing spaces, doubled marks, unmatched quotes and parentheses.", PunctuationRules::formattingIssues,
           new Example("It <b>works ,</b> I think.", "It <b>works,</b> I think.")),
      rule("Punctuation.QUOTE_PUNCTUATION", "Punctuation and quotation marks", "Punctuation placed inside or outside quotation marks as needed, and no excessive marks next to them.", PunctuationRules::quotePunctuation,
           new Example("She asked, “Who is there<b>”?</b>", "She asked, “Who is there<b>?”</b>")),
      rule("Punctuation.LIST_COLON", "Colon before a list", "Use a colon to introduce a list.", PunctuationRules::listColon,
           new Example("You need the following <b>items,</b> bread, milk and eggs.", "You need the following <b>items:</b> bread, milk and eggs.")),
      rule("Punctuation.COMMA_BEFORE_CC_CLAUSE", "Comma between clauses", "Add a comma between clauses unless they are short and closely related.", PunctuationRules::commaBeforeCcClause,
           new Example("We waited for the bus for an <b>hour but</b> it did not come to our stop.", "We waited for the bus for an <b>hour, but</b> it did not come to our stop.")),
      rule("Punctuation.MARKEDNESS", "Emphasizing comma", "A comma before a word makes it very emphasized.", PunctuationRules::markedness,
           new Example("<b>But,</b> we stayed at home.", "<b>But</b> we stayed at home.")),
      rule("Punctuation.EXCESSIVE_COLON", "Colon after “such as”", "Don’t put a colon after phrases such as “such as”, “including”, and “for example”.", PunctuationRules::excessiveColonAfterSuchAs,
           new Example("I like fruit <b>such as:</b> apples and pears.", "I like fruit <b>such as</b> apples and pears.")),
      rule("Punctuation.POLITE_COMMA", "Comma before “please”", "Use a comma before “please” or “thank you” at the end of a sentence.", PunctuationRules::commaBeforePoliteWords,
           new Example("Close the <b>door please</b>.", "Close the <b>door, please</b>.")),
      rule("Punctuation.DIRECT_SPEECH", "Direct speech punctuation", "Missing commas before and after direct speech.", PunctuationRules::directSpeech,
           new Example("He <b>said “I</b> am tired.”", "He <b>said, “I</b> am tired.”")),
      rule("Punctuation.ETC_COMMA", "Comma before “etc.”", "A comma is necessary before “etc.” in lists.", PunctuationRules::etcComma,
           new Example("I bought <b>apples, pears etc</b>.", "I bought apples, <b>pears, etc</b>.")),
      rule("Punctuation.ABBREVIATION_PUNCTUATION", "Periods in abbreviations", "Abbreviations such as “etc.” and “et al.” need a single period at the end.", PunctuationRules::abbreviationDots,
           new Example("I bought apples, pears, <b>etc</b>", "I bought apples, pears, <b>etc.</b>")),
      rule("Punctuation.EXCESSIVE_COMMA", "Excessive commas", "Commas between subject and predicate, before “that”, or in simple coordination.", ExcessiveComma::pattern,
           new Example("He <b>said,</b> that he was tired.", "He <b>said</b> that he was tired.")),
      rule("Punctuation.RELATIVE_CLAUSE_COMMA", "Commas around relative clauses", "Commas around non-essential relative clauses, none around essential ones.", RelativeClauses::commaPattern,
           new Example("The <b>car, that stands outside, is</b> mine.", "The <b>car that stands outside is</b> mine.")),
      rule("Punctuation.HYPHEN_VS_DASH", "Hyphens and dashes", "Use dashes for enumerations and to separate phrases, and a no-space hyphen in compound words.", HyphenVsDash::hyphenVsDash,
           new Example("He is a <b>well -</b> known writer.", "He is a <b>well-known</b> writer.")),

      rule("Typography.HYPHEN_TO_DASH", "Dash between phrases", "Use a dash to separate phrases.", HyphenVsDash::hyphenToDash,
           new Example("It was <b>late - we</b> left.", "It was <b>late—we</b> left.", "It was <b>late — we</b> left.", "It was <b>late – we</b> left.")),
      rule("Typography.DASH_IN_RANGES", "En dash in ranges", "Use an en dash in ranges and scores.", HyphenVsDash::hyphenInRanges,
           new Example("Read pages <b>10-20</b>.", "Read pages <b>10–20</b>.")),

      rule("Spelling.COMMON_TYPOS", "Common typos", "Mistyped punctuation, determiners, apostrophes and contractions.", SpellingRules::commonTypos,
           new Example("I think it <b>s</b> late.", "I think <b>it’s</b> late.", "I think <b>it is</b> late.")),
      rule("Spelling.PROPER_NAMES", "Proper names", "Proper names, product names and file types are usually capitalized.", SpellingRules::properNames,
           new Example("We talked on <b>skype</b>.", "We talked on <b>Skype</b>.")),
      rule("Spelling.ORDINAL_NUMBER_ENDING", "Ordinal number endings", "Incorrect ordinal number ending.", SpellingRules::numberEnding,
           new Example("It is my <b>2th</b> visit.", "It is my <b>2nd</b> visit.")),
      rule("Spelling.MISSING_DIACRITIC", "Missing diacritics", "Borrowed words and place names usually written with diacritics.", SpellingRules::missingDiacritic,
           new Example("I had a strange feeling of <b>deja vu</b>.", "I had a strange feeling of <b>déjà vu</b>.")),
      rule("Spelling.MULTI_WORD", "Spelling of phrases", "Phrases with a standard spelling.", SpellingRules::multiWord,
           new Example("We will wait <b>in the mean time</b>.", "We will wait <b>in the meantime</b>.")),

      rule("Style.PREPOSITION_CHOICE", "Preferred prepositions", "A preposition more commonly used with a word.", PrepositionIssues::styleRule,
           new Example("This is an <b>advertisement</b> of the car.", "This is an advertisement <b>for</b> the car.")),
      DoubleNegation.rule()
    ).append(Wordiness.rules()).toList();
  }

  /**
   * Shared builder for the rules above, so every rule made here carries exactly one example and
   * the same null in the fourth constructor position. A rule that needs something else in that
   * position, or more than one example, has to construct its PatternRule directly, as
   * DoubleNegation and Wordiness do with their own factories.
   */
  private static PatternRule rule(String id, String title, String description, Supplier<NodePattern> pattern, Example example) {
    // The supplier is passed on unevaluated. Calling pattern.get() here instead would build every
    // pattern during rules() and would defeat the deferred construction the method references
    // provide.
    return new PatternRule(id, title, description, null, pattern, example);
  }
}
