package ai.grazie.rules.en;

import ai.grazie.rules.tree.CrazyParseDetector;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;

/** Typical misparses of the English parser: the nodes whose relation to their head is most likely wrong. */
@NullMarked
final class EnglishCrazyParseDetector extends CrazyParseDetector {
  /**
   * There is a single shared instance; the private constructor prevents others.
   */
  static final EnglishCrazyParseDetector INSTANCE = new EnglishCrazyParseDetector();

  /** An auxiliary or copula with dependents of its own, which auxiliaries don't have: the parse around it is off */
  static final NodePattern auxWithDependent = N.withHeadRelation("cop|aux(:pass)?")
    .withDependent(".*", N.noHeadRelation("fixed|goeswith|punct"));

  /**
   * A clause is finite if its head is a past, present or modal form with no auxiliary, or if its
   * auxiliary or copula is such a form.
   */
  private static final NodePattern finite = N.andOr(
    N.pos("VB[DZP]|MD").noDependents("aux(:pass)?|cop"),
    N.withDependent("aux(:pass)?|cop", N.pos("VB[DZP]|MD")));

  /** A finite clause with its own subject and no subordinator, parsed as the subject of a passive: "I think, was said" */
  static final NodePattern finiteClauseMisparsedAsCsubjPass = N.withHeadRelation("csubj:pass")
    .and(finite)
    .withDependent("nsubj(:pass)?")
    .noDependents("mark")
    .noDependents(".*", N.pos("W.*"))
    .trace("finite clause misparsed as csubj:pass");

  /** A relative clause with neither a verb nor an auxiliary or copula: not a clause at all */
  static final NodePattern nonClauseRelcl = N.withHeadRelation("acl:relcl").noPos("V.*|MD").noDependents("cop|aux(:pass)?");

  /** A subject with a preposition before it, i.e. an oblique misparsed as the subject: "in this case is" */
  static final NodePattern nsubjWithCase = N.withHeadRelation("nsubj(:pass)?")
    .withDependent("case", N.beforeHead().noPos("POS").noForm("['’`‘]s?"))
    .trace("nsubj with case");

  private EnglishCrazyParseDetector() {}

  @Override
  protected List<NodePattern> crazyRelations() {
    // A node matching any one of these four patterns counts as a likely misparse; a new list is
    // built on each call.
    return List.of(auxWithDependent, finiteClauseMisparsedAsCsubjPass, nonClauseRelcl, nsubjWithCase);
  }
}
