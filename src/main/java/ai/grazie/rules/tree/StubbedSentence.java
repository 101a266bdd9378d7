package ai.grazie.rules.tree;

import ai.grazie.text.exclusions.Exclusion;

import java.util.List;

import org.jspecify.annotations.NullMarked;

/**
 * A sentence whose text contained fragments excluded from checking (markup, unknown content),
 * together with the tree of the text where those fragments are replaced by stubs.
 * It's attached to the sentence's own tree via {@link Tree#withStubbed}.
 */
@NullMarked
public record StubbedSentence(Sentence sentence, Tree tree) {

  /** The same sentence with its tree shifted by {@code delta} (see {@link Tree#withStartOffset}) */
  StubbedSentence withStartOffset(int delta) {
    // Only the tree holds document offsets to shift. The exclusions stay relative to the sentence
    // text, so the sentence is reused as is.
    return new StubbedSentence(sentence, tree.withStartOffset(delta));
  }

  /** The exclusions of the sentence; their offsets are positions in the sentence text. */
  public record Sentence(List<Exclusion> exclusions) {
    public List<Exclusion> getExclusions() {
      return exclusions;
    }
  }
}
