package ai.grazie.rules.util.regex;

import java.util.Set;

import one.util.streamex.StreamEx;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RegexTest {
  @Test
  void finiteAlternationIsLookedUp() {
    Regex regex = Regex.parse("nsubj(:pass)?|expl");
    assertInstanceOf(Or.class, regex.term);
    assertEquals(Set.of("nsubj", "nsubj:pass", "expl"),
                 StreamEx.of(regex.term.enumerate(64, false)).map(RegexPath::literal).toSet());
    RegexMatcher matcher = regex.caseSensitiveMatcher();
    assertTrue(matcher.matches("nsubj:pass"));
    assertTrue(matcher.matches("expl"));
    assertFalse(matcher.matches("nsubj:pas"));
  }

  @Test
  void otherPatternsRunAsRegex() {
    Regex regex = Regex.parse("(PA2|ADJ):PRD.*");
    assertFalse(regex.term.isFinite());
    assertTrue(regex.caseSensitiveMatcher().matches("ADJ:PRD:GRU"));
    assertFalse(regex.caseSensitiveMatcher().matches("ADV:PRD"));
    assertTrue(Regex.parse("[AB]:x").caseSensitiveMatcher().matches("B:x"));
  }

  @Test
  void matchingIsCaseSensitive() {
    assertFalse(Regex.parse("aux|cop").caseSensitiveMatcher().matches("AUX"));
    assertFalse(Regex.parse("VER:.*").caseSensitiveMatcher().matches("ver:inf"));
  }
}
