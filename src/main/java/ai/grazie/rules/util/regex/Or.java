/*
 * Represents an alternation of regex terms. Its enumeration is the ordered union of each
 * alternative's paths, which collapses into one unsupported path when the union grows past the
 * limit or any alternative yields an unsupported path.
 */
package ai.grazie.rules.util.regex;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

record Or(List<Term> components) implements Term {
  Or {
    // Needs at least two alternatives, but this is checked only when assertions are enabled.
    assert components.size() > 1;
  }

  @Override
  public @NotNull Set<RegexPath> enumerate(int limit, boolean leanRight) {
    Set<RegexPath> result = new LinkedHashSet<>();
    boolean hasUnsupported = false;
    for (Term component : components) {
      Set<RegexPath> inner = component.enumerate(limit, leanRight);
      for (RegexPath path : inner) {
        // One unsupported path from any alternative marks the whole result unsupported.
        hasUnsupported = hasUnsupported || path.single() instanceof Unsupported;
        result.add(path);
      }
    }
    // The set removes duplicates, so with a limit of 3, alternatives giving {a,b} and {b,c}
    // produce 3 paths and are kept, but {a,b} and {c,d} produce 4 and collapse.
    if (result.size() <= limit && !hasUnsupported) {
      return result;
    }
    return Set.of(RegexPath.toUnsupported(result));
  }

  @Override
  public boolean isFinite() {
    return components.stream().allMatch(Term::isFinite);
  }

}
