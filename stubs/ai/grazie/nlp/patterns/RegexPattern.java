// Replacement for ai.grazie.nlp.patterns.RegexPattern, written from this project's calls: the matches of a JDK-dialect regex.
package ai.grazie.nlp.patterns;

import ai.grazie.text.TextRange;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.ranges.IntRange;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class RegexPattern extends Pattern {
  private final Regex regex;

  public RegexPattern(String regex) {
    this.regex = new Regex(regex);
  }

  public Regex getRegex() {
    return regex;
  }

  /** All non-empty, non-overlapping matches, left to right. */
  @Override
  public List<TextRange> find(CharSequence text) {
    List<TextRange> result = new ArrayList<>();
    for (Iterator<MatchResult> it = regex.findAll(text, 0).iterator(); it.hasNext(); ) {
      IntRange range = it.next().getRange();
      if (range.getLast() >= range.getFirst()) {
        result.add(new TextRange(range.getFirst(), range.getLast() + 1));
      }
    }
    return result;
  }
}
