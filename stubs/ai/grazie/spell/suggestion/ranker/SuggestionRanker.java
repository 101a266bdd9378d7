// Replacement for ai.grazie.spell.suggestion.ranker.SuggestionRanker, written from this project's calls: orders spelling suggestions by a score.
package ai.grazie.spell.suggestion.ranker;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;

@NullMarked
public interface SuggestionRanker {
  /** How good {@code candidate} is as a correction of {@code word}: higher is better. */
  double score(String word, String candidate);

  /** The candidates, best first; equal scores keep their order. */
  default List<String> rank(String word, Collection<String> candidates) {
    return StreamEx.of(candidates).mapToEntry(c -> score(word, c))
      .sorted(Comparator.comparingDouble(e -> -e.getValue()))
      .keys().toList();
  }
}
