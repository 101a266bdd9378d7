package ai.grazie.rules.de;

import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Parameter;

import org.jspecify.annotations.NullMarked;

/** The settings of a German text that the rules depend on; a caller sets them with {@code Tree.withParameters}. */
@NullMarked
public final class GermanParameters {
  /** The regional variant of the text: "DE", "AT" or "CH"; "" when unknown. */
  public static final Parameter VARIANT = new Parameter("de.variant");

  /** Trees of German or Austrian text, whose quotes are the pairs „“ ‚‘ »« ›‹; unknown variants don't count. */
  static final NodePattern deAtGerman = VARIANT.withValue("DE|AT");

  /**
   * This class holds only constants, and the private constructor keeps it from being instantiated.
   */
  private GermanParameters() {}
}
