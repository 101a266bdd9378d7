package ai.grazie.rules.tree;

import java.util.regex.Pattern;

import org.jspecify.annotations.NullMarked;

/**
 * A setting of a text that rules may depend on, such as the language variant.
 * Its value for a tree comes from {@link Tree#parameterValues}; an unset parameter has the value "".
 */
@NullMarked
public final class Parameter {
  private final String id;

  public Parameter(String id) {
    this.id = id;
  }

  public String id() {
    return id;
  }

  /** The parameter's value for the tree, or "" if it's unset */
  public String getValue(Tree tree) {
    String value = tree.parameterValues.getValueId(this);
    // Unset reads as "", so a value regex can match the unset case, as in "|US".
    return value == null ? "" : value;
  }

  /** A pattern matching nodes of trees where this parameter's value matches {@code valueRegex} ("|US": unset or "US") */
  public NodePattern withValue(String valueRegex) {
    // Compiled once per pattern, not once per node, so an invalid regex throws here, when the
    // pattern is built.
    Pattern pattern = Pattern.compile(valueRegex);
    // matches() needs the whole value to match, so "US" doesn't match "USA".
    return NodePattern.custom(node -> pattern.matcher(getValue(node.tree())).matches());
  }

  /** An action offering to change this parameter of the tree's text from its current value to {@code newValue} */
  public Change changeTo(Tree tree, String newValue) {
    // The old value is read now, so the change records what the tree had when it was offered.
    return new Change(this, getValue(tree), newValue);
  }

  /** A suggested change of a parameter's value, attached to a match via {@code NodeMatch.withActions} */
  public record Change(Parameter parameter, String oldValue, String newValue) {}
}
