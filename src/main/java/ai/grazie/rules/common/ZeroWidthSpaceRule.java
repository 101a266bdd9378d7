package ai.grazie.rules.common;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.tree.TextChange;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Finds words with invisible zero-width spaces (U+200B) inside and removes them. */
@NullMarked
public class ZeroWidthSpaceRule extends Rule {
  /**
   * A zero-width space only at a word's edge doesn't match. Once one stands between two letters or
   * digits, the whole word is taken, including any at its edges.
   */
  private static final Pattern wordWithZeroWidthSpace =
    Pattern.compile("[\\p{L}\\p{N}\u200B]*[\\p{L}\\p{N}]\u200B+[\\p{L}\\p{N}][\\p{L}\\p{N}\u200B]*");

  private final String message;

  /** @param example a text with {@code <b>} around a word containing a zero-width space */
  public ZeroWidthSpaceRule(String title, String description, @Nullable String url, String message, String example) {
    // The corrected example is the same text with every zero-width space removed.
    super("Punctuation.ZERO_WIDTH_SPACE", title, description, url, List.of(new Example(example, example.replace("\u200B", ""))));
    this.message = message;
  }

  /** Each word with zero-width spaces between its letters or digits is reported, and replaced by the word without them. */
  @Override
  public List<Match> check(List<Tree> sentences) {
    List<Match> result = new ArrayList<>();
    for (Tree tree : sentences) {
      Matcher m = wordWithZeroWidthSpace.matcher(tree.text());
      while (m.find()) {
        // The matcher's offsets are relative to the sentence, so the sentence start is added.
        TextRange range = new TextRange(tree.startOffset() + m.start(), tree.startOffset() + m.end());
        result.add(new Match(this, List.of(range), message, List.of(List.of(new TextChange.Replacement(range, m.group().replace("\u200B", ""))))));
      }
    }
    return result;
  }
}
