package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A span of a sentence (from {@link #start} to {@link #end}, both included, possibly with punctuation at the edges)
 * that may, or if {@link #obligatory} must, be set off by commas on the sides that {@link #need} names.
 */
@NullMarked
public final class CommaLicense {
  /** The sides of the span that take a comma. */
  public enum NeedCommas { around, before, after }

  public final Node start, end;
  private final NeedCommas need;
  /** Whether the commas are required, rather than merely allowed */
  public final boolean obligatory;

  public CommaLicense(Node start, Node end, NeedCommas need, boolean obligatory) {
    this.start = start;
    this.end = end;
    this.need = need;
    this.obligatory = obligatory;
  }

  /** The phrase of {@code head}, commas required. */
  public static CommaLicense forPhrase(Node head, NeedCommas need) {
    return forRange(head.phraseStart(), head.phraseEnd(), need);
  }

  /** The single word, not its phrase, commas required. */
  public static CommaLicense forWord(Node word, NeedCommas need) {
    return forRange(word, word, need);
  }

  public static CommaLicense forRange(Node start, Node end, NeedCommas need) {
    return new CommaLicense(start, end, need, true);
  }

  /** Whether {@code comma} is among the punctuation right before the span's first word or right after its last word, on a side that takes a comma. */
  public boolean allows(Node comma) {
    // Each side first skips the span's own edge punctuation to reach its first or last word, then
    // walks the punctuation outward. For after only the trailing side is checked, and for before
    // only the leading one.
    return need != NeedCommas.after && inPunctuationNextTo(start.skipForward(NodePattern.PUNCT::matches), comma, -1) ||
           need != NeedCommas.before && inPunctuationNextTo(end.skipBack(NodePattern.PUNCT::matches), comma, 1);
  }

  private static boolean inPunctuationNextTo(@Nullable Node word, Node comma, int direction) {
    for (Node n = word == null ? null : word.neighbor(direction); NodePattern.PUNCT.matches(n); n = n.neighbor(direction)) {
      // Identity comparison: it must be that very comma node, not another with the same text.
      if (n == comma) return true;
    }
    return false;
  }

  /**
   * The node after which the comma before the span goes, or null if none is needed: the span doesn't take one
   * before it, starts the sentence, or already starts with or follows a mark of {@code commaOrOpening}.
   */
  public @Nullable Node firstCommaInsertionPosition(NodePattern commaOrOpening) {
    // A span that already starts with such a mark has its opening separator.
    if (need == NeedCommas.after || commaOrOpening.matches(start)) return null;
    Node prev = start.prevNode();
    // A null prev means the span starts the sentence, where no comma goes.
    return prev == null || commaOrOpening.matches(prev) ? null : prev;
  }

  /**
   * The node after which the comma after the span goes (its last node), or null if none is needed: the span doesn't
   * take one after it, ends the sentence, or already ends with or precedes a mark of {@code commaOrClosing}.
   */
  public @Nullable Node secondCommaInsertionPosition(NodePattern commaOrClosing) {
    if (need == NeedCommas.before || commaOrClosing.matches(end)) return null;
    Node next = end.nextNode();
    // The comma goes after the span's own last node, so end is returned, not next.
    return next == null || commaOrClosing.matches(next) ? null : end;
  }

  /** The insertion of the commas this span lacks, or null if it lacks none. */
  public @Nullable PhraseCommaChange addMissingCommas(NodePattern commaOrOpening, NodePattern commaOrClosing) {
    Node before = firstCommaInsertionPosition(commaOrOpening), after = secondCommaInsertionPosition(commaOrClosing);
    if (before == null && after == null) return null;
    // Each side gets its own insertion, or null for a side that is already set off.
    return new PhraseCommaChange(start, end, before == null ? null : addCommaDirectlyAfter(before),
                                 after == null ? null : addCommaDirectlyAfter(after));
  }

  /**
   * Whether the words from start to end form no part of the clause: nothing outside depends on them, and none of them
   * that attaches outside does so by one of the clause-member relations ({@code memberRelations}, a regex).
   */
  public static boolean isDetached(Node start, Node end, String memberRelations) {
    // Every word from start to end, both included.
    List<Node> words = start.nextUntil(end).append(end).toList();
    for (Node word : words) {
      // A dependent outside the span ties it to the clause, unless it hangs by punct or cc.
      if (word.allDependents().stream().anyMatch(d -> !words.contains(d) && !d.hasHeadRelation("punct|cc"))) return false;
      Node head = word.head();
      // A word whose head is outside the span, or that has no head, ties the span to the clause if
      // attached by a member relation. Punctuation never does.
      if ((head == null || !words.contains(head)) && !NodePattern.PUNCT.matches(word) && word.hasHeadRelation(memberRelations)) return false;
    }
    return true;
  }

  /** Inserts a comma glued to the node: "word" becomes "word,". */
  public static NodeCorrector addCommaDirectlyAfter(Node node) {
    return NodeCorrector.insertAfter(node, ",");
  }

  /**
   * Inserts a comma before the word, unless it starts the sentence or a mark of {@code commaOrOpening} precedes it;
   * then the corrector changes nothing, so that it can still be joined with others.
   */
  public static NodeCorrector addCommaBefore(Node word, NodePattern commaOrOpening) {
    Node prev = word.prevNode();
    if (prev == null || commaOrOpening.matches(prev)) {
      // Replaces the word by its own text: no change in effect, but a corrector that can still be
      // joined with others.
      return NodeCorrector.replace(word, word.tree().text().substring(word.startOffset(), word.endOffset()));
    }
    return addCommaDirectlyAfter(prev);
  }

  /**
   * Reports and fixes the commas missing around the span from {@code start} to {@code end}, with the message for the
   * side(s) that lack one; null if both sides are already set off.
   */
  public static @Nullable NodeMatch surroundWithCommas(NodeMatch match, Node start, Node end,
                                                       String missingBeforeMsg, String missingAfterMsg, String missingBothMsg,
                                                       NodePattern commaOrOpening, NodePattern commaOrClosing) {
    PhraseCommaChange change = forRange(start, end, NeedCommas.around).addMissingCommas(commaOrOpening, commaOrClosing);
    return change == null ? null :
           change.highlightAndCorrect(match).withMessage(change.selectMessage(missingBeforeMsg, missingAfterMsg, missingBothMsg));
  }

  @Override
  public String toString() {
    // "?" marks optional commas; "#" gives each word's start offset.
    return need + (obligatory ? "" : "?") + "[" + start.form() + "#" + start.startOffset() + ".." + end.form() + "#" + end.startOffset() + "]";
  }
}
