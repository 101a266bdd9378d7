package ai.grazie.rules.common;

import ai.grazie.rules.tree.NodePattern;

import org.jspecify.annotations.NullMarked;

/** Marks the parts of patterns that work around the current tokenizer or parser, to be revisited when those change. */
@NullMarked
public final class TreeMigration {
  private TreeMigration() {}

  /**
   * The pattern itself, unchanged: the call only records in the source, with {@code note}, what to check again
   * after a tokenizer or parser change.
   */
  public static NodePattern revise(String note, NodePattern pattern) {
    // The note is never read; the pattern comes back unchanged, so wrapping a pattern never
    // changes what it matches.
    return pattern;
  }
}
