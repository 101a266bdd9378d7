/*
 * Adapts the generic tree support to Ukrainian text. buildTree runs the superclass parse and then
 * applies a UkrainianTreeDisambiguator to the result. The tagger turns typographic apostrophes
 * into ASCII ones before lookup, and inflectNode puts the node's original apostrophe back into the
 * generated forms. synthesize trims candidates for reflexive verb targets, and quoting uses
 * guillemets.
 */
package ai.grazie.rules.uk;

import ai.grazie.ner.model.SentenceWithNERAnnotations;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.CrazyParseDetector;
import ai.grazie.rules.tree.LTTagger;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tagger;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.spell.lists.WordListWithFrequency;
import ai.grazie.tree.model.SentenceWithTreeDependencies;

import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NullMarked;
import org.languagetool.JLanguageTool;
import org.languagetool.Language;

@NullMarked
public class UkrainianTreeSupport extends TreeSupport {

  /**
   * Matches any node whose part-of-speech tag has no "name" in it, so names count as not truly
   * lowercase and everything else does.
   */
  private static final NodePattern lowerCase = NodePattern.N.anyPos().noPos(".*name.*");

  public UkrainianTreeSupport(Language ltLanguage) {
    // Without a word list, the supplier hands the superclass null.
    this(ltLanguage, () -> null);
  }

  public UkrainianTreeSupport(Language language, Supplier<@Nullable WordListWithFrequency> hunspell) {
    super(language, hunspell);
    // This check runs only when JVM assertions are enabled.
    assert language.getShortCode().equals("uk");
  }

  @Override
  public boolean isTrulyLowerCase(Node node) {
    return lowerCase.matches(node);
  }

  @Override
  public Tree buildTree(SentenceWithTreeDependencies conllu, @Nullable SentenceWithNERAnnotations ner, @Nullable Runnable checkCancelled) {
    return new UkrainianTreeDisambiguator(super.buildTree(conllu, ner, checkCancelled)).disambiguateByTree();
  }

  @Override
  protected Tagger createTagger() {
    return createTagger(language());
  }

  static LTTagger createTagger(Language language) {
    return new LTTagger(language, () -> {
      // Empty equivalence features mean the language data is not loaded yet, so a JLanguageTool is
      // built only in that case and not on every supplier call.
      if (language.getUnifierConfiguration().getEquivalenceFeatures().isEmpty()) {
        new JLanguageTool(language); // forces the language to be fully initialized
      }
      return language.getDisambiguator();
    }) {
      @Override
      public String normalizeToken(String token) {
        return normalizeApostrophes(token);
      }
    };
  }

  static String normalizeApostrophes(String token) {
    // Returns the token unchanged when neither mark is present, so no regex runs; otherwise "м’яч"
    // becomes "м'яч".
    return !token.contains("’") && !token.contains("ʼ") ? token : token.replaceAll("[’ʼ]", "'");
  }

  @Override
  public List<String> inflectNode(Node node, String posRegex, String posReplacement) {
    var result = super.inflectNode(node, posRegex, posReplacement);
    // The "’" mark is checked first, so a raw form containing both marks gets "’" in every result.
    if (node.rawForm().contains("’")) {
      return result.stream().map(word -> word.replaceAll("'", "’")).toList();
    }
    if (node.rawForm().contains("ʼ")) {
      return result.stream().map(word -> word.replaceAll("'", "ʼ")).toList();
    }
    return result;
  }

  @Override
  public List<String> synthesize(String form, String lemma, String srcPos, String targetPos) {
    var result = super.synthesize(form, lemma, srcPos, targetPos);
    //noinspection NonAsciiCharacters
    if (targetPos.startsWith("verb:rev:") && form.endsWith("я")) {
      result.removeIf(s -> s.endsWith("ь"));
    }
    //noinspection NonAsciiCharacters
    if (targetPos.startsWith("verb:rev:") && form.endsWith("ь")) {
      result.removeIf(s -> s.endsWith("я"));
    }
    // This one form is removed from every synthesis result, whatever the arguments.
    result.remove("людинам");
    return result;
  }

  @Override
  public CrazyParseDetector crazyParseDetector() {
    return UkrainianCrazyParseDetector.INSTANCE;
  }

  @Override
  public String quote(String text) {
    // Wraps the text in Ukrainian guillemets rather than ASCII quotes.
    return "«" + text + "»";
  }

  @Override
  public Quotes getAllQuotes() {
    return UkrainianTreePatterns.quotes;
  }

}
