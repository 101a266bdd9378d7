package ai.grazie.rules.ru;

import ai.grazie.rules.Rule;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;

/** The Russian rules, in the lists a caller runs them in: the highest-priority ones first, then the priority ones, then the rest. */
@NullMarked
public class RussianRules {
  public static List<Rule> highestPriorityRules() {
    return PunctuationRules.highestPriorityRules();
  }

  public static List<Rule> priorityRules() {
    // Grammar rules come before the punctuation rules here and in rules().
    return StreamEx.of(GrammarRules.priorityRules()).append(PunctuationRules.priorityRules()).toList();
  }

  public static List<Rule> rules() {
    // The hyphen-to-dash rule is appended after all the other punctuation rules.
    return StreamEx.of(GrammarRules.rules()).append(PunctuationRules.rules()).append(PunctuationRules.hyphenToDashRule()).toList();
  }
}
