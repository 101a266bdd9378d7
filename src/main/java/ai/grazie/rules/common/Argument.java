package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.Objects;
import java.util.stream.Stream;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A slot of a word's valence: a dependent attached by one of the {@code relations} (a regex) and looking like
 * {@code filler} (its lexical shape: preposition, case, part of speech...). Languages extend it with their own data.
 */
@NullMarked
public class Argument {
  private final String relations;
  private final NodePattern filler;

  public Argument(String relations, NodePattern filler) {
    this.relations = relations;
    this.filler = filler;
  }

  /** The dependent of {@code head} that fills this slot, or null if the slot is empty. */
  public @Nullable Node findOn(Node head) {
    // The first matching dependent in allDependents order wins; others filling the same slot are
    // ignored.
    return head.allDependents().stream().filter(this::matchesFully).findFirst().orElse(null);
  }

  /** Whether the word has the shape of this slot's filler, wherever it is attached. */
  public boolean matchesLexically(Node node) {
    return filler.matches(node);
  }

  /** Whether the word fills this slot: it has the filler's shape and is attached by one of the relations. */
  public boolean matchesFully(Node node) {
    // Both must hold: a dependent of the right shape attached by another relation does not fill
    // the slot.
    return node.hasHeadRelation(relations) && matchesLexically(node);
  }

  /** The simple slots this one consists of: itself, unless a subclass combines several. */
  public Stream<Argument> destructure() {
    return Stream.of(this);
  }

  @Override
  public boolean equals(Object o) {
    // The classes must be identical, so a subclass instance never equals a plain Argument with the
    // same relations and filler.
    return o != null && o.getClass() == getClass() && relations.equals(((Argument) o).relations) && filler.equals(((Argument) o).filler);
  }

  @Override
  public int hashCode() {
    // Hashes the two fields that equals compares, keeping the hash contract.
    return Objects.hash(relations, filler);
  }

  @Override
  public String toString() {
    return relations + ":" + filler;
  }
}
