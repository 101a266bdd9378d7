package ai.grazie.rules.util.regex;

import java.util.Set;

import org.jspecify.annotations.NullMarked;

/** A part of a regex whose strings are not enumerated (a character class, a repetition...). */
@NullMarked
record Unsupported(boolean isFinite) implements Term {
  /**
   * A single opaque path that is never expanded.
   */
  @Override
  public Set<RegexPath> enumerate(int limit, boolean leanRight) {
    return Set.of(RegexPath.of(this));
  }
}
