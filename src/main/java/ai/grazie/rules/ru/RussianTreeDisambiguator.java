package ai.grazie.rules.ru;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.Tree;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;

/**
 * Drops the readings of a word that its place in the parse rules out, when some reading fits it: a preposition
 * attached as «case» keeps only its PREP readings, a conjunction attached as «cc» or «mark» its CONJ ones, an adverbial
 * modifier its ADV or PARTICLE ones, a nominal after a preposition only the cases the preposition governs, and a verb
 * with a subject no imperative ones.
 */
@NullMarked
class RussianTreeDisambiguator {
  /**
   * Not final: each keepReadings call replaces the tree, so later checks see the readings already
   * dropped.
   */
  private Tree tree;

  RussianTreeDisambiguator(Tree tree) {
    this.tree = tree;
  }

  Tree disambiguateByTree() {
    for (int i = 0; i < tree.nodes().size(); i++) {
      // The node is fetched from the current tree on every round, because an earlier keepReadings
      // call may have replaced the tree.
      Node node = tree.nodes().get(i);
      if (node.hasHeadRelation("case")) keepReadings(i, pos -> pos.equals("PREP"));
      if (node.hasHeadRelation("cc|mark")) keepReadings(i, pos -> pos.equals("CONJ"));
      if (node.hasHeadRelation("advmod")) keepReadings(i, pos -> pos.matches("ADV|PARTICLE"));
      if (node.hasDependent("nsubj(:pass)?")) keepReadings(i, pos -> !pos.startsWith("VB:IMP"));
      Node prep = RussianTreePatterns.findOwnPreposition(node);
      Set<Case> cases = prep == null ? null : Case.getPrepositionCases(prep);
      // Readings that aren't nominal always stay. A nominal reading stays if any of its cases is
      // covered by a case the preposition governs.
      if (cases != null) keepReadings(i, pos -> !pos.matches("(NN|PNN|ADJ|PT|Num|Ord).*") || casesOf(pos).stream().anyMatch(c -> c.isCoveredBy(cases)));
    }
    return tree;
  }

  /** Removes the node's readings failing the test, unless none passes it. */
  private void keepReadings(int index, Predicate<String> fits) {
    Node node = tree.nodes().get(index);
    List<Tree.Reading> readings = node.tokenReadings();
    // A reading with a null POS never counts as a misfit, so it is always kept.
    List<Tree.Reading> misfits = StreamEx.of(readings).filter(r -> r.pos() != null && !fits.test(r.pos())).toList();
    // Nothing is removed when every reading fails, so a word never loses all its readings.
    if (!misfits.isEmpty() && misfits.size() < readings.size()) {
      tree = tree.withoutReadings(node, misfits);
    }
  }

  private static List<Case> casesOf(String pos) {
    // A case counts only as a whole tag segment: ":D" at the end of the tag or before another ":"
    // gives D, but a longer segment starting with D doesn't.
    return StreamEx.of(Case.values()).filter(c -> pos.matches(".*:" + c + "($|:.*)")).toList();
  }
}
