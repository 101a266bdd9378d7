/*
 * Checks that patterns parsed by Regex match whole strings case-sensitively, both finite
 * alternations and patterns with wildcards or character classes.
 */
package ai.grazie.rules.util.regex;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RegexTest {
  @Test
  void finiteAlternationIsLookedUp() {
    Regex regex = Regex.parse("nsubj(:pass)?|expl");
    RegexMatcher matcher = regex.caseSensitiveMatcher();
    assertTrue(matcher.matches("nsubj:pass"));
    assertTrue(matcher.matches("expl"));
    // "nsubj:pas" starts like an accepted form, so the match must cover the whole input.
    assertFalse(matcher.matches("nsubj:pas"));
  }

  @Test
  void otherPatternsRunAsRegex() {
    Regex regex = Regex.parse("(PA2|ADJ):PRD.*");
    assertTrue(regex.caseSensitiveMatcher().matches("ADJ:PRD:GRU"));
    // Only PA2 or ADJ may come before ":PRD".
    assertFalse(regex.caseSensitiveMatcher().matches("ADV:PRD"));
    assertTrue(Regex.parse("[AB]:x").caseSensitiveMatcher().matches("B:x"));
  }
}
