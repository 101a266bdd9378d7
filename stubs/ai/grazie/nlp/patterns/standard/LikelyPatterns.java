// Replacement for ai.grazie.nlp.patterns.standard.LikelyPatterns, written from this project's calls: patterns of text that is likely not prose.
package ai.grazie.nlp.patterns.standard;

import ai.grazie.nlp.patterns.Pattern;
import ai.grazie.nlp.patterns.RegexPattern;

import org.jspecify.annotations.NullMarked;

@NullMarked
public final class LikelyPatterns {
  /** A spreadsheet formula: {@code =NAME(...)}, arguments on one line, nested parentheses one level deep, e.g. {@code =SUM(A1:B2)}. */
  public static final Pattern IsExcelFormula = new RegexPattern("= ?[A-Z][A-Z0-9.]*\\((?:[^()\\n]|\\([^()\\n]*\\))*\\)");

  private LikelyPatterns() {
  }
}
