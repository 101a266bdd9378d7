/*
 * Tests the common rules and comma helpers on German sentences parsed by GermanTreeSupport. Each
 * test builds a rule and feeds CoNLL-U text through Matches.described. Input that has only a "#
 * text =" line gives a flat tree without a parse. Each result string holds the highlighted ranges
 * (comma-separated, offsets into the whole text), then the message, then after "=>" the corrected
 * full text, with alternatives joined by " | ".
 */
package ai.grazie.rules.common;

import ai.grazie.rules.Rule;
import ai.grazie.rules.de.GermanTreeSupport;
import ai.grazie.rules.example.Matches;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

import one.util.streamex.StreamEx;

import org.junit.jupiter.api.Test;
import org.languagetool.Languages;

import static ai.grazie.rules.tree.NodePattern.N;
import static org.junit.jupiter.api.Assertions.assertEquals;

class CommonRulesTest {
  private static final GermanTreeSupport support = new GermanTreeSupport(Languages.getLanguageForShortCode("de-DE"));

  private static List<String> check(Rule rule, String conllu) {
    return Matches.described(support, rule, conllu);
  }

  /** The pattern's matches on the flat tree of {@code text} (a sentence without a parse). */
  private static List<String> checkFlat(NodePattern pattern, String text) {
    // "Title" shows up as the message in the doubledPunctuation results, where the pattern
    // supplies no message of its own.
    return check(new Rule.PatternRule("Test.RULE", "Title", "Description", null, () -> pattern), "# text = " + text);
  }

  @Test
  void multipleSpaces() {
    // 4-13 covers "ist   gut", and the correction leaves a single space.
    assertEquals(List.of("4-13 Mehrere Leerzeichen => Das ist gut."),
                 checkFlat(FormattingIssues.multiWhiteSpace("Mehrere Leerzeichen"), "Das ist   gut."));
  }

  @Test
  void spaceBeforeComma() {
    // 0-4 covers "Ja ," from the start of the word to the comma.
    assertEquals(List.of("0-4 Leerzeichen vor Komma => Ja, das ist gut."),
                 checkFlat(FormattingIssues.endWhitespace(m -> "Leerzeichen vor Komma"), "Ja , das ist gut."));
  }

  /** Two equal marks keep one; two different marks offer either. */
  @Test
  void doubledPunctuation() {
    // The first case keeps one of the two equal commas. The second offers keeping either ',' or
    // ';'.
    assertEquals(List.of("0-4 Title => Ja, das ist gut."), checkFlat(FormattingIssues.doublePunctuation, "Ja,, das ist gut."));
    assertEquals(List.of("0-4 Title => Ja, das ist gut. | Ja; das ist gut."), checkFlat(FormattingIssues.doublePunctuation, "Ja,; das ist gut."));
  }

  @Test
  void zeroWidthSpaceInsideWord() {
    Rule rule = new ZeroWidthSpaceRule("Title", "Description", null, "Unsichtbares Leerzeichen", "Ein <b>Haus\u200Btür</b>.");
    assertEquals(List.of("13-21 Unsichtbares Leerzeichen => Das ist eine Haustür."), check(rule, "# text = Das ist eine Haus\u200Btür."));
  }

  /** The minority case is reported, in either direction; sentences that agree give nothing. */
  @Test
  void sentenceCapitalization() {
    Rule rule = new SentenceCapitalizationRule("Title", "Description", null, "<i>Es</i> regnet. <b>wir</b> bleiben hier.",
                                               "Kleinbuchstabe?", "Großbuchstabe?");
    // Two of the three sentences start uppercase, so the lowercase "wir" at 11-14 is reported.
    assertEquals(List.of("11-14 Großbuchstabe? => Es regnet. Wir bleiben hier. Das ist gut."), check(rule, """
      # text = Es regnet.

      # text = wir bleiben hier.

      # text = Das ist gut.
      """));
    // Here the lowercase starts are the majority, so "Das" at 29-32 is reported and lowercased.
    assertEquals(List.of("29-32 Kleinbuchstabe? => es regnet. wir bleiben hier. das ist gut."), check(rule, """
      # text = es regnet.

      # text = wir bleiben hier.

      # text = Das ist gut.
      """));
    // With no minority there is nothing to report.
    assertEquals(List.of(), check(rule, """
      # text = Es regnet.

      # text = Wir bleiben hier.
      """));
  }

  private static final NodePattern relativeClause = N.withHeadRelation("acl:relcl");
  private static final NodePattern commaOrOpening = N.form("[,(]"), commaOrClosing = N.form("[,.)]");

  /** Missing commas around a relative clause are added on the sides that lack them. */
  @Test
  void addCommasAroundRelativeClause() {
    // The three messages depend on which side of the clause lacks a comma. commaOrOpening and
    // commaOrClosing count as existing commas before and after it.
    Rule rule = new Rule.PatternRule("Test.RELCL", "Title", "Description", null, () -> relativeClause.and((node, match) ->
      CommaLicense.surroundWithCommas(match, node.phraseStart(), node.phraseEnd(), "davor", "danach", "beide", commaOrOpening, commaOrClosing)));
    // Each highlight spans the words around a missing comma, e.g. 18-27 is "steht ist". The second
    // sentence starts at offset 40, so 59-68 is "sitzt ist" in that sentence.
    assertEquals(List.of(
      "4-12,18-27 beide => Der Mann, der dort steht, ist mein Vater. Die Frau, die dort sitzt ist meine Mutter.",
      "59-68 danach => Der Mann der dort steht ist mein Vater. Die Frau, die dort sitzt, ist meine Mutter."
    ), check(rule, """
      # text = Der Mann der dort steht ist mein Vater.
      1	Der	der	DET	_	_	2	det	_	_
      2	Mann	Mann	NOUN	_	_	8	nsubj	_	_
      3	der	der	PRON	_	_	5	nsubj	_	_
      4	dort	dort	ADV	_	_	5	advmod	_	_
      5	steht	stehen	VERB	_	_	2	acl:relcl	_	_
      6	ist	sein	AUX	_	_	8	cop	_	_
      7	mein	mein	DET	_	_	8	det	_	_
      8	Vater	Vater	NOUN	_	_	0	root	_	_
      9	.	.	PUNCT	_	_	8	punct	_	_

      # text = Die Frau, die dort sitzt ist meine Mutter.
      1	Die	der	DET	_	_	2	det	_	_
      2	Frau	Frau	NOUN	_	_	9	nsubj	_	_
      3	,	,	PUNCT	_	_	6	punct	_	_
      4	die	der	PRON	_	_	6	nsubj	_	_
      5	dort	dort	ADV	_	_	6	advmod	_	_
      6	sitzt	sitzen	VERB	_	_	2	acl:relcl	_	_
      7	ist	sein	AUX	_	_	9	cop	_	_
      8	meine	mein	DET	_	_	9	det	_	_
      9	Mutter	Mutter	NOUN	_	_	0	root	_	_
      10	.	.	PUNCT	_	_	9	punct	_	_
      """));
  }

  /**
   * Commas at the edges of a phrase that no license allows are removed (the commas of the relative clause are licensed):
   * a comma is removable when no relative clause's license allows it.
   */
  @Test
  void removeUnlicensedCommas() {
    // A comma is unlicensed when no relative clause in its tree has a forPhrase license that
    // allows it.
    NodePattern unlicensedComma = CommonPatterns.comma.and(comma -> StreamEx.of(comma.tree().nodes()).filter(relativeClause::matches)
      .map(n -> CommaLicense.forPhrase(n, CommaLicense.NeedCommas.around)).noneMatch(l -> l.allows(comma)));
    Rule rule = new Rule.PatternRule("Test.COMMAS", "Title", "Description", null, () -> N.withHeadRelation("obj|acl:relcl").and((node, match) -> {
      // A null change means the phrase has no unlicensed comma at its edges.
      PhraseCommaChange change = PhraseCommaChange.removeSurroundingCommas(node.phraseStart(), node.phraseEnd(), unlicensedComma);
      return change == null ? null : change.highlightAndCorrect(match);
    }));
    // Only the comma after "liest" goes; 26-41 covers "liest, das Buch". The relative clause's
    // commas at 8 and 24 are licensed and stay.
    assertEquals(List.of("26-41 Title => Der Mann, der dort steht, liest das Buch."), check(rule, """
      # text = Der Mann, der dort steht, liest, das Buch.
      1	Der	der	DET	_	_	2	det	_	_
      2	Mann	Mann	NOUN	_	_	8	nsubj	_	_
      3	,	,	PUNCT	_	_	6	punct	_	_
      4	der	der	PRON	_	_	6	nsubj	_	_
      5	dort	dort	ADV	_	_	6	advmod	_	_
      6	steht	stehen	VERB	_	_	2	acl:relcl	_	_
      7	,	,	PUNCT	_	_	6	punct	_	_
      8	liest	lesen	VERB	_	_	0	root	_	_
      9	,	,	PUNCT	_	_	8	punct	_	_
      10	das	der	DET	_	_	11	det	_	_
      11	Buch	Buch	NOUN	_	_	8	obj	_	_
      12	.	.	PUNCT	_	_	8	punct	_	_
      """));
  }
}
