// Replacement for ai.grazie.spell.suggestion.ranker.PhoneticSuggestionRanker, written from this project's calls: scores suggestions by how alike they sound.
package ai.grazie.spell.suggestion.ranker;

import ai.grazie.nlp.phonetics.metaphone.DoubleMetaphone;

import org.apache.commons.text.similarity.LevenshteinDistance;
import org.jspecify.annotations.NullMarked;

/**
 * Scores a candidate by how close its Double Metaphone codes are to the word's: 1 when a code is the same,
 * less by the share of the code that differs (primary and alternate codes compared, the better taken).
 */
@NullMarked
public class PhoneticSuggestionRanker implements SuggestionRanker {
  private final DoubleMetaphone metaphone;

  public PhoneticSuggestionRanker(DoubleMetaphone metaphone) {
    this.metaphone = metaphone;
  }

  @Override
  public double score(String word, String candidate) {
    return Math.max(
      similarity(metaphone.doubleMetaphone(word), metaphone.doubleMetaphone(candidate)),
      similarity(metaphone.doubleMetaphone(word, true), metaphone.doubleMetaphone(candidate, true)));
  }

  private static double similarity(String code1, String code2) {
    int length = Math.max(code1.length(), code2.length());
    return length == 0 ? 1 : 1 - (double) LevenshteinDistance.getDefaultInstance().apply(code1, code2) / length;
  }
}
