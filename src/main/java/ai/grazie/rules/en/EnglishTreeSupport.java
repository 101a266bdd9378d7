/*
 * Adapts the generic tree support to English. It covers tagging, parse building, case
 * preservation, word-form synthesis, quote detection and spelling suggestions. Tagger readings are
 * normalised and filtered before parsing, and the parsed tree then goes through an English
 * disambiguation pass. Synthesis and suggestion results are pruned by fixed exceptions and by the
 * spellchecker. The word list supplier passed to the constructor feeds synthesis filtering,
 * similarWords and hasFrequencyAtLeast.
 */
package ai.grazie.rules.en;

import ai.grazie.ner.model.SentenceWithNERAnnotations;
import ai.grazie.nlp.phonetics.metaphone.DoubleMetaphone;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.CrazyParseDetector;
import ai.grazie.rules.tree.LTTagger;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tagger;
import ai.grazie.rules.tree.TextChange;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.spell.lists.WordListWithFrequency;
import ai.grazie.spell.suggestion.ranker.JaroWinklerSuggestionRanker;
import ai.grazie.spell.suggestion.ranker.LinearAggregatingSuggestionRanker;
import ai.grazie.spell.suggestion.ranker.PhoneticSuggestionRanker;
import ai.grazie.spell.suggestion.ranker.SuggestionRanker;
import ai.grazie.tree.model.SentenceWithTreeDependencies;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.languagetool.AnalyzedTokenReadings;
import org.languagetool.Language;
import org.languagetool.language.English;

@NullMarked
public class EnglishTreeSupport extends TreeSupport {

  public EnglishTreeSupport(English language, Supplier<WordListWithFrequency> hunspell) {
    super(language, hunspell);
  }

  @Override
  public boolean needsNer() { return true; }

  @Override
  protected Tagger createTagger() {
    return createTagger(language());
  }

  static LTTagger createTagger(Language language) {
    return new LTTagger(language) {
      @Override
      public List<Tree.Reading> toReadings(AnalyzedTokenReadings atr) {
        // Each reading gets its POS normalised and unwanted readings are dropped. distinct() is
        // needed because fixPOS can turn two different "NN:" readings with the same lemma into
        // identical ones.
        return super.toReadings(atr).stream()
          .map(t -> new Tree.Reading(fixPOS(t.pos()), t.lemma()))
          .filter(reading -> !shouldRemoveReading(reading, atr.getToken()))
          .distinct().toList();
      }
    };
  }

  @Override
  public Tree buildTree(SentenceWithTreeDependencies conllu, @Nullable SentenceWithNERAnnotations ner, @Nullable Runnable checkCancelled) {
    // The generic tree is built first; English disambiguation then runs on the finished tree.
    return new EnglishTreeDisambiguator(super.buildTree(conllu, ner, checkCancelled)).disambiguateByTree();
  }

  @Override
  public CrazyParseDetector crazyParseDetector() {
    return EnglishCrazyParseDetector.INSTANCE;
  }

  @Override
  public String quote(String word) {
    // Wraps the word in single quotes, e.g. "cat" → "'cat'".
    return "'" + word + "'";
  }

  @Override
  protected boolean shouldPreserveCase(TextChange.Replacement match, Tree tree, String replacement) {
    // Case is preserved only if the parent allows it and the lowercased first word of the
    // replacement is accepted by the spellchecker, e.g. "Well-known fact" is checked as "well".
    var firstWord = getFirstWord(replacement);
    return super.shouldPreserveCase(match, tree, replacement) && isAcceptedBySpellchecker(firstWord.toLowerCase(Locale.ROOT));
  }

  /**
   * Cuts at the first space and then at the first dash, but only when the index is above zero, so
   * "well-known fact" → "well", while a leading space or dash leaves the string unchanged.
   */
  static String getFirstWord(String replacement) {
    var firstWord = replacement;
    int space = firstWord.indexOf(' ');
    if (space > 0) firstWord = firstWord.substring(0, space);
    int dash = firstWord.indexOf('-');
    if (dash > 0) firstWord = firstWord.substring(0, dash);
    return firstWord;
  }

  /**
   * One shared ranker mixes Jaro-Winkler similarity with a Double Metaphone phonetic score, using
   * fixed weights 0.43 and 0.11.
   */
  static private final SuggestionRanker RANKER = new LinearAggregatingSuggestionRanker(
    Map.of(new JaroWinklerSuggestionRanker(), 0.43, new PhoneticSuggestionRanker(new DoubleMetaphone()), 0.11)
  );

  @Override
  public boolean isTrulyLowerCase(Node n) {
    return !Semantics.needsCapitalization.matches(n);
  }

  @Override
  public List<String> inflectNode(Node node, String fromPos, String toPos) {
    var result = super.inflectNode(node, fromPos, toPos);
    if (!result.isEmpty()) {
      // The variant filter runs only on non-empty results; an empty list is returned as is.
      return VariantDifferences.removeVariantIncompatibleSuggestions(result, node.tree());
    }
    return result;
  }

  @Override
  public List<String> synthesize(String word, String lemma, String fromPOS, String toPOS) {
    // For plural to singular, a lemma that itself tags as "NN" is returned directly without
    // synthesis, e.g. "cars" → "car".
    if (fromPOS.equals("NNS") && toPOS.equals("NN") && tagToken(lemma).hasPos("NN")) {
      return List.of(lemma);
    }
    if (lemma.equals("instal") && word.toLowerCase(Locale.ROOT).contains("install"))
      return List.of();
    // The removals below change this list in place, so super.synthesize must return a modifiable
    // list.
    var list = super.synthesize(word, lemma, fromPOS, toPOS);
    // drop unwanted synthesized forms
    if (lemma.equals("leave")) list.remove("leaved");
    if (lemma.equals("bus")) list.remove("busses");
    if (lemma.equals("diploma")) list.remove("diplomata");
    if (lemma.equals("hi")) list.remove("his");
    if (lemma.equals("same")) list.remove("sames");
    if (lemma.equals("pay")) list.remove("payed");
    if (lemma.equals("money")) list.removeAll(List.of("monies", "moneys"));
    // Forms spelled with "focuss" are dropped unless the input word itself uses that spelling.
    if (lemma.equals("focus") && !word.startsWith("focuss")) {
      list.removeIf(s -> s.startsWith("focuss"));
    }
    list.remove("youngers");
    // Whatever survives must also be accepted by the spellchecker.
    return list.stream().filter(this::isAcceptedBySpellchecker).toList();
  }

  private static boolean shouldRemoveReading(Tree.Reading reading, String word) {
    // The "prex" lemma is kept only for the token "prex" itself, compared without case. "test"
    // loses its adjective readings and "optimise" loses its noun readings.
    if ("prex".equals(reading.lemma())) {
      return !word.equalsIgnoreCase("prex");
    }
    if ("test".equalsIgnoreCase(word) && reading.hasPos("JJ")) return true;
    if ("optimise".equalsIgnoreCase(word) && reading.hasPos("NN")) return true;
    return false;
  }

  private static @Nullable String fixPOS(@Nullable String pos) {
    // Any tag starting with "NN:" collapses to plain "NN"; other tags and null pass through
    // unchanged.
    return pos != null && pos.startsWith("NN:") ? "NN" : pos;
  }

  @Override
  public Quotes getAllQuotes() {
    return EnglishTreePatterns.quotes;
  }

  /**
   * These match tokens in which an opening parenthesis is directly followed by a quote, or a quote
   * by a closing parenthesis. They end a scan without counting as a dangling quote.
   */
  private static final NodePattern opParenthQuote = NodePattern.N.form(".*\\([\"“”].*");
  private static final NodePattern quoteClParenth = NodePattern.N.form(".*[\"“”]\\).*");

  /**
   * The left scan stops at the first token made only of quotes. That token yields true if it can
   * open a quote and stands in opening position. A lone apostrophe-like token also stops the scan
   * and may be recorded as an opener. Any other token containing a quote yields true unless it
   * closes a parenthesis.
   */
  @Override public boolean isInsideQuotes(Node head) {
    boolean hasOpeningApos = false;
    for (var node: head.back().skip(1)) {
      if (EnglishTreePatterns.onlyQuotes.matches(node)) {
        if (EnglishTreePatterns.quotes.canBeOpeningQuote(node.form()) && Quotes.openingPosition.matches(node))
          return true;

        break; // a misplaced closing quote in the direct left context
      }
      if (EnglishTreePatterns.onlyApos.matches(node)) {
        if ((node.form().equals("'") || node.form().equals("‘") || node.form().equals("`")) && Quotes.openingPosition.matches(node)) hasOpeningApos = true;
        break;
      }
      if (EnglishTreePatterns.withOnlyQuote.matches(node)) {
        if (!quoteClParenth.matches(node))
          return true; // danglingQuote
      }
      if (quoteClParenth.matches(node))
        break;
    }

    // The right scan mirrors the left one. In addition, a closing apostrophe in closing position
    // counts only if an opening apostrophe was found on the left.
    for (var node: head.forward().skip(1)) {
      if (EnglishTreePatterns.onlyQuotes.matches(node)) {
        if (EnglishTreePatterns.quotes.canBeClosingQuote(node.form()) && Quotes.closingPosition.matches(node))
          return true;

        break; // a misplaced opening quote in the direct right context
      }
      if (hasOpeningApos && (node.form().equals("'") || node.form().equals("’") || node.form().equals("`")) && Quotes.closingPosition.matches(node)) return true;
      if (EnglishTreePatterns.withOnlyQuote.matches(node)) {
        if (!opParenthQuote.matches(node))
          return true; // danglingQuote
      }
      if (opParenthQuote.matches(node))
        break;
    }

    return false;
  }

  private WordListWithFrequency hunspell() {
    // The supplier must deliver a word list; a null result fails here with a NullPointerException.
    return Objects.requireNonNull(this.hunspell.get());
  }

  @Override
  public List<String> similarWords(String word) {
    var similar = hunspell().suggest(word);
    // Empty suggestions are removed before ranking, and the ranked result is copied into a new
    // list.
    similar.remove("");
    return new ArrayList<>(RANKER.rank(word, similar));
  }

  boolean hasFrequencyAtLeast(String word, int threshold) {
    var frequency = hunspell().getFrequency(word);
    // An unknown word has no frequency and yields false; the threshold itself counts as enough.
    return frequency != null && frequency >= threshold;
  }

}
