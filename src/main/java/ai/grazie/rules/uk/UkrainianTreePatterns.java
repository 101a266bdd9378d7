package ai.grazie.rules.uk;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.NodePattern;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.or;

/** Node patterns of Ukrainian punctuation and clauses shared by the Ukrainian rules. */
@NullMarked
class UkrainianTreePatterns {
  /**
   * «ялинки» first, then „лапки“ inside them, and the English-style and straight quotes also seen in Ukrainian texts.
   * No ‘’: ’ is the Ukrainian apostrophe (з’явитися).
   */
  static final Quotes quotes = new Quotes("«» „“ “” \"\"");

  /**
   * A single mark; two or more end marks such as "?!" or "..."; an ellipsis; or an arrow.
   */
  static final NodePattern commaOrStronger =
    or(CommonPatterns.ellipsis, N.form("[,.;:!?]"), PUNCT.form("[.!?…]{2,}"), CommonPatterns.arrow);

  /**
   * « and „ always open.
   */
  static final NodePattern definitelyOpeningQuotations = N.form("[«„]");
  /**
   * » and ” always close.
   */
  static final NodePattern definitelyClosingQuotations = N.form("[»”]");
  /** “ closes „ and opens “”; the straight " does both. */
  private static final NodePattern ambiguousQuotation = N.form("[“\"]");
  /** Any quotation mark, the ASCII " included: it also stands for a misplaced apostrophe (з"явитися). */
  static final NodePattern anyQuotation = or(definitelyOpeningQuotations, definitelyClosingQuotations, ambiguousQuotation);
  /**
   * Ambiguous marks are decided by their position against the neighbouring tokens.
   */
  static final NodePattern openingQuotations = or(definitelyOpeningQuotations, ambiguousQuotation.and(Quotes.openingPosition));
  static final NodePattern closingQuotations = or(definitelyClosingQuotations, ambiguousQuotation.and(Quotes.closingPosition));

  /** Dashes and the hyphens that may stand for them; callers exclude the unspaced hyphen of compounds where it matters. */
  static final NodePattern dashes = or(CommonPatterns.DASH_NODE, CommonPatterns.dashLikeHyphens);

  /** A clause head: a verb or predicative word («треба», «можна»), or a word with its own subject, copula or auxiliary. */
  static final NodePattern clause = or(N.pos("verb.*|.*:predic.*"), N.withDependent("nsubj.*|csubj.*|cop|aux.*"));
}
