package ai.grazie.rules.de;

import ai.grazie.rules.Rule;

import java.util.List;

import org.jspecify.annotations.NullMarked;

/** The German rules for a caller: punctuation and typography, checked on trees built by {@link GermanTreeSupport}. */
@NullMarked
public final class GermanRules {
  /**
   * This class only exposes the rule lists and is never instantiated.
   */
  private GermanRules() {}

  /** Rules to run before the others (invisible characters). */
  public static List<Rule> priorityRules() {
    // Both lists come from PunctuationRules; this class just makes them public.
    return PunctuationRules.priorityRules();
  }

  /** Commas, abbreviations, numbers, direct speech, quotes, dashes and spacing. */
  public static List<Rule> rules() {
    return PunctuationRules.rules();
  }
}
