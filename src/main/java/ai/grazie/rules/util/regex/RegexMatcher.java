package ai.grazie.rules.util.regex;

import org.jspecify.annotations.NullMarked;

/**
 * A whole-text test for one regex. It can be a lambda or a method reference.
 */
@NullMarked
@FunctionalInterface
public interface RegexMatcher {
  /** Whether the regex matches the whole text. */
  boolean matches(String text);
}
