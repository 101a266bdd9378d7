/*
 * Parses a JDK regex into a Term tree with a recursive-descent Parser. caseSensitiveMatcher then
 * chooses how to match: if the term is finite and every enumerated path is a plain literal,
 * matching is a set lookup; otherwise the source is compiled with java.util.regex. Any parse error
 * in parse turns the whole regex into one infinite Unsupported term, which always takes the
 * compiled-Pattern route.
 */
package ai.grazie.rules.util.regex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;

/**
 * A JDK-dialect regex, parsed into {@link Term}s: literal characters, groups, alternation and {@code ?} are
 * understood; character classes and repetitions are {@link Unsupported} parts; a regex with any other construct
 * (anchors, lookaround, back-references...) is unsupported as a whole.
 */
@NullMarked
public final class Regex {
  /** The most alternatives a matcher looks up directly. */
  private static final int LIMIT = 64;
  private final String source;
  final Term term;

  private Regex(String source, Term term) {
    this.source = source;
    this.term = term;
  }

  public static Regex parse(String regex) {
    Parser parser = new Parser(regex);
    Term term;
    try {
      term = parser.alternation();
      // Leftover input means the top-level alternation stopped at a ')' that has no opening group.
      if (parser.pos < regex.length()) term = new Unsupported(false);
    } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
      // Covers constructs that atom rejects and charAt or substring running past the end, e.g. an
      // unclosed '[' or a '{' with no '}'.
      term = new Unsupported(false);
    }
    return new Regex(regex, term);
  }

  /** Looks the text up among the strings the regex matches when they are few and known, else runs the full regex. */
  public RegexMatcher caseSensitiveMatcher() {
    if (term.isFinite()) {
      // Paths that enumerate folds into Unsupported elements give a null literal, so the lookup is
      // used only when every path is exact. Example: "a\\.b" gives the single path "a.b" and the
      // set {"a.b"}, while "a.b" has an Unsupported element and falls through to Pattern.
      List<String> texts = StreamEx.of(term.enumerate(LIMIT, false)).map(RegexPath::literal).toList();
      if (!texts.contains(null)) return Set.copyOf(texts)::contains;
    }
    Pattern pattern = Pattern.compile(source);
    return text -> pattern.matcher(text).matches();
  }

  private static final class Parser {
    private final String s;
    private int pos;

    Parser(String s) {
      this.s = s;
    }

    /**
     * Stops at the end of input or at ')'. The ')' is consumed by the caller: atom for a group, or
     * it is left over for parse at the top level.
     */
    Term alternation() {
      List<Term> options = new ArrayList<>(List.of(sequence()));
      while (pos < s.length() && s.charAt(pos) == '|') {
        pos++;
        options.add(sequence());
      }
      return options.size() == 1 ? options.getFirst() : new Or(options);
    }

    private Term sequence() {
      List<Term> parts = new ArrayList<>();
      // An empty branch, as in "a||b" or "()", becomes a Seq with no parts, which matches only the
      // empty string.
      while (pos < s.length() && s.charAt(pos) != '|' && s.charAt(pos) != ')') {
        parts.add(quantified(atom()));
      }
      return parts.size() == 1 ? parts.getFirst() : new Term.Seq(parts);
    }

    private Term atom() {
      char c = s.charAt(pos++);
      switch (c) {
        case '(' -> {
          // Only the non-capturing "(?:" group is accepted. Any other "(?" form throws and makes
          // the whole regex unsupported.
          if (s.startsWith("?", pos)) {
            if (!s.startsWith("?:", pos)) throw new IllegalArgumentException("group kind");
            pos += 2;
          }
          Term inner = alternation();
          if (s.charAt(pos++) != ')') throw new IllegalArgumentException("unclosed group");
          return inner;
        }
        case '[' -> {
          // A leading '^' and a ']' directly after '[' or "[^" belong to the class, so both are
          // skipped before the closing bracket is searched for. A nested '[' raises the depth, and
          // an escaped character is skipped.
          if (s.charAt(pos) == '^') pos++;
          if (s.charAt(pos) == ']') pos++;
          for (int depth = 1; depth > 0; ) {
            char d = s.charAt(pos++);
            if (d == '\\') pos++;
            else if (d == '[') depth++;
            else if (d == ']') depth--;
          }
          // Finite because a class matches one character out of a finite set.
          return new Unsupported(true);
        }
        case '.' -> {
          return new Unsupported(true);
        }
        case '\\' -> {
          char e = s.charAt(pos++);
          // An escaped non-alphanumeric character, such as "\\.", is that literal character.
          if (!Character.isLetterOrDigit(e)) return new Term.Literal(String.valueOf(e));
          // The shorthand classes are finite. Other letter or digit escapes, such as \b, \p or the
          // back-reference \1, throw.
          if ("dDwWsS".indexOf(e) >= 0) return new Unsupported(true);
          throw new IllegalArgumentException("escape \\" + e);
        }
        // Anchors are rejected, and a quantifier reaching atom has no atom before it.
        case '^', '$', '?', '*', '+', '{' -> throw new IllegalArgumentException("construct " + c);
        default -> {
          return new Term.Literal(String.valueOf(c));
        }
      }
    }

    private Term quantified(Term atom) {
      if (pos >= s.length()) return atom;
      Term result;
      switch (s.charAt(pos)) {
        // "x?" becomes an alternation of x and the empty string.
        case '?' -> result = new Or(List.of(atom, new Term.Literal("")));
        case '*', '+' -> result = new Unsupported(false);
        case '{' -> {
          // "{2}" and "{2,3}" stay finite when the atom is; in "{2,}" the split gives ["2", ""],
          // which is open-ended. If no '}' exists, close is -1 and substring throws, which parse
          // catches.
          int close = s.indexOf('}', pos);
          String[] bounds = s.substring(pos + 1, close).split(",", -1);
          result = new Unsupported(atom.isFinite() && (bounds.length == 1 || !bounds[1].isEmpty()));
          pos = close;
        }
        default -> {
          return atom;
        }
      }
      // Steps past the quantifier character; after "{...}", pos was set to the '}', so this skips
      // it.
      pos++;
      // a lazy or possessive quantifier matches the same strings
      if (pos < s.length() && (s.charAt(pos) == '?' || s.charAt(pos) == '+')) pos++;
      return result;
    }
  }
}
