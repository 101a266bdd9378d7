// Replacement for ai.grazie.spell.lists.WordListWithFrequency, written from this project's calls: a speller's word list with word frequencies.
package ai.grazie.spell.lists;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.apache.commons.text.similarity.DamerauLevenshteinDistance;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** The words a speller knows, each with its frequency (higher is more common). */
@NullMarked
public class WordListWithFrequency {
  /** Suggestions are at most this many edits away. */
  private static final int MAX_EDITS = 2;
  private static final DamerauLevenshteinDistance distance = new DamerauLevenshteinDistance(MAX_EDITS);

  private final Map<String, Integer> frequencies;
  private final Set<String> lowerCased;

  public WordListWithFrequency(Map<String, Integer> frequencies) {
    this.frequencies = Map.copyOf(frequencies);
    this.lowerCased = StreamEx.ofKeys(frequencies).map(WordListWithFrequency::lower).toImmutableSet();
  }

  /**
   * Whether the word is known. Case-sensitively, a listed word may also be written capitalized or in capitals
   * ("The", "THE" for "the"), but a word listed only capitalized is not known in lower case ("paris" for "Paris").
   */
  public boolean contains(String word, boolean caseSensitive) {
    if (frequencies.containsKey(word)) return true;
    String lower = lower(word);
    if (!caseSensitive || word.equals(word.toUpperCase(Locale.ROOT))) return lowerCased.contains(lower);
    return word.equals(word.substring(0, 1).toUpperCase(Locale.ROOT) + lower.substring(1))
      && frequencies.containsKey(lower);
  }

  /** Other known words at most two edits (Damerau-Levenshtein, ignoring case) away: the closest first, then the more frequent. */
  public List<String> suggest(String word) {
    String lower = lower(word);
    return StreamEx.ofKeys(frequencies)
      .filter(w -> !w.equals(word))
      .mapToEntry(w -> distance.apply(lower, lower(w)))
      .filterValues(d -> d >= 0)
      .sorted(Map.Entry.<String, Integer>comparingByValue().thenComparing(e -> -frequencies.get(e.getKey())))
      .keys()
      .toMutableList();
  }

  public @Nullable Integer getFrequency(String word) {
    return frequencies.get(word);
  }

  private static String lower(String word) {
    return word.toLowerCase(Locale.ROOT);
  }
}
