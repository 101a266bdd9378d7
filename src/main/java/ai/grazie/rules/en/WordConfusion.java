package ai.grazie.rules.en;

import ai.grazie.rules.tree.NodePattern;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * Words that are likely typos of other, similar words.
 */
@NullMarked
class WordConfusion {
  /**
   * The wh-word must touch the conjunction: "how and if", "if or whether".
   */
  private static final NodePattern whWord = N.form("how|when|where|why|what|which|who|whether");
  /**
   * "&" counts as a conjunction too: "how & if".
   */
  private static final NodePattern andOr = N.form("and|or|&");

  /** "if" coordinated with a wh-word, asking rather than stating a condition: "how and if", "if and when" */
  static final NodePattern ifInWhCoordination = N.form("if").andOr(
    N.directlyAfter(andOr.directlyAfter(whWord)),
    N.directlyBefore(andOr.directlyBefore(whWord))
  );

  /** The subject "whey", a typo of "they": "whey are here" */
  static final NodePattern wheyThey = N.form("whey").withHeadRelation("nsubj.*").noDependents("det|amod|compound|nmod.*");

  /** The subject "in", a typo of "it": "in is fine" */
  static final NodePattern inIt = N.form("in").withHeadRelation("nsubj.*");

  /** "my" between a subject pronoun and a verb, a typo of "may": "we my need it" */
  static final NodePattern myMayTypo = N.form("my")
    .directlyAfter(N.pos("PRP").noForm("me|him|us|them").andNot(N.directlyAfter(N.pos("VB.*|MD|IN"))))
    .directlyBefore(N.potentialPos("VB"));
}
