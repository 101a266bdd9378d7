// Replacement for ai.grazie.spell.suggestion.ranker.JaroWinklerSuggestionRanker, written from this project's calls: scores suggestions by Jaro-Winkler similarity.
package ai.grazie.spell.suggestion.ranker;

import java.util.Locale;

import org.apache.commons.text.similarity.JaroWinklerSimilarity;
import org.jspecify.annotations.NullMarked;

/** Scores a candidate by how alike it is spelled (0 to 1, case ignored), favouring a shared beginning. */
@NullMarked
public class JaroWinklerSuggestionRanker implements SuggestionRanker {
  private static final JaroWinklerSimilarity similarity = new JaroWinklerSimilarity();

  @Override
  public double score(String word, String candidate) {
    return similarity.apply(word.toLowerCase(Locale.ROOT), candidate.toLowerCase(Locale.ROOT));
  }
}
