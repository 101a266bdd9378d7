package ai.grazie.rules.tree;

import org.jspecify.annotations.NullMarked;

/**
 * One edit of a correction: the new {@link #text()} for a sentence-relative {@link #range()}
 * (text-relative inside a rule match). An empty range is an insertion.
 */
@NullMarked
public sealed interface TextChange permits TextChange.Replacement {
  TextRange range();

  String text();

  /**
   * This is the only permitted implementation, so a switch over TextChange needs no default.
   */
  record Replacement(TextRange range, String text) implements TextChange {}
}
