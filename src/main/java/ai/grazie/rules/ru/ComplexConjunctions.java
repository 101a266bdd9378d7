package ai.grazie.rules.ru;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Compound subordinating conjunctions («потому что», «для того чтобы»), whose parts may be split by a comma before the
 * last word: «потому, что». The split is optional, except that a conjunction negated by «не» is split, and a
 * conjunction opening the sentence (its clause before the main one) isn't.
 */
@NullMarked
class ComplexConjunctions {
  static final String[] nesmotryaNaToChto = {"несмотря", "на", "то", "что"};

  /** The word regexes of each conjunction, in order. */
  private static final List<String[]> conjunctions = List.of(
    new String[]{"потому", "что"}, new String[]{"оттого", "что"}, new String[]{"так", "что"},
    new String[]{"для", "того", "чтобы"}, new String[]{"с", "тем", "чтобы"}, new String[]{"вместо", "того", "чтобы"},
    new String[]{"после", "того", "как"}, new String[]{"перед", "тем", "как"}, new String[]{"до", "того", "как"},
    new String[]{"в", "то", "время", "как"}, new String[]{"благодаря", "тому", "что"}, new String[]{"ввиду", "того", "что"},
    new String[]{"вследствие", "того", "что"}, nesmotryaNaToChto);

  static StreamEx<String[]> allComplexConjunctions() {
    return StreamEx.of(conjunctions);
  }

  /** The comma inside the conjunction, before its last word: the «,» of «потому, что». */
  static NodePattern withComma(String[] words) {
    // Puts a comma before the last word and anchors the pattern on that comma. For example,
    // {"для", "того", "чтобы"} becomes {"для", "того", ",", "чтобы"} with the anchor at index 2,
    // so the first word is always at offset -(words.length - 1).
    String[] withComma = StreamEx.of(words).limit(words.length - 1).append(",", words[words.length - 1]).toArray(String[]::new);
    return N.inFormSequence(words.length - 1, withComma);
  }

  /** Excessive or missing commas inside compound conjunctions, and a comma after one. */
  static NodePattern pattern() {
    return or(allComplexConjunctions().flatMap(words -> {
      // This is the index of the last word. The whole conjunction is anchored there, so its first
      // word sits at offset -last and is marked as the start of the report.
      int last = words.length - 1;
      NodePattern whole = N.inFormSequence(last, words).withNeighbor(-last, N.markAs("ConjStart")).reportRangeTo("ConjStart");
      // There are three checks. A comma inside a sentence-opening conjunction is removed. A
      // conjunction right after «не» gets a comma after the word before its last one. A comma
      // matching unmandatedComma right after a sentence-opening conjunction is removed.
      return StreamEx.of(
        withComma(words).withNeighbor(-last, CommonPatterns.firstWord.markAs("ConjStart")).withNeighbor(1, N.reportRangeTo("ConjStart"))
          .correct(NodeCorrector.replace(""))
          .message(PunctuationRules.EXCESSIVE_INSIDE_COMPLEX_CONJ_COMMA),
        whole.withNeighbor(-last, N.directlyAfter(N.form("не")))
          .correct(NodeCorrector.insertAfter(NodePointer.neighbor(-1), ","))
          .message(PunctuationRules.MISSING_COMPLEX_CONJ_COMMA_NEGATION),
        whole.withNeighbor(-last, CommonPatterns.firstWord)
          .directlyBefore(PunctuationRules.unmandatedComma.includeIntoReport().correct(NodeCorrector.replace("")))
          .message(PunctuationRules.EXCESSIVE_AFTER_COMPLEX_CONJ_COMMA));
    }).toArray(NodePattern[]::new));
  }
}
