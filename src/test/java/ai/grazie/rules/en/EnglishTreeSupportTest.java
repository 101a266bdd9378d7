package ai.grazie.rules.en;

import ai.grazie.rules.example.Check;
import ai.grazie.rules.example.Conllu;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

import java.util.List;

import one.util.streamex.StreamEx;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** English tree support's disambiguation, on hand-parsed sentences. */
class EnglishTreeSupportTest {
  private static final EnglishTreeSupport support = Check.englishSupport();

  private static List<Tree> parse(String conllu) {
    // Each sentence's dependency tree and its named-entity labels go to the support, which builds
    // the tree the rules see.
    return StreamEx.of(Conllu.parse(conllu)).map(s -> support.buildTree(s.tree(), s.ner())).toList();
  }

  /** The first node of the tree with this form */
  private static Node node(Tree tree, String form) {
    // Fails the test if no node has the form. With a repeated form, such as the two "'s", only the
    // first is returned.
    return StreamEx.of(tree.nodes()).findFirst(n -> n.form().equals(form)).orElseThrow();
  }

  @Test
  void treeDecidesNounOrVerb() {
    List<Tree> trees = parse("""
      # text = Cats watch birds.
      1	Cats	_	_	_	_	2	nsubj	_	_
      2	watch	_	_	_	_	0	root	_	_
      3	birds	_	_	_	_	2	obj	_	_
      4	.	_	_	_	_	2	punct	_	_

      # text = He's Tom's friend.
      1	He	_	_	_	_	5	nsubj	_	_
      2	's	_	_	_	_	5	cop	_	_
      3	Tom	_	_	_	_	5	nmod:poss	_	NER=PERSON
      4	's	_	_	_	_	3	case	_	_
      5	friend	_	_	_	_	0	root	_	_
      6	.	_	_	_	_	5	punct	_	_
      """);
    Tree cats = trees.getFirst();
    // a verb with a subject and an object loses its noun reading; its subject and object lose their verb readings
    assertEquals(List.of("VB", "VBP"), node(cats, "watch").posReadings());
    assertEquals(List.of("NNS"), node(cats, "Cats").posReadings());
    assertEquals(List.of("NNS"), node(cats, "birds").posReadings());
    // the removed reading stays visible to potentialPos
    assertTrue(NodePattern.N.potentialPos("NN").matches(node(cats, "watch")));
    // a possessor makes a noun
    assertEquals(List.of("NN"), node(trees.get(1), "friend").posReadings());
  }
}
