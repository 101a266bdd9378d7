// Replacement for ai.grazie.nlp.patterns.Pattern, written from this project's calls: finds text ranges; combinators filter or widen them.
package ai.grazie.nlp.patterns;

import ai.grazie.text.TextRange;

import java.util.List;
import java.util.function.Function;

import kotlin.text.MatchResult;
import kotlin.text.Regex;

import org.jspecify.annotations.NullMarked;

/** Something that finds ranges in a text. The combinators call this pattern's {@link #find} each time, so overrides count. */
@NullMarked
public abstract class Pattern {
  /** Every match in the text, in the text's own offsets. */
  public abstract List<TextRange> find(CharSequence text);

  /** This pattern's matches that share no character with a match of {@code other}. */
  public Pattern exclude(Pattern other) {
    return of(text -> {
      List<TextRange> excluded = other.find(text);
      return find(text).stream()
        .filter(r -> excluded.stream().noneMatch(e -> e.getStart() < r.getEndExclusive() && r.getStart() < e.getEndExclusive()))
        .toList();
    });
  }

  /** This pattern's matches that don't split a word: a match may not start or end between two word characters. */
  public Pattern withWordBoundariesAround() {
    return of(text -> find(text).stream()
      .filter(r -> !splitsWord(text, r.getStart()) && !splitsWord(text, r.getEndExclusive()))
      .toList());
  }

  /**
   * Each match with its start moved left over the text that {@code reversed} matches when read backwards from
   * just before the match (the regex is written for the reversed text).
   */
  public Pattern expandBack(Regex reversed) {
    return of(text -> find(text).stream().map(r -> {
      MatchResult before = reversed.matchAt(reversedBefore(text, r.getStart()), 0);
      return before == null ? r : new TextRange(r.getStart() - before.getValue().length(), r.getEndExclusive());
    }).toList());
  }

  /** The matches before which, read backwards from the match start, {@code reversed} matches. */
  public Pattern afterReversed(Regex reversed) {
    return of(text -> find(text).stream().filter(r -> reversed.matchesAt(reversedBefore(text, r.getStart()), 0)).toList());
  }

  private static CharSequence reversedBefore(CharSequence text, int offset) {
    return new StringBuilder(text.subSequence(0, offset)).reverse();
  }

  private static boolean splitsWord(CharSequence text, int offset) {
    return offset > 0 && offset < text.length() && isWordChar(text.charAt(offset - 1)) && isWordChar(text.charAt(offset));
  }

  private static boolean isWordChar(char c) {
    return Character.isLetterOrDigit(c) || c == '_';
  }

  private static Pattern of(Function<CharSequence, List<TextRange>> find) {
    return new Pattern() {
      @Override
      public List<TextRange> find(CharSequence text) {
        return find.apply(text);
      }
    };
  }
}
