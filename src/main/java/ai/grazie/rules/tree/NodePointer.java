package ai.grazie.rules.tree;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Finds a node in a finished match, e.g. for a relative corrector.
 * The anchor is the node where the pattern attached the corrector (see {@link NodePattern#correct}).
 */
@NullMarked
@FunctionalInterface
public interface NodePointer {
  /** The node, or null if the match has none here (an unset mark, a neighbor outside the sentence) */
  @Nullable Node resolve(NodeMatch match);

  /**
   * The anchor is whichever node the pattern attached the corrector to, so this pointer needs no
   * mark.
   */
  static NodePointer anchor() {
    return NodeMatch::anchor;
  }

  static NodePointer marked(String name) {
    return match -> match.findMarkedNode(name);
  }

  /** The token {@code offset} positions from the anchor (negative: to the left) */
  static NodePointer neighbor(int offset) {
    return match -> match.anchor().neighbor(offset);
  }

  /** The token {@code offset} positions from the node marked {@code name} */
  static NodePointer neighbor(String name, int offset) {
    return match -> {
      Node marked = match.findMarkedNode(name);
      // An unset mark yields null instead of looking up a neighbor, so only a found mark is
      // shifted by the offset.
      return marked == null ? null : marked.neighbor(offset);
    };
  }
}
