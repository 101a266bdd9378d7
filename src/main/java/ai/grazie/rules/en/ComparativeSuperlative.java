package ai.grazie.rules.en;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.NullMarked;

/**
 * Comparison of adjectives: one-syllable adjectives take -er/-est ("big", "nice"), longer ones take "more"/"most".
 */
@NullMarked
class ComparativeSuperlative {
  private static final Pattern vowelGroup = Pattern.compile("[aeiouy]+");

  /** Whether the word has one syllable, counting vowel groups: a silent final "e" and a leading "y" don't count, a final "-le" after a consonant does */
  static boolean hasSingleSyllable(String word) {
    String w = word.toLowerCase(Locale.ROOT);
    // An empty word, or one with digits, hyphens or apostrophes, never counts as one-syllable.
    if (w.isEmpty() || !w.chars().allMatch(Character::isLetter)) return false;
    // This is tested before the final "e" is stripped below, because stripping it would hide the
    // "-le".
    boolean syllabicLe = w.matches(".*[^aeiouy]le");                 // "simple", "able"
    w = w.replaceFirst("^y", "").replaceFirst("(?<=[^aeiouy])e$", ""); // "young", "large"
    // "simple" becomes "simpl", which has one vowel group plus the syllabic "-le", giving 2.
    // "large" becomes "larg", giving 1.
    int syllables = syllabicLe ? 1 : 0;
    Matcher m = vowelGroup.matcher(w);
    while (m.find()) syllables++;
    return syllables == 1;
  }
}
