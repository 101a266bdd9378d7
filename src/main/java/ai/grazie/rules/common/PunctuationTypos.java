package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.Map;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

import static ai.grazie.rules.tree.NodePattern.N;

/** Punctuation typed instead of a letter on a neighbouring key. */
@NullMarked
public final class PunctuationTypos {
  private PunctuationTypos() {}

  /**
   * A mark from {@code punctToLetter}'s keys glued inside a word or to its end, where putting the mapped letter
   * instead gives a word the spellchecker knows and the word without it isn't: "hap[y" for "happy", "fo;k" for
   * "folk". The anchor is the mark, matches of {@code exceptions} (if given) are left alone; {@code msgFormat} takes
   * the corrected word as %s.
   */
  public static NodePattern findCommonTypos(String msgFormat, Map<String, String> punctToLetter, @Nullable NodePattern exceptions) {
    NodePattern letters = N.formCaseSensitive("\\p{L}+");
    NodePattern typo = N.form(punctToLetter.keySet()).noSpaceBefore().directlyAfter(letters).and((mark, match) -> {
      // prev is never null here, because directlyAfter(letters) requires a word right before the
      // mark.
      Node prev = mark.prevNode(), next = mark.nextNode();
      boolean inside = next != null && FormattingIssues.gap(mark, next).isEmpty() && letters.matches(next);
      // A mark glued to something other than letters is skipped. Only a mark at a word's end, or
      // one between two words, goes on.
      if (!inside && next != null && FormattingIssues.gap(mark, next).isEmpty()) return null;
      Node last = inside ? next : mark;
      String word = prev.form() + punctToLetter.get(mark.form()) + (inside ? next.form() : "");
      var support = mark.tree().treeSupport();
      // The fixed word must be known and the word without the mark unknown: "hap[y" gives "happy",
      // but the match needs "hapy" to be rejected.
      if (!support.isAcceptedBySpellchecker(word) || support.isAcceptedBySpellchecker(prev.form() + (inside ? next.form() : ""))) return null;
      return match.withReportedRange(prev.startOffset(), last.endOffset(), mark.tree())
        .withCorrector(NodeCorrector.replaceNodes(prev, last, word)).withMessage(String.format(msgFormat, word));
    });
    return exceptions == null ? typo : typo.andNot(exceptions);
  }
}
