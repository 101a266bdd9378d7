// Replacement for ai.grazie.spell.lists.WordListWithFrequency, written from this project's calls: a speller's word list with word frequencies.
package ai.grazie.spell.lists;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import morfologik.speller.Speller;
import morfologik.stemming.Dictionary;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** The words a speller knows, each with its frequency (higher is more common): a morfologik speller dictionary with frequencies. */
@NullMarked
public class WordListWithFrequency {
  private final Speller speller;

  /** The word list of a morfologik dictionary ({@code .dict}, with its {@code .info} beside it). */
  public WordListWithFrequency(URL dictionary) {
    try {
      this.speller = new Speller(Dictionary.read(dictionary));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Whether the word is known. Case-sensitively, a listed word may also be written capitalized or in capitals
   * ("The", "THE" for "the"), but a word listed only capitalized is not known in lower case ("paris" for "Paris").
   */
  public boolean contains(String word, boolean caseSensitive) {
    if (speller.isInDictionary(word)) return true;
    String lower = word.toLowerCase(Locale.ROOT), capitalized = StringUtils.capitalize(lower);
    if (!caseSensitive || word.equals(word.toUpperCase(Locale.ROOT))) {
      return speller.isInDictionary(lower) || speller.isInDictionary(capitalized);
    }
    return word.equals(capitalized) && speller.isInDictionary(lower);
  }

  /** Known words near the word, the likeliest first; a new list the caller may change. */
  public List<String> suggest(String word) {
    return speller.findReplacements(word);
  }

  /** The word's frequency class, or null for a word not in the list. */
  public @Nullable Integer getFrequency(String word) {
    return speller.isInDictionary(word) ? speller.getFrequency(word) : null;
  }
}
