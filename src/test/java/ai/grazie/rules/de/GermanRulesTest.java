/*
 * Runs the German priority rules followed by the regular rules over one hand-parsed CoNLL-U text
 * through Matches.of. Each expected string gives the rule id, the span counted in the sentences
 * joined by single spaces, and the whole text with only that match's first suggestion applied.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.example.Matches;

import java.util.List;

import one.util.streamex.StreamEx;

import org.junit.jupiter.api.Test;
import org.languagetool.Languages;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GermanRulesTest {
  private static final GermanTreeSupport support = new GermanTreeSupport(Languages.getLanguageForShortCode("de-DE"));

  private static List<String> check(String conllu) {
    // Priority rules come first in the list, and the regular rules are appended after them, so
    // both sets run in one check.
    return Matches.of(support, StreamEx.of(GermanRules.priorityRules()).append(GermanRules.rules()).toList(), conllu);
  }

  /** The abbreviation's parts may be joined by a no-break space; the clean sentence gets no match. */
  @Test
  void mistakes() {
    // Each sentence after the first is joined with one space, which is why this tail starts with a
    // space. The third sentence has only its # text line and no tokens, yet it is still checked.
    String rest = " Ich mag Tiere, z.\u00A0B.Hunde. Wir fahren morgen nach Berlin.";
    assertEquals(List.of(
      "Punctuation.INTER_CLAUSE_COMMA 4-29 => Ich weiß, dass er morgen kommt. Er kommt - wie immer - zu spät." + rest,
      "Typography.HYPHEN_TO_DASH 34-41 => Ich weiß dass er morgen kommt. Er kommt – wie immer - zu spät." + rest,
      "Typography.HYPHEN_TO_DASH 46-53 => Ich weiß dass er morgen kommt. Er kommt - wie immer – zu spät." + rest,
      "Typography.ABBREVIATION_SPACES 78-83 => Ich weiß dass er morgen kommt. Er kommt - wie immer - zu spät. Ich mag Tiere, z.\u00A0B. Hunde. Wir fahren morgen nach Berlin."
    ), check("""
      # text = Ich weiß dass er morgen kommt.
      1	Ich	ich	PRON	_	_	2	nsubj	_	_
      2	weiß	wissen	VERB	_	_	0	root	_	_
      3	dass	dass	SCONJ	_	_	6	mark	_	_
      4	er	er	PRON	_	_	6	nsubj	_	_
      5	morgen	morgen	ADV	_	_	6	advmod	_	_
      6	kommt	kommen	VERB	_	_	2	ccomp	_	_
      7	.	.	PUNCT	_	_	2	punct	_	_

      # text = Er kommt - wie immer - zu spät.
      1	Er	er	PRON	_	_	2	nsubj	_	_
      2	kommt	kommen	VERB	_	_	0	root	_	_
      3	-	-	PUNCT	_	_	5	punct	_	_
      4	wie	wie	ADV	_	_	5	advmod	_	_
      5	immer	immer	ADV	_	_	2	advmod	_	_
      6	-	-	PUNCT	_	_	5	punct	_	_
      7	zu	zu	ADV	_	_	8	advmod	_	_
      8	spät	spät	ADJ	_	_	2	advmod	_	_
      9	.	.	PUNCT	_	_	2	punct	_	_

      # text = Ich mag Tiere, z.\u00A0B.Hunde.

      # text = Wir fahren morgen nach Berlin.
      1	Wir	wir	PRON	_	_	2	nsubj	_	_
      2	fahren	fahren	VERB	_	_	0	root	_	_
      3	morgen	morgen	ADV	_	_	2	advmod	_	_
      4	nach	nach	ADP	_	_	5	case	_	_
      5	Berlin	Berlin	PROPN	_	_	2	obl	_	NER=LOCATION
      6	.	.	PUNCT	_	_	2	punct	_	_
      """));
  }
}
