package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.Tree;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A correction that replaces a word by another lemma in the same grammatical form: "ведуть" with the lemma
 * "листуватися" gives "листуються". As a relative corrector it acts on the match anchor.
 */
@NullMarked
public final class ChangeLemma implements NodeCorrector.Relative {
  private final String toLemma;
  private final @Nullable String fromLemma;
  private final Function<String, String> transformPos;

  /**
   * Instances are immutable; from and transformPos return new ones, so a shared base can be
   * specialized freely.
   */
  private ChangeLemma(String toLemma, @Nullable String fromLemma, Function<String, String> transformPos) {
    this.toLemma = toLemma;
    this.fromLemma = fromLemma;
    this.transformPos = transformPos;
  }

  public static ChangeLemma to(String lemma) {
    return new ChangeLemma(lemma, null, pos -> pos);
  }

  /**
   * Derives the tag to synthesize from the tag of each reading of the word; the result may be a regex
   * (".*:pres:s:1") when the new lemma's tags differ in some part.
   */
  public ChangeLemma transformPos(Function<String, String> transform) {
    return new ChangeLemma(toLemma, fromLemma, transform);
  }

  /** Uses only the readings of the word that have this lemma. */
  public ChangeLemma from(String lemma) {
    return new ChangeLemma(toLemma, lemma, transformPos);
  }

  /** The forms of the new lemma matching the word's readings, without repetitions; possibly none. */
  public List<String> suggestions(Node node) {
    // Insertion order puts the first reading's forms first; a form that several readings give
    // appears once.
    Set<String> result = new LinkedHashSet<>();
    for (Tree.Reading reading : node.tokenReadings()) {
      String pos = reading.pos();
      // Readings without a tag cannot be synthesized and are skipped. With from set, readings of
      // other lemmas are skipped too.
      if (pos == null || fromLemma != null && !fromLemma.equals(reading.lemma())) continue;
      // synthesize gets the word's form, the reading's own tag and the derived tag.
      result.addAll(node.tree().treeSupport().synthesize(node.form(), toLemma, pos, transformPos.apply(pos)));
    }
    return List.copyOf(result);
  }

  /** The correction of that word: one suggestion per form. */
  public NodeCorrector corrector(Node node) {
    return NodeCorrector.replace(node, suggestions(node));
  }

  @Override
  public NodeCorrector resolve(NodeMatch match) {
    return corrector(match.anchor());
  }
}
