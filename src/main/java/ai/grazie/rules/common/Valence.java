package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;

import java.util.List;
import java.util.function.Predicate;

import org.jspecify.annotations.NullMarked;

/** One way a word can take arguments: the slots it opens together. */
@NullMarked
public final class Valence {
  public final List<Argument> arguments;

  public Valence(List<Argument> arguments) {
    // The copy is unmodifiable and List.copyOf rejects null elements, so equals and hashCode stay
    // stable after construction.
    this.arguments = List.copyOf(arguments);
  }

  public boolean any(Predicate<Argument> condition) {
    return arguments.stream().anyMatch(condition);
  }

  /** Whether the dependent fills one of this valence's slots. */
  public boolean recognizesArgument(Node node) {
    return any(a -> a.matchesFully(node));
  }

  @Override
  public boolean equals(Object o) {
    // Two valences are equal when they have equal arguments in the same order.
    return o instanceof Valence v && arguments.equals(v.arguments);
  }

  @Override
  public int hashCode() {
    return arguments.hashCode();
  }

  @Override
  public String toString() {
    return "Valence" + arguments;
  }
}
