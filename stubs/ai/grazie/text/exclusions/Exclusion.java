// Replacement for ai.grazie.text.exclusions.Exclusion, written from this project's calls: a place in a sentence where a fragment (markup, unknown content) was cut out.
package ai.grazie.text.exclusions;

import org.jspecify.annotations.NullMarked;

/** A fragment cut out of the sentence text before parsing: what it was, and the offset where it stood. */
@NullMarked
public final class Exclusion {
  public enum Kind { Unknown, Markup }

  private final Kind kind;
  private final int offset;

  public Exclusion(Kind kind, int offset) {
    this.kind = kind;
    this.offset = offset;
  }

  public Kind getKind() {
    return kind;
  }

  public int getOffset() {
    return offset;
  }
}
