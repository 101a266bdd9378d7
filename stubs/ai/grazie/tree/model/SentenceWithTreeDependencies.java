// Replacement for ai.grazie.tree.model.SentenceWithTreeDependencies, written from this project's calls: a sentence with its parser's dependency nodes.
package ai.grazie.tree.model;

import ai.grazie.text.TextRange;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** A sentence as a dependency parser returns it: the text, one node per token in text order, and the parser's confidence. */
@NullMarked
public final class SentenceWithTreeDependencies {
  private final String text;
  private final Node[] tree;
  private final @Nullable ConfidenceMetrics confidenceMetrics;

  public SentenceWithTreeDependencies(String text, Node[] tree, @Nullable ConfidenceMetrics confidenceMetrics) {
    this.text = text;
    this.tree = tree;
    this.confidenceMetrics = confidenceMetrics;
  }

  public String getText() {
    return text;
  }

  public Node[] getTree() {
    return tree;
  }

  public @Nullable ConfidenceMetrics getConfidenceMetrics() {
    return confidenceMetrics;
  }

  /** One token: its id, the id of its head ({@code "0"} for the root), its span in the text and its relation to the head. */
  public static final class Node {
    private final String id;
    private final String headId;
    private final TextRange range;
    private final String dependency;

    public Node(String id, String headId, TextRange range, String dependency) {
      this.id = id;
      this.headId = headId;
      this.range = range;
      this.dependency = dependency;
    }

    public String getId() {
      return id;
    }

    public String getHeadId() {
      return headId;
    }

    public TextRange getRange() {
      return range;
    }

    public String getDependency() {
      return dependency;
    }
  }

  /** How sure the parser was of the whole tree, from 0 to 1. */
  public record ConfidenceMetrics(double confidence) {}
}
