package ai.grazie.rules.tree;

import ai.grazie.rules.util.CharUtil;

import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.languagetool.tools.StringTools;

/**
 * A correction of a sentence: alternative suggestions, each a list of text changes.
 * <p>Absolute correctors act on given nodes or ranges; {@link Relative} ones are resolved against a finished match.
 * Replacing words keeps their case where the tree support says so ({@link TreeSupport#shouldPreserveCase});
 * deleting words also deletes the space on one side; inserted closing punctuation sticks to the word before it,
 * and an inserted text ending in a space takes the place of the spaces it meets.</p>
 */
@NullMarked
public abstract class NodeCorrector {
  /**
   * An inserted text starting with one of these characters moves back over the spaces before the
   * insertion point, so it attaches to the preceding word.
   */
  private static final String closingPunctuation = ",.;:!?…";
  /**
   * Orders by start, then by end; merge depends on this order to fuse neighbouring changes in one
   * pass.
   */
  private static final Comparator<TextChange> byRange =
    Comparator.comparingInt((TextChange c) -> c.range().start()).thenComparingInt(c -> c.range().end());

  /** the span the corrector acts on, for {@link #calcChangeRange()} when it has no changes; null if unknown */
  private final @Nullable TextRange target;
  /**
   * Null means the corrector can't be applied together with others; join keeps an id only when
   * both sides have the same one.
   */
  private final @Nullable String batchId;

  protected NodeCorrector(@Nullable TextRange target, @Nullable String batchId) {
    this.target = target;
    this.batchId = batchId;
  }

  /** The alternative suggestions; each is the list of sentence-relative changes it makes, sorted, non-overlapping. */
  public abstract List<List<TextChange>> suggestions();

  /** The span all changes of all suggestions touch (the span acted on if there are none). */
  public TextRange calcChangeRange() {
    List<TextChange> changes = StreamEx.of(suggestions()).flatMap(List::stream).toList();
    if (changes.isEmpty()) {
      // Only a corrector with no target and no changes gets here, such as joinAll of an empty
      // collection.
      if (target == null) throw new IllegalStateException("A corrector of nothing has no change range");
      return target;
    }
    // The hull over all suggestions: changes at [3,5) and [10,12) give [3,12).
    return new TextRange(changes.stream().mapToInt(c -> c.range().start()).min().orElseThrow(),
                         changes.stream().mapToInt(c -> c.range().end()).max().orElseThrow());
  }

  /** Both corrections at once: one suggestion per pair of alternatives; a null one changes nothing. */
  public NodeCorrector join(@Nullable NodeCorrector other) {
    // A null other leaves this corrector as it is.
    if (other == null) return this;
    // An unknown target takes the other one; two known targets give their hull, gap included:
    // [2,4) and [7,9) give [2,9).
    TextRange range = target == null ? other.target : other.target == null ? target :
                      new TextRange(Math.min(target.start(), other.target.start()), Math.max(target.end(), other.target.end()));
    // The cross product gives 2 × 3 = 6 suggestions for 2 and 3 alternatives; if either side has
    // no suggestion, the join has none. It is computed only when first asked for.
    return of(range, Objects.equals(batchId, other.batchId) ? batchId : null,
              () -> StreamEx.of(suggestions()).cross(other.suggestions()).mapKeyValue(NodeCorrector::merge).toList());
  }

  /** The same corrector, marked so that corrections with the same id can be applied together. */
  public NodeCorrector batchCapable(String batchId) {
    return of(target, batchId, this::suggestions);
  }

  public @Nullable String batchId() {
    return batchId;
  }

  private static NodeCorrector of(@Nullable TextRange target, @Nullable String batchId, Supplier<List<List<TextChange>>> suggestions) {
    // The memoized supplier computes the suggestions at most once, although calcChangeRange, join
    // and the match checks each read them.
    Supplier<List<List<TextChange>>> memoized = Suppliers.memoize(suggestions::get);
    return new NodeCorrector(target, batchId) {
      @Override
      public List<List<TextChange>> suggestions() {
        return memoized.get();
      }
    };
  }

  /** The changes of both lists in text order; touching or overlapping changes become one. */
  private static List<TextChange> merge(List<TextChange> first, List<TextChange> second) {
    List<TextChange> result = new ArrayList<>();
    for (TextChange change : StreamEx.of(first).append(second).sorted(byRange)) {
      TextChange last = result.isEmpty() ? null : result.getLast();
      // A change starting at or before the end of the previous one is fused with it. [3,5)→"a" and
      // [5,5)→"b" give [3,5)→"ab", with the texts in sorted order.
      if (last != null && change.range().start() <= last.range().end()) {
        result.set(result.size() - 1, new TextChange.Replacement(
          new TextRange(last.range().start(), Math.max(last.range().end(), change.range().end())), last.text() + change.text()));
      } else {
        result.add(change);
      }
    }
    return result;
  }

  // ---------------- absolute correctors

  /** Replaces the node by each of the alternatives; {@code ""} deletes it. */
  public static NodeCorrector replace(Node node, String... alternatives) {
    return replaceNodes(node, node, alternatives);
  }

  public static NodeCorrector replace(Node node, List<String> alternatives) {
    return replaceNodes(node, node, () -> alternatives);
  }

  public static NodeCorrector removeNode(Node node) {
    return replace(node, "");
  }

  /** Replaces the text from {@code from} to {@code to}, both included, by each of the alternatives; {@code ""} deletes it. */
  public static NodeCorrector replaceNodes(Node from, Node to, String... alternatives) {
    // List.of copies the array, so later changes to it don't reach the suggestions.
    List<String> list = List.of(alternatives);
    return replaceNodes(from, to, () -> list);
  }

  /** The same with alternatives computed on demand. */
  public static NodeCorrector replaceNodes(Node from, Node to, Supplier<List<String>> alternatives) {
    Tree tree = from.tree();
    // The range holds whichever of the two nodes comes first, so from may follow to.
    TextRange range = new TextRange(Math.min(from.startOffset(), to.startOffset()), Math.max(from.endOffset(), to.endOffset()));
    // Each alternative is one suggestion. An alternative equal to the current text gives a
    // suggestion with no changes.
    return of(range, null, () -> StreamEx.of(alternatives.get()).map(s -> wordChange(tree, range, s)).toList());
  }

  public static NodeCorrector insertBefore(Node node, String text) {
    return insertion(node.tree(), node.startOffset(), text);
  }

  public static NodeCorrector insertAfter(Node node, String text) {
    return insertion(node.tree(), node.endOffset(), text);
  }

  /** Re-inflects the node: one suggestion per form of {@link TreeSupport#inflectNode}. */
  public static NodeCorrector inflect(Node node, String posRegex, String posReplacement) {
    Tree tree = node.tree();
    TextRange range = new TextRange(node.startOffset(), node.endOffset());
    return of(range, null, () -> StreamEx.of(tree.treeSupport().inflectNode(node, posRegex, posReplacement))
      .map(form -> wordChange(tree, range, form)).toList());
  }

  /** Rewrites the first match of {@code regex} (case-insensitive) in the node's text by {@code replacement}, with {@code $n} groups. */
  public static NodeCorrector regexReplace(Node node, String regex, String replacement) {
    // The first match only. $n and backslashes in the replacement follow Matcher rules. If the
    // regex doesn't match, the text stays the same and the suggestion is empty.
    String text = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(node.rawForm()).replaceFirst(replacement);
    return replace(node, text);
  }

  /** Replaces the range verbatim: no case or space adjustment; an empty range inserts. */
  public static NodeCorrector rawReplace(TextRange range, String text) {
    return of(range, null, () -> List.of(List.of(new TextChange.Replacement(range, text))));
  }

  public static NodeCorrector rawReplace(int start, int end, String text) {
    return rawReplace(new TextRange(start, end), text);
  }

  /** All the correctors at once (see {@link #join}); no suggestion if the collection is empty. */
  public static NodeCorrector joinAll(Collection<NodeCorrector> correctors) {
    // An empty collection gives a corrector with no target and no suggestions; calcChangeRange on
    // it throws.
    return StreamEx.of(correctors).reduce(NodeCorrector::join).orElseGet(() -> of(null, null, List::of));
  }

  /**
   * Combines two lists of alternative correctors, each applying to its own part of the sentence:
   * every alternative of one joined with every alternative of the other. A null list means that part needs no change.
   */
  public static @Nullable List<NodeCorrector> joinCorrectors(@Nullable List<NodeCorrector> first, @Nullable List<NodeCorrector> second) {
    if (first == null) return second;
    if (second == null) return first;
    // An empty list, unlike null, yields no combinations at all: 2 and 0 alternatives make none.
    return StreamEx.of(first).cross(second).mapKeyValue(NodeCorrector::join).toList();
  }

  private static NodeCorrector insertion(Tree tree, int offset, String text) {
    // The change is computed now, not lazily, because its range is also the target.
    TextChange change = insertionChange(tree.text(), offset, text);
    return of(change.range(), null, () -> List.of(List.of(change)));
  }

  /** The change for {@code text} replacing {@code range}, keeping the case of the replaced words; see the class comment. */
  private static List<TextChange> wordChange(Tree tree, TextRange range, String text) {
    String prevText = tree.text().substring(range.start(), range.end());
    // Unchanged text is an empty suggestion, not a missing one.
    if (text.equals(prevText)) return List.of();
    if (text.isEmpty()) return List.of(new TextChange.Replacement(deletionRange(tree.text(), range), ""));

    TextChange.Replacement change = new TextChange.Replacement(range, text);
    if (tree.treeSupport().shouldPreserveCase(change, tree, prevText)) {
      // a single capital letter is a capitalized word, not an all-uppercase one: "A" -> "An", not "AN"
      String cased = prevText.length() == 1 ? StringTools.uppercaseFirstChar(text) : TreeSupport.preserveCase(prevText, text, tree.language());
      // Casing can make the text equal to the old one again, for example "a" replaced by "A" at a
      // capitalized position.
      if (cased.equals(prevText)) return List.of();
      change = new TextChange.Replacement(range, cased);
    }
    return List.of(change);
  }

  /** The deleted range widened by the spaces after it (if spaces or the sentence start precede it), else by the spaces before it. */
  private static TextRange deletionRange(String text, TextRange range) {
    // With spaces before (or the sentence start), the spaces after are taken: deleting "big" in "a
    // big dog" gives "a dog". With a space before but none after, the spaces before are taken:
    // deleting "dog" in "Hello dog." gives "Hello.". With neither, only the range itself goes.
    int start = range.start(), end = range.end();
    boolean spaceBefore = start > 0 && isSpace(text.charAt(start - 1));
    if (start == 0 || spaceBefore) {
      while (end < text.length() && isSpace(text.charAt(end))) end++;
    }
    // Widen backwards only if widening forwards took nothing.
    if (end == range.end() && spaceBefore) {
      while (start > 0 && isSpace(text.charAt(start - 1))) start--;
    }
    return new TextRange(start, end);
  }

  private static TextChange insertionChange(String sentence, int offset, String text) {
    int start = offset, end = offset;
    if (!text.isEmpty() && closingPunctuation.indexOf(text.charAt(0)) >= 0) {
      while (start > 0 && isSpace(sentence.charAt(start - 1))) start--;
    }
    if (!text.isEmpty() && isSpace(text.charAt(text.length() - 1))) {
      if (start < offset) end = offset;
      else while (end < sentence.length() && isSpace(sentence.charAt(end))) end++;
    } else {
      // A text not ending in a space is a pure insertion at start.
      end = start;
    }
    return new TextChange.Replacement(new TextRange(start, end), text);
  }

  /** A space within a line: corrections never join lines. */
  private static boolean isSpace(char c) {
    return CharUtil.isAnySpace(c) && c != '\n' && c != '\r';
  }

  // ---------------- relative correctors

  private static Relative at(NodePointer pointer, Function<Node, @Nullable NodeCorrector> corrector) {
    return match -> {
      Node node = pointer.resolve(match);
      // A pointer that resolves to no node makes the whole relative corrector resolve to null.
      return node == null ? null : corrector.apply(node);
    };
  }

  /** Replaces the anchor by each of the alternatives; {@code ""} deletes it. */
  public static Relative replace(String... alternatives) {
    return replace(NodeMatch::anchor, alternatives);
  }

  public static Relative replace(NodePointer node, String... alternatives) {
    return at(node, n -> replace(n, alternatives));
  }

  public static Relative replaceNodes(NodePointer from, NodePointer to, String... alternatives) {
    return replaceNodes(from, to, m -> List.of(alternatives));
  }

  public static Relative replaceNodes(NodePointer from, NodePointer to, Function<NodeMatch, List<String>> alternatives) {
    return match -> {
      Node start = from.resolve(match), end = to.resolve(match);
      // The alternatives are computed from the match only when the suggestions are read.
      return start == null || end == null ? null : replaceNodes(start, end, () -> alternatives.apply(match));
    };
  }

  public static Relative removeNodes(NodePointer from, NodePointer to) {
    return replaceNodes(from, to, "");
  }

  public static Relative insertBefore(String text) {
    return at(NodeMatch::anchor, n -> insertBefore(n, text));
  }

  public static Relative insertAfter(String text) {
    return insertAfter(NodeMatch::anchor, text);
  }

  public static Relative insertAfter(NodePointer node, String text) {
    return at(node, n -> insertAfter(n, text));
  }

  /** Inserts right after the token before the anchor. */
  public static Relative insertAfterPrevious(String text) {
    return at(NodeMatch::anchor, n -> {
      Node prev = n.prevNode();
      // The first token has no previous one, so nothing is suggested.
      return prev == null ? null : insertAfter(prev, text);
    });
  }

  /** Inserts before the first token of the anchor's phrase. */
  public static Relative insertBeforePhrase(String text) {
    return at(NodeMatch::anchor, n -> insertBefore(n.phraseStart(), text));
  }

  /** Re-inflects the anchor to the POS tag {@code targetPos}, from any of its readings. */
  public static Relative inflect(String targetPos) {
    // ".+", not ".*": replaceAll would also replace the empty match at the end of the tag
    return inflect(".+", targetPos);
  }

  public static Relative inflect(String posRegex, String posReplacement) {
    return inflect(NodeMatch::anchor, posRegex, posReplacement);
  }

  public static Relative inflect(NodePointer node, String posRegex, String posReplacement) {
    return at(node, n -> inflect(n, posRegex, posReplacement));
  }

  public static Relative regexReplace(String regex, String replacement) {
    return regexReplace(NodeMatch::anchor, regex, replacement);
  }

  public static Relative regexReplace(NodePointer node, String regex, String replacement) {
    return at(node, n -> regexReplace(n, regex, replacement));
  }

  /** Removes the spaces between the anchor and the previous token (negative {@code direction}) or the next one. */
  public static Relative concatenate(int direction) {
    return at(NodeMatch::anchor, n -> {
      Node other = direction < 0 ? n.prevNode() : n.nextNode();
      if (other == null) return null;
      // Everything between the two tokens is removed verbatim, with no space handling. A direction
      // of zero counts as the next token.
      return direction < 0 ? rawReplace(other.endOffset(), n.startOffset(), "") : rawReplace(n.endOffset(), other.startOffset(), "");
    });
  }

  /** A corrector to be resolved against a finished match, whose marks and anchor it may use. */
  @FunctionalInterface
  public interface Relative {
    /** The absolute corrector for a finished match, or null when a pointer resolves to no node. */
    @Nullable NodeCorrector resolve(NodeMatch match);

    /** Both corrections at once; null if either resolves to null. */
    default Relative join(Relative other) {
      return match -> {
        NodeCorrector first = resolve(match), second = other.resolve(match);
        // Stricter than NodeCorrector.join, which just ignores a null side.
        return first == null || second == null ? null : first.join(second);
      };
    }

    default Relative batchCapable(String batchId) {
      return match -> {
        NodeCorrector corrector = resolve(match);
        return corrector == null ? null : corrector.batchCapable(batchId);
      };
    }
  }
}
