/*
 * Builds German punctuation and typography checks as declarative patterns over a dependency-parsed
 * sentence. rules() and priorityRules() assemble the rule objects, and each PatternRule gets a
 * key, German texts, examples and a supplier that calls one of the private builders below. The
 * patterns test word forms, POS tags and head relations, and they mark nodes by name so that later
 * lambdas can read them. Each pattern attaches a NodeCorrector fix and a message; some lambdas
 * compute raw offsets in the sentence text. Shared static patterns such as commaOrOpening,
 * commaOrClosing, needCoordinationComma and needSubordinationComma feed the comma rules, and
 * getNodeRangesForSubordinationComma turns a matched clause into the ranges that CommaLicense
 * checks for missing commas. A per-tree cache of comma licenses lets unmandatedComma leave alone
 * commas that a relative or adverbial clause justifies.
 */
package ai.grazie.rules.de;
import ai.grazie.nlp.langs.Language;
import ai.grazie.nlp.patterns.ext.AbbreviationPatterns;
import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommaLicense.NeedCommas;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.common.FormattingIssues;
import ai.grazie.rules.common.PairedPunctuation;
import ai.grazie.rules.common.PhraseCommaChange;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.common.ZeroWidthSpaceRule;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.NodeRange;
import ai.grazie.rules.tree.TreeCache;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.text.TextRange;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import one.util.streamex.StreamEx;

import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommaLicense.NeedCommas.around;
import static ai.grazie.rules.common.CommaLicense.addCommaDirectlyAfter;
import static ai.grazie.rules.common.CommaLicense.forPhrase;
import static ai.grazie.rules.common.CommaLicense.forRange;
import static ai.grazie.rules.common.CommonPatterns.arrow;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.ellipsis;
import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.firstToken;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.lastWord;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.lowerCase;
import static ai.grazie.rules.common.CommonPatterns.openingParen;
import static ai.grazie.rules.common.CommonPatterns.reportWithNext;
import static ai.grazie.rules.common.CommonPatterns.reportWithPrevWord;
import static ai.grazie.rules.common.CommonPatterns.upperCase;
import static ai.grazie.rules.common.FormattingIssues.joinAdjacentFixes;
import static ai.grazie.rules.de.Articles.zBEnd;
import static ai.grazie.rules.de.GermanParameters.deAtGerman;
import static ai.grazie.rules.de.GermanTreePatterns.ambiguousQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.anyQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.apos;
import static ai.grazie.rules.de.GermanTreePatterns.closingQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.dashes;
import static ai.grazie.rules.de.GermanTreePatterns.definitelyClosingQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.definitelyOpeningQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.openingQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.verbalClause;
import static ai.grazie.rules.de.GermanTreePatterns.whWord;
import static ai.grazie.rules.tree.NodeCorrector.insertAfter;
import static ai.grazie.rules.tree.NodeCorrector.regexReplace;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static java.util.Objects.requireNonNull;

/**
 * German punctuation rules: {@link #priorityRules()} and {@link #rules()} (commas, abbreviations, numbers, direct
 * speech, formatting) and the patterns they are built from.
 * German punctuation pattern builders: quotation marks, ellipses, dashes, apostrophes
 * and bracket spacing.
 */
class PunctuationRules {
  // A comma or any stronger punctuation mark
  static final NodePattern commaOrStronger = NodePattern.or(
    CommonPatterns.ellipsis, NodePattern.N.form("[,.;:!?|/]"), NodePattern.PUNCT.form("..+"), CommonPatterns.arrow);

  /**
   * Opening and closing quotation pairs, separated by spaces, that the quote check accepts when
   * deAtGerman holds. In formattingIssues, asymmetricalRule runs on this set only for those
   * variants, and every other variant uses genericQuotes, so a pair listed only there is accepted
   * outside de/at.
   */
  private static final Quotes deAtQuotes = new Quotes("„“ ‚‘ »« ›‹");

  /**
   * Wider set of quotation pairs that includes both guillemet orders. It backs the asymmetric
   * quote check for variants other than de/at. It is also the lookup table for openingToClosing
   * and closingToOpening in hasCompatibleQuote and quotePunctuation, so a pair missing here cannot
   * be recognised as belonging together anywhere in this class.
   */
  static final Quotes genericQuotes = new Quotes("„“ ‚‘ ‘’ »« ›‹ «» ‹›");

  // an odd number of single quotes after the node means it is inside a single-quoted span
  static final NodePattern insideSingleQuotes = NodePattern.custom(n -> n.forward().filter(N.form("[‘’]")::matches).count() % 2 != 0);

  /**
   * A closing quotation mark glued directly after a dot, as at the end of a quoted sentence ‹.“›.
   * Both commaOrOpening and commaOrClosing accept it, so a clause that starts or ends at such a
   * quote already counts as separated and gets no comma proposal.
   */
  private static final NodePattern sentenceBoundary =
    closingQuotation.noSpaceBefore().directlyAfter(CommonPatterns.dot);

  private static final String DOT_AFTER_ORDINAL_NUM_MSG = "Ordinalzahlen benötigen einen Punkt";

  /**
   * Left-edge separators: when the start of a phrase matches this, CommaLicense and
   * getNodeRangesForSubordinationComma treat it as already separated. A dot is not accepted as a
   * separator after a node tagged as an abbreviation, after a single character that is not a
   * lowercase letter (as in initials), at the end of the z.B. form, or before a capitalized word
   * in mid-sentence. Otherwise such dots would suppress commas that are still needed.
   */
  static final NodePattern commaOrOpening = NodePattern.or(
    commaOrStronger, openingQuotation.noSpaceAfter(), dashes, N.form("[(<]"), sentenceBoundary)
    .andNot(CommonPatterns.dot.directlyAfter(NodePattern.or(N.pos(".*ABK.*"), N.formCaseSensitive("\\P{Ll}")))
              .andNot(zBEnd)
              .andNot(N.directlyBefore(CommonPatterns.capitalizedMiddle)));

  /**
   * Right-edge separators, the counterpart of commaOrOpening. Accepted are stronger punctuation, a
   * closing quote with no space before it, dashes, closing brackets, a sentence-ending quote, and
   * a coordinating conjunction that is not tagged as an abbreviation and has a punctuation
   * dependent right after it. It is passed as the closing boundary to surroundWithCommas and
   * addMissingCommas.
   */
  static final NodePattern commaOrClosing = NodePattern.or(
    commaOrStronger, closingQuotation.noSpaceBefore(), dashes, N.form("[)>\\]]"), 
    N.withHeadRelation("cc").noPos("ABK.*").withDependent("punct", N.directlyAfterHead()), sentenceBoundary);

  /**
   * Matches a node that is neither punctuation or emoji nor directly after one. A dot that follows
   * an abbreviation does not count as punctuation on either side. coordinationComma attaches its
   * comma insertion to this, so no comma is proposed next to a mark that is already there.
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
   * HashSet copy of the library list, for quick contains checks. Callers look up either the raw
   * matched abbreviation text or a bare form with a dot appended (form + "."), so the entries are
   * compared in their dotted spelling.
   */
  private static final Set<String> mistakenlyDottedAbbreviations =
    new HashSet<>(AbbreviationPatterns.germanMistakenlyDotted);
  private static final String PUNCTUATION_IN_DIPLOMA_DEGREES =
    "Schreiben Sie diese Abkürzung mit Punkten und einem Bindestrich";

  // matches a conjunction whose compound head can be split so that its first part plus the conjunction is a known word
  private static final NodePattern pairedCompounds = N.directlyBefore(
    N.markAs("Conj").withHead("conj", NodePattern.custom((head, match) -> {
      // Conj is the word right after the leading hyphen that is being checked, and head is the
      // compound it is coordinated with through conj. The whole pattern also requires the hyphen
      // to follow a comma, or, possibly through a punct head, an abbreviation or ‹resp›.
      Node conj = match.getMarkedNode("Conj");
      // Tries split points from three characters before the end down to i = 4, so the first part
      // has at least four characters and the last part at least three. For the head ‹Haustür› (7
      // characters) only i = 4 is tried, giving ‹Haus› + ‹tür›; heads shorter than 8 characters
      // allow at most that single split.
      for (int i = head.form().length() - 3; i > 3; i--) {
        String firstPartInCompound = head.form().substring(0, i);
        String lastPartInCompound = head.form().substring(i);

        TreeSupport support = head.tree().treeSupport();
        String newWord = firstPartInCompound + conj.lowForm();
        // A split counts when the first part joined with the lowercased Conj word gets any POS
        // reading and the remaining part gets one as written or capitalized. For ‹Haustür,
        // -fenster› the tagger would need readings for ‹Hausfenster› and for ‹tür› or ‹Tür›. The
        // match is then returned, and leadingHyphen leaves the hyphen unreported because of
        // andNot(pairedCompounds).
        if (support.tagToken(newWord).hasPos(".*") &&
          (support.tagToken(lastPartInCompound).hasPos(".*") ||
            support.tagToken(StringTools.uppercaseFirstChar(lastPartInCompound)).hasPos(".*"))) {
          return match;
        }
      }
      // No split gave two known words, so the custom test fails and the leading hyphen stays
      // reportable.
      return null;
    }))
  ).directlyAfter(NodePattern.or(CommonPatterns.comma, CommonPatterns.possiblySkipUp("punct", 
    NodePattern.or(N.pos("ABK.*"), N.form("resp")))));

  /**
   * ‹gerne auch› anchored on ‹gerne›. singleInClauseComma uses it as a missing-comma trigger when
   * ‹auch› heads a later oblique. parentheticalComma uses it as an advmod dependent that makes its
   * head an insertion.
   */
  private static final NodePattern gerneAuch = N.inFormSequence(0, "gerne", "auch");

  /**
   * ‹wie folgt› anchored on ‹folgt›. needSubordinationComma skips a ccomp whose head is this
   * phrase, and missingQuestionMark does not treat it as a question word.
   */
  private static final NodePattern wieFolgt = N.inFormSequence(1, "wie", "folgt");

  /**
   * The token just before a ‹.NET› written with no spaces around the dot, where the part after the
   * dot must be upper case (neighbor 1 of the dot anchor). spaceBeforeDotNet reports this token,
   * and formattingIssues excludes it from wordInternalPunctuation so the same spot is not reported
   * twice.
   */
  private static final NodePattern beforeDotNet = N.directlyBefore(
    N.inFormSequence(0, "\\.", "NET").noSpaceAround()
      .withNeighbor(1, CommonPatterns.upperCase));

  /**
   * Returned separately from rules(). Its single rule flags zero-width spaces inside words and
   * removes them, as the example with the invisible character inside ‹einfach› shows.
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

  /**
   * Each PatternRule receives a key, a German title and description, an optional reference link, a
   * pattern supplier and examples. In the examples, <b> marks the reported span, <i> marks extra
   * context, and later strings are the accepted corrections. The patterns are passed as suppliers,
   * so none of the builder methods runs while List.of creates the list.
   */
  static List<Rule> rules() {
    return List.of(
      new Rule.PatternRule(
        "Punctuation.MISSING_DOT",
        "Fehlender Punkt am Ende des Satzes",
        "Am Satzende sollte ein Punkt stehen.",
        null,
        PunctuationRules::missingDot,
        new Example("""
          Sie haben <b>Recht</b> Ich bin daran schuld""",
          """
          Sie haben <b>Recht.</b> Ich bin daran schuld"""),
        new Example("""
          Sie ist noch nicht <b>da</b> Ich bin besorgt.""",
          """
          Sie ist noch nicht <b>da.</b> Ich bin besorgt.""")
      ),
      new Rule.PatternRule(
        "Punctuation.IN_CLAUSE_COMMA",
        "Komma zwischen Satzgliedern",
        "Falsche Kommasetzung innerhalb eines Teilsatzes.",
        "https://www.korrekturen.de/zeichensetzung/folge09.shtml",
        () -> NodePattern.or(singleInClauseComma(), parentheticalComma()),
        new Example("Ich werde <b>kommen</b> und zwar am Dienstag.",
          "Ich werde <b>kommen,</b> und zwar am Dienstag.")
      ).honorCrazyParses(),
      new Rule.PatternRule(
        "Punctuation.INTER_CLAUSE_COMMA",
        "Komma zwischen Teilsätzen",
        "Teilsätze werden grundsätzlich durch ein Komma oder andere Satzzeichen getrennt.",
        "https://www.lernhelfer.de/schuelerlexikon/deutsch/artikel/komma-bei-teilsaetzen/",
        () -> NodePattern.or(coordinationComma(), subordinationComma()),
        new Example("Kommt es <b>vor</b><i> dass Sie im Traum Code schreiben</i>?",
          "Kommt es <b>vor</b><i>, dass Sie im Traum Code schreiben</i>?"),
        new Example("Es ist ein <b>Hamster er</b> heißt Willy.",
          "Es ist ein <b>Hamster, er</b> heißt Willy.")
      ).honorCrazyParses(),
      new Rule.PatternRule(
        "Punctuation.EXCESSIVE_COMMA",
        "Überflüssiges Komma",
        "Vermeiden Sie zusätzliche Kommas, die nicht durch Regeln bestimmt sind.",
        "https://www.lernhelfer.de/schuelerlexikon/deutsch/artikel/komma-bei-teilsaetzen/",
        () -> excessiveComma(),
        new Example("Ich suche eine <b>passende,</b> Wohnung für mich.",
          "Ich suche eine <b>passende</b> Wohnung für mich.")
      ).honorCrazyParses(),
      new Rule.PatternRule(
        "Punctuation.FORMATTING_ISSUES",
        "Leerzeichen und Satzzeichen",
        "Falsche Leerzeichensetzung und unmögliche Satzzeichenkombinationen.",
        null,
        () -> formattingIssues(),
        new Example("Zum <b>Beispiel,,</b> ein Hund.", "Zum <b>Beispiel,</b> ein Hund."),
        new Example("Zum <b>Beispiel ,</b> ein Hund.", "Zum <b>Beispiel,</b> ein Hund."),
        new Example("Ich habe das <b>ge- macht</b>.", "Ich habe das <b>gemacht</b>.")
      ),
      new Rule.PatternRule(
        "Punctuation.DIRECT_SPEECH",
        "Falsche Zeichensetzung bei direkter Rede",
        "In direkter Rede werden Anführungszeichen verwendet, um den wörtlichen Text des Sprechenden abzugrenzen, " +
        "während Kommas und Doppelpunkt Begleitsätze kennzeichnen.",
        "https://www.studienkreis.de/deutsch/woertliche-rede-direkte-rede/",
        () -> directSpeech(),
        new Example("Sie sagte: „Ich habe kein <b>Schweinchen“</b>",
          "Sie sagte: „Ich habe kein <b>Schweinchen.“</b>",
          "Sie sagte: „Ich habe kein <b>Schweinchen!“</b>",
          "Sie sagte: „Ich habe kein <b>Schweinchen?“</b>"),
        new Example("Sie <b>sagte</b> „Ich habe kein Schweinchen.“",
          "Sie <b>sagte:</b> „Ich habe kein Schweinchen.“"),
        new Example("„Ich habe kein <b>Schweinchen“</b> sagte sie.",
          "„Ich habe kein <b>Schweinchen“,</b> sagte sie.")
      ),
      new Rule.PatternRule(
        "Punctuation.QUOTE_PUNCTUATION",
        "Anführungszeichen in Kombination mit anderen Satzzeichen",
        """
        Bei Verwendung von Anführungszeichen werden andere Satzzeichen entweder vor dem schließenden Anführungszeichen
        platziert, wenn sie Teil des zitierten Textes nach einem Doppelpunkt sind, oder nach dem schließenden Anführungszeichen,
        wenn sie zum umgebenden Satz gehören.
        """,
        "https://www.duden.de/sprachwissen/sprachratgeber/Anführungszeichen-Kombination-mit-anderen-Satzzeichen",
        () -> quotePunctuation(),
        new Example("Das Zitat stammt aus dem Film „<b>Casablanca.“</b>",
          "Das Zitat stammt aus dem Film „<b>Casablanca“.</b>")
      ),
      new Rule.PatternRule(
        "Typography.ABBREVIATION_SPACES",
        "Verwendung von Leerzeichen mit Abkürzungen",
        "Fehlende Leerzeichen mit Abkürzungen.",
        "https://www.uwefreund.com/fraguwe-de/din-5008/abkuerzung-mit-oder-ohne-leerzeichen-z-b-oder-z-b-v-oder-v/",
        () -> missingSpaceWithAbbreviations(),
        new Example("Ich mag Tiere, <b>z.B.</b> Hunde", "Ich mag Tiere, <b>z.\u00A0B.</b> Hunde"),
        new Example("Ich mag Tiere, <b>z.\u00A0B.</b>Hunde", "Ich mag Tiere, <b>z.\u00A0B.</b> Hunde")
      ),
      new Rule.PatternRule(
        "Punctuation.ABBREVIATION_PUNCTUATION",
        "Verwendung von Satzzeichen mit Abkürzungen",
        "Fehlende oder überflüssige Punkte oder Bindestriche mit Abkürzungen.",
        "https://www.korrekturen.de/zeichensetzung/folge02.shtml",
        () -> NodePattern.or(
          incorrectAbbreviationSeparation(),
          removeDotAfterAbbreviation(),
          dotAfterDaysOfWeek(),
          dotsAndHyphenInDiplomaDegrees(),
          abbreviationsWithDot(),
          pluralWithHyphen(),
          dotAfterInitials()
        ),
        new Example("Ich mag Katze, Hunde, <b>u.s.w.</b>", "Ich mag Katze, Hunde, <b>usw.</b>"),
        new Example("Unter der Betreuung von Herrn <b>Dipl Ing</b> Thorsten Müller.",
          "Unter der Betreuung von Herrn <b>Dipl.-Ing.</b> Thorsten Müller.")
      ),
      new Rule.PatternRule(
        "Typography.LEADING_HYPHEN_TO_DASH",
        "Verwechslung von Bindestrich und Gedankenstrich am Anfang des Satzes",
        "Wie Aufzählungszeichen wird der Gedankenstrich verwendet, nicht der Bindestrich.",
        "https://www.scribbr.de/wissenschaftliches-schreiben/bindestrich-gedankenstrich/",
        () -> or(CommonPatterns.firstToken,
                 N.directlyAfter(FormattingIssues.properlySpacedColon.and(CommonPatterns.reportWithPrevWord)))
               .and(hyphenToDash()),
        new Example("<b>- Diagramme</b>", "<b>– Diagramme</b>")
      ) {
        // Anonymous subclass that enables LEADING_HYPHEN_TO_DASH by default only for clients whose
        // supportsAutoFixes returns true; the other rules keep the inherited default.
        @Override
        public boolean isEnabledByDefault(RuleClient client) {
          return client.supportsAutoFixes();
        }
      },
      new Rule.PatternRule(
        "Typography.HYPHEN_TO_DASH",
        "Verwechslung von Bindestrich und Gedankenstrich",
        "Der Bindestrich (-) vereint Wörter in Zusammensetzungen, " +
        "während der Gedankenstrich (–) zur Hervorhebung oder Unterbrechung eines Satzes und mit Von-bis-Angaben verwendet wird.",
        "https://www.duden.de/sprachwissen/rechtschreibregeln/gedankenstrich",
        () -> hyphenToDash().directlyAfter(not(CommonPatterns.colon)),
        new Example("<b>1-3</b> QA-Fachkräfte.", "<b>1–3</b> QA-Fachkräfte."),
        new Example("Er <b>kommt -</b> wie <b>immer -</b> zu spät.", "Er <b>kommt –</b> wie <b>immer –</b> zu spät.")
      ).coveringLTRules("BISSTRICH", "FALSCHE_VERWENDUNG_DES_BINDESTRICHS"),
      new Rule.PatternRule(
        "Typography.SPACES_IN_INITIALS",
        "Fehlende Leerzeichen in Namen mit Initialen",
        "Bei mehreren Vornamen werden die Initialen durch geschützte Leerzeichen getrennt. " +
        "Zwischen dem abgekürzten Vornamen und dem Nachnamen sollte auch ein geschütztes Leerzeichen stehen.",
        "https://www.sekretaria.de/bueroorganisation/korrespondenz/din-5008/leerzeichen/",
        () -> FormattingIssues.spacesWithNameInitials(
                null,
                "Verwenden Sie geschützte Leerzeichen nach abgekürzten Vornamen",
                "Verwenden Sie geschützte Leerzeichen nur zwischen abgekürzten Vornamen und Nachnamen",
                N.inFormSequence(0, 2, "z", "\\.", "B", "\\.")
              )
              .noPos("ABK.*"),
        new Example("Wir haben <b>J.Lennon</b> getroffen.", "Wir haben <b>J.\u00A0Lennon</b> getroffen.")
      ),
      new Rule.PatternRule(
        "Typography.NUMBERS_WITH_UNITS",
        "Falsches oder Fehlendes Leerzeichen zwischen Zahl und Einheit",
        "Normalerweise ist ein geschütztes Leerzeichen zwischen Zahl und Einheit zu setzen.",
        "https://www.scribbr.de/wissenschaftliches-schreiben/leerzeichen/",
        () -> or(FormattingIssues.spacesAfterNumbers(
                   List.of("%", "[$£€¥₽]", "EUR", "USD", "RUR",
                           "[Kk][GgMmTt]|[Kk][Ww][Hh]|[Mk]t|[kKmMgGTPEZY]i?[Bb]|g|k?m[²³]",
                           "°\\s?[CF]"),
                   "Verwenden Sie geschützte Leerzeichen zwischen einer Zahl und einer Einheit", true),
                 noSpaceBetweenNumberAndGrad()),
        new Example("Die <b>25€</b> werden berücksichtigt", "Die <b>25\u00A0€</b> werden berücksichtigt")
      ).coveringLTRules("EINHEIT_LEERZEICHEN"),
      new Rule.PatternRule(
        "Typography.NUMBER_FORMATTING",
        "Gruppierung der Ziffern in längeren Zahlen",
        "Längere Zahlenfolgen werden zur besseren Lesbarkeit durch geschützte Leerzeichen oder Trennpunkte (bei Geldbeträgen) gegliedert.",
        "https://www.pcs-campus.de/praxis/texten/zahlen_korrekt_schreiben/",
        () -> or(numberFormatting(),
                 FormattingIssues.ibanFormatting("Teilen Sie die IBAN zur besseren Lesbarkeit nach jedem vierten Zeichen durch geschützte Leerzeichen auf")),
        new Example("<b>40000</b> CI-Credits pro Monat.", "<b>40\u00A0000</b> CI-Credits pro Monat."),
        new Example("IBAN <b>DE89123447624758123400</b>", "IBAN <b>DE89\u00A01234\u00A04762\u00A04758\u00A01234\u00A000</b>")
      ),
      new Rule.PatternRule(
        "Punctuation.NO_PUNCT_AFTER_FAREWELL",
        "Satzzeichen nach der Grußformel als Abschluss",
        "Nach der Schlussformel sollte kein Satzzeichen stehen.",
        "https://www.duden.de/sprachwissen/sprachratgeber/Die-Grußformel-in-Brief-und-E-Mail",
        PunctuationRules::noCommaAfterFarewell,
        new Example("<b>Liebe Grüße,</b> Anna", "Liebe <b>Grüße</b>\nAnna")
      ),
      new Rule.PatternRule(
        "Punctuation.DOT_AFTER_ORDINAL_NUMBER",
        "Punkt bei Ordinalzahlen",
        "Ordinalzahlen werden mit einem Punkt geschrieben.",
        "https://deutsch.lingolia.com/de/zeichensetzung/punkt#a-zahlen",
        () -> or(dotAfterOrdinalNumbers(), noDotAfterCardinalNumbers(), spaceAfterOrdinalNumbers()),
        new Example("Ich habe am <b>3 </b>Juni Geburtstag.",
          "Ich habe am <b>3.\u00A0Juni</b> Geburtstag.")
      )
    );
  }

  /**
   * Head relation acl or advcl (the regex a(dv)?cl). Nodes with this relation license commas on
   * both sides of their phrase.
   */
  private static final NodePattern relativeOrAdverbialClause = N.withHeadRelation("a(dv)?cl");

  /**
   * Returns a one-element list whose license allows commas around the node's whole phrase when the
   * node heads a relative or adverbial clause, and null otherwise. The cache below turns null into
   * an empty stream.
   */
  @Nullable
  private static List<CommaLicense> licenseCommasAround(Node node) {
    if (relativeOrAdverbialClause.matches(node)) {
      return Collections.singletonList(forPhrase(node, around));
    }
    return null;
  }

  /**
   * TreeCache stored under ‹licenses›. Its loader walks every node of the tree once, gathers the
   * licenses from licenseCommasAround and keeps the non-null ones. unmandatedComma reads it
   * through getCached instead of checking every clause again for each comma.
   */
  private static final TreeCache<List<CommaLicense>> licenseCache =
    new TreeCache<>("licenses", tree -> StreamEx.of(tree.nodes()).flatMap(
      node -> {
        var result = licenseCommasAround(node);
        return (result != null) ? StreamEx.of(result) : StreamEx.empty();
      }
    ).filter(Objects::nonNull).toList());

  /**
   * A comma that no cached license allows. If at least one license allows this comma, the match
   * becomes a prevented match whose trace lists those licenses joined by & and produces no
   * finding. Otherwise the match passes unchanged, and commaBeforeEtcAndSimilar may report the
   * comma.
   */
  static final NodePattern unmandatedComma = CommonPatterns.comma.and((node, match) -> {
    var licenses = node.tree().getCached(licenseCache);
    var suitable = licenses.stream().filter(c -> c.allows(node)).toList();
    if (!suitable.isEmpty()) {
      return match.preventedBy("trace licensed commas " + StreamEx.of(suitable).joining("&"));
    }
    return match;
  });

  /**
   * Flags a space between a number and a degree-like sign when no scale follows, e.g. ‹25 °›
   * becomes ‹25°› through forceConcatWithPrev. ‹25 °C›, where the sign is directly followed by a
   * scale word, is excluded. So is a sign whose conj or nmod dependent is another sign before a
   * scale word, as in a range whose second value names the scale.
   */
  private static NodePattern noSpaceBetweenNumberAndGrad() {
    var grad = N.form("[°″‘]");
    var gradWord = N.form("C(el[sc]ius)?|F(ah?renheit)?|K|R[éeøa]?|De?");
    // The number before the sign may contain digits, commas, dots and whitespace between its first
    // and last digit, so a grouped value such as ‹1 000› still qualifies; single digits are
    // matched by the first alternative.
    return grad.spaceBefore().directlyAfter(N.form("(\\d|\\d[\\d,.\\s]*\\d)"))
      .andNot(N.directlyBefore(gradWord))
      .andNot(N.withDependent("conj|nmod", grad.directlyBefore(gradWord)))
      .and(CommonPatterns.forceConcatWithPrev)
      .message("Vor dem Gradzeichen ohne Kennzeichnung der Skala ist kein Leerzeichen nötig");
  }

  /**
   * First word of a phrase, marked Conj, whose head (conj or advmod) is not a purely verbal
   * clause, where the head's own head has an earlier dependent with the same word. This finds the
   * second half of a repeated pair such as ‹teils … teils› or ‹halb … halb›; singleInClauseComma
   * asks for a comma before it.
   */
  private static final NodePattern looksLikeSecondPartConj = CommonPatterns.firstChildPhrase.markAs("Conj")
    .withHead("conj|advmod",
              not(GermanTreePatterns.clause.onlyPos("VER.*")).markAs("Head")
                .withHead(N.withDependent(".*", N.sameWordAs("Conj").before("Head"))));

  /**
   * A noun or name coordinated with a clause argument, having only determiner, compound or conj
   * dependents, and with no coordinating conjunction or slash in the previous sibling. This is an
   * enumeration written without a separator. The last exclusion skips conjuncts whose phrase
   * starts right after an argument that already has a cc.
   */
  private static final NodePattern looksLikeCoordinatedNoun =
    N.pos("(SUB|EIG).*")
      .withHead("conj", N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound"))
      .withOnlyDependents(N.withHeadRelation("det(:poss)?|compound|conj"))
      .andNot(N.withPrevSibling(or(N.withDependent("cc"),
                                   N.withDependent("punct", CommonPatterns.slash.beforeHead()))))
      .andNot(N.withPhraseStart(N.directlyAfter(N.withHeadRelation("conj|nsubj(:pass)?|i?obj|obl|nmod|compound").withDependent("cc"))));

  /**
   * The second of two identical intensifiers that are advmod siblings, as in ‹sehr sehr›. It is
   * marked Adv so that sameWordAs can compare the previous sibling. In singleInClauseComma it also
   * carries a removal fix besides the comma insertion.
   */
  static final NodePattern repeatedAdv = N.form("richtig|sehr|so|wirklich|ziemlich|ganz|viel|super|leider|vielleicht")
    .withHeadRelation("advmod").markAs("Adv")
    .withPrevSibling(N.withHeadRelation("advmod").sameWordAs("Adv"));

  // Missing comma between parts of one clause
  private static NodePattern singleInClauseComma() {
    // advmod nodes, reused by the ‹vielleicht auch› alternatives below.
    NodePattern advmod = NodePattern.N.withHeadRelation("advmod");

    // Separators that already split the phrases. The combined pattern refuses a node that is one
    // of these or comes directly after one or after a cc word, so a comma is only inserted where
    // nothing separates the parts. A dot after an abbreviated weekday does not count, because such
    // a dot ends the abbreviation, not the phrase.
    NodePattern noCommaAnchor = NodePattern.or(
        // A dot after an abbreviated day of the week doesn't count
        commaOrStronger.andNot(CommonPatterns.dot.directlyAfter(SemanticRules.daysOfWeekAbbr)),
        // Quotes, dashes and brackets separate the parts as well
        GermanTreePatterns.anyQuotation, GermanTreePatterns.dashes, NodePattern.N.form("[(<)>\\]\\[]")
    );

    NodePattern discourse = NodePattern.N.withHeadRelation("discourse");
    // Last word right before a question mark, where tags such as ‹oder?›, ‹nicht wahr?› or
    // ‹richtig?› sit.
    NodePattern lastBeforeQuestionMark = CommonPatterns.lastWord.directlyBefore(CommonPatterns.questionMark);
    // Each alternative matches the node before which a comma is missing. The chain after the
    // alternatives reports that node together with the previous word and inserts ‹, › before it,
    // e.g. ‹kommen und zwar› becomes ‹kommen, und zwar›. Alternatives that set their own
    // correction, such as repeatedAdv, add that fix to the comma.
    return NodePattern.or(
        NodePattern.N.form("sondern").noDependents("nsubj(:pass)?|i?obj|obl|nmod|compound"),

        // Aber
        CommonPatterns.firstChildPhrase.withHead("cc", NodePattern.N.withHeadRelation("conj")).form("aber"),

        // Wenn doch / falls doch before a finite verb or "dann"
        NodePattern.not(commaOrStronger).directlyAfter(
            NodePattern.N.form("doch").directlyAfter(NodePattern.N.form("wenn|falls"))
                .directlyBefore(NodePattern.or(GermanTreePatterns.finiteVerb, NodePattern.N.form("dann").directlyBefore(GermanTreePatterns.finiteVerb)))),

        // Nämlich, insbesondere
        NodePattern.N.form("nämlich|insbesondere").beforeHead().and(CommonPatterns.firstChildPhrase).withHead(
            NodePattern.or(
                NodePattern.N.withHeadRelation("appos|conj").andOr(
                    NodePattern.N.withPhraseEnd(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("punct"))),
                    NodePattern.N.withHead(NodePattern.not(NodePattern.ROOT))
                ),
                amod.withPrevSibling(amod)
            )
        ),

        NodePattern.N.inFormSequence(0, new String[]{"und", "zwar"}).withNeighbor(1, NodePattern.N.withHead(NodePattern.not(NodePattern.N.withNextSibling(NodePattern.not(NodePattern.PUNCT))))),
        NodePattern.N.inFormSequence(0, new String[]{"vielleicht", "auch"}).andOr(
            CommonPatterns.firstChildPhrase,
            NodePattern.N.directlyAfter(advmod).withHead(NodePattern.or(
                NodePattern.N.directlyBefore(NodePattern.PUNCT),
                NodePattern.N.noDependents(NodePattern.N.afterHead())
            )),
            NodePattern.N.afterHead().withHead("advmod", NodePattern.N.withDependent("advmod", NodePattern.N.form("vielleicht").beforeHead())),
            NodePattern.N.withNeighbor(1, CommonPatterns.firstChildPhrase.withHead("advmod", advmod.afterHead()))
        ),

        CommonPatterns.firstChildPhrase.inFormSequence(0, new String[]{"und", "das"}).withNeighbor(
            1,
            NodePattern.N.withHead("conj", NodePattern.N.noPos("SUB.*NEU").withDependent("nsubj(:pass)?", NodePattern.N.noForm("das")))
        ),

        // Gegebenenfalls
        CommonPatterns.firstChildPhrase.and(GermanTreePatterns.whPhrase).withDependent("advmod", NodePattern.N.form("gegebenenfalls").directlyBeforeHead()),

        // Zum Beispiel
        zumBeispiel(),

        // Andererseits
        NodePattern.N.form("ander(er?)?seits").andOr(
            NodePattern.N.withHead(NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root").withDependent("advmod", NodePattern.N.form("einerseits"))),
            CommonPatterns.firstChildPhrase
        ),

        looksLikeSecondPartConj.andOr(
            // halb, teils
            NodePattern.N.form("halb|teils"),
            // So
            NodePattern.N.form("so").withHead(NodePattern.N.noDependents("advcl"))
        ),

        // Two numerals in a row
        NodePattern.N.pos("ZAL").withDependent("nummod", NodePattern.N.pos("ZAL").directlyBeforeHead()),

        // A digit right after the number it is a compound of
        NodePattern.N.form("[0-9]").withHead("compound", NodePattern.N.withHeadRelation("nummod")).directlyAfterHead().includeIntoReport(),

        // Coordinated nouns
        NodePattern.or(
            CommonPatterns.firstChildPhrase
                .withHead("det(:poss)?|compound",looksLikeCoordinatedNoun),
            looksLikeCoordinatedNoun
        ).withOnlyDependents(NodePattern.N.afterHead()),

        NodePattern.N.directlyAfter(
            NodePattern.or(
                CommonPatterns.firstToken,
                NodePattern.N.directlyAfter(
                    CommonPatterns.firstToken.and(NodePattern.PUNCT))
            ).form("(na)?ja|nein")
        ).withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|advmod"),


        NodePattern.N.directlyAfter(
            NodePattern.or(
                // Ja or Nein
                NodePattern.N.form("(na)?ja|nein").andOr(
                    discourse,
                    // Na ja
                    NodePattern.N.directlyAfter(NodePattern.N.form("na").and(discourse))
                ),

                // Na ja, na gut, na also and so on at the start of a sentence
                NodePattern.N.inFormSequence(1, new String[]{"na", "(ja{1,4}|gut|also|bitte|prima|super|toll|klasse|klar|und|schön)"}).directlyAfter(NodePattern.or(
                    CommonPatterns.firstToken,
                    NodePattern.N.directlyAfter(CommonPatterns.firstToken.and(NodePattern.PUNCT))
                ))
            )
        ),

        // A date after a day of the week
        NodePattern.or(
            CommonPatterns.skipUp("det",
                NodePattern.N.form("(\\d|[12]\\d|3[01])\\.([01]?\\d)\\.\\d{2}?\\d{2}")
            ),
            CommonPatterns.skipForward(
                NodePattern.N.withHeadRelation("det"),
                NodePattern.N.form("\\d|[12]\\d|3[01]")
                    .directlyBefore(CommonPatterns.dot.andNot(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE.noSpaceBefore())))
            )
        ).directlyAfter(NodePattern.or(
            SemanticRules.dayOfWeek, CommonPatterns.skipBack(CommonPatterns.dot, SemanticRules.daysOfWeekAbbr)
        )),

        // Repeated adverbs
        repeatedAdv.correct(NodeCorrector.replace("")),

        // Gerne auch
        gerneAuch.withNeighbor(
            1, NodePattern.N.withHead("advmod", NodePattern.or(
                NodePattern.N.withHeadRelation("obl").after(NodePattern.N.withHeadRelation("obl")),
                NodePattern.N.withHead("obl", NodePattern.N.withHeadRelation("[xc]comp"))
            ).afterHead())
        ).withHead(NodePattern.N.noDependents("compound:prt").noDependents("nsubj(:pass)?|i?obj|obl|nmod|compound", NodePattern.N.withDependent("acl"))),

        NodePattern.N.inFormSequence(0, new String[]{"nicht", "wahr"}).directlyBefore(lastBeforeQuestionMark),

        NodePattern.N.inFormSequence(0, new String[]{"oder", "etwa", "nicht"}).directlyBefore(NodePattern.N.directlyBefore(lastBeforeQuestionMark)),

        // Question tags before the final question mark: oder?, ja?, nein?, richtig?
        lastBeforeQuestionMark.andOr(
            NodePattern.N.form("oder"),
            NodePattern.N.form("ja|nein").withHeadRelation("advmod").noDependents(),
            NodePattern.N.form("richtig").withHead("advmod", NodePattern.N.withDependent("aux(:pass)?|cop")).directlyAfterHead()
        )
    )
        // Skip places that are already separated
        .andNot(NodePattern.N.directlyAfter(NodePattern.or(
            noCommaAnchor,
            NodePattern.N.withHeadRelation("cc")
        ))).andNot(noCommaAnchor)
        .directlyAfter(CommonPatterns.reportWithPrevWord).correct(NodeCorrector.insertBefore(", ")).message(
        // Missing comma between phrases?
        "Fehlendes Komma zwischen Satzgliedern?"
    );
  }

  /**
   * amod relation. Two amod siblings in a row identify a second, inserted adjective in the
   * ‹nämlich›/‹insbesondere› and zum-Beispiel checks.
   */
  private static final NodePattern amod = NodePattern.N.withHeadRelation("amod");

  // "zum Beispiel" or "z. B." inserted into a clause
  private static NodePattern zumBeispiel() {
    // Conditions under which ‹zum Beispiel› is inserted into the surrounding clause: it is the
    // closest dependent of an oblique inside an acl, advcl or ccomp clause with an object before
    // its head; or a nominal modifier of a later oblique, parataxis or object; or a modifier
    // before a following apposition; or it hangs on an adjective that follows another adjective.
    NodePattern comment = NodePattern.or(
        CommonPatterns.closestDepToHead.withHead(
            "obl",
            GermanTreePatterns.clause.withHeadRelation("a(dv)?cl|ccomp").withDependent("i?obj", NodePattern.N.beforeHead())
        ).withNextSibling(NodePattern.not(NodePattern.N.withHeadRelation("obj"))),
        NodePattern.N.withHead(
            "nmod", NodePattern.or(
                NodePattern.N.afterHead().withHead("ob[jl]", NodePattern.N.withHeadRelation("a(dv)?cl|[xc]comp")),
                NodePattern.N.afterHead().withHeadRelation("parataxis|obj").noDependents("nsubj(:pass)?")
            )
        ),
        NodePattern.N.beforeHead().withHead("nmod", NodePattern.N.withHeadRelation("appos").afterHead()),
        NodePattern.N.withHead(amod.withPrevSibling(amod))
    );
    // Both spellings are anchored on their first token; withNeighbor(1) and withNeighbor(2) test
    // ‹Beispiel› or ‹B› against comment. The anchor must be the first child of its phrase. ‹wie
    // zum Beispiel› is excluded, so no comma is proposed after ‹wie›.
    return NodePattern.or(
            NodePattern.N.inFormSequence(0, new String[]{"zum", "Beispiel"}).withNeighbor(1, comment),
            NodePattern.N.inFormSequence(0, new String[]{"z", "\\.", "B", "\\."}).withNeighbor(2, comment)
        )
        .and(CommonPatterns.firstChildPhrase).andNot(NodePattern.N.directlyAfter(NodePattern.N.form("wie")));  // wie zum Beispiel
  }

  // A word glued between two hyphens
  private static final NodePattern gluedBetweenHyphens = NodePattern.N.noSpaceAfter().noSpaceBefore().directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE).directlyAfter(CommonPatterns.HYPHEN_LIKE_NODE);

  // A new sentence that starts without a dot after the previous one
  private static NodePattern missingDot() {
    // Subject or expletive dependent; a capitalized clause that has one looks like a separate
    // sentence.
    NodePattern hasSubjDependent = NodePattern.N.withDependent("nsubj(:pass)?|expl");
    // A capitalized word in mid-sentence right after a word or dotted date that can end a
    // sentence; that word is marked DotAnchor and receives the fix. The fix inserts ‹?› when the
    // sentence starts with a wh-adverb phrase and ‹.› otherwise, e.g. ‹Recht Ich› becomes ‹Recht.
    // Ich›. Not accepted as sentence ends are clause heads without dependents or with auxiliary
    // ‹sein›, hyphen chains, uppercase words of three or more letters, bare non-noun roots and
    // ‹dann›.
    NodePattern capitalizedAfterNoDot = CommonPatterns.capitalizedMiddle
        .directlyAfter(
          // Possible end of the previous sentence
          NodePattern.or(
              NodePattern.N.form("[.\\d\\p{L}'`´’]*\\p{L}").noForm("dann"),
              DateChecker.dottedDateNode
          ).andNot(
              NodePattern.N
                  .withHeadRelation("a(dv)?cl|ccomp|csubj(:pass)?|parataxis")
                  .andOr(
                      NodePattern.N.noDependents(),
                      NodePattern.N.lemma("sein").pos(".*AUX.*")
                  )
          ).markAs("DotAnchor")
              // Not inside a hyphenated chain
              .andNot(NodePattern.N.withHead(gluedBetweenHyphens))
              // Upper-case words of three or more letters are likely abbreviations
              .andNot(CommonPatterns.upperCase.form(".{3,}"))
              // Skip roots that are neither nouns nor names and have no arguments
              .andNot(NodePattern.ROOT.noPos("(SUB|EIG).*").noHeadRelation("xcomp").noDependents("nsubj(:pass)?|i?obj|obl|nmod|compound"))
              .includeIntoReport()
              .andOr(
                  // WH-questions
                  NodePattern.N.withHead(
                      NodePattern.ROOT
                          .withPhraseStart(CommonPatterns.skipForward(NodePattern.PUNCT, GermanTreePatterns.whPhrase.withHeadRelation("advmod")))
                  ).correct(NodeCorrector.insertAfter("?")),

                  // Other sentences
                  NodePattern.N.correct(NodeCorrector.insertAfter("."))
              )
        ).andNot(NodePattern.N.form("weil").withHead(NodePattern.N.afterHead()));

    // An adverbial clause or parataxis with its own subject, not glued between hyphens. The parser
    // may attach a second sentence this way.
    NodePattern looksLikeSeparateSentence = hasSubjDependent.withHeadRelation("a(dv)?cl|parataxis").andNot(gluedBetweenHyphens);

    // The capitalized word must start the phrase of something that looks independent. That can be
    // a parataxis, or a conjunct clause of the root after its head, that has a subject, a
    // non-infinitive verb or auxiliary, or lacks objects and adverbs. It can also be a clause
    // whose sibling or dependent ends exactly at DotAnchor. The shared DotAnchor mark ties the
    // capitalized start and the proposed sentence end to the same boundary.
    return NodePattern.N.withPhraseStart(capitalizedAfterNoDot).andOr(
        // A clause attached as parataxis or as a conjunct of the root
        NodePattern.N.markAs("Parataxis").andOr(
            hasSubjDependent,
            NodePattern.N.withDependent("aux(:pass)?|cop", NodePattern.N.noPos("VER.*INF.*")),
            NodePattern.N.noPos("VER.*INF.*"),
            NodePattern.N.noDependents("ob[jl]|iobj|advmod")
        ).andOr(
            NodePattern.N.withHead("parataxis", NodePattern.not(
                NodePattern.N.withOnlyDependents(NodePattern.N.alreadyMarkedAs("Parataxis"))
            )),
            GermanTreePatterns.clause.withHead("conj", NodePattern.ROOT).andNot(NodePattern.N.withOnlyDependents(NodePattern.or(
                NodePattern.PUNCT,
                NodePattern.N.withHeadRelation("cc")
            )))
        ).afterHead().andNot(gluedBetweenHyphens),

        NodePattern.N.withPrevSibling(looksLikeSeparateSentence.withPhraseEnd(NodePattern.N.alreadyMarkedAs("DotAnchor"))),

        hasSubjDependent.andNot(gluedBetweenHyphens).withDependent(".*", CommonPatterns.closestDepToHead.and(looksLikeSeparateSentence).withPhraseStart(CommonPatterns.firstToken).withPhraseEnd(NodePattern.N.alreadyMarkedAs("DotAnchor"))),

        looksLikeSeparateSentence.withPhraseEnd(CommonPatterns.lastWord).andOr(
            NodePattern.N.withPrevSibling(NodePattern.N.withPhraseEnd(NodePattern.N.alreadyMarkedAs("DotAnchor"))),
            CommonPatterns.closestDepToHead.afterHead().withHead(hasSubjDependent.alreadyMarkedAs("DotAnchor"))
        )
        // Missing dot at the end of sentence
    ).message("Fehlt der Punkt am Ende des Satzes?");
  }

  /**
   * Reports numbers grouped against the convention and rewrites the whole number. Plain numbers of
   * five or more digits get non-breaking spaces between groups, money gets dots (non-breaking
   * spaces in the CH variant), and numbers below 10000 lose their separators. Times, dates,
   * months, ‹Ende/Beginn/Jahr/Uhr› heads and amounts ending in 00 before a currency are skipped.
   */
  private static NodePattern numberFormatting() {
    // With this false, the divider below is empty for every number under 10000, so four-digit
    // numbers are never grouped, only ungrouped.
    boolean fixFourDigits = false;
    // Thousands separators accepted in the source text. The string is spliced into several regexes
    // below, so a change here widens or narrows all of them at once.
    String separators = "[,.]";

    // Time and dates
    // 11.11, 13.14
    NodePattern looksLikeTimeOrDate = NodePattern.or(
        NodePattern.N.form("\\d{1,2}\\.\\d{1,2}"),
        // Time with minutes but without : or . between hours and minutes.
        NodePattern.N.form("\\d{1,2}").directlyBefore(NodePattern.N.form("\\d\\d"))
    );

    // Currency marker, either the node itself or a nummod head reached through skipUp: currency
    // codes and symbols, a currency name, or ‹US-Dollar› written as three tokens. The lambda tests
    // the number's head against it to decide isMoney.
    NodePattern money = // 44 EUR
        // 34,23 Euro
        CommonPatterns.skipUp("nummod", NodePattern.or(
            NodePattern.N.form("EUR|USD|RUR|RM|CHF|[$£€¥₽]"),
            SemanticRules.currencyName,
            // US-Dollar
            NodePattern.N.inFormSequence(0, new String[]{"US", "-", "Dollar|\\$"})
        ));

    // Reads the full number text from the first node on, separators and whitespace included. The
    // negative lookahead rejects an end followed by a digit, colon or hyphen, optionally after a
    // slash. So for ‹12:30›, both ‹12› (colon next) and ‹1› (digit next) are rejected, and
    // lookingAt finds nothing.
    Pattern numPattern = Pattern.compile("\\d+([" + separators + "\\s]\\d+)*(?!/?[\\d:-])");

    // Form filter: a non-zero first digit, then optional groups of a separator followed by three
    // digits or ‹00›. ‹40000› and ‹1.500› pass; ‹0123› and ‹1.5› do not. The alternatives then
    // require the number to be a numeric modifier (possibly in a conj chain), to follow
    // ‹über›/‹unter›, or to be a conjunct with an argument before its head.
    return NodePattern.N.form("[123456789]\\d*(" + separators + "(\\d{3}|00))*").andOr(
        CommonPatterns.skipUp("conj", NodePattern.or(
            NodePattern.N.withHeadRelation("nummod"),
            NodePattern.N.withHead("nmod", NodePattern.N.withHeadRelation("nummod")),
            NodePattern.N.withHeadRelation("nmod").withPrevSibling(NodePattern.N.withHeadRelation("nummod"))
        ).andOr(
            NodePattern.N.beforeHead(),
            NodePattern.N.withHead(NodePattern.N.withHeadRelation("nummod"))
        )),

        // über / unter before the number's head
        NodePattern.N.form("\\d{2,}" + separators + ".+").withHeadRelation("appos|nmod").withDependent("advmod|case", NodePattern.N.form("über|unter").directlyBeforeHead()).afterHead(),
        NodePattern.N.withHeadRelation("conj").withDependent("nsubj|ob[lj]", NodePattern.N.beforeHead())
    ).andNot(NodePattern.N.directlyAfter(NodePattern.N.form(".*\\d.*"))).andNot(
        // Amounts with ",00" or ".00" before a currency
        NodePattern.N.form(".+" + separators + "00").directlyBefore(NodePattern.or(SemanticRules.currencyName, NodePattern.N.form("[$£€¥₽]")))
    ).andOr(
        // 3 000
        NodePattern.N.form(".+[" + separators + "\\s].+"),
        NodePattern.N.withHead(money),
        NodePattern.N.withHead(CommonPatterns.skipUp("nummod", NodePattern.not(NodePattern.N.pos("EIG.*").noDependents("flat"))
            .andNot(NodePattern.not(Case.hasMisparsedFlatHeadDependent).onlyPos(".*SIN.*"))
            .noLemma("Jahr")
            .andOr(
                CommonPatterns.withNumberLikeForm,
                NodePattern.N.anyPos(),
                // %
                NodePattern.N.form("%|.+[^\\p{L}].+"),
                GermanTreePatterns.englishWord,
                // Units
                NodePattern.N.form("[Kk][GgMmTt]|[Kk][Ww][Hh]|[Mk]t|[kKmMgGTPEZY]i?[Bb]|g|k?m[²³]"),
                Case.hasMisparsedFlatHeadDependent
            ))
        )).andNot(looksLikeTimeOrDate)
            .andNot(NodePattern.N.withHead(NodePattern.or(
                // Mai 2019
                GermanDateChecker.monthName,
                // Ende 2018
                NodePattern.N.form("ende|beginn|jahr|uhr")
            ))).and((firstNode, match) -> {

              // Starts at the node's offset in the sentence text instead of using its form, so a
              // number whose groups span several nodes, such as ‹40 000›, is read as one string.
              int start = firstNode.startOffset();
              String text = firstNode.tree().text().substring(start);
              Matcher matcher = numPattern.matcher(text);
              // lookingAt anchors at the start only; if no number starts here, the pattern returns
              // no match.
              if (!matcher.lookingAt()) return null;

              int end = matcher.end();
              String numberText = text.substring(0, end);
              // Digits only: ‹40 000› and ‹40.000› both become ‹40000›.
              String numberTextClean = numberText.replaceAll("\\D", "");

              // More than 15 digits is never reported. This keeps Long.parseLong below the
              // 19-digit range of long, so the parse cannot throw.
              if (numberTextClean.length() > 15) return null;
              long number = Long.parseLong(numberTextClean);

              // Money is decided by the head of the first node, which covers ‹44 EUR› as well as
              // ‹44 Euro›.
              boolean isMoney = money.matches(firstNode.head());

              // A money amount ending in a separator plus ‹00› is left as written, in line with
              // the filter above.
              if (isMoney && numberText.matches(".+" + separators + "00")) return null;

              // Below 10000 the divider is empty, so separators are only removed. Otherwise it is
              // a dot for money outside the CH variant and a non-breaking space for everything
              // else. Examples: 40000 (not money) gets NBSP; 1500000 in a money phrase (DE) gets a
              // dot; 1500 gets the empty divider.
              String divider = (number < 10000 && !fixFourDigits) ? "" : (isMoney && !GermanParameters.VARIANT.getValue(firstNode.tree()).equals("CH") ? "." : "\u00A0");
              // Locale.GERMAN groups with dots, which are then swapped for the divider: 40000 →
              // ‹40.000› → ‹40 000› with NBSP; 1500 → ‹1.500› → ‹1500›.
              String replacement = String.format(Locale.GERMAN, "%,d", number).replaceAll("\\.", divider);
              // Numbers already written in the target form produce no finding.
              if (replacement.equals(numberText)) return null;

              // The message follows the divider. An empty divider means superfluous separators;
              // otherwise the wording depends on money with dots, money with non-breaking spaces,
              // or an ordinary number.
              String message = divider.isEmpty()
                  ? "Überflüssige Trennzeichen in einer Zahl?"
                  : isMoney
                  ? divider.equals(".")
                      // Money separated with dot
                      ? "Nach DIN 5008 sind die Ziffern bei längeren Geldbeträgen durch Punkte zu gruppieren"
                      // Money separated with NBSP
                      : "Verwenden Sie geschützte Leerzeichen, um die Ziffern bei längeren Geldbeträgen zu gruppieren"

                  // Regular numbers
                  : "Nach DIN 5008 sind die Ziffern bei längeren Zahlen durch geschützte Leerzeichen zu gruppieren";

              // rawReplace spans from start to start + end, the whole text the regex read, so a
              // number split over several nodes is replaced in one piece.
              return match.withCorrector(NodeCorrector.rawReplace(start, start + end, replacement)).withMessage(message);
            });
  }

  /**
   * Lemma ‹derselbe›. In formattingIssues, the hyphen in ‹ein- und derselbe› is removed, giving
   * ‹ein und derselbe›, and the generic word-splitting check is not suppressed when the
   * conjunction's head is this lemma.
   */
  private static final NodePattern derselbe = NodePattern.N.lemma("derselbe");

  // Short words unknown to the spellchecker, or any single character
  private static final NodePattern noSpaceWithEllipsis = NodePattern.or(
      NodePattern.custom(node -> !node.tree().treeSupport().isAcceptedBySpellchecker(node.form())).form(".{2,5}").noForm("bla").noLabel(".*"),
      NodePattern.N.form(".")
  );

  // A hyphen surrounded by spaces between two parts of one word; joins them as "Start-End"
  private static final NodePattern extraSpaceBeforeHyphen = NodePattern.N.directlyBefore(NodePattern.N.markAs("End"))
      .directlyAfter(NodePattern.N.markAs("Start"))
      .andOr(
          NodePattern.N.directlyAfter(NodePattern.N.form("\\.[a-z]+")).directlyBefore(SpellingRules.noun.andOr(
              NodePattern.N.withHead("flat", NodePattern.N.alreadyMarkedAs("Start")),
              NodePattern.N.withDependent("compound", NodePattern.N.alreadyMarkedAs("Start"))
          )),
          NodePattern.N.directlyAfter(NodePattern.N.noPos().withHead("compound", NodePattern.N.alreadyMarkedAs("End"))),
          NodePattern.N.directlyAfter(
              NodePattern.N.inFormSequence(2, new String[]{"x", ":", "[A-Za-z]+"}).withNeighbor(-1, NodePattern.N.noSpaceAround()).withNeighbor(-2, NodePattern.N.withNextSibling(
                  NodePattern.N.withHeadRelation("conj").alreadyMarkedAs("End")
              ))
          ),
          NodePattern.N.directlyAfter(NodePattern.N.withHead("conj", NodePattern.N.markAs("Head")))
              .directlyBefore(NodePattern.N.withHead("flat", NodePattern.N.alreadyMarkedAs("Head"))),
          NodePattern.N.directlyAfter(NodePattern.N.label(".*")).directlyBefore(SpellingRules.noun.withHead("flat", NodePattern.N.alreadyMarkedAs("Start"))),
          NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("flat.*|nmod")).directlyBefore(NodePattern.N.withHeadRelation("flat|appos")),
          NodePattern.N.directlyAfter(NodePattern.N.withHead("flat.*", NodePattern.N.markAs("Compound")).directlyAfterHead()).directlyBefore(NodePattern.N.withHeadRelation("amod").withDependent("compound", NodePattern.N.alreadyMarkedAs("Compound")))
      ).message(
          // Überflüssiges Leerzeichen?
          "Überflüssiges Leerzeichen?"
      ).and((node, match) -> {
        // Start and End are the words on each side of the spaced hyphen, marked by the
        // alternatives above. The fix replaces everything from Start's first to End's last
        // character with the two forms joined by a single hyphen, so ‹E - Mail› becomes ‹E-Mail›.
        Node start = match.getMarkedNode("Start");
        Node end = match.getMarkedNode("End");
        return match.withCorrector(NodeCorrector.rawReplace(
            start.startOffset(), end.endOffset(), start.form() + "-" + end.form()
        ));
      });

  /**
   * Joins many independent formatting checks into one alternative: repeated or misplaced
   * punctuation, whitespace around punctuation, quotation pairs and their spacing, hyphens,
   * apostrophes, ellipses, number-word joins and currency placement. The helper patterns defined
   * first are shared by several of these alternatives.
   */
  private static NodePattern formattingIssues() {

    // ‹data› directly followed by a hyphen, then a space before ‹Attribut›. This spacing is
    // intended, so singleHyphenWhitespace excludes it instead of reporting the space after the
    // hyphen.
    NodePattern dataAttribute = N.inFormSequence(1, "data", "-").noSpaceBefore()
      .spaceAfter().directlyBefore(N.lemma("Attribut"))
      .trace("data- attribute");

    // Apostrophe-like marks that end a word rather than close a quote. One case is a possessive
    // after a word ending in x, s or ß, or one attached to a noun modifier; the other is an elided
    // ending after a finite verb. Quote-pair checks skip a closing mark that matches this, so
    // ‹Hans'› is not taken as an unmatched quote.
    NodePattern wordFinalApostrophe = N.form("['`´’]")
      .andOr(
        or(
          N.withHead("punct", N.beforeHead().withHead("nmod", N.pos("SUB.*"))),
          N.directlyAfter(
            N.form(".*[xsß]").andOr(N.withHeadRelation("nmod:poss"),
              N.withHeadRelation("nmod").withDependent("nmod:poss"),
              N.withHead("flat|case", N.withHeadRelation("nmod:poss")))
          )
        ).trace("possessive apostrophe"),
        N.directlyAfter(N.pos("VER:[123].*")).trace("verb ending apostrophe")
      );

    // Spacing checks for paired punctuation, with the opening and closing sides combined by
    // joinAdjacentFixes so fixes on neighbouring marks merge. An ambiguous quote or a comma
    // serving as an opening mark qualifies only when a compatible closing quote, marked
    // AnotherQuote, belongs to the same head or its parent, as checked by hasCompatibleQuote.
    NodePattern pairedPunctuationSpace =
      joinAdjacentFixes(or(
        CommonPatterns.openingParen,
        definitelyOpeningQuotation,
        or(
          ambiguousQuotation,
          N.form(",")
        ).andOr(
          N.beforeHead().withHead(
            N.withDependent("punct", closingQuotation
              .afterHead()
              .markAs("AnotherQuote"))
          ),
          N.afterHead().withHead(N.noDependents(
            openingQuotation.beforeHead()
          ).withHead(N.withDependent("punct", closingQuotation
            .afterHead()
            .markAs("AnotherQuote")
          )))
        ).and(hasCompatibleQuote))
        .and(node -> {
          // Looks back from the node before this one for the nearest quotation mark. If that mark
          // is a definite opening quote, this mark is closing rather than opening, and the
          // opening-side spacing check does not apply.
          Optional<Node> firstQuoteBehind = node.back().skip(1).findFirst(i -> anyQuotation.matches(i));

          // When no earlier quote exists at all, the mark may be an opening one.
          return firstQuoteBehind.isEmpty() ||
            !definitelyOpeningQuotation.matches(firstQuoteBehind.get());
        })
        .directlyBefore(N.form("\\p{L}+"))
        .andOr(N.spaceBefore(), firstToken)
        .andNot(N.form("‘").noSpaceBefore().directlyAfter(capitalized))
        .and(PairedPunctuation.Opening.checkSpace("Fehlendes Leerzeichen",
          "Überflüssiges Leerzeichen")),
        or(
          CommonPatterns.closingParen,
          definitelyClosingQuotation,
          ambiguousQuotation.afterHead()
            .withHead(N.withDependent("punct", closingQuotation.beforeHead().markAs("AnotherQuote")))
            .and(hasCompatibleQuote)
        ).directlyAfter(N.form("\\p{L}+"))
          .andNot(N.noSpaceAfter().directlyBefore(N.form("\\p{L}+")))
          .andNot(N.directlyBefore(N.form("\\d\\d")))
          .and(PairedPunctuation.Closing.checkSpace(
            "Fehlendes Leerzeichen",
            "Überflüssiges Leerzeichen"
          ))
      );

    NodePattern conjunction = N.pos("KON.*");

    // Any quotation mark; includeIntoReport widens the reported span to it, and the mark
    // ClosingQuote is read by the quote fixes.
    NodePattern anyClosingQuote = GermanTreePatterns.anyQuotation.includeIntoReport().markAs("ClosingQuote");
    // Second of two commas in a row, used to imitate a low opening quote (‹,,›). Its head must be
    // followed or ended by a quotation mark, or have two adjacent apostrophes as a dep dependent.
    // Such commas are kept out of the double-punctuation check and rewritten to ‹„› by the quote
    // branch below.
    NodePattern commaAsPartQuotationMark = CommonPatterns.comma
      .directlyAfter(CommonPatterns.comma)
      .withHead(or(
        N.directlyBefore(anyClosingQuote),
        N.withNextSibling(anyClosingQuote),
        N.withPhraseEnd(anyClosingQuote),
        N.withDependent("dep", GermanTreePatterns.apos.directlyAfter(GermanTreePatterns.apos).markAs("ClosingQuote"))
      ));

    return or(

      or(
        // double dots, except directly after question or exclamation marks
        N.form("\\.\\.")
          .andNot(N.noSpaceBefore().directlyAfter(N.form("[?!]")))
          .andNot(N.noSpaceAfter().directlyAfter(N.noSpaceAfter())
            .directlyBefore(N))
          .and(reportWithPrevWord)
          .andOr(N.directlyAfter(noSpaceWithEllipsis)
            .correct(replace(".", "…")), N.correct(replace(".", "\u00A0…"))),

        // and several other signs
        FormattingIssues.doublePunctuation.andNot(commaAsPartQuotationMark)
          .andNot(N.directlyBefore(N.directlyBefore(commaAsPartQuotationMark)))
        ).message("Überflüssiges Satzzeichen?"),

      // “Uhr” without a period
      CommonPatterns.dot.directlyAfter(N.withHead("nummod", N.form("Uhr"))
        .noSpaceAfter()).and(reportWithPrevWord)
        .message("Nach der Uhrzeit steht kein Punkt")
        .correct(replace("")),

      FormattingIssues.punctWhitespace(it -> "Nach einem Satzzeichen sollte genau ein Leerzeichen stehen")
        .andNot(N.directlyBefore(GermanTreePatterns.anyQuotation))
        .andNot(N.markAs("OpeningQuote")
          .withHead(N.withDependent("punct", GermanTreePatterns.anyQuotation)
            .withPhraseStart(N.alreadyMarkedAs("OpeningQuote"))
          ))
        .andNot(N.directlyBefore(N.withDependent("punct", GermanTreePatterns.anyQuotation
          .afterHead()
          .noSpaceBefore()
        )))
        .andNot(N.directlyAfter(N.form("\\d+"))
          .andOr(CommonPatterns.colon,
          CommonPatterns.comma.directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE)
        ))
        .andNot(CommonPatterns.colon.noSpaceAfter()
          .directlyBefore(N.form("[a-z_-]+"))),

      // ")"
      FormattingIssues.unpairedParentheses.message("Sollte hier eine schließende Klammer verwendet werden?"),

      // marks after whitespace
      FormattingIssues.endWhitespace(it -> "Unpassendes Leerzeichen vor einem Satzzeichen"),

      // Maße (Zoll)
      N.form("\"")
        .directlyAfter(N.form("\\d+"))
        .directlyBefore(N.form("\""))
        .noSpaceAround()
        .and(reportWithNext)
        .correct(replace(""))
        .message("Für Zollangaben verwenden Sie ein einzelnes Anführungszeichen"),

      // whitespace around quotes
      FormattingIssues.quoteWhitespace("Fehlendes Leerzeichen?", "Überflüssiges Leerzeichen?"),

      // quotes
      or(
        deAtGerman.and(deAtQuotes.asymmetricalRule()),
        not(deAtGerman).and(genericQuotes.asymmetricalRule()),

        comma.noSpaceAfter()
          .directlyBefore(
            N.form("[a-zöüäß]+")
              .directlyBefore(
                closingQuotation.markAs("ClosingQuote")
              )
          )
          .reportRangeTo("ClosingQuote")
          .and(((node, match) ->
            match.withCorrector(
              NodeCorrector.replace(node, "„")
                .join(NodeCorrector.replace(match.getMarkedNode("ClosingQuote"), "“"))))
          ),

        comma.directlyBefore(commaAsPartQuotationMark)
          .reportRangeTo("ClosingQuote")
          .and((node, match) -> {
            // The first comma and its neighbour, the second comma, are replaced together by a
            // single ‹„›.
            Node closingQuote = match.getMarkedNode("ClosingQuote");
            NodeCorrector openQuote = NodeCorrector.replaceNodes(node, node.neighbor(1), "„");
            // When the closing side is two apostrophes, both are replaced by one ‹“›; otherwise
            // only the closing quote node is replaced.
            if (apos.matches(closingQuote))
            {
              return match.withCorrector(openQuote.join(NodeCorrector.replaceNodes(closingQuote.neighbor(-1), closingQuote, "“")));
            }
            return match.withCorrector(openQuote.join(NodeCorrector.replace(closingQuote, "“")));
          })
      )
        .andOr(
          // english
          N.form("“")
            .beforeHead()
            .withHead(N.withDependent("punct", N.form("[”“]")
              .afterHead()
            ))
            .message("Ersetzen Sie die englischen Anführungszeichen durch deutsche"),
          N.message("Diese Anführungszeichen gehören nicht zusammen")
        )
        .andNot(markedNodeMatches("ClosingQuote", wordFinalApostrophe)),

      FormattingIssues.openingQuoteSpaceMismatch("Anführungszeichen korrigieren?", wordFinalApostrophe),

      pairedPunctuationSpace,

      // Multiple whitespace
      FormattingIssues.multiWhiteSpace("Mehrere Leerzeichen"),

      // missing words
      FormattingIssues.trailingComma(GermanTreePatterns.clause.withDependent(".*", CommonPatterns.letterWord),
        "Unvollständiger Satz?"),

      // hyphenation
      FormattingIssues.wordSplittingHyphen("Überflüssiger Bindestrich?")
        .andNot(N.directlyAfter(GermanTreePatterns.englishWord))
        .andNot(N.directlyBefore(
          or(
            conjunction.andNot(N.withHead(derselbe)),
            N.withHeadRelation("parataxis")
          )
        ))
        .andNot(
          N.withHead(N.form("[a-zäöüß]{3,}").withHead("conj", N)).directlyBeforeHead()
        ),
      CommonPatterns.HYPHEN_NODE.directlyAfter(N.form("ein"))
        .directlyBefore(conjunction.directlyBefore(derselbe)
          .andNot(N.directlyBefore(CommonPatterns.HYPHEN_NODE)))
        .and(reportWithPrevWord).message("Überflüssiger Bindestrich?")
        .correct(replace("")),

      FormattingIssues.singleHyphenWhitespace(
        "Überflüssiges Leerzeichen?", "Fehlendes Leerzeichen",
        or(), FormattingIssues.twoEntities, or(),
        extraSpaceBeforeHyphen
      ).directlyBefore(
        not(N.pos("ZUS|PRP.*|KON.*|ABK.*")).andNot(PUNCT)
          .andNot(N.withHead("conj",
            N.directlyBefore(CommonPatterns.HYPHEN_NODE.noSpaceAfter()))
          )
      )
        .directlyAfter(not(N.pos("ZUS|(PRP|KON|ART|ADV).*")).andNot(PUNCT))
        .andNot(
          N.directlyAfter(N
            .formCaseSensitive("[a-z]+")
            .withHeadRelation("dep")
            .directlyAfter(CommonPatterns.HYPHEN_NODE.noSpaceAfter())
          ).noSpaceBefore()
        )
        .andNot(dataAttribute),


      // sentence-leading punctuation
      FormattingIssues.sentenceStartingPunctuation("Unpassendes Satzzeichen am Satzanfang"),

      // word-internal punctuation instead of following space
      FormattingIssues.wordInternalPunctuation("Fehlendes Leerzeichen?",
        "aber|doch|und|oder")
        .andNot(Gender.genderSymbolForm)
        .noFormCaseSensitive("\\p{L}+\\?\\p{Ll}\\p{L}+")
        .andNot(beforeDotNet)
        .andNot(N.withHeadRelation("compound").withDependent("punct", N.directlyAfterHead())),

      // number-word
      FormattingIssues.joinedNumberWord("Fehlendes Leerzeichen?", "EIG.*",
        it -> it.form().length() >= 4 ||
          (it.form().length() >= 2) &&
            it.hasPos("KON.*|PRP.*"))
        .noHeadRelation("compound")
        .noForm("\\d+0g?er?n")
        .noForm("1Story"),

      // .NET
      spaceBeforeDotNet(),

      // excessive ellipsis
      excessiveEllipsisGerman(),

      // no space before opening parentheses
      FormattingIssues.noSpaceWithBrackets("Fehlendes Leerzeichen?"),

      // leading hyphen
      FormattingIssues.leadingHyphen("Unnötiger Bindestrich?")
        .andNot(CommonPatterns.lastToken)
        .andNot(insideSingleQuotes)
        .andNot(N.directlyAfter(conjunction))
        .andNot(N.directlyBefore(N.inFormSequence(0, "Pop", "-", "up")))
        .andNot(N.directlyBefore(N.form("(Zeichens?|Taste|Symbol[es]?|Wert(e[sn]?|s)?)")))
        .andNot(pairedCompounds),

      missingQuestionMark(),
      hyphenSpaceConj(),
      misplacedCurrencySymbol(),
      priceRange(),

      // “:-“
      FormattingIssues.colonDash("Ein Bindestrich nach einem Doppelpunkt wird normalerweise in eine neue Zeile gesetzt"),

      wrongApostrophe(),
      commaBeforeParenthesis(),
      dotBeforeParenthesis(),
      spaceWithEllipsis()
    );
  }

  /**
   * Ellipsis spacing. An ordinary word directly before an ellipsis becomes ‹word NBSP …›, and a
   * first word after it becomes ‹… NBSP word›. Short unknown words and single characters are
   * excluded through noSpaceWithEllipsis; the double-dot check attaches the ellipsis to those
   * without a space.
   */
  private static NodePattern spaceWithEllipsis() {
    return ellipsis
      .andOr(
        N.directlyAfter(letterWord
          .andNot(noSpaceWithEllipsis)
          .andOptionally(N.spaceAfter().markAs("HasSpace"))
          .and((node, it) -> {
            // The replacement covers the word and the ellipsis node together.
            final String replacement = node.form() + '\u00A0' + '\u2026';
            final boolean hasSpace = it.findMarkedNode("HasSpace") != null;
            // HasSpace is marked only when a space follows the word. If the text from the word to
            // the end of the ellipsis already equals the replacement, the space is already
            // non-breaking and there is nothing to fix.
            if (hasSpace && node.tree().text().substring(node.startOffset(), node.neighbor(1).endOffset()).equals(replacement)) return null;
            // With an existing plain space the message asks for a non-breaking one; with no space
            // it asks for a space at all.
            final String message = "Setzen Sie vor den Auslassungspunkten ein" + (hasSpace ? " geschütztes" : "") + " Leerzeichen, wenn diese für ein oder mehrere Wörter stehen";
            return it.withCorrector(NodeCorrector.rawReplace(node.startOffset(), node.neighbor(1).endOffset(), replacement)
                .batchCapable("spaceWithEllipsis"))
              .enableAutoFix()
              .withMessage(message);
          })),
        N.directlyBefore(letterWord
          .andNot(noSpaceWithEllipsis)
          .and(firstWord)
          .andNot(GermanTreePatterns.headInQuotes)
          .andOptionally(N.spaceBefore().markAs("HasSpace"))
          .and((node, it) -> {
            // Mirror image for the word after the ellipsis. Only the sentence's first word
            // qualifies, and only when its head is not in quotes.
            final String replacement = "\u2026\u00A0" + node.form();
            final boolean hasSpace = it.findMarkedNode("HasSpace") != null;
            if (hasSpace && node.tree().text().substring(node.neighbor(-1).startOffset(), node.endOffset()).equals(replacement)) return null;
            final String message = "Setzen Sie nach den Auslassungspunkten ein" + (hasSpace ? " geschütztes" : "") + " Leerzeichen";
            return it.withCorrector(NodeCorrector.rawReplace(node.neighbor(-1).startOffset(), node.endOffset(), replacement)
                .batchCapable("spaceWithEllipsis"))
              .enableAutoFix()
              .withMessage(message);
          })));
  }

  /**
   * Four to eight dots become a single ellipsis. After an ordinary word it gets a leading
   * non-breaking space; after a short unknown word or a single character it is attached directly.
   */
  private static NodePattern excessiveEllipsisGerman() {
    return N.form("\\.{4,8}")
      .andOr(
        N.directlyAfter(not(noSpaceWithEllipsis)).correct(replace("\u00A0\u2026")), // nbsp ellipsis
        N.correct(replace("\u2026")) // real ellipsis
      )
      .message("Unnötige Punkte");
  }

  /**
   * Inserts a space after the token before ‹.NET›, e.g. ‹mit.NET› becomes ‹mit .NET›;
   * reportEverythingTouched reports all nodes the pattern touched.
   */
  private static NodePattern spaceBeforeDotNet() {
    return beforeDotNet.reportEverythingTouched()
      .correct(insertAfter(" "))
      .message("Fehlendes Leerzeichen");
  }


  /**
   * A dot right before a closing parenthesis whose opening parenthesis is the first child of the
   * same phrase. If a final dot follows the parenthesis, the inner dot is removed. If the
   * bracketed part starts in lower case and the parenthesis is the last token, ‹.)› becomes ‹).›.
   * Words tagged as abbreviations, ‹USt›, ‹MwSt› and other abbreviation or name dots are excluded.
   */
  private static NodePattern dotBeforeParenthesis() {
    return CommonPatterns.dot.markAs("Dot").includeIntoReport().directlyBefore(
      CommonPatterns.closingParen.markAs("ClosingP")
        .withHead("punct", N
          .withDependent("punct", CommonPatterns.openingParen.and(firstChildPhrase).before("ClosingP").markAs("OpeningP")))
        .andOr(
          N.directlyBefore(CommonPatterns.dot.and(lastToken))
            .and(markedNodeMatches("Dot", N.correct(replace("")))),
          markedNodeMatches("OpeningP", N.directlyBefore(lowerCase))
            .and(lastToken.includeIntoReport().correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), ").")))
        )
    )
      .directlyAfter(CommonPatterns.letterWord.noPos("ABK.*")
        .andNot(N.formCaseSensitive("(U|Mw)St"))
        .includeIntoReport())
      .andNot(FormattingIssues.abbrOrNameDot)
      .message("Der Punkt steht nicht vor der Klammer, wenn ein Satzteil eingeklammert ist");
  }

  /**
   * A comma right after a word and before an opening parenthesis whose bracketed phrase is a
   * parataxis. The comma is removed, e.g. ‹Wort, (Einschub)› becomes ‹Wort (Einschub)›.
   */
  private static NodePattern commaBeforeParenthesis() {
    return CommonPatterns.comma.markAs("Comma")
      .directlyBefore(CommonPatterns.openingParen.markAs("OpeningP")
        .withHead("punct", N
          .withHeadRelation("parataxis")
          .withDependent("punct", CommonPatterns.closingParen.after("OpeningP"))))
      .directlyAfter(CommonPatterns.letterWord.includeIntoReport())
      .correct(replace(""))
      .message("Überflüssiges Komma vor der Klammer?");
  }

  private static NodePattern wrongApostrophe() {
    String incorrect = "[´`‘]";
    // Suffixes after which an apostrophe is expected: ‹s›, ‹sche› with or without a case ending,
    // and ‹n› or ‹ne›.
    String suffix = "(s|sche[mrns]?|ne?)";
    NodePattern afterReportedWord = N.directlyAfter(letterWord.includeIntoReport());
    // Three spellings. The mark inside a token is replaced by ’ (‹Auto´s› → ‹Auto’s›, ‹c`t› →
    // ‹c’t›). A token starting with the mark keeps its suffix (‹´s› → ‹’s›). A separate mark
    // before a suffix token is replaced alone. Labelled named entities are left unchanged.
    return or(
      or(
        N.form(".*" + incorrect + suffix).noLabel(".*")
          .andOr(afterReportedWord, N.form(".+" + incorrect + ".+")),
        N.form("c" + incorrect + "t")
      ).correct(regexReplace("(.*)" + incorrect + "(.+)", "$1’$2")),
      N.form(incorrect + suffix).noLabel(".*")
        .correct(regexReplace(incorrect + "(.*)", "’$1")),
      N.inFormSequence(0, incorrect, suffix).noSpaceAfter()
        .correct(replace("’"))
        .reportEverythingTouched()
        .and(afterReportedWord)
    ).message("Meinten Sie einen Apostroph?");
  }

  /**
   * ‹Dipl› with or without its dot. missingSpaceWithAbbreviations skips these nodes and their
   * dependents; dotsAndHyphenInDiplomaDegrees rewrites them instead.
   */
  static final NodePattern dipl = NodePattern.N.form("Dipl\\.?");

  /**
   * A currency symbol written before the amount, e.g. ‹€25›. The symbol is removed and ‹ €› with a
   * non-breaking space is inserted after the amount. This does not apply inside quotes, when the
   * symbol already has a numeric modifier right before it, or in the AT variant.
   */
  private static NodePattern misplacedCurrencySymbol() {
    return NodePattern.N
      .form("[$£€¥₽]")
      .directlyBefore(NodePattern.N.form("\\d+|\\d{1,3}([.,]\\d{2,3})+").markAs("Digit"))
      .andNot(CommonPatterns.insideQuotes)
      .andNot(NodePattern.N.withDependent("nummod", NodePattern.N.directlyBeforeHead()))
      .andNot(GermanParameters.VARIANT.withValue("AT"))
      .and((symbol, match) -> {
        NodeCorrector corrector = NodeCorrector.replace(symbol, "")
          .join(NodeCorrector.insertAfter(match.getMarkedNode("Digit"), "\u00A0" + symbol.form()));
        // A currency name two nodes after the symbol (‹€ 25 Euro›) would repeat the moved symbol,
        // so that node is removed as well. The two null checks keep neighbor(2) from running past
        // the end of the sentence.
        if (symbol.nextNode() != null && symbol.nextNode().nextNode() != null && SemanticRules.currencyName.matches(symbol.neighbor(2))) {
          corrector = corrector.join(NodeCorrector.removeNode(symbol.neighbor(2)));
        }
        return match.withCorrector(corrector).withMessage("Das Währungssymbol wird normalerweise nach dem Betrag geschrieben");
      });
  }

  /**
   * Price ranges written with the currency twice or with the second number attached as a compound.
   * Both become ‹first–second› plus a non-breaking space and the symbol.
   */
  private static NodePattern priceRange() {
    NodePattern digit = NodePattern.N.form("\\d+");
    NodePattern withDigit = NodePattern.N.withDependent("nummod", digit.directlyBeforeHead());
    return NodePattern.N
      .form("[$£€¥₽]").markAs("Currency1")
      .andOr(
        withDigit.withDependent("conj",
          NodePattern.N.sameWordAs("Currency1").markAs("Currency2").and(withDigit)
            .andNot(NodePattern.N.withDependent(".*", NodePattern.or(NodePattern.N.form("[a-züöäß]+"), CommonPatterns.comma)))
        ).message("Bei Preisspannen wird nur ein Währungssymbol bei einem Zahlenbereich geschrieben"),
        NodePattern.N.withDependent("nummod", digit.withDependent("compound", digit.directlyAfterHead().markAs("Num2")))
          .message("Bei Preisspannen wird der Gedankenstrich verwendet")
      ).and((node, match) -> {
        // Exactly one mark is set: Num2 by the compound alternative, Currency2 by the conj
        // alternative.
        Node num2 = match.findMarkedNode("Num2");
        Node currency2 = match.findMarkedNode("Currency2");
        boolean secondCurrency = currency2 != null;
        boolean hasNum2 = num2 != null;
        // With Num2, the second number is Num2 and the first is its head. With Currency2, the
        // numbers are the tokens directly before each symbol.
        String secondDigit = hasNum2 ? num2.form() : secondCurrency ? currency2.neighbor(-1).form() : null;
        Node firstDigit = hasNum2 ? num2.head() : secondCurrency ? node.neighbor(-1) : null;
        assert firstDigit != null;
        // E.g. ‹5 € – 10 €›: the first number is ‹5›, the second ‹10›, the symbol ‹€›, giving
        // ‹5–10 €› with a non-breaking space. The replacement runs from the first number to the
        // second symbol, or to this symbol in the compound case.
        String replacement = firstDigit.form() + '\u2013' + secondDigit + "\u00A0" + node.form();
        return match.withCorrector(NodeCorrector.rawReplace(firstDigit.startOffset(), (hasNum2 ? node : currency2).endOffset(), replacement));
      });
  }

  /**
   * Custom test that reads the mark AnotherQuote, so it is combined only with patterns that set
   * it. It passes when the other quote is this quote's partner in either direction according to
   * genericQuotes, e.g. ‹„› with ‹“›, and fails for unrelated marks.
   */
  private static final NodePattern hasCompatibleQuote = NodePattern.custom((quote, match) -> {
    String thisQuote = quote.form();
    String otherQuote = match.getMarkedNode("AnotherQuote").form();

    if (!otherQuote.equals(genericQuotes.openingToClosing(thisQuote)) && !otherQuote.equals(genericQuotes.closingToOpening(thisQuote))) return null;
    return match;
  });

  /**
   * Spacing inside and after dotted abbreviations. Inner dots get a non-breaking space (‹z.B.› →
   * ‹z. B.›), and a letter glued to the end of an abbreviation gets a plain space. Both fixes
   * share the batch name AbbreviationNbsp and are marked for auto-fix. Dipl forms and the last
   * token are excluded.
   */
  private static NodePattern missingSpaceWithAbbreviations() {
    // Case-sensitive German abbreviation matcher from the NLP library; it searches raw text and
    // returns ranges, not nodes.
    ai.grazie.nlp.patterns.Pattern abbr = AbbreviationPatterns.withPunctCaseSensitive(Language.GERMAN);
    // Decides whether the word after an abbreviation is an ordinary word: it has any POS, or it is
    // a dotted form ending in three or more letters, followed by a space or at the end of the
    // text.
    NodePattern nonAbbrAfter = NodePattern.or(
      NodePattern.N.anyPos(),
      NodePattern.N.form(".*\\.[ÄÜÖäüöß\\w]{3,}").andOr(NodePattern.N.spaceAfter(), CommonPatterns.lastToken)
    );
    //noinspection ConstantConditions
    return NodePattern.or(
      WordSeparation.abbrOrNoPos.noSpaceAfter().directlyBefore(CommonPatterns.dot).andNot(dipl),
      NodePattern.N.form(".+\\..*").andNot(NodePattern.N.withHead(dipl))
    )
      .andNot(CommonPatterns.lastToken)
      .andNot(NodePattern.N.withDependent(".*", dipl.beforeHead()))
      .and((n, match) -> {
        String sentenceText = n.tree().text();
        // Searches from the node's start to the end of the sentence, so an abbreviation that spans
        // several nodes is found whole.
        String relevantFragment = sentenceText.substring(n.startOffset());

        // Keeps only hits that begin inside this node and takes the longest, so the full ‹z. B.›
        // wins over a shorter overlapping hit.
        TextRange foundAbbr = abbr.find(relevantFragment).stream()
          .filter(a -> a.getStart() < n.form().length())
          .max(Comparator.comparingInt(a -> a.getEndExclusive() - a.getStart())).orElse(null);
        if (foundAbbr == null) return null;
        // Hit offsets are relative to the fragment; adding the node start turns them into sentence
        // offsets.
        int start = foundAbbr.getStart() + n.startOffset();
        int end = foundAbbr.getEndExclusive() + n.startOffset();
        String abbrText = sentenceText.substring(start, end);

        // Abbreviations listed as wrongly dotted are left to removeDotAfterAbbreviation.
        if (mistakenlyDottedAbbreviations.contains(abbrText)) return null;

        // A dot, an optional single space, then a letter; the lookahead leaves the letter out of
        // the replaced text.
        String dotSpaceLetter = "\\. ?(?=[ÄÜÖäüöß\\w])";
        if (abbrText.matches(".*" + dotSpaceLetter + ".*")) {
          // Every dot-letter gap gets exactly one non-breaking space. ‹z.B.› and ‹z. B.› with a
          // plain space both become ‹z. B.› with NBSP; the final dot has no letter after it inside
          // abbrText and stays as it is.
          String replacement = abbrText.replaceAll(dotSpaceLetter, ".\u00A0");

          //noinspection ConstantConditions
          return match
            .withCorrector(NodeCorrector.rawReplace(new ai.grazie.rules.tree.TextRange(start, end), replacement).batchCapable("AbbreviationNbsp"))
            .withReportedRange(start, end, n.tree())
            .enableAutoFix()
            .withMessage("Nach jedem Teil der Abkürzung sollte ein geschütztes Leerzeichen stehen");
        }
        else {
          // No inner gap to fix, so the character after the abbreviation is checked. If it is a
          // letter and the node there is an ordinary word, a plain space is inserted at end, as in
          // ‹z. B.Hunde›.
          String textAfter = sentenceText.length() > end + 1 ? sentenceText.substring(end, end + 1) : null;
          Node nodeAfter = n.tree().findBestNodeAt(end + 1);
          if (textAfter != null && textAfter.matches("[ÄÜÖäüöß\\w]") && nonAbbrAfter.matches(nodeAfter)) {
            return match
              .withCorrector(NodeCorrector.rawReplace(new ai.grazie.rules.tree.TextRange(end, end), " ").batchCapable("AbbreviationNbsp"))
              .withReportedRange(start, end, n.tree())
              .enableAutoFix()
              .withMessage("Fehlendes Leerzeichen");
          }
        }

        // Neither the inner spacing nor the trailing space needed a fix.
        return null;
      });
  }

  /**
   * Removes the dot after a short word that does not start with a capital and whose dotted form is
   * in mistakenlyDottedAbbreviations. The dot stays at the end of the text, before final
   * punctuation, before what looks like a new sentence, and inside chains such as ‹u.s.w.›, where
   * another abbreviation dot sits two nodes away.
   */
  private static NodePattern removeDotAfterAbbreviation() {
    // A capitalized word after a space that does not continue the preceding phrase (it is neither
    // inside that phrase nor its next sibling), i.e. a likely sentence start after which the dot
    // must stay.
    NodePattern looksLikeSentenceStart = CommonPatterns.capitalized.markAs("Start").spaceBefore()
      .andNot(NodePattern.N.directlyAfter(NodePattern.or(
        NodePattern.N.inPhrase(NodePattern.N.alreadyMarkedAs("Start")),
        NodePattern.N.withNextSibling(NodePattern.N.alreadyMarkedAs("Start"))
      )));
    // Anchored on the dot (index 1) after one to four letters, with no space before the dot.
    NodePattern abbrDot = NodePattern.N.inFormSequence(1, "\\p{L}{1,4}", "\\.").noSpaceBefore();
    return abbrDot
      .directlyAfter(NodePattern.not(CommonPatterns.capitalized).spaceBefore().and(abbr -> mistakenlyDottedAbbreviations.contains(abbr.form() + ".")))
      .reportEverythingTouched()
      .andNot(CommonPatterns.lastToken)
      .andNot(NodePattern.N.directlyBefore(NodePattern.PUNCT.and(CommonPatterns.lastToken)))
      .andNot(NodePattern.N.directlyBefore(NodePattern.or(looksLikeSentenceStart, CommonPatterns.capitalized.noSpaceBefore())))
      .andNot(NodePattern.N.withNeighbor(-2, abbrDot))
      .andNot(NodePattern.N.withNeighbor(2, abbrDot))
      .correct(NodeCorrector.replace(""))
      .message("Diese Abkürzung sollte ohne Punkt geschrieben werden");
  }

  /**
   * Inserts the missing dot after a weekday abbreviation written case-sensitively (‹Mo›, ‹Fr› …)
   * and followed by a space or by punctuation other than a dot. The exclusions drop other
   * readings: ‹so … so›, named-entity labels, modal adverbs at the root, subjects of certain
   * verbs, soft hyphens, and appositions where brevityAllowed permits the short form.
   */
  private static NodePattern dotAfterDaysOfWeek() {
    // ... nicht prüfen, wenn Abkürzung einem Satz-internen Wort folgt oder direktes Objekt o. ä. ist
    NodePattern brevityAllowed = CommonPatterns.possiblySkipDown("appos|nmod",
      NodePattern.N.withDependent("i?obj|obl|nmod|nummod", NodePattern.not(NodePattern.N.inPhrase(GermanTreePatterns.clause))
        .andNot(NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("det"))))
    ).andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("i?obj|obl|nmod").withDependent("case")));
    NodeCorrector.Relative insertPeriodAfterDaysOfWeekAbbr = NodeCorrector.insertAfter(NodePointer.anchor(), ".");
    return NodePattern.N
      .formCaseSensitive("Mo|Di|Mi|Do|Fr|Sa|So")
      .andOr(NodePattern.N.spaceAfter(),
        NodePattern.N.directlyBefore(NodePattern.PUNCT.noForm("\\.")))
      .andNot(NodePattern.N.form("so").withDependent("conj", NodePattern.N.form("so")))
      .andNot(NodePattern.N.directlyBefore(CommonPatterns.SOFT_HYPHEN_NODE))
      .andNot(CommonPatterns.possiblySkipUp("conj", NodePattern.or(
        NodePattern.N.withDependent("appos", brevityAllowed),
        NodePattern.N.withHead("appos", brevityAllowed)
      )))
      .noHeadRelation("compound|flat|aux|advmod")
      .noLabel("PERSON|LOCATION|MISC|PRODUCT")
      .andNot(NodePattern.N.withHeadRelation("root|xcomp|discourse").pos("ADV:MOD"))
      .andNot(NodePattern.N.withDependent("flat", GermanTreePatterns.englishWord))
      .andNot(NodePattern.N.withHead("nsubj", NodePattern.or(
        NodePattern.N.pos("VER:2:SIN.*NON"), NodePattern.N.withDependent("aux")
      )))
      .andNot(NodePattern.N.directlyBefore(NodePattern.or(NodePattern.N.form("\\u2026"), NodePattern.N.form("\\..*").withHeadRelation("punct"))))
      .message("Diese Abkürzung sollte mit Punkt geschrieben werden")
      .correct(insertPeriodAfterDaysOfWeekAbbr);
  }

  /**
   * Adds a dot and a non-breaking space after a person's initial that comes before another
   * initial, ‹von›, or a capitalized surname, when the initial is an argument or part of a flat
   * name. ‹Hr› and ‹Fr› get the message about forms of address instead.
   */
  private static NodePattern dotAfterInitials() {
    // An initial is one capital letter, or a capital consonant followed by one or two lowercase
    // consonants, labelled PERSON.
    NodePattern initial = NodePattern.N.formCaseSensitive("[A-Z]|[BCDFGHJKLMNPQRSTVWXZ][bcdfghjklmnpqrstvwxyzß]{1,2}").label("PERSON");
    return initial
      .directlyBefore(CommonPatterns.skipForward(initial, CommonPatterns.skipForward(
        NodePattern.N.form("von"),
        NodePattern.N.formCaseSensitive("[A-Z][a-züöäß]{2,}").label("PERSON")
      )))
      .andOr(
        NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound"),
        NodePattern.N.withHead("flat", initial)
      ).andOr(
        NodePattern.N.form("[HF]r").message("Anredeabkürzungen werden mit Punkt geschrieben"),
        NodePattern.N.message("Falls Namensinitialen gemeint sind, sollte nach dem Buchstaben ein Punkt stehen")
      ).and((n, match) -> {
        // Takes in one following space, if there is one, so the result has exactly one NBSP after
        // the dot instead of NBSP plus a space.
        int endOffset = n.endOffset();
        String text = n.tree().text();
        if (endOffset < text.length() && text.charAt(endOffset) == ' ') endOffset++;
        return match.withCorrector(NodeCorrector.rawReplace(n.startOffset(), endOffset, n.form() + ".\u00A0"));
      });
  }

  /**
   * Abbreviations dotted after every letter that are written with a single final dot, e.g.
   * ‹u.s.w.› becomes ‹usw.›.
   */
  private static NodePattern incorrectAbbreviationSeparation() {
    //noinspection ConstantConditions
    return NodePattern.or(
      WordSeparation.abbrOrNoPos.noSpaceAfter().directlyBefore(CommonPatterns.dot),
      NodePattern.N.form(".+\\..*")
    ).andNot(CommonPatterns.lastToken).and((n, match) -> {
      String sentenceText = n.tree().text();
      String relevantFragment = sentenceText.substring(n.startOffset());
      // Escape literal dots for regex matching
      String pattern = "(b\\. *z\\. *w\\.+" +
        "|c\\. *a\\.+" +
        "|e\\. *t\\. *c\\.+" +
        "|g\\. *g\\. *f\\.+" +
        "|l\\. *f\\. *d\\.+" +
        "|p\\. *p\\. *a\\.+" +
        "|u\\. *s\\. *[wf]\\.+" +
        "|v\\. *g\\. *l\\.+" +
        "|z\\. *z\\. *t\\.+)";
      // Compiled for every candidate. lookingAt requires the abbreviation to start exactly at this
      // node.
      Pattern regex = Pattern.compile(pattern);
      Matcher matcher = regex.matcher(relevantFragment);

      if (!matcher.lookingAt()) return null;

      // Removes every run of dots with the spaces after it, then adds one dot: ‹u. s. w.› → ‹usw›
      // → ‹usw.›; a doubled final dot is absorbed as well, ‹c.a..› → ‹ca.›.
      String replacement = matcher.group().replaceAll("\\.+ *", "") + ".";
      // The replacement reaches from the node start to the end of the regex match, which may cover
      // several nodes.
      return match.withCorrector(NodeCorrector.rawReplace(n.startOffset(), n.startOffset() + matcher.end(), replacement))
        .withMessage("Diese Abkürzung sollte nur mit einem Punkt geschrieben werden");
    });
  }

  /**
   * A closing quote directly after a word, attached as punct to a parataxis or ccomp whose head is
   * a speech verb; this marks the end of quoted speech.
   */
  private static final NodePattern closingQuoteDirectSpeech = GermanTreePatterns.closingQuotation.noSpaceBefore().includeIntoReport()
    .directlyAfter(NodePattern.not(NodePattern.PUNCT).includeIntoReport())
    .withHead("punct", NodePattern.N.withHead("parataxis|ccomp", SemanticRules.directSpeechVerb));

  /**
   * A node right after ‹irgend›. A wh-word there is part of an indefinite, not a question, so the
   * question checks exclude it.
   */
  static final NodePattern afterIrgend = NodePattern.N.directlyAfter(NodePattern.N.form("irgend"));

  /**
   * Proposes ‹?› for a final dot in sentences shaped like questions: verb-first clauses with a
   * subject and an object or copula, wh-questions, ‹du›-verbs with only trailing dependents, and
   * tags such as ‹, oder.› or ‹, nicht wahr.›. ‹, richtig.› and ‹für› questions (as in ‹Was für
   * …›) also get ‹!›.
   */
  private static NodePattern missingQuestionMark() {
    // True when the node comes before its head and every dependent that allDependents lists before
    // it is punct or cc, i.e. it is the leftmost real dependent. A node without a head, or after
    // its head, fails.
    NodePattern leftmostChildNoPunctNoCC = NodePattern.custom(node -> {
      Node head = node.head();
      if (head == null || head.isBefore(node)) return false;

      for (Node dep : head.allDependents()) {
        if (dep == node) return true;
        if (!dep.hasHeadRelation("punct|cc")) return false;
      }
      return false;
    });
    // A wh-phrase, or an argument with a wh-adverb, unless it follows ‹irgend› or comes before
    // ‹immer›, as in ‹wie immer›.
    NodePattern whPhraseForQuestion = NodePattern.or(
      GermanTreePatterns.whPhrase.andNot(afterIrgend)
        .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("immer"))),
      NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|advmod")
        .withDependent("advmod", GermanTreePatterns.whWord.andNot(afterIrgend)
          .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("immer"))))
    );

    // The anchor is the final dot, marked Dot so that the ‹für› branch can replace it. Sentences
    // with an earlier ‹?›, and dots glued to short consonant strings, are excluded.
    return CommonPatterns.lastToken.and(CommonPatterns.dot).markAs("Dot").andOr(
      NodePattern.N.withHead("punct", NodePattern.ROOT.andOr(
        NodePattern.N.withDependent("cop|aux.*", leftmostChildNoPunctNoCC.noPos(".*KJ1.*")
          .noDependents()
          .andNot(NodePattern.N.withPrevSibling(NodePattern.not(NodePattern.PUNCT)))
        ).withDependent("nsubj.*", NodePattern.N.pos(".*"))
          .andOr(
            NodePattern.N.withDependent("iobj|ob[lj]"),
            NodePattern.N.withDependent("cop")
          ),
        NodePattern.N.withDependent("advmod|det|obl|obj|nsubj.*", leftmostChildNoPunctNoCC
          .and(whPhraseForQuestion)
          .andOr(
            CommonPatterns.beforeSkipping(NodePattern.N.withHeadRelation("advmod"),
              NodePattern.or(
                NodePattern.ROOT.pos("(VER|SUB):.*").noDependents("ccomp"), NodePattern.N.withHeadRelation("cop|aux.*"))),
            NodePattern.N.withHead(NodePattern.N.form("nicht"))
          ).andNot(NodePattern.N.inFormSequence(1, "so", "was")).andNot(wieFolgt)
        ).andOptionally(NodePattern.N.withDependent("case", NodePattern.N.form("für"))
          .correct(NodeCorrector.replace(NodePointer.marked("Dot"), "!"))
        ),
        NodePattern.N.withOnlyDependents(NodePattern.or(
          NodePattern.N.afterHead(),
          NodePattern.N.withHeadRelation("cc")
        )).andOr(
          whPhraseForQuestion.andNot(NodePattern.N.inFormSequence(0, "w.*", "für")),
          NodePattern.N.pos("VER:2.*").noPos("VER:.*IMP.*")
            .withDependent("nsubj", NodePattern.N.form("du")).noDependents("cop|aux.*")
        )
      ).andNot(NodePattern.N.lemma("folgen").noDependents(NodePattern.N.form("daraus")).noDependents("obl", NodePattern.N.withDependent("case", NodePattern.N.form("aus"))))
        .noDependents("advmod", NodePattern.N.form("jedenfalls")).noDependents("conj|csubj|parataxis").noDependents("ccomp", NodePattern.N.withDependent("mark", NodePattern.N.form("dass")))
    ),
      NodePattern.N.inFormSequence(2, ",", "richtig", "\\.").correct(NodeCorrector.replace("!")),
      NodePattern.N.inFormSequence(2, ",", "oder", "\\."),
      NodePattern.N.inFormSequence(3, ",", "oder", "nicht", "\\.").andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("csubj"))),
      NodePattern.N.inFormSequence(3, ",", "nicht", "wahr", "\\.")
    ).andNot(NodePattern.N.after(NodePattern.N.form("\\?")))
      .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("[bcdfghjklmnpqrstvwxyzß]{3,5}")).noSpaceBefore())
      .and(CommonPatterns.reportWithPrevWord).correct(NodeCorrector.replace("?"))
      .message("Sollte hier ein Fragezeichen verwendet werden?");
  }

  /**
   * Order of punctuation and quotes: a missing dot after a quoted abbreviation, duplicate dots
   * around a quote, a dot inside quotes before a comma, ‹?› to move before the quote, and marks to
   * move after the quote when the quoted part is a title or citation rather than speech.
   */
  private static NodePattern quotePunctuation() {
    return NodePattern.or(
      FormattingIssues.missingSentenceDotAfterQuotedAbbreviation
        .directlyAfter(NodePattern.custom(n -> !mistakenlyDottedAbbreviations.contains(n.form() + ".")))
        .message("Auf schließende Anführungszeichen folgt ein Punkt, wenn ihnen im Rahmen einer Abkürzung ein Punkt vorangestellt ist"),
      FormattingIssues.punctQuoteSentenceEnd.and(CommonPatterns.dot).withHead("punct", NodePattern.N.withHeadRelation("parataxis"))
        .and((p1, match) -> {
          // p1 is the mark before the closing quote and p2 the one after it. When both are dots
          // the outer one is removed, otherwise p1 is; ‹„Ende.“.› becomes ‹„Ende.“›.
          Node p2 = p1.neighbor(2);
          if (p2.hasForm("\\.")) {
            match = match.withCorrector(NodeCorrector.replace(p2, ""));
          } else {
            match = match.withCorrector(NodeCorrector.replace(p1, ""));
          }
          return match.withMessage("Überflüssiger Punkt?");
        }),
      FormattingIssues.punctBeforeQuote.and(CommonPatterns.dot).withNeighbor(2, NodePattern.N.form(","))
        .correct(NodeCorrector.replace("")).message("Überflüssiger Punkt in Anführungszeichen?"),
      FormattingIssues.movePunctBeforeQuote.and(
        CommonPatterns.lastToken.form("\\?").withHead("punct",
          GermanTreePatterns.clause.withDependent(".*", NodePattern.not(NodePattern.PUNCT))
            .andNot(NodePattern.ROOT)
        )).message("Sollte das Ausrufezeichen vor dem Anführungszeichen stehen?"),
      FormattingIssues.movePunctAfterQuote().andOr(
        NodePattern.N.form("[.?]").directlyBefore(CommonPatterns.lastToken).withHead("punct", NodePattern.not(
          NodePattern.N.withHead("parataxis|[xc]comp", NodePattern.or(
            SemanticRules.directSpeechVerb,
            NodePattern.not(GermanTreePatterns.clause)
          )).noDependents("mark", CommonPatterns.firstChildPhrase)
        )).and(node -> {
          // trailing quote
          String closingQuote = node.neighbor(1).form();
          // Finds the opening partner of the closing quote. ‹”› is mapped to ‹„› explicitly, any
          // other mark through genericQuotes; a mark with no partner gives no match.
          String openingQuote = closingQuote.equals("”") ? "„" : genericQuotes.closingToOpening(closingQuote);
          if (openingQuote == null) return false;

          // Nearest earlier opening quote of that kind. Without one, the quoted span cannot be
          // located and nothing is moved.
          Optional<Node> closestQuote = node.back().findFirst(NodePattern.N.form(openingQuote) ::matches);
          if (closestQuote.isEmpty()) return false;

          // citations detection
          boolean noQuestionInQuotes = closestQuote.get().forward()
            .noneMatch(NodePattern.or(GermanTreePatterns.whPhrase, NodePattern.N.noPos())::matches);

          // direct speech detection
          Node firstNode = node.tree().nodes().getFirst();
          NodePattern directSpeechStart = NodePattern.N.directlyAfter(NodePattern.N.form("[:,\u2014\u2013-]"));
          // The mark moves only for citations. It stays when the quote follows a colon, comma or
          // dash, when the quote is the first token, or when the sentence starts with any quote. A
          // ‹?› moves only if no wh-phrase or untagged word appears from the opening quote onward.
          return !directSpeechStart.matches(closestQuote.get()) &&
            !CommonPatterns.firstToken.matches(closestQuote.get()) &&
            !GermanTreePatterns.anyQuotation.matches(firstNode) &&
            (!node.hasForm("\\?") || noQuestionInQuotes);
        }),
      NodePattern.N.form("[;,]")
    ).message("Sollte das Satzzeichen nach dem Anführungszeichen stehen?"));
  }

  /**
   * Direct-speech punctuation. It offers ‹.›, ‹!› or ‹?› before a closing quote at the end, keeps
   * the quoted sentence's final mark after a colon, adds a comma after a closing quote before the
   * speech verb, adds a colon or comma before an opening quote, and capitalizes the first word of
   * the speech.
   */
  private static NodePattern directSpeech() {
    // The closing edge of quoted speech: the node directly before a speech verb (marked
    // SpeechVerb) whose next sibling is that verb as parataxis, or which is punct of a ccomp
    // (marked CComp) of that verb with no argument before the ccomp.
    NodePattern directSpeechRightEdge = NodePattern.N.directlyBefore(
      SemanticRules.directSpeechVerb.markAs("SpeechVerb")).andOr(
      NodePattern.N.withNextSibling(NodePattern.N.alreadyMarkedAs("SpeechVerb").withHeadRelation("parataxis")),
      NodePattern.N.afterHead().withHead("punct",
        NodePattern.N.markAs("CComp").withHead("ccomp",
          NodePattern.N.alreadyMarkedAs("SpeechVerb").noDependents(
            "nsubj(:pass)?|i?obj|obl|nmod|compound", NodePattern.N.before("CComp")))));
    // The three insertBefore fixes are alternatives, matching the three corrections listed in the
    // DIRECT_SPEECH example.
    return NodePattern.or(
      closingQuoteDirectSpeech.and(CommonPatterns.lastToken).correct(NodeCorrector.insertBefore("."))
        .correct(NodeCorrector.insertBefore("!")).correct(NodeCorrector.insertBefore("?"))
        .message("Fehlendes Satzzeichen nach der direkten Rede?"),
      FormattingIssues.movePunctBeforeQuote.directlyAfter(
          closingQuoteDirectSpeech.directlyBefore(CommonPatterns.lastToken.form("[.!?]"))
            .withHead(NodePattern.N.withPhraseStart(CommonPatterns.colon)))
        .message("Wenn ein Satz bei direkter Rede als Ganzes wiedergegeben wird, behält er sein Satzschlusszeichen"),
      GermanTreePatterns.closingQuotation.spaceAfter().noSpaceBefore().and(directSpeechRightEdge)
        .and(CommonPatterns.reportWithPrevWord)
        .andOr(NodePattern.N.directlyAfter(NodePattern.N.form("[,;]").markAs("Inner"))
            .correct(NodeCorrector.insertAfter(",").join(NodeCorrector.replace(NodePointer.marked("Inner"), ""))),
          NodePattern.N.correct(NodeCorrector.insertAfter(",")))
        .message("Fehlendes Komma nach der direkten Rede?"),
      GermanTreePatterns.openingQuotation.markAs("OpeningQ").noSpaceAfter()
        .directlyBefore(NodePattern.not(NodePattern.PUNCT))
        .andOr(NodePattern.N.withHead("punct", NodePattern.N.withPrevSibling(SemanticRules.directSpeechVerb)),
          NodePattern.N.withPrevSibling(SemanticRules.directSpeechVerb.withHeadRelation("parataxis")),
          NodePattern.N.directlyAfter(CommonPatterns.skipBack(
              NodePattern.PUNCT, SemanticRules.directSpeechVerb.markAs("SpeechVerb")))
            .withHead("punct",
              NodePattern.N.withHead("ccomp|parataxis", NodePattern.N.alreadyMarkedAs("SpeechVerb")))
            .markAs("CapitalizationCheck")).withHead(
          NodePattern.or(NodePattern.N.noDependents("punct", GermanTreePatterns.closingQuotation.after("OpeningQ")),
            NodePattern.N.withDependent("punct",
              GermanTreePatterns.closingQuotation.after("OpeningQ").markAs("ClosingQ")).noDependents("conj",
              NodePattern.N.after("ClosingQ")))).andOr(
          NodePattern.not(NodePattern.N.directlyAfter(NodePattern.N.form("[,:.]"))).spaceBefore().andOptionally(
            NodePattern.N.directlyAfter(
              NodePattern.PUNCT.markAs("PunctToDel").and(CommonPatterns.reportWithPrevWord))
          ).and((n, match) -> {
            // notFirstQuote means an earlier quote exists, so this quote resumes speech after an
            // inserted clause and needs a comma. Otherwise a colon is inserted, but only when the
            // quoted text starts in upper case: ‹Sie sagte „Ich …› becomes ‹Sie sagte: „Ich …›.
            boolean notFirstQuote =
              n.back().skip(1)
                .anyMatch(node -> GermanTreePatterns.anyQuotation.matches(node));
            boolean upperCaseQuote = StringTools.startsWithUppercase(n.neighbor(1).form());
            if (!notFirstQuote && !upperCaseQuote) {
              return null;
            }
            String missingPunct = (notFirstQuote ? "," : ":");
            // PunctToDel is a wrong mark directly before the quote. The fix inserts the right mark
            // after the node before the quote and removes the wrong one in the same correction.
            Node punctToDel = match.findMarkedNode("PunctToDel");
            NodeCorrector resultCorrector = NodeCorrector.insertAfter(n.neighbor(-1), missingPunct);
            if (punctToDel != null) {
              resultCorrector = resultCorrector.join(NodeCorrector.removeNode(punctToDel));
            }
            return match.withCorrector(resultCorrector);
          }).message("Fehlendes Satzzeichen vor der direkten Rede?"),
          NodePattern.N.alreadyMarkedAs("CapitalizationCheck").withHead("punct", NodePattern.N.withHead(NodePattern.ROOT))
            .directlyBefore(NodePattern.not(CommonPatterns.capitalized).andNot(NodePattern.PUNCT)
              .and(CommonPatterns.capitalize)).message("In der direkten Rede werden Satzanfänge großgeschrieben"))
    );
  }

  // personal pronoun subject directly after its finite verb, in a clause tied to a wh-phrase
  static final NodePattern zusatz =
    NodePattern.N.pos("PRO:PER.*").directlyAfterHead().withHead("nsubj",
      NodePattern.N.pos("VER:[1-3].*").andOr(
        NodePattern.ROOT.withDependent(".*", GermanTreePatterns.whPhrase.beforeHead()).withDependent("ccomp",
          NodePattern.N.noDependents("mark").noDependents(".*", GermanTreePatterns.whPhrase).andOr(
            NodePattern.N.pos("VER:[123].*").noDependents(NodePattern.not(NodePattern.PUNCT).beforeHead()),
            NodePattern.N.withDependent("aux.*|cop", NodePattern.N.markAs("FiniteVerb"))
              .noDependents(NodePattern.not(NodePattern.PUNCT).before("FiniteVerb")).unmark("FiniteVerb"))),
        NodePattern.N.withHead("parataxis", GermanTreePatterns.whPhrase).afterHead()
          .withNextSibling(NodePattern.N.withHeadRelation("cop"))));

  /**
   * The node does not come directly after a cc word, directly or through a conj chain.
   */
  static final NodePattern notAfterConj =
    NodePattern.N.directlyAfter(NodePattern.not(CommonPatterns.possiblyConj(NodePattern.N.withHeadRelation("cc"))));

  /**
   * A clause after its head that needs a separating comma. This is either a conjunct clause with
   * its own dependents, or a parataxis with its own subject, expletive or object; in both cases
   * there is no cc except ‹aber›, ‹deshalb› or ‹nur›. The exclusions drop infinitives under
   * modals, clauses after ‹;›, clauses after a dotted word or before a capitalized abbreviation
   * dot, and coordinated phrases the parser split.
   */
  static final NodePattern needCoordinationComma =
    GermanTreePatterns.clause.afterHead()
      .andOr(
        // conjuncts are clauses of equal importance
        NodePattern.N.withHead("conj", GermanTreePatterns.clause).withDependent(".*")
          .andNot(NodePattern.N.withOnlyDependents(NodePattern.N.afterHead()).withDependent(
            "advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"))
          .andNot(
            NodePattern.N.pos(".*INF.*").noDependents("aux(:pass)?").withHead(
              NodePattern.N.pos(".*(AUX|MOD).*").noDependents("obj")).noDependents("cc",
              NodePattern.N.form("aber|deshalb|doch")))
          .andNot(NodePattern.N.withOnlyDependents(NodePattern.N.withHeadRelation("punct|aux(:pass)?"))
            .withHead(NodePattern.N.noDependents("nsubj(:pass)?"))),
        // a clause attached as 'parataxis' with its own subject
        NodePattern.N.withHead("parataxis",
          NodePattern.or(GermanTreePatterns.clause.noLemma("bitte")
            .andNot(
              NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")
                .noHeadRelation("xcomp").noDependents(
                "nsubj(:pass)?|i?obj|obl|nmod|compound|cop|expl")),
            AgreementSet.accusativePhrase))
          .withDependent("nsubj.*|expl|obj", NodePattern.not(zusatz)).noDependents("mark").noDependents("case",
            CommonPatterns.firstChildPhrase).andOr(
            NodePattern.N.withDependent("nsubj.*|expl"),
            NodePattern.N.withHead(NodePattern.N.withDependent("i?obj|obl|cop|aux(:pass)?")))
          .andNot(NodePattern.N.withPrevSibling(
            NodePattern.N.withPhraseStart(NodePattern.N.directlyAfter(NodePattern.N.form(";"))))))
      .andOr(
        NodePattern.N.withDependent("cc", NodePattern.N.form("aber|deshalb|nur")),
        NodePattern.N.noDependents("cc").andNot(
          NodePattern.N.withHead("conj|parataxis", CommonPatterns.severalDependents("nsubj(:pass)?")))
      ).andNot(
        NodePattern.N.withDependent("obl", NodePattern.N.beforeHead().withDependent("cc", NodePattern.N.form("und")))
      ).andNot(NodePattern.N.withPrevSibling(
        NodePattern.or(NodePattern.N.withPhraseEnd(NodePattern.N.form(".*\\..+").andNot(DateChecker.dottedDateNode)
            .noForm("(\\p{L}{1,2}\\.)+\\p{L}")),
          NodePattern.N.withPhraseEnd(
            NodePattern.N.form(".*\\..*").directlyBefore(CommonPatterns.capitalized)))))
      .andNot(NodePattern.N.withPhraseStart(
        CommonPatterns.dot.directlyAfter(NodePattern.N.pos("ABK.*")).directlyBefore(CommonPatterns.capitalizedMiddle)))
      .andNot(NodePattern.N.withPrevSibling(
        NodePattern.N.withHeadRelation("aux.*").withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound|advmod|punct")))
      .andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("conj").pos(".*AUX.*")
        .withOnlyDependents(NodePattern.N.withHeadRelation("cc"))))
      .noDependents("case|aux.*|expl",
        NodePattern.N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound"))
      .andNot(
        CommonPatterns.possiblySkipUp("conj",
          NodePattern.N.withDependent("xcomp", NodePattern.N.withDependent("cc"))))
      .withPhraseStart(notAfterConj.andNot(
        NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("case").afterHead())));

  /**
   * Adds the comma after the word before the conjunct phrase. Words from ambiguousStart such as
   * ‹auch› may belong to either side, so for them a comma before and a comma after the word are
   * both marked.
   */
  private static NodePattern coordinationComma() {
    // The node must not be or follow punctuation. Both it and the word before it are included in
    // the report, and the comma is inserted after that previous word.
    NodePattern addCommaBeforeAndHighlight = noPunctAroundBefore.correct(NodeCorrector.insertAfterPrevious(","))
      .includeIntoReport().directlyAfter(NodePattern.N.includeIntoReport());
    // Three placements: an ambiguous first word takes commas before itself and before the next
    // word; a word right after an ambiguous start takes a comma before itself; any other phrase
    // start takes one comma.
    return needCoordinationComma.withPhraseStart(
        NodePattern.or(
          ambiguousStart.and(addCommaBeforeAndHighlight).directlyBefore(addCommaBeforeAndHighlight),
          NodePattern.N.directlyAfter(ambiguousStart.and(addCommaBeforeAndHighlight))
            .and(addCommaBeforeAndHighlight),
          addCommaBeforeAndHighlight))
      .message("Fehlendes Komma in einer Satzreihe?");
  }

  /**
   * Insertions that need commas on both sides: ‹und zwar›, clausal appositions, nouns misparsed as
   * apposition, parataxis clauses inside a sentence, ‹gerne auch›, ‹nämlich› or ‹insbesondere›
   * phrases, and short speech-verb inserts such as ‹sagte er›. surroundWithCommas then checks the
   * phrase start and end against commaOrOpening and commaOrClosing.
   */
  private static NodePattern parentheticalComma() {
    // A speech verb in parataxis with only a subject and punctuation, the subject directly after
    // the verb, not next to a quote and not before a subordinating mark: the ‹sagte er› in ‹Das,
    // sagte er, stimmt›.
    NodePattern verbNSubjParataxis =
      SemanticRules.directSpeechVerb.withHeadRelation("parataxis")
        .withOnlyDependents(NodePattern.N.withHeadRelation("punct|nsubj"))
        .withDependent("nsubj", NodePattern.N.directlyAfterHead().directlyBefore(
          NodePattern.not(GermanTreePatterns.anyQuotation)
            .andNot(CommonPatterns.skipForward(NodePattern.PUNCT,
              NodePattern.N.withHeadRelation("mark"))))).directlyAfter(
          NodePattern.not(GermanTreePatterns.anyQuotation));
    // Phrases after a wh-word, phrases that start with a capital right after an uppercase word,
    // and phrases whose end already comes before a punct node are excluded.
    return NodePattern.or(
        NodePattern.or(
          // with "und zwar", "und" must be attached to "zwar"
          NodePattern.N.withDependent("advmod", NodePattern.N.inFormSequence(1, new String[]{"und", "zwar"})).withNextSibling(
            NodePattern.N.withHeadRelation("conj")),
          NodePattern.N.withHeadRelation("appos").withDependent("aux").withDependent("cop"),
          // noun phrase parsed as "appos" of a preceding noun
          SpellingRules.noun.noPos(".*GEN.*")
            .withHead(
              "appos",
              SpellingRules.noun.noLemma("Gru(ss|ß)")
                .markAs("Head")).noLabel("MISC").withPhraseStart(
              NodePattern.N.withHeadRelation("det(:poss)?")
                .directlyAfter(NodePattern.N.alreadyMarkedAs("Head"))).withDependent(".*",
              NodePattern.N.afterHead()).noDependents("conj"),
          NodePattern.N.withHeadRelation("parataxis").andOr(
              NodePattern.or(NodePattern.N.pos("VER.*"),
                // Sie wurden ursprünglich über 40.000 Euro ausgegeben,
                NodePattern.N.pos("ADJ:PRD:GRU").withDependent("cop")
              ).withDependent("nsubj.*|expl", NodePattern.N.noDependents("case")),
              // parsed as noun: "So kommen wir ..."
              SpellingRules.noun.withPhraseStart(
                NodePattern.N.form("so")))
            .andNot(
              SemanticRules.directSpeechVerb.withDependent("nsubj",
                NodePattern.N.directlyAfterHead()).and(
                CommonPatterns.firstPhrase))
            .andNot(
              NodePattern.N.withPrevSibling(
                NodePattern.not(GermanTreePatterns.clause).and(CommonPatterns.firstWord)))
            .andNot(NodePattern.N.withPrevSibling(
              NodePattern.N.withHead("appos", NodePattern.ROOT)))
            .andNot(
              NodePattern.N.withNextSibling(
                NodePattern.N.withHeadRelation("parataxis").withNextSibling(
                  NodePattern.PUNCT)))
            .andNot(NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("conj"))
                .withPhraseEnd(
                  NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("cc"))))
            .noDependents("conj").noDependents("nsubj.*",
              NodePattern.N.pos("KON:UNT")).andNot(
              NodePattern.N.withPhraseStart(NodePattern.N.directlyAfter(CommonPatterns.dot))).andNot(
              NodePattern.N.withPhraseEnd(NodePattern.PUNCT).withPhraseStart(
                NodePattern.or(NodePattern.PUNCT, NodePattern.N.directlyAfter(NodePattern.PUNCT))))
            .andNot(NodePattern.N.directlyAfter(GermanTreePatterns.ambiguousQuotation))
            .andNot(NodePattern.N.inFormSequence(1, new String[]{"das", "hei(ss|ß)t"}))
            // [Gott sei Dank, wir haben Stöcke!]
            .andNot(NodePattern.N.inFormSequence(1, new String[]{"Gott", "sei", "Dank"})))
          .andOr(NodePattern.N.withNextSibling(NodePattern.N), NodePattern.N.withHeadRelation("appos"))
          .andNot(gluedBetweenHyphens),
        NodePattern.N.withDependent("advmod", gerneAuch),
        NodePattern.N.withHead("appos|conj", NodePattern.ROOT).withPhraseStart(
          NodePattern.N.form("nämlich|insbesondere")),
        verbNSubjParataxis)
      .andNot(NodePattern.N.after(
        NodePattern.N.form("(wer|wen|wem|wann|wie|wo(hin|her)?|welch)")))
      .withPhraseStart(
        NodePattern.not(CommonPatterns.capitalizedMiddle.directlyAfter(CommonPatterns.upperCase)))
      .withPhraseEnd(
        NodePattern.not(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("punct"))).includeIntoReport())
      .and((node, match) ->
        CommaLicense.surroundWithCommas(match, node.phraseStart(), node.phraseEnd(),
          "Fehlende Satzzeichen vor einem eingeschobenen Satz oder Ausdruck?",
          "Fehlende Satzzeichen nach einem eingeschobenen Satz oder Ausdruck?",
          "Fehlende Satzzeichen bei einem eingeschobenen Satz oder Ausdruck?",
          commaOrOpening, commaOrClosing));
  }

  /**
   * Words that sit at the left edge of a clause: any cc, ‹nur›, ‹auch› or ‹doch› before their
   * head, ‹zumindest›, and ‹-mal pro›/‹-mal per›. getNodeRangesForSubordinationComma moves the
   * clause start onto them so the comma lands in front of them.
   */
  static final NodePattern eatLeft =
    NodePattern.or(
      NodePattern.N.withHeadRelation("cc"),
      NodePattern.N.form("nur|auch|doch").beforeHead(),
      NodePattern.N.form("zumindest"),
      NodePattern.N.withHeadRelation("advmod").inFormSequence(0, new String[]{".+mal", "p(er|ro)"})
    );

  /**
   * Phrases the parser may leave outside the clause start: ‹jedes mal›, ‹vor allem›, ‹unter
   * anderem›.
   */
  static final NodePattern misparsedClauseBegin = NodePattern.or(
    NodePattern.N.form("mal").withDependent("det", NodePattern.N.form("jedes")),
    NodePattern.N.inFormSequence(1, new String[]{"vor", "allem"}),
    NodePattern.N.inFormSequence(1, new String[]{"unter", "anderem"})
  );

  // Das ist mal zu groß
  static final NodePattern misparsedClauseEndNext = NodePattern.or(
    NodePattern.N.form("mal"),
    NodePattern.N.withHeadRelation("ccomp").noDependents(".*"),
    NodePattern.N.withHeadRelation("aux").afterHead(),
    NodePattern.N.withHeadRelation("cop").directlyAfter(
      Case.definitelyTransitive.pos("VER:PA2:.*")
        .noDependents("obj|cop")
    )
  );

  // Dann wäre dann noch das Problem mit dem Käse
  static final NodePattern misparsedClauseEndPrev =
    NodePattern.N.form("dann").directlyAfter(NodePattern.N.withHeadRelation("cop|aux(:pass)?"));

  /**
   * A ccomp of a speech verb with a subjectless, non-wh conj clause, where the two verbs differ in
   * mood (KJ2) or number (SIN against PLU/INF). getNodeRangesForSubordinationComma then ends the
   * range before the conjunct, so the comma follows the first clause.
   */
  private static final NodePattern withMisattachedConjDependent =
    NodePattern.N
      // sagte <aber morgen komme ich nicht mehr vorbei>
      // VS
      // glaubte <frisch gebackene NLPler der Kategorie II bearbeiten ein solches Thema>
      .withHead("ccomp", SemanticRules.directSpeechVerb).andOr(
        NodePattern.N.noDependents("aux(:pass)?|cop").pos(
          "VER.*:[123]:.*").markAs("HeadVerb"),
        NodePattern.N.withDependent("aux(:pass)?|cop",
            NodePattern.N.markAs("HeadVerb"))
          .noDependents("aux(:pass)?|cop",
            NodePattern.not(NodePattern.N.alreadyMarkedAs(
              "HeadVerb")))
      )
      .withDependent("conj", NodePattern.not(
          NodePattern.N.withDependent("advmod|mark|nsubj(:pass)?|i?obj|obl|nmod|compound",
            GermanTreePatterns.whPhrase))
        .noDependents("nsubj(:pass)?")
        .andNot(GermanTreePatterns.whPhrase)
        .andOr(NodePattern.N.noDependents("aux(:pass)?|cop").pos("VER.*:[123]:.*").markAs("ConjVerb"),
          NodePattern.N.withDependent("aux(:pass)?|cop",
              NodePattern.N.markAs("ConjVerb"))
            .noDependents("aux(:pass)?|cop",
              NodePattern.not(NodePattern.N.alreadyMarkedAs(
                "ConjVerb"))))
      )
      .andOr(
        // both verbs with or both without auxiliaries, or one of them not an infinitive or participle
        NodePattern.N.noDependents("aux(:pass)?|cop").withDependent("conj",
          NodePattern.N.noDependents("aux(:pass)?|cop")),
        NodePattern.N.withDependent("aux(:pass)?|cop").withDependent("conj",
          NodePattern.N.withDependent("aux(:pass)?|cop")),
        NodePattern.N.noPos(".*(INF|PA2).*").noDependents("aux(:pass)?|cop"),
        NodePattern.N.withDependent("conj", NodePattern.N.noPos(".*(INF|PA2).*"))
      ).andOr(
        // head verb and conjunct verb differ in mood or number
        NodePattern.markedNodeMatches("HeadVerb", NodePattern.N.onlyPos(".*KJ2.*"))
          .and(NodePattern.markedNodeMatches("ConjVerb", NodePattern.N.noPos(".*KJ2.*"))),
        NodePattern.markedNodeMatches("HeadVerb", NodePattern.N.onlyPos(".*SIN.*")).and(
          NodePattern.markedNodeMatches("ConjVerb",
            NodePattern.N.onlyPos(".*(PLU|INF).*"))),
        NodePattern.markedNodeMatches("HeadVerb", NodePattern.N.onlyPos(".*(PLU|INF).*")).and(
          NodePattern.markedNodeMatches("ConjVerb", NodePattern.N.onlyPos(".*SIN.*")))
      );


  /**
   * A relative clause, or a ccomp with a definite argument, whose next sibling is a conjunct
   * introduced by ‹und› without its own subject. The conjunct counts as part of the clause, and
   * the comma range is extended to its end.
   */
  private static final NodePattern aclWithMisattachedConjAfter =
    NodePattern.or(
        NodePattern.N.withHead("acl", NodePattern.not(NodePattern.N.withHeadRelation("appos"))),
        NodePattern.N.withHeadRelation("ccomp")
          .withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound",
            GermanTreePatterns.firstInPhraseAfterCommasOrConj.pos("ART:DEF.*"))
      ).markAs("Acl")
      .andNot(NodePattern.N.withPhraseEnd(NodePattern.or(CommonPatterns.parenthesis, CommonPatterns.HYPHEN_LIKE_NODE)))
      .noDependents("nsubj(:pass)?|i?obj|obl", NodePattern.N.pos("PRO:RIN.*"))
      .withNextSibling(NodePattern.N.withHeadRelation("conj")
        .andNot(
          // Die Polizei verhörte den Jungen, dessen Auto er geklaut und (ein?) Beil gestohlen hat.
          NodePattern.N.pos("SUB.*").withDependent("case",
            NodePattern.not(NodePattern.N.directlyAfter(NodePattern.N.form("nicht")))
          )
        )
        .withPhraseStart(NodePattern.N.withHeadRelation("cc").form("und"))
        .andOr(NodePattern.not(GermanTreePatterns.clause).noDependents("nsubj(:pass)?"),
          NodePattern.N.noDependents("nsubj(:pass)?|expl").andOr(
            NodePattern.markedNodeMatches("Acl", NodePattern.N.withDependent("nsubj(:pass)?",
              NodePattern.N.pos("ART:DEF.*"))),
            NodePattern.N.noDependents("obj")
          ),
          NodePattern.N.noDependents("obj").and(
            NodePattern.markedNodeMatches("Acl", NodePattern.N.withDependent("obj",
              NodePattern.N.pos("ART:DEF.*"))))
        )
        .noDependents("acl")
      );

  /**
   * Number of a clause, read from its verb when it has no auxiliary or copula, or from that
   * auxiliary or copula; the person patterns below work the same way.
   */
  private static final NodePattern looksPluralClause = NodePattern.or(
    NodePattern.N.noDependents("aux(:pass)?|cop").pos(".*PLU.*"),
    NodePattern.N.withDependent("aux(:pass)?|cop", NodePattern.N.pos(".*PLU.*")));

  private static final NodePattern looksSingularClause = NodePattern.or(
    NodePattern.N.noDependents("aux(:pass)?|cop").pos(".*SIN.*"),
    NodePattern.N.withDependent("aux(:pass)?|cop", NodePattern.N.pos(".*SIN.*")));

  private static final NodePattern looks1PersonClause = NodePattern.or(
    NodePattern.N.noDependents("aux(:pass)?|cop").pos(".*:1:.*"),
    NodePattern.N.withDependent("aux(:pass)?|cop", NodePattern.N.pos(".*:1:.*")));

  private static final NodePattern looks2PersonClause = NodePattern.or(
    NodePattern.N.noDependents("aux(:pass)?|cop").pos(".*:2:.*"),
    NodePattern.N.withDependent("aux(:pass)?|cop", NodePattern.N.pos(".*:2:.*")));

  private static final NodePattern looks3PersonClause = NodePattern.or(
    NodePattern.N.noDependents("aux(:pass)?|cop").pos(".*:3:.*"),
    NodePattern.N.withDependent("aux(:pass)?|cop", NodePattern.N.pos(".*:3:.*")));

  /**
   * A ‹dass› or ‹wenn› clause followed by a subjectless ‹und› conjunct that agrees with it in
   * number and person; the comma range is extended to the conjunct's end.
   */
  private static final NodePattern ccompAdvclWithMisattachedConjAfter = GermanTreePatterns.clause
    .withHeadRelation("ccomp|advcl")
    .withDependent("mark", CommonPatterns.firstChildPhrase.form("dass|wenn")) // should we permit also "ob"?
    .noDependents("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
    .withNextSibling(NodePattern.N
      .withHeadRelation("conj")
      .withPhraseStart(NodePattern.N.withHeadRelation("cc").form("und"))
      .noDependents("nsubj(:pass)?|expl") // dass .. und X
      .markAs("ConjSibling"))
    // both clauses agree in number...
    .andOr(
      looksPluralClause.and(NodePattern.markedNodeMatches("ConjSibling", looksPluralClause)),
      looksSingularClause.and(NodePattern.markedNodeMatches("ConjSibling", looksSingularClause)))
    // ...and in person
    .andOr(
      NodePattern.N.withDependent("nsubj(:pass)?",
        CommonPatterns.possiblySkipDown("conj", NodePattern.N.form("ich|wir")))
        .and(NodePattern.markedNodeMatches("ConjSibling", looks1PersonClause)),
      NodePattern.N.withDependent("nsubj(:pass)?",
        CommonPatterns.possiblySkipDown("conj", NodePattern.N.form("du|ihr")))
        .and(NodePattern.markedNodeMatches("ConjSibling", looks2PersonClause)),
      looks3PersonClause.and(NodePattern.markedNodeMatches("ConjSibling", looks3PersonClause)));

  /**
   * An advcl before its head, which is a conjunct, with an advmod directly after the clause head;
   * the range is cut at the clause head.
   */
  private static final NodePattern advclWithMisparsedConjAfter = NodePattern.N
    .withHead("advcl", NodePattern.N.withHeadRelation("conj")).beforeHead()
    .withDependent("advmod", NodePattern.N.directlyAfterHead());

  /**
   * A word with one trailing dot. Such a word directly before a clause start suppresses the comma
   * unless it is one of nonSentenceFinalAbbreviations.
   */
  static final NodePattern abbreviation = NodePattern.N.form("\\p{L}+\\.");

  // todo: we could auto-generate this set from the dictionaries?
  static final NodePattern misattachedLeftPhrase = NodePattern.or(
    // multi-word phrases that modify the clause but may be attached elsewhere by the parser
    NodePattern.N.inFormSequence(1, "erst", "recht"),
    NodePattern.N.inFormSequence(1, "zum", "Beispiel"));

  /**
   * A conjunct that is not verbal, even when lowercased, and has no copula, auxiliary or acl; a
   * ccomp next to one is not given a comma.
   */
  static final NodePattern nonClausalConj = NodePattern.N.withHeadRelation("conj")
    .anyPos().noPos("VER:.*")
    .andNot(CommonPatterns.lowercasedHasPos("VER:.*"))
    .noDependents("cop|aux|acl");

  /**
   * Abbreviations that do not end a sentence, anchored on their last part, e.g. ‹z.› ‹B.› or
   * ‹bzw.›. Unlike other dotted words, they do not stop a comma before the clause that follows.
   */
  private static final NodePattern nonSentenceFinalAbbreviations = NodePattern.or(
    NodePattern.N.inFormSequence(1, "d.", "h."), // d.h
    NodePattern.N.inFormSequence(1, "z.", "[BT]."), // z.B, z.T
    NodePattern.N.inFormSequence(1, "u.", "a."), // u.a
    NodePattern.N.inFormSequence(2, "i.", "d.", "R."), // i.d.R
    NodePattern.N.form("ggf.|vgl.|sog.|bzw.")
  );

  /**
   * Verbs with which a zu-infinitive usually takes no comma; an infinitive conjunct under one of
   * them does not trigger a comma.
   */
  private static final NodePattern unlikelyCommaWithInf = NodePattern.N.lemma(
    "anfangen|aufhören|bitten|brauchen|denken|erwarten|fürchten|ge(b|lt)en|glauben|helfen|hoffen|pflegen"
      + "|scheinen|verlangen|versuchen");

  // Cases where the comma is optional, so a missing one is not reported
  private static final NodePattern optionalCommaMarkers = NodePattern.or(
    // Ich geh weg, egal ob du ebenfalls gehst oder nicht. / Das bleibt, egal wo wir sind.
    NodePattern.N.withPrevSibling(
      NodePattern.or(
        NodePattern.N.form("egal"),
        NodePattern.N.inFormSequence(0, "geschweige", "denn"))),
    // Angenommen die Firma fährt weiter...
    NodePattern.N.withHead(CommonPatterns.firstWord.form("angenommen"))
  );

  /**
   * Subordinate clauses that need commas: ccomp, advcl, csubj, ‹denn›/‹weil› parataxis, ‹ohne›
   * phrases, relative and appositive clauses, and infinitive clauses with dependents before their
   * head. The exclusion chain removes parser artefacts and optional-comma cases.
   * missingSubordinationComma passes each match to getNodeRangesForSubordinationComma.
   */
  static final NodePattern needSubordinationComma = NodePattern.or(
    GermanTreePatterns.clause,
    zusatz,
    NodePattern.N.beforeHead().noPos().withHeadRelation("ccomp")
  ).andOr(
      zusatz,
      NodePattern.or(
        // ccomp
          NodePattern.N.withHeadRelation("ccomp")
            .markAs("CcompClause")
            .withDependent(".*")
            .andNot(NodePattern.N.withNextSibling(NodePattern.N
              .withHeadRelation("ccomp")
              .andNot(NodePattern.N.directlyAfter(NodePattern.not(GermanTreePatterns.clause).alreadyMarkedAs("CcompClause")))))
            .andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("ccomp")))
            .andNot(NodePattern.N.withHead(wieFolgt))
            .andNot(NodePattern.N.withHead("ccomp", NodePattern.ROOT
              .and(CommonPatterns.firstWord)
              .noDependents("nsubj(:pass)?|expl").markAs("Head"))
              .withDependent("mark", CommonPatterns.firstChildPhrase
                .directlyAfter("Head")
                .directlyBefore(CommonPatterns.skipForward(CommonPatterns.comma, NodePattern.N.withHeadRelation("mark")))
              ))
            .noDependents("parataxis", NodePattern.N.beforeHead().withPrevSibling(NodePattern.not(NodePattern.PUNCT)))
            .noDependents("advmod|cop|case", CommonPatterns.firstChildPhrase.directlyBefore(GermanTreePatterns.anyQuotation))
            .andNot(NodePattern.N.withPhraseStart(
              NodePattern.N.noSpaceBefore()
                .directlyAfter(CommonPatterns.HYPHEN_NODE))),
        // advcl
          NodePattern.N.withHeadRelation("advcl")
            .andOr(
              NodePattern.N.withDependent("nsubj.*"),
              NodePattern.N.withDependent("mark", NodePattern.N.noForm("wie")),
              NodePattern.N.withDependent("mark").withHead("advcl", NodePattern.N.noDependents("advmod", NodePattern.N.form("ebenso"))),
              NodePattern.N.withOnlyDependents(NodePattern.N.withHeadRelation("advmod").directlyAfterHead())
            )
            .withDependent(".*", NodePattern.not(NodePattern.N.directlyBeforeHead()))
            .andNot(NodePattern.N.withPhraseStart(NodePattern.N
              .form("wie").directlyAfter(NodePattern.N.withHeadRelation("advmod").form("ähnlich"))))
            .andNot(NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("obl").afterHead()))
            .andNot(NodePattern.N
              .withDependent("mark", NodePattern.N.markAs("Mark"))
              .withHead(NodePattern.N.withHead("ccomp",
                NodePattern.N.withHeadRelation("advcl").withDependent("mark", NodePattern.N.sameWordAs("Mark"))))
              .withNextSibling(NodePattern.N.withHeadRelation("conj")
                .withDependent("mark", NodePattern.N.sameWordAs("Mark")))
            )
            .noDependents("mark", NodePattern.N.form("als").directlyAfter(NodePattern.N.form("solange?")))
            .noDependents("mark", NodePattern.N.inFormSequence(0, "als", "auch"))
            .noDependents("advmod", NodePattern.N.withDependent("punct", NodePattern.N.directlyBeforeHead()))
            .noDependents("case", CommonPatterns.firstChildPhrase.directlyBefore(GermanTreePatterns.anyQuotation))
            .andNot(NodePattern.N.withPhraseStart(NodePattern.N
              .withHeadRelation("advmod").inFormSequence(2, "je", "nachdem", ".*")))
            .andNot(NodePattern.N.withPhraseStart(NodePattern.N
              .withHeadRelation("advmod").form("erst")
              .directlyBefore(CommonPatterns.nonWordPunct)))
            .andNot(NodePattern.N.withOnlyDependents(NodePattern.or(
              NodePattern.N.withHeadRelation("mark").directlyBefore(GermanTreePatterns.anyQuotation),
              NodePattern.PUNCT
            )))
        ).withPhraseStart(
          NodePattern.not(NodePattern.N.directlyAfter(misattachedLeftPhrase))
        ),
        // csubj(:pass) with a "dass" mark or a wh-phrase
        NodePattern.N.withHeadRelation("csubj")
          .andOr(NodePattern.N.withDependent("mark",
              NodePattern.or(NodePattern.N.form("dass?|daß"), GermanTreePatterns.whPhrase)),
            NodePattern.N.withDependent(".*", GermanTreePatterns.whPhrase)),
        // subject clause after "es": "Es ist nicht möglich, jedem die volle Sicherheit zu garantieren"
        NodePattern.N.withHead("csubj",
            NodePattern.N.withDependent("expl", NodePattern.N.form("es")))
            .withDependent("mark", NodePattern.N.form("zu").markAs("zuDep"))
            .withDependent(".*",
              NodePattern.not(NodePattern.or(
                NodePattern.N.alreadyMarkedAs("zuDep"),
                NodePattern.N.withHeadRelation("advmod")
              )).beforeHead()),
        // parataxis introduced by "denn" or "weil"
        NodePattern.N.withHeadRelation("parataxis").andOr(
          NodePattern.N.withDependent("cc|mark", NodePattern.N.form("denn")),
          NodePattern.N.withDependent("advmod|mark", NodePattern.N.form("weil"))
        ),
        // obj/obl with "ohne"
        NodePattern.N.afterHead().withHeadRelation("ob[jl]").withDependent("case", NodePattern.N.form("ohne")),
        NodePattern.N.withHeadRelation("xcomp")
          .beforeHead()
          .withPhraseStart(NodePattern.or(NodePattern.N.pos("VER:MOD.*"), NodePattern.N.form("je")))
          .withDependent("nsubj.*"),
        // acl/appos that looks like a clause
        NodePattern.N.withHead("acl(:relcl)?|appos", NodePattern.not(NodePattern.N.withHeadRelation("acl")))
          .andOr(
            NodePattern.N.withDependent("nsubj.*"),
            NodePattern.N.withDependent(".*", GermanTreePatterns.whPhrase),
            NodePattern.N.withDependent("obj")
              .withHead(NodePattern.or(NodePattern.N.withHeadRelation("obj|nsubj"), NodePattern.N.pos("ADJ:PRD:KOM")))
          ).andOr(
            NodePattern.N.noHeadRelation("appos")
              .andNot(NodePattern.N.withPrevSibling(NodePattern.N.pos("ART:DEF.*"))),
            NodePattern.N.withDependent("nsubj|obj",
              CommonPatterns.firstChildPhrase.pos("ART:DEF.*"))
          ).andNot(NodePattern.N.withDependent("mark", NodePattern.N.form("zu"))
            .noDependents("aux"))
          .andNot(NodePattern.N.withDependent("advmod", NodePattern.N.withDependent("advmod", NodePattern.N.form("so")))
            .afterHead())
          .noDependents("obl", NodePattern.N
            .afterHead()
            .withPrevSibling(CommonPatterns.comma)
            .withPhraseEnd(NodePattern.N
              .directlyBefore(NodePattern.not(CommonPatterns.comma)))
              .trace("too deep obl attachment")
          )
          .andNot(NodePattern.N.withDependent("nsubj",
            NodePattern.N.withDependent("case")))
          .andNot(NodePattern.N.withDependent("cc")
            .withPrevSibling(NodePattern.N.withHeadRelation("conj").afterHead()))
          .andNot(NodePattern.N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound",
            GermanTreePatterns.firstInPhraseAfterCommasOrConj
            .and(GermanTreePatterns.whPhrase))
            .withNextSibling(NodePattern.N
              .withHeadRelation("conj")
              .withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound",
              GermanTreePatterns.firstInPhraseAfterCommasOrConj
              .and(GermanTreePatterns.whPhrase))))
          .andNot(NodePattern.N.withOnlyDependents(
              NodePattern.or(NodePattern.PUNCT, CommonPatterns.inParentheses))
            .withDependent("punct", CommonPatterns.openingParen)
            .withDependent("punct", CommonPatterns.closingParen))
          // "Ich finde es wie er es beschreibt ganz in Ordnung."
          .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("wie"))),

        // infinitive clauses
        NodePattern.or(
          NodePattern.N.withHead("xcomp",
            NodePattern.N.noPos(".*(AUX|ADV|MOD).*").noDependents("dep")
              .andNot(NodePattern.N.withHeadRelation("obj").withHead(CommonPatterns.severalDependents("obj")))
            )
            .afterHead()
            .andNot(NodePattern.N.withPhraseEnd(NodePattern.N
              .directlyBefore(NodePattern.N.withHead(
                NodePattern.N.noPos(".*(VER|SUB).*")))))
            .andOr(
              CommonPatterns.phraseStartsWithComma,
              NodePattern.N.withPhraseEnd(CommonPatterns.comma),
              NodePattern.N.withHead(
                NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")),
              NodePattern.N.withDependent("conj")
                .withHead("xcomp", NodePattern.not(unlikelyCommaWithInf))
            ),
          NodePattern.N.withHead("acl",
            NodePattern.or(
              NodePattern.N.pos("SUB.*").noDependents("flat|appos"),
              NodePattern.N.withHead("xcomp",
                NodePattern.N.withDependent("nsubj|expl", NodePattern.N.form("es")))
            )),
          NodePattern.N.withHead("xcomp",
            NodePattern.or(
              NodePattern.N.withDependent("nsubj").withDependent("expl").noDependents("obj"),
              NodePattern.N.withDependent("nsubj", NodePattern.N.form("es")).noPos("VER:MOD.*")
                .withDependent("xcomp", NodePattern.N.withDependent("obj"))
                .noLemma("ge(b|lt)en|scheinen"),
              // a form ending in "s" whose stem without the "s" is a known word
              NodePattern.N.form(".+s").noPos().and(node ->
                !node.tree().treeSupport().tagToken(
                  node.form().substring(0, node.form().length() - 1)
                ).posReadings().isEmpty())
            ).noForm("gibts")
          ).noDependents("xcomp"),
          NodePattern.N.withHeadRelation("xcomp")
            .withPrevSibling(NodePattern.N.pos("ADJ:PRD:(KOM|GRU)")
              .withHead("advmod", NodePattern.N.withDependent("expl")))
        )
          .andOr(NodePattern.N.pos("VER:EIZ:.*"),
            NodePattern.N.withDependent("mark", NodePattern.N.form("zu").markAs("Zu")))
          .andOr(NodePattern.N.withDependent(".*", NodePattern.not(NodePattern.N.alreadyMarkedAs("Zu")).beforeHead()),
            NodePattern.N.withHeadRelation("xcomp").withDependent("aux(:pass)?", NodePattern.N.directlyAfter("Zu")))
    )
    .noDependents(
      CommonPatterns.lastChildPhrase
        .withHeadRelation("vocative")
        .withDependent("punct", commaOrClosing))
    .noDependents("punct", GermanTreePatterns.anyQuotation.directlyAfter(CommonPatterns.comma))
    .andOr(
      NodePattern.N.noDependents("conj",
        NodePattern.not(GermanTreePatterns.clause)),
      NodePattern.N.afterHead())
    .andOr(
      NodePattern.N.noDependents("mark", NodePattern.N.form("als")),
      NodePattern.N.withHead(NodePattern.N.noLemma("bezeichnen|verstehen")))
    .andOr(
      NodePattern.N.noPos("(VER:)?PA.*"),
      NodePattern.N.withDependent("aux.*|nsubj.*|expl:pv")
    )
    .andNot(NodePattern.N.markAs("Subordinate")
      .withPhraseStart(NodePattern.or(
        NodePattern.N.directlyAfter(
          NodePattern.N.withHeadRelation("acl").withOnlyDependents(NodePattern.PUNCT)),
        NodePattern.not(NodePattern.N.withHeadRelation("mark"))
          .withNextSibling(CommonPatterns.comma
            .markAs("InnerPunct")
            .directlyBefore(NodePattern.N.withPrevSibling(NodePattern.N.alreadyMarkedAs("InnerPunct")))),
        NodePattern.N.form("wie").anyMatchUntil("Subordinate", GermanTreePatterns.anyQuotation),
        NodePattern.N.directlyAfter(
          NodePattern.or(
            NodePattern.N
              .withHeadRelation("cc")
              .andNot(CommonPatterns.firstWord)
              .andNot(NodePattern.N.inFormSequence(0, "aber", "weil|da|solange")),
            abbreviation.andNot(nonSentenceFinalAbbreviations)
          )),
        NodePattern.N.inFormSequence(1, "anders", "als"),
        eatLeft.directlyBefore(commaOrStronger)
      )))
    .andNot(
      NodePattern.N.inPhrase(NodePattern.N.withHeadRelation("ccomp")).andOr(
        NodePattern.N.withNextSibling(nonClausalConj),
        NodePattern.N.withPhraseEnd(NodePattern.N.directlyBefore(NodePattern.N.inPhrase(nonClausalConj)))
      )
    )
    .andNot(NodePattern.N.noSpaceAround().directlyAfter(CommonPatterns.HYPHEN_NODE))
    .andNot(NodePattern.not(NodePattern.N.withNextSibling(NodePattern.N))
      .noDependents("mark", NodePattern.N.form("um"))
      .withHead(NodePattern.N
        .withHeadRelation("conj")
        .withNextSibling(NodePattern.N
          .withHeadRelation("conj")
          .noDependents("nsubj(:pass)?|expl"))))
    .andNot(NodePattern.N.withHead("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis",
      NodePattern.N.noSpaceBefore().noSpaceAfter()
        .directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE)))
    .andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("dep").noPos("ADV:PRO")))
    .andNot(NodePattern.N.withPhraseStart(
      NodePattern.N.directlyAfter(
        CommonPatterns.parenthesis.directlyAfterHead().withHead(
          NodePattern.N.directlyAfter(CommonPatterns.parenthesis)
        )
      )
    ))
    .andNot(optionalCommaMarkers)
    .andNot(NodePattern.N.withHead("acl|ccomp", NodePattern.N
      .lemma("sein|ich")
      .withDependent("dep", NodePattern.N.pos("(SUB|PRO).*"))).trace("dep instead of nsubj"))
    .andNot(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("acl")))
    .andNot(NodePattern.N.withHead("acl",
      NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")
        .noHeadRelation("xcomp")
        .pos("SUB.*").noDependents("cop")
    ).withDependent("mark", NodePattern.N.form("zu")).noDependents("aux"))
    .andNot(NodePattern.N.withHead(NodePattern.N.form(".+,.*")))
    .andNot(NodePattern.N.withPhraseStart(
      CommonPatterns.capitalized.withHeadRelation("cc")
        .andNot(CommonPatterns.firstToken)))
    .andNot(NodePattern.N.withPhraseEnd(
      NodePattern.N.inPhrase(NodePattern.N.withHeadRelation("conj")))
      .withNextSibling(NodePattern.N.form("mehr")))
    .andNot(NodePattern.N.withDependent("mark", NodePattern.N
      .withDependent(".*",
        NodePattern.not(NodePattern.N.form("so|besonders|gerade|,")
          .andNot(NodePattern.N.directlyAfter(
            NodePattern.N
              .inFormSequence(1, ",", ".*")
              .withHeadRelation("advmod")))))));

  /**
   * Wrongly placed and missing commas around subordinate clauses, both under INTER_CLAUSE_COMMA.
   */
  private static NodePattern subordinationComma() {
    return NodePattern.or(misplacedSubordinationComma(), missingSubordinationComma());
  }

  private static NodePattern missingSubordinationComma() {
    // Tries every candidate range; a range whose edges already have separators gives a null change
    // and is skipped.
    return needSubordinationComma.and((node, match) -> {
      List<NodeRange> ranges = getNodeRangesForSubordinationComma(node);
      String message = null;
      PhraseCommaChange change = null; 
      List<NodeCorrector> correctors = new ArrayList<>();

      for (NodeRange range : ranges) {
        // CommaLicense compares the range edges with commaOrOpening and commaOrClosing and returns
        // a change only when a comma is missing on one or both sides.
        PhraseCommaChange rangeChange = forRange(range.start(), range.end(), NeedCommas.around).addMissingCommas(commaOrOpening, commaOrClosing);
        if (rangeChange == null) {
          continue;
        }
        // The last range with a change decides the highlight and the message, while the fixes of
        // all such ranges are collected and offered together.
        change = rangeChange;
        message = change.selectMessage("Fehlendes Komma vor einem Nebensatz?", 
                                       "Fehlendes Komma nach einem Nebensatz?", 
                                       "Fehlende Kommas bei einem Nebensatz?");
        correctors.add(change.correct());
      }
      // change is null when every range is already separated, and then the clause is not reported.
      if (change == null || message.isEmpty()) {
        return null;
      }
      return change.highlight(match).withCorrectors(correctors).withMessage(message);
    });
  }

  private static NodePattern misplacedSubordinationComma() {
    // A comma between two modal adverbs where the second one opens a subordinate clause. The comma
    // is removed and added after the second adverb, so ‹ADV1, ADV2 dass …› becomes ‹ADV1 ADV2,
    // dass …›.
    NodePattern advmod = N.withHeadRelation("advmod").onlyPos("ADV:MOD");
    return comma.directlyAfter(advmod).and(reportWithPrevWord).directlyBefore(advmod.andOr(
      N.withHead(N.withHeadRelation("xcomp")),
      N.directlyBefore(N.pos("KON:UNT").withHead("mark", N.withHeadRelation("ccomp|csubj").markAs("Verb")))
        .withNextSibling(N.alreadyMarkedAs("Verb"))
    )).and((node, match) -> match.withCorrector(
      NodeCorrector.removeNode(node).join(addCommaDirectlyAfter(node.neighbor(1)))
    ).withMessage("Sollte das Komma direkt vor dem Nebensatz stehen?"));
  }

  /**
   * ‹auch›, ‹schon›, ‹besonders›, ‹noch›, ‹sogar›, ‹erst›, ‹immer›, or ‹nur› after a clause
   * without auxiliary. The word may not be first or last, nor come before a conjunction, wh-word,
   * ‹das› or punctuation; the comma could go on either side of it.
   */
  private static final NodePattern ambiguousStart =
    or(
      N.form("auch|schon|besonders|noch|sogar|erst|immer"),
      // Kein erster Satz "Nur der Hund ist da."
      N.form("nur").directlyAfter(verbalClause.noDependents("aux(:pass)?|cop"))
    ).andNot(firstWord).andNot(lastWord)
     .andNot(N.directlyBefore(or( 
       N.pos("KON.*"), whWord, N.form("das"), commaOrStronger
     )));

  /**
   * Returns one or two node ranges that should be enclosed by commas for the matched clause.
   */
  static List<NodeRange> getNodeRangesForSubordinationComma(Node node) {
    // For a zusatz match, the range starts at the verb before the pronoun, or one node further
    // back when that verb directly follows an initial wh-word.
    if (zusatz.matches(node)) {
      Node zusatzStart = node.neighbor(-1);
      if (N.directlyAfter(firstToken.and(whWord)).matches(zusatzStart)) {
        zusatzStart = zusatzStart.prevNode();
      }
      return List.of(new NodeRange(zusatzStart, node));
    }

    Node start = node.phraseStart();
    Node prev = start.prevNode();
    Node end = node.phraseEnd();
    // If the start is not yet a separator, it grows left over an eatLeft word or a misparsed
    // phrase. An opening parenthesis whose head has a later sibling before the end moves the start
    // to that sibling.
    if (!commaOrOpening.matches(start) && eatLeft.matches(prev)) {
      start = prev;
    } else if (!commaOrOpening.matches(start) && misparsedClauseBegin.matches(prev)) {
      // For ‹vor allem› or ‹unter anderem›, prev is ‹allem› or ‹anderem›, so the range begins at
      // the phrase start of the preceding ‹vor› or ‹unter›.
      start = prev.hasForm("allem|anderem") && prev.prevNode() != null ? prev.prevNode().phraseStart() : prev.phraseStart();
    } else if (openingParen.matches(start) && start.head() != null &&
               start.head().nextSibling() != null && start.head().nextSibling().isBefore(end)) {
      start = start.head().nextSibling().phraseStart();
    }
    
    // The end grows right over a misparsed trailing ‹mal›, bare ccomp, auxiliary or copula, and
    // shrinks over a trailing ‹dann›, unless the end is already a separator.
    if (!commaOrClosing.matches(end) && misparsedClauseEndNext.matches(end.nextNode())) {
      end = end.nextNode();
    }
    if (!commaOrClosing.matches(end) && misparsedClauseEndPrev.matches(end)) {
      end = end.prevNode();
    }

    // A conjunct that continues the clause pulls the end to the next sibling's phrase end;
    // requireNonNull fails loudly if that sibling is missing.
    if (aclWithMisattachedConjAfter.matches(node) || ccompAdvclWithMisattachedConjAfter.matches(node)) {
      end = requireNonNull(node.nextSibling()).phraseEnd();
    }
    if (advclWithMisparsedConjAfter.matches(node)) {
      end = node;
    }
    if (withMisattachedConjDependent.matches(node)) {
      Node conjDep = node.findSingleDependent("conj");
      if (conjDep != null) {
        // The range ends just before the phrase of the conjunct.
        end = node.findSingleDependent("conj").phraseStart().prevNode();
      }
    }
    // An ambiguous word at the start, or just before it, gives two ranges, one with the word and
    // one without, so a comma on either side of ‹auch› is accepted.
    if (ambiguousStart.matches(start)) {
      return List.of(new NodeRange(start, end), new NodeRange(start.nextNode(), end));
    } else if (ambiguousStart.matches(prev)) {
      return List.of(new NodeRange(prev, end), new NodeRange(start, end));
    }

    return List.of(new NodeRange(start, end));
  }

    /**
     * Finds commas that no rule requires and deletes them. The comma is marked Comma and reported,
     * and each alternative below describes one kind of superfluous comma with its own message.
     */
    private static NodePattern excessiveComma() {
        var anyVerbalArgument = NodePattern.N.withHeadRelation("ccomp|a(dv)?cl|csubj");
        // An oblique or nominal modifier with a comma after its head; a comma that opens such an
        // insertion is not reported.
        var parenthesisSurroundedByCommas = NodePattern.N.withHeadRelation("obl|nmod").withDependent("punct", CommonPatterns.comma.afterHead());
        // A comma right after ‹dass› or ‹weil› that introduces a verbal argument clause, as in
        // ‹weil, er kommt›. It is excluded before another subordinating conjunction and when the
        // comma opens an insertion.
        var commaBeforeDaWeilVerb = NodePattern.N.directlyAfter(
                NodePattern.N.form("da(ss|ß)|weil").
                        and(CommonPatterns.reportWithPrevWord).
                        withHead("mark", NodePattern.or(
                                anyVerbalArgument,
                                NodePattern.N.withHead("conj", anyVerbalArgument),
                                NodePattern.N.onlyPos("ADJ:PRD:GRU").withDependent("cop")
                        )).
                        andNot(NodePattern.N.withHead(NodePattern.N.withDependent("csubj|a(dv)?cl", NodePattern.N.beforeHead()))).
                        andNot(NodePattern.N.withNextSibling(parenthesisSurroundedByCommas))).
                andNot(NodePattern.N.directlyBefore(NodePattern.N.pos("KON:UNT"))).
                // Excluding the comma that opens a parenthesis
                andNot(NodePattern.N.beforeHead().withHead(parenthesisSurroundedByCommas));

        var auxLikeVerb = NodePattern.N.lemma("brauchen|scheinen|pflegen");
        // Not a conjunct (or a conjunct with ‹insbesondere›), without cc, starting after a
        // separator: an inserted phrase whose commas are justified.
        var detached = NodePattern.or(
                NodePattern.not(NodePattern.N.withHeadRelation("conj")),
                NodePattern.N.withDependent("advmod", NodePattern.N.form("insbesondere"))
        ).noDependents("cc").withPhraseStart(commaOrOpening);

        // Infinitive with zu: a separate ‹zu› mark before it (‹Leute zu fragen›) or a
        // zu-infinitive form.
        var zuInf = NodePattern.N.pos(".*INF.*").andOr(
                NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("mark").form("zu")), // Leute zu fragen
                NodePattern.N.pos(".*EIZ.*") // Leute fragen zu dürfen
        );

        // Verb-first or verb-second order: only trailing dependents and no auxiliary, or an
        // auxiliary leading the phrase.
        var directWO = NodePattern.or(
                NodePattern.N.withOnlyDependents(NodePattern.or(NodePattern.N.afterHead(), NodePattern.N.withHeadRelation("punct|cc"))).
                        noDependents("aux(:pass)?|cop"),
                NodePattern.N.withDependent("aux(:pass)?|cop", GermanTreePatterns.firstInPhraseAfterCommasOrConj)
        );

        // A singular imperative with only trailing dependents under a head whose subject is not
        // ‹ich›.
        var imperative = NodePattern.N.pos(".*IMP:SIN.*").
                withOnlyDependents(
                        NodePattern.or(NodePattern.N.withHeadRelation("punct|cc"), NodePattern.N.afterHead())
                ).
                withHead(NodePattern.N.withDependent("nsubj(:pass)?|expl", NodePattern.N.noForm("ich")));

        // Excludes clausal phrases that start with a comma, other than the one marked Head.
        var phraseWithoutClauses = NodePattern.not(
                NodePattern.N
                        .withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
                        .withPhraseStart(CommonPatterns.comma)
                        .andNot(NodePattern.N.alreadyMarkedAs("Head"))
        ).includeIntoReport();

        // Comparison with "als" not followed by a subordinate clause
        var comparativeComma = CommonPatterns.firstChildPhrase.withHead("punct",
                NodePattern.N
                        .noDependents("nsubj(:pass)?|expl")
                        .noDependents("mark", NodePattern.N.form("zu"))
                        .andOr(
                                NodePattern.N.withHead("advcl", NodePattern.N.withHeadRelation("advmod").pos("ADJ:PRD:KOM").directlyBefore("Comma")),
                                NodePattern.N.withHead("nmod|obl",
                                                NodePattern.or(
                                                        NodePattern.N.pos("ADJ:PRD:KOM"),
                                                        NodePattern.N.withDependent("advmod",
                                                                NodePattern.or(NodePattern.N.form("eher"), NodePattern.N.pos("ADJ:PRD:KOM"))
                                                        ),
                                                        NodePattern.N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound",
                                                                NodePattern.N.withDependent("amod", NodePattern.N.pos("ADJ.*KOM.*")))
                                                ).markAs("Head")
                                        )
                                        .withDependent("case", NodePattern.N.form("als"))
                                        .andNot(
                                                NodePattern.N.withPrevSibling(
                                                        NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
                                                )
                                        )
                        )
        ).directlyAfter(phraseWithoutClauses);

        // A comma before a final ‹auch› followed by a dot, when no verbal clause comes before it.
        var commaBeforeAuch = NodePattern.N.directlyBeforeHead()
                .withHead(
                        NodePattern.N
                                .form("auch")
                                .directlyBefore(CommonPatterns.dot)
                                .andNot(NodePattern.N.withPrevSibling(GermanTreePatterns.verbalClause))
                )
                .directlyAfter(NodePattern.N.includeIntoReport());

        // A comma right after a cc word that starts a conjunct, as in ‹und, dann›, unless the next
        // sibling is punctuation-bearing, a mark or a wh-word.
        var commaAfterConj = NodePattern.N.directlyAfterHead().withHead("punct",
                CommonPatterns.firstChildPhrase
                        .withHead("cc", NodePattern.N.withHeadRelation("conj"))
                        .andNot(NodePattern.N.withNextSibling(
                                NodePattern.or(NodePattern.N.withDependent("punct"), NodePattern.N.withHeadRelation("mark"), GermanTreePatterns.whWord)
                        ))
                        .includeIntoReport()
        );

        // A comma after a subordinating mark in mid-phrase, separating the mark from the rest of
        // its clause.
        var middlePhraseComma = NodePattern.not(CommonPatterns.firstChildPhrase)
                .andNot(CommonPatterns.lastChildPhrase)
                .directlyBefore(NodePattern.N.withPrevSibling(NodePattern.N.alreadyMarkedAs("Comma")))
                .directlyAfter(NodePattern.N.withHeadRelation("mark").includeIntoReport());

        // Comma between a determiner or modifier and its noun
        var commaInsideNP = NodePattern.N.directlyAfterHead().withHead(
                NodePattern.N
                        .withHead("det(:poss)?|[an]mod", NodePattern.N.markAs("NPHead").noDependents("punct", GermanTreePatterns.anyQuotation))
                        .withOnlyDependents(NodePattern.N.alreadyMarkedAs("Comma"))
                        .includeIntoReport()
        ).directlyBefore("NPHead");

        // A statement that ends with punctuation of its own (closing quotations aside)
        var withDot = NodePattern.N.withDependent("punct", CommonPatterns.dot);
        // The clause containing Advmod is a complete statement with its own final dot, not in
        // quotes except at the end.
        var withAdvmodFullStatement = NodePattern.N.withDependent("advmod", NodePattern.N.alreadyMarkedAs("Advmod"))
                .andOr(withDot, NodePattern.N.withHead(withDot))
                .andNot(NodePattern.N.withDependent("punct",
                        GermanTreePatterns.closingQuotation.afterHead().andNot(CommonPatterns.lastChildPhrase)
                ));

        // A comma after an initial modal adverb, adjective or adverb that is directly followed by
        // the verb. ‹falls möglich›, ‹wie besprochen›, ‹also› and adverbs with their own mark are
        // excluded.
        var commaAfterAdvmod = NodePattern.N.directlyAfterHead().withHead(
                NodePattern.N
                        .withHeadRelation("advmod")
                        .andOr(
                                CommonPatterns.firstChildPhrase
                                        .andOr(
                                                NodePattern.N.pos("ADV:MOD").noPos("KON.*"),
                                                NodePattern.N.onlyPos("ADJ:PRD:GRU").noDependents("advmod"),
                                                NodePattern.N.pos("ADV")
                                        )
                                        .andNot(NodePattern.N.inFormSequence(1, "falls|wenn", "möglich|erforderlich"))
                                        .andNot(NodePattern.N.inFormSequence(1, "wie", "besprochen|abgemacht")),
                                NodePattern.N.inFormSequence(1, "sogar", "da")
                        ).markAs("Advmod")
                        .withNeighbor(2,
                                NodePattern.or(
                                        NodePattern.N.pos("VER.*")
                                                .andNot(NodePattern.N.pos(".*IMP.*").noDependents("nsubj"))
                                                .and(withAdvmodFullStatement),
                                        NodePattern.N.withHead("cop|aux(:pass)?|conj", withAdvmodFullStatement)
                                )
                        ).noForm("also").noDependents("mark").includeIntoReport()
        );

        // A comma between ‹brauchen›, ‹scheinen› or ‹pflegen› and the following ‹zu› infinitive,
        // e.g. ‹Er scheint, zu schlafen›.
        var brauchenScheinenPflegenZuInf = NodePattern.N.directlyBefore(
                NodePattern.N.form("zu").directlyBefore(
                        NodePattern.N.pos("VER.*INF.*").withHead("xcomp", auxLikeVerb)
                )
        ).directlyAfter(NodePattern.N.includeIntoReport());

        var nextSiblingIsConj = NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("conj"));

        // A comma directly before ‹und›, ‹noch›, ‹als› or ‹sowie› joining equal parts, before
        // ‹wie› in ‹ebenso … wie›, before ‹und so weiter›, ‹und dergleichen› or ‹et cetera›.
        // Inserted phrases (detached) keep their commas, and the report starts at the word before
        // the comma.
        var commaWithCoordinatingConj = CommonPatterns.firstChildPhrase.directlyBefore(
                NodePattern.or(
                        NodePattern.N.form("und|noch|als|sowie")
                                .andNot(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("advmod|mark").noForm("auch|sogar")))
                                .andNot(NodePattern.N.inFormSequence(0, "und", "zwar|nicht|auch"))
                                .withHead("cc", NodePattern.not(NodePattern.N.withPrevSibling(detached)).
                                        andNot(NodePattern.N.withPrevSiblingIncludingOtherSide(NodePattern.N.withHeadRelation("dep"))).
                                        andOr(
                                                GermanTreePatterns.clause.withHead("conj|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis",
                                                                GermanTreePatterns.clause
                                                                        .withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
                                                                        .markAs("Head")
                                                        ).noDependents("[nc]subj(:pass)?|expl")
                                                        .andNot(imperative)
                                                        .noDependents("parataxis", CommonPatterns.insideQuotes)
                                                        .noDependents("ccomp", NodePattern.N.withDependent("ccomp", NodePattern.N.beforeHead()))
                                                        .andNot(NodePattern.N.noDependents("mark").
                                                                withPrevSibling(NodePattern.N.withHeadRelation("conj")).
                                                                withHead(NodePattern.N.withHeadRelation("acl"))
                                                        )
                                                        .andOr(
                                                                NodePattern.N.withHead(NodePattern.N.withHeadRelation("parataxis|root")),
                                                                NodePattern.not(directWO.withHead(NodePattern.N.afterHead()))
                                                        ),
                                                NodePattern.not(GermanTreePatterns.clause).withHead("conj", NodePattern.not(GermanTreePatterns.clause)
                                                                .noDependents("nsubj(:pass)?|expl")
                                                                .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|advmod|root")
                                                                .markAs("Head")
                                                        )
                                                        .noPos("ART.*")
                                                        .noDependents("advmod", NodePattern.N.form("nur|allein"))
                                                        .withPhraseStart(
                                                                NodePattern.N.directlyAfter(
                                                                        NodePattern.not(CommonPatterns.skipUp("aux(:pass)?", CommonPatterns.skipConjUp(
                                                                                NodePattern
                                                                                        .N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
                                                                                        .andNot(NodePattern.N.withOnlyDependents(NodePattern.N.withHeadRelation("punct|mark")))
                                                                        )))
                                                                )
                                                        )
                                        )
                                ).andNot(
                                        NodePattern.N.withHead(
                                                        NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("conj").withDependent("cc"))
                                                )
                                                .noForm("sowie")
                                ),

                        // "ebenso ... wie"
                        NodePattern.N
                                .markAs("Conj").form("wie")
                                .withHead("case",
                                        NodePattern.not(GermanTreePatterns.clause).
                                                withHead("nsubj(:pass)?|i?obj|obl|nmod|compound",
                                                        NodePattern.N.withDependent("advmod", NodePattern.N.form("ebenso").before("Conj"))
                                                )
                                ),

                        NodePattern.N
                                .inFormSequence(0, "und", "so", "weiter|fort")
                                .withNeighbor(2, NodePattern.N.noDependents(NodePattern.N.afterHead()).noHeadRelation("advmod")),

                        NodePattern.N
                                .inFormSequence(0, "und", "dergleichen")
                                .withNeighbor(1, NodePattern.N.withHead(NodePattern.N.withHeadRelation("conj"))),

                        NodePattern.N
                                .inFormSequence(0, "et", "cetera")
                )
        ).directlyAfter(
                CommonPatterns.skipBack(NodePattern.PUNCT,
                        NodePattern.not(detached.andNot(zuInf.withHeadRelation("xcomp").withDependent("conj", zuInf))).
                                andNot(NodePattern.N.inPhrase(NodePattern.N.withHeadRelation("nmod").withDependent("case", NodePattern.N.form("einschließlich")))).
                                andNot(NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").withPrevSibling(NodePattern.N.withHeadRelation("advmod").withDependent("punct", CommonPatterns.comma))).
                                andNot(NodePattern.N.withHead(detached.andNot(NodePattern.N.alreadyMarkedAs("Head")))).
                                andNot(NodePattern.N.withHead("aux(:pass)?|cop",
                                        NodePattern.N.withHeadRelation("a(dv)?cl|csubj|ccomp").and(nextSiblingIsConj).before("Comma")
                                ))
                                .andNot(NodePattern.N.withHead(
                                        "acl",
                                        NodePattern.N
                                ).noDependents("conj").andNot(nextSiblingIsConj))
                                .reportRangeTo("Comma")
                )
        );

        // A comma before ‹usw›, ‹etc›, ‹u. a.› and similar at the end of an enumeration, reported
        // only when no cached license allows it; ‹usw›/‹etc› get their own message.
        var commaBeforeEtcAndSimilar = unmandatedComma.directlyBefore(
                NodePattern.or(
                        NodePattern.N.form("usw|etc").message("Anders als im Englischen wird im Deutschen vor \u201eetc.\u201c und \u201eusw.\u201c kein Komma gesetzt"),
                        NodePattern.or(
                                NodePattern.N.form("uvm|usf"),
                                NodePattern.N.inFormSequence(0, "o", "\\.", "Ä", "\\."),
                                NodePattern.N.inFormSequence(0, "u", "\\.", "([aä]|dgl)", "\\."),
                                NodePattern.N.inFormSequence(0, "u", "\\.", "(v|dgl)", "\\.", "m"),
                                NodePattern.N.inFormSequence(0, "u", "\\.", "s", "\\.", "f"),
                                NodePattern.N.inFormSequence(0, "u", "\\.", "v", "\\.", "a", "\\.", "m")
                        ).message("Setzen Sie kein Komma am Ende einer Aufzählung")
                ).andNot(
                        NodePattern.N.withPrevSibling(CommonPatterns.skipUp("punct", NodePattern.N.withHeadRelation("advcl")))
                )
        ).withHead(NodePattern.N.withHead("conj", CommonPatterns.possiblySkipUp("appos", NodePattern.N.anyPos()))).
                and(CommonPatterns.reportWithPrevWord);

        // A comma before ‹aber› used as cc or advmod in a clause that ends with punctuation, when
        // ‹aber› follows its head or an auxiliary or subject.
        var commaBeforeAber = NodePattern.N.directlyBeforeHead().withHead(NodePattern.N.form("aber")
                        .withHead("cc|advmod", CommonPatterns.possiblySkipUp("parataxis",
                                        NodePattern.N.withDependent("punct", CommonPatterns.lastChildPhrase))
                                .noHeadRelation("conj"))
                        .andOr(
                                NodePattern.N.afterHead().andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("a(dv)?cl"))),
                                NodePattern.N.withPrevSibling(NodePattern.or(
                                        NodePattern.N.withHeadRelation("(aux.*|cop)"),
                                        NodePattern.N.withHeadRelation("nsubj.*").andNot(GermanTreePatterns.clause)
                                ))
                        ))
                .directlyAfter(NodePattern.N.includeIntoReport());

        // Commas that split one clause: a subject or object cut off from its verb, a leading
        // temporal or causal adverb, a modal adverb after an argument, or an auxiliary separated
        // from its verb. Also ‹vor allem, wenn›, an adjective before ‹wie›, and the only comma of
        // a sentence between two arguments. Many exclusions spare appositions, insertions and
        // idioms such as ‹im Gegenteil›.
        var commaBetweenClauseElements = NodePattern.or(
                CommonPatterns.lastChildPhrase.withHead("punct", NodePattern
                                .or(
                                        // Subject or object separated from its verb
                                        CommonPatterns.capitalized.markAs("NomDep").withHead(
                                                "nsubj(:pass)?|ob[lj]|iobj", NodePattern
                                                        .not(SemanticRules.directSpeechVerb
                                                                .andNot(NodePattern.N
                                                                        .withDependent("nsubj", NodePattern.N.directlyAfterHead()
                                                                                .directlyBefore(CommonPatterns.skipForward(NodePattern.PUNCT, NodePattern.N.withHeadRelation("mark")))))
                                                                .and(NodePattern.markedNodeMatches("NomDep", CommonPatterns.closestDepToHead))
                                                        )
                                                        .andNot(NodePattern.N.withPhraseEnd(NodePattern.N.alreadyMarkedAs("Comma")))
                                        ).andNot(NodePattern.N.withDependent("cc", NodePattern.N.form("ob"))),
                                        NodePattern.N.withHead("nmod",
                                                GermanTreePatterns.clause.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root").
                                                        noDependents("parataxis", SemanticRules.directSpeechVerb)
                                        ),
                                        // Leading temporal or causal adverb
                                        CommonPatterns.firstChildPhrase
                                                .withHeadRelation("advmod")
                                                .andOr(NodePattern.N.pos("ADV:(TMP|CAU)"), NodePattern.N.form("andere?nfalls"))
                                                .withOnlyDependents(NodePattern.N.withHeadRelation("advmod|punct"))
                                                .withPhraseEnd(NodePattern.N
                                                        .directlyBefore(NodePattern.N.withHeadRelation("aux(:pass)?|cop|root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
                                                                .noDependents("aux(:pass)?|cop")
                                                                .andNot(NodePattern.N.withNeighbor(-2, NodePattern.N.pos("ADV:CAU"))
                                                                        .withPhraseEnd(NodePattern.N.form("\\?+.*|\\?!")
                                                                                .andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("parataxis"))))))),
                                        NodePattern
                                                .N.pos("ADV:MOD").markAs("Advmod")
                                                .withHead(NodePattern.N.withHeadRelation("root|parataxis"))
                                                .withPrevSibling(NodePattern.N.withHeadRelation("nsubj|ob[jl]|cop|aux.*"))
                                                .andNot(NodePattern.N.withNextSibling(NodePattern.N.sameWordAs("Advmod"))),
                                        // Auxiliary verb separated from its verb
                                        NodePattern.N.markAs("Aux")
                                                .withHead("aux.*", NodePattern.or(
                                                        NodePattern.N.onlyPos("SUB.*").withDependent("cop"),
                                                        NodePattern.N.noDependents("aux.*", NodePattern.not(NodePattern.N.alreadyMarkedAs("Aux")))))
                                )
                                .andNot(
                                        NodePattern.or(NodePattern.N.label("PERSON").directlyBefore("Comma"),
                                                NodePattern.N.withDependent("appos", NodePattern.N.label("PERSON"))).noDependents("case")
                                )
                                .noDependents("mark|a(dv)?cl|ccomp|cop|nsubj(:pass)?|aux(:pass)?|xcomp")
                                .noDependents("nmod", NodePattern.N.afterHead().withDependent("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"))
                                .noDependents("conj",
                                        NodePattern.N.withDependent("mark|nsubj(:pass)?|aux(:pass)?|cop")
                                )
                                .noDependents("det", NodePattern.N.withDependent("punct", CommonPatterns.comma))
                                .noDependents("punct", NodePattern.not(NodePattern.N.alreadyMarkedAs("Comma")).andNot(CommonPatterns.comma))
                                .noDependents("appos|[na]mod|conj|parataxis|det(:poss)?|case|advmod",
                                        NodePattern.or(
                                                NodePattern.N.withPhraseStart(CommonPatterns.comma),
                                                NodePattern.N.withDependent("appos|[na]mod|conj", NodePattern.N.withPhraseStart(CommonPatterns.comma))
                                        )
                                )
                                .andNot(CommonPatterns.phraseStartsWithComma.noHeadRelation("advmod"))
                                .andNot(NodePattern.N.withNextSibling(NodePattern.or(
                                        CommonPatterns.phraseEndsWithComma,
                                        NodePattern.N.withPhraseEnd(CommonPatterns.dot)
                                )))
                                .andNot(NodePattern.N.withHeadRelation("obj")
                                        .withDependent("nmod", NodePattern.N.withDependent("case").afterHead()))
                                .andNot(NodePattern.N.inFormSequence(1, "im", "gegenteil"))
                                .andNot(NodePattern.N.inFormSequence(1, "zur", "erinnerung"))
                                .andNot(NodePattern.N.inFormSequence(2, "mit|in", "anderen", "worten"))
                                .andNot(NodePattern.N.withHeadRelation("obl").withNextSibling(NodePattern.N.withHeadRelation("obl")))
                                .andNot(NodePattern.N.withHeadRelation("nmod").withNextSibling(NodePattern.N.withHeadRelation("nmod")))
                                .andNot(NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("det")).noHeadRelation("advmod"))
                                .andNot(GermanTreePatterns.firstInPhraseAfterCommasOrConj.withHeadRelation("obj").noDependents("det"))

                        ).andNot(
                                NodePattern.N.directlyAfter(
                                        NodePattern.or(
                                                CommonPatterns.phraseStartsWithComma,
                                                NodePattern.N.withHead(
                                                        CommonPatterns.phraseStartsWithComma.noDependents(NodePattern.N.alreadyMarkedAs("Comma"))
                                                )
                                        )
                                ).andNot(NodePattern.N.directlyAfterHead())
                        ).andNot(
                                NodePattern.N
                                        .withPrevSibling(NodePattern.N.withHeadRelation("nmod").withPhraseStart(NodePattern.N.form("wie")))
                        ).andNot(
                                NodePattern.N.withPrevSibling(
                                        NodePattern.N
                                                .withHeadRelation("appos")
                                                .withPhraseStart(NodePattern.PUNCT.andNot(CommonPatterns.HYPHEN_LIKE_NODE.noSpaceBefore()))
                                                .withPhraseEnd(NodePattern.not(NodePattern.PUNCT))
                                )
                        ).andNot(
                                NodePattern.N.withPrevSibling(
                                        NodePattern.N
                                                .withHeadRelation("appos")
                                                .withPhraseStart(NodePattern.N.directlyAfter(
                                                        NodePattern.N.withHead(NodePattern.N.withHeadRelation("acl|xcomp"))
                                                ))
                                )
                        ).andNot(
                                NodePattern.N.withPrevSibling(
                                        NodePattern.N
                                                .withHeadRelation("appos")
                                                .withPrevSibling(
                                                        NodePattern.or(
                                                                NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"),
                                                                NodePattern.N.withDependent("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
                                                        )
                                                )
                                )
                        ).andNot(
                                NodePattern.N.directlyAfter(NodePattern.N.withHead(NodePattern.N
                                        .withHead("appos|parataxis", NodePattern.N.withHeadRelation("acl|xcomp"))
                                ))
                        ).andNot(
                                NodePattern.N.directlyAfter(NodePattern.not(NodePattern.PUNCT).withHead(
                                        NodePattern.N.withHeadRelation("appos")
                                                .withPhraseStart(NodePattern.PUNCT.andNot(CommonPatterns.HYPHEN_LIKE_NODE.noSpaceBefore()))
                                ))
                        )
                        .andNot(NodePattern.N.directlyBefore(NodePattern.or(
                                NodePattern.N.withHeadRelation("mark"),
                                NodePattern.N.form("zeitgleich|da(nn)?|dort")
                        )))
                        .andNot(CommonPatterns.insideQuotes)
                        .directlyAfter(CommonPatterns.skipBack(NodePattern.PUNCT, NodePattern.N.markAs("ReportAnchor")))
                        // Report from the preceding word up to the comma
                        .and(
                                NodePattern.custom((node, match) -> {
                                    // The report runs from ReportAnchor, the word before the comma
                                    // with punctuation skipped, to the end of the comma.
                                    return match.withReportedRange(
                                            new ai.grazie.rules.tree.TextRange(
                                                    match.getMarkedNode("ReportAnchor").startOffset(),
                                                    match.getMarkedNode("Comma").endOffset()
                                            ), node.tree()
                                    );
                                })
                        ),

                CommonPatterns.firstChildPhrase.withHead("punct",
                        NodePattern.or(
                                NodePattern.N.withHead(
                                                "acl", NodePattern.N
                                                        .withHead("ob[jl]|iobj", NodePattern.N.lemma("sein|haben"))
                                        ).onlyPos(".*PA2.*")
                                        .pos(".*PA2:PRD.*")
                                        .noDependents("aux(:pass)?|cop"),

                                // "vor allem, wenn ..."
                                NodePattern.N.withHeadRelation("advcl")
                                        .withDependent("mark", CommonPatterns.firstChildPhrase.form("wenn"))
                                        .withPrevSibling(
                                                NodePattern.N.withHeadRelation("nmod")
                                                        .inFormSequence(1, "vor", "allem")
                                                        .and(CommonPatterns.phraseStartsWithComma)
                                        )
                        )
                ).directlyAfter(NodePattern.N.includeIntoReport()),

                NodePattern.N.directlyAfter(NodePattern.N.pos("ADJ:PRD:GRU").includeIntoReport()).directlyBefore(
                        NodePattern.N.form("wie").withHead("case",
                                NodePattern.N.withHeadRelation("advcl")
                        ).directlyBeforeHead()
                ),

                // The only comma of the sentence, between two clause elements
                NodePattern.N.withHead(
                                "punct", NodePattern.ROOT
                                        .noMatchUntil("Comma", CommonPatterns.comma)
                                        .noDependents("punct", CommonPatterns.comma.andNot(NodePattern.N.alreadyMarkedAs("Comma")))
                        )
                        .withPrevSibling(NodePattern.N.withHeadRelation("cop|nsubj(:pass)?|obl|i?obj|nmod"))
                        .withNextSibling(NodePattern.N.withHeadRelation("cop|nsubj(:pass)?|obl|i?obj|nmod"))
                        .directlyAfter(
                                NodePattern.not(GermanTreePatterns.anyQuotation).includeIntoReport()
                        )
        );

        // Only commas followed by a space are checked, and every alternative's fix deletes the
        // comma.
        return CommonPatterns.comma.spaceAfter().markAs("Comma").includeIntoReport().andOr(
                NodePattern.or(middlePhraseComma, commaInsideNP, commaAfterConj, commaBetweenClauseElements,
                                commaBeforeDaWeilVerb, commaAfterAdvmod, commaBeforeAber)
                        .message("Ein Komma wird in der Regel nur zwischen Haupt- und Nebensätzen oder bei Zusätzen und Einschüben gesetzt"),
                brauchenScheinenPflegenZuInf.message("In Verbindung mit einem Infinitiv mit \u201ezu\u201c wird dieses Verb nicht durch Komma von der Infinitivgruppe abgetrennt"),
                commaWithCoordinatingConj.message("Bei Konjunktionen, die gleichgeordnete Satzteile verbinden, darf kein Komma gesetzt werden"),
                comparativeComma.message("Bei Vergleich mit \u201eals\u201c, wenn kein Nebensatz folgt, darf kein Komma gesetzt werden"),
                commaBeforeEtcAndSimilar,
                commaBeforeAuch.message("Anders als im Englischen wird \u201eauch\u201c im Deutschen nicht durch Komma abgetrennt")
        ).correct(NodeCorrector.replace(""));
    }

  /**
   * A hyphen glued to a word and followed by a cc: ‹Ein-und Ausgang› becomes ‹Ein- und Ausgang› by
   * inserting a space after the hyphen.
   */
  private static NodePattern hyphenSpaceConj() {
    return CommonPatterns.noSpaceHyphen
      .directlyBefore(N.withHeadRelation("cc")
        .andOr(N.spaceAfter(), N.directlyBefore(CommonPatterns.dot)))
      .directlyAfter(N.noForm(".").includeIntoReport())
      .includeIntoReport()
      .correct(NodeCorrector.insertAfter(" "))
      .message("Fehlendes Leerzeichen");
  }

  /**
   * Hyphens that should be dashes: spaced hyphens in running text and hyphens in plausible number
   * ranges.
   */
  private static NodePattern hyphenToDash() {
    NodePattern digits = N.form("\\d{1,5}");
    NodePattern beforeDigitsWithPossibleHyphen = N.directlyBefore(or(CommonPatterns.HYPHEN_LIKE_NODE.directlyBefore(digits), digits));
    NodePattern afterDigitsWithPossibleHyphen = N.directlyAfter(or(CommonPatterns.HYPHEN_LIKE_NODE.directlyAfter(digits), digits));
    // A hyphen between two numbers of up to five digits that are not part of a longer chain, like
    // ‹1-3› but not ‹1-2-3›.
    NodePattern separatesRange = N.directlyBefore(digits.andNot(beforeDigitsWithPossibleHyphen).includeIntoReport())
      .directlyAfter(digits.andNot(afterDigitsWithPossibleHyphen).includeIntoReport());

    // A spaced hyphen after the first part of a word, before a cc: ‹Ein - und Ausgang› becomes
    // ‹Ein- und Ausgang›.
    NodePattern onConjHead = N.withHead(
      N.withHead("conj",
                 CommonPatterns.skipConjUp(
                   N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
                 )).markAs("Second"))
      .directlyBefore(N.withHeadRelation("cc").directlyBeforeHead())
      .directlyAfter(N.markAs("First"))
      .and((node, match) -> {
        String second = match.getMarkedNode("Second").form();
        String first = match.getMarkedNode("First").form();
        // If the conjunct starts with the first word, no match.
        return second.startsWith(first) ? null : match;
      });
    
    // Dash-like hyphens between words, and hyphens in numeric ranges.
    return or(
      CommonPatterns.dashLikeHyphens.includeIntoReport()
        .withHead(
          not(N.withHead(
            "compound|flat.*",
            or(N.label("ORGANIZATION|PRODUCT|EVENT"),
               N.withDependent("flat", not(CommonPatterns.letterWord)))))
            .andNot(CommonPatterns.skipConjUp(
              N.withHeadRelation("nummod"))
            )
            .andNot(N.withHeadRelation("appos")
                      .noDependents("advmod|mark|ob[jl]|iobj|nmod|appos")
                      // don't match something like "... e. V. -  External"
                      .andNot(N.withOnlyDependents(CommonPatterns.dashLikeHyphens.directlyAfter(CommonPatterns.dot))
                                .directlyBefore(CommonPatterns.dot))))
        .andNot(CommonPatterns.lastToken)
        .andNot(N.directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE))
        .andNot(N.directlyAfter(CommonPatterns.HYPHEN_LIKE_NODE))
        .andNot(separatesRange)
        .andOr(N.spaceBefore(), CommonPatterns.firstToken)
        .andOr(N.spaceAfter(), CommonPatterns.lastToken, N.directlyBefore(CommonPatterns.comma))
        .noDependents()
        .andOr(
          not(CommonPatterns.firstToken).and(CommonPatterns.reportWithPrevWord),
          not(CommonPatterns.lastToken).and(CommonPatterns.reportWithNext)
        )
        .andOr(
          onConjHead.and((node, match) -> match.withCorrector(CommonPatterns.replaceWithWhitespace(node, "- ")).withMessage("Überflüssiges Leerzeichen?")),
          custom((node, match) -> {
            // After a properly spaced colon the hyphen becomes a list dash on a new line;
            // otherwise an en dash replaces it where it stands.
            NodeCorrector corrector = FormattingIssues.properlySpacedColon.matches(node.prevNode())
                                      ? CommonPatterns.replaceWithWhitespace(node, "\n– ")
                                      : NodeCorrector.replace(node, "–");
            return match.withCorrector(corrector.batchCapable("hyphenToDash"))
              .withMessage("Meinten Sie den Gedankenstrich?")
              .enableAutoFix();
          })
        ),

      CommonPatterns.HYPHEN_NODE.includeIntoReport()
        .and(separatesRange)
        .andOr(
          custom(hyphen -> {
            // A range needs left < right ≤ 10·left, and each side ≤ 100 or a multiple of 10. ‹1-3›
            // passes; ‹5-70› fails (70 > 50); ‹200-250› passes; ‹101-102› fails. Four-digit
            // numbers starting with 1–3 are accepted by the sequence alternative.
            int left = Integer.parseInt(hyphen.neighbor(-1).form());
            int right = Integer.parseInt(hyphen.neighbor(1).form());
            return left < right && right <= left * 10 &&
              ((left <= 100) || (left % 10 == 0)) &&
              ((right <= 100) || (right % 10 == 0));
          }),
          N.inFormSequence(1, "[123][0-9]{3}", "-", "[123][0-9]{3}")
        )
        .and((node, match) -> match.withCorrector(CommonPatterns.replaceWithWhitespace(node, "–").batchCapable("hyphenToDash")).enableAutoFix())
        .message("Mit Von-bis-Angaben wird der Gedankenstrich (–) und kein Bindestrich (-) verwendet")
    );
  }
  
  /**
   * Punctuation after a closing formula such as ‹Liebe Grüße,›: a comma marked Punct after the
   * greeting, with an adjective like ‹herzlich› or ‹lieb›, outside a clause.
   */
  private static NodePattern noCommaAfterFarewell() {
    NodePattern markedComma = CommonPatterns.comma.markAs("Punct");
    NodePattern directlyBeforePunctuationMark = N.directlyBefore(PUNCT.and(markedComma));
    NodePattern meinX = N.withDependent("det:poss", N.form("mein(es?)?|unser(es?)?"));
    NodePattern camelCaseRef = N.formCaseSensitive(".+\\p{Ll}\\p{Lu}.+");
    // A comma before its head, excluding phrases with ‹mein› or ‹unser› and camelCase words.
    NodePattern withDependentComma = N.withDependent("punct", markedComma.beforeHead()).andNot(meinX).andNot(camelCaseRef);
  
    // The formula must lie in the root phrase, which reports up to Punct.
    return or(
      N.lemma(".*(gruß|wunsch)").andNot(N.inPhrase(GermanTreePatterns.clause))
        .withDependent(
          "amod",
          N.lemma("(freund(schaft)?|herz)lich|lieb|herzlich|gut|kollegial|allerbeste|schön|nett|viel|verbindlich|warm|warmherzig|aufrichtig|höflich|sonnig|winterlich|sommerlich|herbstlich|umarmend").includeIntoReport()
        )
        .andOr(
          directlyBeforePunctuationMark,
          N.withDependent("appos|vocative", withDependentComma),
          N.withNextSibling(N.withHeadRelation("appos|vocative").and(withDependentComma))
        ),
      N.form("herzlichst").and(directlyBeforePunctuationMark),
      N.inFormSequence(0, "Alles", "Gute|Liebe").withDependent("appos", withDependentComma)
    ).inPhrase(ROOT.withPhraseStart(N.reportRangeTo("Punct")))
     .message("Verwenden Sie kein Satzzeichen nach der Schlussformel")
     .and((node, match) -> {
       Node punct = match.getMarkedNode("Punct");
       Node next = punct.nextNode();
       // If text follows on the same line, the comma and its spacing are replaced by a newline
       // (‹Grüße, Anna› → ‹Grüße› and ‹Anna› on the next line); otherwise only the comma is
       // removed.
       if (next != null && !punct.spaceAfter().contains("\n")) {
         return match.withCorrector(NodeCorrector.rawReplace(punct.startOffset(), next.startOffset(), "\n"));
      } else {
        return match.withCorrector(NodeCorrector.replace(punct, ""));
      }
    });
  }
  
  /**
   * Missing dot after an ordinal number: before a month name (‹3 Juni› → ‹3. Juni› with a
   * non-breaking space) or as the modifier of a singular noun after ‹am›, ‹zum› and the like.
   */
  private static NodePattern dotAfterOrdinalNumbers() {
    // A preposition with an article or contraction before the number.
    NodePattern caseBeforeNum = N.withDependent("case",
      or(N.form("im|zu[mr]|beim|am"),
         N.form("in|zu|bei|an|ab").directlyBefore(N.withHeadRelation("det(:poss)?"))).before("Num")
    );
    String plural = ".*PLU.*";
    String nummodOrCompoundOrAmod = "nummod|compound|amod";

    // Excluded when a dot already follows, after ‹als›, or when the number has advmod dependents.
    return N.form("\\d+")
      .markAs("Num")
      .and(CommonPatterns.highlightWithTrailingSpace())
      .andOr(
        N.directlyBefore(GermanDateChecker.monthName).and((node, match) ->
          match.withCorrector(NodeCorrector.rawReplace(node.endOffset(), node.neighbor(1).startOffset(), ".\u00a0"))
        ),
        N.directlyBeforeHead().withHead(
          nummodOrCompoundOrAmod,
          N.pos("SUB.*SIN.*").andNot(N.withDependent("flat", N.pos(plural).directlyAfter(CommonPatterns.HYPHEN_NODE))).noPos(plural))
           .andOr(
             caseBeforeNum,
             N.withHead(caseBeforeNum.noForm("(Jahres|Monats|Sekunden|Minuten|Stunden|Wochen).+|Uhr")),
             N.withHead(
               nummodOrCompoundOrAmod,
               N.withDependent("det")
                 .noForm("Prozent")
                 .andNot(N.withHead(
                   "compound",
                   N.withDependent("compound", not(N.alreadyMarkedAs("Num")))
                 ))
             )
           )
          .correct(NodeCorrector.insertAfter("."))
      )
      .noDependents("advmod").andNot(N.directlyAfter(N.form("als")))
      .andNot(N.directlyBefore(CommonPatterns.dot))
      .message("Ordinalzahlen benötigen einen Punkt");
  }
  
  /**
   * An ordinal glued to a word, ‹3.Platz› → ‹3. Platz›; a date dot followed by a plain space
   * before a month name gets a non-breaking space.
   */
  private static NodePattern spaceAfterOrdinalNumbers() {
    return or(
      N.formCaseSensitive("\\d+\\.\\p{Lu}\\p{L}+")
        .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
        .correct(NodeCorrector.regexReplace("(\\d+\\.)(.+)", "$1 $2"))
        .message("Bei Ordnungszahlen folgt auf den Punkt ein Leerzeichen"),
      N.form("\\d{1,2}").noSpaceAfter().directlyBefore(CommonPatterns.dot.spaceAfter().directlyBefore(GermanDateChecker.monthName)).and((num, match) -> {
        String space = num.neighbor(1).spaceAfter();
        // The space is already non-breaking, so there is nothing to fix.
        if (space.equals("\u00a0")) return null;

        return match.withCorrector(NodeCorrector.rawReplace(num.neighbor(1).endOffset(), num.neighbor(2).startOffset(), "\u00a0"))
                    .withReportedRange(num.startOffset(), num.neighbor(2).endOffset(), num.tree());
      }).message("Bei Datumsangaben folgt auf den Punkt ein geschütztes Leerzeichen")
    );
  }
  
  /**
   * A cardinal hour written with a dot before ‹Uhr›: ‹um 8.Uhr› → ‹um 8 Uhr›, and in ‹um 8. Uhr›
   * the dot is removed.
   */
  private static NodePattern noDotAfterCardinalNumbers() {
    return or(
      N.formCaseSensitive("\\d+\\.Uhr").withDependent("case", N.form("um"))
        .correct(NodeCorrector.regexReplace("(\\d+)\\.(.+)", "$1 $2")),
      N.form("\\d{1,2}")
        .withHead("nummod", N.form("Uhr").withDependent("case", N.form("um")).markAs("Head"))
        .noSpaceAfter().directlyBefore(
          CommonPatterns.dot.spaceAfter().directlyBeforeHead().withHead("punct", N.alreadyMarkedAs("Head"))
                        .correct(NodeCorrector.replace(""))
        ).reportEverythingTouched()
    ).message("Auf Kardinalzahlen folgt kein Punkt");
  }
  
  /**
   * Academic degree abbreviations with Dipl or Dr: ‹Dipl Ing› becomes ‹Dipl.-Ing.›.
   */
  private static NodePattern dotsAndHyphenInDiplomaDegrees() {
    // Abbreviated subject areas for the second part of ‹Dipl.-X›, matched against the form of one
    // token.
    String areaAbbr = "(Angl|Anim|(Berufs|Heil|Wi)?päd|Bibl|Bio(l|in[fg]|math|chem|geogr|phys|technol)?|Chem(\\.oec)?|Demogr|Des|Dok|Dolm|Dram|(Fin|Immobilien|Land|Verw|Volks|Forst|Staats|Betriebs)w|Filmkomp|Ges\\.oec|Geo(gr|inf|l|ökol|phys)|Germ|Geront|G[hw]l|Gyml|Hdl|Hist(\\.Sc)?|Hydrol|Inf(orm|\\.(Wirt|wiss))?|(Sicherheits|Forst|Sport)?Ing|Journ|(Wi\\.)?Jur|Kam|Kf(m|fr?)|Krim|Kult|Komm\\.Psych|Kult\\.arb|(Kunst|Musik)therap|(Lebensmittel|LM)chem|Ling|Logist|Math?|Medien(inform|ök|w(iss)?)|Me[dt]|Mikrobiol|Min|Musikl|NanoSc|Nau?t|(Neuro|System|Umwelt|Freizeit|Sprech)wiss|Pfl|Pharm|Phil|Phys(\\.Ing)?|Pol|Prähist|Psych|Re[dg]|Rest|Rpfl|Rom|Schau|Schnittm|Soz((ial|\\.)päd|w|\\.(jur|w|Ök))?|Sport(l|wiss)|Sprachm|Stat|Stom(at)?|Szene[bm]|Techn(oinform)?|Tonm|Übers|Wirt(schafts(psych|math)|chem|l)?|Wigeo|Wiss\\.org|WiWi|Oec|Ök|Orient|Oz|Verk.wirtsch|(Wi(rt(sch)?)?|Comp|Re[lgh]|Tech|Ver[sw]|Kunst|Mus|Chem|Ing|Landsch|Vet|Sicherheits|Verw|Komm|LM)\\.?)";
    // Full subject designations; they get no added dot.
    String area = "(UWT|A(gr|rchiv)ar|(Humanbi|Orientarchäo)loge|(Braumeister|(Energie|Holz|Kultur)wirt|(Ergo|Physio)therapeut|(Fach)?Übersetzer|Künstler|Mediator|Kunstpädagoge|Lehrer|Medien(berater|gestalter|wirt))(in)?)";

    return or(
      N.form("Dipl").directlyBefore(
        CommonPatterns.skipForward(
          N.form("[.-]"),
          or(
            or(N.inFormSequence(0, "Wirt(sch)?", "\\.", "Inf(orm)?")
                 .andOptionally(N.withNeighbor(1, N.noSpaceAfter().markAs("noSpace"))),
               N.inFormSequence(0, "Wi|Comp", "\\.", "Math"),
               N.inFormSequence(0, "Komm", "\\.", "Wirt(in)?"),
               N.inFormSequence(0, "Inf", "\\.", "Wirt(in)?")
                 .andOptionally(N.withNeighbor(1, N.noSpaceAfter().markAs("noSpace"))),
               N.inFormSequence(0, "Vet", "\\.", "Med"),
               N.inFormSequence(0, "Wirt(sch)?|Sicherheits|Chem|Wi", "\\.", "Ing"),
               N.inFormSequence(0, "Tech", "\\.", "Red"),
               N.inFormSequence(0, "Vers", "\\.", "Betriebsw"),
               N.inFormSequence(0, "Reg", "\\.", "Wiss"),
               N.inFormSequence(0, "Landsch", "\\.", "ökol"),
               N.inFormSequence(0, "Verw", "\\.", "Manager"),
               N.inFormSequence(0, "(Rel|Kunst|Ing|Reh|Mus)", "\\.", "päd")
            ).markAs("SecondPart")
             .withNeighbor(2, N.markAs("ThirdPart")),
            or(
              N.inFormSequence(0, "Reha", "psych"),
              N.inFormSequence(0, "LM", "Ing"),
              N.inFormSequence(0, "Ing", "Päd")
            ).markAs("SecondPart")
             .withNeighbor(1, N.markAs("ThirdPart")),
          or(
            N.form(areaAbbr + "|" + area),
            N.inFormSequence(0, "Mol", "\\.", "Med")
          ).markAs("SecondPart"),
          N.form("online").markAs("SecondPart").directlyBefore(
            CommonPatterns.skipForward(
              CommonPatterns.HYPHEN_LIKE_NODE,
              N.lemma("Journalist").markAs("ThirdPart")))))),
      N.form("Dr").directlyBefore(CommonPatterns.skipForward(N.form("[.-]"), N.form("Ing").markAs("SecondPart")))
    ).message("Schreiben Sie diese Abkürzung mit Punkten und einem Bindestrich")
      .and((node, match) -> {
        Node secondPart = match.getMarkedNode("SecondPart");
        Node thirdPart = match.findMarkedNode("ThirdPart");
        Node noSpace = match.findMarkedNode("noSpace");
      
        if (noSpace != null && thirdPart != null) {
          match = match.withCorrector(NodeCorrector.replaceNodes(node, thirdPart, "Dipl.-" + secondPart.form() + "." + thirdPart.form()));
        }
        if (thirdPart != null) {
          // Three parts give ‹Dipl.-Second.-Third›, with no dot after ‹Reha›, ‹LM›, ‹Online› or
          // ‹Ing.›: ‹Dipl Wirt.Inf› → ‹Dipl.-Wirt.-Inf›.
          String punctAfterSecond = secondPart.form() + (secondPart.hasForm("Reha|LM|Online|Ing\\.") ? "" : ".");
          return match.withCorrector(NodeCorrector.replaceNodes(node, thirdPart, "Dipl." + "-" + punctAfterSecond + "-" + thirdPart.form()));
        } else {
          // Two parts: ‹Mat› becomes ‹Math› and ‹Bio› becomes ‹Biol›. A dot is added unless one
          // already follows, the form ends in one, or it is a full designation: ‹Dipl Ing› →
          // ‹Dipl.-Ing.›, ‹Dr Ing› → ‹Dr.-Ing.›.
          String lastPart = secondPart.hasForm("Mat") ? "Math" : secondPart.hasForm("Bio") ? "Biol" : secondPart.form();
          String realEnd = secondPart.nextNode() != null && secondPart.nextNode().hasForm("\\..*") ||
                           secondPart.hasForm(".+\\.") ||
                           secondPart.hasForm(area) ? lastPart
                                                    : lastPart + ".";
          return match.withCorrector(NodeCorrector.replaceNodes(node, secondPart, (node.hasForm("Dr") ? "Dr." : "Dipl.") + "-" + realEnd));
        }
      });
  }

  /**
   * Abbreviations written without dots get dots and non-breaking spaces: ‹zB›, ‹z B›, ‹u a›,
   * ‹idR›, ‹eV›, ‹z Hd›, ‹v Chr›, ‹i A› and similar. ‹ad lib›, ‹et al› and ‹etc› get a final dot.
   * When a dot already follows, the fix leaves the final dot out.
   */
  private static NodePattern abbreviationsWithDot() {
    // A token that is directly followed by one or more dots
    NodePattern beforeDot = NodePattern.N.directlyBefore(NodePattern.N.form("\\.+"));
    return NodePattern.or(NodePattern.or(NodePattern.or(

        NodePattern.or(

            NodePattern.N.inFormSequence(0, "z", "\\.", "B")
                .withNeighbor(2, NodePattern.not(beforeDot).markAs("End")),

            NodePattern.N.inFormSequence(0, "z", "B")
                .andOr(
                    NodePattern.N
                        .withNeighbor(1, NodePattern.N.directlyBefore(CommonPatterns.dot.markAs("End"))),
                    NodePattern.not(beforeDot).markAs("End")
                )
        ).correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("End"), "z.\u00a0B.")),

        NodePattern.N.form("zB").andOr(
            NodePattern.N.withHeadRelation("advmod|dep"),
            NodePattern.ROOT.directlyBefore(CommonPatterns.colon)
        ).andOr(
            beforeDot.correct(NodeCorrector.replace("z.\u00a0B")),
            NodePattern.N.correct(NodeCorrector.replace("z.\u00a0B."))
        ).andNot(NodePattern.N.formCaseSensitive("zB").and(GermanParameters.VARIANT.withValue("AT")))

    ),

        NodePattern.or(
            NodePattern.N.inFormSequence(0, "u", "a", "\\.").withNeighbor(2, NodePattern.N.markAs("End")),
            NodePattern.N.inFormSequence(0, "u", "\\.", "a").withNeighbor(2, NodePattern.not(beforeDot).markAs("End"))
        ).correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("End"), "u.\u00a0a.")),

        NodePattern.N.form("u\\.a").andNot(beforeDot).correct(NodeCorrector.replace("u.\u00a0a.")),

        NodePattern.N.inFormSequence(0, "o", "\u00C4", "\\.")
            .directlyBeforeHead()
            .withNeighbor(2, NodePattern.N.markAs("End"))
            .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("End"), "o.\u00a0\u00C4.")),

        NodePattern.N.form("idR").andOr(
            beforeDot.correct(NodeCorrector.replace("i.\u00a0d.\u00a0R")),
            NodePattern.N.correct(NodeCorrector.replace("i.\u00a0d.\u00a0R."))
        ),

        NodePattern.N.form("eV").withHead("flat(:name)?", SpellingRules.noun).andOr(
            beforeDot.correct(NodeCorrector.replace("e.V")),
            NodePattern.N.correct(NodeCorrector.replace("e.V."))
        ),

        NodePattern.N.inFormSequence(1, "z", "H(dn?)?").andOr(
            beforeDot.correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(),
                m -> List.of("z.\u00a0" + m.anchor().form()))),
            NodePattern.N.correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(),
                m -> List.of("z.\u00a0" + m.anchor().form() + ".")))
        ),

        NodePattern.N.inFormSequence(0, "[nv]", "Chr").andOr(
            NodePattern.N.withNeighbor(1, beforeDot)
                .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1),
                    m -> List.of(m.anchor().form() + ".\u00a0Chr"))),
            NodePattern.N.correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1),
                m -> List.of(m.anchor().form() + ".\u00a0Chr.")))
        ),

        NodePattern.N.inFormSequence(1, "i", "[AV]")
            .directlyBefore(NodePattern.or(
                NodePattern.N.label("PERSON"),
                NodePattern.N.form("von")
            ))
            .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(),
                    m -> List.of("i.\u00a0" + m.anchor().form() + ".")))

    ).message("Schreiben Sie diese Abkürzung mit Punkten"),
    NodePattern.or(
        NodePattern.N.inFormSequence(1, "ad", "lib"),
        NodePattern.N.inFormSequence(1, "et", "al"),
        NodePattern.N.form("etc").noHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
    ).andNot(beforeDot)
        .message("Schreiben Sie diese Abkürzung mit Punkt")
        .correct(NodeCorrector.insertAfter("."))

  );
  }

  /**
   * Hyphenated plural of an abbreviation, ‹PC-s› → ‹PCs›, made by removing the hyphen; not applied
   * when the ‹s› has an apposition or flat next sibling.
   */
  private static NodePattern pluralWithHyphen() {
    return NodePattern.or(
        NodePattern.N.formCaseSensitive("[A-Z\u00c4\u00d6\u00dc]([a-z\u00e4\u00f6\u00fc\u00df]+)?[A-Z\u00c4\u00d6\u00dc]+|[A-Z\u00c4\u00d6\u00dc]+"),
        NodePattern.N.form("[A-Z]+").noForm(".*[aeiou\u00e4\u00f6\u00fc].*").pos("SUB.*")
    ).noSpaceAfter()
        .directlyBefore(
            NodePattern.N.inFormSequence(0, "-", "s")
                .and(CommonPatterns.reportWithPrevWord).correct(NodeCorrector.replace(""))
        )
        .andNot(NodePattern.N.withNeighbor(2, NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("appos|flat"))))
        .message("Vermeiden Sie den Bindestrich in der Pluralform von Abkürzungen");
  }
  
}
