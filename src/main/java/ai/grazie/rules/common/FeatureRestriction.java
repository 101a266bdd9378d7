package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jspecify.annotations.NullMarked;

/**
 * The values of a grammatical feature (such as case) that the context allows, and the reason for the
 * restriction as shown in messages: the word that imposes it, quoted, or a general word like "Context".
 */
@NullMarked
public record FeatureRestriction<T extends Enum<T>>(String reason, Set<T> allowed) {

  /** Allows only the given values, because of the word {@code source}. */
  @SafeVarargs
  public static <T extends Enum<T>> FeatureRestriction<T> restricted(Node source, T... allowed) {
    return restricted(source.quotedPresentableText(), allowed);
  }

  @SafeVarargs
  public static <T extends Enum<T>> FeatureRestriction<T> restricted(String reason, T... allowed) {
    // The LinkedHashSet drops repeated values and keeps the given order; the set is read-only.
    return new FeatureRestriction<>(reason, Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(allowed))));
  }

  /** Whether some value of the feature is ruled out. */
  public boolean isRestricted() {
    // Allowing no value counts as restricted. Otherwise the count is compared with the enum's
    // constants: 2 of 6 cases is restricted, all 6 is not.
    return allowed.isEmpty() || allowed.size() < allowed.iterator().next().getDeclaringClass().getEnumConstants().length;
  }
}
