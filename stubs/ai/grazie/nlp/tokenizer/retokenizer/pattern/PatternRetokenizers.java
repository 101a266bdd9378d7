// Replacement for ai.grazie.nlp.tokenizer.retokenizer.pattern.PatternRetokenizers, written from this project's calls: rejoins the tokens a URL was split into.
package ai.grazie.nlp.tokenizer.retokenizer.pattern;

import ai.grazie.nlp.tokenizer.Tokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.ranges.IntRange;

import org.jspecify.annotations.NullMarked;

/** Tokenizers that run another tokenizer and merge the tokens covered by one match of a pattern. */
@NullMarked
public final class PatternRetokenizers {
  private PatternRetokenizers() {}

  /** Makes each URL ({@code https://…}, {@code ftp://…}, {@code www.…}) one token; a trailing mark such as a full stop stays apart. */
  public static final class URL implements Tokenizer {
    private static final Pattern url = Pattern.compile(
      "\\b(?:(?:https?|ftp)://|www\\.)[^\\s<>\"]*[^\\s<>\".,;:!?'’”)\\]}]", Pattern.CASE_INSENSITIVE);
    private final Tokenizer tokenizer;

    public URL(Tokenizer tokenizer) {
      this.tokenizer = tokenizer;
    }

    @Override
    public List<Token> tokenize(String text) {
      List<Token> tokens = tokenizer.tokenize(text);
      List<Token> result = new ArrayList<>(tokens.size());
      int i = 0;
      for (Matcher m = url.matcher(text); m.find(); ) {
        while (i < tokens.size() && tokens.get(i).getRange().getLast() < m.start()) result.add(tokens.get(i++));
        int first = i;
        while (i < tokens.size() && tokens.get(i).getRange().getFirst() < m.end()) i++;
        if (i - first <= 1) {
          result.addAll(tokens.subList(first, i));
          continue;
        }
        // the merged token spans all tokens the URL touches, so no character is lost
        int start = tokens.get(first).getRange().getFirst(), end = tokens.get(i - 1).getRange().getLast();
        result.add(new Token(text.substring(start, end + 1), new IntRange(start, end)));
      }
      result.addAll(tokens.subList(i, tokens.size()));
      return result;
    }
  }
}
