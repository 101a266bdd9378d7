package ai.grazie.rules.util.regex;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.NullMarked;

/** A node of a parsed regex: {@link Literal}, {@link Seq}, {@link Or} or {@link Unsupported}. */
@NullMarked
interface Term {
  /**
   * The paths through this term, at most {@code limit} of them. Where a concatenation would give more, one side of
   * it is folded into one unsupported element: the left side when {@code leanRight} (the ends of the paths stay
   * exact), else the right side (their beginnings stay exact).
   */
  Set<RegexPath> enumerate(int limit, boolean leanRight);

  /** Whether the term matches finitely many strings. */
  boolean isFinite();

  /**
   * A literal has exactly one path; the empty literal gives EMPTY.
   */
  record Literal(String text) implements Term {
    @Override
    public Set<RegexPath> enumerate(int limit, boolean leanRight) {
      return Set.of(RegexPath.of(this));
    }

    @Override
    public boolean isFinite() {
      return true;
    }
  }

  record Seq(List<Term> parts) implements Term {
    @Override
    public Set<RegexPath> enumerate(int limit, boolean leanRight) {
      // Starting from EMPTY lets the first part's paths through unchanged.
      Set<RegexPath> result = Set.of(RegexPath.EMPTY);
      for (Term part : parts) {
        Set<RegexPath> next = part.enumerate(limit, leanRight);
        // With limit 64, 8 paths times 9 paths is 72, which is too many, so one side is folded
        // into one unsupported path first.
        if (result.size() * next.size() > limit) {
          if (leanRight) {
            result = Set.of(RegexPath.toUnsupported(result));
          } else {
            next = Set.of(RegexPath.toUnsupported(next));
          }
        }
        // Kept in insertion order; equal paths reached different ways count once.
        Set<RegexPath> joined = new LinkedHashSet<>();
        for (RegexPath head : result) {
          for (RegexPath tail : next) {
            joined.add(head.concat(tail));
          }
        }
        result = joined;
      }
      return result;
    }

    @Override
    public boolean isFinite() {
      return parts.stream().allMatch(Term::isFinite);
    }
  }
}
