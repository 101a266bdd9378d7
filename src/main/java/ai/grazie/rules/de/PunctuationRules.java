package ai.grazie.rules.de;
import ai.grazie.nlp.patterns.ext.AbbreviationPatterns;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.common.ZeroWidthSpaceRule;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TreeSupport;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.languagetool.tools.StringTools;

import static ai.grazie.rules.de.Articles.zBEnd;
import static ai.grazie.rules.de.GermanTreePatterns.closingQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.dashes;
import static ai.grazie.rules.de.GermanTreePatterns.openingQuotation;
import static ai.grazie.rules.tree.NodePattern.N;

class PunctuationRules {
  static final NodePattern commaOrStronger = NodePattern.or(
    CommonPatterns.ellipsis, NodePattern.N.form("[,.;:!?|/]"), NodePattern.PUNCT.form("..+"), CommonPatterns.arrow);

  /**
   * Only the quote pairs used in German and Austrian text, a subset of the generic set below.
   */
  private static final Quotes deAtQuotes = new Quotes("„“ ‚‘ »« ›‹");

  static final Quotes genericQuotes = new Quotes("„“ ‚‘ ‘’ »« ›‹ «» ‹›");

  // an odd number of single quotes after the node means it is inside a single-quoted span
  static final NodePattern insideSingleQuotes = NodePattern.custom(n -> n.forward().filter(N.form("[‘’]")::matches).count() % 2 != 0);

  /**
   * A closing quote directly after a dot with no space before it ends the sentence even though the
   * quote, not the dot, comes last.
   */
  private static final NodePattern sentenceBoundary =
    closingQuotation.noSpaceBefore().directlyAfter(CommonPatterns.dot);

  private static final String DOT_AFTER_ORDINAL_NUM_MSG = "Ordinalzahlen benötigen einen Punkt";

  /**
   * Dots after an abbreviation or after a single non-lowercase character are excluded, so initials
   * and abbreviations do not count as a boundary before the next word. The same holds for the end
   * of "z. B." and for a node directly before a capitalized middle token.
   */
  static final NodePattern commaOrOpening = NodePattern.or(
    commaOrStronger, openingQuotation.noSpaceAfter(), dashes, N.form("[(<]"), sentenceBoundary)
    .andNot(CommonPatterns.dot.directlyAfter(NodePattern.or(N.pos(".*ABK.*"), N.formCaseSensitive("\\P{Ll}")))
              .andNot(zBEnd)
              .andNot(N.directlyBefore(CommonPatterns.capitalizedMiddle)));

  /**
   * A coordinating conjunction counts as closing when a punctuation dependent directly follows it,
   * unless it is tagged as an abbreviation.
   */
  static final NodePattern commaOrClosing = NodePattern.or(
    commaOrStronger, closingQuotation.noSpaceBefore(), dashes, N.form("[)>\\]]"), 
    N.withHeadRelation("cc").noPos("ABK.*").withDependent("punct", N.directlyAfterHead()), sentenceBoundary);

  /**
   * Matches only a node that is neither punctuation nor emoji itself and does not directly follow
   * one. An abbreviation's own dot is not counted as punctuation in either check.
   */
  static final NodePattern noPunctAroundBefore = NodePattern.not(
    CommonPatterns.punctOrEmoji.andNot(CommonPatterns.dot.directlyAfter(N.pos("ABK.*")))).andNot(
    N.directlyAfter(CommonPatterns.punctOrEmoji.andNot(CommonPatterns.dot.directlyAfter(N.pos("ABK.*")))));

  private static final String DOUBLE_PUNCTUATION = "Überflüssiges Satzzeichen?";
  private static final String FIX_SPACES = "Nach einem Satzzeichen sollte genau ein Leerzeichen stehen";
  private static final String MISSING_SPACE_ABBREVIATION = "Nach jedem Teil der Abkürzung sollte ein geschütztes Leerzeichen stehen";
  private static final String EXTRA_HYPHEN = "Überflüssiger Bindestrich?";
  private static final String MISSING_IN_CLAUSE_COMMA = "Fehlendes Komma zwischen Satzgliedern?";
  private static final String MISSING_COMMA_COORDINATION = "Fehlendes Komma in einer Satzreihe?";
  private static final String MISSING_COMMA_BEFORE_DEPENDENT_CLAUSE = "Fehlendes Komma vor einem Nebensatz?";
  private static final String MISSING_COMMA_AFTER_DEPENDENT_CLAUSE = "Fehlendes Komma nach einem Nebensatz?";
  private static final String MISSING_COMMA_DEPENDENT_CLAUSE = "Fehlende Kommas bei einem Nebensatz?";
  static final String MISSING_SPACE = "Fehlendes Leerzeichen";
  private static final String MISSING_SPACE_Q = "Fehlendes Leerzeichen?";
  private static final String HYPHEN_VS_DASH_RANGE =
    "Mit Von-bis-Angaben wird der Gedankenstrich (–) und kein Bindestrich (-) verwendet";
  private static final String MISSING_PUNCTUATION_AFTER_DIRECT_SPEECH = "Fehlendes Satzzeichen nach der direkten Rede?";
  private static final String MISSING_COMMA_AFTER_DIRECT_SPEECH = "Fehlendes Komma nach der direkten Rede?";
  private static final String MISSING_PUNCTUATION_BEFORE_DIRECT_SPEECH = "Fehlendes Satzzeichen vor der direkten Rede?";
  private static final String MISSING_DOT_MSG = "Fehlt der Punkt am Ende des Satzes?";
  private static final String NBSP_PROPER_NAME = "Verwenden Sie geschützte Leerzeichen nach abgekürzten Vornamen";
  private static final String NBSP_NUMBER_UNIT = "Verwenden Sie geschützte Leerzeichen zwischen einer Zahl und einer Einheit";
  private static final String NBSP_IBAN = "Teilen Sie die IBAN zur besseren Lesbarkeit nach jedem vierten Zeichen durch geschützte Leerzeichen auf";
  private static final String NBSP_NUMBERS = "Nach DIN 5008 sind die Ziffern bei längeren Zahlen durch geschützte Leerzeichen zu gruppieren";
  private static final String NBSP_MONEY_NUMBERS = "Verwenden Sie geschützte Leerzeichen, um die Ziffern bei längeren Geldbeträgen zu gruppieren";
  private static final String DOT_MONEY_NUMBERS = "Nach DIN 5008 sind die Ziffern bei längeren Geldbeträgen durch Punkte zu gruppieren";
  private static final String NO_NBSP_PROPER_NAME = "Verwenden Sie geschützte Leerzeichen nur zwischen abgekürzten Vornamen und Nachnamen";
  private static final String MOVE_PUNCTUATION_AFTER_QUOTE = "Sollte das Satzzeichen nach dem Anführungszeichen stehen?";
  private static final String ONE_DOT_ABBREVIATION = "Diese Abkürzung sollte nur mit einem Punkt geschrieben werden";
  private static final String EXTRA_COMMA =
    "Ein Komma wird in der Regel nur zwischen Haupt- und Nebensätzen oder bei Zusätzen und Einschüben gesetzt";
  private static final String COMPARATIVE_NO_COMMA =
    "Bei Vergleich mit „als“, wenn kein Nebensatz folgt, darf kein Komma gesetzt werden";
  private static final String CONJ_NO_COMMA =
    "Bei Konjunktionen, die gleichgeordnete Satzteile verbinden, darf kein Komma gesetzt werden";
  private static final String BRAUCHEN_SCHEINEN_PFLEGEN_NO_COMMA =
    "In Verbindung mit einem Infinitiv mit „zu“ wird dieses Verb nicht durch Komma von der Infinitivgruppe abgetrennt";
  private static final String HYPHEN_TO_DASH_MSG = "Meinten Sie den Gedankenstrich?";
  private static final String NO_PUNCTUATION_AFTER_FAREWELL = "Verwenden Sie kein Satzzeichen nach der Schlussformel";
  /**
   * Copied into a HashSet for fast membership checks.
   */
  private static final Set<String> mistakenlyDottedAbbreviations =
    new HashSet<>(AbbreviationPatterns.germanMistakenlyDotted);
  private static final String PUNCTUATION_IN_DIPLOMA_DEGREES =
    "Schreiben Sie diese Abkürzung mit Punkten und einem Bindestrich";

  // matches a conjunction whose compound head can be split so that its first part plus the conjunction is a known word
  private static final NodePattern pairedCompounds = N.directlyBefore(
    N.markAs("Conj").withHead("conj", NodePattern.custom((head, match) -> {
      Node conj = match.getMarkedNode("Conj");
      // Tries each split point from the end backwards, keeping at least four characters in the
      // first part and three in the tail; e.g. a 10-letter head tries i = 7, 6, 5, 4. Words of
      // seven letters or fewer are never split, so the pattern fails for them.
      for (int i = head.form().length() - 3; i > 3; i--) {
        String firstPartInCompound = head.form().substring(0, i);
        String lastPartInCompound = head.form().substring(i);

        TreeSupport support = head.tree().treeSupport();
        String newWord = firstPartInCompound + conj.lowForm();
        // A split counts only when the first part joined with the conjunction is tagged with some
        // part of speech and the tail is tagged as written or with its first letter uppercased.
        // The uppercase retry lets a lowercase noun tail such as a compound remainder still be
        // found.
        if (support.tagToken(newWord).hasPos(".*") &&
          (support.tagToken(lastPartInCompound).hasPos(".*") ||
            support.tagToken(StringTools.uppercaseFirstChar(lastPartInCompound)).hasPos(".*"))) {
          // The first split that passes wins, so longer first parts are preferred over shorter
          // ones.
          return match;
        }
      }
      // Returning null means no split worked, and the conjunction is not treated as a paired
      // compound.
      return null;
    }))
  ).directlyAfter(NodePattern.or(CommonPatterns.comma, CommonPatterns.possiblySkipUp("punct", 
    NodePattern.or(N.pos("ABK.*"), N.form("resp")))));

  /**
   * Anchored at index 0, so this matches on "gerne" within "gerne auch".
   */
  private static final NodePattern gerneAuch = N.inFormSequence(0, "gerne", "auch");

  /**
   * Anchored at index 1, so this matches on "folgt", the second word of "wie folgt".
   */
  private static final NodePattern wieFolgt = N.inFormSequence(1, "wie", "folgt");

  /**
   * Requires ".NET" written with no spaces and the neighbour at offset 1 in uppercase, so a
   * sentence-final dot before another word is not mistaken for it.
   */
  private static final NodePattern beforeDotNet = N.directlyBefore(
    N.inFormSequence(0, "\\.", "NET").noSpaceAround()
      .withNeighbor(1, CommonPatterns.upperCase));

  /**
   * These rules are returned separately from the other rules under the name priority rules.
   */
  static List<Rule> priorityRules() {
    return List.of(
      new ZeroWidthSpaceRule(
        "Breitenlose Leerzeichen",
        "Unicode-Breitenlose-Leerzeichen in Wörtern finden und entfernen.",
        "https://de.wikipedia.org/wiki/Breitenloses_Leerzeichen",
        "Dieses Wort enthält unsichtbare breitenlose Leerzeichen, entfernen?",
        "Sehr <b>einfa\u200bch</b>.")
    );
  }
  
}
