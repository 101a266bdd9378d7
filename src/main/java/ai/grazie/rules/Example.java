package ai.grazie.rules;

import java.util.List;

import org.jspecify.annotations.NullMarked;

/**
 * A sample text that a rule flags, with the texts its suggestions give, in suggestion order.
 * {@code <b>} marks the reported span (in a corrected text: what it became), {@code <i>} context.
 */
@NullMarked
public class Example {
  private final String text;
  private final List<String> corrected;

  public Example(String text, String... corrected) {
    this.text = text;
    // List.of copies the corrected texts and throws a NullPointerException on a null one.
    this.corrected = List.of(corrected);
  }

  public String text() {
    return text;
  }

  public List<String> corrected() {
    return corrected;
  }
}
