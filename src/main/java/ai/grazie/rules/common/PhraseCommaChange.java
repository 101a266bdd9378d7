package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;

import java.util.List;
import java.util.stream.Stream;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * The commas to add or remove at the edges of a span from {@code start} to {@code end}: the change before it, the
 * change after it, or both (at least one is given).
 */
@NullMarked
public record PhraseCommaChange(Node start, Node end, @Nullable NodeCorrector changeBefore, @Nullable NodeCorrector changeAfter) {

  /** Both changes as one correction. */
  public NodeCorrector correct() {
    // Throws IllegalStateException when neither change is given, breaking the record's rule that
    // at least one exists.
    if (changeBefore == null) return requireChange(changeAfter);
    return changeAfter == null ? changeBefore : changeBefore.join(changeAfter);
  }

  private static NodeCorrector requireChange(@Nullable NodeCorrector change) {
    if (change == null) throw new IllegalStateException("A comma change without changes");
    return change;
  }

  /** Reports the places of the changes (see {@link #mainReportedRange}), without correcting. */
  public NodeMatch highlight(NodeMatch match) {
    Tree tree = start.tree();
    // Each given change adds its own reported range, so one on each side gives two ranges.
    for (NodeCorrector change : Stream.of(changeBefore, changeAfter).filter(c -> c != null).toList()) {
      match = match.withReportedRange(mainReportedRange(tree, change), tree);
    }
    return match;
  }

  public NodeMatch highlightAndCorrect(NodeMatch match) {
    return highlight(match).withCorrector(correct());
  }

  /** The message for the side(s) changed. */
  public String selectMessage(String missingBefore, String missingAfter, String missingBoth) {
    return changeBefore == null ? missingAfter : changeAfter == null ? missingBefore : missingBoth;
  }

  /** The removal of the commas at the span's edges that {@code removableComma} accepts, or null if there are none. */
  public static @Nullable PhraseCommaChange removeSurroundingCommas(Node start, Node end, NodePattern removableComma) {
    // The comma may be the span's own edge node or the node just outside it.
    Node before = removableComma.matches(start) ? start : removableComma.matches(start.prevNode()) ? start.prevNode() : null;
    Node after = removableComma.matches(end) ? end : removableComma.matches(end.nextNode()) ? end.nextNode() : null;
    // When both sides find the same comma, it is removed once, as the change before.
    if (after == before) after = null;
    if (before == null && after == null) return null;
    return new PhraseCommaChange(start, end, before == null ? null : NodeCorrector.removeNode(before),
                                 after == null ? null : NodeCorrector.removeNode(after));
  }

  /** The first node of the sequence that isn't punctuation (e.g. the last word, given {@code node.back()}), or null. */
  public static @Nullable Node findNonPunctuation(Stream<Node> nodes) {
    return nodes.filter(n -> !NodePattern.PUNCT.matches(n)).findFirst().orElse(null);
  }

  /** The range to report for a change: the text it changes together with the words right before and after it. */
  public static TextRange mainReportedRange(Tree tree, NodeCorrector change) {
    TextRange range = change.calcChangeRange();
    List<Node> nodes = tree.nodes();
    // Takes the last node ending at or before the change and the first node starting at or after
    // it; if either is missing, the change's own edge is used. Removing a comma at 10–11 between
    // nodes at 5–10 and 12–15 gives 5–15.
    Node before = nodes.stream().filter(n -> n.endOffset() <= range.start()).reduce((a, b) -> b).orElse(null);
    Node after = nodes.stream().filter(n -> n.startOffset() >= range.end()).findFirst().orElse(null);
    return new TextRange(before == null ? range.start() : before.startOffset(), after == null ? range.end() : after.endOffset());
  }
}
