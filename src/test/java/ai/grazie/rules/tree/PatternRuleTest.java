package ai.grazie.rules.tree;

import ai.grazie.rules.Rule;
import ai.grazie.rules.example.Conllu;

import java.util.ArrayList;
import java.util.List;

import one.util.streamex.StreamEx;

import org.junit.jupiter.api.Test;

import static ai.grazie.rules.tree.NodePattern.N;
import static org.junit.jupiter.api.Assertions.assertEquals;

class PatternRuleTest {
  /** "A owl ate it." at offset 0 and "She go to a inn." at offset 14 of one text */
  private static final List<Tree> text = trees("""
    # text = A owl ate it.
    1	A	_	_	_	_	2	det	_	_
    2	owl	_	_	_	_	3	nsubj	_	_
    3	ate	_	_	_	_	0	root	_	_
    4	it	_	_	_	_	3	obj	_	_
    5	.	_	_	_	_	3	punct	_	_

    # text = She go to a inn.
    1	She	_	_	_	_	2	nsubj	_	_
    2	go	_	_	_	_	0	root	_	_
    3	to	_	_	_	_	5	case	_	_
    4	a	_	_	_	_	5	det	_	_
    5	inn	_	_	_	_	2	obl	_	_
    6	.	_	_	_	_	2	punct	_	_
    """);

  private static List<Tree> trees(String conllu) {
    List<Tree> result = new ArrayList<>();
    int offset = 0;
    for (Conllu.Sentence s : Conllu.parse(conllu)) {
      result.add(EnglishTestSupport.INSTANCE.buildTree(s.tree(), s.ner()).withStartOffset(offset));
      offset += s.text().length() + 1;
    }
    return result;
  }

  /** Each match as "start-end message => the sentence corrected by each suggestion" */
  private static List<String> check(NodePattern pattern) {
    Rule rule = new Rule.PatternRule("Test.RULE", "Title", "Description", null, () -> pattern);
    return StreamEx.of(rule.check(text)).map(m -> {
      TextRange range = m.ranges().getFirst();
      Tree tree = StreamEx.of(text).findFirst(t -> t.startOffset() <= range.start() && range.end() <= t.startOffset() + t.text().length())
        .orElseThrow();
      return range.start() + "-" + range.end() + " " + m.message() + " => " +
             StreamEx.of(m.suggestions()).map(changes -> apply(tree, changes)).joining(" | ");
    }).toList();
  }

  private static String apply(Tree tree, List<TextChange> changes) {
    StringBuilder result = new StringBuilder(tree.text());
    for (TextChange change : changes.reversed()) {
      result.replace(change.range().start() - tree.startOffset(), change.range().end() - tree.startOffset(), change.text());
    }
    return result.toString();
  }

  /** The replacement keeps the capital of the replaced word */
  @Test
  void replacement() {
    NodePattern pattern = N.form("a").withNeighbor(1, N.form("[aeiou].*").markAs("noun"))
      .correct(NodeCorrector.replace("an")).message("Use “an” before “$noun”.");
    assertEquals(List.of(
      "0-1 Use “an” before “owl”. => An owl ate it.",
      "24-25 Use “an” before “inn”. => She go to an inn."
    ), check(pattern));
  }

  @Test
  void inflection() {
    NodePattern pattern = N.pos("VBP").withDependent("nsubj", N.form("he|she|it").markAs("subj"))
      .correct(NodeCorrector.inflect("VBZ")).message("“$_” does not agree with “$subj”.");
    assertEquals(List.of("18-20 “go” does not agree with “She”. => She goes to a inn."), check(pattern));
  }
}
