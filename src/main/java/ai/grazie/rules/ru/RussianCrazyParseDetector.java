/*
 * Supplies the Russian-specific attachment patterns to the shared CrazyParseDetector base, which
 * obtains them through the overridden crazyRelations().
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.tree.CrazyParseDetector;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;

/** Attachments a Russian parse can't mean: they show that the parser lost its way in the sentence. */
@NullMarked
class RussianCrazyParseDetector extends CrazyParseDetector {
  /**
   * Each pattern tests one node against its own head and relation; «спустя», «ради», «назад» and
   * «навстречу» are excluded because they normally follow their noun.
   */
  private static final List<NodePattern> crazyRelations = List.of(
    N.withHead(PUNCT).noHeadRelation("punct").trace("a word attached to punctuation"),
    N.withHeadRelation("case").afterHead().noForm("спустя|ради|назад|навстречу").trace("a preposition after its noun"),
    N.withHeadRelation("nsubj(:pass)?").onlyPos("(NN|PNN|ADJ).*:(D|T|P|2P)($|:.*)").trace("a subject in an oblique case"),
    N.withHeadRelation("obj").withHead(N.onlyPos("NN.*")).trace("an object of a noun"));

  /**
   * One shared instance is enough, since the only data is the static list.
   */
  static final RussianCrazyParseDetector INSTANCE = new RussianCrazyParseDetector();

  @Override
  protected List<NodePattern> crazyRelations() {
    return crazyRelations;
  }
}
