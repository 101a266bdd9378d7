/*
 * Detects wordy English phrasing in a dependency parse tree and offers shorter rewrites. `rules()`
 * exposes three pattern rules (redundant "of", reducible relative clauses, general wordiness),
 * each built lazily from one of the factory methods below. Every pattern is a chain of conditions
 * on a node and its neighbours. Sub-patterns attach names to nodes with `markAs` ("NP", "Be",
 * "Start", "Obj" and so on), and later conditions, message templates and lambdas read those nodes
 * back from the match to build correctors. A name must be marked earlier in the chain than any
 * lambda that calls `getMarkedNode` on it. `suggestCan` is shared by the "available to be" and
 * "have the ability to" rewrites, and `replaceFactWithBecauseSince` serves the "due to the fact
 * that" family.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.lastChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.en.Articles.fixArticle;
import static ai.grazie.rules.en.EnglishParameters.VARIANT;
import static ai.grazie.rules.en.EnglishParameters.suggestContractedForms;
import static ai.grazie.rules.en.EnglishParameters.suggestFullForms;
import static ai.grazie.rules.en.EnglishTreePatterns.addAuxVerbs;
import static ai.grazie.rules.en.EnglishTreePatterns.adverbRel;
import static ai.grazie.rules.en.EnglishTreePatterns.baseAux;
import static ai.grazie.rules.en.EnglishTreePatterns.changeVerbLemma;
import static ai.grazie.rules.en.EnglishTreePatterns.clause;
import static ai.grazie.rules.en.EnglishTreePatterns.contractedNot;
import static ai.grazie.rules.en.EnglishTreePatterns.copAdjOne;
import static ai.grazie.rules.en.EnglishTreePatterns.demonstratives;
import static ai.grazie.rules.en.EnglishTreePatterns.findRelativeClauseHostCandidates;
import static ai.grazie.rules.en.EnglishTreePatterns.imperativeVB;
import static ai.grazie.rules.en.EnglishTreePatterns.namedITPlace;
import static ai.grazie.rules.en.EnglishTreePatterns.negation;
import static ai.grazie.rules.en.EnglishTreePatterns.quotations;
import static ai.grazie.rules.en.EnglishTreePatterns.removeWithSurroundingPunctuation;
import static ai.grazie.rules.en.EnglishTreePatterns.startsWithApostrophe;
import static ai.grazie.rules.en.EnglishTreePatterns.typeSynonyms;
import static ai.grazie.rules.en.EnglishTreePatterns.verbalClause;
import static ai.grazie.rules.en.EnglishTreePatterns.withToMark;
import static ai.grazie.rules.en.NegativePhrases.negativeClause;
import static ai.grazie.rules.en.Semantics.possiblyUncountableForm;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.anchor;
import static ai.grazie.rules.tree.NodePointer.marked;
import static ai.grazie.rules.tree.NodePointer.neighbor;

/**
 * Holds only static members. The message constants are reused by several patterns, so one change
 * to a text updates every pattern that uses it.
 */
class Wordiness {
  private static final String WHETHER_MSG = "The word 'whether' is enough";
  /**
   * Reported by the `studentBody` pattern for both of its rewrites.
   */
  private static final String STUDENT_BODY_MSG = "The phrase 'student body' is too wordy";
  /**
   * Reported by the `copAdjOne` pattern in `wordyExpressions`, which drops both the article and
   * "one" ("a good one" becomes "good").
   */
  private static final String ONE_MSG = "The word 'one' seems unnecessary";
  /**
   * Shared by `giveAbstractNounTo` and `haveAbstractNoun`, whose fixes swap the verb for a shorter
   * one.
   */
  private static final String SHORTER_VERB_MSG = "Use a shorter verb?";
  /**
   * Shared by `ifYouHaveItAdjective`, `theFactThat` and `makeAdj`.
   */
  private static final String SHORTER_EXPRESSION_MSG = "Use a shorter expression?";
  /**
   * Set on both alternatives of `redundantOf` through a single trailing `.message` call.
   */
  private static final String REDUNDANT_OF_MSG = "Consider removing 'of' to be more concise";

  private static final NodePattern npModifyingClause =
    NodePattern.N.withDependent("csubj|acl.*",
                                NodePattern.N.afterHead()
                                  .and(CommonPatterns.closestDepToHead)
                                  // means it's not an appositive clause
                                  .andNot(CommonPatterns.phraseStartsWithPunct(PUNCT)))
      .trace("NP-modifying clause");

  /**
   * Builds an immutable list of three rules. Each rule gets an id, a title, an HTML description,
   * an optional reference (null for the first), a supplier of its pattern, and examples given as a
   * flagged/corrected pair. The pattern suppliers are method references or lambdas, so the pattern
   * trees are built only when the rule asks for them. `styleFlavor`, `honorCrazyParses` and
   * `coveringLTRules` only configure the rule objects and take no part in matching.
   */
  static List<Rule.PatternRule> rules() {
    return List.of(new Rule.PatternRule("Style.REDUNDANT_OF",
                                        "Avoid “of” when redundant",
                                        "There are many situations where the preposition <i>of</i> can be removed without changing the meaning of the phrase.",
                                            null,
                                            Wordiness::redundantOf,
                                            new Example("I’ve heard his office is <b>inside of</b> that building.", "I’ve heard his office is <b>inside</b> that building."),
                                            new Example("She is partially responsible for <b>all of the</b> wonderful things.", "She is partially responsible for <b>all the</b> wonderful things."))
      .styleFlavor(StyleFlavor.Readability)
      .coveringLTRules("OUTSIDE_OF", "SOME_OF_THE", "ALL_OF_THE"),

    new Rule.PatternRule("Style.REDUCIBLE_RELATIVE_CLAUSE",
                         "Shorten relative clauses",
                         """
                           You can often remove relative clauses starting with <i>that is</i>, <i>who were</i>, or similar expressions
                           without changing the meaning of the sentence.
                           This only applies to restrictive (defining) relative clauses
                           where the predicate is a verb in the continuous form, in the passive voice, or a prepositional phrase.
                           """,
                         "https://centralschool.ie/english-grammar/reduced-relative-clauses/",
                         Wordiness::reduceRelativeClause,
                      new Example("The man <b>who is</b> driving the Fiat is my uncle.", "The <b>man driving</b> the Fiat is my uncle."))
      .styleFlavor(StyleFlavor.Readability)
      .honorCrazyParses(),

      new Rule.PatternRule("Style.WORDINESS",
                           "Avoid wordiness",
                           """
                             Make your text more concise.
                             Replace wordy expressions with shorter and clearer alternatives.
                             Remove words that don’t contribute to the meaning of the sentence.
                           """,
                           "https://advice.writing.utoronto.ca/revising/wordiness/",
                           () -> NodePattern.or(wordyExpressions(), unnecessaryIntensifiers()),
                           new Example("The stress caused a chain reaction of political <b>nature</b>.", "The stress caused a chain <b>political reaction</b>."),
                           new Example("<b>Members of the student body</b> arrived.", "<b>Students</b> arrived."),
                           new Example("<b>As to whether or not</b> this will happen remains unclear.", "<b>Whether</b> this will happen remains unclear."),
                           new Example("This book is <b>a good one</b>.", "This book is <b>good</b>."))
        .styleFlavor(StyleFlavor.Readability)
        .honorCrazyParses()
        .coveringLTRules("WHETHER", "EVERY_NOW_AND_THEN", "IN_ORDER_TO", "DUE_TO_THE_FACT", "HAVE_A_TENDENCY", "BE_A_X_ONE", "BY_MEANS_OF", "BASIS_ON_A",
                         "FOR_THE_PURPOSE_OF", "HAVE_THE_ABILITY_TO", "EACH_AND_EVERY_NOUN", "WITH_THE_EXCEPTION_OF", "BECAUSE",
                         "DESPITE_THE_FACT", "AS_A_MATTER_OF_FACT", "ALONG_THE_LINES_OF", "IN_A_MANNER_OF_SPEAKING", "FIRST_OF_ALL",
                         "IN_A_X_MANNER"));
  }

  /**
   * Anchors on a relativizer "that"/"who" that sits between a noun and a finite "be" acting as the
   * copula or auxiliary of a restrictive relative clause. The fix deletes the relativizer together
   * with "be": in "The man who is driving", "who" and "is" are removed to give "The man driving".
   * When the token two places after the relativizer is a contracted negation, the relativizer
   * through that token is replaced by "not" instead. Many exclusions keep the rule away from
   * clefts, existential sentences, coordinated predicates and ambiguous hosts.
   */
  private static NodePattern reduceRelativeClause() {
    // A root noun with no preposition attached. It is excluded as the host noun below, so a bare
    // noun-phrase fragment is never reduced.
    NodePattern rootNP =
      NodePattern.ROOT.pos("NN.*").andNot(clause).noDependents("case"); // no preposition

    // Catches a node inside the phrase of a subject whose verb has an expletive dependent ("there
    // is a man who is ..."). Reducing there would produce an unnatural "there is a man ..."
    // reading, so these clauses are skipped.
    NodePattern possiblyNonRestrictiveWithoutComma =
      NodePattern.N.inPhrase(NodePattern.N.withHead("nsubj", NodePattern.N.withDependent("expl"))); // there is man who ... -> there man ??

    // Detects cleft sentences: the relative clause hangs off a node whose subject phrase starts
    // with "it" followed by "is" or an apostrophe-s form, as in "it is the man that is in the
    // audience". Removing "that is" there would change the sentence structure.
    NodePattern itIsAThatIsB =
      NodePattern.N.withHead("acl:relcl", NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl",
                                                                      NodePattern.N.inFormSequence(0, "it", "['’`‘i]s")));
    // Only the literal forms "that" and "who" are matched, so relative clauses opened by other
    // pronouns never trigger this rule.
    NodePattern relativizer = NodePattern.N.form("that|who");
    // A conjunct predicate with its own auxiliary or copula that either has no subject or has a
    // relativizer dependent. It is used to reject relative clauses followed by such a coordinated
    // predicate, because deleting "who was" from the first half would strand the second half.
    NodePattern relclConj =
      NodePattern.N.withHeadRelation("conj")
        .withDependent("aux(:pass)?|cop")
        .andOr(NodePattern.N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl"),
               NodePattern.N.withDependent(".*", relativizer));

    // Predicate of the relative clause, and one of two shapes. The first is a past or present
    // participle with a non-negated complement, plus either a dependent after it or a
    // some/any/every/no head. It must not be "going" with an xcomp, be coordinated, or be one of
    // several forms that read as finite verbs. The second is a noun introduced by one of the
    // listed prepositions (or "out of"). Here "in"/"at" phrases naming a physical or named place
    // are dropped, and so are clefts. Both shapes also require no second auxiliary after "Be" and
    // no existential subject.
    NodePattern relcl =
      NodePattern.N.withHeadRelation("acl:relcl")
        .andOr(
            NodePattern.N.pos("VB[NG]")
              .withDependent("advmod|i?obj|obl.*|nmod|advcl|xcomp", NodePattern.not(EnglishTreePatterns.negation))
              .andOr(NodePattern.N.withDependent(".*", NodePattern.N.afterHead()), // 'the man he runs' = 'the man running'
                     NodePattern.N.withHead(EnglishTreePatterns.someAnyEveryNoX)) // 'do you know anything he says' = "... what he says"
                .noDependents("conj")
                .andNot(NodePattern.N.form("going").withDependent("xcomp"))  // the man who is going to sleep
                .andNot(possiblySkipUp("acl:relcl", NodePattern.N.withNextSibling(relclConj))) // the guy who was late and forgot his keys
                .noForm("set") // the time set aside
                .noForm("raced|caught"),

            NodePattern.N.pos("NN.*")
              .withDependent("case", NodePattern.N.beforeHead().markAs("Prep"))
              .andOr(
                markedNodeMatches("Prep", or(NodePattern.N.form("beside|without|about|before|of|in|at"),
                                             NodePattern.N.inFormSequence(0, "out", "of"))),
                NodePattern.N.withHead(EnglishTreePatterns.someAnyEveryNoX)
              )
              .noDependents("advcl.*|obl")
              .andNot(markedNodeMatches("Prep", NodePattern.N.form("in|at")) // may be adverb of place
                        .andOr(Semantics.physicalPlace, // might be the place which people occupy, e.g "the guy who is in the audience"
                               namedITPlace))
              .andNot(itIsAThatIsB)  // it is the man that is in the audience
        )
        .noDependents("cop|aux|aux:pass", NodePattern.N.after("Be"))              // a relative clause has only one auxiliary verb
        .andNot(possiblyNonRestrictiveWithoutComma)                               // there is man who ... -> there man ??
        .andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("nmod").alreadyMarkedAs("Prev"))); // a conj of clauses

    // Requires the relativizer to sit directly after a common noun (marked "NP") that is not a
    // root fragment, not "one" and has no demonstrative determiner. It must also sit directly
    // before a VBZ or VBD form of "be" (marked "Be") that precedes its head and attaches as copula
    // or auxiliary to the relative-clause predicate (marked "RelCl"). The two `andNot` clauses on
    // "Be" reject parses where the following participle or finite verb shows the clause is not a
    // reducible relative.
    return relativizer
      .directlyAfter(NodePattern.N.pos("NN.*")
                       .markAs("NP")
                       .andNot(rootNP)
                       .noForm("one")
                       .noDependents("det", demonstratives))
      .directlyBefore(NodePattern.N.lemma("be").pos("VB[ZD]").beforeHead().markAs("Be") // is/are/was/were and not been/being
                        .withHead("cop|aux|aux:pass", relcl.markAs("RelCl"))
                        .andNot(NodePattern.N.form(".s").withHead(NodePattern.N.pos("VBN").withDependent("obj"))) // the man that was followed me
                        .andNot(NodePattern.N.pos("VBD").withHead(NodePattern.N.inPhrase(addAuxVerbs(NodePattern.N.pos("VBP")))))) // the fact that was followed
      .andNot(NodePattern.N.inFormSequence(1, "fact", "that")) // the fact that is enough
      .and((node, match) -> {
        // Collects the nouns the relative clause could grammatically modify. The reduced form is
        // kept only if that attachment is unambiguous.
        List<Node> hosts = findRelativeClauseHostCandidates(node, match.getMarkedNode("RelCl"));
        Node np = match.getMarkedNode("NP");
        // Yields no match (null) when there are no candidates, or when any candidate is neither
        // the marked noun nor, for a coordinated noun, its conj head. Every possible host must
        // therefore be the noun the relativizer follows; any other candidate means the reduced
        // participle could be read as modifying a different noun.
        return hosts.isEmpty() || !hosts.stream().allMatch(n -> n == np || n == np.head() && np.hasHeadRelation("conj")) ? null : match;
      })
      .andNot(SubjectVerbAgreement.errorPattern) // skip cases like: the methods(NP) that was overridden(Be) ...
      .and(custom((node, match) -> {
        // The message is assembled here because the pattern needs the text of both the anchor and
        // the marked "be".
        Node be = match.getMarkedNode("Be");
        // Contracted forms such as "'s" start with an apostrophe and join the relativizer with no
        // space, so "that's" is shown as written rather than as "that 's".
        String infix = startsWithApostrophe.matches(be) ? "" : " ";
        return match.withMessage("The phrase '" + node.presentableText() + infix + be.presentableText() + "' seems unnecessary");
      }))
      .andOr(NodePattern.N.withNeighbor(2, contractedNot)
               .correct(NodeCorrector.replaceNodes(anchor(), neighbor(2), "not")),
             NodePattern.N.correct(NodeCorrector.removeNodes(anchor(), neighbor(1))));
  }

  /**
   * Two alternatives share one message. First, "inside of"/"outside of" loses its "of" when
   * "inside"/"outside" has one of the listed clausal or modifier relations, and is not right after
   * quotation marks. Second, "all of the"/"some of the" before a plural or possibly uncountable
   * noun (not "time") that depends on "all"/"some" through nmod. "all of the things" becomes "all
   * the things" (only "of" removed), while "some of the days" becomes "some days" ("of the"
   * removed). `reportEverythingTouched` highlights every node the match visited instead of only
   * the anchor.
   */
  private static NodePattern redundantOf() {
    // Matches DT, NN or NNS tags, so proper nouns and personal pronouns fall outside it. It feeds
    // the exclusions for "outside of" that apply when the variant parameter is empty or "US".
    NodePattern demonstrativePronounOrNonProperNoun = NodePattern.N.pos("DT|NNS?");
    return or(
      // outside of it is the rain; inside of the systems; inside of them is the system; it's beside of the table
      NodePattern.N.inFormSequence(0, "inside|outside", "of")
        .withHeadRelation("advmod|case|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|clausal_comp")
        .andNot(NodePattern.N.directlyAfter(quotations)) // not right after quotation marks
        .andNot(NodePattern.N.form("outside").andOr(NodePattern.N.withHead("case",
                                         NodePattern.N.withDependent("cc",
                                           NodePattern.N.form("but").withPrevSibling(CommonPatterns.comma))),                 // outside of but the
                                    VARIANT.withValue("|US").andOr(
                                                    NodePattern.N.withHead("advmod", not(imperativeVB)).withDependent("obl|nmod", demonstrativePronounOrNonProperNoun),
                                                    NodePattern.N.withHead("case",
                                                                           or(demonstrativePronounOrNonProperNoun.withHeadRelation("obl"),
                                                                              NodePattern.N.withHead("nmod",                                            // the rain outside of my house
                                                                                                     NodePattern.N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")
                                                                                                       .pos("NNS?"))))))
      )
       .reportEverythingTouched()
       .correct(NodeCorrector.replace(neighbor(1), "")),

      // all of the ..., some of the ...
      NodePattern.N.inFormSequence(0, "some|all", "of", "the")
        .reportEverythingTouched()
        .markAs("Det")
        .withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")
        .withNeighbor(2, // 'the' like 'some of the new opportunities', not 'the time' or proper names
                      NodePattern.N.withHead("det", or(NodePattern.N.pos("NNS"), possiblyUncountableForm).noLemma("time")
                        .withHead("nmod", NodePattern.N.alreadyMarkedAs("Det")).markAs("Noun")))
        .andOr(NodePattern.N.form("all").correct(NodeCorrector.replace(neighbor(1), "")), // 'the' stays after 'all'
               NodePattern.N.form("some")
                 .withNeighbor(3, NodePattern.N.alreadyMarkedAs("Noun").noDependents("acl.*") // 'acl:relcl' and free relative clauses seem ok for 'some'
                                  .andNot(NodePattern.N.directlyBefore(skipForward(CommonPatterns.comma, NodePattern.N.form("that"))))) // ... , on some days that are longer ...
                 .correct(NodeCorrector.replaceNodes(neighbor(1), neighbor(2), ""))) // 'some of the' -> 'some'
    )
    .message(REDUNDANT_OF_MSG);
  }

  /**
   * Flags "absolutely" when it modifies one of the listed adjectives ("absolutely necessary"), and
   * removes the adverb itself by replacing the anchor with an empty string. Clauses headed by "if"
   * or "unless" are left alone. `$_` in the message is a placeholder filled from the match.
   */
  private static NodePattern unnecessaryIntensifiers() {
    return adverbRel("absolutely", NodePattern.N.form("essential|certain|guaranteed|sure|necessary")) // absolutely necessary
      .withHead(NodePattern.N.noDependents("mark", NodePattern.N.form("if|unless")))                // not in 'if'/'unless' clauses
      .correct(NodeCorrector.replace(""))
      .message("An adverb '$_' is unnecessary and can be removed from the sentence");
  }


  /**
   * Builds each wordy-phrase detector as a local pattern and returns them, with helper-method
   * patterns and inline phrase patterns, as one `NodePattern.or`. Each alternative carries its own
   * corrector and message, so branches do not depend on one another; they share only the constant
   * messages and `suggestCan`.
   */
  private static NodePattern wordyExpressions() {
    // Anchors on "available" in "available to be". It then looks back, optionally skipping a
    // negation (marked "Not"), for a present or past finite "be" (marked "FirstBe"). The span from
    // that "be" through "to" is replaced and the final "be" is kept. So "is available to be used"
    // becomes "can be used", and "is not available to be used" becomes "cannot be used" or a
    // contracted variant.
    NodePattern availableToUse = NodePattern.N.inFormSequence(0, "available", "to", "be")
      .and(CommonPatterns.afterSkipping(negation.markAs("Not"), NodePattern.N.lemma("be").pos("VB[PDZ]").markAs("FirstBe")))
      .and((node, match) -> {
        // The finite "be" found by the look-back above. Its tense and contraction decide between
        // "can" and "could" forms.
        Node be = match.getMarkedNode("FirstBe");
        // The third argument is false because negation here can only come from a marked "not"-type
        // node, never from a "no" determiner.
        List<String> replacements = suggestCan(be, match.findMarkedNode("Not"), false);
        // A contracted "be" ("it's") is glued to the previous word, so each replacement gets a
        // leading space to keep "it can" from fusing into one token.
        String space = startsWithApostrophe.matches(be) ? " " : "";
        // The replacements are supplied lazily through a supplier, each with the optional space
        // prepended.
        return match.withCorrector(NodeCorrector.replaceNodes(be, node.neighbor(1),
                                                              () -> replacements.stream().map(s -> space + s).toList()));
      })
      .message("The phrase 'available to be' may be too wordy");

    // Anchors on "have"/"has" (index 2) in "if you/they/he/she/we have it", inside an adverbial
    // clause, with an adjective two tokens later serving as the xcomp of "have". It removes the
    // subject, "have" and "it": "if you have it ready" becomes "if ready".
    NodePattern ifYouHaveItAdjective = NodePattern.N.inFormSequence(2, "if", "they|you|s?he|we", "have|has", "it")
      .withHead("advcl", clause).markAs("Have")
      .withNeighbor(2, NodePattern.N.pos("JJ").withHead("xcomp", NodePattern.N.alreadyMarkedAs("Have")))
      .message(SHORTER_EXPRESSION_MSG)
      .correct(NodeCorrector.removeNodes(neighbor(-1), neighbor(1)));

    // A noun such as "reaction" or "plan" with an "of"-phrase headed by a vague noun ("nature",
    // "kind", "type", ...) that carries an adjective. The vague noun is reported with its own
    // message. The fix moves the adjective before the main noun: in "a chain reaction of political
    // nature", "of political nature" is removed and "political " is inserted before "reaction".
    NodePattern actOfNature = NodePattern.N.lemma("act|action|activity|operation|plan|reaction|response|deed|move").markAs("NOUN")
      .withDependent("nmod",
                     NodePattern.N.form("nature|character|essence|quality|type|sort|description|aspect|kind|tone|caliber").markAs("RedNoun").includeIntoReport().message("The word '$_' is redundant")
                       .withDependent("case", NodePattern.N.form("of").markAs("RedOf"))
                       .withDependent("amod", NodePattern.N.pos("JJ").markAs("ADJ")))
      .and((node, match) -> {
        // The main noun, before which the adjective phrase will be inserted.
        Node noun = match.getMarkedNode("NOUN");
        // `phraseText` keeps any modifiers of the adjective, so the whole adjective phrase is
        // moved.
        String adjText = match.getMarkedNode("ADJ").phraseText();
        // Deleting from "of" through the vague noun also removes the adjective, which sits between
        // them; the insert puts the adjective back before the main noun.
        NodeCorrector corrector =
          NodeCorrector.replaceNodes(match.getMarkedNode("RedOf"), match.getMarkedNode("RedNoun"), "")
            .join(NodeCorrector.insertBefore(noun, adjText + " "));
        // Inserting a word before the noun can change which article fits (for example "a" versus
        // "an" before a vowel sound), so `fixArticle` adds an article correction based on the
        // inserted text.
        return match.withCorrector(corrector.join(fixArticle(noun, adjText)));
      });

    // Anchors on the adjective in "on a/an ADJ basis" or "in a/an ADJ manner/way" (the article is
    // marked "Det") and turns the phrase into an adverb. "daily" and "annual" have fixed
    // alternatives. The "-ly" frequency words offer themselves or "every X". Other adjectives are
    // changed to adverbs only when the result is tagged RB and passes the spellchecker. The
    // optional tail handles "basis" phrases directly after an object noun that has nothing before
    // it: in "check logs on a daily basis" it inserts "daily " before "logs" and removes "on a
    // daily basis".
    NodePattern replaceWithAdverb =
      NodePattern.N.pos("JJ").markAs("Adj")
        .andOr(NodePattern.N.inFormSequence(2, "on", "an?", ".+", "basis"),
               NodePattern.N.inFormSequence(2, "in", "an?", ".+", "manner|way"))
        .reportEverythingTouched()
        .andNot(NodePattern.N.form("expected").withHead(NodePattern.N.afterHead())
          .trace("in an expected manner, not expectedly"))
        .andNot(NodePattern.N.form("cohesive").withHead(NodePattern.N.afterHead().withHead(NodePattern.N.withDependent("aux:pass")))
          .trace("cohesively on passive"))
        .andNot(NodePattern.N.withNeighbor(-3, NodePattern.N.form(".+ly").withHeadRelation("advmod")))
        .directlyAfter(NodePattern.N.markAs("Det"))
        .andNot(capitalizedMiddle)
        .withHead("amod", NodePattern.N.andOr(NodePattern.N.form("basis").withHead(clause.markAs("NounHead"))
                                  .message("The phrase 'on $Det $Adj $_' may be too wordy"),
                                NodePattern.N.form("manner|way").withHead(verbalClause.noDependents("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|clausal_comp").markAs("NounHead"))
                                  .message("The phrase 'in $Det $Adj $_' may be too wordy")))
        .andOr(NodePattern.N.form("daily")
          .correct(NodeCorrector.replaceNodes(neighbor(-2), neighbor(1), "daily", "every day")),
               NodePattern.N.form("annual")
                 .correct(NodeCorrector.replaceNodes(neighbor(-2), neighbor(1), "annually", "every year")),
               NodePattern.N.form("nightly|weekly|monthly|quarterly|yearly|hourly")
                 .and((node, match) -> {
                   // Drops "ly" to name the unit: "weekly" gives "every week", "hourly" gives
                   // "every hour", "yearly" gives "every year".
                   String everyX = "every " + node.form().replace("ly", "");
                   // Two alternative fixes for the span from the preposition through the noun: the
                   // adjective alone ("on a weekly basis" becomes "weekly") or the "every X" form.
                   return match.withCorrectors(List.of(
                     NodeCorrector.replaceNodes(node.neighbor(-2), node.neighbor(1), node.form()),
                     NodeCorrector.replaceNodes(node.neighbor(-2), node.neighbor(1), everyX)));
                 }),
               NodePattern.N.noPotentialPos("VBG")
                 .noForm("competitive|conditional|ordinary|particular|certain|specific|right|simple|traditional|tricky|modern|reasonable") // calculated with an ordinary way
                 .andNot(NodePattern.N.form("experimental") // test group experimentally evaluated on passive
                           .and(markedNodeMatches("NounHead", NodePattern.N.withDependent("aux:pass"))))
                 .andNot(NodePattern.N.inFormSequence(0, "good|bad", "way")
                           .and(markedNodeMatches("NounHead", NodePattern.N.lemma("show|see|change|think"))))
                 .and((node, match) -> {
                   // Derives a candidate adverb from the adjective form. The candidate must pass
                   // both checks below, or the branch yields no match.
                   String adv = AdverbAdjectiveConfusion.adjToAdv(node.form());
                   // The tagger must see the candidate as an adverb. Otherwise the derived word
                   // may exist only with another part of speech, and the branch fails by returning
                   // null.
                   if (!node.tree().treeSupport().tagToken(adv).hasPos("RB")) return null;
                   // The candidate must also be a known word. When it is, the whole "in a ADJ
                   // manner" span, from the preposition through the noun, is replaced by it.
                   if (node.tree().treeSupport().isAcceptedBySpellchecker(adv)) {
                     return match.withCorrector(NodeCorrector.replaceNodes(node.neighbor(-2), node.neighbor(1), adv));
                   }
                   return null;
                 }))
        .andOptionally(NodePattern.N.withHead(NodePattern.N.form("basis"))
          .withNeighbor(-3, NodePattern.N.pos("NN.*")
            .withHeadRelation("obj").noDependents(NodePattern.N.beforeHead())
            .markAs("Obj").includeIntoReport())
          .and((adj, match) ->
            match.withCorrector(
              NodeCorrector.insertBefore(match.getMarkedNode("Obj"), adj.form() + " ")
                .join(NodeCorrector.replaceNodes(adj.neighbor(-2), adj.neighbor(1), "")))));

    // Marks "End" (either "whether" or the "not" of a following "or not") and "Start" (the first
    // word of a preceding "the question as to", "as to", "the question" or "the question of", or
    // else "whether" itself). Start through End is replaced with "whether". The match is rejected
    // when both marks fell on "whether", because then nothing would shorten, and also when
    // "whether" opens an adverbial clause as its first child. Example: "As to whether or not" has
    // Start "As" and End "not", and the fix gives "whether".
    NodePattern whetherOrNot = NodePattern.N.form("whether")
      .andOr(NodePattern.N.directlyBefore(NodePattern.N.inFormSequence(0, "or", "not")).withNeighbor(2, NodePattern.N.markAs("End")),          // whether or not
             NodePattern.N.markAs("End"))                                                                                                     // whether only
      .andOr(NodePattern.N.directlyAfter(or(NodePattern.N.inFormSequence(3, "the", "question", "as", "to").withNeighbor(-3, NodePattern.N.markAs("Start")),        // the question as to
        NodePattern.N.inFormSequence(1, "as", "to").withNeighbor(-1, NodePattern.N.markAs("Start")),             // as to
        NodePattern.N.inFormSequence(1, "the", "question").withNeighbor(-1, NodePattern.N.markAs("Start")),      // the question
        NodePattern.N.inFormSequence(2, "the", "question", "of").withNeighbor(-2, NodePattern.N.markAs("Start")) // the question of
      )), NodePattern.N.markAs("Start"))                                                                                                         // there is no preceding start
      .andNot(NodePattern.N.alreadyMarkedAs("Start").alreadyMarkedAs("End"))                                                                     // if nothing changed
      .andNot(firstChildPhrase.withHead("mark", NodePattern.N.withHeadRelation("advcl")))                                                        // 'whether' starting an adverbial clause
      .correct(NodeCorrector.replaceNodes(marked("Start"), marked("End"), "whether"))
      .message(WHETHER_MSG);

    // Matches "body" directly after "student" (marked "Student"). With "members of" attached,
    // "member(s)" is rewritten by regex to "student(s)" and everything from the next word through
    // "body" is removed, so "Members of the student body" becomes "Students". Otherwise, unless
    // the head is "president", "student body" becomes "students" and the words agreeing with it
    // are made plural. The final exclusion skips parses where "body" sits between quotation marks.
    NodePattern studentBody = NodePattern.N.form("body")
      .directlyAfter(NodePattern.N.form("student").markAs("Student"))
      .message(STUDENT_BODY_MSG)
      .andOr(NodePattern.N.withDependent("case", NodePattern.N.form("of").beforeHead())
               .withHead("nmod", NodePattern.N.form("members?").markAs("Member"))
               .correct(NodeCorrector.regexReplace(marked("Member"), "member(s?)", "student$1")
                          .join(NodeCorrector.removeNodes(neighbor("Member", 1), anchor()))), // members of the student body -> students
             NodePattern.N.withHead(NodePattern.N.noForm("president"))
               .and((body, match) -> {
                 // in 'part of the student body' and the like, the agreement is with the quantity noun
                 Node main = NodePattern.N.withHead("nmod", NodePattern.N.lemma("part|half|third|quarter|most|rest|majority|minority"))
                   .matches(body)
                   ? Objects.requireNonNull(body.head())
                   : body;
                 // `AgreementSet` finds the words whose number depends on the chosen noun and
                 // returns correctors that make them plural. Only the left side of its result, the
                 // list of correctors, is used.
                 List<NodeCorrector> toPlural =
                   new AgreementSet(main, Number.plural).changeNumber(Set.of(main)).getLeft();
                 // Built once and joined onto every agreement corrector, so each offered fix both
                 // pluralises the agreeing words and replaces "student body".
                 NodeCorrector toStudents =
                   NodeCorrector.replaceNodes(match.getMarkedNode("Student"), body, "students");
                 // If nothing needs to agree (no verb or determiner depends on the noun's number),
                 // the plain "students" replacement is offered alone.
                 if (toPlural.isEmpty()) {
                   return match.withCorrector(toStudents);
                 }
                 return match.withCorrectors(toPlural.stream().map(c -> c.join(toStudents)).toList());
               }))
    // result of some parsing errors
    .andNot(NodePattern.N.directlyBefore(quotations).withNeighbor(-2, quotations));

    // due to the fact that the storm caused great damages -> because the storm caused great damages
    NodePattern theFactThatSequence = NodePattern.N.inFormSequence(1, "the", "fact", "that");
    // Needs "fact" to have an acl clause with its own subject, then chooses one rewrite by the
    // words before it; the anchor is "fact". "owing/due to", "in light of" and "by reason of the
    // fact that" go through `replaceFactWithBecauseSince` with the offset to their first word.
    // "despite" and "in spite of" versions become "although", "even though" or "though". "in view
    // of the fact that" keeps "that", since its replacement ends at "fact": "in view of the fact
    // that it rained" becomes "given that it rained".
    NodePattern theFactThat =
      NodePattern.N.withDependent(
                    "acl",
                    NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?"))
        .andOr(
          NodePattern.N.inFormSequence(3, "owing|due", "to", "the", "fact", "that")
            .and(replaceFactWithBecauseSince(-3)),
          NodePattern.N.inFormSequence(4, "in", "light", "of", "the", "fact", "that")
            .and(replaceFactWithBecauseSince(-4)),
          NodePattern.N.inFormSequence(4, "by", "reason", "of", "the", "fact", "that")
            .and(replaceFactWithBecauseSince(-4)),
          // despite the fact that the storm caused great damages
          NodePattern.N.inFormSequence(2, "despite", "the", "fact", "that")
            .correct(NodeCorrector.replaceNodes(neighbor(-2), neighbor(1), "although", "even though", "though")),
          // in spite of the fact that the storm caused great damages
          NodePattern.N.inFormSequence(4, "in", "spite", "of", "the", "fact", "that")
            .correct(NodeCorrector.replaceNodes(neighbor(-4), neighbor(1), "although", "even though", "though")),
          // in view of the fact that the storm caused great damages
          NodePattern.N.inFormSequence(4, "in", "view", "of", "the", "fact", "that")
            .correct(NodeCorrector.replaceNodes(neighbor(-4), anchor(), "given", "considering"))
        )
        .message(SHORTER_EXPRESSION_MSG);

    // Matches "prior to" only where "prior" marks a gerund adverbial clause, and replaces both
    // words with "before": "prior to leaving" becomes "leaving" preceded by "before".
    NodePattern priorTo = NodePattern.N.inFormSequence(0, "prior", "to")
      .withHead("mark", NodePattern.N.pos("VBG").withHeadRelation("advcl"))
      .correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "before"))
      .message("The phrase 'prior to' may be too wordy");

    // Adjectives that normally appear only before a noun, plus "default". Dropping "something" in
    // front of them would leave an awkward predicate, so they are excluded from the adjective
    // branch below.
    NodePattern unlikelyPredicativeAdj = NodePattern.or(Semantics.attributiveOnlyAdj, NodePattern.N.form("default"));
    // Targets "someone/somebody/something" used as a predicate with its copula directly before it,
    // and a subject without an indefinite article ("something is an answer" is excluded).
    // "someone/somebody" is also skipped when the subject is "it". One branch removes a following
    // relative clause: "He is someone who is kind" has "someone who is" removed, leaving "He is
    // kind"; without a "be" in the clause, the copula through the relativizer is removed instead.
    // The other branch drops the pronoun before a post-modifying adjective: "It is something
    // important" becomes "It is important".
    NodePattern isSomebodyWho =
      NodePattern.N.form("some(one|body|thing)")
        .markAs("SomeX")
        .withDependent("cop", NodePattern.N.directlyBeforeHead())
        .noDependents("appos", NodePattern.N.sameWordAs("SomeX"))
        .and(skipUp("xcomp", NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?",
                                                         NodePattern.N.noDependents("det", NodePattern.N.form("an?")).markAs("Subj")))) // something is advised vs. something is an answer
        .andNot(NodePattern.N.form("some(one|body)")
                  .and(markedNodeMatches("Subj", NodePattern.N.form("it")) // something is unavoidable that .. (vs. Somebody is thankful that ...)
                   ))
        .andOr(
          NodePattern.N.withDependent(
            "acl:relcl",
            NodePattern.N.withDependent(
              "nsubj",
              or(
                NodePattern.N.pos("WP"),
                NodePattern.N.form("that")
              ).directlyAfter("SomeX")
            ).andOr(
              NodePattern.N.withDependent(
                "cop|aux|aux:pass",
                NodePattern.N.lemma("be")
                  .noForm("be")
                  .markAs("Be")
              ).andNot(
                NodePattern.N.withDependent("aux", NodePattern.N.lemma("have"))
                  .andNot(CommonPatterns.severalDependents("aux"))  // every object that must have been present
              ).and(
                custom((node, match) -> {
                  // The "be" inside the relative clause, marked in the branch above; it ends the
                  // span to delete.
                  Node be = match.getMarkedNode("Be");
                  // Start of the deletion; the copula before it stays.
                  Node someX = match.getMarkedNode("SomeX");
                  // Removes the pronoun, the relativizer and "be" in one span so that the relative
                  // clause's predicate joins the outer copula.
                  return match.withCorrector(NodeCorrector.replaceNodes(someX, be, ""));
                })),
              markedNodeMatches("SomeX", custom((node, match) -> {
                // Without a "be" in the relative clause, the span starts at the pronoun's first
                // copula or auxiliary. `getFirst` assumes one exists, which the
                // `withDependent("cop", ...)` condition earlier guarantees.
                Node firstCopAux = node.findDependents("cop|aux|aux:pass").getFirst();
                // `node.neighbor(1)` is the relativizer, which the nsubj condition requires to sit
                // directly after the pronoun; so the copula, pronoun and relativizer are deleted
                // together.
                return match.withCorrector(NodeCorrector.replaceNodes(firstCopAux, node.neighbor(1), ""));
              })).andNot(
                NodePattern.N.pos("VBZ").and(markedNodeMatches("Subj", NodePattern.N.form("you|I")))  // something you like vs. something others like
              ))
            .message("Consider removing an unnecessary relative clause")
          ),
        NodePattern.N.withDependent("amod", NodePattern.N.markAs("Adj")
          .noForm("else").andNot(unlikelyPredicativeAdj)
          .afterHead())
          .noDependents("acl(:relcl)?", NodePattern.N.after("Adj")) // more reliable idea that I can use
          .correct(NodeCorrector.replace(""))
          .message("The word '$_' seems unnecessary")
    );

    // Several alternatives are inline here. Examples: "for the purpose of" drops words, or becomes
    // "to" plus a base verb before a gerund; "(with)in (close) proximity (to)" becomes "near/close
    // to"; "in order to" becomes "to" except after "to" or before certain verbs. Others: "every
    // now and then" loses "every" or becomes "sometimes"; "seem to be ADJ" loses "to be"; "in the
    // near future" becomes "soon", or "anytime soon" in a negative clause; "a good one" loses "a"
    // and "one"; "first of all" becomes "mainly", "first," or "first" depending on what follows.
    return NodePattern.or(
      availableToUse,
      ifYouHaveItAdjective,
      actOfNature,
      studentBody,
      whetherOrNot,
      theFactThat,
      priorTo,
      isSomebodyWho,
      replaceWithAdverb,
      haveAbstractNoun(),
      giveAbstractNounTo(),
      forNounOf(),
      makeAdj(),

      NodePattern.N.inFormSequence(2, "for", "the", "purposes?", "of")
        .andOptionally(NodePattern.N.withDependent("acl", NodePattern.N.pos("VBG").markAs("Gerund"))
                         .correct(NodeCorrector.replaceNodes(neighbor(-2), neighbor(1), "to ")
                                    .join(NodeCorrector.inflect(marked("Gerund"), "VBG", "VB"))))
        .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.neighbor(1), ""))
        .message("The phrase 'for the $_ of' may be too wordy"),
      // it is in close proximity to the river -> it is close to the river
      NodePattern.N.form("proximity")
        .withDependent("case", NodePattern.N.form("(with)?in").markAs("In"))
        .andOr(lastChildPhrase.noDependents(NodePattern.N.afterHead())
                 .correct(NodeCorrector.replaceNodes(marked("In"), anchor(), "nearby", "near", "close"))
                 .message("The phrase '$In proximity' may be too wordy"),
               NodePattern.N.directlyBefore(NodePattern.N.form("to|with").markAs("Prep").withHeadRelation("case"))
                 .andOr(NodePattern.N.noDependents("amod|compound")
                          .correct(NodeCorrector.replaceNodes(marked("In"), marked("Prep"), "close to", "near"))
                          .message("The phrase '$In proximity $Prep' may be too wordy"),
                        NodePattern.N.withDependent("amod", NodePattern.N.form("close"))
                          .correct(NodeCorrector.replace(marked("In"), "")
                          .join(NodeCorrector.replaceNodes(anchor(), marked("Prep"), "to")))
                          .correct(NodeCorrector.replaceNodes(marked("In"), marked("Prep"), "near"))
                          .message("The phrase '$In close proximity $Prep' may be too wordy"))),
      NodePattern.N.inFormSequence(2, "along", "the", "lines", "of")
        .andOr(
          // along the lines of DNA -> like DNA
          NodePattern.N.withDependent("nmod")
            .correct(NodeCorrector.replaceNodes(neighbor(-2), neighbor(1), "like", "similar to")),
          NodePattern.N.withDependent("acl")
            .correct(NodeCorrector.replaceNodes(neighbor(-2), neighbor(1), "like", "such as"))
        )
        .message("The phrase 'along the lines of' may be too wordy"),
      NodePattern.N.inFormSequence(2, "as", "a", "matter", "of", "fact")
        .and((node, match) -> removeWithSurroundingPunctuation(node.neighbor(-2), node.neighbor(2), match))
        .message("The phrase 'as a matter of fact' may be too wordy"),
      NodePattern.N.inFormSequence(0, "any", "and", "all")
        .correct(replaceNodes(anchor(), neighbor(2), "any", "all"))
        .message("The phrase 'any and all' may be too wordy"),
      NodePattern.N.inFormSequence(0, "each", "and", "every").beforeHead()
        .correct(replaceNodes(anchor(), neighbor(2), "every", "each"))
        .message("The phrase 'each and every' may be too wordy"),
      NodePattern.N.inFormSequence(0, "in", "a", "manner", "of", "speaking")
        .and((node, match) -> removeWithSurroundingPunctuation(node, node.neighbor(4), match))
        .message("The phrase 'in a manner of speaking' may be too wordy"),
      NodePattern.N.inFormSequence(0, "every", "now", "and", "then")
        .correct(NodeCorrector.replace(""))
        .correct(NodeCorrector.replaceNodes(NodeMatch::anchor, neighbor(3), "sometimes", "occasionally", "sporadically"))
        .message("Consider removing 'every' or using a less wordy alternative"),
      NodePattern.N.inFormSequence(1, "every", "time", "when")
        .and(CommonPatterns.firstPhrase).withDependent("acl:relcl")
        .correct(NodeCorrector.replaceNodes(neighbor(-1), neighbor(1), "whenever"))
        .message("The phrase 'every time when' may be too wordy"),
      // “He seems [to be] more stubborn than I” -> "He seems more stubborn than I"
      NodePattern.N.inFormSequence(0, "to", "be").reportEverythingTouched()
        .directlyAfter(NodePattern.N.lemma("seem").markAs("Raising").includeIntoReport(ReportingKind.Hover))
        .withNeighbor(2, CommonPatterns.skipUp("advmod", // appeared more accessible than ... -> appeared more accessible
          NodePattern.N.noForm("more|none").pos("JJ.*").noPos("CD").withHead("xcomp", NodePattern.N.alreadyMarkedAs("Raising"))
        ).noPos("VBG")) // You would probably want to keep the continuous verb.
        .message("The phrase 'to be' seems redundant")
        .correct(NodeCorrector.removeNodes(anchor(), neighbor(1))),
      NodePattern.N.inFormSequence(0, "in", "order", "to").reportEverythingTouched()
        .andNot(NodePattern.N.withNeighbor(3, NodePattern.N.pos("VB")).withNeighbor(-1, withToMark.sameWordAs(4)))
        .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("to")))
        .andNot(NodePattern.N.withNeighbor(3, NodePattern.N.form("scale|date|go").noDependents(NodePattern.N.afterHead())))
        .message("The phrase 'in order to' may be wordy")
        .correct(NodeCorrector.removeNodes(anchor(), neighbor(1))),
      NodePattern.N.inFormSequence(1, "by", "means", "of").reportEverythingTouched()
        .message("The phrase 'by means of' may be wordy")
        .correct(NodeCorrector.removeNodes(anchor(), neighbor(1)))
        .andOr(NodePattern.N.withDependent("acl", NodePattern.N.markAs("Acl")).andOptionally(markedNodeMatches("Acl", NodePattern.N.form("using")).correct(NodeCorrector.removeNodes(neighbor(-1), neighbor(1)))),
               NodePattern.N.withDependent("nmod", not(CommonPatterns.capitalizedMiddle)).correct(replaceNodes(neighbor(-1), neighbor(1), "through", "with"))),
      NodePattern.N.inFormSequence(1, "by", "reason", "of").reportEverythingTouched()
        .withDependent("nmod", not(theFactThatSequence)) // handled by theFactThat
        .correct(NodeCorrector.replaceNodes(neighbor(-1), anchor(), "because"))
        .message("The phrase 'by reason of' may be wordy"),
      NodePattern.N.inFormSequence(1, "in", "view", "of").reportEverythingTouched()
        .withDependent("nmod", not(theFactThatSequence)) // handled by theFactThat
        .andOr(NodePattern.N.beforeHead()
                 .correct(NodeCorrector.replaceNodes(neighbor(-1), neighbor(1), "given", "considering")),
               NodePattern.N.correct(NodeCorrector.replaceNodes(neighbor(-1), neighbor(1), "because of", "due to")))
        .message("The phrase 'in view of' may be wordy"),
      NodePattern.N.inFormSequence(2, "with", "the", "exception", "of")
        .withDependent("nmod")
        .andOptionally(NodePattern.N.afterHead()
                         .correct(NodeCorrector.replaceNodes(neighbor(-2), neighbor(1), "except")))
        .correct(NodeCorrector.replaceNodes(neighbor(-2), neighbor(1), "except for"))
        .message("The phrase 'with the exception of' may be wordy"),
      NodePattern.N.inFormSequence(3, "in", "the", "near", "future")
        .andOr(
          CommonPatterns.firstPhrase.directlyBefore(CommonPatterns.comma.markAs("End")),
          NodePattern.N.markAs("End") // may be end of the phrase by itself
        ).andOr(
          NodePattern.N.inPhrase(clause.markAs("Clause")).markAs("Future")
            .and(markedNodeMatches("Clause", CommonPatterns.possiblySkipUp("ccomp", negativeClause.before("Future"))))
            .correct(NodeCorrector.replaceNodes(neighbor(-3), marked("End"), "anytime soon")),
          NodePattern.N.correct(NodeCorrector.replaceNodes(neighbor(-3), marked("End"), "soon"))
        )
        .message("The phrase 'in the near future' may be wordy"),
      // During the course of their acquaintance -> during their acquaintance
      NodePattern.N.inFormSequence(2, "during", "the", "course", "of")
        .withDependent("nmod", NodePattern.N.afterHead())
        .correct(NodeCorrector.replaceNodes(neighbor(-1), neighbor(1), ""))
        .message("The phrase 'during the course of' may be wordy"),
      NodePattern.N.inFormSequence(4, "at", "the", "top|bottom", "of", "it|them")
        .correct(NodeCorrector.replaceNodes(neighbor(-1), anchor(), ""))
        .message("The phrase 'of $_' seems redundant"),
      copAdjOne
        .withDependent("det", NodePattern.N.form("an?").markAs("An"))
        .andNot(npModifyingClause)
        .reportRangeTo("An")
        .correct(NodeCorrector.replace(marked("An"), "").join(NodeCorrector.replace("")))
        .message(ONE_MSG),
      
      // First of all, you must know English perfectly
      NodePattern.N.inFormSequence(0, "first", "of", "all")
        .noDependents("det|cop")
        .withNeighbor(2, NodePattern.N.afterHead())
        .andOr(NodePattern.N.directlyAfterHead()
                 .withNextSibling(NodePattern.N.withHeadRelation("i?obj|obl"))
                 .correct(NodeCorrector.replaceNodes(anchor(), neighbor(2), "mainly")),
               NodePattern.N.withNeighbor(3, NodePattern.N.pos("NNP?S"))
                 .correct(NodeCorrector.replaceNodes(anchor(), neighbor(2), "first,")),
               NodePattern.N.correct(replaceNodes(anchor(), neighbor(2), "first")))
                 .andNot(insideQuotes)
        .message("The phrase 'first of all' may be too wordy")
    );
  }


  /**
   * Matches "for" plus a noun that is a key of `MissingVerb.nounsToVerbs`, attached as obl to a
   * verb and followed directly by an "of"-phrase that is not a type-synonym compound. Each verb
   * mapped to the noun yields one fix that replaces "for NOUN of" with "to VERB", so "for NOUN of
   * the data" becomes "to VERB the data".
   */
  private static NodePattern forNounOf() {
    return NodePattern.N.form(MissingVerb.nounsToVerbs.keySet())
      .directlyAfter(NodePattern.N.form("for"))
      .withHead("obl", NodePattern.N.pos("V.*"))
      .markAs("Noun")
      .withDependent("nmod", NodePattern.N.withDependent("case", NodePattern.N.form("of").directlyAfter("Noun"))
        .andNot(possiblySkipDown("compound", typeSynonyms)))
      .and((noun, match) -> {
        // Loops over every verb in the map entry, adding one corrector per verb to the match; the
        // match is reassigned on each pass so the correctors accumulate.
        for (String verb : MissingVerb.nounsToVerbs.get(noun.lowForm())) {
          match = match.withCorrector(NodeCorrector.replaceNodes(noun.neighbor(-1), noun.neighbor(1), "to " + verb));
        }
        return match;
      })
      .message("Use a verb instead of '$_'?");
  }

  /**
   * Matches "make" plus an object (or an expletive right after it) and a comparative adjective
   * from the table, either "-er" or "more ADJ". The adjective is removed and "make" gets the
   * table's verb lemma: "make the text clearer" becomes "clarify the text", and "make it simpler"
   * becomes "simplify it". Coordinated adjectives, hyphenated compounds, adjectives with modifiers
   * before them other than "more", and marked subclauses (checked on both the adjective and
   * "make") block the match.
   */
  private static NodePattern makeAdj() {
    Map<String, String> map = new HashMap<>();
    map.put("broad", "broaden");
    map.put("clear", "clarify");
    map.put("complicated", "complicate");
    map.put("deep", "deepen");
    map.put("diverse", "diversify");
    map.put("intense", "intensify");
    map.put("short", "shorten");
    map.put("simple", "simplify");
    map.put("soft", "soften");
    map.put("weak", "weaken");
    map.put("wide", "widen");

    // A dependent clause that has a subordinating marker or a "where" adverb. When such a clause
    // is attached, rewording "make" would leave it without a clear attachment, so the pattern is
    // excluded.
    NodePattern withMarkedSubclause = NodePattern.N.withDependent("advcl|ccomp", NodePattern.or(NodePattern.N.withDependent("mark"),
                                                                                                NodePattern.N.withDependent("advmod", NodePattern.N.form("where")))).trace("withMarkedSubclause");
    return NodePattern.N.lemma("make").markAs("Make")
      .noDependents("parataxis")
      .andOr(NodePattern.N.withDependent("obj", NodePattern.N.markAs("Obj")),
             NodePattern.N.withDependent("expl", NodePattern.N.directlyAfterHead().markAs("Obj")))
      .withDependent("xcomp|advmod", NodePattern.N.lemma(map.keySet())
          .andOr(NodePattern.N.pos("JJR"),
                 NodePattern.N.pos("JJ").withDependent("amod|advmod", NodePattern.N.form("more").markAs("More")))
          .noDependents("conj")
          .andNot(withMarkedSubclause)
          .noDependents(NodePattern.N.beforeHead().noForm("more"))
          .andNot(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_NODE))  // make more simple-to-be sth sth
          .and(custom((adj, match) -> {
            // Carries the inflection that `changeVerbLemma` applies the new verb to.
            Node make = match.getMarkedNode("Make");
            // Present only for "more ADJ"; it decides whether one word or the two-word range is
            // deleted.
            Node more = match.findMarkedNode("More");
            // The lemma is read from the first JJ or JJR reading of the token, so "clearer" gives
            // "clear" and maps to "clarify". The parse-level lemma is not used for this lookup.
            Optional<String> adjLemma = StreamEx.of(adj.tokenReadings())
              .findFirst(r -> r.hasPos("JJR?"))
              .map(r -> r.lemma());
            // Either the object or the expletive right after "make", depending on the branch that
            // matched.
            Node obj = match.getMarkedNode("Obj");
            // For "make it clearer that ...", "it" only anticipates the ccomp clause and is
            // removed, giving "clarify that ..."; otherwise the corrector stays null and is
            // assumed to be ignored by `join`.
            NodeCorrector removeExpletive = obj.hasForm("it") && adj.hasDependent("ccomp")
              ? NodeCorrector.replace(obj, "")
              : null;
            // If no adjective reading is found or its lemma is not in the table, the branch yields
            // no match rather than offering a partial fix.
            if (adjLemma.isPresent() && map.containsKey(adjLemma.get())) {
              // A corrector that swaps the lemma of "make" for the table verb.
              NodeCorrector replaceMakeByTable = EnglishTreePatterns.changeVerbLemma(map.get(adjLemma.get())).corrector(make);

              // Deletes "more" through the adjective (or just the adjective), changes the verb
              // and, when needed, drops the expletive, all in one corrector.
              return match.withCorrector(
                (more != null
                  ? NodeCorrector.replaceNodes(more, adj, "")
                  : NodeCorrector.removeNode(adj))
                  .join(replaceMakeByTable)
                  .join(removeExpletive));
            }
            // Yields no match when the reading-level lemma is missing from the table, even though
            // the parse lemma matched `map.keySet()`.
            return null;
          }))
      )
      .andNot(withMarkedSubclause)
      .message(SHORTER_EXPRESSION_MSG);
  }

  /**
   * `startIndex` is the negative offset from the anchor "fact" to the phrase's first word, and the
   * span always ends at "that" (neighbor 1). At the sentence root, or when the phrase follows
   * "is", only "because" is offered: "The delay is due to the fact that it rained" becomes "The
   * delay is because it rained". Elsewhere "since" is always offered, and "because" is added first
   * when the anchor comes after its head.
   */
  private static NodePattern replaceFactWithBecauseSince(int startIndex) {
    NodePointer start = neighbor(startIndex);
    NodePointer end = neighbor(1);
    NodePattern afterIs = NodePattern.N.withNeighbor(startIndex, NodePattern.N.directlyAfter(NodePattern.N.form("is")));
    return or(
      or(
        NodePattern.ROOT,
        afterIs
      ).correct(NodeCorrector.replaceNodes(start, end, "because")),
      NodePattern.not(afterIs).andOptionally(
        NodePattern.N.afterHead().correct(NodeCorrector.replaceNodes(start, end, "because"))
      ).correct(NodeCorrector.replaceNodes(start, end, "since"))
    );
  }

  /**
   * Matches "has/have/had an/the/no option/ability to" with the anchor on the verb. After a "to"
   * marker, a base auxiliary other than "do", or a modal (searched up through conjuncts), "have
   * ... ability" becomes "be able", or "not be able" when the determiner is "no": "will have the
   * ability to swim" becomes "will be able to swim". Otherwise the finite verb, either a do/have
   * auxiliary with an optional negation or the anchor itself, and everything through "to" is
   * replaced with a "can" form: "She has the ability to swim" becomes "She can swim".
   */
  private static NodePattern haveOptionAbility() {
    return NodePattern.N.inFormSequence(0, "has|have|had", "an|the|no", "option|ability", "to").reportEverythingTouched()
      .andOr(or(withToMark, skipConjUp(NodePattern.N.withDependent("aux", or(baseAux.noLemma("do"),
                                                                             capitalized.potentialPos("MD")))))
        .andOr(NodePattern.N.withNeighbor(1, NodePattern.N.form("no"))
                 // have no ability
                 .correct(NodeCorrector.replaceNodes(anchor(), neighbor(2), "not be able")),
               NodePattern.N.correct(NodeCorrector.replaceNodes(anchor(), neighbor(2), "be able"))),
             or(NodePattern.N.withDependent("aux", NodePattern.N.lemma("do|have").markAs("Finite")).reportRangeTo("Finite").andOptionally(NodePattern.N.directlyAfter(negation.markAs("Negation"))),
                NodePattern.N.markAs("Finite"))
               .and((node, match) -> {
                 // Either a do/have auxiliary (so "does not have the ability to" is rewritten from
                 // "does") or the "have" anchor itself.
                 Node finite = match.getMarkedNode("Finite");
                 // Null unless a negation directly precedes "have"; `suggestCan` treats null as
                 // not negated.
                 Node not = match.findMarkedNode("Negation");
                 // "no" as determiner negates the phrase too ("has no ability to" should become
                 // "cannot"), so it is passed on as a separate negation flag.
                 boolean negatedByNo = node.neighbor(1).hasForm("no");
                 // The token just before the finite verb; it is checked for an adverb that would
                 // otherwise be deleted or left out of place.
                 Node prev = finite.prevNode();
                 // an adverb modifying the finite verb is moved after the replacement
                 boolean moveAdv = prev != null && prev.hasHeadRelation("advmod") && prev.head() == finite;
                 // Example: "She often has the ability to swim" has "often" as advmod of "has".
                 // The replacement starts at "often" and each suggestion becomes "can often",
                 // giving "She can often swim".
                 String suffix = moveAdv ? " " + prev.phraseText() : "";
                 // Starting at the adverb's phrase start keeps the whole adverb phrase inside the
                 // replaced range, so it is moved rather than duplicated.
                 Node replacementStart = moveAdv ? prev.phraseStart() : finite;
                 // Built once here, then decorated with the moved adverb inside the supplier.
                 List<String> replacements = suggestCan(finite, not, negatedByNo);
                 // Replaces from the finite verb (or moved adverb) through "to", which is
                 // neighbor(3) of the anchor "have".
                 return match.withCorrector(NodeCorrector.replaceNodes(replacementStart, node.neighbor(3),
                                                                       () -> replacements.stream().map(r -> r + suffix).toList()))
                   .withReportedNode(moveAdv ? prev : null);
               }));
  }

  /**
   * Returns "can"-type replacements for a finite verb. It is present-tense unless tagged VBD or it
   * is auxiliary "have". With no negation there is one result: "can", or "could" (with a leading
   * space if the verb is contracted). With negation, the full form ("cannot"/"could not") is added
   * when neither the verb nor the negation is contracted and `suggestFullForms` allows it. The
   * contracted form is added when either is contracted, or (for "no"-negation) when
   * `suggestContractedForms` allows it. The result may be empty if neither check passes.
   */
  private static List<String> suggestCan(Node finite, @Nullable Node not, boolean customNegation) {
    // "has" or "is" counts as present; "had" or "was" (VBD), and "have" working as an auxiliary,
    // count as past.
    boolean present = !finite.hasPos("VBD") && (!finite.hasHeadRelation("aux") || !finite.hasLemma("have"));
    // A form such as "'s" or "'d" that begins with an apostrophe.
    boolean finiteContracted = startsWithApostrophe.matches(finite);
    // Without `not` or a "no" determiner, only the single positive form is returned.
    if (not == null && !customNegation) {
      return List.of(present ? "can" : (finiteContracted ? " could" : "could"));
    }
    // "n't" or a curly-apostrophe variant counts as contracted; only the literal "not" does not.
    boolean notContracted = not != null && !not.hasForm("not");
    List<String> replacements = new ArrayList<>();
    // Keeps the style of the text: a full "cannot" is offered only when nothing in the source is
    // contracted and the full-forms setting matches the verb.
    if (!finiteContracted && (not == null || !notContracted) && suggestFullForms.matches(finite)) {
      replacements.add(present ? "cannot" : "could not");
    }
    // Offered when the source already contracts something, or when the negation came only from
    // "no" and the contracted-forms setting matches.
    if (finiteContracted || notContracted || (not == null && suggestContractedForms.matches(finite))) {
      // Reuses the writer's apostrophe: the second character of "n't" (as in "doesn't"), else the
      // first character of a contracted verb, else a typographic right single quote. "doesn't have
      // the ability to" thus yields "can't" with the same apostrophe.
      char apos = notContracted ? not.form().charAt(1) : finiteContracted ? finite.form().charAt(0) : '\u2019';
      // Builds "can't" from "ca" + "n" + apostrophe + "t", or "couldn't" the same way.
      replacements.add((present ? "ca" : "could") + "n" + apos + "t");
    }
    return replacements;
  }

  /**
   * Matches "give" with an indirect object and a direct object "permission" or "ability" followed
   * directly by an infinitive. The noun's phrase is removed and "give" is re-lemmatized to each
   * mapped verb: "gave them permission to leave" becomes "permitted them to leave" or "allowed
   * them to leave".
   */
  private static NodePattern giveAbstractNounTo() {
    Map<String, List<String>> map = new HashMap<>();
    map.put("ability", List.of("allow"));
    map.put("permission", List.of("permit", "allow"));
    return NodePattern.N.lemma("give")
      .withDependent("iobj")
      .withDependent("obj", NodePattern.N.form("permission|ability").markAs("Noun")
        .withDependent("acl", NodePattern.N.withDependent("mark", NodePattern.N.form("to").directlyAfter("Noun"))))
      .and((node, match) -> {
        // The abstract noun whose lower-cased form selects the replacement verbs.
        Node noun = match.getMarkedNode("Noun");
        // The form regex admits only the two table keys, so this lookup finds a list for each
        // lower-cased match.
        List<String> suggestions = map.get(noun.lowForm());
        // One corrector per suggested verb, each changing the verb and deleting from the start of
        // the noun phrase (its determiner) through the noun.
        List<NodeCorrector> correctors = StreamEx.of(suggestions)
          .map(s -> changeVerbLemma(s).corrector(node)
            .join(NodeCorrector.replaceNodes(noun.phraseStart(), noun, "")))
          .toList();
        // Each corrector is offered as a separate alternative fix.
        return match.withCorrectors(correctors);
      })
      .message(SHORTER_VERB_MSG);
  }

  /**
   * Combines `haveOptionAbility` with a second pattern: "have" plus "a/an tendency/inclination to
   * ..." or "an effect on/upon ...". The noun phrase is removed and "have" takes the mapped verb:
   * "has a tendency to forget" becomes "tends to forget", and "has an effect on sales" becomes
   * "affects sales", with "on" removed too. "effect" carrying an adjective other than
   * "substantial", "significant", "great" or "strong" is rejected.
   */
  private static NodePattern haveAbstractNoun() {
    Map<String, String> map = new HashMap<>();
    map.put("tendency", "tend");
    map.put("inclination", "incline");
    map.put("effect", "affect");
    return or(haveOptionAbility(),
              NodePattern.N.lemma("have").withDependent("obj",
                                                        NodePattern.N.andOr(NodePattern.N.form("tendency|inclination").withDependent("acl", withToMark),
                                                              NodePattern.N.lemma("effect")
                                                                // substantial/etc effect
                                                                .noDependents("amod", NodePattern.N.noForm("substantial|significant|great|strong"))
                                                                .withDependent("nmod", NodePattern.N.withDependent("case", NodePattern.N.form("upon|on").markAs("Prep"))))
                                                          .markAs("haveAbstractNoun")
                                                          .withDependent("det", NodePattern.N.form("an?"))).and((node, match) -> {
        // The abstract noun marked inside the object alternative; its lower-cased form selects the
        // new verb.
        Node noun = match.getMarkedNode("haveAbstractNoun");
        // Only the "effect" branch marks a preposition; it is null for "tendency" and
        // "inclination".
        Node prep = match.findMarkedNode("Prep");
        // The "tendency" and "inclination" branches match by form and "effect" by lemma; the
        // "a/an" determiner requirement keeps the noun singular, so its lower-cased form is a
        // table key.
        String replacement = map.get(noun.lowForm());
        // Changes the lemma of "have" and deletes from the article through the noun, or through
        // the preposition when one was marked, so "an effect on" disappears entirely.
        return match.withCorrector(
          changeVerbLemma(replacement).corrector(node)
            .join(NodeCorrector.replaceNodes(noun.phraseStart(), prep == null ? noun : prep, "")));
      })).message(SHORTER_VERB_MSG);
  }
}
