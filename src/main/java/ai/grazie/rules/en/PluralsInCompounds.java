package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;

import java.util.Locale;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Singular forms of plural nouns, for nouns that a singular modifier or compound requires.
 */
@NullMarked
class PluralsInCompounds {

  /**
   * The singular of a regular plural ("blocks" -> "block", "boxes" -> "box", "cities" -> "city") in the case
   * the noun is written in, from its NNS lemma; null for irregular plurals ("children", "leaves") or unknown words.
   */
  static @Nullable String toRegularSingular(Node pluralNoun) {
    String form = pluralNoun.form(), low = pluralNoun.lowForm();
    // Readings from the sentence come first, then those from tagging the word alone; the first NNS
    // lemma that yields a singular wins.
    return StreamEx.of(pluralNoun.tokenReadings()).append(pluralNoun.tagIndependently().tokenReadings())
      .filter(r -> "NNS".equals(r.pos()) && r.lemma() != null)
      .map(r -> r.lemma().toLowerCase(Locale.ROOT))
      .map(lemma -> {
        int n = form.length();
        // The result is cut from the written form, so its case survives: "Blocks" -> "Block".
        if (low.equals(lemma + "s")) return form.substring(0, n - 1);
        if (low.equals(lemma + "es") && lemma.matches(".*(s|x|z|ch|sh|o)")) return form.substring(0, n - 2);
        if (lemma.endsWith("y") && low.equals(lemma.substring(0, lemma.length() - 1) + "ies")) {
          // "CITIES" gives "CIT" plus "Y", following the case of the last letter.
          return form.substring(0, n - 3) + (Character.isUpperCase(form.charAt(n - 1)) ? "Y" : "y");
        }
        return null;
      })
      .nonNull().findFirst().orElse(null);
  }
}
