// Replacement for ai.grazie.nlp.similarity.Levenshtein, written from this project's calls: edit distance where swapping two adjacent characters is one edit.
package ai.grazie.nlp.similarity;

import org.apache.commons.text.similarity.DamerauLevenshteinDistance;
import org.jspecify.annotations.NullMarked;

@NullMarked
public final class Levenshtein {
  private Levenshtein() {}

  public static final class WithDamerau {
    private static final DamerauLevenshteinDistance damerau = new DamerauLevenshteinDistance();

    private WithDamerau() {}

    /** The number of insertions, deletions, substitutions and adjacent swaps that turn one text into the other. */
    public static int distance(CharSequence a, CharSequence b) {
      return damerau.apply(a, b);
    }
  }
}
