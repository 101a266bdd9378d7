package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * Removes the readings of a parsed sentence's tokens that its tree rules out, before any rule sees it:
 * a word with a determiner is no finite verb ("the man"), a word with an object or auxiliary is no noun ("they man
 * the boat"), a clitic "'s" is a verb as an auxiliary and a possessive as a case marker.
 * The readings it removes stay visible to {@code NodePattern.potentialPos}.
 */
@NullMarked
final class EnglishTreeDisambiguator {
  private final Tree tree;

  EnglishTreeDisambiguator(Tree tree) {
    this.tree = tree;
  }

  /**
   * Covers VB, VBD, VBP and VBZ; VBG and VBN are left alone.
   */
  private static final String FINITE_OR_BASE_VERB = "VB[DPZ]?";

  /** A nominal by its dependents or its relation: "the work", "my runs", "I like works" */
  private static final NodePattern nominal = N.noDependents("obj|iobj|compound:prt").andOr(
    N.withDependent("det.*|nmod:poss|amod|nummod|case"),
    N.withHeadRelation("nsubj(:pass)?|obj|iobj|nmod(:poss)?|compound").noDependents("mark"));

  /** A verb by its dependents: "they man the boat", "it will work", "to work" */
  private static final NodePattern verbal = N.noDependents("det.*|nmod:poss|amod|nummod|case|cop").andOr(
    N.withDependent("obj|iobj|aux(:pass)?|compound:prt|nsubj(:pass)?|expl"),
    N.withDependent("mark", N.form("to")));

  /**
   * Any apostrophe-like character followed by "s".
   */
  private static final NodePattern clitic = N.form("['’`‘]s");

  /** The tree with the readings contradicting it removed */
  Tree disambiguateByTree() {
    // Removals are collected for the whole tree first, so every decision is made on the parsed
    // tree as given and not on a tree with some readings already gone.
    Map<Integer, List<Tree.Reading>> toRemove = new LinkedHashMap<>();
    // Nodes in text order, so indices match across the rebuilt trees.
    List<Node> nodes = tree.nodes();
    for (int i = 0; i < nodes.size(); i++) {
      List<Tree.Reading> readings = excessReadings(nodes.get(i));
      // Only nodes that lose a reading are recorded.
      if (!readings.isEmpty()) toRemove.put(i, readings);
    }
    // Starts from the parsed tree; each removal replaces it.
    Tree result = tree;
    for (Map.Entry<Integer, List<Tree.Reading>> entry : toRemove.entrySet()) {
      // Each withoutReadings call yields a new tree, so the node is looked up again by index in
      // the current result.
      result = result.withoutReadings(result.nodes().get(entry.getKey()), entry.getValue());
    }
    return result;
  }

  /** The readings of the node its place in the tree rules out, unless that would leave none */
  private static List<Tree.Reading> excessReadings(Node node) {
    // Null means every reading stays.
    String wrongPos = null;
    if (clitic.matches(node)) {
      // "It's", "he's gone": an auxiliary or copula, so the possessive reading goes.
      if (node.hasHeadRelation("cop|aux(:pass)?")) wrongPos = "POS";
      else if (node.hasHeadRelation("case")) wrongPos = "V.*";
    } else if (node.hasPos("NN.*") && node.hasPos(FINITE_OR_BASE_VERB)) {
      if (nominal.matches(node)) wrongPos = FINITE_OR_BASE_VERB;
      else if (verbal.matches(node)) wrongPos = "NN.*";
    }
    // Nothing to remove.
    if (wrongPos == null) return List.of();
    // An effectively final copy for the lambda.
    String pos = wrongPos;
    List<Tree.Reading> excess = StreamEx.of(node.tokenReadings()).filter(r -> r.hasPos(pos)).toList();
    // A word never loses all its readings: if every reading has the wrong tag, nothing is removed.
    return excess.size() < node.tokenReadings().size() ? excess : List.of();
  }
}
