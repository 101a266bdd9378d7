package ai.grazie.rules.tree;

import ai.grazie.ner.model.SentenceWithNERAnnotations;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.util.CharUtil;
import ai.grazie.spell.lists.WordListWithFrequency;
import ai.grazie.tree.model.SentenceWithTreeDependencies;

import com.google.common.base.Suppliers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NullMarked;
import org.languagetool.Language;
import org.languagetool.rules.patterns.CaseConversionHelper;
import org.languagetool.rules.patterns.Match;
import org.languagetool.rules.spelling.SpellingCheckRule;
import org.languagetool.tools.StringTools;

/**
 * A helper object with various language-dependent parameters for tree-based rules:
 * how to build a {@link Tree} from external data, how to re-inflect words to adapt to new contexts, etc.
 */
@NullMarked
public abstract class TreeSupport {
  /**
   * Read once at class load from a system property; falls back to 32 if it is missing or not a
   * number.
   */
  public static final int CLOUD_BATCH_SIZE = Integer.getInteger("grazie.parsing.batch.size", 32);

  protected static final String CLOUD_MODEL_NAME = "gml-all-trf-v4-exp";
  protected static final List<String> CLOUD_PARSER_OPTIONS = List.of("ensure_proj", "use_v2_tokenizer");
  public static final String CLOUD_NER_VERSION = "v2";

  final Tagger tagger;
  private final Language ltLanguage;
  protected final Supplier<@Nullable WordListWithFrequency> hunspell;
  private final ai.grazie.nlp.langs.Language grazieLanguage;

  protected TreeSupport(Language ltLanguage) {
    this(ltLanguage, () -> null);
  }

  protected TreeSupport(Language ltLanguage, Supplier<@Nullable WordListWithFrequency> hunspell) {
    this.ltLanguage = ltLanguage;
    // Memoized, so the supplier is called at most once, even if it returns null.
    this.hunspell = Suppliers.memoize(hunspell::get);
    // Called from the constructor before subclass fields are set, so an overriding createTagger
    // may use only its arguments and static state; the Russian one uses language(), which is
    // already set by the line above.
    this.tagger = createTagger();
    // Fails at construction if the short code is not a language the parser knows.
    this.grazieLanguage = Objects.requireNonNull(ai.grazie.nlp.langs.Language.Companion.parse(ltLanguage.getShortCode()));
  }

  public ai.grazie.nlp.langs.Language getGrazieLanguage() {
    return grazieLanguage;
  }

  public String getCloudTreeModelName() {
    return CLOUD_MODEL_NAME;
  }

  public List<String> getCloudParserOptions() {
    return CLOUD_PARSER_OPTIONS;
  }

  public boolean needsNer() {
    return false;
  }

  protected Tagger createTagger() {
    return new LTTagger(ltLanguage);
  }

  public Tree buildTree(SentenceWithTreeDependencies conllu, @Nullable SentenceWithNERAnnotations ner) {
    return buildTree(conllu, ner, null);
  }

  public Tree buildTree(SentenceWithTreeDependencies conllu,
                        @Nullable SentenceWithNERAnnotations ner,
                        @Nullable Runnable checkCancelled) {
    return Tree.build(this, conllu, ner, checkCancelled);
  }

  public abstract CrazyParseDetector crazyParseDetector();

  public abstract String quote(String text);

  /**
   * All quotation marks of the language.
   */
  public abstract Quotes getAllQuotes();

  /**
   * Check whether the given node is enclosed in quotation marks.
   */
  public boolean isInsideQuotes(Node node) {
    Quotes quotes = getAllQuotes();

    // the nearest quote before the node
    for (Node each : node.back().skip(1)) {
      if (!quotes.canBeAnyQuote(each.form())) continue;
      if (quotes.canBeOpeningQuote(each.form()) && Quotes.openingPosition.matches(each)) return true;
      // not an opening quote or is in a wrong position, stop
      break;
    }

    // the nearest quote after the node
    for (Node each : node.forward().skip(1)) {
      if (!quotes.canBeAnyQuote(each.form())) continue;
      if (quotes.canBeClosingQuote(each.form()) && Quotes.closingPosition.matches(each)) return true;
      // not a closing quote or is in a wrong position, stop
      break;
    }

    return false;
  }

  /**
   * Determine whether the case of {@code prevText} should be preserved in its replacement:
   * by default, when it starts with an uppercase letter or is all-uppercase and longer than one character.
   */
  protected boolean shouldPreserveCase(TextChange.Replacement change, Tree tree, String prevText) {
    return StringTools.startsWithUppercase(prevText) ||
      prevText.length() > 1 && StringTools.isAllUppercase(prevText);
  }

  /**
   * Whether all words consisting of letters start with an uppercase letter,
   * and at least one of them, not at the sentence start, should normally be lower-case.
   */
  public boolean hasAllCapitalizedStyle(Tree tree) {
    boolean hasTrulyLowerCase = false;
    for (Node node : tree.nodes()) {
      if (!CommonPatterns.letterWord.matches(node)) continue;
      // One letter-word starting in lower case makes the result false at once.
      if (!Character.isUpperCase(node.form().charAt(0))) return false;

      if (!hasTrulyLowerCase) {
        // The flag is set only once; later words are still checked for capitals but cannot unset
        // it. Sentence-initial words don't count, since they are capitalized anyway.
        hasTrulyLowerCase = isTrulyLowerCase(node) && !hasOnlyPunctuationBefore(tree.text(), node.startOffset());
      }
    }
    return hasTrulyLowerCase;
  }

  /**
   * A tree node that should be lower-case, as opposed to, for example, names.
   */
  public boolean isTrulyLowerCase(Node node) {
    return false;
  }

  public final Language language() {
    return ltLanguage;
  }

  /**
   * Synthesize forms of the word of {@code node} for each of its readings whose POS tag matches {@code posRegex}.
   *
   * @param node Node which surface form to inflect
   * @param posRegex A regular expression that the whole POS tag must match; its matches are replaced with {@code posReplacement}
   * @param posReplacement A replacement template producing the target POS tag
   * @return a list of unique synthesized forms
   */
  public List<String> inflectNode(Node node, @org.intellij.lang.annotations.Language("RegExp") String posRegex, String posReplacement) {
    Pattern posPattern = Pattern.compile(posRegex);
    Set<String> result = new LinkedHashSet<>();
    for (Tree.Reading reading : tagToken(node.form()).tokenReadings()) {
      String posTag = reading.pos();
      String lemma = reading.lemma();
      if (posTag == null || lemma == null) continue;

      Matcher matcher = posPattern.matcher(posTag);
      if (!matcher.matches()) continue;

      // replaceAll on a full match replaces the whole tag, so group references such as $1 in
      // posReplacement build the target tag from parts of the source tag.
      String targetPos = matcher.replaceAll(posReplacement);
      result.addAll(synthesize(node.form(), lemma, posTag, targetPos));
    }
    // The LinkedHashSet drops duplicates across readings and keeps the order in which they were
    // first synthesized.
    return new ArrayList<>(result);
  }

  /**
   * Synthesize word forms of {@code lemma} with the POS tag {@code targetPos}.
   *
   * <p>All-uppercase forms are dropped when the same form is also present in a different case.</p>
   * @param form source form, can be used to guess correct form or remove incorrect ones
   * @param lemma lemma to be synthesized
   * @param srcPos POS tag of the source form
   * @param targetPos target POS tag
   * @return result of {@link Tagger#synthesize(String, String, String, String)}
   *             with some additional filtering on it
   *
   * @see #inflectNode(Node, String, String)
   */
  public List<String> synthesize(String form, String lemma, String srcPos, String targetPos) {
    List<String> result = tagger.synthesize(form, lemma, srcPos, targetPos);
    if (result.stream().anyMatch(StringTools::isAllUppercase)) {
      // An all-uppercase form is removed only when another casing of it exists; an all-uppercase
      // form with no other casing stays.
      result.removeIf(s -> StringTools.isAllUppercase(s) && result.stream().anyMatch(s2 -> s2.equalsIgnoreCase(s) && !s2.equals(s)));
    }

    return result;
  }

  public boolean isAcceptedBySpellchecker(String word) {
    WordListWithFrequency hunspell = this.hunspell.get();
    // When a word list is present, the LanguageTool spelling rule is never consulted.
    if (hunspell != null) return hunspell.contains(word, true);

    try {
      SpellingCheckRule rule = ltLanguage.getDefaultSpellingRule();
      return rule != null && !rule.isMisspelled(word);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public boolean isSuggestedBySpellchecker(String word) {
    WordListWithFrequency hunspell = this.hunspell.get();
    if (hunspell != null) {
      if (!hunspell.contains(word, true)) return false;

      // the word should be suggested for a typo with its last letter doubled
      return hunspell.suggest(word + word.charAt(word.length() - 1)).contains(word);
    }

    try {
      SpellingCheckRule rule = ltLanguage.getDefaultSpellingRule();
      // Without a word list, this gives the same answer as isAcceptedBySpellchecker.
      return rule != null && !rule.isMisspelled(word);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public List<String> similarWords(String form) {
    return List.of();
  }


  public Tree.Token tagToken(String form) {
    return tagger.tagSingleToken(form);
  }

  /**
   * Override to perform an actual disambiguation; returns the tree unchanged by default.
   */
  protected Tree disambiguateWithParameters(Tree tree) {
    return tree;
  }

  public static boolean hasOnlyPunctuationBefore(CharSequence sentence, int start) {
    // With start 0 the loop does not run, so the result is true.
    for (int i = 0; i < start; i++) {
      if (!isIgnorableStartPunctuation(sentence.charAt(i))) return false;
    }
    return true;
  }

  private static boolean isIgnorableStartPunctuation(char c) {
    return CharUtil.isAnyOf("-–—\"«„“»", c) || CharUtil.isAnySpace(c) || Character.getType(c) == Character.OTHER_SYMBOL;
  }

  public static boolean isCapitalizedSentenceStart(Node node) {
    return isCapitalizedSentenceStart(node.tree().text(), node.startOffset());
  }

  public static boolean isCapitalizedSentenceStart(CharSequence sentence, int offset) {
    // The offset is bounds-checked before charAt; an offset at or past the end gives false.
    return hasOnlyPunctuationBefore(sentence, offset) && offset < sentence.length() && Character.isUpperCase(sentence.charAt(offset));
  }

  public static String preserveCase(String prevText, String replacement, @Nullable Language language) {
    return CaseConversionHelper.convertCase(Match.CaseConversion.PRESERVE, replacement, prevText, language);
  }

}
