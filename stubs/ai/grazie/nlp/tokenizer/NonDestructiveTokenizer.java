// Replacement for ai.grazie.nlp.tokenizer.NonDestructiveTokenizer, written from this project's calls: a tokenizer whose tokens, joined, give back the text.
package ai.grazie.nlp.tokenizer;

import org.jspecify.annotations.NullMarked;

/** A tokenizer that keeps every character: its tokens, whitespace included, concatenate to the input. */
@NullMarked
public interface NonDestructiveTokenizer extends Tokenizer {
}
