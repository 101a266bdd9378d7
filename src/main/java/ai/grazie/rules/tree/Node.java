package ai.grazie.rules.tree;

import ai.grazie.ner.model.SentenceWithNERAnnotations;

import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.languagetool.Language;

/**
 * A token of a {@link Tree} together with its place in the tree: its head, its dependents and its neighbours.
 * Nodes are compared by identity; each tree has its own node objects.
 */
@NullMarked
public class Node extends Tree.Token {
  private final Tree tree;
  /**
   * An id from HeadRelations; the label is looked up in headRelation().
   */
  private final short headRel;
  /** the position in {@code tree.nodes()} */
  final int index;
  /** the position of the head in {@code tree.nodes()}, or -1 for the root */
  final short headIndex;
  /** the direct dependents in sentence order, assigned by the tree right after construction */
  List<Node> dependents = List.of();
  /** lazily computed phrase edges; racing threads compute the same values */
  private volatile @Nullable Node phraseStart, phraseEnd;

  Node(Tree tree, Tree.Token token, short headRel, int index, short headIndex) {
    super(token);
    this.tree = tree;
    this.headRel = headRel;
    this.index = index;
    this.headIndex = headIndex;
  }

  public Tree tree() {
    return tree;
  }

  public Language language() {
    return tree.language();
  }

  public @Nullable Node head() {
    // Resolved through the tree's own node list, so even a copy made by copyWithForm reports the
    // tree's original head.
    return headIndex < 0 ? null : tree.nodes().get(headIndex);
  }

  /** The dependency label of the relation to the head, e.g. "root", "nmod" or "acl:relcl" */
  public String headRelation() {
    return HeadRelations.name(headRel);
  }

  public boolean hasHeadRelation(String regex) {
    // The whole label must match: "nsubj" doesn't match "nsubj:pass", but "nsubj.*" does.
    return headRelation().matches(regex);
  }

  /** The direct dependents in sentence order */
  public List<Node> allDependents() {
    return dependents;
  }

  /** The direct dependents whose head relation matches {@code relRegex}, in sentence order */
  public List<Node> findDependents(String relRegex) {
    // The regex is compiled on every call.
    Pattern pattern = Pattern.compile(relRegex);
    return StreamEx.of(dependents).filter(d -> pattern.matcher(d.headRelation()).matches()).toList();
  }

  /** The only direct dependent with a matching relation, or null if there are none or several */
  public @Nullable Node findSingleDependent(String relRegex) {
    List<Node> found = findDependents(relRegex);
    // Null in both cases, so the caller can't tell no match from several matches.
    return found.size() == 1 ? found.getFirst() : null;
  }

  public boolean hasDependent(String relRegex) {
    Pattern pattern = Pattern.compile(relRegex);
    return dependents.stream().anyMatch(d -> pattern.matcher(d.headRelation()).matches());
  }

  /** This node, then its head, then the head's head, up to the root */
  public StreamEx<Node> hierarchy() {
    // The stream ends after the root, whose head is null.
    return StreamEx.iterate(this, n -> n != null, Node::head);
  }

  public @Nullable Node prevSibling() {
    return sibling(-1);
  }

  public @Nullable Node nextSibling() {
    return sibling(1);
  }

  private @Nullable Node sibling(int delta) {
    Node head = head();
    if (head == null) return null;
    // A node missing from its head's dependents gets index -1, so prevSibling returns null and
    // nextSibling returns the first dependent.
    int i = head.dependents.indexOf(this) + delta;
    return i >= 0 && i < head.dependents.size() ? head.dependents.get(i) : null;
  }

  /** The first token of the phrase (subtree) headed by this node; may be punctuation */
  public Node phraseStart() {
    Node result = phraseStart;
    if (result == null) {
      result = this;
      for (Node dependent : dependents) {
        // Recursion computes each dependent's phrase start before this node's, to a depth equal to
        // the subtree's height.
        Node start = dependent.phraseStart();
        // The smallest position wins, so the result is the leftmost token of the subtree.
        if (start.index < result.index) result = start;
      }
      phraseStart = result;
    }
    return result;
  }

  /** The last token of the phrase (subtree) headed by this node; may be punctuation */
  public Node phraseEnd() {
    Node result = phraseEnd;
    if (result == null) {
      result = this;
      for (Node dependent : dependents) {
        Node end = dependent.phraseEnd();
        if (end.index > result.index) result = end;
      }
      phraseEnd = result;
    }
    return result;
  }

  /** Whether this node belongs to the phrase headed by {@code other}, i.e. is {@code other} or one of its descendants */
  public boolean isInPhraseOf(Node other) {
    // True also when other is this node itself.
    return hierarchy().has(other);
  }

  /** The sentence text from the phrase start to the phrase end */
  public String phraseText() {
    // Includes everything in the span: punctuation inside the phrase and the whitespace between
    // tokens.
    return tree.text().substring(phraseStart().startOffset(), phraseEnd().endOffset());
  }

  boolean structureEquals(Node other) {
    // Compares head position, relation, offset, raw form and readings, never node identity, so
    // nodes of different trees can be compared. Dependents aren't compared directly, since they
    // follow from the head positions of all nodes.
    return headRel == other.headRel && headIndex == other.headIndex &&
           startOffset() == other.startOffset() && rawForm().equals(other.rawForm()) &&
           tokenReadings().equals(other.tokenReadings());
  }

  public @Nullable Node prevNode() {
    return neighbor(-1);
  }

  public @Nullable Node nextNode() {
    return neighbor(1);
  }

  /** The token {@code offset} positions away in the sentence (negative: to the left), or null outside the sentence */
  public @Nullable Node neighbor(int offset) {
    // An offset of 0 gives this node itself.
    int i = index + offset;
    List<Node> nodes = tree.nodes();
    return i >= 0 && i < nodes.size() ? nodes.get(i) : null;
  }

  public boolean isBefore(Node other) {
    return index < other.index;
  }

  public boolean isAfter(Node other) {
    return index > other.index;
  }

  /** This token and the ones before it, going left */
  public StreamEx<Node> back() {
    // The sublist ends at index + 1, so the stream includes this node.
    return StreamEx.ofReversed(tree.nodes().subList(0, index + 1));
  }

  /** This token and the ones after it, going right */
  public StreamEx<Node> forward() {
    List<Node> nodes = tree.nodes();
    return StreamEx.of(nodes.subList(index, nodes.size()));
  }

  /** The tokens from this one (inclusive) up to {@code end} (exclusive); empty if {@code end} isn't after this node */
  public StreamEx<Node> nextUntil(Node end) {
    // The end node is excluded: nodes at positions 2 and 5 give those at 2, 3 and 4.
    return end.index <= index ? StreamEx.empty() : StreamEx.of(tree.nodes().subList(index, end.index));
  }

  /** The first node at or after this one that doesn't satisfy {@code toSkip}, or null if there's none */
  public @Nullable Node skipForward(Predicate<Node> toSkip) {
    return forward().findFirst(toSkip.negate()).orElse(null);
  }

  /** The first node at or before this one that doesn't satisfy {@code toSkip}, or null if there's none */
  public @Nullable Node skipBack(Predicate<Node> toSkip) {
    return back().findFirst(toSkip.negate()).orElse(null);
  }

  /** The text between this token and the next one (or the sentence end) */
  public String spaceAfter() {
    Node next = nextNode();
    // For the last token this runs to the end of the sentence text, including any trailing
    // whitespace.
    return tree.text().substring(endOffset(), next != null ? next.startOffset() : tree.text().length());
  }

  /** The sentence-relative range of this token */
  public TextRange textRange() {
    return new TextRange(startOffset(), endOffset());
  }

  /** Whether the form matches the regex, case-insensitively */
  public boolean hasForm(String regex) {
    // The whole form must match, not just a part of it.
    return ignoringCase(regex).matcher(form()).matches();
  }

  /** Whether the lemma of some reading matches the regex, case-insensitively */
  public boolean hasLemma(String regex) {
    Pattern pattern = ignoringCase(regex);
    return lemmaReadings().stream().anyMatch(l -> pattern.matcher(l).matches());
  }

  private static Pattern ignoringCase(String regex) {
    // UNICODE_CASE is needed for case-insensitive matching of Cyrillic letters; with
    // CASE_INSENSITIVE alone only US-ASCII letters are folded.
    return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
  }

  /** The form tagged out of context */
  public Tree.Token tagIndependently() {
    return tree.treeSupport().tagToken(form());
  }

  /** The lowercased form tagged out of context */
  public Tree.Token tagIndependentlyLowForm() {
    return tree.treeSupport().tagToken(lowForm());
  }

  /** The spellchecker's words similar to this form that have a POS tag matching {@code posRegex} */
  public StreamEx<String> similarWordsOfPos(String posRegex) {
    TreeSupport support = tree.treeSupport();
    return StreamEx.of(support.similarWords(form())).filter(w -> support.tagToken(w).hasPos(posRegex));
  }

  /** A copy of this node in the same tree and place, with another form but the same text range and readings */
  public Node copyWithForm(String newForm) {
    // The copy is not in tree.nodes(). Navigating from it leads to the tree's own nodes, which
    // never lead back to the copy.
    Node copy = new Node(tree, new Tree.Token(startOffset(), newForm, rawForm(), tokenReadings()), headRel, index, headIndex);
    // The copy shares the original's dependents list rather than holding its own.
    copy.dependents = dependents;
    return copy;
  }

  /** The token as written in the text, without invisible format characters (e.g. soft hyphens), for messages */
  public String presentableText() {
    // \p{Cf} covers format characters such as soft hyphens and zero-width joiners.
    return rawForm().replaceAll("\\p{Cf}", "");
  }

  /** {@link #presentableText()} in the language's quotes */
  public String quotedPresentableText() {
    return tree.treeSupport().quote(presentableText());
  }

  /** The named-entity annotation overlapping this token, or null */
  public SentenceWithNERAnnotations.@Nullable Annotation nerAnnotation() {
    for (SentenceWithNERAnnotations.Annotation annotation : tree.namedEntities) {
      // A half-open overlap test: an annotation that only touches the token at an edge doesn't
      // count. When several overlap, the first in list order is returned.
      if (annotation.getRange().getStart() < endOffset() && startOffset() < annotation.getRange().getEndExclusive()) {
        return annotation;
      }
    }
    return null;
  }

  /** The label of {@link #nerAnnotation()}, or null if the token isn't part of a named entity */
  public @Nullable String nerLabel() {
    SentenceWithNERAnnotations.Annotation annotation = nerAnnotation();
    return annotation == null ? null : annotation.getLabel();
  }
}
