// Replacement for ai.grazie.nlp.patterns.AggregatedPattern, written from this project's calls: the matches of all its patterns.
package ai.grazie.nlp.patterns;

import ai.grazie.text.TextRange;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;

/** The union of its patterns' matches, pattern by pattern; they may overlap. */
@NullMarked
public class AggregatedPattern extends Pattern {
  private final Pattern[] patterns;

  public AggregatedPattern(Pattern[] patterns) {
    this.patterns = patterns;
  }

  @Override
  public List<TextRange> find(CharSequence text) {
    return StreamEx.of(patterns).flatCollection(p -> p.find(text)).toList();
  }
}
