// Replacement for ai.grazie.spell.suggestion.ranker.LinearAggregatingSuggestionRanker, written from this project's calls: scores suggestions by a weighted sum of other rankers' scores.
package ai.grazie.spell.suggestion.ranker;

import java.util.Map;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class LinearAggregatingSuggestionRanker implements SuggestionRanker {
  private final Map<SuggestionRanker, Double> weights;

  public LinearAggregatingSuggestionRanker(Map<SuggestionRanker, Double> weights) {
    this.weights = Map.copyOf(weights);
  }

  @Override
  public double score(String word, String candidate) {
    return weights.entrySet().stream().mapToDouble(e -> e.getValue() * e.getKey().score(word, candidate)).sum();
  }
}
