package ai.grazie.rules.tree;

import java.util.HashSet;
import java.util.Set;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A per-thread scope that records which {@link Parameter}s are read while it's open
 * (see {@link Tree.ParameterValues#getValueId}). Scopes nest: a read counts for every enclosing scope.
 * Open with {@link #start()}, close with {@link #finish()} in a {@code finally} block.
 */
@NullMarked
final class AccessedParameters {
  /**
   * Each thread has its own chain of open scopes; this holds the innermost one.
   */
  private static final ThreadLocal<@Nullable AccessedParameters> current = new ThreadLocal<>();

  private final @Nullable AccessedParameters parent;
  /** ids of the parameters read in this scope or in the scopes nested in it */
  final Set<String> ids = new HashSet<>();
  /** when true, reading a parameter in this scope (or a nested one) is an error */
  boolean prohibitAccess;

  private AccessedParameters(@Nullable AccessedParameters parent) {
    this.parent = parent;
  }

  static AccessedParameters start() {
    // The enclosing scope is whatever was open on this thread, so nesting follows the order of
    // calls.
    AccessedParameters scope = new AccessedParameters(current.get());
    current.set(scope);
    return scope;
  }

  void finish() {
    // Restores the parent, so scopes must finish in reverse order of starting; finishing an outer
    // scope first also discards the inner ones.
    current.set(parent);
  }

  static @Nullable AccessedParameters current() {
    return current.get();
  }

  void accessed(Parameter parameter) {
    // The check runs before recording at each level, so scopes inside a prohibiting one have
    // already recorded the id when it throws.
    for (AccessedParameters scope = this; scope != null; scope = scope.parent) {
      if (scope.prohibitAccess) throw new IllegalStateException("Parameter '" + parameter.id() + "' must not be read here");
      scope.ids.add(parameter.id());
    }
  }
}
