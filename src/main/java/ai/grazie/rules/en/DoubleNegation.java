/*
 * Builds a style rule that reports a clause with two negations and proposes rewrites that keep
 * only one of them. rule() wraps the tree pattern from pattern() in a PatternRule, together with a
 * message, an explanation and an example. There are two main cases. In the first, a "not" or
 * single-token "cannot" depends on a head that also has a second negation: another "not", a
 * negative adverb, or a negative object. In the second, a negative subject's predicate is itself
 * negated or has a negative object. The marks "Not", "NoX" and "NoXSubj" tie these parts together,
 * so correctors attached to one part can rewrite another.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;

import static ai.grazie.rules.tree.NodePattern.N;

class DoubleNegation {
  /**
   * Shared by the rule description and by the pattern's own message, so both report the same text.
   */
  private static final String DOUBLE_NEGATION_MSG = "Avoid double negation";

  /**
   * pattern is handed over as a method reference, so building the rule does not build the tree
   * pattern.
   */
  static Rule.PatternRule rule() {
    return new Rule.PatternRule(
            "Style.DOUBLE_NEGATION", DOUBLE_NEGATION_MSG,
            "Sentences with several negating words can be perceived as colloquial and nonstandard.",
            "https://www.niu.edu/writingtutorial/grammar/double-negatives.shtml",
            DoubleNegation::pattern,
            new Example("I <b>didn’t</b> meet <b>nobody</b>.", "I <b>met</b> nobody.", "I didn’t <b>meet</b> anybody."))
            .styleFlavor(StyleFlavor.Readability)
            .honorCrazyParses();
  }

  private static NodePattern pattern() {
    //spotless:off
    NodePattern imperativeDo = EnglishTreePatterns.auxDo.withHead(N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl"));

    // The anchor is either directly after a subjectless auxiliary "do", which adds no correction,
    // or it gets a correction that removes its negation.
    var removeNegation = NodePattern.or(
      N.directlyAfter(imperativeDo),
      N.correct(EnglishTreePatterns.removeNegation(NodePointer.anchor())));

    // Reports the node and turns a leading "no" into "any" while keeping the rest, e.g. "nobody" →
    // "anybody" and "no" → "any"; "neither" becomes "either".
    var noXToAny = N.includeIntoReport().correct(NodeCorrector.regexReplace("no(.*)", "any$1"))
            .correct(NodeCorrector.regexReplace("neither", "either"));

    var quotesParens = NodePattern.or(EnglishTreePatterns.quotations, N.form("[()]"));
    // The node and the one marked "Not" must not be separated by a quotation mark or parenthesis,
    // so negations in different quoted or bracketed parts are not paired.
    var noQuotesParensToNot = N.noMatchUntil("Not", quotesParens);
    var noQuotesParensToSubj = N.noMatchUntil("NoXSubj", quotesParens);

    // "with no X" / "no reason for X" becomes "without (a) X"
    var toWithoutPhrase = N.form("no").beforeHead()
      .withHead(NodePattern.or(
        N.withDependent("case", N.form("with").markAs("Prep")),
        N.lemma("reason").withDependent("case", N.form("for").markAs("Prep")))
      )
      .and((no, match) -> {
        // The noun that "no" modifies decides the article. A singular countable noun that is not
        // allowed to drop its article after "without" gets an indefinite article chosen from the
        // word after "no", e.g. "with no car" → "without a car"; otherwise the article is empty,
        // e.g. "with no cars" → "without cars".
        Node noun = no.head();
        var det = (Articles.singularCountableNoun.matches(noun) && !Articles.allowMissingArticleAfterWithout.matches(noun)) ? Articles.getIndefiniteArticle(no.neighbor(1)) : "";
        var removeNo = NodeCorrector.replace(no, det);
        // The preposition marked "Prep" becomes "without" and "no" is replaced in the same
        // correction, so both edits apply together or not at all.
        return match.withCorrector(NodeCorrector.replace(match.getMarkedNode("Prep"), "without").join(removeNo));
      });

    // also report the word a contracted negation is attached to
    var reportPossiblyContracted = N.includeIntoReport().andOptionally(
        N.noSpaceBefore().directlyAfter(CommonPatterns.letterWord.includeIntoReport()));

    // These alternatives are matched against the head of the "not". The first is an infinitive
    // "not to". The next are advmod second negations. The last is a negative object whose "no"
    // gets rewritten, preferring the "without" form when it applies.
    var notHead = NodePattern.or(
      // "not to" in an infinitive complement becomes "to not"
      N.withDependent("xcomp", N.withDependent("mark", N.form("to").includeIntoReport()
        .directlyAfter(N.form("not").after("Not").and(noQuotesParensToNot).includeIntoReport())
        .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "to not")))),

      N.withDependent("advmod", NodePattern.or(
        // "nowhere" / "no where" becomes "anywhere"
        NodePattern.or(N.form("nowhere").markAs("Start"),
                       N.form("where").directlyAfter(N.form("no").includeIntoReport().markAs("Start")))
          .and(noQuotesParensToNot).includeIntoReport()
          .and(NodePattern.markedNodeMatches("Not", removeNegation))
          .correct(NodeCorrector.replaceNodes(NodePointer.marked("Start"), NodePointer.anchor(), "anywhere")),

        // negative adverbs: "never" becomes "ever", the other negation is removed
        NegativePhrases.negativeContentAdverb.after("Not").includeIntoReport(ReportingKind.Hover)
          .and(noQuotesParensToNot).andOptionally(N.form("never").correct(NodeCorrector.replace("ever")))
          .and(NodePattern.markedNodeMatches("Not", removeNegation)),

        // a second "not", unless separated by a slash
        N.form("not").after("Not").noMatchUntil("Not", CommonPatterns.slash)
          .and(noQuotesParensToNot)
          .andNot(N.inFormSequence(2, "not", "to", "not")) // not to not ...
          .andNot(N.directlyAfter(N.withHeadRelation("cop")))
          .includeIntoReport().and(removeNegation))),

      // negative objects, except after "mean" and "constitute"
      N.withDependent("i?obj|obl", negativeNP("NoX").and(noQuotesParensToNot))
        .noLemma("mean|constitute")
        .andOptionally(NodePattern.markedNodeMatches("NoX", toWithoutPhrase))
        .and(NodePattern.markedNodeMatches("Not", removeNegation))
        .and(NodePattern.markedNodeMatches("NoX", noXToAny)));

    // "ain't" is excluded from both negation branches below.
    var aint = EnglishTreePatterns.contractedNot.directlyAfter(N.form("ai"));
    // The first branch starts from "not" or "cannot" and excludes "not only". The second starts
    // from a negative subject; its negated predicate must not have a subject or expletive that
    // stands before the head but after "not".
    return NodePattern.or(
      NodePattern.or(
        N.lemma("not").markAs("Not").and(reportPossiblyContracted).withHead("advmod", notHead)
          .andNot(N.directlyBefore(N.form("only"))), // Not only ... but also/Not only ... but ...
        NegativePhrases.singleTokenCannot.markAs("Not").includeIntoReport().withHead("aux", notHead)).andNot(aint),
      negativeNP("NoXSubj").withHead("nsubj(:pass)?",
        NodePattern.or(
            N.withDependent("advmod", N.lemma("not").markAs("Not").and(noQuotesParensToSubj).andNot(aint).and(reportPossiblyContracted).and(removeNegation))
                .andNot(N.withDependent("nsubj|expl", N.beforeHead().after("Not"))),
            N.withDependent("i?obj|obl", negativeNP("NoX").and(noQuotesParensToSubj))
                .and(NodePattern.markedNodeMatches("NoXSubj", N.includeIntoReport(ReportingKind.Hover)))
                .and(NodePattern.markedNodeMatches("NoX", noXToAny)))
          .noMatchUntil("NoXSubj", CommonPatterns.comma)
          .andOptionally(N.withDependent("expl").and(NodePattern.markedNodeMatches("NoXSubj", noXToAny))))
        .andNot(CommonPatterns.beforeSkipping(N.withHeadRelation("cop|aux|aux:pass"), N.form("not")))
    ).message(DOUBLE_NEGATION_MSG);
    //spotless:on
  }

  /**
   * The mark name is a parameter so the same noun-phrase test can be used as "NoX" and as
   * "NoXSubj" in one match. "nobody", "nothing" or "nowhere" directly after "for" is left out. A
   * determiner "no" followed by "-" or "name" is also left out, e.g. "no-name".
   */
  private static NodePattern negativeNP(String markAs) {
    return NodePattern.or(
      N.form("no(body|thing|where)").andNot(N.directlyAfter(N.form("for"))).markAs(markAs),
      N.withDependent("det", N.form("no|neither").andNot(N.inFormSequence(0, "no", "-|name")).markAs(markAs)));
  }
}
