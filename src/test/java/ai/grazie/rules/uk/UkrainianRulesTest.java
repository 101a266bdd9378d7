/*
 * Checks the Ukrainian rules on hand-parsed CoNLL-U text through Matches.of. The punctuation test
 * runs the priority rules followed by the regular ones, and the other tests run only the regular
 * rules. Each expected string gives the rule id, the span in the sentences joined by single
 * spaces, and the full text with only that match's first suggestion applied.
 */
package ai.grazie.rules.uk;

import ai.grazie.rules.Rule;
import ai.grazie.rules.example.Matches;

import java.util.List;

import one.util.streamex.StreamEx;

import org.junit.jupiter.api.Test;
import org.languagetool.Languages;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UkrainianRulesTest {
  private static final UkrainianTreeSupport support = new UkrainianTreeSupport(Languages.getLanguageForShortCode("uk-UA"));

  private static List<String> check(List<Rule> rules, String conllu) {
    return Matches.of(support, rules, conllu);
  }

  /** The clean sentence gets no match. */
  @Test
  void punctuation() {
    // A comma before "і" joining two clauses gets no match, so this sentence appears unchanged in
    // every expected string.
    String clean = " Вона працює в Одесі, і це їй подобається.";
    // Span 0-17 runs from "Він" to "прийде", and commas are put around "мабуть", which the parse
    // attaches as parataxis:discourse. The second sentence starts at 26, so the spaced hyphen span
    // is 26-40.
    assertEquals(List.of(
      "Punctuation.INTRODUCTORY_COMMAS 0-17 => Він, мабуть, прийде завтра. Київ - столиця України." + clean,
      "Typography.HYPHEN_TO_DASH 26-40 => Він мабуть прийде завтра. Київ — столиця України." + clean
    ), check(StreamEx.of(UkrainianRules.priorityRules()).append(UkrainianRules.rules()).toList(), """
      # text = Він мабуть прийде завтра.
      1	Він	він	PRON	_	_	3	nsubj	_	_
      2	мабуть	мабуть	ADV	_	_	3	parataxis:discourse	_	_
      3	прийде	прийти	VERB	_	_	0	root	_	_
      4	завтра	завтра	ADV	_	_	3	advmod	_	_
      5	.	.	PUNCT	_	_	3	punct	_	_

      # text = Київ - столиця України.
      1	Київ	Київ	PROPN	_	_	3	nsubj	_	_
      2	-	-	PUNCT	_	_	3	punct	_	_
      3	столиця	столиця	NOUN	_	_	0	root	_	_
      4	України	Україна	PROPN	_	_	3	nmod	_	_
      5	.	.	PUNCT	_	_	3	punct	_	_

      # text = Вона працює в Одесі, і це їй подобається.
      1	Вона	вона	PRON	_	_	2	nsubj	_	_
      2	працює	працювати	VERB	_	_	0	root	_	_
      3	в	в	ADP	_	_	4	case	_	_
      4	Одесі	Одеса	PROPN	_	_	2	obl	_	_
      5	,	,	PUNCT	_	_	9	punct	_	_
      6	і	і	CCONJ	_	_	9	cc	_	_
      7	це	це	PRON	_	_	9	nsubj	_	_
      8	їй	вона	PRON	_	_	9	iobj	_	_
      9	подобається	подобатися	VERB	_	_	2	conj	_	_
      10	.	.	PUNCT	_	_	2	punct	_	_
      """));
  }

  @Test
  void style() {
    // "text" is the first three sentences and "rest" is the last two; each expected string keeps
    // whichever part the match leaves untouched. The third sentence has no tokens but is still
    // matched.
    String text = "Роботу завершили лише в травні місяці. Він живе в Вінниці. Він пішов в школу.", rest = " Це було кілька років назад. Що він з себе представляє?";
    // "травні місяці" is 24-37, and the fix drops "місяці". The second sentence starts at 39 and
    // the third at 59, so the prepositions "в" at 48 and 69 become "у". "кілька років назад" is
    // 86-104. At 113 two matches overlap: "з себе представляє" up to 131 is rewritten whole, and
    // "з" alone becomes "із".
    assertEquals(List.of(
      "Style.PLEONASM 24-37 => Роботу завершили лише в травні. Він живе в Вінниці. Він пішов в школу." + rest,
      "Style.EUPHONY 48-49 => Роботу завершили лише в травні місяці. Він живе у Вінниці. Він пішов в школу." + rest,
      "Style.EUPHONY 69-70 => Роботу завершили лише в травні місяці. Він живе в Вінниці. Він пішов у школу." + rest,
      "Style.PLEONASM 86-104 => " + text + " Це було кілька років тому. Що він з себе представляє?",
      "Style.RUSSIAN_CALQUE 113-131 => " + text + " Це було кілька років назад. Що він собою являє?",
      "Style.EUPHONY 113-114 => " + text + " Це було кілька років назад. Що він із себе представляє?"
    ), check(UkrainianRules.rules(), """
      # text = Роботу завершили лише в травні місяці.
      1	Роботу	робота	NOUN	_	_	2	obj	_	_
      2	завершили	завершити	VERB	_	_	0	root	_	_
      3	лише	лише	PART	_	_	5	advmod	_	_
      4	в	в	ADP	_	_	5	case	_	_
      5	травні	травень	NOUN	_	_	2	obl	_	_
      6	місяці	місяць	NOUN	_	_	5	nmod	_	_
      7	.	.	PUNCT	_	_	2	punct	_	_

      # text = Він живе в Вінниці.
      1	Він	він	PRON	_	_	2	nsubj	_	_
      2	живе	жити	VERB	_	_	0	root	_	_
      3	в	в	ADP	_	_	4	case	_	_
      4	Вінниці	Вінниця	PROPN	_	_	2	obl	_	_
      5	.	.	PUNCT	_	_	2	punct	_	_

      # text = Він пішов в школу.

      # text = Це було кілька років назад.
      1	Це	це	PRON	_	_	2	nsubj	_	_
      2	було	бути	VERB	_	_	0	root	_	_
      3	кілька	кілька	NUM	_	_	4	nummod	_	_
      4	років	рік	NOUN	_	_	5	obl	_	_
      5	назад	назад	ADV	_	_	2	advmod	_	_
      6	.	.	PUNCT	_	_	2	punct	_	_

      # text = Що він з себе представляє?
      1	Що	що	PRON	_	_	5	obj	_	_
      2	він	він	PRON	_	_	5	nsubj	_	_
      3	з	з	ADP	_	_	4	case	_	_
      4	себе	себе	PRON	_	_	5	obl	_	_
      5	представляє	представляти	VERB	_	_	0	root	_	_
      6	?	?	PUNCT	_	_	5	punct	_	_
      """));
  }

  @Test
  void wordSeparation() {
    // Span 13-16 is only "хто", yet the suggestion joins "де хто" into "дехто". The second
    // sentence starts at 25, so the adjective is 37-54, and it gets a hyphen.
    assertEquals(List.of(
      "Spelling.WORD_SEPARATION 13-16 => На зборах дехто мовчав. Ми живемо в південнозахідному районі.",
      "Spelling.WORD_SEPARATION 37-54 => На зборах де хто мовчав. Ми живемо в південно-західному районі."
    ), check(UkrainianRules.rules(), """
      # text = На зборах де хто мовчав.
      1	На	на	ADP	_	_	2	case	_	_
      2	зборах	збори	NOUN	_	_	5	obl	_	_
      3	де	де	ADV	_	_	4	advmod	_	_
      4	хто	хто	PRON	_	_	5	nsubj	_	_
      5	мовчав	мовчати	VERB	_	_	0	root	_	_
      6	.	.	PUNCT	_	_	5	punct	_	_

      # text = Ми живемо в південнозахідному районі.
      1	Ми	ми	PRON	_	_	2	nsubj	_	_
      2	живемо	жити	VERB	_	_	0	root	_	_
      3	в	в	ADP	_	_	5	case	_	_
      4	південнозахідному	південнозахідний	ADJ	_	_	5	amod	_	_
      5	районі	район	NOUN	_	_	2	obl	_	_
      6	.	.	PUNCT	_	_	2	punct	_	_
      """));
  }
}
