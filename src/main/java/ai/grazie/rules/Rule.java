package ai.grazie.rules;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextChange;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;

import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** A check of the sentences of a text */
@NullMarked
public abstract class Rule {
  private final String id, title, description;
  private final @Nullable String url;
  private final List<Example> examples;

  protected Rule(String id, String title, String description, @Nullable String url, List<Example> examples) {
    this.id = id;
    this.title = title;
    this.description = description;
    this.url = url;
    this.examples = examples;
  }

  /** "Category.NAME", unique within a language */
  public String id() {
    return id;
  }

  public String title() {
    return title;
  }

  /** An HTML fragment explaining the rule */
  public String description() {
    return description;
  }

  public @Nullable String url() {
    return url;
  }

  public List<Example> examples() {
    return examples;
  }

  /**
   * Every rule is on by default unless a subclass says otherwise.
   */
  public boolean isEnabledByDefault(RuleClient client) {
    return true;
  }

  /** The rule's matches in the sentences of one text, in text order; each tree's {@code startOffset()} is its place in the text. */
  public abstract List<Match> check(List<Tree> sentences);

  /**
   * A problem found: the reported ranges and, in each suggestion, the changes that fix it, in text offsets.
   * Each suggestion is one alternative; its changes are applied together.
   */
  public record Match(Rule rule, List<TextRange> ranges, String message, List<List<TextChange>> suggestions) {}

  /** A rule reporting the matches of a {@link NodePattern} at the nodes of each sentence tree */
  public static class PatternRule extends Rule {
    private final Supplier<NodePattern> pattern;
    private @Nullable StyleFlavor styleFlavor;
    private boolean honorCrazyParses, enabledByDefault = true;
    private List<String> coveringLTRules = List.of();

    /** @param pattern built on first use */
    public PatternRule(String id, String title, String description, @Nullable String url, Supplier<NodePattern> pattern, Example... examples) {
      super(id, title, description, url, List.of(examples));
      // Memoized: the pattern is built at most once, on the first check, not when the rule is
      // constructed.
      this.pattern = Suppliers.memoize(pattern::get);
    }

    public @Nullable StyleFlavor styleFlavor() {
      return styleFlavor;
    }

    /** Ids of LanguageTool's rules that this rule supersedes */
    public List<String> coveringLTRules() {
      return coveringLTRules;
    }

    public PatternRule styleFlavor(StyleFlavor flavor) {
      styleFlavor = flavor;
      return this;
    }

    /** Drops the matches that touch a node whose relation to its head is a likely misparse ({@link Tree#crazyParseNodes()}) */
    public PatternRule honorCrazyParses() {
      honorCrazyParses = true;
      return this;
    }

    public PatternRule coveringLTRules(String... ruleIds) {
      coveringLTRules = List.of(ruleIds);
      return this;
    }

    public PatternRule disableByDefault() {
      enabledByDefault = false;
      return this;
    }

    @Override
    public boolean isEnabledByDefault(RuleClient client) {
      return enabledByDefault;
    }

    /**
     * Evaluates the pattern with each node of each tree, and of the tree's alternatives, as anchor.
     * A match whose reported ranges equal those of an earlier one in the sentence is left out.
     */
    @Override
    public List<Match> check(List<Tree> sentences) {
      NodePattern pattern = this.pattern.get();
      List<Match> result = new ArrayList<>();
      for (Tree tree : sentences) {
        // Kept per sentence across the main tree and its alternatives, so an alternative parse
        // finding the same ranges adds nothing.
        Set<List<TextRange>> reported = new HashSet<>();
        for (Tree variant : StreamEx.of(tree).append(tree.alternatives())) {
          for (Node node : variant.nodes()) {
            NodeMatch match = pattern.match(node);
            // The misparse test asks the tree each touched node belongs to, which may be an
            // alternative.
            if (match == null || honorCrazyParses && match.touchedNodes().stream().anyMatch(n -> n.tree().crazyParseNodes().isCrazy(n))) continue;
            // Alternatives are shifted by the main tree's offset, so they must share its text.
            Match found = toMatch(match, tree.startOffset());
            if (reported.add(found.ranges())) result.add(found);
          }
        }
      }
      // List.sort is stable: matches with equal first ranges keep the order they were found in.
      result.sort(Comparator.comparingInt((Match m) -> m.ranges().getFirst().start()).thenComparingInt(m -> m.ranges().getFirst().end()));
      return result;
    }

    /** The match in text offsets, with the message (the title if the pattern gives none) and each corrector's suggestions */
    private Match toMatch(NodeMatch match, int shift) {
      List<TextRange> ranges = StreamEx.of(match.reportedRanges()).map(r -> shift(r, shift)).toList();
      // Suggestions are flattened in corrector order; empty ones are dropped, and duplicates,
      // compared after shifting, are kept once.
      List<List<TextChange>> suggestions = StreamEx.of(match.correctors())
        .flatCollection(c -> c.suggestions()).remove(List::isEmpty)
        .map(changes -> StreamEx.of(changes).<TextChange>map(c -> new TextChange.Replacement(shift(c.range(), shift), c.text())).toList())
        .distinct()
        .toList();
      return new Match(this, ranges, Objects.requireNonNullElse(match.message(), title()), suggestions);
    }

    private static TextRange shift(TextRange range, int shift) {
      // Both ends move by the same amount, so the length is kept.
      return new TextRange(range.start() + shift, range.end() + shift);
    }

  }

  @Override
  public String toString() {
    return id;
  }
}
