package ai.grazie.rules.en;

import ai.grazie.rules.tree.NodePattern;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Negation expressed by words other than a plain "not".
 */
@NullMarked
class NegativePhrases {

  /** Adverbs with a negative meaning: "never", "hardly", "scarcely", "barely" */
  static final NodePattern negativeContentAdverb = N.form("never|hardly|scarcely|barely");

  /** "cannot" written as one token */
  static final NodePattern singleTokenCannot = N.form("cannot");

  /**
   * A negative pronoun, or a noun determined by "no": "nobody came", "no students came".
   */
  private static final NodePattern negativeNominal = or(
    N.form("nobody|nothing|none|no-one|noone|nowhere"),
    N.withDependent("det", N.form("no"))
  );

  /** A clause negated by "not", "n’t", "never", "cannot" or a negative subject or object: "nobody came", "I saw nothing" */
  static final NodePattern negativeClause = or(
    N.withDependent("advmod", or(EnglishTreePatterns.negation, N.form("never"))),
    N.withDependent("aux", singleTokenCannot),
    N.withDependent("nsubj(:pass)?|i?obj", negativeNominal)
  );
}
