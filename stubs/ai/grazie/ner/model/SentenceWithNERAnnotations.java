// Replacement for ai.grazie.ner.model.SentenceWithNERAnnotations, written from this project's calls: a sentence with its named-entity spans and labels.
package ai.grazie.ner.model;

import ai.grazie.text.TextRange;

import java.util.Objects;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** A sentence and the named entities found in it. */
@NullMarked
public final class SentenceWithNERAnnotations {
  private final String text;
  private final Annotation[] annotations;

  public SentenceWithNERAnnotations(String text, Annotation[] annotations) {
    this.text = text;
    this.annotations = annotations;
  }

  public String getText() {
    return text;
  }

  public Annotation[] getAnnotations() {
    return annotations;
  }

  /** A named entity: its span in the sentence text and its type, such as {@code PERSON}. Compared by value. */
  public static final class Annotation {
    private final TextRange range;
    private final String label;

    public Annotation(TextRange range, String label) {
      this.range = range;
      this.label = label;
    }

    public TextRange getRange() {
      return range;
    }

    public String getLabel() {
      return label;
    }

    public Annotation copy(TextRange range, String label) {
      return new Annotation(range, label);
    }

    @Override
    public boolean equals(@Nullable Object o) {
      return o instanceof Annotation a && range.equals(a.range) && label.equals(a.label);
    }

    @Override
    public int hashCode() {
      return Objects.hash(range, label);
    }
  }
}
