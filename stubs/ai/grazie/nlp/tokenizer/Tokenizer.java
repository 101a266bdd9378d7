// Replacement for ai.grazie.nlp.tokenizer.Tokenizer, written from this project's calls: splits a text into tokens that know their place in it.
package ai.grazie.nlp.tokenizer;

import java.util.List;

import kotlin.ranges.IntRange;

import org.jspecify.annotations.NullMarked;

@NullMarked
public interface Tokenizer {
  List<Token> tokenize(String text);

  /** A token's text and its offsets in the tokenized text; the range's end is inclusive. */
  final class Token {
    private final String token;
    private final IntRange range;

    public Token(String token, IntRange range) {
      this.token = token;
      this.range = range;
    }

    public String getToken() {
      return token;
    }

    public IntRange getRange() {
      return range;
    }
  }
}
