/*
 * Represents one sentence as token nodes linked by head indices and relation names, built from
 * parser output plus tagger readings, or as a flat tree from the language's word tokenizer. Each
 * change (readings, structure, offset, parameters, alternatives, stubbed tree, named entities)
 * goes through the private constructor and returns a new Tree. The constructor rebuilds every Node
 * and its dependent list from a token list and a parallel TreeStructure. Derived values live in a
 * per-tree cache keyed by TreeCache, and parameter-independent entries move over when parameters
 * change. serialize and deserialize swap token forms for offsets into the sentence text.
 */
package ai.grazie.rules.tree;

import ai.grazie.ner.model.SentenceWithNERAnnotations;
import ai.grazie.nlp.tokenizer.NonDestructiveTokenizer;
import ai.grazie.nlp.tokenizer.Tokenizer;
import ai.grazie.nlp.tokenizer.retokenizer.pattern.PatternRetokenizers;
import ai.grazie.rules.util.CharUtil;
import ai.grazie.text.TextRange;
import ai.grazie.tree.model.SentenceWithTreeDependencies;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import kotlin.ranges.IntRange;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.languagetool.Language;

/**
 * A syntactic dependency tree representation of a sentence.
 * Each node in the tree represents a token with its morphological readings and dependency relationships.
 *
 * <p>Trees can be constructed from various sources:
 * <ul>
 *   <li>Using {@link #build(TreeSupport, SentenceWithTreeDependencies, SentenceWithNERAnnotations, Runnable)}
 *       when you already have a parsed {@link SentenceWithTreeDependencies}</li>
 *   <li>Using {@link #createFlatTree(TreeSupport, String)} to create a tree where all tokens
 *       are attached directly to the root node</li>
 * </ul>
 * </p>
 *
 * <p>Trees are immutable.
 * The class provides additional features like parameters, alternatives, and stubbed sentences.</p>
 */
@NullMarked
public class Tree {

  private final TreeSupport treeSupport;
  private final String sentenceText;
  private final TreeStructure structure;
  private final List<Node> nodes;
  /**
   * Accumulated by withStartOffset; the token list is passed on unchanged, so token offsets are
   * not shifted by it.
   */
  private final int startOffset;

  @VisibleForTesting public final ParameterValues parameterValues;
  /** true for trees where all tokens are attached directly to the root */
  private final boolean flat; 
  @VisibleForTesting public final SentenceWithTreeDependencies.@Nullable ConfidenceMetrics confidenceMetrics;
  final List<SentenceWithNERAnnotations.Annotation> namedEntities;
  @ApiStatus.Internal public final @Nullable StubbedSentence stubbed;
  /** the list of equivalent tree objects, using other node windows for {@link #findBestNodeAt} */
  private final List<Tree> alternatives;
  /**
   * Keyed by TreeCache instance and guarded by synchronizing on this map in getCached;
   * withParameters copies over only the entries whose key dependsOnlyOnStructure.
   */
  private final Map<TreeCache, TreeCache.CachedData> cache = new HashMap<>();
  /**
   * Stores crazy parse relationships detected in this tree.
   * Lazily initialized on first access via {@link #crazyParseNodes()}.
   * Single-element array so that the result is shared with trees derived via {@link #withParameters(ParameterValues)}.
   */
  private CrazyParseDetector.@Nullable CrazyParses[] crazyParses = new CrazyParseDetector.@Nullable CrazyParses[]{null};

  /** Builds a tree based on the output of a syntax parser */
  static Tree build(TreeSupport treeSupport, SentenceWithTreeDependencies conllu, @Nullable SentenceWithNERAnnotations ner, @Nullable Runnable checkCancelled) {
    // prepareTokens also emits the text between parser nodes, so the tagger sees the gaps; the
    // overload below skips those whitespace entries when pairing tagged tokens with arcs.
    List<String> tokens = prepareTokens(treeSupport, conllu.getTree(), conllu.getText());
    return build(treeSupport, conllu, ner, treeSupport.tagger.tagTokens(tokens, checkCancelled));
  }

  public static Tree build(TreeSupport treeSupport, SentenceWithTreeDependencies conllu, @Nullable SentenceWithNERAnnotations ner, List<Token> tagged) {
    String text = conllu.getText();
    SentenceWithTreeDependencies.Node[] tree = conllu.getTree();
    // Head indices are stored as shorts, so an oversized parse is replaced by an empty node array,
    // giving a tree with no nodes.
    if (tree.length > Short.MAX_VALUE) {
      tree = new SentenceWithTreeDependencies.Node[0];
    }
    List<Token> tokens = new ArrayList<>(tree.length);

    TreeStructure structure = new TreeStructure(tree.length);
    // Filled before the main loop because a head id may refer to a node that comes later in the
    // array.
    Map<String, Integer> id2Index = new HashMap<>(tree.length);
    for (int i = 0; i < tree.length; i++) {
      id2Index.put(tree[i].getId(), i);
    }

    int taggedIndex = 0;
    for (int i = 0; i < tree.length; i++) {
      SentenceWithTreeDependencies.Node arc = tree[i];

      String head = arc.getHeadId();
      // Only a node that names itself as head is rejected; longer cycles are not checked here.
      if (arc.getId().equals(head)) {
        throw new AssertionError("Cyclic tree!");
      }

      // Head id "0" marks the root and becomes index -1; any other id must be one of the tree's
      // node ids, or the next line throws.
      Integer headIndex = "0".equals(arc.getHeadId()) ? Integer.valueOf(-1) : id2Index.get(arc.getHeadId());
      if (headIndex == null) throw new AssertionError("Unknown head id " + arc.getHeadId() + " among " + StreamEx.of(tree).map(n -> n.getId()).toList());

      TextRange range = arc.getRange();
      int start = range.getStart();
      String raw = text.substring(start, range.getEndExclusive());

      // Tagged entries that are all whitespace come from the gap strings, so they are skipped;
      // after that, exactly one tagged entry is consumed per arc, in order.
      while (isWhitespace(tagged.get(taggedIndex).form)) {
        taggedIndex++;
      }
      tokens.add(new Token(start, treeSupport.tagger.normalizeToken(raw), raw, tagged.get(taggedIndex++).readings));
      // The root always gets the known "root" relation, whatever label the parser gave it; other
      // labels are interned dynamically.
      structure.headRels[i] = headIndex == -1 ? HeadRelations.internKnown("root") : HeadRelations.internDynamic(arc.getDependency());
      structure.headIndices[i] = headIndex.shortValue();
    }

    Tree result = new Tree(
      treeSupport, text, tokens, structure, 0, new ParameterValues(Map.of()), false, List.of(), null, conllu.getConfidenceMetrics(), List.of()
    );
    if (ner != null) {
      assert conllu.getText().equals(ner.getText());
      // Requires the NER text to match the parsed text; annotation ranges are shifted by the
      // tree's start offset before being attached.
      return result.withNamedEntities(Arrays.stream(ner.getAnnotations()).map(a -> a.copy(a.getRange().shift(-result.startOffset()), a.getLabel())).toList());
    }
    return result;
  }

  /**
   * Example: text "Hi  there" with nodes [0,2) and [4,9) gives ["Hi", "  ", "there"]. Text before
   * the first node is not included, because prevEnd starts at that node's start.
   */
  private static List<String> prepareTokens(TreeSupport support, SentenceWithTreeDependencies.Node[] tree, String text) {
    List<String> result = new ArrayList<>();
    int prevEnd = tree.length == 0 ? 0 : tree[0].getRange().getStart();
    for (SentenceWithTreeDependencies.Node node : tree) {
      int start = node.getRange().getStart();
      if (start > prevEnd) {
        result.add(text.substring(prevEnd, start));
      }
      int end = node.getRange().getEndExclusive();
      result.add(support.tagger.normalizeToken(text.substring(start, end)));
      prevEnd = end;
    }
    return result;
  }

  /**
   * Rebuilds a flat tree from this tree's text, then carries over the flat version of the stubbed
   * tree, this tree's start offset and its parameters.
   */
  private static final TreeCache<Tree> flatTree = new TreeCache<>("flatTree", t -> {
    Tree tree = createFlatTree(t.treeSupport, t.sentenceText);
    if (t.stubbed != null) {
      tree = tree.withStubbed(new StubbedSentence(t.stubbed.sentence(), t.stubbed.tree().getFlatTree()));
    }
    return tree.withStartOffset(t.startOffset).withParameters(t.parameterValues);
  });

  /**
   * Creates a simplistic tree where all tokens are directly attached to the root node.
   *
   * @return A flat tree where all tokens are attached directly to the root
   */
  public Tree getFlatTree() {
    return getCached(flatTree);
  }

  public static Tree createFlatTree(TreeSupport treeSupport, String text) {
    return createFlatTree(treeSupport, text, null);
  }

  public static Tree createFlatTree(TreeSupport treeSupport, String text, @Nullable Runnable checkCancelled) {
    // Tokens cover the text contiguously, so summing raw lengths below gives each token's position
    // in the text.
    List<String> tokenized = createTokenizer(treeSupport).tokenize(text).stream().map(t -> t.getToken()).toList();
    List<Token> tagged = treeSupport.tagger.tagTokens(tokenized, checkCancelled);
    List<Token> normalized = new ArrayList<>(tagged.size());
    int offset = 0;
    // Whitespace tokens are dropped, but their length still advances the offset; for "a b", "a"
    // gets offset 0 and "b" offset 2.
    for (Token token : tagged) {
      String raw = token.rawForm;
      if (!isWhitespace(token.form)) {
        normalized.add(new Token(offset, treeSupport.tagger.normalizeToken(raw), raw, token.readings));
      }
      offset += raw.length();
    }

    List<Token> tokens = new ArrayList<>();
    TreeStructure structure = new TreeStructure(0);
    if (!normalized.isEmpty()) {
      Predicate<Token> isPunct = t -> CharUtil.onlyPunctuation.matcher(t.form()).matches();
      // The root is the first token that is not all punctuation; if every token is punctuation,
      // the index is -1 and the tree ends up with no nodes.
      short rootIndex = (short) StreamEx.of(normalized)
        .indexOf(isPunct.negate())
        .orElse(-1L);
      if (rootIndex >= 0) {
        structure = new TreeStructure(normalized.size());
        for (int i = 0; i < normalized.size(); i++) {
          Token token = normalized.get(i);
          // Example "Hello, world": "Hello" is root with head -1, "," is punct and "world" is
          // flat_dep, both with head 0.
          String rel = i == rootIndex ? "root" : isPunct.test(token) ? "punct" : "flat_dep";
          tokens.add(token);
          structure.headRels[i] = HeadRelations.internKnown(rel);
          structure.headIndices[i] = i == rootIndex ? -1 : rootIndex;
        }
      }
    }
    return new Tree(treeSupport, text, tokens, structure, 0, new ParameterValues(Map.of()), true, List.of(), null, null, List.of());
  }

  /**
   * Matches the empty position between an alphanumeric character and a hyphen or U+2011, in either
   * order, so splitting "well-known" gives "well", "-", "known".
   */
  private static final Pattern hyphenWordBoundary = Pattern.compile("(?<=\\p{Alnum})(?=[-\u2011])|(?<=[-\u2011])(?=\\p{Alnum})", Pattern.UNICODE_CHARACTER_CLASS);
  private static Tokenizer createTokenizer(TreeSupport treeSupport) {
    // The word tokenizer's output, split further at hyphens, is wrapped by the library's URL
    // retokenizer.
    return new PatternRetokenizers.URL(
      new NonDestructiveTokenizer() {
        @Override
        public List<Tokenizer.Token> tokenize(String text) {
          int start = 0;
          List<Tokenizer.Token> result = new ArrayList<>();
          for (String ltToken : treeSupport.language().getWordTokenizer().tokenize(text)) {
            for (String token : hyphenWordBoundary.split(ltToken)) {
              // IntRange is inclusive, hence the -1; start advances by each piece's length, so the
              // ranges are contiguous from 0.
              result.add(new Tokenizer.Token(token, new IntRange(start, start + token.length() - 1)));
              start += token.length();
            }
          }
          return result;
        }
      }
    );
  }

  /**
   * An empty string also counts as whitespace, because allMatch is true on an empty stream.
   */
  private static boolean isWhitespace(String s) {
    return s.chars().allMatch(c -> CharUtil.isAnySpace((char) c));
  }

  /**
   * Builds fresh Node objects for every token on each call, so Nodes are never shared between
   * trees; dependents of each head are collected in index order, and every headIndex must be -1 or
   * a valid token index.
   */
  private Tree(TreeSupport treeSupport, String sentenceText, List<? extends Token> tokens, TreeStructure structure, int startOffset, ParameterValues values,
               boolean flat, List<SentenceWithNERAnnotations.Annotation> namedEntities, @Nullable StubbedSentence stubbed,
               SentenceWithTreeDependencies.@Nullable ConfidenceMetrics confidenceMetrics, List<Tree> alternatives) {
    assert startOffset >= 0;
    this.treeSupport = treeSupport;
    this.sentenceText = sentenceText;
    this.startOffset = startOffset;
    this.parameterValues = values;
    this.flat = flat;
    this.structure = structure;
    this.namedEntities = namedEntities;
    this.confidenceMetrics = confidenceMetrics;

    List<Node> nodes = new ArrayList<>(tokens.size());
    List<ArrayList<Node>> dependents = new ArrayList<>(tokens.size());
    for (int i = 0; i < tokens.size(); i++) {
      dependents.add(new ArrayList<>());
    }

    for (int i = 0; i < tokens.size(); i++) {
      short headIndex = structure.headIndices[i];
      Node node = new Node(this, tokens.get(i), structure.headRels[i], i, headIndex);
      if (headIndex >= 0) {
        dependents.get(headIndex).add(node);
      }
      nodes.add(node);
    }

    for (int i = 0; i < nodes.size(); i++) {
      ArrayList<Node> deps = dependents.get(i);
      deps.trimToSize();
      // Heads with no dependents share the immutable empty list instead of keeping an empty
      // ArrayList.
      nodes.get(i).dependents = deps.isEmpty() ? List.of() : deps;
    }
    this.nodes = nodes;

    this.stubbed = stubbed;
    // Alternatives must describe the same text, offset, node count, parameters and stubbed
    // presence; these checks run only with assertions enabled.
    for (Tree alternative : alternatives) {
      assert alternative.sentenceText.equals(sentenceText);
      assert alternative.startOffset == startOffset;
      assert alternative.nodes.size() == nodes.size();
      assert alternative.parameterValues.equals(parameterValues);
      assert Objects.equals(alternative.stubbed != null, stubbed != null);
    }
    this.alternatives = alternatives.isEmpty() ? List.of() : alternatives;
  }

  /**
   * The other positions keep the existing Nodes as tokens and are rewrapped by the constructor.
   * initialReadings keeps the readings from before the first replacement, so later replacements do
   * not overwrite it.
   */
  Tree replaceToken(Node node, List<Reading> newReadings, String newForm, String newRawForm) {
    Token token = new Token(node.startOffset(), newForm, newRawForm, newReadings, node.initialReadings == null ? node.tokenReadings() : node.initialReadings);
    List<Token> newTokens = new ArrayList<>(nodes);
    newTokens.set(node.index, token);
    return new Tree(treeSupport, sentenceText, newTokens, structure, startOffset, parameterValues, flat, namedEntities, stubbed, confidenceMetrics, alternatives);
  }

  /**
   * @param headIndex the index of the parent node, or -1 for root
   * @param headRelation the name of the node's relation to the parent, e.g. "root", or "nmod"
   */
  public record NodeDependency(int headIndex, String headRelation) {}

  /**
   * Keys are node indices and values give the new head and relation; the arrays are cloned so this
   * tree is unchanged, and an out-of-range index throws IllegalArgumentException.
   */
  public Tree withReorganizedStructure(Map<Integer, NodeDependency> transformations) {
    if (transformations.isEmpty()) return this;
    var newStructure = new TreeStructure(structure.headRels.clone(), structure.headIndices.clone());
    for (var entry : transformations.entrySet()) {
      int nodeIndex = entry.getKey();
      if (nodeIndex >= 0 && nodeIndex < nodes.size()) {
        NodeDependency newDep = entry.getValue();
        newStructure.headRels[nodeIndex] = HeadRelations.internKnown(newDep.headRelation);
        newStructure.headIndices[nodeIndex] = (short) newDep.headIndex;
      } else {
        throw new IllegalArgumentException("Invalid node index: " + nodeIndex);
      }
    }
    return new Tree(treeSupport, sentenceText, nodes, newStructure, startOffset, parameterValues, flat, namedEntities, stubbed, confidenceMetrics, alternatives);
  }

  /**
   * The offset is added to the current one, for example 3 plus 5 gives 8; the stubbed sentence and
   * each alternative get the same delta.
   */
  public Tree withStartOffset(int startOffset) {
    return new Tree(treeSupport, sentenceText, nodes, structure, this.startOffset + startOffset, parameterValues,
                    flat, namedEntities, stubbed == null ? null : stubbed.withStartOffset(startOffset), confidenceMetrics,
                    alternatives.stream().map(t -> t.withStartOffset(startOffset)).toList());
  }

  public Tree withStubbed(StubbedSentence stubbed) {
    // Stub alternatives are paired with this tree's alternatives aligned from the end: with 2 here
    // and 3 in the stub, delta is 1, so alternative 0 takes stub alternative 1. With 3 here and 1
    // in the stub, the clamp makes all three take stub alternative 0.
    List<Tree> stubAlternatives = stubbed.tree().alternatives;
    List<Tree> alternatives = new ArrayList<>(); // synced with this.alternatives
    int delta = stubAlternatives.size() - this.alternatives.size();
    for (int i = 0; i < this.alternatives.size(); i++) {
      // A stub tree without alternatives is used as the stubbed tree for every alternative.
      Tree eachStubbed = stubAlternatives.isEmpty() ? stubbed.tree() : stubAlternatives.get(Math.clamp(i + delta, 0, stubAlternatives.size() - 1));
      alternatives.add(this.alternatives.get(i).withStubbed(new StubbedSentence(stubbed.sentence(), eachStubbed)));
    }
    return new Tree(treeSupport, sentenceText, nodes, structure, startOffset, parameterValues, flat, namedEntities,
                    stubbed, confidenceMetrics, alternatives);
  }

  public Tree withReadings(Node node, List<Reading> readings) {
    if (readings.isEmpty()) return this;
    // New readings are appended after the existing ones without removing duplicates.
    return replaceToken(node, Stream.concat(node.tokenReadings().stream(), readings.stream()).toList(), node.form(), node.rawForm());
  }

  public Tree withoutReadings(Node node, List<Reading> readings) {
    if (readings.isEmpty()) return this;
    // The LinkedHashSet keeps reading order, but it also collapses duplicates already in the
    // token's readings.
    LinkedHashSet<Reading> copy = new LinkedHashSet<>(node.tokenReadings());
    readings.forEach(copy::remove);
    return replaceToken(node, new ArrayList<>(copy), node.form(), node.rawForm());
  }

  public String text() {
    return sentenceText;
  }

  /**
   * Returns the list of equivalent tree objects, using other node windows for {@link #findBestNodeAt}
   */
  public List<Tree> alternatives() {
    return alternatives;
  }

  public Language language() {
    return treeSupport().language();
  }

  public TreeSupport treeSupport() {
    return treeSupport;
  }

  /**
   * Offsets match inclusively at both ends, so a boundary offset can hit two tokens; in "a,"
   * offset 1 matches both "a" and ",", and the first non-punctuation node, "a", wins.
   */
  public @Nullable Node findBestNodeAt(int offset) {
    List<Node> all = findNodesAt(offset);
    if (all.isEmpty()) return null;

    Node first = all.getFirst();
    return all.size() == 1 ? first : all.stream().filter(n -> !NodePattern.PUNCT.matches(n)).findFirst().orElse(first);
  }

  public List<Node> findNodesAt(int offset) {
    return nodes().stream().filter(n -> n.startOffset() <= offset && offset <= n.endOffset()).toList();
  }

  public @Nullable Node findNodeAt(int offset) {
    List<Node> list = findNodesAt(offset);
    return list.isEmpty() ? null : list.getFirst();
  }

  public List<Node> nodes() {
    return nodes;
  }

  public boolean isFlat() {
    return flat;
  }

  public int startOffset() {
    return startOffset;
  }

  /**
   * Computation runs while the lock is held, so each TreeCache is computed at most once per tree;
   * a nested getCached on the same tree from the same thread can re-enter the lock.
   */
  public <T> T getCached(TreeCache<T> cache) {
    synchronized (this.cache) {
      //noinspection unchecked
      TreeCache.CachedData<T> data = this.cache.get(cache);
      if (data == null) {
        //noinspection unchecked
        this.cache.put(cache, data = cache.compute(this));
      }
      return data.value();
    }
  }

  /**
   * Runs detection in a parameter-access scope with access prohibited, so the result does not
   * depend on parameter values; the result is stored in the shared array slot.
   */
  public CrazyParseDetector.CrazyParses crazyParseNodes() {
    CrazyParseDetector.CrazyParses result = crazyParses[0];
    if (result == null) {
      AccessedParameters scope = AccessedParameters.start();
      scope.prohibitAccess = true;
      try {
        crazyParses[0] = result = treeSupport.crazyParseDetector().findCrazyParses(this);
      } finally {
        scope.finish();
      }
    }
    return result;
  }

  /**
   * Compares text, parameters, named entities and node-by-node structure; start offset, flatness,
   * alternatives, stubbed tree and confidence metrics are ignored.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Tree t)) return false;

    return sentenceText.equals(t.sentenceText) &&
           parameterValues.equals(t.parameterValues) &&
           namedEntities.equals(t.namedEntities) &&
           t.nodes.size() == nodes.size() &&
           IntStream.range(0, nodes.size()).allMatch(i -> nodes.get(i).structureEquals(t.nodes.get(i)));
  }

  @Override
  public int hashCode() {
    return Objects.hash(sentenceText, parameterValues, StreamEx.of(nodes).map(Node::headRelation).toList());
  }

  @Override
  public String toString() {
    // Example: forms "I" and "saw" with relations "nsubj" and "root" give leftColumn max(1+1+5,
    // 3+1+4) = 8, so "I" is padded by 2 spaces and "saw" by 1, right-aligning the relations.
    int leftColumn = 0;
    StringBuilder[] lines = StreamEx.of(nodes).map(n -> new StringBuilder(n.form())).toArray(StringBuilder[]::new);
    for (int i = 0; i < nodes.size(); i++) {
      Node node = nodes.get(i);
      leftColumn = Math.max(leftColumn, visibleLength(lines[i]) + 1 + node.headRelation().length());
    }
    for (int i = 0; i < nodes.size(); i++) {
      Node node = nodes.get(i);
      lines[i].repeat(" ", leftColumn - visibleLength(lines[i]) - node.headRelation().length()).append(node.headRelation());
    }

    // The drawing has one row per node, appended after the relation column; the node's own
    // toString is appended from its '[' onward, so the form is not repeated.
    char[][] tree = TreePainter.drawTree(nodes);
    for (int i = 0; i < nodes.size(); i++) {
      String suffix = nodes.get(i).toString();
      int afterForm = suffix.indexOf('[');
      lines[i].append(tree[i]).append("  ").append(suffix.substring(afterForm));
    }

    var result = "\n" + StreamEx.of(lines).joining("\n");
    if (!parameterValues.isEmpty()) {
      result += "\n// parameters: " + parameterValues.map;
    }
    if (confidenceMetrics != null) {
      result += "\n// " + confidenceMetrics;
    }
    if (stubbed != null) {
      result += "\n// Tree with stubbed exclusions:" + stubbed.tree().toString().replace("\n", "\n  ");
    }
    return result;
  }

  /**
   * Non-spacing combining marks are not counted, so padding lines up for text that contains them.
   */
  private static int visibleLength(CharSequence line) {
    return (int) line.chars().filter(c -> Character.getType(c) != Character.NON_SPACING_MARK).count();
  }

  /**
   * An empty list returns this tree, so earlier named entities are kept; otherwise the list
   * replaces them here and in every alternative.
   */
  private Tree withNamedEntities(List<SentenceWithNERAnnotations.Annotation> namedEntities) {
    if (namedEntities.isEmpty()) return this;

    return new Tree(treeSupport, sentenceText, nodes, structure, startOffset, parameterValues, flat, namedEntities, stubbed, confidenceMetrics,
                    alternatives.stream().map(t -> t.withNamedEntities(namedEntities)).toList());
  }

  public Tree withParameters(Map<Parameter, String> values) {
    return withParameters(ParameterValues.fromMap(values));
  }

  /**
   * Equal parameters return this same tree. Otherwise alternatives are re-parameterized,
   * structure-only cache entries are copied, and the crazy-parse slot is shared by reference so a
   * later detection fills it for both trees.
   */
  public Tree withParameters(ParameterValues parameters) {
    if (parameters.equals(parameterValues)) return this;

    Tree result = new Tree(treeSupport, sentenceText, nodes, structure, startOffset, parameters, flat, namedEntities, stubbed, confidenceMetrics,
                           alternatives.stream().map(t -> t.withParameters(parameters)).toList());
    for (Map.Entry<TreeCache, TreeCache.CachedData> entry : cache.entrySet()) {
      if (entry.getKey().dependsOnlyOnStructure()) {
        //noinspection unchecked
        result.cache.put(entry.getKey(), entry.getValue());
      }
    }
    result.crazyParses = crazyParses;

    // give TreeSupport an opportunity to change tree structure based on parameters
    result = treeSupport.disambiguateWithParameters(result);
    if (stubbed != null) {
      result = result.withStubbed(new StubbedSentence(stubbed.sentence(), stubbed.tree().withParameters(parameters)));
    }
    return result;
  }

  /**
   * Creates a copy of this tree with different alternative trees.
   */
  public Tree withAlternatives(List<Tree> alternatives) {
    return new Tree(treeSupport, sentenceText, nodes, structure, startOffset, parameterValues, flat, namedEntities, stubbed, confidenceMetrics, alternatives);
  }

  /**
   * @param headRels headRels[i] is an interned head relation for nodes[i], using {@link HeadRelations}
   * @param headIndices headIndices[i] is the index of the head of nodes[i], or -1 for root
   */
  private record TreeStructure(short[] headRels, short[] headIndices) {
    TreeStructure(int size) {
      // Both arrays start zero-filled and are expected to be fully written before the constructor
      // reads them.
      this(new short[size], new short[size]);
    }
  }

  /**
   * A compact tree serialization representation.
   * Omits token forms (substituted from the original text when deserializing),
   * omits sentence text, parameters, alternatives and stubbed tree
   */
  public record SerializedTree(
    List<SerializedToken> tokens,
    List<SentenceWithNERAnnotations.Annotation> namedEntities,
    boolean flat
  ) {}

  public record SerializedToken(
    int start, int end, String headRel, short headIndex,
    List<Reading> readings
  ) {}

  /**
   * Serializes the tree, omitting parameters and alternatives, as well as token forms, replacing them by offsets.
   */
  public SerializedTree serialize() {
    // Head relations are stored by name and readings as-is; form and rawForm are omitted and are
    // later recovered from the start and end offsets.
    List<SerializedToken> serializedTokens = nodes.stream()
      .map(n -> new SerializedToken(n.startOffset(), n.endOffset(), n.headRelation(), n.headIndex, n.tokenReadings())).toList();
    return new SerializedTree(serializedTokens, namedEntities, flat);
  }

  /**
   * Deserializes the tree from the compact representation, with a full sentence text passed in {@code text}.
   * Token forms are constructed from the offsets of {@code text}.
   * The tree will be created with default parameters, and with no alternatives.
   */
  public static Tree deserialize(SerializedTree serialized, TreeSupport treeSupport, String text) {
    // Each token's offsets must lie within text. The result has start offset 0, no stubbed tree,
    // no confidence metrics and no alternatives.
    int size = serialized.tokens.size();
    List<Token> tokens = new ArrayList<>(size);
    TreeStructure structure = new TreeStructure(size);
    for (int i = 0; i < size; i++) {
      SerializedToken st = serialized.tokens.get(i);
      String rawForm = text.substring(st.start(), st.end());
      String form = treeSupport.tagger.normalizeToken(rawForm);
      tokens.add(new Token(st.start(), form, rawForm, st.readings));
      structure.headRels[i] = HeadRelations.internDynamic(st.headRel);
      structure.headIndices[i] = st.headIndex;
    }
    return new Tree(treeSupport, text, tokens, structure, 0, new ParameterValues(Map.of()), serialized.flat,
                    serialized.namedEntities, null, null, List.of());
  }

  /**
   * Holds a token's position, forms and readings, and lazily caches its lower-cased form, POS
   * list, lemma list and sorted POS ids without locking; concurrent first calls may compute a
   * value twice, with equal results.
   */
  public static class Token {
    private final int offset;
    private final String form;
    private final String rawForm;
    private @Nullable String lowForm;
    private final List<Reading> readings;
    /** the readings present at the initial tree creation time */
    protected final @Nullable List<Reading> initialReadings;
    private volatile @Nullable List<String> posReadings, lemmaReadings;
    /** IDs of POSes in {@link #posReadings}, sorted */
    private volatile short @Nullable [] sortedPosIds;

    /**
     * Copy constructor.
    */
    protected Token(Token token) {
      // Computed caches are copied too, so a copy does not need to recompute them.
      this(token.offset, token.form, token.rawForm, token.readings, token.initialReadings);
      lowForm = token.lowForm;
      lemmaReadings = token.lemmaReadings;
      posReadings = token.posReadings;
      sortedPosIds = token.sortedPosIds;
    }

    public Token(int offset, String form, String rawForm, List<Reading> readings) {
      this(offset, form, rawForm, readings, null);
    }

    private Token(int offset, String form, String rawForm, List<Reading> readings, @Nullable List<Reading> initialReadings) {
      if (offset < 0) {
        throw new IllegalArgumentException("Negative offset " + offset);
      }
      this.offset = offset;
      this.form = form;
      this.rawForm = rawForm;
      this.readings = readings;
      this.initialReadings = initialReadings;
    }

    public String rawForm() {
      return rawForm;
    }

    public String form() {
      return form;
    }

    public List<Reading> tokenReadings() {
      return readings;
    }

    public int startOffset() {
      return offset;
    }

    /**
     * Uses the raw form's length, so a token at offset 4 with raw form "don't" ends at 9, whatever
     * its normalized form.
     */
    public int endOffset() {
      return startOffset() + rawForm.length();
    }

    @Override
    public String toString() {
      return form + readings + (initialReadings == null ? "" : " (originally " + initialReadings + ")");
    }

    public boolean hasPos(String regex) {
      // The regex is compiled on every call and must match a whole POS tag from any reading.
      Pattern pattern = Pattern.compile(regex);
      return StreamEx.of(posReadings()).anyMatch(p -> pattern.matcher(p).matches());
    }

    /** A (usually small) set of POS tags from all readings */
    public List<String> posReadings() {
      List<String> result = posReadings;
      if (result == null) {
        posReadings = result = extractFromReadings(r -> r.pos);
      }
      return result;
    }

    public List<String> lemmaReadings() {
      List<String> result = lemmaReadings;
      if (result == null) {
        lemmaReadings = result = extractFromReadings(r -> r.lemma);
      }
      return result;
    }

    short[] sortedPosIds(TreeSupport support) {
      short[] result = sortedPosIds;
      if (result == null) {
        // Computed with the support passed on the first call; later calls return the cached array
        // whatever support they pass.
        short[] ids = PosEnumerator.forLanguage(support.getGrazieLanguage()).enumerate(posReadings());
        Arrays.sort(ids);
        sortedPosIds = result = ids;
      }
      return result;
    }

    /**
     * Extracts unique non-null values from readings using a mapper function.
     * Optimizes for common case of single or identical readings.
     */
    private List<String> extractFromReadings(Function<Reading, @Nullable String> extractor) {
      int size = readings.size();
      if (size == 0) return List.of();

      // Extract first value
      String single = extractor.apply(readings.getFirst());
      if (size == 1) {
        return single == null ? List.of() : List.of(single);
      }

      // Multiple readings - check if all have the same value
      LinkedHashSet<String> set = null;
      for (int i = 1; i < size; i++) {
        String value = extractor.apply(readings.get(i));
        if (value == null) continue;

        if (single != null && !value.equals(single)) {
          if (set == null) {
            set = new LinkedHashSet<>(2);
            set.add(single);
          }
          set.add(value);
        } else {
          single = value;
        }
      }

      return set != null ? new ArrayList<>(set) : (single != null ? List.of(single) : List.of());
    }

    public String lowForm() {
      String result = lowForm;
      if (result == null) {
        // Locale.ROOT keeps lower-casing independent of the default locale.
        lowForm = result = form.toLowerCase(Locale.ROOT);
      }
      return result;
    }

    @VisibleForTesting
    public boolean hasInitialReadings() {
      return initialReadings != null;
    }

  }

  public record Reading(@Nullable String pos, @Nullable String lemma) {
    /**
     * At least one of pos and lemma must be set, and neither may be empty; checked only with
     * assertions enabled.
     */
    public Reading {
      assert pos != null || lemma != null;
      assert pos == null || !pos.isEmpty();
      assert lemma == null || !lemma.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Reading that)) return false;
      return Objects.equals(pos, that.pos) && Objects.equals(lemma, that.lemma);
    }

    @Override
    public String toString() {
      // Prints as lemma/pos, with "null" for a missing part.
      return lemma + "/" + pos;
    }

    public boolean hasPos(@org.intellij.lang.annotations.Language("RegExp") String pattern) {
      // String.matches requires the whole tag to match the pattern.
      return pos != null && pos.matches(pattern);
    }
  }

  /**
   * A class that stores values of all {@link Parameter} instances for a particular {@link Tree}.
   * Semantically, it's just a {@code Map<Parameter, String>} where keys are considered equal if their IDs are equal.
   */
  public static final class ParameterValues {
    /**
     * Keyed by parameter id, so two Parameter objects with the same id share a value.
     */
    private final Map<String, String> map;

    public ParameterValues(Map<String, String> map) {
      this.map = map;
    }

    public static ParameterValues fromMap(Map<Parameter, String> parameters) {
      return new ParameterValues(EntryStream.of(parameters).mapKeys(Parameter::id).toMap());
    }

    /**
     * @return the valueId of the specified parameter, or null if it's not specified for this Tree.
     */
    public @Nullable String getValueId(Parameter parameter) {
      // Records the read in the current AccessedParameters scope when one exists;
      // getValueIdUntracked skips this step.
      AccessedParameters current = AccessedParameters.current();
      if (current != null) {
        current.accessed(parameter);
      }
      return getValueIdUntracked(parameter.id());
    }

    @TestOnly
    public @Nullable String getValueIdUntracked(String id) {
      return map.get(id);
    }

    @Override
    public boolean equals(Object obj) {
      return obj == this || obj instanceof ParameterValues pv && Objects.equals(map, pv.map);
    }

    public boolean isEmpty() {
      return map.isEmpty();
    }

    @Override
    public int hashCode() {
      return map.hashCode();
    }

    @Override
    public String toString() {
      return map.toString();
    }
  }
}
