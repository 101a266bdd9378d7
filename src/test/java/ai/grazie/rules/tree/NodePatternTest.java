package ai.grazie.rules.tree;

import ai.grazie.rules.example.Check;
import ai.grazie.rules.example.Conllu;

import java.util.List;

import one.util.streamex.StreamEx;

import org.junit.jupiter.api.Test;

import static ai.grazie.rules.tree.NodePattern.N;
import static org.junit.jupiter.api.Assertions.assertEquals;

class NodePatternTest {
  private static final Tree tree = tree("""
    # text = I ate a apple and a unicorn.
    1	I	_	_	_	_	2	nsubj	_	_
    2	ate	_	_	_	_	0	root	_	_
    3	a	_	_	_	_	4	det	_	_
    4	apple	_	_	_	_	2	obj	_	_
    5	and	_	_	_	_	7	cc	_	_
    6	a	_	_	_	_	7	det	_	_
    7	unicorn	_	_	_	_	4	conj	_	_
    8	.	_	_	_	_	2	punct	_	_
    """);

  /**
   * Only the first sentence of the text is used.
   */
  private static Tree tree(String conllu) {
    Conllu.Sentence s = Conllu.parse(conllu).getFirst();
    return Check.englishSupport().buildTree(s.tree(), s.ner());
  }

  /** "anchor-index:marked-index" for each node where the pattern matches, with the node marked {@code mark} */
  private static List<String> matches(NodePattern pattern, String mark) {
    // match returns null where the pattern fails, so those nodes drop out.
    return StreamEx.of(tree.nodes()).mapToEntry(pattern::match).nonNullValues()
      .mapKeyValue((node, match) -> tree.nodes().indexOf(node) + ":" + tree.nodes().indexOf(match.getMarkedNode(mark)))
      .toList();
  }

  @Test
  void triesNextWayWhenTheRestFails() {
    // the first dependent of "unicorn" ("and") is marked, fails the neighbour test, and the next one ("a") is tried
    NodePattern pattern = N.withDependent(".*", N.markAs("dep")).withNeighbor(-1, N.alreadyMarkedAs("dep"));
    // Node indices are I 0, ate 1, a 2, apple 3, and 4, a 5, unicorn 6. For "ate" and "apple", the
    // first dependent is already the left neighbour.
    assertEquals(List.of("1:0", "3:2", "6:5"), matches(pattern, "dep"));
  }
}
