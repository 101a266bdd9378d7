package ai.grazie.rules.ru;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * Prepositions with a fleeting vowel take their long form before some words: «об острый», «обо мне», «ко мне»,
 * «со стола», «во время», «надо мной»; the short form before others: «о книге», «с отцом».
 */
@NullMarked
class PrepositionForm {
  private static final String vowelStart = "[аоуэиы].*";

  /** short form, long form, the next words requiring the long form, the next words requiring the short one */
  private record Choice(String shortForm, String longForm, String longBefore, @Nullable String shortBefore) {}

  /**
   * Order matters because the first choice with a verdict wins, so «обо» before «мне» is tried
   * ahead of «об» before a vowel. A choice that fits the preposition but gives no verdict passes
   * to the next one.
   */
  private static final List<Choice> choices = List.of(
    new Choice("о", "обо", "мне|вс[её]м|всех", null),
    new Choice("о", "об", vowelStart, null),
    new Choice("к", "ко", "мне|вс[её]му?|всем|всей|всех|втор.*|многим", vowelStart),
    new Choice("с", "со", "[сзшжщ][^аеёиоуыэюя].*|мн[ео].*|вс.*|втор.*|льд.*|лба|рта|дна|дня", vowelStart),
    // «во избежание», but both «во имя родины» and «в имя файла»
    new Choice("в", "во", "[вф][^аеёиоуыэюя].*|мн[ео].*|вс.*|втор.*|двор.*|избежание", "(?!имя$)" + vowelStart),
    new Choice("над", "надо", "мной", null),
    new Choice("под", "подо", "мной", null),
    new Choice("перед", "передо", "мной", null));

  static NodePattern pattern() {
    return N.pos("PREP").withHeadRelation("case").and((prep, match) -> {
      Node next = prep.nextNode();
      // Nothing is checked when no token or no letter word follows.
      String expected = next == null || !CommonPatterns.letterWord.matches(next) ? null : expectedForm(prep.lowForm(), next.lowForm());
      // For example, «с стола» expects «со», «со окна» expects «с», and «к мне» expects «ко».
      if (expected == null || expected.equals(prep.lowForm())) return null;
      return CommonPatterns.highlightPlusOneChar.match(prep, match.withCorrector(NodeCorrector.replace(prep, expected))
        .withMessage("Перед словом «" + next.form() + "» пишется «" + expected + "»"));
    });
  }

  /** The form the preposition should have before the word, or null if it has no choice there. */
  private static @Nullable String expectedForm(String prep, String next) {
    for (Choice choice : choices) {
      if (!prep.equals(choice.shortForm) && !prep.equals(choice.longForm)) continue;
      if (next.matches(choice.longBefore)) return choice.longForm;
      if (choice.shortBefore != null && next.matches(choice.shortBefore)) return choice.shortForm;
    }
    return null;
  }
}
