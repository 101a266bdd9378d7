package ai.grazie.rules.tree;

import ai.grazie.rules.Rule;
import ai.grazie.rules.example.Check;
import ai.grazie.rules.example.Matches;

import java.util.List;

import org.junit.jupiter.api.Test;

import static ai.grazie.rules.tree.NodePattern.N;
import static org.junit.jupiter.api.Assertions.assertEquals;

class PatternRuleTest {
  private static final TreeSupport support = Check.englishSupport();

  /** "A owl ate it." at offset 0 and "She go to a inn." at offset 14 of one text */
  private static final String text = """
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
    """;

  /** Each match as "start-end message => the text corrected by each suggestion" */
  private static List<String> check(NodePattern pattern) {
    // The pattern is wrapped in a one-rule list and checked over both sentences.
    return Matches.described(support, new Rule.PatternRule("Test.RULE", "Title", "Description", null, () -> pattern), text);
  }

  /** The replacement keeps the capital of the replaced word */
  @Test
  void replacement() {
    // "A" at 0 matches form "a", so form matching ignores case here. "$noun" in the message
    // becomes the form of the node marked "noun".
    NodePattern pattern = N.form("a").withNeighbor(1, N.form("[aeiou].*").markAs("noun"))
      .correct(NodeCorrector.replace("an")).message("Use “an” before “$noun”.");
    assertEquals(List.of(
      "0-1 Use “an” before “owl”. => An owl ate it. She go to a inn.",
      "24-25 Use “an” before “inn”. => A owl ate it. She go to an inn."
    ), check(pattern));
  }

  @Test
  void inflection() {
    // "$_" stands for the matched node itself, "go" at 18-20. "She" fits "he|she|it" despite its
    // capital. "ate" is not flagged, since "it" is its object, not its subject.
    NodePattern pattern = N.pos("VBP").withDependent("nsubj", N.form("he|she|it").markAs("subj"))
      .correct(NodeCorrector.inflect("VBZ")).message("“$_” does not agree with “$subj”.");
    assertEquals(List.of("18-20 “go” does not agree with “She”. => A owl ate it. She goes to a inn."), check(pattern));
  }
}
