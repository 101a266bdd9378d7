/*
 * Adapts the shared tree support to Russian. Trees come from the base builder and then go through
 * a Russian disambiguation pass. Quoting uses «» and the Russian quote set. Tokens that may be
 * written with "е" in place of "ё" get extra readings. Inflection flows from inflectNode through
 * the base inflectNode into the synthesize override. There, personal pronoun forms are narrowed by
 * whether a preposition depends on the node, and old-style noun, adjective and pronoun endings are
 * dropped unless the source form already uses them.
 */
package ai.grazie.rules.ru;

import ai.grazie.ner.model.SentenceWithNERAnnotations;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.CrazyParseDetector;
import ai.grazie.rules.tree.LTTagger;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.Tagger;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.spell.lists.WordListWithFrequency;
import ai.grazie.tree.model.SentenceWithTreeDependencies;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NullMarked;
import org.languagetool.AnalyzedTokenReadings;
import org.languagetool.Language;
import org.languagetool.tools.StringTools;

@NullMarked
public class RussianTreeSupport extends TreeSupport {
  /**
   * Endings matched against the source form and synthesized candidates; a candidate matching one
   * of these is removed only when the source form does not match it itself.
   */
  private static final Pattern oldNounForm = Pattern.compile(".+[нтр]ь[яеюи][хм]?|.+[оё]ю|.+иею");
  /**
   * Matched against the lemma, not the form, so the noun filter in synthesize applies only to
   * lemmas with these endings.
   */
  private static final Pattern newNounForm = Pattern.compile(".+[нтр]ие|.*а|.+(ий|ия[мх]?|.+мья|ией|ию)");
  private static final Pattern oldAdjForm = Pattern.compile(".+[ое]ю");
  private static final Pattern oldPronounForm = Pattern.compile(".+оею");

  public RussianTreeSupport(Language language) {
    // With a null-returning supplier, the base spellcheck methods fall back to the language's
    // default spelling rule.
    this(language, () -> null);
  }

  public RussianTreeSupport(Language language, Supplier<@Nullable WordListWithFrequency> hunspell) {
    super(language, hunspell);
    // Checked only when assertions are enabled.
    assert language.getShortCode().equals("ru");
  }

  @Override
  public Tree buildTree(SentenceWithTreeDependencies conllu,
                        @Nullable SentenceWithNERAnnotations ner,
                        @Nullable Runnable checkCancelled) {
    return new RussianTreeDisambiguator(super.buildTree(conllu, ner, checkCancelled)).disambiguateByTree();
  }

  @Override
  public CrazyParseDetector crazyParseDetector() {
    return RussianCrazyParseDetector.INSTANCE;
  }

  @Override
  public String quote(String text) {
    return "«" + text + "»";
  }

  @Override
  public boolean isTrulyLowerCase(Node node) {
    // Names are excluded, so a capitalised name never counts as a lower-case word in
    // hasAllCapitalizedStyle.
    return !node.hasPos("NN:Name:.*");
  }

  @Override
  protected Tagger createTagger() {
    return createTagger(language());
  }

  static LTTagger createTagger(Language language) {
    return new LTTagger(language) {
      @Override
      public List<Tree.Reading> toReadings(AnalyzedTokenReadings token) {
        List<Tree.Reading> normal = super.toReadings(token);

        // Only the first "е" is replaced, so "все" also gets the readings of "всё", but a second
        // "е" in the word is never tried.
        if (token.getChunkTags().stream().anyMatch(t -> t.getChunkTag().equals("MayMissingYO"))) {
          String form = token.getToken();
          int i = form.indexOf('е');
          if (i >= 0) {
            String withYo = form.substring(0, i) + 'ё' + form.substring(i + 1);
            try {
              List<AnalyzedTokenReadings> tagged = language.getTagger().tag(java.util.List.of(withYo));
              // If the tagger does not return exactly one token for the single input word, only
              // the ordinary readings are kept.
              if (tagged.size() != 1) return normal;
              // The "ё" readings are appended, not substituted, so both spellings stay available
              // to later disambiguation.
              return StreamEx.of(normal).append(super.toReadings(tagged.getFirst())).toList();
            } catch (IOException e) {
              throw new RuntimeException(e);
            }
          }
        }

        return normal;
      }
    };
  }

  @Override
  public List<String> inflectNode(Node node, String posRegex, String posReplacement) {
    List<String> result = super.inflectNode(node, posRegex, posReplacement);
    // The pattern matches он, она, оно and они.
    if (node.hasLemma("он[оаи]?")) {
      return chooseImNim(node, result);
    }
    return result;
  }

  private static final Set<String> optionalNPronouns = Set.of("его", "ему", "ее", "её", "ей", "ею", "их", "им", "ими");
  /**
   * Example: with the suggestions ["ему", "нему"], a node with a "case" dependent keeps only
   * "нему". Without one, "нему" is dropped because it starts with "н" and "ему" is in the set,
   * leaving "ему".
   */
  static List<String> chooseImNim(Node node, List<String> pronounSuggestions) {
    if (node.hasDependent("case")) {
      // если у него есть зависимый предлог (например, "у него"), то мы хотим только формы с "н"
      return pronounSuggestions.stream().filter(s -> !optionalNPronouns.contains(s)).toList();
    }
    // если предлога нет, то оставляем только формы без "н": "им", а не "ним"
    return pronounSuggestions.stream().filter(s -> !s.startsWith("н") || !optionalNPronouns.contains(s.substring(1))).toList();
  }

  @Override
  public List<String> synthesize(String form, String lemma, String srcPos, String targetPos) {
    List<String> result = super.synthesize(form, lemma, srcPos, targetPos);
    if (targetPos.contains("PL")) {
      result.remove("молодёжи");
      result.remove("молодежи");
      result.remove("голоды");
    }
    if (targetPos.contains("R")) {
      result.remove("ей");
      result.remove("ней");
    }
    result.remove("самоё");
    result.remove("нидерланд");
    if (!StringTools.startsWithUppercase(form)) {
      result.remove("любови");
    }
    if (targetPos.contains("ADJ:Short:PL")) {
      result.removeIf(s -> s.matches(".*нны"));
    }
    // True when the form has no upper-case letters.
    if (form.toLowerCase(Locale.ROOT).equals(form)) {
      result.remove("друзь");
    }
    // Example: the lemma "здание" matches newNounForm, and the form "здание" is not old-style, so
    // the candidate "зданья" is removed. If the form were "зданье", old-style candidates would be
    // kept.
    if (targetPos.startsWith("NN:") && newNounForm.matcher(lemma).matches() && !oldNounForm.matcher(form).matches()) {
      result.removeIf(s -> oldNounForm.matcher(s).matches());
    }
    // For instance "новою" is dropped unless the source form already ends in "ою" or "ею".
    if ((targetPos.startsWith("PT:") || targetPos.startsWith("ADJ:Posit")) && !oldAdjForm.matcher(form).matches()) {
      result.removeIf(s -> oldAdjForm.matcher(s).matches());
    }
    if (targetPos.startsWith("ADJ:MPR:") && !oldPronounForm.matcher(form).matches()) {
      result.removeIf(s -> oldPronounForm.matcher(s).matches());
    }
    return result;
  }

  @Override
  public Quotes getAllQuotes() {
    // The same set is used by the inherited isInsideQuotes check.
    return RussianTreePatterns.quotes;
  }
}
