/*
 * Checks the English rules on hand-parsed CoNLL-U sentences, one test per kind of mistake. Each
 * test passes a text to Matches.of, which parses it and joins the sentences with single spaces. It
 * then runs the rules and renders each match as its rule id, the span from its first range's start
 * to its last range's end, and the full text corrected by the match's first suggestion. The
 * offsets in the comments below count in that joined text.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Rule;
import ai.grazie.rules.example.Check;
import ai.grazie.rules.example.Matches;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EnglishRulesTest {
  private static final EnglishTreeSupport support = Check.englishSupport();

  private static List<String> check(String conllu) {
    // Only the regular English rules are run here; no priority rules are included.
    return Matches.of(support, EnglishRules.rules(), conllu);
  }

  /** The clean sentences get no match: a repeated "the result of" is allowed wherever the repeat starts. */
  @Test
  void grammar() {
    // These three sentences are appended unchanged to every expected string, so none of them may
    // produce a match of their own.
    String clean = " When it rains, we stay at home. We computed the result of the result of the query. We printed the size of the result of the result of it.";
    assertEquals(List.of(
      "Grammar.CLAUSE_NEGATION 0-11 => I do not think so. I will call you when it'll be ready. I know a man which lives here." + clean,
      "Grammar.TEMPORAL_CLAUSES 32-36 => I not think so. I will call you when it is ready. I know a man which lives here." + clean,
      "Grammar.RELATIVE_PRONOUN_CONFUSION 66-71 => I not think so. I will call you when it'll be ready. I know a man who lives here." + clean
    ), check("""
      # text = I not think so.
      1	I	I	PRON	_	_	3	nsubj	_	_
      2	not	not	PART	_	_	3	advmod	_	_
      3	think	think	VERB	_	_	0	root	_	_
      4	so	so	ADV	_	_	3	advmod	_	_
      5	.	.	PUNCT	_	_	3	punct	_	_

      # text = I will call you when it'll be ready.
      1	I	_	_	_	_	3	nsubj	_	_
      2	will	_	_	_	_	3	aux	_	_
      3	call	_	_	_	_	0	root	_	_
      4	you	_	_	_	_	3	obj	_	_
      5	when	_	_	_	_	9	advmod	_	_
      6	it	_	_	_	_	9	nsubj	_	_
      7	'll	_	_	_	_	9	aux	_	_
      8	be	_	_	_	_	9	cop	_	_
      9	ready	_	_	_	_	3	advcl	_	_
      10	.	_	_	_	_	3	punct	_	_

      # text = I know a man which lives here.
      1	I	_	_	_	_	2	nsubj	_	_
      2	know	_	_	_	_	0	root	_	_
      3	a	_	_	_	_	4	det	_	_
      4	man	_	_	_	_	2	obj	_	_
      5	which	_	_	_	_	6	nsubj	_	_
      6	lives	_	_	_	_	4	acl:relcl	_	_
      7	here	_	_	_	_	6	advmod	_	_
      8	.	_	_	_	_	2	punct	_	_

      # text = When it rains, we stay at home.
      1	When	when	ADV	_	_	3	advmod	_	_
      2	it	it	PRON	_	_	3	nsubj	_	_
      3	rains	rain	VERB	_	_	6	advcl	_	_
      4	,	,	PUNCT	_	_	3	punct	_	_
      5	we	we	PRON	_	_	6	nsubj	_	_
      6	stay	stay	VERB	_	_	0	root	_	_
      7	at	at	ADP	_	_	8	case	_	_
      8	home	home	NOUN	_	_	6	obl	_	_
      9	.	.	PUNCT	_	_	6	punct	_	_

      # text = We computed the result of the result of the query.
      1	We	we	PRON	_	_	2	nsubj	_	_
      2	computed	compute	VERB	_	_	0	root	_	_
      3	the	the	DET	_	_	4	det	_	_
      4	result	result	NOUN	_	_	2	obj	_	_
      5	of	of	ADP	_	_	7	case	_	_
      6	the	the	DET	_	_	7	det	_	_
      7	result	result	NOUN	_	_	4	nmod	_	_
      8	of	of	ADP	_	_	10	case	_	_
      9	the	the	DET	_	_	10	det	_	_
      10	query	query	NOUN	_	_	7	nmod	_	_
      11	.	.	PUNCT	_	_	2	punct	_	_

      # text = We printed the size of the result of the result of it.
      1	We	we	PRON	_	_	2	nsubj	_	_
      2	printed	print	VERB	_	_	0	root	_	_
      3	the	the	DET	_	_	4	det	_	_
      4	size	size	NOUN	_	_	2	obj	_	_
      5	of	of	ADP	_	_	7	case	_	_
      6	the	the	DET	_	_	7	det	_	_
      7	result	result	NOUN	_	_	4	nmod	_	_
      8	of	of	ADP	_	_	10	case	_	_
      9	the	the	DET	_	_	10	det	_	_
      10	result	result	NOUN	_	_	7	nmod	_	_
      11	of	of	ADP	_	_	12	case	_	_
      12	it	it	PRON	_	_	10	nmod	_	_
      13	.	.	PUNCT	_	_	2	punct	_	_
      """));
  }

  @Test
  void commas() {
    // "right" is 21-26 and "we" is 28-30, so the span runs across the comma to the second clause's
    // subject. The suggestion swaps the comma for a semicolon.
    assertEquals(List.of("Punctuation.COMMA_SPLICING 21-30 => I think that you are right; we should leave now."), check("""
      # text = I think that you are right, we should leave now.
      1	I	I	PRON	_	_	2	nsubj	_	_
      2	think	think	VERB	_	_	0	root	_	_
      3	that	that	SCONJ	_	_	6	mark	_	_
      4	you	you	PRON	_	_	6	nsubj	_	_
      5	are	be	AUX	_	_	6	cop	_	_
      6	right	right	ADJ	_	_	2	ccomp	_	_
      7	,	,	PUNCT	_	_	10	punct	_	_
      8	we	we	PRON	_	_	10	nsubj	_	_
      9	should	should	AUX	_	_	10	aux	_	_
      10	leave	leave	VERB	_	_	2	parataxis	_	_
      11	now	now	ADV	_	_	10	advmod	_	_
      12	.	.	PUNCT	_	_	2	punct	_	_
      """));
  }

  @Test
  void quotes() {
    // The semicolon is at 20 and the closing quote at 21, so span 20-22 is exactly those two
    // characters. The suggestion moves the semicolon outside the quote.
    assertEquals(List.of("Punctuation.QUOTE_PUNCTUATION 20-22 => He called it \"a mess\"; we agreed."), check("""
      # text = He called it "a mess;" we agreed.
      1	He	he	PRON	_	_	2	nsubj	_	_
      2	called	call	VERB	_	_	0	root	_	_
      3	it	it	PRON	_	_	2	obj	_	_
      4	"	"	PUNCT	_	_	6	punct	_	_
      5	a	a	DET	_	_	6	det	_	_
      6	mess	mess	NOUN	_	_	2	xcomp	_	_
      7	;	;	PUNCT	_	_	10	punct	_	_
      8	"	"	PUNCT	_	_	6	punct	_	_
      9	we	we	PRON	_	_	10	nsubj	_	_
      10	agreed	agree	VERB	_	_	2	parataxis	_	_
      11	.	.	PUNCT	_	_	2	punct	_	_
      """));
  }

  @Test
  void hyphenVsDash() {
    // "late" starts at 7 and "we" ends at 16. The suggestion replaces the hyphen together with
    // both of its spaces by an em dash.
    assertEquals(List.of("Typography.HYPHEN_TO_DASH 7-16 => It was late—we left."), check("""
      # text = It was late - we left.
      1	It	it	PRON	_	_	3	nsubj	_	_
      2	was	be	AUX	_	_	3	cop	_	_
      3	late	late	ADJ	_	_	0	root	_	_
      4	-	-	PUNCT	_	_	6	punct	_	_
      5	we	we	PRON	_	_	6	nsubj	_	_
      6	left	leave	VERB	_	_	3	parataxis	_	_
      7	.	.	PUNCT	_	_	3	punct	_	_
      """));
  }

  @Test
  void spelling() {
    // "deja" (27-31) heads "vu" (32-34) through flat, and the span covers both tokens.
    assertEquals(List.of("Spelling.MISSING_DIACRITIC 27-34 => I had a strange feeling of déjà vu."), check("""
      # text = I had a strange feeling of deja vu.
      1	I	I	PRON	_	_	2	nsubj	_	_
      2	had	have	VERB	_	_	0	root	_	_
      3	a	a	DET	_	_	5	det	_	_
      4	strange	strange	ADJ	_	_	5	amod	_	_
      5	feeling	feeling	NOUN	_	_	2	obj	_	_
      6	of	of	ADP	_	_	7	case	_	_
      7	deja	deja	NOUN	_	_	5	nmod	_	_
      8	vu	vu	NOUN	_	_	7	flat	_	_
      9	.	.	PUNCT	_	_	2	punct	_	_
      """));
  }

  /** A coordinated subject is plural; a relativizer takes its host's number. */
  @Test
  void agreement() {
    // Span 18-35 runs from "or" to "are", and the fix follows the nearer conjunct "brother". The
    // second sentence starts at 44, so 48-70 is "cat" through "sleeps". The third starts at 77, so
    // 88-104 runs from "books" over "that" to "sells".
    assertEquals(List.of(
      "Grammar.OR_AGREEMENT 18-35 => Either my sisters or my brother is coming. The cat and the dog sleeps here. I read the books that sells well.",
      "Grammar.SUBJECT_VERB_AGREEMENT 48-70 => Either my sisters or my brother are coming. The cat and the dog sleep here. I read the books that sells well.",
      "Grammar.SUBJECT_VERB_AGREEMENT 88-104 => Either my sisters or my brother are coming. The cat and the dog sleeps here. I read the books that sell well."
    ), check("""
      # text = Either my sisters or my brother are coming.
      1	Either	either	CCONJ	_	_	3	cc:preconj	_	_
      2	my	my	PRON	_	_	3	nmod:poss	_	_
      3	sisters	sister	NOUN	_	_	8	nsubj	_	_
      4	or	or	CCONJ	_	_	6	cc	_	_
      5	my	my	PRON	_	_	6	nmod:poss	_	_
      6	brother	brother	NOUN	_	_	3	conj	_	_
      7	are	be	AUX	_	_	8	aux	_	_
      8	coming	come	VERB	_	_	0	root	_	_
      9	.	.	PUNCT	_	_	8	punct	_	_

      # text = The cat and the dog sleeps here.
      1	The	_	_	_	_	2	det	_	_
      2	cat	_	_	_	_	6	nsubj	_	_
      3	and	_	_	_	_	5	cc	_	_
      4	the	_	_	_	_	5	det	_	_
      5	dog	_	_	_	_	2	conj	_	_
      6	sleeps	_	_	_	_	0	root	_	_
      7	here	_	_	_	_	6	advmod	_	_
      8	.	_	_	_	_	6	punct	_	_

      # text = I read the books that sells well.
      1	I	_	_	_	_	2	nsubj	_	_
      2	read	_	_	_	_	0	root	_	_
      3	the	_	_	_	_	4	det	_	_
      4	books	_	_	_	_	2	obj	_	_
      5	that	_	_	_	_	6	nsubj	_	_
      6	sells	_	_	_	_	4	acl:relcl	_	_
      7	well	_	_	_	_	6	advmod	_	_
      8	.	_	_	_	_	2	punct	_	_
      """));
  }

  @Test
  void prepositions() {
    // The first span, 7-12, is "worry", although the suggestion replaces "for" with "about". The
    // misspelt "fpr" at 37-40 is reported by the same rule, in a sentence that has no tags.
    assertEquals(List.of(
      "Grammar.PREPOSITION_ISSUES 7-12 => Do not worry about your exam. I waited fpr the bus.",
      "Grammar.PREPOSITION_ISSUES 37-40 => Do not worry for your exam. I waited for the bus."
    ), check("""
      # text = Do not worry for your exam.
      1	Do	do	AUX	_	_	3	aux	_	_
      2	not	not	PART	_	_	3	advmod	_	_
      3	worry	worry	VERB	_	_	0	root	_	_
      4	for	for	ADP	_	_	6	case	_	_
      5	your	your	PRON	_	_	6	nmod:poss	_	_
      6	exam	exam	NOUN	_	_	3	obl	_	_
      7	.	.	PUNCT	_	_	3	punct	_	_

      # text = I waited fpr the bus.
      1	I	_	_	_	_	2	nsubj	_	_
      2	waited	_	_	_	_	0	root	_	_
      3	fpr	_	_	_	_	5	case	_	_
      4	the	_	_	_	_	5	det	_	_
      5	bus	_	_	_	_	2	obl	_	_
      6	.	_	_	_	_	2	punct	_	_
      """));
  }

  @Test
  void wordOrder() {
    // Span 7-20 is "very much tea", and the suggestion moves the object before the adverbs.
    assertEquals(List.of("Grammar.ADVERB_WORD_ORDER 7-20 => I like tea very much."), check("""
      # text = I like very much tea.
      1	I	I	PRON	_	_	2	nsubj	_	_
      2	like	like	VERB	_	_	0	root	_	_
      3	very	very	ADV	_	_	4	advmod	_	_
      4	much	much	ADV	_	_	2	advmod	_	_
      5	tea	tea	NOUN	_	_	2	obj	_	_
      6	.	.	PUNCT	_	_	2	punct	_	_
      """));
  }

  @Test
  void wordiness() {
    // "of" hangs from "inside" as fixed. Span 14-23 is "inside of", and only "inside" is kept.
    assertEquals(List.of("Style.REDUNDANT_OF 14-23 => His office is inside that building."), check("""
      # text = His office is inside of that building.
      1	His	his	PRON	_	_	2	nmod:poss	_	_
      2	office	office	NOUN	_	_	7	nsubj	_	_
      3	is	be	AUX	_	_	7	cop	_	_
      4	inside	inside	ADP	_	_	7	case	_	_
      5	of	of	ADP	_	_	4	fixed	_	_
      6	that	that	DET	_	_	7	det	_	_
      7	building	building	NOUN	_	_	0	root	_	_
      8	.	.	PUNCT	_	_	7	punct	_	_
      """));
  }

  @Test
  void doubleNegation() {
    // "did" (2-5) and "n't" (5-8) touch with no space between them. Span 2-20 reaches "nobody",
    // and the fix drops both tokens and puts "meet" into the past tense.
    assertEquals(List.of("Style.DOUBLE_NEGATION 2-20 => I met nobody."), check("""
      # text = I didn't meet nobody.
      1	I	I	PRON	_	_	4	nsubj	_	_
      2	did	do	AUX	_	_	4	aux	_	_
      3	n't	not	PART	_	_	4	advmod	_	_
      4	meet	meet	VERB	_	_	0	root	_	_
      5	nobody	nobody	PRON	_	_	4	obj	_	_
      6	.	.	PUNCT	_	_	4	punct	_	_
      """));
  }

  @Test
  void sentenceWithoutParse() {
    // Only the # text line is given, with no tokens, yet the doubled "the the" at 19-26 is still
    // found.
    assertEquals(List.of("Grammar.WORD_REPETITION 19-26 => We went home after the party."),
                 check("# text = We went home after the the party."));
  }

}
