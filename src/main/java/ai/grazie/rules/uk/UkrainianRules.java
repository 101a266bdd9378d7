package ai.grazie.rules.uk;

import ai.grazie.rules.Rule;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;

/** The Ukrainian rules, in the lists a caller runs them in: the priority ones first, then the rest. */
@NullMarked
public class UkrainianRules {
  public static List<Rule> priorityRules() {
    // The priority list holds only the punctuation priority rules.
    return PunctuationRules.priorityRules();
  }

  public static List<Rule> rules() {
    // Punctuation rules come first, then the style rules, then hyphen-to-dash and word separation.
    return StreamEx.of(PunctuationRules.rules()).append(StyleRules.rules())
      .append(PunctuationRules.hyphenToDashRule(), WordSeparation.rule()).toList();
  }
}
