package ai.grazie.rules.tree;

import java.util.BitSet;
import java.util.List;

import org.jspecify.annotations.NullMarked;

/**
 * Finds nodes whose attachment to their head the parser most likely got wrong ("crazy parses"),
 * so that rules relying on such relations can stay silent ({@code honorCrazyParses}, {@code nonCrazy}).
 * Each language gives the patterns of its typical misparses. They run with parameter access prohibited,
 * because the result is shared by all parameter variants of a tree.
 */
@NullMarked
public abstract class CrazyParseDetector {

  /** Patterns that match a node whose relation to its head is implausible */
  protected abstract List<NodePattern> crazyRelations();

  /**
   * Runs the language's patterns once for each node of the given tree.
   */
  CrazyParses findCrazyParses(Tree tree) {
    List<NodePattern> patterns = crazyRelations();
    BitSet crazy = new BitSet();
    for (Node node : tree.nodes()) {
      if (patterns.stream().anyMatch(p -> p.matches(node))) {
        // Stored by position rather than by node object, so the result also fits trees whose nodes
        // sit at the same positions.
        crazy.set(node.index);
      }
    }
    return new CrazyParses(crazy);
  }

  /** The misparsed nodes of a tree, by position, so that trees differing only in parameters can share them */
  public static final class CrazyParses {
    private final BitSet nodeIndices;

    CrazyParses(BitSet nodeIndices) {
      this.nodeIndices = nodeIndices;
    }

    /** Whether the node's relation to its head is a likely misparse */
    public boolean isCrazy(Node node) {
      // A position beyond the last set bit reads as false.
      return nodeIndices.get(node.index);
    }
  }
}
