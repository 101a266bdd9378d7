package ai.grazie.rules.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

import org.jspecify.annotations.NullMarked;

/** A span of text offsets; {@code end} is exclusive, and an empty range marks a position. */
@NullMarked
public record TextRange(int start, int end) {
  public int length() {
    return end - start;
  }

  public boolean encloses(TextRange other) {
    return start <= other.start && other.end <= end;
  }

  /** Whether the ranges overlap or are adjacent. */
  public boolean touches(TextRange other) {
    // Both checks use <=, so [0,3) and [3,5) touch, and an empty range touches any range it lies
    // in or at an end of.
    return start <= other.end && other.start <= end;
  }

  /**
   * Walks ranges sorted by start and merges each into the range built so far while {@code shouldMerge(built, next)}
   * holds; the merged range spans both.
   */
  public static List<TextRange> mergeConditionally(Stream<TextRange> sortedByStart, BiPredicate<TextRange, TextRange> shouldMerge) {
    List<TextRange> result = new ArrayList<>();
    sortedByStart.forEach(next -> {
      // The first range is never tested against anything; it seeds the result.
      if (!result.isEmpty() && shouldMerge.test(result.getLast(), next)) {
        TextRange last = result.removeLast();
        // Math.max keeps the end when next lies wholly inside last: [0,10) then [2,5) gives
        // [0,10).
        result.add(new TextRange(last.start, Math.max(last.end, next.end)));
      } else {
        result.add(next);
      }
    });
    return result;
  }
}
