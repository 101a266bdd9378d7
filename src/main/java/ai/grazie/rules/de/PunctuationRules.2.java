package ai.grazie.rules.de;
import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FormattingIssues;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TreeCache;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import one.util.streamex.StreamEx;

import static ai.grazie.rules.common.CommaLicense.NeedCommas.around;
import static ai.grazie.rules.common.CommaLicense.forPhrase;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

class PunctuationRules {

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
        // The leading-hyphen rule is on by default only for clients that can apply fixes
        // automatically.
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
   * Shared pattern so the license scan and any other use see the same definition of a relative or
   * adverbial clause.
   */
  private static final NodePattern relativeOrAdverbialClause = N.withHeadRelation("a(dv)?cl");
  @Nullable
  private static List<CommaLicense> licenseCommasAround(Node node) {
    // Only relative clauses (acl) and adverbial clauses (advcl) license commas here; the regex
    // "a(dv)?cl" matches exactly those two relation names, and any other head relation yields no
    // license.
    if (relativeOrAdverbialClause.matches(node)) {
      return Collections.singletonList(forPhrase(node, around));
    }
    return null;
  }

  /**
   * Licenses are computed once per tree and cached under the key "licenses", so every comma in the
   * same tree reuses one scan over all nodes instead of rescanning per comma.
   */
  private static final TreeCache<List<CommaLicense>> licenseCache =
    new TreeCache<>("licenses", tree -> StreamEx.of(tree.nodes()).flatMap(
      node -> {
        var result = licenseCommasAround(node);
        // A null result becomes an empty stream so nodes without a license contribute nothing to
        // the flattened list.
        return (result != null) ? StreamEx.of(result) : StreamEx.empty();
      }
    ).filter(Objects::nonNull).toList());

  /**
   * A comma matches only when no cached license allows it; any allowing license blocks the match
   * instead of letting it through.
   */
  static final NodePattern unmandatedComma = CommonPatterns.comma.and((node, match) -> {
    var licenses = node.tree().getCached(licenseCache);
    var suitable = licenses.stream().filter(c -> c.allows(node)).toList();
    // The block reason lists every allowing license joined by "&", so a trace shows all of them,
    // not just the first.
    if (!suitable.isEmpty()) {
      return match.preventedBy("trace licensed commas " + StreamEx.of(suitable).joining("&"));
    }
    return match;
  });

  /**
   * Reports a space between a number and a degree-like sign when no scale name follows, and joins
   * the sign to the number, so "25 °" becomes "25°" while "25 °C" is left to the unit rule.
   */
  private static NodePattern noSpaceBetweenNumberAndGrad() {
    var grad = N.form("[°″‘]");
    var gradWord = N.form("C(el[sc]ius)?|F(ah?renheit)?|K|R[éeøa]?|De?");
    // The number pattern accepts one digit or digits with inner commas, dots or whitespace that
    // start and end on a digit, so "1 000,5" qualifies but a trailing "5," does not.
    return grad.spaceBefore().directlyAfter(N.form("(\\d|\\d[\\d,.\\s]*\\d)"))
      .andNot(N.directlyBefore(gradWord))
      .andNot(N.withDependent("conj|nmod", grad.directlyBefore(gradWord)))
      .and(CommonPatterns.forceConcatWithPrev)
      .message("Vor dem Gradzeichen ohne Kennzeichnung der Skala ist kein Leerzeichen nötig");
  }

  /**
   * Marks a first-child phrase as "Conj" when its head, a conj or advmod that is not a clause made
   * only of verbs, hangs under a node that has another dependent with the same word placed before
   * "Head".
   */
  private static final NodePattern looksLikeSecondPartConj = CommonPatterns.firstChildPhrase.markAs("Conj")
    .withHead("conj|advmod",
              not(GermanTreePatterns.clause.onlyPos("VER.*")).markAs("Head")
                .withHead(N.withDependent(".*", N.sameWordAs("Conj").before("Head"))));
  /**
   * Matches a common or proper noun that is the conj of a subject, object, oblique, nmod or
   * compound, whose only dependents are determiners, possessives, compounds or further conjuncts.
   */
  private static final NodePattern looksLikeCoordinatedNoun =
    N.pos("(SUB|EIG).*")
      .withHead("conj", N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound"))
      .withOnlyDependents(N.withHeadRelation("det(:poss)?|compound|conj"))
      .andNot(N.withPrevSibling(or(N.withDependent("cc"),
                                   N.withDependent("punct", CommonPatterns.slash.beforeHead()))))
      .andNot(N.withPhraseStart(N.directlyAfter(N.withHeadRelation("conj|nsubj(:pass)?|i?obj|obl|nmod|compound").withDependent("cc"))));

  /**
   * Matches the second of two identical intensifying adverbs under the same head, as in "sehr
   * sehr"; "Adv" ties the sibling check to the same word, so two different adverbs do not match.
   */
  static final NodePattern repeatedAdv = N.form("richtig|sehr|so|wirklich|ziemlich|ganz|viel|super|leider|vielleicht")
    .withHeadRelation("advmod").markAs("Adv")
    .withPrevSibling(N.withHeadRelation("advmod").sameWordAs("Adv"));

}
