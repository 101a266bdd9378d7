package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Parameter;
import ai.grazie.rules.tree.TreeCache;

import org.jspecify.annotations.NullMarked;

/** The settings of an English text that the rules depend on; a caller sets them with {@code Tree.withParameters}. */
@NullMarked
public final class EnglishParameters {
  /** The regional variant of the text: "US", "GB", "CA", "AU"...; "" when unknown. */
  public static final Parameter VARIANT = new Parameter("en.variant");

  /** How dashes separate phrases: "emDashNoSpace" (a—b), "emDashSpaced" (a — b) or "enDash" (a – b); "" when unknown. */
  public static final Parameter DASH_STYLE = new Parameter("en.dashStyle");

  /** Which of contracted ("doesn’t") and full ("does not") forms the sentence uses already. */
  private record ContractionUse(boolean contracted, boolean full) {}

  /**
   * A bare "’s" counts only as a copula or auxiliary ("it’s"), not as a possessive ("John’s").
   */
  private static final NodePattern contraction = NodePattern.or(
    NodePattern.N.form("n['’`‘]t|['’`‘](re|ve|ll|d|m)"),
    NodePattern.N.form("['’`‘]s").withHeadRelation("cop|aux(:pass)?"));
  /**
   * "not" counts as spelled out only right after an uncontracted modal or a form of be, do or
   * have, as in "does not". It does not count after a contraction such as "’ll".
   */
  private static final NodePattern fullNegation = NodePattern.or(
    NodePattern.N.form("cannot"),
    NodePattern.N.form("not").directlyAfter(NodePattern.N.noForm("['’`‘].*").andOr(NodePattern.N.pos("MD"), NodePattern.N.lemma("be|do|have"))));

  /**
   * Both flags scan every node of the tree, and the result is computed once per tree under this
   * key.
   */
  private static final TreeCache<ContractionUse> contractionUse = new TreeCache<>("en.contractionUse", tree ->
    new ContractionUse(tree.nodes().stream().anyMatch(contraction::matches), tree.nodes().stream().anyMatch(fullNegation::matches)));

  private static ContractionUse use(Node node) {
    // Every node of a tree sees the same cached flags, so the decision holds for the whole
    // sentence.
    return node.tree().getCached(contractionUse);
  }

  /** Contracted forms may be suggested in this node's sentence: unless it spells out negations and contracts nothing. */
  static final NodePattern suggestContractedForms = NodePattern.custom(n -> use(n).contracted() || !use(n).full());

  /** Full forms may be suggested in this node's sentence: unless it contracts and spells nothing out; both may hold. */
  static final NodePattern suggestFullForms = NodePattern.custom(n -> use(n).full() || !use(n).contracted());

  /**
   * This class holds only constants and patterns, and is never instantiated.
   */
  private EnglishParameters() {}
}
