package ai.grazie.rules.tree;

import ai.grazie.rules.util.CharUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * The result of matching a {@link NodePattern} at its anchor node: the marked nodes, the nodes the match went
 * through ("touched"), the reported nodes and ranges, the correctors, the message and some flags.
 * Immutable: each {@code with...} returns a changed copy.
 */
@NullMarked
public final class NodeMatch {
  /** Kinds of matches that other checks may want to recognize and suppress */
  public enum SuppressableKind { UNDECORATED_SENTENCE_SEPARATION }

  /** {@code $_} (the node where the message was given) or {@code $Name} (a marked node) in a message */
  private static final Pattern PLACEHOLDER = Pattern.compile("\\$(_|\\p{L}[\\p{L}\\p{N}]*)");

  /** The labels given by {@link NodePattern#trace} and the reasons of {@link #preventedBy}, separated by "; " */
  public final String traceLog;
  public final @Nullable SuppressableKind suppressableKind;
  /** Whether the fix is safe to apply automatically */
  public final boolean autoFix;
  public final boolean lowConfidence;
  /** Whether the match defers to other grammar checkers that may report the same problem */
  public final boolean concedes;
  /** Offers to change parameters of the text, e.g. the language variant */
  public final List<Parameter.Change> actions;
  /**
   * The public fields are copies of fields of d. Every change goes through a cloned Data, so an
   * earlier match seen while backtracking keeps its state.
   */
  private final Data d;

  private NodeMatch(Data d) {
    this.d = d;
    traceLog = d.traceLog;
    suppressableKind = d.suppressableKind;
    autoFix = d.autoFix;
    lowConfidence = d.lowConfidence;
    concedes = d.concedes;
    actions = d.actions;
  }

  /** The state behind a match, copied on each change; its lists and maps are never changed in place */
  private static final class Data implements Cloneable {
    Node anchor;
    Map<String, Node> marks = Map.of();
    /**
     * Always starts with the anchor, so touchedNodes lists the anchor first.
     */
    List<Node> touched;
    List<Report> reports = List.of();
    /** {@link NodeCorrector}s and {@link Pending} relative ones, in the order they were added */
    List<Object> correctors = List.of();
    @Nullable String message;
    @Nullable Node messageNode;
    @Nullable ReportingKind touchedReported;
    /**
     * prevented is set only by preventedBy; pattern updates treat such a match as a failure.
     */
    boolean onlyWithSuggestions, prevented, autoFix, lowConfidence, concedes;
    @Nullable SuppressableKind suppressableKind;
    String traceLog = "";
    List<Parameter.Change> actions = List.of();

    Data(Node anchor) {
      this.anchor = anchor;
      touched = List.of(anchor);
    }

    @Override
    protected Data clone() {
      try {
        // The clone is shallow: the copy shares the lists and maps, which is why they are replaced
        // and never changed in place.
        return (Data) super.clone();
      } catch (CloneNotSupportedException e) {
        // Data implements Cloneable, so this exception can't occur.
        throw new AssertionError(e);
      }
    }
  }

  private record Report(TextRange range, ReportingKind kind) {}

  /** A relative corrector and the node where the pattern attached it, resolved only when asked for */
  private record Pending(NodeCorrector.Relative corrector, Node at) {}

  /** A new match anchored at the node, with nothing but the anchor touched */
  static NodeMatch start(Node anchor) {
    return new NodeMatch(new Data(anchor));
  }

  private NodeMatch with(Consumer<Data> change) {
    Data copy = d.clone();
    change.accept(copy);
    return new NodeMatch(copy);
  }

  private static <T> List<T> plus(List<T> list, Collection<? extends T> more) {
    // Returns the same list when nothing is added. The new list is never changed after it is
    // built.
    if (more.isEmpty()) return list;
    List<T> result = new ArrayList<>(list.size() + more.size());
    result.addAll(list);
    result.addAll(more);
    return result;
  }

  public Node anchor() {
    return d.anchor;
  }

  /** The node marked {@code name}; it must have been marked */
  public Node getMarkedNode(String name) {
    Node node = findMarkedNode(name);
    if (node == null) throw new IllegalStateException("No node marked " + name + " in the match at " + d.anchor.form());
    return node;
  }

  public @Nullable Node findMarkedNode(String name) {
    return d.marks.get(name);
  }

  public NodeMatch withMarkedNode(String name, Node node) {
    return with(c -> {
      // Copy before putting, so that matches sharing the old map keep their marks. A second mark
      // with the same name replaces the first.
      c.marks = new HashMap<>(d.marks);
      c.marks.put(name, node);
    });
  }

  NodeMatch unmark(String name) {
    // No copy when there is nothing to remove.
    if (!d.marks.containsKey(name)) return this;
    return with(c -> {
      c.marks = new HashMap<>(d.marks);
      c.marks.remove(name);
    });
  }

  /** Adds a suggestion; null is ignored */
  public NodeMatch withCorrector(@Nullable NodeCorrector corrector) {
    return corrector == null ? this : withCorrectors(List.of(corrector));
  }

  /** Adds the suggestions, each an alternative */
  public NodeMatch withCorrectors(Collection<? extends NodeCorrector> correctors) {
    return with(c -> c.correctors = plus(d.correctors, correctors));
  }

  /** Adds a relative corrector attached at {@code at}, to be resolved against the finished match */
  NodeMatch withCorrector(NodeCorrector.Relative corrector, Node at) {
    return with(c -> c.correctors = plus(d.correctors, List.of(new Pending(corrector, at))));
  }

  /**
   * The suggestions so far, relative correctors resolved against this match, re-anchored at the node where each was
   * attached; those pointing to no node are left out.
   */
  public List<NodeCorrector> correctors() {
    // Correctors are resolved on every call, against this match as it is now. Marks set after a
    // corrector was attached are therefore visible to it.
    return StreamEx.of(d.correctors)
      .map(c -> c instanceof Pending p ? p.corrector.resolve(anchoredAt(p.at)) : (NodeCorrector) c)
      .nonNull()
      .toList();
  }

  /** This match with {@code node} as its anchor, as seen from a sub-pattern evaluated at that node */
  public NodeMatch anchoredAt(Node node) {
    // Everything but the anchor is kept. The same instance is returned when the anchor doesn't
    // change.
    return node == d.anchor ? this : with(c -> c.anchor = node);
  }

  /** Sets the message; {@code $_} in it stands for the anchor, {@code $Name} for the node marked Name */
  public NodeMatch withMessage(String message) {
    return withMessage(message, d.anchor);
  }

  /** Sets the message with {@code $_} standing for {@code node} */
  NodeMatch withMessage(String message, Node node) {
    return with(c -> {
      c.message = message;
      c.messageNode = node;
    });
  }

  /** The message with its placeholders filled, or null if none was given */
  public @Nullable String message() {
    String message = d.message;
    if (message == null) return null;
    // quoteReplacement keeps $ and backslashes in node text literal. A $Name with no such mark
    // stays in the message as written.
    return PLACEHOLDER.matcher(message).replaceAll(r -> {
      Node node = r.group(1).equals("_") ? d.messageNode : findMarkedNode(r.group(1));
      return Matcher.quoteReplacement(node == null ? r.group() : node.presentableText());
    });
  }

  public NodeMatch withReportedNode(Node node) {
    return withReportedNodes(List.of(node));
  }

  /** Adds the nodes to the report; nulls are ignored */
  public NodeMatch withReportedNodes(@Nullable Node... nodes) {
    return withReportedNodes(StreamEx.of(nodes).nonNull().toList());
  }

  public NodeMatch withReportedNodes(Iterable<? extends Node> nodes) {
    return withReports(StreamEx.of(nodes.iterator()).map(n -> new Report(n.textRange(), ReportingKind.Main)).toList());
  }

  /** Adds a range of {@code tree}'s text to the report */
  public NodeMatch withReportedRange(TextRange range, Tree tree) {
    return withReportedRange(range, tree, ReportingKind.Main);
  }

  public NodeMatch withReportedRange(int start, int end, Tree tree) {
    return withReportedRange(new TextRange(start, end), tree, ReportingKind.Main);
  }

  public NodeMatch withReportedRange(TextRange range, Tree tree, ReportingKind kind) {
    // Converts offsets of the given tree to the anchor tree's offsets: with trees starting at 100
    // and 40, [3,8) becomes [63,68).
    int shift = tree.startOffset() - d.anchor.tree().startOffset();
    return withReports(List.of(new Report(new TextRange(range.start() + shift, range.end() + shift), kind)));
  }

  private NodeMatch withReports(List<Report> reports) {
    return with(c -> c.reports = plus(d.reports, reports));
  }

  /** Makes every node touched by the finished match reported, with the given kind */
  NodeMatch reportingTouched(ReportingKind kind) {
    // Only the Main kind affects reportedRanges; the touched nodes are taken when the ranges are
    // asked for, not now.
    return with(c -> c.touchedReported = kind);
  }

  /**
   * The ranges of the report in sentence offsets, sorted: the anchor, the reported nodes and ranges of the main kind,
   * and the touched nodes if so asked; ranges that overlap or are separated by whitespace only are merged.
   */
  public List<TextRange> reportedRanges() {
    String text = d.anchor.tree().text();
    StreamEx<TextRange> ranges = StreamEx.of(d.reports).filterBy(Report::kind, ReportingKind.Main).map(Report::range)
      .append(d.anchor.textRange())
      .append(d.touchedReported == ReportingKind.Main ? StreamEx.of(d.touched).map(Node::textRange) : StreamEx.empty());
    // The overlap test comes first and short-circuits, so substring is only called when b starts
    // after a ends. [0,3) and [4,7) with a space between give [0,7).
    return TextRange.mergeConditionally(
      ranges.sorted(Comparator.comparingInt(TextRange::start).thenComparingInt(TextRange::end)),
      (a, b) -> b.start() <= a.end() || text.substring(a.end(), b.start()).chars().allMatch(ch -> CharUtil.isAnySpace((char) ch)));
  }

  /** The nodes the match went through, the anchor first */
  public List<Node> touchedNodes() {
    return d.touched;
  }

  public NodeMatch withTouchedNode(Node node) {
    return withTouchedNodes(List.of(node));
  }

  /** Adds the nodes to the touched ones; nulls are ignored */
  public NodeMatch withTouchedNodes(@Nullable Node... nodes) {
    return withTouchedNodes(StreamEx.of(nodes).nonNull().toList());
  }

  /** Adds the nodes to the touched ones: a collection, or a node stream such as {@link Node#hierarchy()} */
  public NodeMatch withTouchedNodes(Iterable<? extends Node> nodes) {
    // Removes nodes already touched and duplicates among the new ones; map only widens the element
    // type. If nothing is new, the same match is returned.
    List<Node> added = StreamEx.of(nodes.iterator()).<Node>map(n -> n).remove(d.touched::contains).distinct().toList();
    return added.isEmpty() ? this : with(c -> c.touched = plus(d.touched, added));
  }

  public NodeMatch enableAutoFix() {
    return with(c -> c.autoFix = true);
  }

  public NodeMatch withLowConfidence() {
    return with(c -> c.lowConfidence = true);
  }

  public NodeMatch concedingToOtherGrammarCheckers() {
    return with(c -> c.concedes = true);
  }

  public NodeMatch withSuppressableKind(SuppressableKind kind) {
    return with(c -> c.suppressableKind = kind);
  }

  public NodeMatch withActions(Parameter.Change... actions) {
    return with(c -> c.actions = plus(d.actions, List.of(actions)));
  }

  /** A rejected match that records why it was rejected; returned from custom pattern code, it fails the pattern */
  public NodeMatch preventedBy(String reason) {
    return with(c -> {
      c.prevented = true;
      c.traceLog = trace(reason);
    });
  }

  boolean prevented() {
    return d.prevented;
  }

  NodeMatch withTrace(String label) {
    return with(c -> c.traceLog = trace(label));
  }

  private String trace(String label) {
    // Labels are joined with "; ", with no separator before the first.
    return d.traceLog.isEmpty() ? label : d.traceLog + "; " + label;
  }

  /** Makes the match count only if some corrector offers a suggestion */
  NodeMatch onlyWithSuggestions() {
    return with(c -> c.onlyWithSuggestions = true);
  }

  /** Whether some corrector offers a suggestion, if {@link #onlyWithSuggestions} asked for one */
  boolean hasRequiredSuggestions() {
    // Only a suggestion with at least one change counts, so replacements with unchanged text don't
    // meet the requirement.
    return !d.onlyWithSuggestions || correctors().stream().anyMatch(c -> c.suggestions().stream().anyMatch(s -> !s.isEmpty()));
  }

  @Override
  public String toString() {
    return "NodeMatch at " + d.anchor.form() + ", marks " + d.marks + (d.traceLog.isEmpty() ? "" : ", trace: " + d.traceLog);
  }
}
