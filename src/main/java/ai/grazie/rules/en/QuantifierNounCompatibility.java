package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Quantifiers and the number of the nouns they go with: "one of the students", "all books", "all water".
 */
@NullMarked
class QuantifierNounCompatibility {

  /**
   * A noun with a mass reading in the dictionary ("water", "advice", "time", "day"); LanguageTool's tagger
   * marks them NN:U (mass only) or NN:UN (both), subtypes that the tree's readings flatten to NN
   */
  static final NodePattern possiblyUncountable = N.pos("NN").and(QuantifierNounCompatibility::hasMassReading);

  private static boolean hasMassReading(Node noun) {
    try {
      // Tags the lowercase form alone, out of context; "NN:UN?" must match the whole tag, so only
      // NN:U and NN:UN count.
      return noun.language().getTagger().tag(List.of(noun.lowForm())).getFirst().getReadings().stream()
        .anyMatch(r -> r.getPOSTag() != null && r.getPOSTag().matches("NN:UN?"));
    } catch (IOException e) {
      // The checked exception is rethrown unchecked, so a tagger failure escapes the pattern match
      // as UncheckedIOException.
      throw new UncheckedIOException(e);
    }
  }

  /** A noun that is singular in every reading, not coordinated and without numerals: "book", "the student" */
  static final NodePattern definitelySg = N.pos("NN").noPos("NNP?S|CD|PRP.*").noDependents("conj|nummod");

  /** A singular countable noun after "of" where a plural is needed: "one of the student", "each of my friend" */
  static final NodePattern sgInPluralGroup = definitelySg
    .andNot(possiblyUncountable)
    .andNot(Semantics.anyGroup)
    .andNot(N.form("kind|lot").withDependent("det", N.form("an?")))   // "one of a kind"
    .withDependent("case", N.form("of"))
    .withHead("nmod", or(N.form("one|each|either|neither|many|few|several|both"), N.pos("CD")));
}
