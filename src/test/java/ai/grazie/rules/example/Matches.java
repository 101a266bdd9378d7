package ai.grazie.rules.example;

import ai.grazie.rules.Rule;
import ai.grazie.rules.tree.TreeSupport;

import java.util.List;

import one.util.streamex.StreamEx;

/** The tests' view of the example's check. */
public final class Matches {
  private Matches() {}

  /** Each match of the rules in the CoNLL-U text as "RULE.ID start-end => the text corrected by its first suggestion". */
  public static List<String> of(TreeSupport support, List<Rule> rules, String conllu) {
    List<Conllu.Sentence> sentences = Conllu.parse(conllu);
    // Sentences are joined by one space, and match offsets count across this joined text.
    String text = StreamEx.of(sentences).map(Conllu.Sentence::text).joining(" ");
    // Only the outer bounds show: the first range's start and the last range's end. getFirst
    // throws on a match with no range or no suggestion.
    return StreamEx.of(Check.check(support, rules, sentences))
      .map(m -> m.rule().id() + " " + m.ranges().getFirst().start() + "-" + m.ranges().getLast().end() + " => " + Check.apply(text, m.suggestions().getFirst()))
      .toList();
  }

  /** Each match as "start-end[,start-end] message => the text corrected by each suggestion, joined by |". */
  public static List<String> described(TreeSupport support, Rule rule, String conllu) {
    List<Conllu.Sentence> sentences = Conllu.parse(conllu);
    String text = StreamEx.of(sentences).map(Conllu.Sentence::text).joining(" ");
    // Every suggestion is applied to the original text on its own, not one after another.
    return StreamEx.of(Check.check(support, List.of(rule), sentences))
      .map(m -> StreamEx.of(m.ranges()).map(r -> r.start() + "-" + r.end()).joining(",") + " " + m.message() + " => " +
                StreamEx.of(m.suggestions()).map(s -> Check.apply(text, s)).joining(" | "))
      .toList();
  }
}
