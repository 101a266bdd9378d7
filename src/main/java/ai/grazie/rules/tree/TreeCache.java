package ai.grazie.rules.tree;

import java.util.function.Function;

import org.jspecify.annotations.NullMarked;

/**
 * A computation memoized per tree ({@link Tree#getCached}). Instances are meant to be static constants.
 * Parameter reads during a computation are tracked: once a computation has read a {@link Parameter}
 * (or produced a tree, which carries the parameters it was made for), the cache no longer counts as depending
 * only on the tree structure, and {@link Tree#withParameters} stops copying its values to the new tree.
 */
@NullMarked
public final class TreeCache<T> {
  private final String id;
  private final Function<Tree, T> compute;
  /**
   * Set once any computation has read a parameter or returned a tree, and never cleared. It is
   * volatile so that every thread sees the flag.
   */
  private volatile boolean readsParameters;

  public TreeCache(String id, Function<Tree, T> compute) {
    this.id = id;
    this.compute = compute;
  }

  CachedData<T> compute(Tree tree) {
    AccessedParameters scope = AccessedParameters.start();
    T value;
    try {
      value = compute.apply(tree);
    } finally {
      // This runs in finally so that a computation that throws still ends its tracking scope.
      scope.finish();
    }
    // A tree result counts as a parameter read, because the tree carries the parameters it was
    // made for.
    if (!scope.ids.isEmpty() || value instanceof Tree) {
      readsParameters = true;
    }
    return new CachedData<>(value);
  }

  boolean dependsOnlyOnStructure() {
    return !readsParameters;
  }

  @Override
  public String toString() {
    return id;
  }

  record CachedData<T>(T value) {}
}
