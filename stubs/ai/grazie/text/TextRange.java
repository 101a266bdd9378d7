// Replacement for ai.grazie.text.TextRange, written from this project's calls: a half-open range of text offsets.
package ai.grazie.text;

import org.jspecify.annotations.NullMarked;

/** The offsets {@code [start, endExclusive)} of a piece of text. */
@NullMarked
public record TextRange(int start, int endExclusive) {
  public int getStart() {
    return start;
  }

  public int getEndExclusive() {
    return endExclusive;
  }

  /** This range moved by {@code delta} characters (to the left when negative). */
  public TextRange shift(int delta) {
    return new TextRange(start + delta, endExclusive + delta);
  }
}
