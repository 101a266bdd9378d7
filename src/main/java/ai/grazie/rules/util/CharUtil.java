package ai.grazie.rules.util;

import java.util.regex.Pattern;

import org.jspecify.annotations.NullMarked;

/**
 * Character tests shared by the rules.
 */
@NullMarked
public final class CharUtil {
  /** One or more punctuation marks (ASCII and Unicode) and nothing else; unanchored, so it can be embedded. */
  public static final Pattern onlyPunctuation = Pattern.compile("[\\p{Punct}\\p{IsPunctuation}]+");

  private CharUtil() {
  }

  /** Any whitespace, including no-break and other Unicode spaces. */
  public static boolean isAnySpace(char c) {
    // isWhitespace misses no-break spaces and isSpaceChar misses tabs and line breaks; together
    // they cover both.
    return Character.isWhitespace(c) || Character.isSpaceChar(c);
  }

  public static boolean isAnyOf(String chars, char c) {
    // chars is a set of characters. An empty string matches nothing.
    return chars.indexOf(c) >= 0;
  }
}
