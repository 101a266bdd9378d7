package ai.grazie.rules.common;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NullMarked;

/** Accent-insensitive comparison of words. */
@NullMarked
public final class Diacritics {
  private Diacritics() {}

  /** The text with accents and other diacritical marks stripped: "déjà vu" gives "deja vu". */
  public static String removeDiacritics(String text) {
    // stripAccents decomposes the text and drops the combining marks, so "é" becomes "e".
    return StringUtils.stripAccents(text);
  }
}
