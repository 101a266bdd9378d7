/*
 * Supplies the Ukrainian patterns that the CrazyParseDetector base reads through crazyRelations().
 * Each pattern describes an implausible attachment from the dependent's side and carries a trace
 * label naming what it found.
 */
package ai.grazie.rules.uk;

import ai.grazie.rules.tree.CrazyParseDetector;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;

/** Attachments a Ukrainian parse can't mean: they show that the parser lost its way in the sentence. */
@NullMarked
final class UkrainianCrazyParseDetector extends CrazyParseDetector {
  /**
   * The constructor is private, so this shared instance is the only one.
   */
  static final UkrainianCrazyParseDetector INSTANCE = new UkrainianCrazyParseDetector();

  /**
   * The second pattern exempts the listed forms from the preposition-after-its-noun check. The
   * third pattern matches a noun or adjective subject whose tags all carry one of the three listed
   * cases.
   */
  private static final List<NodePattern> crazyRelations = List.of(
    N.withHead(PUNCT).noHeadRelation("punct").trace("a word attached to punctuation"),
    N.withHeadRelation("case").afterHead().noForm("тому|назад|заради|назустріч|навпроти|включно").trace("a preposition after its noun"),
    N.withHeadRelation("nsubj(:pass)?").onlyPos("(noun|adj).*:v_(dav|oru|mis).*").trace("a subject in an oblique case"),
    N.withHeadRelation("obj").withHead(N.onlyPos("noun.*")).trace("an object of a noun"));

  private UkrainianCrazyParseDetector() {}

  @Override
  protected List<NodePattern> crazyRelations() {
    return crazyRelations;
  }
}
