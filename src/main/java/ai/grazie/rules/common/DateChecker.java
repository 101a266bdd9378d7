package ai.grazie.rules.common;

import ai.grazie.rules.tree.NodePattern;

import org.jspecify.annotations.NullMarked;

/** Date parts that read the same in every language; language-specific checkers extend it with month and day names. */
@NullMarked
public class DateChecker {
  /** A year of the last five centuries or this one, written with four digits: "1848", "2024". */
  public static final NodePattern year = NodePattern.N.form("(1[5-9]|20)\\d\\d");

  /** A date written as one token with dots: "24.12.", "1.5.2024", "03.10.90". */
  public static final NodePattern dottedDateNode =
    NodePattern.N.form("(0?[1-9]|[12]\\d|3[01])\\.(0?[1-9]|1[0-2])\\.(\\d\\d|\\d{4})?");

  /**
   * Protected so that language-specific checkers can extend it; its patterns are static.
   */
  protected DateChecker() {}
}
