package ai.grazie.rules.common;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.tree.TextChange;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Compares the case of the first letters of the sentences of a text: all should start with a capital, or all (as in
 * informal chats) with a small letter. The sentences in the minority case are reported and get the other; on a tie,
 * the small letters are capitalized. Sentences starting with a digit, a word like "iPhone", or a capitalized word
 * that may be a name (unknown to the tagger in small letters, or in capitals) don't count.
 */
@NullMarked
public class SentenceCapitalizationRule extends Rule {
  /** the first word of a sentence, after any quotes, brackets, dashes or other marks */
  private static final Pattern firstWord = Pattern.compile("^[^\\p{L}\\p{N}]*(\\p{L}[\\p{L}\\p{N}]*)");

  private final String message, capitalizeMessage;

  /**
   * @param example a text whose sentence starts differ, the start that decides marked with {@code <i>}
   * @param message the message for a capitalized start in a text whose sentences mostly start with a small letter
   * @param capitalizeMessage the message for a small letter where the other sentences start with capitals
   */
  public SentenceCapitalizationRule(String title, String description, @Nullable String url, String example,
                                    String message, String capitalizeMessage) {
    super("Style.SENTENCE_CAPITALIZATION", title, description, url, List.of(new Example(example)));
    this.message = message;
    this.capitalizeMessage = capitalizeMessage;
  }

  @Override
  public List<Match> check(List<Tree> sentences) {
    // upper and upperWords, like lower and lowerWords, are parallel lists: the same index refers
    // to the same sentence.
    List<TextRange> upper = new ArrayList<>(), lower = new ArrayList<>();
    List<String> upperWords = new ArrayList<>(), lowerWords = new ArrayList<>();
    for (Tree tree : sentences) {
      Matcher m = firstWord.matcher(tree.text());
      // A sentence whose first letter or digit is a digit gives no match and is skipped, as are
      // sentences with no letters.
      if (!m.find() || CommonPatterns.isCustomCase(m.group(1))) continue;
      String word = m.group(1);
      boolean isUpper = Character.isUpperCase(word.codePointAt(0));
      // A capitalized word that isn't a known word in small letters, or is all capitals, may be a name or an acronym.
      if (isUpper && (word.length() > 1 && word.equals(word.toUpperCase(Locale.ROOT)) ||
                      !tree.treeSupport().tagToken(word.toLowerCase(Locale.ROOT)).hasPos(".+"))) continue;
      (isUpper ? upper : lower).add(new TextRange(tree.startOffset() + m.start(1), tree.startOffset() + m.end(1)));
      (isUpper ? upperWords : lowerWords).add(m.group(1));
    }
    // Nothing is reported unless both cases occur.
    if (upper.isEmpty() || lower.isEmpty()) return List.of();
    // A tie capitalizes: with two sentences in each case, the two small-letter starts are
    // reported.
    boolean capitalize = lower.size() <= upper.size();
    List<TextRange> reported = capitalize ? lower : upper;
    List<String> words = capitalize ? lowerWords : upperWords;
    List<Match> result = new ArrayList<>();
    for (int i = 0; i < reported.size(); i++) {
      TextRange range = reported.get(i);
      // The first code point may be two chars, so the case change covers exactly that code point.
      String word = words.get(i), first = word.substring(0, Character.charCount(word.codePointAt(0)));
      String fixed = (capitalize ? first.toUpperCase(Locale.ROOT) : first.toLowerCase(Locale.ROOT)) + word.substring(first.length());
      result.add(new Match(this, List.of(range), capitalize ? capitalizeMessage : message,
                           List.of(List.of(new TextChange.Replacement(range, fixed)))));
    }
    return result;
  }
}
