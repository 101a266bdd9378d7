package ai.grazie.rules.en;

import ai.grazie.rules.example.Check;
import ai.grazie.rules.example.Conllu;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

import java.util.List;

import one.util.streamex.StreamEx;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** English tree support and the en helpers many rules rest on, on hand-parsed sentences. */
class EnglishTreeSupportTest {
  private static final EnglishTreeSupport support = Check.englishSupport();

  /** Predicates for the finite-verb and negation tests */
  private static final List<Tree> predicates = parse("""
    # text = He has not been working.
    1	He	_	_	_	_	5	nsubj	_	_
    2	has	_	_	_	_	5	aux	_	_
    3	not	_	_	_	_	5	advmod	_	_
    4	been	_	_	_	_	5	aux	_	_
    5	working	_	_	_	_	0	root	_	_
    6	.	_	_	_	_	5	punct	_	_

    # text = She isn't happy.
    1	She	_	_	_	_	4	nsubj	_	_
    2	is	_	_	_	_	4	cop	_	_
    3	n't	_	_	_	_	4	advmod	_	_
    4	happy	_	_	_	_	0	root	_	_
    5	.	_	_	_	_	4	punct	_	_

    # text = The dog never barks.
    1	The	_	_	_	_	2	det	_	_
    2	dog	_	_	_	_	4	nsubj	_	_
    3	never	_	_	_	_	4	advmod	_	_
    4	barks	_	_	_	_	0	root	_	_
    5	.	_	_	_	_	4	punct	_	_

    # text = The dogs just bark.
    1	The	_	_	_	_	2	det	_	_
    2	dogs	_	_	_	_	4	nsubj	_	_
    3	just	_	_	_	_	4	advmod	_	_
    4	bark	_	_	_	_	0	root	_	_
    5	.	_	_	_	_	4	punct	_	_
    """);

  private static List<Tree> parse(String conllu) {
    return StreamEx.of(Conllu.parse(conllu)).map(s -> support.buildTree(s.tree(), s.ner())).toList();
  }

  /** The first node of the tree with this form */
  private static Node node(Tree tree, String form) {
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

  @Test
  void finiteVerb() {
    Node working = node(predicates.get(0), "working");
    assertSame(node(predicates.get(0), "has"), EnglishTreePatterns.findFiniteVerb(working));
    assertEquals(List.of("has", "been"), EnglishTreePatterns.copAuxDependents(working).map(Node::form).toList());
    assertSame(node(predicates.get(1), "is"), EnglishTreePatterns.findFiniteVerb(node(predicates.get(1), "happy")));
    Node barks = node(predicates.get(2), "barks");
    assertSame(barks, EnglishTreePatterns.findFiniteVerb(barks));
    assertEquals(Number.singular, Number.verbNumber(EnglishTreePatterns.findFiniteVerb(working)));
  }

  @Test
  void negation() {
    assertNegatedBy("not", node(predicates.get(0), "working"));
    assertNegatedBy("n't", node(predicates.get(1), "happy"));
    assertNegatedBy("never", node(predicates.get(2), "barks"));
    assertFalse(EnglishTreePatterns.negated.matches(node(predicates.get(3), "bark")));
    assertTrue(EnglishTreePatterns.negation.matches(node(predicates.get(1), "n't")));
    assertFalse(EnglishTreePatterns.negation.matches(node(predicates.get(2), "never")));
  }

  private static void assertNegatedBy(String negation, Node predicate) {
    NodeMatch match = EnglishTreePatterns.negated.match(predicate);
    assertNotNull(match, predicate.form());
    assertEquals(negation, match.getMarkedNode("Negation").form());
  }

  @Test
  void subjectNumber() {
    List<Tree> trees = parse("""
      # text = The cat and the dog sleep here.
      1	The	_	_	_	_	2	det	_	_
      2	cat	_	_	_	_	6	nsubj	_	_
      3	and	_	_	_	_	5	cc	_	_
      4	the	_	_	_	_	5	det	_	_
      5	dog	_	_	_	_	2	conj	_	_
      6	sleep	_	_	_	_	0	root	_	_
      7	here	_	_	_	_	6	advmod	_	_
      8	.	_	_	_	_	6	punct	_	_

      # text = I read the books that sell well.
      1	I	_	_	_	_	2	nsubj	_	_
      2	read	_	_	_	_	0	root	_	_
      3	the	_	_	_	_	4	det	_	_
      4	books	_	_	_	_	2	obj	_	_
      5	that	_	_	_	_	6	nsubj	_	_
      6	sell	_	_	_	_	4	acl:relcl	_	_
      7	well	_	_	_	_	6	advmod	_	_
      8	.	_	_	_	_	2	punct	_	_

      # text = The sheep graze here.
      1	The	_	_	_	_	2	det	_	_
      2	sheep	_	_	_	_	3	nsubj	_	_
      3	graze	_	_	_	_	0	root	_	_
      4	here	_	_	_	_	3	advmod	_	_
      5	.	_	_	_	_	3	punct	_	_
      """);
    assertEquals(Number.singular, numberOf(node(predicates.get(2), "dog")));
    assertEquals(Number.plural, numberOf(node(predicates.get(3), "dogs")));
    assertEquals(Number.singular, numberOf(node(predicates.get(0), "He")));
    assertEquals(Number.plural, numberOf(node(trees.get(0), "cat")));
    assertEquals(Number.plural, numberOf(node(trees.get(1), "that")), "a relativizer takes its host's number");
    assertEquals(Number.ambiguous, numberOf(node(trees.get(2), "sheep")));
  }

  private static Number numberOf(Node subject) {
    return SubjectVerbAgreement.subjectNumber(subject, subject.head());
  }

  @Test
  void animacy() {
    Tree tree = parse("""
      # text = Tom told my teacher that a dog ate the table and it.
      1	Tom	_	_	_	_	2	nsubj	_	NER=PERSON
      2	told	_	_	_	_	0	root	_	_
      3	my	_	_	_	_	4	nmod:poss	_	_
      4	teacher	_	_	_	_	2	iobj	_	_
      5	that	_	_	_	_	9	mark	_	_
      6	a	_	_	_	_	7	det	_	_
      7	dog	_	_	_	_	8	nsubj	_	_
      8	ate	_	_	_	_	2	ccomp	_	_
      9	the	_	_	_	_	10	det	_	_
      10	table	_	_	_	_	8	obj	_	_
      11	and	_	_	_	_	12	cc	_	_
      12	it	_	_	_	_	10	conj	_	_
      13	.	_	_	_	_	2	punct	_	_
      """).getFirst();
    assertEquals(Semantics.Animacy.humanLike, Semantics.animacy(node(tree, "Tom")));
    assertEquals(Semantics.Animacy.humanLike, Semantics.animacy(node(tree, "teacher")));
    assertEquals(Semantics.Animacy.animal, Semantics.animacy(node(tree, "dog")));
    assertEquals(Semantics.Animacy.inanimate, Semantics.animacy(node(tree, "table")));
    assertEquals(Semantics.Animacy.inanimate, Semantics.animacy(node(tree, "it")));
    assertTrue(Semantics.animacies(node(tree, "ate")).isEmpty());
  }
}
