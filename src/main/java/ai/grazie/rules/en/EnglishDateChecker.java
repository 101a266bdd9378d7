package ai.grazie.rules.en;

import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

import org.jspecify.annotations.NullMarked;

/** English month and weekday names, on top of the language-neutral date parts ({@link DateChecker#year}). */
@NullMarked
final class EnglishDateChecker extends DateChecker {
  /**
   * The name lists and patterns are instance fields, so rules reach them through this single
   * instance.
   */
  static final EnglishDateChecker INSTANCE = new EnglishDateChecker();

  /** The full month names, capitalized */
  final List<String> monthNames = List.of("January", "February", "March", "April", "May", "June", "July",
                                          "August", "September", "October", "November", "December");

  /** A capitalized month name or its abbreviation: "May", "Sept" */
  final NodePattern month = NodePattern.N.formCaseSensitive(String.join("|", monthNames) + "|Jan|Feb|Mar|Apr|Jun|Jul|Aug|Sept?|Oct|Nov|Dec");

  /** A capitalized weekday name or its abbreviation: "Monday", "Thu" */
  final NodePattern dayOfWeek = NodePattern.N.formCaseSensitive(
    "Monday|Tuesday|Wednesday|Thursday|Friday|Saturday|Sunday|Mon|Tue|Tues|Wed|Thu|Thur|Thurs|Fri|Sat|Sun");

  /**
   * INSTANCE is the only instance.
   */
  private EnglishDateChecker() {}
}
