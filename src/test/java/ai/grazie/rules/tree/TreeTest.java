/*
 * Builds English trees with the shared support, once from a parsed CoNLL-U sentence and once from
 * raw text with no parse. It prints every node with its offset, form, relation, head, token
 * readings and named-entity label, so any change in tree building shows up as a changed line.
 */
package ai.grazie.rules.tree;

import ai.grazie.rules.example.Check;
import ai.grazie.rules.example.Conllu;

import java.util.List;

import one.util.streamex.StreamEx;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TreeTest {
  private static final TreeSupport support = Check.englishSupport();

  /** Each node as "offset form relation head [readings] named-entity-label". */
  private static List<String> describe(Tree tree) {
    // The root has no head and is shown as "-". A node without a named-entity label prints "null"
    // through string concatenation.
    return StreamEx.of(tree.nodes())
      .map(n -> n.startOffset() + " " + n.form() + " " + n.headRelation() + " " + (n.head() == null ? "-" : n.head().form()) +
                " " + n.tokenReadings() + " " + n.nerLabel())
      .toList();
  }

  @Test
  void parsedSentence() {
    Conllu.Sentence s = Conllu.parse("""
      # text = Tom feeds the cat.
      1	Tom	_	_	_	_	2	nsubj	_	NER=PER
      2	feeds	_	_	_	_	0	root	_	_
      3	the	_	_	_	_	4	det	_	_
      4	cat	_	_	_	_	2	obj	_	_
      5	.	_	_	_	_	2	punct	_	_
      """).getFirst();
    // The support supplies the readings even though the lemma and tag columns are _. "Tom" keeps
    // three readings, while "feeds" keeps only feed/VBZ, and NER=PER becomes the label PER.
    assertEquals(List.of(
      "0 Tom nsubj feeds [Tom/NNP, tom/JJ, tom/NN] PER",
      "4 feeds root - [feed/VBZ] null",
      "10 the det cat [the/DT] null",
      "14 cat obj feeds [cat/NN] null",
      "17 . punct feeds [./., ./PCT] null"
    ), describe(support.buildTree(s.tree(), s.ner())));
  }

  @Test
  void flatTree() {
    Tree tree = Tree.createFlatTree(support, "- Well, it's well-known.");
    assertTrue(tree.isFlat());
    // With no parse, "Well", the first word after the leading hyphen, becomes the root. Other
    // words hang from it as flat_dep and punctuation as punct. "it's" splits into two tokens and
    // "well-known" into three, and the hyphens carry no readings.
    assertEquals(List.of(
      "0 - punct Well [] null",
      "2 Well root - [well/JJ, well/NN, well/RB, well/UH, well/VB, well/VBP] null",
      "6 , punct Well [,/,, ,/PCT] null",
      "8 it flat_dep Well [it/PRP, it/PRP_O3SN, it/PRP_S3SN] null",
      "10 's flat_dep Well [be/VBZ] null",
      "13 well flat_dep Well [well/JJ, well/NN, well/RB, well/UH, well/VB, well/VBP] null",
      "17 - punct Well [] null",
      "18 known flat_dep Well [known/NN, know/VBN] null",
      "23 . punct Well [./., ./PCT] null"
    ), describe(tree));
  }
}
