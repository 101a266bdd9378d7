package ai.grazie.rules.en;

import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;

/**
 * Differences between the English variants (the {@link EnglishParameters#VARIANT} values "US", "GB", "CA", "AU"...)
 * in punctuation and spelling.
 */
@NullMarked
class VariantDifferences {

  /** Variants that put commas and periods before a closing quote: ‘he said “yes,” and left’ */
  static final NodePattern punctBeforeQuotesVariant = EnglishParameters.VARIANT.withValue("US|CA");

  /** Variants that put them after the closing quote unless they belong to the quotation: ‘he said “yes”, and left’ */
  static final NodePattern punctAfterQuotesVariant = EnglishParameters.VARIANT.withValue("GB.*|AU|NZ|IE|ZA|IN");

  /**
   * A British spelling, and how to get the American one from it; {@code sharedInGB}: the American form is also
   * usual in British English ("realize", "learned"), so it isn't dropped there.
   */
  private record Difference(Pattern british, String american, boolean sharedInGB) {
    boolean pairs(String gb, String us) {
      // The patterns are anchored at "$", so they match at most once: "travelled" matches
      // "ll(ed)$" and becomes "traveled", which must equal the other form.
      return british.matcher(gb).find() && british.matcher(gb).replaceFirst(american).equals(us);
    }
  }

  /**
   * Any matching entry counts, so order doesn't matter. "lt$" appears twice because "spelt" ->
   * "spelled" and "spoilt" -> "spoiled" need different endings.
   */
  private static final List<Difference> differences = List.of(
    new Difference(Pattern.compile("our(s|ed|ing)?$"), "or$1", false),            // colours, colors
    new Difference(Pattern.compile("tre(s|d)?$"), "ter$1", false),                // centres, centers
    new Difference(Pattern.compile("ll(ed|ing|er|ers)$"), "l$1", false),          // travelled, traveled
    new Difference(Pattern.compile("ys(e|es|ed|ing)$"), "yz$1", false),           // analysed, analyzed
    new Difference(Pattern.compile("ogue(s)?$"), "og$1", false),                  // catalogues, catalogs
    new Difference(Pattern.compile("is(e|es|ed|ing|ation|ations)$"), "iz$1", true), // realised, realized
    new Difference(Pattern.compile("([nmp])t$"), "$1ed", true),                   // learnt, learned
    new Difference(Pattern.compile("lt$"), "lled", true),                         // spelt, spelled
    new Difference(Pattern.compile("lt$"), "led", true)                           // spoilt, spoiled
  );

  /**
   * Drops the forms spelled for another variant when the list also has the form for the text's variant:
   * "travelled" from ["traveled", "travelled"] in American English, "traveled" in British English.
   * Without a variant, or where the variants differ only in part (Canada), all forms are kept.
   */
  static List<String> removeVariantIncompatibleSuggestions(List<String> suggestions, Tree tree) {
    String variant = EnglishParameters.VARIANT.getValue(tree);
    // The British list matches punctAfterQuotesVariant. "CA" and unknown variants are neither, so
    // every form is kept.
    boolean us = variant.equals("US"), gb = variant.matches("GB.*|AU|NZ|IE|ZA|IN");
    // With fewer than two suggestions, there is nothing to choose between, and the same list is
    // returned.
    if (!us && !gb || suggestions.size() < 2) return suggestions;
    return StreamEx.of(suggestions).remove(word -> {
      String low = word.toLowerCase(Locale.ROOT);
      // Comparison is in lower case, so "Colour" pairs with "color". In the US, a word is dropped
      // if it is the British form of another suggestion. Elsewhere, the American form is dropped
      // unless sharedInGB, so ["realize", "realise"] stays whole.
      return StreamEx.of(suggestions).map(s -> s.toLowerCase(Locale.ROOT)).anyMatch(other -> StreamEx.of(differences).anyMatch(d ->
        us ? d.pairs(low, other) : !d.sharedInGB() && d.pairs(other, low)));
    }).toList();
  }
}
