package ai.grazie.rules.util.regex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * One way through a regex: its {@link Term.Literal} and {@link Unsupported} elements in order, neighbours of the same
 * kind joined, no empty literal.
 */
@NullMarked
record RegexPath(List<Term> elements) {
  /**
   * The path that matches only the empty string.
   */
  static final RegexPath EMPTY = new RegexPath(List.of());

  static RegexPath of(Term element) {
    // An empty literal becomes EMPTY, so no path ever holds one.
    return element instanceof Term.Literal l && l.text().isEmpty() ? EMPTY : new RegexPath(List.of(element));
  }

  /** All the paths as one unsupported element. */
  static RegexPath toUnsupported(Set<RegexPath> paths) {
    // Finite only if every element is. An empty set gives finite.
    return of(new Unsupported(StreamEx.of(paths).flatCollection(RegexPath::elements).allMatch(Term::isFinite)));
  }

  /** The only element, or null when the path has none or several. */
  @Nullable Term single() {
    return elements.size() == 1 ? elements.getFirst() : null;
  }

  RegexPath concat(RegexPath other) {
    // An empty path is the identity for concatenation.
    if (elements.isEmpty() || other.elements.isEmpty()) return elements.isEmpty() ? other : this;
    List<Term> joined = new ArrayList<>(elements.subList(0, elements.size() - 1));
    Term last = elements.getLast(), first = other.elements.getFirst();
    // Adjacent literals merge, e.g. "ab" + "c" gives "abc". Adjacent unsupported parts merge into
    // one that is finite only if both are.
    if (last instanceof Term.Literal a && first instanceof Term.Literal b) {
      joined.add(new Term.Literal(a.text() + b.text()));
    } else if (last instanceof Unsupported a && first instanceof Unsupported b) {
      joined.add(new Unsupported(a.isFinite() && b.isFinite()));
    } else {
      joined.add(last);
      joined.add(first);
    }
    joined.addAll(other.elements.subList(1, other.elements.size()));
    return new RegexPath(joined);
  }

  /** The string this path matches, or null when it has an unsupported element. */
  @Nullable String literal() {
    Term single = single();
    // Merging keeps a literal-only path to one element, so only an empty path or a single literal
    // has a string.
    return elements.isEmpty() ? "" : single instanceof Term.Literal l ? l.text() : null;
  }
}
