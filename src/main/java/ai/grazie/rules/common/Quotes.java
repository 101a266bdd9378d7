package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.custom;

/**
 * The quotation-mark pairs of a language, such as {@code „“ ‚‘} in German, and patterns for quote tokens.
 * A mark may close one pair and open another (‘ in {@code ‚‘ ‘’}); where it opens or closes several, the
 * first pair listed wins.
 */
@NullMarked
public class Quotes {
  /** Any quotation mark of any language, including straight quotes and apostrophes used as quotes. */
  public static final NodePattern ANY = N.form("[\"'`´„“”‚‘’«»‹›]|''|``");

  /**
   * first and last: a token with no neighbour before it, or after it.
   */
  private static final NodePattern first = custom(n -> n.prevNode() == null);
  private static final NodePattern last = custom(n -> n.nextNode() == null);

  /**
   * Spaced like an opening quote: glued to the word after it, and standing at the sentence start, after a space,
   * after an opening bracket or dash, or after another opening quote ({@code „‚Hallo‘“}).
   */
  public static final NodePattern openingPosition = N.noSpaceAfter().andNot(last).andOr(
    first, N.spaceBefore(), N.directlyAfter(N.form("[(\\[{<\\-–—]")), N.directlyAfter(ANY.andOr(first, N.spaceBefore())));

  /**
   * Spaced like a closing quote: glued to the word before it, and standing at the sentence end, before a space,
   * or before punctuation other than an opening bracket.
   */
  public static final NodePattern closingPosition = N.noSpaceBefore().andNot(first).andOr(
    last, N.spaceAfter(), N.directlyBefore(N.form("[\\p{P}&&[^(\\[{„‚]]+")));

  /** A sentence-ending mark that may stand just before a closing quote. */
  public static final NodePattern punctAllowedBeforeClosingQuote = N.form("[.!?…]+");

  private final Map<String, String> openingToClosing = new LinkedHashMap<>();
  private final Map<String, String> closingToOpening = new LinkedHashMap<>();
  /**
   * Holds each opening+closing concatenation, to tell whether a found partner closes the pair
   * listed for its opening mark.
   */
  private final Set<String> pairs = new HashSet<>();

  /** @param pairs space-separated pairs of marks, the opening one first: {@code "„“ ‚‘ »«"} */
  public Quotes(String pairs) {
    for (String pair : pairs.split(" ")) {
      // The opening mark is the first character of a pair; the rest of the pair is the closing
      // mark.
      String opening = pair.substring(0, 1), closing = pair.substring(1);
      // putIfAbsent keeps the first pair listed when a mark opens or closes several.
      openingToClosing.putIfAbsent(opening, closing);
      closingToOpening.putIfAbsent(closing, opening);
      this.pairs.add(pair);
    }
  }

  public boolean canBeAnyQuote(String form) {
    return canBeOpeningQuote(form) || canBeClosingQuote(form);
  }

  public boolean canBeOpeningQuote(String form) {
    return openingToClosing.containsKey(form);
  }

  public boolean canBeClosingQuote(String form) {
    return closingToOpening.containsKey(form);
  }

  /** The mark that closes a quote opened by {@code opening}, or null if it opens none. */
  public @Nullable String openingToClosing(String opening) {
    return openingToClosing.get(opening);
  }

  /** The mark that opens a quote closed by {@code closing}, or null if it closes none. */
  public @Nullable String closingToOpening(String closing) {
    return closingToOpening.get(closing);
  }

  /** A closing mark of this set, in closing position. */
  public NodePattern closing() {
    return N.form(closingToOpening.keySet()).and(closingPosition);
  }

  /**
   * An opening mark of this set whose partner does not close it, as in {@code „Hallo”}. The partner, marked
   * "ClosingQuote", is the next quote in closing position that no quote opened in between would take. Both are
   * reported; the fixes replace the partner with the right closing mark, or else the opening mark with the
   * one the partner closes. Callers set the message.
   */
  public NodePattern asymmetricalRule() {
    return N.form(openingToClosing.keySet()).and(openingPosition).and((opening, match) -> {
      Node closing = partner(opening);
      // No partner, or a partner that closes a listed pair with this mark, gives no match.
      if (closing == null || pairs.contains(opening.form() + closing.form())) return null;
      match = match.withMarkedNode("ClosingQuote", closing).withReportedNode(closing)
        .withCorrector(NodeCorrector.replace(closing, openingToClosing.get(opening.form())));
      String otherOpening = closingToOpening(closing.form());
      // The second fix, replacing the opening mark, is offered only when the partner closes some
      // pair of this set.
      return otherOpening == null ? match : match.withCorrector(NodeCorrector.replace(opening, otherOpening));
    });
  }

  private static @Nullable Node partner(Node opening) {
    int depth = 0;
    // Counts nesting among quote tokens only. A mark in both positions counts as closing, and one
    // in neither is ignored.
    for (Node node : opening.forward().skip(1)) {
      if (!ANY.matches(node)) continue;
      if (closingPosition.matches(node)) {
        if (depth == 0) return node;
        depth--;
      } else if (openingPosition.matches(node)) {
        depth++;
      }
    }
    return null;
  }
}
