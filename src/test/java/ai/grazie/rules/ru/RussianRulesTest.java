/*
 * Checks the Russian priority rules and regular rules in separate runs, each over its own
 * hand-parsed CoNLL-U text. The runs compare Matches.of output: rule id, span in the text joined
 * by single spaces, and the whole text corrected by the match's first suggestion.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.Rule;
import ai.grazie.rules.example.Matches;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.languagetool.Languages;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RussianRulesTest {
  private static final RussianTreeSupport support = new RussianTreeSupport(Languages.getLanguageForShortCode("ru-RU"));

  /**
   * The caller chooses the rule list, so each test exercises exactly one rule set.
   */
  private static List<String> check(List<Rule> rules, String conllu) {
    return Matches.of(support, rules, conllu);
  }

  @Test
  void priorityRules() {
    // "подготовится" is 17-29, and the fix gives the infinitive "подготовиться" after "нужно". The
    // second sentence starts at 42, and the span 42-59 covers the whole clause. The suggestion
    // puts commas around "конечно", which the parse attaches to the verb as parataxis.
    assertEquals(List.of(
      "Grammar.TSA_CONFUSION 17-29 => Мне нужно хорошо подготовиться к экзамену. Он конечно придёт.",
      "Punctuation.INTRODUCTORY_COMMAS 42-59 => Мне нужно хорошо подготовится к экзамену. Он, конечно, придёт."
    ), check(RussianRules.priorityRules(), """
      # text = Мне нужно хорошо подготовится к экзамену.
      1	Мне	я	PRON	_	_	2	iobj	_	_
      2	нужно	нужно	ADJ	_	_	0	root	_	_
      3	хорошо	хорошо	ADV	_	_	4	advmod	_	_
      4	подготовится	подготовиться	VERB	_	_	2	csubj	_	_
      5	к	к	ADP	_	_	6	case	_	_
      6	экзамену	экзамен	NOUN	_	_	4	obl	_	_
      7	.	.	PUNCT	_	_	2	punct	_	_

      # text = Он конечно придёт.
      1	Он	он	PRON	_	_	3	nsubj	_	_
      2	конечно	конечно	ADV	_	_	3	parataxis	_	_
      3	придёт	прийти	VERB	_	_	0	root	_	_
      4	.	.	PUNCT	_	_	3	punct	_	_
      """));
  }

  /** A verb's bare object takes the case of its valence; the clean sentences get no match. */
  @Test
  void rules() {
    // These sentences hold constructions that must stay unflagged: a "что" clause, "как бы … ни",
    // and "во имя".
    String clean = " Я знаю, что он придёт. Как бы он ни старался, он опоздал. Он погиб во имя родины.";
    // Span 0-12 runs from the neuter "Солнце" to the verb, which becomes "вышло". The second
    // sentence starts at 24, so the spaced hyphen span is 24-40. The third starts at 49, so
    // "друга" is 59-64 and is corrected to the dative "другу". Both errors report under one rule
    // id.
    assertEquals(List.of(
      "Grammar.AGREEMENT 0-12 => Солнце вышло из-за туч. Москва - столица России. Я помогаю друга." + clean,
      "Typography.HYPHEN_TO_DASH 24-40 => Солнце вышла из-за туч. Москва — столица России. Я помогаю друга." + clean,
      "Grammar.AGREEMENT 59-64 => Солнце вышла из-за туч. Москва - столица России. Я помогаю другу." + clean
    ), check(RussianRules.rules(), """
      # text = Солнце вышла из-за туч.
      1	Солнце	солнце	NOUN	_	_	2	nsubj	_	_
      2	вышла	выйти	VERB	_	_	0	root	_	_
      3	из-за	из-за	ADP	_	_	4	case	_	_
      4	туч	туча	NOUN	_	_	2	obl	_	_
      5	.	.	PUNCT	_	_	2	punct	_	_

      # text = Москва - столица России.
      1	Москва	Москва	PROPN	_	_	3	nsubj	_	_
      2	-	-	PUNCT	_	_	3	punct	_	_
      3	столица	столица	NOUN	_	_	0	root	_	_
      4	России	Россия	PROPN	_	_	3	nmod	_	_
      5	.	.	PUNCT	_	_	3	punct	_	_

      # text = Я помогаю друга.
      1	Я	я	PRON	_	_	2	nsubj	_	_
      2	помогаю	помогать	VERB	_	_	0	root	_	_
      3	друга	друг	NOUN	_	_	2	obj	_	_
      4	.	.	PUNCT	_	_	2	punct	_	_

      # text = Я знаю, что он придёт.
      1	Я	я	PRON	_	_	2	nsubj	_	_
      2	знаю	знать	VERB	_	_	0	root	_	_
      3	,	,	PUNCT	_	_	6	punct	_	_
      4	что	что	SCONJ	_	_	6	mark	_	_
      5	он	он	PRON	_	_	6	nsubj	_	_
      6	придёт	прийти	VERB	_	_	2	ccomp	_	_
      7	.	.	PUNCT	_	_	2	punct	_	_

      # text = Как бы он ни старался, он опоздал.
      1	Как	как	ADV	_	_	5	advmod	_	_
      2	бы	бы	PART	_	_	5	aux	_	_
      3	он	он	PRON	_	_	5	nsubj	_	_
      4	ни	ни	PART	_	_	5	advmod	_	_
      5	старался	стараться	VERB	_	_	8	advcl	_	_
      6	,	,	PUNCT	_	_	5	punct	_	_
      7	он	он	PRON	_	_	8	nsubj	_	_
      8	опоздал	опоздать	VERB	_	_	0	root	_	_
      9	.	.	PUNCT	_	_	8	punct	_	_

      # text = Он погиб во имя родины.
      1	Он	он	PRON	_	_	2	nsubj	_	_
      2	погиб	погибнуть	VERB	_	_	0	root	_	_
      3	во	во	ADP	_	_	4	case	_	_
      4	имя	имя	NOUN	_	_	2	obl	_	_
      5	родины	родина	NOUN	_	_	4	nmod	_	_
      6	.	.	PUNCT	_	_	2	punct	_	_
      """));
  }
}
