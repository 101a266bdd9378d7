package ai.grazie.rules.de;

import ai.grazie.rules.tree.NodePattern;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;

/** Parts of German dates. */
@NullMarked
class GermanDateChecker {
  /** A month name, including the Austrian "Jänner" and "Feber": "3. Juni", "Mai 2019". */
  static final NodePattern monthName = N.formCaseSensitive(
    "Januar|Jänner|Februar|Feber|März|April|Mai|Juni|Juli|August|September|Oktober|November|Dezember");
}
