package ai.grazie.rules.uk;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.Tree;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Drops the readings of a word that its place in the parse rules out, when some reading fits it: a preposition
 * attached as «case» keeps its prep readings, a conjunction attached as «cc» or «mark» its conj ones, an adjectival
 * modifier its adj ones, a subject its nominative ones, a vocative its vocative ones, a nominal after a preposition the
 * cases the preposition governs, and a verb with a subject no imperative ones. LanguageTool's chunk readings
 * ({@code <insert>} etc.) are kept.
 */
@NullMarked
final class UkrainianTreeDisambiguator {
  /** The cases (tag parts v_…) that prepositions govern. */
  private static final Map<String, String> prepositionCases = Map.of(
    "у|в|на|о|об", "zna|mis",
    "з|із|зі", "rod|zna|oru",
    "до|від|для|без|біля|після|крім|серед|замість|коло|з-за|з-під|із-за|із-під", "rod",
    "про|через|крізь|поза", "zna",
    "під|над|перед|між", "zna|oru",
    "за", "zna|oru|rod",
    "по", "zna|mis|dav",
    "при", "mis");
  /**
   * The case filters touch only these POS. Readings of any other POS always pass.
   */
  private static final String NOMINAL = "(noun|adj|numr).*";

  /**
   * Each removal replaces the tree, so nodes are looked up by index in the current tree.
   */
  private Tree tree;

  UkrainianTreeDisambiguator(Tree tree) {
    this.tree = tree;
  }

  Tree disambiguateByTree() {
    for (int i = 0; i < tree.nodes().size(); i++) {
      // The node is fetched again from the current tree on every pass.
      Node node = tree.nodes().get(i);
      if (node.hasHeadRelation("case")) keepReadings(i, pos -> pos.startsWith("prep"));
      if (node.hasHeadRelation("cc|mark")) keepReadings(i, pos -> pos.startsWith("conj"));
      if (node.hasHeadRelation("amod")) keepReadings(i, pos -> pos.startsWith("adj"));
      // A subject governed by a numeral is left alone: the nominative filter is not applied to it.
      if (node.hasHeadRelation("nsubj(:pass)?") && !node.hasDependent("nummod:gov|det:numgov")) {
        keepReadings(i, pos -> !pos.matches(NOMINAL) || pos.contains(":v_naz"));
      }
      if (node.hasHeadRelation("vocative")) keepReadings(i, pos -> !pos.matches(NOMINAL) || pos.contains(":v_kly"));
      // A verb with its own subject loses its imperative readings.
      if (node.hasDependent("nsubj(:pass)?")) keepReadings(i, pos -> !pos.matches("verb.*:impr.*"));
      String cases = governedCases(node);
      // The cases become an alternation, e.g. "zna|mis" gives ".*:v_(zna|mis).*".
      if (cases != null) keepReadings(i, pos -> !pos.matches(NOMINAL) || pos.matches(".*:v_(" + cases + ").*"));
    }
    return tree;
  }

  /** The case tags ("zna|mis") the node's own preposition governs, or null if it has none or an unknown one. */
  private static @Nullable String governedCases(Node node) {
    // Only the first «case» dependent that stands before the node counts.
    Node prep = StreamEx.of(node.findDependents("case")).findFirst(p -> p.isBefore(node)).orElse(null);
    // Keys are regexes matched against the whole form. Map.of has no fixed order, so the keys must
    // not overlap.
    return prep == null ? null : EntryStream.of(prepositionCases).filterKeys(prep.lowForm()::matches).values().findFirst().orElse(null);
  }

  /** Removes the node's word readings failing the test, unless none passes it. */
  private void keepReadings(int index, Predicate<String> fits) {
    // Fetched again because an earlier call in the same pass may have replaced the tree.
    Node node = tree.nodes().get(index);
    // Readings without a POS and chunk readings whose POS starts with '<' are never tested or
    // removed.
    List<Tree.Reading> words = StreamEx.of(node.tokenReadings()).filter(r -> r.pos() != null && !r.pos().startsWith("<")).toList();
    List<Tree.Reading> misfits = StreamEx.of(words).remove(r -> fits.test(r.pos())).toList();
    // Nothing is removed if all readings fit or none do, so a word never loses all its readings.
    if (!misfits.isEmpty() && misfits.size() < words.size()) {
      tree = tree.withoutReadings(node, misfits);
    }
  }
}
