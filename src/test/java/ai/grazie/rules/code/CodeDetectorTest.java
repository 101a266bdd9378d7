/*
 * Checks CodeDetector on two inputs. A single assignment line counts as code as a whole and comes
 * back as one range. Prose with embedded calls is not code as a whole, and only its call-like
 * spans are returned.
 */
package ai.grazie.rules.code;

import ai.grazie.rules.tree.TextRange;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CodeDetectorTest {
  @Test
  void lineOfCode() {
    String code = "timeout = config.get(key, 10);";
    assertTrue(CodeDetector.looksLikeCode(code));
    assertEquals(List.of(new TextRange(0, code.length())), CodeDetector.findCodeFragments(code));
  }

  @Test
  void fragmentsInMixedText() {
    String text = "Use app.config.get(key, 10) or foo.bar.baz() here, not (this, that).";
    assertFalse(CodeDetector.looksLikeCode(text));
    // Ranges are end-exclusive. 4-27 is "app.config.get(key, 10)" and 31-44 is "foo.bar.baz()";
    // the plain parenthesized "(this, that)" is not returned.
    assertEquals(List.of(new TextRange(4, 27), new TextRange(31, 44)), CodeDetector.findCodeFragments(text));
  }
}
