/*
 * Shared building blocks for grammar rules that run over a parsed sentence tree, built as static
 * NodePattern constants and factory methods. Small token tests cover punctuation, dashes, case,
 * numbers, mentions, parentheses, quotes, markup and code fragments; navigation helpers optionally
 * step up or down one dependency relation or skip one token; full rule patterns attach messages,
 * reported ranges and correctors to a match. Constants are chained from earlier ones, and static
 * fields initialize in textual order, so a constant that uses another directly must be declared
 * after it. withPrevWord, includeSurroundingWhitespace and withTrailingSpace turn token offsets
 * into TextRanges. findContainingEmoji, isEmoji and addVariationSelector together locate the token
 * span that holds one emoji.
 */
package ai.grazie.rules.common;

import ai.grazie.rules.code.CodeDetector;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.NodeRange;
import ai.grazie.rules.tree.StubbedSentence;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeCache;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.rules.util.CharUtil;
import ai.grazie.rules.util.regex.Regex;
import ai.grazie.rules.util.regex.RegexMatcher;
import ai.grazie.text.exclusions.Exclusion;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fellbaum.jemoji.EmojiManager;

import one.util.streamex.IntStreamEx;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.languagetool.tagging.en.EnglishTagger;
import org.languagetool.tools.StringTools;

@SuppressWarnings("UnnecessaryUnicodeEscape")
public class CommonPatterns {

  /**
   * Tests the form text against the regex taken from CharUtil.onlyPunctuation, so it looks only at
   * characters, not at the node's tags.
   */
  public static final NodePattern punctForm = NodePattern.N.form(CharUtil.onlyPunctuation.pattern());
  /**
   * The dot is escaped because form patterns are regexes; an unescaped "." would match any
   * single-character token.
   */
  public static final NodePattern dot = NodePattern.N.form("\\.");
  public static final NodePattern comma = NodePattern.N.form(",");
  /**
   * The phrase counts when it starts at the comma itself or at the token right after it.
   */
  public static final NodePattern phraseStartsWithComma = phraseStartsWithPunct(comma);
  public static final NodePattern phraseEndsWithComma = phraseEndsWithPunct(comma);

  /**
   * Filters nothing: every node matches, and its whole hierarchy is added to the touched nodes.
   */
  public static final NodePattern touchHierarchy = NodePattern.custom((node, match) -> match.withTouchedNodes(node.hierarchy()));

  public static final String HYPHEN = "-";
  public static final String SOFT_HYPHEN = "\u00AD";
  public static final char NON_BREAKING_HYPHEN = '\u2011';
  public static final NodePattern HYPHEN_NODE = NodePattern.N.form(HYPHEN);
  public static final NodePattern noSpaceHyphen = HYPHEN_NODE.noSpaceAround();
  public static final NodePattern SOFT_HYPHEN_NODE = NodePattern.N.form(SOFT_HYPHEN);

  public static final String EN_DASH = "\u2013";
  public static final String EM_DASH = "\u2014";
  public static final NodePattern DASH_NODE = NodePattern.N.form("[" + EN_DASH + EM_DASH + "]");
  /**
   * The hyphen is placed first in the character class so it is read as a literal and not as a
   * range.
   */
  public static final NodePattern HYPHEN_LIKE_NODE = NodePattern.N.form("[-" + EN_DASH + EM_DASH + NON_BREAKING_HYPHEN + "]");

  /**
   * Punctuation tokens with no letter or digit in their form; firstWord and lastWord step over
   * these.
   */
  public static final NodePattern nonWordPunct = NodePattern.PUNCT.noForm(".*[\\p{L}\\d].*");
  public static final NodePattern latin = NodePattern.N.form("[a-z]+.*");
  /**
   * Case-sensitive on purpose, so lowercase words such as "mix" do not count; four Cyrillic
   * capitals are also allowed in the class.
   */
  public static final NodePattern romanNumeral = NodePattern.N.formCaseSensitive("[IVXLCDM\u0406\u0425\u0421\u041C]+");
  public static final NodePattern latinOrNumber = NodePattern.N.form("[a-z]+.*|.*\\d.*");

  /**
   * Walks backwards over letterless punctuation and reports true when nothing is left, so in a
   * sentence that opens with a quote mark the first word still counts as first.
   */
  public static final NodePattern firstWord =
    NodePattern.custom(n -> {
      n = n.prevNode();
      while (nonWordPunct.matches(n))
        n = n.prevNode();
      return n == null;
    });
  /**
   * Unlike firstWord, any preceding token at all, punctuation included, makes this false.
   */
  public static final NodePattern firstToken = NodePattern.custom(n -> n.prevNode() == null);

  /**
   * Mirror of firstWord: a word followed only by a closing quote and a full stop is still the last
   * word.
   */
  public static final NodePattern lastWord =
    NodePattern.custom(n -> {
      n = n.nextNode();
      while (nonWordPunct.matches(n))
        n = n.nextNode();
      return n == null;
    });
  public static final NodePattern lastToken = NodePattern.custom(n -> n.nextNode() == null);

  public static final NodePattern firstPhrase = NodePattern.N.withPhraseStart(firstWord);

  /**
   * The head must not precede the node. Walking the head's dependents in the order allDependents
   * gives them, the node matches only if every dependent met before it is attached as punct. Any
   * other earlier sibling makes the result false, and so does a node that is never found.
   */
  public static final NodePattern firstChildPhrase = NodePattern.custom(n -> {
    Node master = n.head();
    if (master == null || master.isBefore(n)) return false;
    for (Node sibling : master.allDependents()) {
      if (sibling == n) return true;
      if (!sibling.hasHeadRelation("punct")) return false;
    }
    return false;
  });

  /**
   * The head must come before the node, and every dependent of that head that lies after the node
   * must be punctuation.
   */
  public static final NodePattern lastChildPhrase = NodePattern.custom(n -> {
    Node master = n.head();
    return master != null && master.isBefore(n) &&
      master.allDependents().stream().filter(n2 -> n2.isAfter(n)).allMatch(NodePattern.PUNCT::matches);
  });

  /**
   * Index 0 places the anchor on "et", so only the first token of "et al" matches.
   */
  public static final NodePattern etAl = NodePattern.N.inFormSequence(0, "et", "al");

  private static final int VARIATION_SELECTOR_MIN = 0xFE00;
  private static final int VARIATION_SELECTOR_MAX = 0xFE0F;
  /**
   * Matches a single token whose form is one character between VARIATION_SELECTOR_MIN and
   * VARIATION_SELECTOR_MAX; addVariationSelector uses it to pull such a token into an emoji range.
   */
  public static final NodePattern variationSelector = TreeMigration.revise("tree-exp lexer merges variation selectors with preceding tokens",
    NodePattern.N.form(IntStreamEx.rangeClosed(VARIATION_SELECTOR_MIN, VARIATION_SELECTOR_MAX).mapToObj(c -> String.valueOf((char) c)).toSet()));

  public static final NodePattern colon = NodePattern.N.form(":");
  public static final NodePattern semicolon = NodePattern.N.form(";");

  public static final NodePattern insideQuotes = NodePattern.custom(n -> n.tree().treeSupport().isInsideQuotes(n));

  /**
   * Only a cheap prefilter on "other symbol" characters; EMOJI adds the findContainingEmoji check,
   * which also looks at glued neighbours.
   */
  private static final NodePattern emojiCandidate = NodePattern.N.form("\\p{So}+"); // sequences or modifiers can be merged by mistake
  public static final NodePattern EMOJI = emojiCandidate.and(n -> findContainingEmoji(n) != null);
  public static final NodePattern punctOrEmoji = NodePattern.or(NodePattern.PUNCT, EMOJI);

  public static final NodePattern questionMark = NodePattern.N.form("\\?");
  /**
   * True when the node has a "?" attached as a punct dependent, or when its phrase ends at a "?"
   * or at the token just before one.
   */
  public static final NodePattern withQuestionMark =
    NodePattern.or(
      NodePattern.N.withDependent("punct", questionMark),
      phraseEndsWithPunct(questionMark));
  /**
   * Optional tilde, digits, any number of comma- or dot-separated digit groups, and an optional
   * magnitude letter; "~1,500.25k" is read as ~, 1, ",500", ".25", k and matches.
   */
  public static final NodePattern withNumberLikeForm = NodePattern.N.form("~?\\d+([,.]\\d+)*[kmgb]?");
  public static final NodePattern letterWord = NodePattern.N.letterWord();

  public static final NodePattern upperCase = NodePattern.N.formCaseSensitive("\\p{Lu}+");
  public static final NodePattern lowerCase = NodePattern.N.formCaseSensitive("\\p{Ll}+");
  /**
   * Matches any lower-to-upper or upper-to-lower switch between adjacent letters anywhere in the
   * form, as in "camelCase".
   */
  public static final NodePattern variableCase = NodePattern.N.formCaseSensitive(".*(\\p{Lu}\\p{Ll}|\\p{Ll}\\p{Lu}).*");

  public static final NodePattern capitalized = NodePattern.N.capitalized();
  /**
   * A property of the whole tree rather than of the node, so it is true for every node of an
   * all-caps sentence.
   */
  public static final NodePattern inAllCapitalizedSentence =
    NodePattern.custom(node -> node.tree().treeSupport().hasAllCapitalizedStyle(node.tree()));

  /**
   * A capital letter that neither a sentence start nor an all-caps sentence explains.
   */
  public static final NodePattern capitalizedMiddle =
    capitalized.andNot(NodePattern.custom(node -> TreeSupport.isCapitalizedSentenceStart(node)))
               .andNot(inAllCapitalizedSentence);

  public static final NodePattern comparisonOperators = NodePattern.N.form("[=<>]");
  /**
   * The minus class holds both the ASCII hyphen-minus (first, so literal) and U+2212; comparison
   * signs are added through comparisonOperators.
   */
  public static final NodePattern arithmetics = NodePattern.or(NodePattern.N.form("[-\u2212+*/%]"), comparisonOperators);

  /**
   * A token glued to a following "(", as in "f(x)" where "f" matches.
   */
  public static final NodePattern beforeParenth = NodePattern.N.noSpaceAfter().directlyBefore(NodePattern.N.form("[(]"));
  public static final NodePattern slash = NodePattern.N.form("/");
  public static final NodePattern backSlash = NodePattern.N.form("\\\\");
  public static final NodePattern anySlash = NodePattern.or(slash, backSlash);
  public static final NodePattern beforeSlash = NodePattern.N.noSpaceAfter().directlyBefore(slash);
  public static final NodePattern beforeSlashOrParenth = NodePattern.or(beforeSlash, beforeParenth);

  public static final NodePattern urlLike = NodePattern.N.form("[a-z]+://.*");
  /**
   * The node's phrase root must have a phrase that starts with a dash, asterisk or bullet-like
   * symbol.
   */
  public static final NodePattern startsLikeListItem =
      NodePattern.N.inPhrase(NodePattern.ROOT.withPhraseStart(NodePattern.N.form("[-*\u2022\u25CB]")));

  /**
   * The token glued right after "#", as "tag" in "#tag".
   */
  public static final NodePattern hashtag = NodePattern.N.noSpaceBefore().directlyAfter(NodePattern.N.form("#"));

  public static final NodePattern hardcodedProduct = NodePattern.or(
    NodePattern.N.form("wikileaks|kotlin|cassandra|markdown|gradle"),
    NodePattern.N.inFormSequence(0, "open", "collective")
  );
  public static final NodePattern hardcodedOrganization = NodePattern.N.form("Monsanto");
  /**
   * Nodes labelled PERSON, except the hard-coded product forms and forms made of two or more
   * capitals only.
   */
  public static final NodePattern nerPerson = NodePattern.N.label("PERSON").andNot(hardcodedProduct).andNot(NodePattern.N.formCaseSensitive("\\p{Lu}{2,}"));

  /**
   * Every node matches; the match simply gains a corrector that concatenates the node with the
   * preceding one.
   */
  public static final NodePattern forceConcatWithPrev = NodePattern.N.correct(NodeCorrector.concatenate(-1));

  public static final String nicknameMentionRegex = "@[\\p{L}\\d.]+";
  private static final NodePattern nicknameMention = NodePattern.N.formCaseSensitive(nicknameMentionRegex);

  private static final NodePattern personMentionStart = NodePattern.N.formCaseSensitive("@\\p{Lu}[\\p{L}\\d.]+");
  public static final NodePattern personMentionEnd =
    NodePattern.or(
      nicknameMention,
      personMentionStart,
      NodePattern.N.formCaseSensitive("\\p{Lu}[\\p{L}\\d]+").directlyAfter(skipBack(dot.noSpaceAround(), personMentionStart))
    );

  public static final NodePattern parenthesis = NodePattern.N.form("[()]");
  public static final NodePattern openingParen = NodePattern.N.form("\\(");
  public static final NodePattern closingParen = NodePattern.N.form("\\)");

  /**
   * Scans the tree's tokens from the start, counting "(" as +1 and ")" as -1, and answers true as
   * soon as the count drops below zero at or before the node. In "(a) b)" the first ")" brings the
   * count back to 0 and gives false, while the second takes it to -1 and gives true. Once any
   * earlier ")" has taken the count negative, every later ")" also gives true.
   */
  static final NodePattern unpairedClosingParen = closingParen.and(node -> {
    List<Node> nodes = node.tree().nodes();
    int nesting = 0;
    for (Node n : nodes) {
      if ("(".equals(n.form())) nesting++;
      else if (")".equals(n.form())) nesting--;

      if (nesting < 0) return true;
      if (n == node) break;
    }
    return false;
  });

  /**
   * True only when the tree has a stubbed sentence and an Unknown exclusion starts strictly after
   * the node's end and no later than the next token's start; for a node ending at 5 and a next
   * token at 9, offsets 6 to 9 qualify and 5 does not.
   */
  public static final NodePattern beforeUnknownExclusion = NodePattern.custom(n -> {
    Node next = n.nextNode();
    StubbedSentence stubbed = n.tree().stubbed;
    return next != null
      && stubbed != null
      && stubbed.sentence().getExclusions().stream()
      .anyMatch(e -> e.getKind() == Exclusion.Kind.Unknown
        && e.getOffset() > n.endOffset() && e.getOffset() <= next.startOffset());
  }).trace("beforeUnknownExclusion");

  /**
   * Requires two Markup exclusions: one at exactly the phrase's first offset and one at exactly
   * its last offset; a tree without a stubbed sentence never matches.
   */
  public static final NodePattern surroundedByMarkup = NodePattern.custom(n -> {
    StubbedSentence stubbed = n.tree().stubbed;
    if (stubbed == null) return false;

    Node start = n.phraseStart();
    Node end = n.phraseEnd();
    List<Exclusion> exclusions = stubbed.sentence().getExclusions();
    return exclusions.stream().anyMatch(e -> e.getKind() == Exclusion.Kind.Markup && e.getOffset() == start.startOffset())
      && exclusions.stream().anyMatch(e -> e.getKind() == Exclusion.Kind.Markup && e.getOffset() == end.endOffset());
  }).trace("surroundedByMarkup");

  /**
   * Checks only that some "(" exists before and some ")" exists after, not that they form one
   * pair; in "(a) b (c)" the word b matches.
   */
  public static final NodePattern inParentheses = NodePattern.custom(node ->
    node.back().anyMatch(openingParen::matches) && node.forward().anyMatch(closingParen::matches)
  );

  /**
   * The phrase must end at ")" and start at the "(" itself, at the punctuation just before it, at
   * the token just after it, or at punctuation that follows it.
   */
  public static final NodePattern parenthesizedPhrase = NodePattern.N
    .withPhraseEnd(closingParen)
    .withPhraseStart(
      NodePattern.or(
        openingParen,
        NodePattern.PUNCT.directlyBefore(openingParen),
        NodePattern.N.directlyAfter(openingParen),
        CommonPatterns.skipBack(NodePattern.PUNCT, CommonPatterns.openingParen)
      )
    );

  /**
   * A single token with a quote mark glued on each side, with no space between.
   */
  public static final NodePattern quotedWord = NodePattern.N.noSpaceAround().directlyAfter(Quotes.ANY).directlyBefore(Quotes.ANY);

  public static final NodePattern reportWithPrevWord =
    NodePattern.custom((node, match) -> match.withReportedRange(withPrevWord(node), node.tree()));

  /**
   * Reports from the node's start to the next token's end, or just the node when it is the last
   * token.
   */
  public static final NodePattern reportWithNext =
    NodePattern.custom((node, match) -> match.withReportedRange(node.startOffset(), (node.nextNode() != null ? node.nextNode() : node).endOffset(), node.tree()));

  /**
   * Widens the report by one character after the node, or by one before it when the text ends
   * there. With text length 10, a node at 3..5 reports 3..6, and a node at 8..10 reports 7..10;
   * the start is clamped at 0.
   */
  public static final NodePattern highlightPlusOneChar =
    NodePattern.custom((node, match) -> {
      Tree tree = node.tree();
      int nextChar = node.endOffset() + 1;
      int prevChar = node.startOffset() - 1;
      return nextChar <= tree.text().length() ? match.withReportedRange(node.startOffset(), nextChar, tree) :
        match.withReportedRange(Math.max(0, prevChar), node.endOffset(), tree);
    });

  @Language("RegExp")
  public static final String currencySymbols = "[$\u00A3\u20AC\u00A5\u20BD]";

  /**
   * Parses the node and the token two places on as ints, as in "3 - 7", where 3 < 7 gives true; a
   * form that is not an integer gives false.
   */
  public static final NodePattern ascendingRange =
    NodePattern.custom(node -> {
      try {
        return Integer.parseInt(node.form()) < Integer.parseInt(node.neighbor(2).form());
      } catch (NumberFormatException ignored) {
        return false;
      }
    });

  public static final NodePattern conjBeforeHead = NodePattern.N.beforeHead().withHeadRelation("conj");

  public static final NodePattern dashLikeHyphens = NodePattern.N.form("-{1,3}");
  /**
   * "!!" or "??" used as an operator rather than as emphasis: spaced on both sides, spaced before
   * and followed by punctuation other than ! or ?, wrapped in quotes, or glued after ")" or before
   * a token starting with ".". The expressive punctuation patterns exclude these.
   */
  private static final NodePattern specialOperator =
    NodePattern.N.form("!!|\\?\\?").andOr(
      NodePattern.N.spaceAround(),
      NodePattern.N.spaceBefore().directlyBefore(NodePattern.PUNCT.noForm("[!?]")),
      quotedWord,
      NodePattern.N.noSpaceBefore().andOr(
        NodePattern.N.directlyAfter(closingParen),
        NodePattern.N.noSpaceAfter().directlyBefore(NodePattern.N.form("[.].*"))));

  /**
   * emojiUse excludes these symbols from emoji reports.
   */
  public static final NodePattern arrow = NodePattern.N.form("[\u21DF\u21DE\u2190\u2192\u2191\u2193\u2198\u2196\u21E5\u21E7\u23CE\u21A9\u21B5\u21E9\u232B\u2326\u2194]");
  public static final NodePattern ellipsis = NodePattern.N.form("\u2026|\\.\\.\\.");

  /**
   * The code fragment ranges of a tree's text, computed by CodeDetector and held in a TreeCache
   * that inCodeContext reads through getCached.
   */
  private static final TreeCache<List<TextRange>> treeCodeFragments =
    new TreeCache<>("treeCodeFragments", t -> CodeDetector.findCodeFragments(t.text()));

  public static final NodePattern inCodeContext =
    NodePattern.custom(n -> {
      List<TextRange> fragments = n.tree().getCached(treeCodeFragments);
      // The node counts only when a single fragment encloses its whole range; partial overlap is
      // not enough.
      return fragments.stream().anyMatch(r -> r.encloses(n.textRange()));
    }).trace("inCodeContext");

  /**
   * Matches the second of two equal letter words, as in "the the". It skips cases where the first
   * word is glued after a hyphen, as in "self-made made", and cases where the second is glued
   * before a hyphen. Camel-case forms with no POS are also skipped. Finally the caller's condition
   * gets (previous, current), and the corrector deletes the current node.
   */
  public static NodePattern repeatedWord(BiPredicate<Node, Node> condition) {
    return letterWord.sameWordAs(-1)
      .directlyAfter(NodePattern.not(NodePattern.N.noSpaceBefore().directlyAfter(CommonPatterns.HYPHEN_NODE)))
      .andNot(NodePattern.N.noPos().formCaseSensitive(".*\\p{Ll}\\p{Lu}.*"))
      .andNot(NodePattern.N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_NODE))
      .reportEverythingTouched()
      .and(node -> condition.test(node.neighbor(-1), node))
      .correct(NodeCorrector.replace(""));
  }

  public static NodePattern twoWordRepetition() {
    // A lowercase word with a capitalized word two tokens on, as with "will" in "will go Will go".
    NodePattern lowBeforeCapitalized = NodePattern.not(capitalized).withNeighbor(2, capitalized);
    // Matches "a b a b" at the first "a": the anchor equals the token two places on, and so does
    // its next token. The corrector removes the anchor and neighbor(1), the first copy. Matches
    // where a lowercase form repeats as a capitalized one are excluded.
    return letterWord.sameWordAs(2).directlyBefore(letterWord.sameWordAs(2))
      .andNot(lowBeforeCapitalized)
      .andNot(NodePattern.N.directlyBefore(lowBeforeCapitalized))
      .reportEverythingTouched()
      .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), ""));
  }

  /**
   * Matches three repetitions of the same word, unless one of the {@code exceptions} matches at one of the
   * three words or the two before them, and also at the node three positions after it.
   */
  public static NodePattern threeWordRepetition(NodePattern... exceptions) {
    // Anchored at the first word of "a b c a b c": each of the three tokens equals the one three
    // places on. The corrector removes the anchor through neighbor(2), the first copy.
    return letterWord.sameWordAs(3)
      .directlyBefore(letterWord.sameWordAs(3).directlyBefore(letterWord.sameWordAs(3)))
      .reportEverythingTouched()
      .and((node, match) -> {
        for (NodePattern exception : exceptions) {
          // Each of the three repeated words and the two before the anchor is tested with its
          // counterpart three positions on, as the exception may start before the repeated words
          // ("the result of the result of the query" repeats "result of the") or within them ("of
          // the result of the result of"); the first exception that fits prevents the match and
          // records why.
          for (Node start : node.back().limit(3).append(node.forward().skip(1).limit(2)).toList()) {
            NodeMatch traced = exception.match(start);
            if (traced != null && exception.matches(start.neighbor(3))) {
              return match.preventedBy(traced.traceLog);
            }
          }
        }
        return match;
      })
      .correct(NodeCorrector.removeNodes(NodePointer.anchor(), NodePointer.neighbor(2)));
  }

  public static NodePattern possiblyConj(NodePattern pattern) {
    // The node matches, or it is a conj dependent whose head matches; a conj node that matches on
    // its own is enough.
    return possiblySkipUp("conj", pattern);
  }

  /** Matches {@code pattern}; for conj dependents, their conj head must match {@code pattern} as well. */
  public static NodePattern trueAlsoForConjHead(NodePattern pattern) {
    return pattern.andOr(NodePattern.N.noHeadRelation("conj"), NodePattern.N.withHead("conj", pattern));
  }

  /**
   * Unlike possiblyConj, a conj dependent is judged only by its head, never by itself.
   */
  public static NodePattern skipConjUp(NodePattern pattern) {
    return skipUp("conj", pattern);
  }

  public static NodePattern possiblySkipDown(String rel, NodePattern pattern) {
    // The node itself matches, or one of its dependents with relation rel matches.
    return NodePattern.or(pattern, NodePattern.N.withDependent(rel, pattern));
  }

  public static NodePattern possiblySkipUp(String rel, NodePattern pattern) {
    return possiblySkipUp(NodePattern.N.withHeadRelation(rel), pattern);
  }

  public static NodePattern possiblySkipUp(NodePattern toSkip, NodePattern pattern) {
    // Generalizes the string form: toSkip decides which nodes may defer to their head.
    return NodePattern.or(pattern, toSkip.withHead(pattern));
  }

  /**
   * Modifies {@param pattern} to also match if it matches one of the head of the current node, if the corresponding dependency relation is {@param rel}.
   * To match, the node lacking {@param rel} must satisfy {@param pattern}.
   */
  public static NodePattern skipUp(String rel, NodePattern pattern) {
    return NodePattern.or(NodePattern.not(NodePattern.N.withHeadRelation(rel)).and(pattern),
                          NodePattern.N.withHead(rel, pattern));
  }

  /**
   * Matches a node directly after one matching {@param prev}, possibly with one {@param toSkip} node in between.
   */
  public static NodePattern afterSkipping(NodePattern toSkip, NodePattern prev) {
    return NodePattern.N.directlyAfter(skipBack(toSkip, prev));
  }

  /**
   * Matches a node that matches {@param toMatch}, or a {@param toSkip} node directly after one matching {@param toMatch}.
   */
  public static NodePattern skipBack(NodePattern toSkip, NodePattern toMatch) {
    // For skipBack(dot, x): a "." counts when it directly follows an x token, and any other token
    // counts when it is itself an x. A dot that happens to match x but does not follow one fails.
    return NodePattern.or(toSkip.directlyAfter(toMatch), NodePattern.not(toSkip).and(toMatch));
  }

  /**
   * Matches a node directly before one matching {@param next}, possibly with one {@param toSkip} node in between.
   */
  public static NodePattern beforeSkipping(NodePattern toSkip, NodePattern next) {
    return NodePattern.N.directlyBefore(skipForward(toSkip, next));
  }

  /**
   * Matches a node that matches {@param toMatch}, or a {@param toSkip} node directly before one matching {@param toMatch}.
   */
  public static NodePattern skipForward(NodePattern toSkip, NodePattern toMatch) {
    return NodePattern.or(toSkip.directlyBefore(toMatch), NodePattern.not(toSkip).and(toMatch));
  }

  public static NodeCorrector replaceWithWhitespace(Node punct, String replacement) {
    // Rewrites the node together with the whitespace on both sides of it, so in "a , b" the text
    // ", " between a and b becomes the replacement.
    return NodeCorrector.rawReplace(includeSurroundingWhitespace(punct), replacement);
  }

  /**
   * Spans from the end of the previous token to the start of the next. With a 0..1, "," 2..3 and b
   * 4..5 it gives 1..4; at either end of the tree the node's own edge is used.
   */
  public static TextRange includeSurroundingWhitespace(Node node) {
    Node prev = node.prevNode(), next = node.nextNode();
    return new TextRange(prev != null ? prev.endOffset() : node.startOffset(), next != null ? next.startOffset() : node.endOffset());
  }

  /**
   * The marked token must sit between a head on its left and a dependent of that head on its right
   * that matches dependentPattern. The token before it must not share a phrase with anything after
   * it, so the mark falls on the boundary where the left phrase ends.
   */
  public static NodePattern separatesHeadDependent(NodePattern dependentPattern) {
    return NodePattern.N.markAs("Punct")
      .directlyBefore(NodePattern.N.inPhrase(NodePattern.N.after("Punct").withHead(NodePattern.N.before("Punct")).and(dependentPattern)))
      .andNot(NodePattern.N.directlyAfter(NodePattern.N.inPhrase(NodePattern.N.after("Punct"))));
  }

  /**
   * Mirror of separatesHeadDependent: the dependent is on the left, its head is on the right, and
   * no phrase may run across the mark from the right.
   */
  public static NodePattern separatesDependentHead(NodePattern dependentPattern) {
    return NodePattern.N.markAs("Punct")
      .directlyAfter(NodePattern.N.inPhrase(NodePattern.N.before("Punct").withHead(NodePattern.N.after("Punct")).and(dependentPattern)))
      .andNot(NodePattern.N.directlyBefore(NodePattern.N.inPhrase(NodePattern.N.before("Punct"))));
  }

  public static NodePattern highlightWithTrailingSpace() {
    return NodePattern.custom((node, match) -> match.withReportedRange(withTrailingSpace(node), node.tree()));
  }

  @NotNull
  public static TextRange withTrailingSpace(Node node) {
    Node next = node.nextNode();
    return new TextRange(node.startOffset(), next == null ? node.endOffset() : next.startOffset());
  }

  /**
   * Non-punctuation tokens, plus hyphen-like tokens glued on both sides, so hyphenated compounds
   * count as one word.
   */
  static final NodePattern reportingWordPart = NodePattern.or(
    NodePattern.not(NodePattern.PUNCT).andNot(punctForm),
    CommonPatterns.HYPHEN_LIKE_NODE.noSpaceAround());

  /**
   * Punctuation that needs the preceding word in the report, leaving out opening quotes and
   * brackets (space before, none after), which belong to the following word.
   */
  private static final NodePattern mustIncludePrevWord = NodePattern.or(
    NodePattern.PUNCT,
    punctForm
  ).andNot(NodePattern.N.spaceBefore().noSpaceAfter().andOr(Quotes.ANY, NodePattern.N.form("[(\\[<{]")));

  static final String smileyEyes = "[:;=]";
  static final String smileyMouth = "[)\\](\\[/\\\\*opd3\u043E\u0440\u0437\u0441><]";

  /**
   * back() starts at place itself. Leading punctuation that needs a word is dropped first, then
   * tokens glued to a preceding word part. The first token left is the word start, or the tree's
   * first token when none is left. For "well-known!" the "!", "known" and "-" are dropped and the
   * range starts at "well".
   */
  public static TextRange withPrevWord(Node place) {
    Node wordStart = place.back()
      .dropWhile(mustIncludePrevWord::matches)
      .dropWhile(NodePattern.N.noSpaceBefore().directlyAfter(reportingWordPart)::matches)
      .findFirst().orElse(null);
    Tree tree = place.tree();
    int start = (wordStart == null ? tree.nodes().getFirst() : wordStart).startOffset();
    int end = place.endOffset();
    // A report that is one character wide is widened by one character to the right when the text
    // goes on; "!" at 0..1 becomes 0..2.
    if (start == end - 1 && end < tree.text().length()) {
      end++;
    }
    return new TextRange(start, end);
  }

  public static NodePattern highlightPhrase() {
    // Marks the phrase's first non-punctuation token, or the token after a leading punctuation
    // mark, and reports from there to the last non-punctuation token; in "(really)" only "really"
    // is reported.
    return NodePattern.N.withPhraseStart(NodePattern.or(NodePattern.not(NodePattern.PUNCT).markAs("PhraseStart"),
                                                        NodePattern.PUNCT.directlyBefore(NodePattern.N.markAs("PhraseStart"))))
      .withPhraseEnd(NodePattern.or(NodePattern.not(NodePattern.PUNCT).reportRangeTo("PhraseStart"),
                                NodePattern.PUNCT.directlyAfter(NodePattern.N.reportRangeTo("PhraseStart"))));
  }

  public static boolean isCustomCase(String form) {
    // The first character is skipped, so "Foo" is false while "FooBar" and "ABC" are true.
    return form.chars().skip(1).anyMatch(Character::isUpperCase);
  }

  /**
   * Only split points strictly inside the string are tried. Both halves must be known words and
   * suggested by the spellchecker, and they are joined with one space.
   */
  private static Optional<String> splitToTwoWords(String concat, TreeSupport support, int splitIndex) {
    if (splitIndex > 0 && splitIndex < concat.length()) {
      String w1 = concat.substring(0, splitIndex);
      String w2 = concat.substring(splitIndex);
      if (isWord(support, w1) && isWord(support, w2) &&
          support.isSuggestedBySpellchecker(w1) && support.isSuggestedBySpellchecker(w2)) {
        return Optional.of(w1 + " " + w2);
      }
    }
    return Optional.empty();
  }

  private static boolean isWord(TreeSupport support, String s) {
    // A known word here is not custom-cased and has at least one reading with a POS.
    return !isCustomCase(s) && support.tagToken(s).tokenReadings().stream().anyMatch(r -> r.pos() != null);
  }

  /**
   * Returns a node pattern which matches two space-separated unknown words like "pi ckle" that are not both
   * accepted by the spellchecker.
   *
   * Suggests joining them ("pi ckle" -> "pickle") if the joined form is suggested by the spellchecker,
   * otherwise suggests moving the space by one character in either direction.
   *
   * @param msgFormat format for String#format with the first suggestion as the single String parameter (%s)
   */
  public static NodePattern misplacedSpace(String msgFormat) {
    return misplacedSpace(msgFormat, letterWord.noPos());
  }

  public static NodePattern misplacedSpace(String msgFormat, NodePattern unknownWord) {
    // Two adjacent unknown words with a space between. The second must not start "et al", the
    // first must not be glued after a letter word, and the token after the pair must not be a
    // glued letter word. The pair is skipped when the spellchecker accepts both words.
    return
      unknownWord
        .spaceAfter().directlyBefore(unknownWord.andNot(etAl))
        .andNot(NodePattern.N.noSpaceBefore().directlyAfter(letterWord))
        .andNot(NodePattern.N.withNeighbor(2, letterWord.noSpaceBefore()))
        .andNot(NodePattern.custom(n -> n.tree().treeSupport().isAcceptedBySpellchecker(n.form()) &&
          n.tree().treeSupport().isAcceptedBySpellchecker(n.neighbor(1).form())))
        .and((n1, match) -> {

      // "pi ckle" gives "pickle", which is offered when the spellchecker suggests it. Otherwise
      // the space is moved one place each way: "th ecat" becomes "thecat", and splitting at index
      // 3 gives "the cat".
      Node n2 = n1.neighbor(1);
      String concat = n1.form() + n2.form();
      List<String> suggestions = new ArrayList<>();
      TreeSupport support = n1.tree().treeSupport();
      if (!isCustomCase(concat) && support.isSuggestedBySpellchecker(concat)) {
        suggestions.add(concat);
      }
      else {
        splitToTwoWords(concat, support, n1.form().length() - 1).ifPresent(suggestions::add);
        splitToTwoWords(concat, support, n1.form().length() + 1).ifPresent(suggestions::add);
      }
      // The message uses the first suggestion, and the corrector replaces both tokens with the
      // whole list. When there is no suggestion, null is returned and the pattern does not match.
      if (!suggestions.isEmpty()) {
        return match.withMessage(String.format(msgFormat, suggestions.getFirst())).
          withCorrector(NodeCorrector.replaceNodes(n1, n2, () -> suggestions));
      }

      return null;
    });
  }

  public static NodePattern latinCyrillicConfusion(String latText, String cyrText, String msgFormat, String hint, String filterOutPos) {
    // Parallel strings: the character at index i in one corresponds to the character at index i in
    // the other. Both hold 22 characters, and the loop below relies on equal lengths.
    String latinChars = "ceoapxyi\u00EB\u00EFETIOPAHKXCBM",
      cyrChars = "\u0441\u0435\u043E\u0430\u0440\u0445\u0443\u0456\u0451\u0457\u0415\u0422\u0406\u041E\u0420\u0410\u041D\u041A\u0425\u0421\u0412\u041C";

    Map<Character, Character> latCyrCorrespondences = new HashMap<>(), cyrLatCorrespondences = new HashMap<>();
    for (int i = 0; i < latinChars.length(); i++) {
      latCyrCorrespondences.put(latinChars.charAt(i), cyrChars.charAt(i));
      cyrLatCorrespondences.put(cyrChars.charAt(i), latinChars.charAt(i));
    }

    // True when a Latin letter and a Cyrillic letter stand next to each other anywhere in the
    // string.
    Pattern cyrLat = Pattern.compile(".*(\\p{InCyrillic}\\p{IsLatin}|\\p{IsLatin}\\p{InCyrillic}).*");

    // Glues to the form the nearest alphabetic character in the whole sentence on each side, even
    // one from a neighbouring word, so an all-Latin word next to Cyrillic text still shows a
    // script switch.
    var nextToForeignSymbols = NodePattern.custom(node -> {
      String sentence = node.tree().text();
      String prev = new StringBuilder(sentence.substring(0, node.startOffset())).reverse().toString().chars()
        .mapToObj(c -> (char) c).filter(c -> Character.isAlphabetic(c)).findFirst().map(c -> "" + c).orElse("");
      String next = sentence.substring(node.endOffset()).chars()
        .mapToObj(c -> (char) c).filter(c -> Character.isAlphabetic(c)).findFirst().map(c -> "" + c).orElse("");
      return cyrLat.matcher(prev + node.form() + next).matches();
    });

    EnglishTagger engTagger = EnglishTagger.INSTANCE;
    // A form that mixes scripts itself always qualifies. Otherwise the word must be unknown and
    // spaced or first, and either be two or more letters next to the other script, not all caps
    // and not mixed case, or be a lone letter with no dependents that is not an initial before a
    // glued dot or a foreign or appositive tail. Every character must appear in the maps, and
    // one-letter matches are reported with their trailing space.
    return NodePattern.or(NodePattern.N.form(".*(\\p{InCyrillic}\\p{IsLatin}|\\p{IsLatin}\\p{InCyrillic}).*"),
                          NodePattern.or(NodePattern.N.spaceBefore(), CommonPatterns.firstWord).noPos().andOr(
                            nextToForeignSymbols.andNot(upperCase).andNot(variableCase).form("..+"),
                            NodePattern.not(capitalizedMiddle).form(".").inCloudTree()
                              .andNot(CommonPatterns.possiblyConj(
                                NodePattern.N.withHeadRelation("appos|flat:foreign").afterHead()
                                  .andNot(NodePattern.N.withNextSibling(letterWord))
                              ))
                              .andNot(NodePattern.N.directlyBefore(dot.noSpaceBefore()))
                              .noDependents()
                          )
                          .and(NodePattern.custom(node -> node.form().chars().mapToObj(c -> (char) c)
                            .allMatch(c -> latCyrCorrespondences.get(c) != null || cyrLatCorrespondences.get(c) != null)))
                          .withSubstringHint(hint)
    ).andOr(NodePattern.N.form("..+"), CommonPatterns.highlightWithTrailingSpace())
      .and((node, match) -> {
        // Builds one variant fully in Latin and one fully in Cyrillic; characters without a
        // counterpart are kept as they are.
        StringBuilder latVariant = new StringBuilder();
        StringBuilder cyrVariant = new StringBuilder();
        for (char c : node.form().toCharArray()) {
          cyrVariant.append(latCyrCorrespondences.getOrDefault(c, c));
          latVariant.append(cyrLatCorrespondences.getOrDefault(c, c));
        }

        // A variant survives only if it no longer mixes scripts and is known, either to the
        // English tagger in lowercase or to the tree's tagger through a reading that filterOutPos
        // does not exclude.
        List<String> outputList =
          Stream.of(latVariant.toString(), cyrVariant.toString())
            .filter(v -> !cyrLat.matcher(v).matches())
            .filter(v ->
                      !engTagger.tag(List.of(v.toLowerCase(Locale.ROOT))).stream().allMatch(t -> t.isPosTagUnknown())
                        || !node.tree().treeSupport().tagToken(v).posReadings().stream()
                        .filter(r -> filterOutPos == null || !r.matches(filterOutPos))
                        .toList().isEmpty()
            )
            .toList();

        // Exactly one candidate must survive; none or both means the word is ambiguous and nothing
        // is reported.
        if (outputList.size() != 1) return null;
        String output = outputList.getFirst();
        // The common prefix length is the index of the first converted character. A form whose
        // first letter is Cyrillic gives 0, so that letter becomes the difference, and since it is
        // not Latin the cyrText prefix is used.
        int diffIndex = Strings.commonPrefix(node.form(), output).length();
        if (diffIndex == output.length()) return null;
        String difference = "" + node.form().charAt(diffIndex);
        boolean latin = difference.matches("\\p{IsLatin}");

        return match.withCorrector(NodeCorrector.replace(node, output).batchCapable("AlphabetConfusion"))
          .withMessage(String.format((latin ? latText : cyrText) + msgFormat, difference, output))
          .enableAutoFix();
      });
  }

  /**
   * Built lazily through a Supplier. Two or more "!" are replaced by one "!", while "??" or any
   * "?!"/"!?" mix becomes "?". Operator uses are excluded, and the report is widened to the
   * previous word.
   */
  public static Supplier<NodePattern> expressivePunctuation(String msgMultiExclamation, String msgMultiQuestion, String msgMultiPunctuation) {
    return () ->
      NodePattern.or(NodePattern.N.form("!{2,}").correct(NodeCorrector.replace("!"))
                                    .message(msgMultiExclamation),
                     NodePattern.or(NodePattern.N.form("\\?{2,}").message(msgMultiQuestion),
                                    NodePattern.N.form(".*(\\?!|!\\?).*").message(msgMultiPunctuation)
                     ).correct(NodeCorrector.replace("?")))
        .andNot(specialOperator)
        .and(reportWithPrevWord);
  }

  public static NodePattern exclamationMark(String msgExclamationMark, NodePattern customSuggestions) {

    // A single "!" after a word other than the excluded forms, slashes or asterisks, not glued
    // before "=" or "*", and not glued to a following word when it is spaced or follows a quote,
    // as in "x !important"; repeated "!" count unless they are an operator. The corrector comes
    // from customSuggestions, deletion before ")" or ".", ". " when glued to a following word, or
    // plain ".". Code and quoted text are never reported.
    return NodePattern.or(
      NodePattern.N.form("!")
        .directlyAfter(
          NodePattern.N.noForm("Yahoo|Joomla|[/*]")
            .andNot(NodePattern.N.form("FRITZ").withNeighbor(2, NodePattern.N.form("Box")))
            .includeIntoReport()
        )
        .andNot(NodePattern.N.noSpaceAfter().directlyBefore(NodePattern.N.form("=|\\*.*")))
        .andNot(
          NodePattern.N.directlyBefore(
            NodePattern.N.noHeadRelation("punct").noSpaceBefore())
            .andOr(NodePattern.N.spaceBefore(), NodePattern.N.directlyAfter(Quotes.ANY)))
        .includeIntoReport(),
      NodePattern.N.form("!{2,}").andNot(specialOperator))
      .and(reportWithPrevWord)
      .andOr(customSuggestions,
             NodePattern.N.directlyBefore(NodePattern.N.form("[).]")).correct(NodeCorrector.replace("")),
             NodePattern.N.noSpaceAfter().directlyBefore(NodePattern.not(NodePattern.PUNCT)).correct(NodeCorrector.replace(". ")),
             NodePattern.N.correct(NodeCorrector.replace("."))
      )
      .andNot(inCodeContext)
      .andNot(insideQuotes)
      .message(msgExclamationMark);

  }

  /**
   * The regex must cover the whole lowercase form. The rewritten form is tagged and must have a
   * POS reading that matches posAfterReplacement. A result that equals the replacement string
   * itself never counts.
   */
  public static NodePattern replacementProduces(@Language("RegExp") String regex, String replacement, @Language("RegExp") String posAfterReplacement) {
    Pattern formPattern = Pattern.compile("^" + regex + "$");
    RegexMatcher posMatcher = Regex.parse(posAfterReplacement).caseSensitiveMatcher();

    return NodePattern.custom(node -> {
      String replaced = formPattern.matcher(node.lowForm()).replaceAll(replacement);
      return !replaced.equals(replacement) && node.tree().treeSupport()
        .tagToken(replaced).posReadings().stream().anyMatch(posMatcher::matches);
    });
  }

  public static NodePattern smileyUse() {
    String smileyPossibleMiddle = "'?-?";

    String specificSmileys = "<3|o_o|\\*_\\*|\\^_\\^|\\^-\\^|\\._\\.|>_<|-_-";
    // A parenthesis attached as punct to a phrase that opens with a parenthesis, or that follows
    // "(", belongs to real bracketing and is not a smiley mouth.
    NodePattern pairedParen = parenthesis.withHead("punct",
                                                   NodePattern.or(NodePattern.N.withPhraseStart(parenthesis), NodePattern.N.directlyAfter(openingParen)));

    NodePattern star = NodePattern.N.form("\\*");
    // A "*" that has an earlier "*" glued to following text before it closes an emphasis pair and
    // is not a mouth.
    NodePattern pairedStar = star.and(n -> n.back().skip(1).anyMatch(star.noSpaceAfter()::matches));

    NodePattern smileySeparatedPattern =
      NodePattern.N.noSpaceAfter().andOr(
        NodePattern.N.form(smileyEyes).and(
          beforeSkipping(NodePattern.N.form(smileyPossibleMiddle),
                         NodePattern.N.form(smileyMouth).noDependents("flat:foreign")
                           .andNot(pairedParen)
                           .andNot(pairedStar)
                           .and((mouthStart, match) -> {
                             // forward() includes mouthStart, so the list holds the mouth and the
                             // run of glued ")" after it; a mouth such as "D" gives an empty list
                             // and lastParen -1.
                             List<Node> parens = mouthStart.forward().takeWhile(closingParen.noSpaceBefore()::matches).toList();
                             int lastParen = parens.size() - 1;
                             if (!parens.isEmpty() && !unpairedClosingParen.matches(parens.getFirst())) {
                               // the first paren closes an earlier opening one, so one paren is left out of the smiley
                               lastParen--;
                             }
                             // In "(see :))" the first ")" closes nothing unpaired, so SmileyEnd
                             // stays on it and the second ")" is left to close "(".
                             return match.withMarkedNode("SmileyEnd", lastParen < 0 ? mouthStart : parens.get(lastParen));
                           }))
      )
        .andNot(NodePattern.N.inFormSequence(0, "=", ">"))
        .andNot(NodePattern.N.noSpaceBefore().inFormSequence(1, "[+-]", ":", "\\*"))
        .andNot(colon.noSpaceAround().directlyBefore(NodePattern.N.form("/").noSpaceAfter())),
        NodePattern.N.inFormSequence(0, "<", "3").directlyBefore(NodePattern.N.markAs("SmileyEnd")),
        NodePattern.N.inFormSequence(0, "\\.", "_", "\\.").withNeighbor(2, NodePattern.N.noSpaceBefore().markAs("SmileyEnd")),
        NodePattern.N.inFormSequence(0, ">", "_", "<").withNeighbor(2, NodePattern.N.noSpaceBefore().markAs("SmileyEnd")),
        NodePattern.N.inFormSequence(0, "-", "_", "-").withNeighbor(2, NodePattern.N.noSpaceBefore().markAs("SmileyEnd")),
        NodePattern.N.inFormSequence(0, "\\*", "_", "\\*").withNeighbor(2, NodePattern.N.noSpaceBefore().markAs("SmileyEnd"))
      );


    // A spaced one-token smiley is deleted outright; a split smiley is removed from its eyes
    // through the token marked SmileyEnd.
    return NodePattern.or(
      // a smiley lexed as a single token
      NodePattern.or(NodePattern.N.form(smileyEyes + smileyPossibleMiddle + smileyMouth),
                     NodePattern.N.form(specificSmileys))
        .spaceBefore().correct(NodeCorrector.replace("")),
      smileySeparatedPattern.correct(NodeCorrector.removeNodes(NodePointer.anchor(), NodePointer.marked("SmileyEnd")))
    );
  }

  public static NodePattern emojiUse(String msgEmojiUse) {
    // A ":word:" code lexed as three glued tokens, anchored on the middle token, which must not be
    // capitalized and must not be followed by a glued non-punctuation token; the corrector removes
    // it from colon to colon.
    NodePattern chatEmojiNoWhitespaces =
      NodePattern.N.noSpaceAround().andNot(capitalized).inFormSequence(1, ":", "\\w+", ":")
        .andNot(NodePattern.N.withNeighbor(2, NodePattern.not(NodePattern.PUNCT).noSpaceBefore()));
    return NodePattern.or(
      NodePattern.custom((node, match) -> {
        NodeRange range = findContainingEmoji(node);
        if (range == null) return null;

        // An emoji range only one character wide is too small to show, so the report is widened to
        // the previous word; the corrector still removes only the emoji tokens.
        if (range.end().endOffset() - range.start().startOffset() == 1) {
          match = match.withReportedRange(withPrevWord(range.end()), node.tree());
        }
        return match.withCorrector(NodeCorrector.replaceNodes(range.start(), range.end(), ""));
      })
        // symbols that are not reported as emoji
        .noForm("[\u2318\u2325\u2303\u2423\u00A9\u00AE\u2122\u00B0\u2116\u25E1\u25CF\u2666\u25A0\u25CB\u2103]")
        .andNot(arrow),
      chatEmojiNoWhitespaces.correct(NodeCorrector.removeNodes(NodePointer.neighbor(-1), NodePointer.neighbor(1))))
      .message(msgEmojiUse);
  }

  @Nullable
  private static NodeRange findContainingEmoji(Node node) {
    // A token that is an emoji by itself is taken directly, with a glued variation selector if
    // there is one.
    if (isEmoji(node.form())) {
      return addVariationSelector(node, node);
    }
    if (Character.getType(node.form().codePointAt(0)) != Character.OTHER_SYMBOL) {
      return null;
    }

    // Extends over glued symbol tokens in both directions; getLast falls back to the node when the
    // run is empty.
    Node candidateStart = Iterables.getLast(node.back().takeWhile(emojiCandidate.noSpaceBefore()::matches), node);
    Node candidateEnd = Iterables.getLast(node.forward().takeWhile(emojiCandidate.noSpaceAfter()::matches), node);

    if (candidateStart != node || candidateEnd != node) {
      // Starts run from the farthest-back glued token up to the node, and ends from the node
      // forward, so longer sequences starting earlier are tried first; the first substring that is
      // an emoji wins.
      List<Node> starts = candidateStart.forward().takeWhile(n -> !n.isAfter(node)).toList();
      List<Node> ends = node.forward().takeWhile(n -> !n.isAfter(candidateEnd)).toList();

      for (Node start : starts) {
        for (Node end : ends) {
          String sequence = node.tree().text().substring(start.startOffset(), end.endOffset());
          if (isEmoji(sequence)) {
            return addVariationSelector(start, end);
          }
        }
      }
    }

    return null;
  }

  private static boolean isEmoji(String form) {
    if (EmojiManager.isEmoji(form)) {
      return true;
    }

    // A form ending in a variation selector also counts when the rest, which must be non-empty, is
    // an emoji.
    int lastCP = form.codePointBefore(form.length());
    int lastLen = Character.charCount(lastCP);

    return lastCP >= VARIATION_SELECTOR_MIN && lastCP <= VARIATION_SELECTOR_MAX
           && form.length() > lastLen && EmojiManager.isEmoji(form.substring(0, form.length() - lastLen));
  }

  private static NodeRange addVariationSelector(Node start, Node end) {
    Node next = end.nextNode();
    // The selector token is added only when it is glued to the end; otherwise the range stays
    // start..end.
    return variationSelector.matches(next) && end.endOffset() == next.startOffset() ? new NodeRange(start, next) : new NodeRange(start, end);
  }

  public static NodePattern plainReplace(String word1, String word2, String replacement) {
    // Index 1 anchors on word2, so the corrector replaces the range from the previous token
    // (word1) through the anchor.
    return
      NodePattern.N.inFormSequence(1, word1, word2).reportEverythingTouched().and((node, match) ->
        match.withCorrector(NodeCorrector.replaceNodes(node.neighbor(-1), node, replacement)));
  }


  public static NodeCorrector hyphenateNeighbors(Node first, Node second) {
    // Replaces the range from first through second with both forms joined by a hyphen, as "e mail"
    // becomes "e-mail".
    return NodeCorrector.replaceNodes(first, second, first.form() + "-" + second.form());
  }

  private static boolean areSameFormNeighbors(Node node1, Node node2) {
    // Case-insensitive, and the second node must be the very next token.
    return node1.form().equalsIgnoreCase(node2.form()) && node1.nextNode() == node2;
  }

  /**
   * A node pattern that matches if the node has more than one dependent with the {@param relations} label
   * and no two consecutive such dependents are adjacent nodes with the same form.
   * The match touches those dependents.
   */
  public static NodePattern severalDependents(String relations) {
    RegexMatcher matcher = Regex.parse(relations).caseSensitiveMatcher();
    return NodePattern.custom((node, match) -> {
      List<Node> dependents = new ArrayList<>();
      for (Node n : node.allDependents()) {
        if (matcher.matches(n.headRelation())) {
          dependents.add(n);
        }
      }

      // Consecutive matching dependents that are adjacent tokens with the same form, as in "very
      // very", reject the match outright.
      for (int i = 1; i < dependents.size(); i++) {
        if (areSameFormNeighbors(dependents.get(i - 1), dependents.get(i))) {
          return null;
        }
      }
      return (dependents.size() > 1) ?  match.withTouchedNodes(dependents) : null;
    });
  }

  /**
   * A dependent with no other dependent of the same head lying between the two, on either side.
   */
  public static final NodePattern closestDepToHead = NodePattern.N.markAs("ClosestDep").withHead(
    NodePattern.N.markAs("Head")
      .noDependents(NodePattern.N.between("ClosestDep", "Head"))
      .noDependents(NodePattern.N.between("Head", "ClosestDep"))
      .unmark("Head")
  );

  public static NodePattern capitalizedHasPos(String pos) {
    RegexMatcher matcher = Regex.parse(pos).caseSensitiveMatcher();
    // Tags the form with its first letter uppercased and tests the POS readings of that form.
    return NodePattern.custom(n -> n.tree().treeSupport().tagToken(StringTools.uppercaseFirstChar(n.form())).posReadings().stream().anyMatch(matcher::matches));
  }

  public static NodePattern lowercasedHasPos(String pos) {
    RegexMatcher matcher = Regex.parse(pos).caseSensitiveMatcher();
    return NodePattern.custom(n -> n.tagIndependentlyLowForm().posReadings().stream().anyMatch(matcher::matches));
  }

  /**
   * Fixes a one-token form, or a two-token form whose anchor is the first word, to the product
   * name; the corrector spans both tokens, and msgFormat receives the same name.
   */
  public static NodePattern googleProducts(String msgFormat) {
    return NodePattern.or(
      NodePattern.N.form("googlemaps?").correct(NodeCorrector.replace("Google Maps"))
        .message(String.format(msgFormat, "Google Maps")),
      NodePattern.N.form("google").directlyBefore(NodePattern.or(
        NodePattern.N.form("map")
          .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "Google Maps"))
          .message(String.format(msgFormat, "Google Maps")),
        NodePattern.N.form("docks")
          .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "Google Docs"))
          .message(String.format(msgFormat, "Google Docs"))
      ))
    );
  }

  public static boolean haveSameLemma(Node n1, Node n2) {
    // True when the two nodes share at least one lemma reading.
    return n1.lemmaReadings().stream().anyMatch(n2.lemmaReadings()::contains);
  }

  public static boolean haveSamePos(Node n1, Node n2) {
    return n1.posReadings().stream().anyMatch(n2.posReadings()::contains);
  }

  public static NodeCorrector capitalizeNode(Node node) {
    // Uppercases only the first character and leaves the rest as typed.
    return NodeCorrector.replace(node, StringTools.uppercaseFirstChar(node.form()));
  }

  public static NodeCorrector lowercaseNode(Node node) {
    return NodeCorrector.rawReplace(node.textRange(), node.lowForm());
  }

  public static final NodePattern capitalize = NodePattern.custom((n, match) -> match.withCorrector(capitalizeNode(n)));
  public static final NodePattern toLowerCase = NodePattern.custom((n, match) -> match.withCorrector(lowercaseNode(n)));

  public static boolean isInsidePattern(Node node, ai.grazie.nlp.patterns.Pattern pattern) {
    // Runs the pattern over the whole text on every call; the node counts when its whole range
    // lies inside one found range, with an exclusive end.
    return pattern.find(node.tree().text()).stream().anyMatch(r -> r.getStart() <= node.startOffset() && node.endOffset() <= r.getEndExclusive());
  }

  public static NodePattern phraseStartsWithPunct(NodePattern punct) {
    // The phrase starts at the punctuation itself or at the token right after it.
    return NodePattern.N.withPhraseStart(NodePattern.or(punct, NodePattern.N.directlyAfter(punct)));
  }

  public static NodePattern phraseEndsWithPunct(NodePattern punct) {
    return NodePattern.N.withPhraseEnd(NodePattern.or(punct, NodePattern.N.directlyBefore(punct)));
  }
}
