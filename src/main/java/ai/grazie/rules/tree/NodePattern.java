package ai.grazie.rules.tree;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * An immutable pattern of conditions on a node of a {@link Tree} (the anchor) and on the nodes around it.
 *
 * <p>A pattern is a chain of steps, each evaluated at the current node with the match so far, left to right.
 * A step that takes a sub-pattern evaluates it at another node (the head, a dependent, a neighbour...): that node
 * becomes touched, and whatever the sub-pattern adds (marks, reports, correctors, messages) joins the same match.
 * Where a step can hold in several ways ({@link #or}, {@link #withDependent(String, NodePattern)}...), they are tried
 * in order, and the next way is tried when the rest of the pattern fails with the earlier one. Negations
 * ({@link #not}, {@link #andNot}, {@code no...}) and universal tests add nothing to the match.
 * Markers are set by {@link #markAs} and read by later steps, custom code and relative correctors.
 */
@NullMarked
public final class NodePattern {
  /** The pattern matching any node, which starts most chains */
  public static final NodePattern N = new NodePattern(new Step[0], null);
  /** A punctuation mark, attached by the relation "punct" */
  public static final NodePattern PUNCT = N.withHeadRelation("punct");
  /** The root of the sentence, which has no head */
  public static final NodePattern ROOT = N.test(n -> n.head() == null);

  /**
   * Accepts the first way found, so the search stops there; holds uses this.
   */
  private static final Cont ANY = (node, match) -> true;

  /**
   * Never changed after construction: then copies the array, so many patterns can extend the same
   * prefix, such as N.
   */
  private final Step[] steps;
  /** The regex of the last {@link #form(String)} in the chain */
  private final @Nullable String formRegex;

  private NodePattern(Step[] steps, @Nullable String formRegex) {
    this.steps = steps;
    this.formRegex = formRegex;
  }

  // ---------------------------------------------------------------- the evaluation model

  /** One step of a pattern: calls {@code k} with the node and the extended match for each way it holds, until k returns true */
  private interface Step {
    boolean eval(Node node, NodeMatch match, Cont k);
  }

  /** The rest of a pattern after a step; true stops the search */
  private interface Cont {
    boolean accept(Node node, NodeMatch match);
  }

  /** A step that holds or not, changing nothing */
  private record Test(BiPredicate<Node, NodeMatch> test) implements Step {
    @Override
    public boolean eval(Node node, NodeMatch match, Cont k) {
      return test.test(node, match) && k.accept(node, match);
    }
  }

  /** A step that changes the match, or rejects it by returning null or a prevented match */
  private record Update(BiFunction<Node, NodeMatch, @Nullable NodeMatch> update) implements Step {
    @Override
    public boolean eval(Node node, NodeMatch match, Cont k) {
      NodeMatch result = update.apply(node, match);
      return result != null && !result.prevented() && k.accept(node, result);
    }
  }

  /** Evaluates the steps from {@code from} on; tests and updates run in a loop, other steps take the rest as continuation */
  private boolean eval(int from, Node node, NodeMatch match, Cont k) {
    for (int i = from; i < steps.length; i++) {
      Step step = steps[i];
      if (step instanceof Test t) {
        // Tests and updates run in this loop rather than through nested continuations, which keeps
        // the call depth low for long chains.
        if (!t.test.test(node, match)) return false;
      } else if (step instanceof Update u) {
        NodeMatch result = u.update.apply(node, match);
        if (result == null || result.prevented()) return false;
        // The match is immutable, so a branching step that retries another way still has the match
        // from before this update.
        match = result;
      } else {
        int next = i + 1;
        // A branching step gets the remaining steps as its continuation and tries its next way
        // when the continuation returns false. The last step gets k directly.
        return step.eval(node, match, next == steps.length ? k : (n, m) -> eval(next, n, m, k));
      }
    }
    return k.accept(node, match);
  }

  /** Whether this pattern holds at the node, given the match so far; nothing it would add is kept */
  private boolean holds(Node node, NodeMatch match) {
    // Evaluates with ANY and discards the result; negations and universal tests use it, so they
    // add nothing.
    return eval(0, node, match, ANY);
  }

  private NodePattern then(Step step) {
    Step[] result = Arrays.copyOf(steps, steps.length + 1);
    result[steps.length] = step;
    return new NodePattern(result, formRegex);
  }

  private NodePattern test(Predicate<Node> test) {
    return then(new Test((node, match) -> test.test(node)));
  }

  private NodePattern testWithMatch(BiPredicate<Node, NodeMatch> test) {
    return then(new Test(test));
  }

  private NodePattern update(BiFunction<Node, NodeMatch, @Nullable NodeMatch> update) {
    return then(new Update(update));
  }

  /** Evaluates {@code p} at the node found from the current one, touching it; fails if there's none */
  private NodePattern at(BiFunction<Node, NodeMatch, @Nullable Node> target, NodePattern p) {
    return atAny((node, match) -> {
      Node t = target.apply(node, match);
      return t == null ? List.of() : List.of(t);
    }, p);
  }

  /** Evaluates {@code p} at each of the nodes found from the current one in turn, touching the one where it holds */
  private NodePattern atAny(BiFunction<Node, NodeMatch, List<Node>> targets, NodePattern p) {
    return then((node, match, k) -> {
      for (Node target : targets.apply(node, match)) {
        // Continues at the original node, not at target, and adds target to the touched nodes. If
        // the rest fails, the next target is tried.
        if (p.eval(0, target, match, (n, m) -> k.accept(node, m.withTouchedNode(target)))) return true;
      }
      return false;
    });
  }

  private static Pattern ignoringCase(String regex) {
    return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
  }

  private static Set<String> lowercase(Set<String> strings) {
    return StreamEx.of(strings).map(s -> s.toLowerCase(Locale.ROOT)).toImmutableSet();
  }

  // ---------------------------------------------------------------- composition

  /** The first of the alternatives that holds (and lets the rest of the pattern hold); {@code or()} never matches */
  public static NodePattern or(NodePattern... alternatives) {
    // Each alternative gets the whole continuation, so a failure later in the pattern goes back
    // here and tries the next alternative.
    return N.then((node, match, k) -> {
      for (NodePattern p : alternatives) {
        if (p.eval(0, node, match, k)) return true;
      }
      return false;
    });
  }

  public static NodePattern not(NodePattern p) {
    return N.andNot(p);
  }

  public static NodePattern custom(Predicate<Node> test) {
    return N.test(test);
  }

  /** A match function: returns the match (maybe extended with {@code with...}), or null to reject it */
  public static NodePattern custom(BiFunction<Node, NodeMatch, @Nullable NodeMatch> function) {
    return N.update(function);
  }

  /** {@code p} holds at the node marked {@code mark} earlier in the match */
  public static NodePattern markedNodeMatches(String mark, NodePattern p) {
    // Fails when the mark isn't set. The marked node becomes touched.
    return N.at((node, match) -> match.findMarkedNode(mark), p);
  }

  /** {@code p} holds at this node too; the rest of this pattern continues at this node */
  public NodePattern and(NodePattern p) {
    // A p made only of tests and updates is spliced in directly, and its form regex takes
    // precedence. Any other p is wrapped as a step.
    if (StreamEx.of(p.steps).allMatch(s -> s instanceof Test || s instanceof Update)) {
      Step[] result = Arrays.copyOf(steps, steps.length + p.steps.length);
      System.arraycopy(p.steps, 0, result, steps.length, p.steps.length);
      return new NodePattern(result, p.formRegex != null ? p.formRegex : formRegex);
    }
    // The rest continues at this node even when p moves on, for example through inFlatTree.
    return then((node, match, k) -> p.eval(0, node, match, (n, m) -> k.accept(node, m)));
  }

  public NodePattern and(Predicate<Node> test) {
    return test(test);
  }

  public NodePattern and(BiFunction<Node, NodeMatch, @Nullable NodeMatch> function) {
    return update(function);
  }

  public NodePattern andNot(NodePattern p) {
    return testWithMatch((node, match) -> !p.holds(node, match));
  }

  public NodePattern andNot(Predicate<Node> test) {
    return test(test.negate());
  }

  /** This and one of the alternatives, tried in order */
  public NodePattern andOr(NodePattern... alternatives) {
    return and(or(alternatives));
  }

  /** Adds what {@code p} contributes where it holds; never fails because of it */
  public NodePattern andOptionally(NodePattern p) {
    // The rest is tried first with each way of p. Only if all of them fail is it tried without
    // what p adds.
    return then((node, match, k) -> p.eval(0, node, match, (n, m) -> k.accept(node, m)) || k.accept(node, match));
  }

  // ---------------------------------------------------------------- the token

  /** The form matches the regex, ignoring case */
  public NodePattern form(String regex) {
    Pattern pattern = ignoringCase(regex);
    // Only this form sets the regex for getFormRegex; form(Set) and the other form tests keep the
    // earlier one.
    return new NodePattern(test(n -> pattern.matcher(n.form()).matches()).steps, regex);
  }

  /** The form is one of the strings, ignoring case */
  public NodePattern form(Set<String> forms) {
    Set<String> lower = lowercase(forms);
    return test(n -> lower.contains(n.lowForm()));
  }

  public NodePattern formCaseSensitive(String regex) {
    Pattern pattern = Pattern.compile(regex);
    return test(n -> pattern.matcher(n.form()).matches());
  }

  public NodePattern noForm(String regex) {
    Pattern pattern = ignoringCase(regex);
    return test(n -> !pattern.matcher(n.form()).matches());
  }

  public NodePattern noFormCaseSensitive(String regex) {
    Pattern pattern = Pattern.compile(regex);
    return test(n -> !pattern.matcher(n.form()).matches());
  }

  /** The form ends with a part matching the regex, ignoring case */
  public NodePattern formSuffix(String regex) {
    // The group keeps the whole alternation anchored: "a|b" becomes "(?:a|b)$", so neither branch
    // may match mid-word.
    Pattern pattern = ignoringCase("(?:" + regex + ")$");
    return test(n -> pattern.matcher(n.form()).find());
  }

  /** The regex of the last {@link #form(String)} that built this pattern */
  public String getFormRegex() {
    if (formRegex == null) throw new IllegalStateException("The pattern has no form regex");
    return formRegex;
  }

  /** The lemma of some reading matches the regex, ignoring case */
  public NodePattern lemma(String regex) {
    Pattern pattern = ignoringCase(regex);
    return test(n -> n.lemmaReadings().stream().anyMatch(l -> pattern.matcher(l).matches()));
  }

  /** The lemma of some reading is one of the strings, ignoring case */
  public NodePattern lemma(Set<String> lemmas) {
    Set<String> lower = lowercase(lemmas);
    return test(n -> n.lemmaReadings().stream().anyMatch(l -> lower.contains(l.toLowerCase(Locale.ROOT))));
  }

  public NodePattern lemmaCaseSensitive(String regex) {
    Pattern pattern = Pattern.compile(regex);
    return test(n -> n.lemmaReadings().stream().anyMatch(l -> pattern.matcher(l).matches()));
  }

  public NodePattern noLemma(String regex) {
    return andNot(N.lemma(regex));
  }

  /** Some POS tag of the readings matches the regex */
  public NodePattern pos(String regex) {
    Pattern pattern = Pattern.compile(regex);
    // Case-sensitive, and the whole tag must match.
    return test(n -> n.posReadings().stream().anyMatch(p -> pattern.matcher(p).matches()));
  }

  public NodePattern noPos(String regex) {
    // Also holds for a token with no POS tags.
    return andNot(N.pos(regex));
  }

  /** The token has no POS tag (an unknown word) */
  public NodePattern noPos() {
    return test(n -> n.posReadings().isEmpty());
  }

  public NodePattern anyPos() {
    return test(n -> !n.posReadings().isEmpty());
  }

  /** The token has POS tags, all matching the regex */
  public NodePattern onlyPos(String regex) {
    Pattern pattern = Pattern.compile(regex);
    // Empty readings fail explicitly; allMatch alone would pass them.
    return test(n -> !n.posReadings().isEmpty() && n.posReadings().stream().allMatch(p -> pattern.matcher(p).matches()));
  }

  /**
   * The word could have a POS tag matching the regex: in its readings, in those it had when the tree was built,
   * or when tagged out of context
   */
  public NodePattern potentialPos(String regex) {
    Pattern pattern = Pattern.compile(regex);
    return test(n -> potentially(n, r -> r.pos() != null && pattern.matcher(r.pos()).matches()));
  }

  public NodePattern noPotentialPos(String regex) {
    return andNot(N.potentialPos(regex));
  }

  /** Like {@link #potentialPos}, for the lemma, ignoring case */
  public NodePattern potentialLemma(String regex) {
    Pattern pattern = ignoringCase(regex);
    return test(n -> potentially(n, r -> r.lemma() != null && pattern.matcher(r.lemma()).matches()));
  }

  private static boolean potentially(Node node, Predicate<Tree.Reading> test) {
    // Short-circuits: out-of-context tagging runs only if neither the current nor the initial
    // readings match.
    return node.tokenReadings().stream().anyMatch(test) ||
           node.initialReadings != null && node.initialReadings.stream().anyMatch(test) ||
           node.tagIndependently().tokenReadings().stream().anyMatch(test);
  }

  /** The named-entity label of the token matches the regex */
  public NodePattern label(String regex) {
    Pattern pattern = Pattern.compile(regex);
    // A token with no label fails here, so noLabel holds for it.
    return test(n -> n.nerLabel() != null && pattern.matcher(n.nerLabel()).matches());
  }

  /** The token has no named-entity label matching the regex; {@code noLabel(".*")}: no label at all */
  public NodePattern noLabel(String regex) {
    return andNot(N.label(regex));
  }

  /** A word of letters only */
  public NodePattern letterWord() {
    // A letter followed by letters or combining marks.
    return formCaseSensitive("\\p{L}[\\p{L}\\p{M}]*");
  }

  /** The form starts with an uppercase letter */
  public NodePattern capitalized() {
    // Assumes a non-empty form; codePointAt throws on an empty one.
    return test(n -> Character.isUpperCase(n.form().codePointAt(0)));
  }

  /** The same word, ignoring case, as the node marked {@code mark} */
  public NodePattern sameWordAs(String mark) {
    return testWithMatch((n, m) -> sameWord(n, m.findMarkedNode(mark)));
  }

  /** The same word, ignoring case, as the token {@code offset} positions away */
  public NodePattern sameWordAs(int offset) {
    return test(n -> sameWord(n, n.neighbor(offset)));
  }

  private static boolean sameWord(Node node, @Nullable Node other) {
    return other != null && node.lowForm().equals(other.lowForm());
  }

  /**
   * The token is the {@code index}-th (from 0) of consecutive tokens whose forms match the regexes in order,
   * ignoring case; all of them are touched
   */
  public NodePattern inFormSequence(int index, String... formRegexes) {
    Pattern[] patterns = StreamEx.of(formRegexes).map(NodePattern::ignoringCase).toArray(Pattern[]::new);
    return update((n, m) -> {
      Node[] sequence = new Node[patterns.length];
      for (int i = 0; i < patterns.length; i++) {
        // Neighbors go from -index upwards: index 1 with three regexes checks offsets -1, 0 and
        // +1. Running past the sentence edge fails.
        sequence[i] = n.neighbor(i - index);
        if (sequence[i] == null || !patterns[i].matcher(sequence[i].form()).matches()) return null;
      }
      return m.withTouchedNodes(sequence);
    });
  }

  /** The token is at any index from {@code minIndex} to {@code maxIndex} of such a sequence */
  public NodePattern inFormSequence(int minIndex, int maxIndex, String... formRegexes) {
    // The indexes are tried from minIndex up, and the first that lets the rest hold wins.
    return andOr(IntStream.rangeClosed(minIndex, maxIndex).mapToObj(i -> N.inFormSequence(i, formRegexes)).toArray(NodePattern[]::new));
  }

  // ---------------------------------------------------------------- whitespace

  private static boolean hasSpaceBefore(Node node) {
    Node prev = node.prevNode();
    // Any gap between the previous token's end and this start counts. For the first token, any
    // offset above 0 counts.
    return node.startOffset() > (prev == null ? 0 : prev.endOffset());
  }

  private static boolean hasSpaceAfter(Node node) {
    return !node.spaceAfter().isEmpty();
  }

  public NodePattern spaceBefore() {
    return test(NodePattern::hasSpaceBefore);
  }

  public NodePattern noSpaceBefore() {
    return test(n -> !hasSpaceBefore(n));
  }

  public NodePattern spaceAfter() {
    return test(NodePattern::hasSpaceAfter);
  }

  public NodePattern noSpaceAfter() {
    return test(n -> !hasSpaceAfter(n));
  }

  public NodePattern spaceAround() {
    return test(n -> hasSpaceBefore(n) && hasSpaceAfter(n));
  }

  public NodePattern noSpaceAround() {
    return test(n -> !hasSpaceBefore(n) && !hasSpaceAfter(n));
  }

  // ---------------------------------------------------------------- the tree

  public NodePattern withHeadRelation(String regex) {
    Pattern pattern = Pattern.compile(regex);
    return test(n -> pattern.matcher(n.headRelation()).matches());
  }

  public NodePattern noHeadRelation(String regex) {
    return andNot(N.withHeadRelation(regex));
  }

  public NodePattern withHead(NodePattern p) {
    return at((n, m) -> n.head(), p);
  }

  /** The relation to the head matches {@code rel}, and the head matches {@code p} */
  public NodePattern withHead(String rel, NodePattern p) {
    return withHeadRelation(rel).withHead(p);
  }

  private static Function<Node, List<Node>> dependents(String rel) {
    Pattern pattern = Pattern.compile(rel);
    // An empty dependent list is returned without building a stream.
    return n -> n.allDependents().isEmpty() ? List.of() :
                StreamEx.of(n.allDependents()).filter(d -> pattern.matcher(d.headRelation()).matches()).toList();
  }

  /** Some dependent has a relation matching {@code rel} */
  public NodePattern withDependent(String rel) {
    Function<Node, List<Node>> dependents = dependents(rel);
    return test(n -> !dependents.apply(n).isEmpty());
  }

  /** Some dependent with a relation matching {@code rel} matches {@code p}; they are tried in sentence order */
  public NodePattern withDependent(String rel, NodePattern p) {
    Function<Node, List<Node>> dependents = dependents(rel);
    // The dependents are tried one by one until the rest of the pattern holds.
    return atAny((n, m) -> dependents.apply(n), p);
  }

  /** Adds what {@code p} contributes at a dependent with such a relation, if there is one where it holds */
  public NodePattern withOptionalDependent(String rel, NodePattern p) {
    return andOptionally(N.withDependent(rel, p));
  }

  public NodePattern noDependents() {
    return test(n -> n.allDependents().isEmpty());
  }

  public NodePattern noDependents(String rel) {
    return andNot(N.withDependent(rel));
  }

  /** No dependent matches {@code p} */
  public NodePattern noDependents(NodePattern p) {
    return noDependents(".*", p);
  }

  public NodePattern noDependents(String rel, NodePattern p) {
    return andNot(N.withDependent(rel, p));
  }

  /** Every dependent matches {@code p} */
  public NodePattern withOnlyDependents(NodePattern p) {
    // True when there are no dependents. Nothing p would add is kept.
    return testWithMatch((n, m) -> n.allDependents().stream().allMatch(d -> p.holds(d, m)));
  }

  /** The preceding dependent of the same head, on the same side of the head, matches {@code p} */
  public NodePattern withPrevSibling(NodePattern p) {
    return at((n, m) -> sibling(n, n.prevSibling(), true), p);
  }

  public NodePattern withNextSibling(NodePattern p) {
    return at((n, m) -> sibling(n, n.nextSibling(), true), p);
  }

  /** The preceding dependent of the same head, on either side of the head, matches {@code p} */
  public NodePattern withPrevSiblingIncludingOtherSide(NodePattern p) {
    return at((n, m) -> n.prevSibling(), p);
  }

  public NodePattern withNextSiblingIncludingOtherSide(NodePattern p) {
    return at((n, m) -> n.nextSibling(), p);
  }

  private static @Nullable Node sibling(Node node, @Nullable Node sibling, boolean sameSide) {
    Node head = node.head();
    // Null, so the step fails, when there is no sibling or no head, or, when sameSide is set, when
    // the sibling lies across the head.
    return sibling == null || head == null || sameSide && sibling.isBefore(head) != node.isBefore(head) ? null : sibling;
  }

  public NodePattern afterHead() {
    return test(n -> n.head() != null && n.head().isBefore(n));
  }

  public NodePattern beforeHead() {
    return test(n -> n.head() != null && n.isBefore(n.head()));
  }

  public NodePattern directlyAfterHead() {
    return test(n -> n.head() != null && n.prevNode() == n.head());
  }

  public NodePattern directlyBeforeHead() {
    return test(n -> n.head() != null && n.nextNode() == n.head());
  }

  /** The node is in the phrase of a node matching {@code p}: itself or one of its heads, nearest first */
  public NodePattern inPhrase(NodePattern p) {
    // The hierarchy includes the node itself first, then its heads outward.
    return atAny((n, m) -> n.hierarchy().toList(), p);
  }

  /** The first token of the node's phrase matches {@code p} */
  public NodePattern withPhraseStart(NodePattern p) {
    return at((n, m) -> n.phraseStart(), p);
  }

  public NodePattern withPhraseEnd(NodePattern p) {
    return at((n, m) -> n.phraseEnd(), p);
  }

  // ---------------------------------------------------------------- the token order

  /** The previous token matches {@code p} */
  public NodePattern directlyAfter(NodePattern p) {
    return at((n, m) -> n.prevNode(), p);
  }

  /** The next token matches {@code p} */
  public NodePattern directlyBefore(NodePattern p) {
    return at((n, m) -> n.nextNode(), p);
  }

  /** The previous token is the one marked {@code mark} */
  public NodePattern directlyAfter(String mark) {
    // The null check stops an unset mark from equalling the missing previous token at the sentence
    // start.
    return testWithMatch((n, m) -> n.prevNode() != null && n.prevNode() == m.findMarkedNode(mark));
  }

  public NodePattern directlyBefore(String mark) {
    return testWithMatch((n, m) -> n.nextNode() != null && n.nextNode() == m.findMarkedNode(mark));
  }

  /** The token comes after the one marked {@code mark} */
  public NodePattern after(String mark) {
    return testWithMatch((n, m) -> m.findMarkedNode(mark) != null && m.findMarkedNode(mark).isBefore(n));
  }

  public NodePattern before(String mark) {
    return testWithMatch((n, m) -> m.findMarkedNode(mark) != null && n.isBefore(m.findMarkedNode(mark)));
  }

  /** Some earlier token matches {@code p}; the nearest are tried first */
  public NodePattern after(NodePattern p) {
    // skip(1) leaves out the node itself.
    return atAny((n, m) -> n.back().skip(1).toList(), p);
  }

  /** Some later token matches {@code p}; the nearest are tried first */
  public NodePattern before(NodePattern p) {
    return atAny((n, m) -> n.forward().skip(1).toList(), p);
  }

  /** The token comes after the one marked {@code markBefore} and before the one marked {@code markAfter} */
  public NodePattern between(String markBefore, String markAfter) {
    return after(markBefore).before(markAfter);
  }

  /** The token {@code offset} positions away (negative: to the left) exists and matches {@code p} */
  public NodePattern withNeighbor(int offset, NodePattern p) {
    return at((n, m) -> n.neighbor(offset), p);
  }

  /** No token strictly between this one and the one marked {@code mark} matches {@code p} */
  public NodePattern noMatchUntil(String mark, NodePattern p) {
    // An unset mark fails the test; tokensUntil's empty list alone would make it pass vacuously.
    return testWithMatch((n, m) -> m.findMarkedNode(mark) != null && tokensUntil(n, m, mark).stream().noneMatch(t -> p.holds(t, m)));
  }

  /** Some token strictly between this one and the one marked {@code mark} matches {@code p} */
  public NodePattern anyMatchUntil(String mark, NodePattern p) {
    return atAny((n, m) -> tokensUntil(n, m, mark), p);
  }

  /** The tokens strictly between the node and the marked one, from the node on; none if it's unmarked */
  private static List<Node> tokensUntil(Node node, NodeMatch match, String mark) {
    Node marked = match.findMarkedNode(mark);
    if (marked == null) return List.of();
    // Works in either direction. takeWhile stops before the marked node, so neither end is
    // included.
    return marked.isAfter(node) ? node.forward().skip(1).takeWhile(t -> t != marked).toList()
                                : node.back().skip(1).takeWhile(t -> t != marked).toList();
  }

  /** Some token of the sentence matches {@code p} */
  public NodePattern inSentenceWith(NodePattern p) {
    // All tokens of the sentence, the node itself included.
    return atAny((n, m) -> n.tree().nodes(), p);
  }

  // ---------------------------------------------------------------- marks

  /** Marks the node as {@code name} for the rest of the match */
  public NodePattern markAs(String name) {
    return update((n, m) -> m.withMarkedNode(name, n));
  }

  /** The node is the one marked {@code name} */
  public NodePattern alreadyMarkedAs(String name) {
    // An unset mark never equals a node, so the test fails.
    return testWithMatch((n, m) -> m.findMarkedNode(name) == n);
  }

  /** Drops the mark, so that it doesn't leak into the enclosing match */
  public NodePattern unmark(String name) {
    return update((n, m) -> m.unmark(name));
  }

  // ---------------------------------------------------------------- report, corrections, message

  /** Reports this node along with the anchor */
  public NodePattern includeIntoReport() {
    return includeIntoReport(ReportingKind.Main);
  }

  public NodePattern includeIntoReport(ReportingKind kind) {
    return update((n, m) -> m.withReportedRange(n.textRange(), n.tree(), kind));
  }

  /** Reports every node the finished match touches */
  public NodePattern reportEverythingTouched() {
    return reportEverythingTouched(ReportingKind.Main);
  }

  public NodePattern reportEverythingTouched(ReportingKind kind) {
    return update((n, m) -> m.reportingTouched(kind));
  }

  /** Reports the tokens from this one to the one marked {@code mark} */
  public NodePattern reportRangeTo(String mark) {
    return reportRangeTo(mark, ReportingKind.Main);
  }

  public NodePattern reportRangeTo(String mark, ReportingKind kind) {
    return update((n, m) -> {
      Node marked = m.findMarkedNode(mark);
      if (marked == null) return null;
      // Orders the two tokens so the range runs from the earlier start to the later end. An unset
      // mark rejects the match.
      Node first = marked.isBefore(n) ? marked : n, last = first == n ? marked : n;
      return m.withReportedRange(new TextRange(first.startOffset(), last.endOffset()), n.tree(), kind);
    });
  }

  /**
   * Adds a suggestion. The corrector is resolved against the finished match, with this node as its anchor:
   * a bare {@code NodeCorrector.replace("x")} or {@code NodePointer.neighbor(1)} refers to the node where it's attached.
   * Each call adds another alternative.
   */
  public NodePattern correct(NodeCorrector.Relative corrector) {
    return update((n, m) -> m.withCorrector(corrector, n));
  }

  /** The message of the match; {@code $_} stands for this node, {@code $Name} for the node marked Name */
  public NodePattern message(String message) {
    // A later message in the match replaces an earlier one.
    return update((n, m) -> m.withMessage(message, n));
  }

  /** Drops matches whose correctors offer no suggestion */
  public NodePattern onlyWithSuggestions() {
    return update((n, m) -> m.onlyWithSuggestions());
  }

  /** Adds a label to the match's {@link NodeMatch#traceLog}, explaining why it matched (or why a negation failed) */
  public NodePattern trace(String label) {
    return update((n, m) -> m.withTrace(label));
  }

  // ---------------------------------------------------------------- trees

  /** The rest of the pattern is evaluated at the token of the sentence's flat tree that covers this token's start */
  public NodePattern inFlatTree() {
    return then((node, match, k) -> {
      int offset = node.startOffset();
      // The token whose span contains this token's start: a token starting at 5 maps to a flat
      // token spanning [3,8). With none, the step fails. The rest of the pattern runs at the flat
      // token, which is not touched.
      Node flat = node.tree().isFlat() ? node :
        StreamEx.of(node.tree().getFlatTree().nodes()).findFirst(n -> n.startOffset() <= offset && offset < n.endOffset()).orElse(null);
      return flat != null && k.accept(flat, match);
    });
  }

  /** The tree was built from a parser's output, not flat */
  public NodePattern inCloudTree() {
    return test(n -> !n.tree().isFlat());
  }

  /** No node touched so far has a likely misparsed relation to its head */
  public NodePattern nonCrazy() {
    // Sees only nodes touched before this step, so it must come after the steps that reach the
    // nodes to be checked.
    return testWithMatch((n, m) -> m.touchedNodes().stream().noneMatch(t -> t.tree().crazyParseNodes().isCrazy(t)));
  }

  /** The sentence contains the text {@code hint} */
  public NodePattern withSubstringHint(String hint) {
    return test(n -> n.tree().text().contains(hint));
  }

  // ---------------------------------------------------------------- evaluation

  /** Whether the pattern matches with the node as anchor; false for null */
  public boolean matches(@Nullable Node node) {
    // Goes through match, so a pattern that asks for suggestions must produce some.
    return node != null && match(node) != null;
  }

  /** The match with the node as anchor, or null; a match that asked for suggestions ({@link #onlyWithSuggestions}) must have some */
  public @Nullable NodeMatch match(Node node) {
    return find(node, NodeMatch.start(node), true);
  }

  /** Evaluates the pattern at the node (touching it) as part of an existing match, which it extends; null if it fails */
  public @Nullable NodeMatch match(Node node, NodeMatch context) {
    // No suggestion check here: the enclosing match isn't finished, and its marks and correctors
    // are kept.
    return find(node, context.withTouchedNode(node), false);
  }

  private @Nullable NodeMatch find(Node node, NodeMatch start, boolean complete) {
    // A one-element array, because the lambda can't assign a local variable.
    NodeMatch[] found = {null};
    eval(0, node, start, (n, m) -> {
      // Returning false makes the search try the next way, so a later alternative that has
      // suggestions can still match.
      if (complete && !m.hasRequiredSuggestions()) return false;
      found[0] = m;
      return true;
    });
    return found[0];
  }
}
