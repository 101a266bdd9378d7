package ai.grazie.rules.de;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodePattern;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/** Gender-inclusive spellings. */
@NullMarked
class Gender {
  /**
   * The marks that may stand between the word and the feminine suffix: star, colon, underscore,
   * slash, middle dot.
   */
  private static final String SYMBOL = "[*:_/·]";
  /**
   * The no-space condition keeps "Lehrer / innen", written with spaces, from counting.
   */
  private static final NodePattern symbol = N.form(SYMBOL).noSpaceAround();
  /**
   * Only lower-case "in" or "innen" matches; a capitalized "Innen" after the symbol does not.
   */
  private static final NodePattern feminineSuffix = N.formCaseSensitive("in(nen)?");

  /**
   * A form with a gender symbol before the feminine suffix, "Lehrer*innen", "Kolleg:in": the whole form as one
   * token, or any of its parts when it is split into word, symbol and suffix.
   */
  static final NodePattern genderSymbolForm = or(
    N.formCaseSensitive("\\p{L}+" + SYMBOL + "in(nen)?"),
    CommonPatterns.letterWord.directlyBefore(symbol.directlyBefore(feminineSuffix)),
    symbol.directlyAfter(CommonPatterns.letterWord).directlyBefore(feminineSuffix),
    feminineSuffix.directlyAfter(symbol.directlyAfter(CommonPatterns.letterWord))
  );
}
