package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;

/** The two sides of brackets and quotes, which want the space on opposite sides. */
@NullMarked
public enum PairedPunctuation {
  /** An opening mark: a space before it (after a word), none after it. */
  Opening,
  /** A closing mark: no space before it, a space after it (before a word). */
  Closing;

  /**
   * A parenthesis that is part of a smiley: after eyes like ":" or ";-", or never opened or closed, as in the
   * informal "Привет)))" or "увы((".
   */
  public static final NodePattern smileyParen = CommonPatterns.parenthesis.andOr(
    N.noSpaceBefore().directlyAfter(N.form(CommonPatterns.smileyEyes)),
    N.noSpaceBefore().directlyAfter(N.form("['-]").noSpaceBefore().directlyAfter(N.form(CommonPatterns.smileyEyes))),
    CommonPatterns.unpairedClosingParen,
    CommonPatterns.openingParen.noSpaceBefore().and(n -> n.forward().skip(1).noneMatch(CommonPatterns.closingParen::matches)));

  /**
   * Checks the spacing of the mark at the anchor (the caller picks the marks): a missing space on the outer side
   * (next to a word) and extra space on the inner side are fixed together; the message tells the first problem.
   */
  public NodePattern checkSpace(String missingSpaceMsg, String extraSpaceMsg) {
    return NodePattern.custom((node, match) -> {
      Node prev = node.prevNode(), next = node.nextNode();
      // For an opening mark the outer side is the previous token; for a closing mark it is the
      // next.
      Node outer = this == Opening ? prev : next, inner = this == Opening ? next : prev;
      List<NodeCorrector> fixes = new ArrayList<>();
      String message = null;
      // The check looks at the outer token's letter or digit next to the mark. An opening mark
      // with one token before a glued closing paren, as in "file(s)", gets no space.
      if (outer != null && FormattingIssues.gap(node, outer).isEmpty() && endsWithWordChar(outer, this == Opening)
          && !(this == Opening && inner != null && CommonPatterns.closingParen.noSpaceBefore().matches(inner.nextNode()))) {
        fixes.add(this == Opening ? NodeCorrector.rawReplace(outer.endOffset(), node.startOffset(), " ")
                                  : NodeCorrector.rawReplace(node.endOffset(), outer.startOffset(), " "));
        message = missingSpaceMsg;
      }
      // Inner space is removed only if it is line space and the inner token isn't punctuation.
      if (inner != null && FormattingIssues.isLineSpace(FormattingIssues.gap(node, inner)) && !NodePattern.PUNCT.matches(inner)) {
        fixes.add(this == Opening ? NodeCorrector.rawReplace(node.endOffset(), inner.startOffset(), "")
                                  : NodeCorrector.rawReplace(inner.endOffset(), node.startOffset(), ""));
        if (message == null) message = extraSpaceMsg;
      }
      if (message == null) return null;
      // The report spans from the previous to the next token, covering both gaps the fixes may
      // change.
      return match.withCorrector(NodeCorrector.joinAll(fixes)).withMessage(message).withReportedNodes(prev, next);
    });
  }

  private static boolean endsWithWordChar(Node node, boolean atEnd) {
    String form = node.form();
    // Before an opening mark the outer word's last code point counts; after a closing mark, its
    // first.
    return Character.isLetterOrDigit(atEnd ? form.codePointBefore(form.length()) : form.codePointAt(0));
  }
}
