package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.Locale;
import java.util.function.Function;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * Product and company names with a fixed spelling. Each pattern is anchored at the name's first token, reports all
 * its tokens and carries the fix, written exactly as given (no case adjustment); the caller adds the message.
 */
@NullMarked
public final class ProperNames {
  private ProperNames() {}

  /**
   * Product parts that may be glued to "fritz" ("fritzbox", where the part starts at index 5) or
   * stand as their own token.
   */
  private static final String fritzProducts = "box|repeater|fon|powerline|app|dect";

  /** "Fritz Box", "fritzbox" or "Fritz-Box" for AVM's "FRITZ!Box" and its siblings. */
  public static final NodePattern fixFritzProducts = NodePattern.or(
    N.form("fritz(" + fritzProducts + ")").and(fix(0, n -> "FRITZ!" + productName(n.form().substring(5)))),
    N.form("fritz").directlyBefore(N.form(fritzProducts)).and(fix(1, n -> "FRITZ!" + productName(n.neighbor(1).form()))),
    N.form("fritz").noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_NODE.noSpaceAfter().directlyBefore(N.form(fritzProducts)))
      .and(fix(2, n -> "FRITZ!" + productName(n.neighbor(2).form())))
  );

  /** "Open AI", "Openai" for "OpenAI". */
  public static final NodePattern openAI = NodePattern.or(
    N.form("openai").noFormCaseSensitive("OpenAI").and(fix(0, n -> "OpenAI")),
    N.formCaseSensitive("Open").directlyBefore(N.formCaseSensitive("AI|Ai")).and(fix(1, n -> "OpenAI"))
  );

  /** "Linkedin", "Linked In" for "LinkedIn". */
  public static final NodePattern linkedIn = NodePattern.or(
    N.form("linkedin").noFormCaseSensitive("LinkedIn").and(fix(0, n -> "LinkedIn")),
    N.formCaseSensitive("Linked").directlyBefore(N.formCaseSensitive("In")).and(fix(1, n -> "LinkedIn"))
  );

  /** Reports the anchor and the {@code extraTokens} after it and replaces them by the name. */
  private static NodePattern fix(int extraTokens, Function<Node, String> name) {
    return NodePattern.custom((node, match) -> {
      // When fewer than extraTokens tokens follow the anchor, there is no match.
      Node last = node.neighbor(extraTokens);
      return last == null ? null : match.withReportedRange(node.startOffset(), last.endOffset(), node.tree())
        .withCorrector(NodeCorrector.rawReplace(node.startOffset(), last.endOffset(), name.apply(node)));
    });
  }

  private static String productName(String form) {
    String low = form.toLowerCase(Locale.ROOT);
    // "dect" becomes "DECT"; any other part is capitalized, so "box" gives "FRITZ!Box".
    return low.equals("dect") ? "DECT" : Character.toUpperCase(low.charAt(0)) + low.substring(1);
  }
}
