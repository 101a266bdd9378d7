package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import com.google.common.base.Suppliers;

import java.util.Comparator;
import java.util.function.Supplier;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;
import org.languagetool.JLanguageTool;
import org.languagetool.Languages;
import org.languagetool.rules.en.AvsAnRule;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/** Articles and determiners: whether a noun needs one, and which of "a" and "an" fits. */
@NullMarked
final class Articles {
  private Articles() {}

  /** LanguageTool's a/an rule, which knows the sound of a word's start ("an hour", "a user", "an FBI agent") */
  private static final Supplier<AvsAnRule> aVsAn = Suppliers.memoize(
    () -> new AvsAnRule(JLanguageTool.getMessageBundle(Languages.getLanguageForShortCode("en-US"))));

  /** "a" or "an", whichever fits before the word */
  static String getIndefiniteArticle(Node nextWord) {
    // The article depends only on the form of the word, not on its tags.
    return indefiniteArticle(nextWord.form());
  }

  private static String indefiniteArticle(String nextWord) {
    // Only the start of the suggestion is read: one beginning with "an " picks "an", anything else
    // picks "a".
    return aVsAn.get().suggestAorAn(nextWord).startsWith("an ") ? "an" : "a";
  }

  /**
   * When {@code insertedText} is inserted right before {@code noun}'s phrase, the a/an before it may have to change:
   * "a redundant act" for "an act". Replaces that article by the one fitting the new first word, or changes nothing.
   */
  static NodeCorrector fixArticle(Node noun, String insertedText) {
    // Only an "a" or "an" determiner before the noun is considered; "the", or a determiner after
    // the noun, is never changed.
    Node article = StreamEx.of(noun.findDependents("det")).findFirst(d -> d.hasForm("an?") && d.isBefore(noun)).orElse(null);
    // With no indefinite article, the result is an empty replacement at the noun's start, which
    // changes no text.
    if (article == null) return NodeCorrector.rawReplace(noun.startOffset(), noun.startOffset(), "");
    // Only the first word of the inserted text decides the article: "redundant" in "redundant and
    // costly ".
    String firstWord = EnglishTreeSupport.getFirstWord(insertedText.strip());
    // Whitespace-only inserted text gives no first word, so the article is replaced by itself.
    return NodeCorrector.replace(article, firstWord.isEmpty() ? article.form() : indefiniteArticle(firstWord));
  }

  /** Inserts "a" or "an" before the anchor noun's phrase, after its preposition: "on bus" → "on a bus" */
  static NodePattern forceA() {
    return N.correct(match -> {
      Node noun = match.anchor();
      // The article goes before the leftmost pre-noun dependent's phrase, so "on big red bus"
      // becomes "on a big red bus". Prepositions, conjunctions, punctuation and markers stay
      // outside it.
      Node first = StreamEx.of(noun.allDependents())
        .filter(d -> d.isBefore(noun) && !d.hasHeadRelation("case|cc|punct|mark"))
        .map(Node::phraseStart)
        .min(Comparator.comparingInt(Node::startOffset))
        .orElse(noun);
      // The article is chosen for the word it lands before, with a trailing space: "an " before
      // "old".
      return NodeCorrector.insertBefore(first, getIndefiniteArticle(first) + " ");
    });
  }

  /** Nouns fine without an article after "without": "without permission", "without delay" */
  static final NodePattern allowMissingArticleAfterWithout = N.lemma(
    "permission|warning|notice|delay|hesitation|doubt|question|exception|fail|cause|reason|success|effort|charge|cost|" +
    "payment|consent|compromise|interruption|end|limit|regard|reservation|mercy|comment|explanation|precedent|prejudice|" +
    "trace|issue|care|fear|problem|thought|pause");

  /** A singular countable common noun: "car", "idea", but not "water" or "today" */
  static final NodePattern singularCountableNoun = N.pos("NN").noPos("NNS|NNPS?")
    .andNot(Semantics.possiblyUncountableForm)
    .noForm("today|tomorrow|yesterday|tonight|home");

  /** A common noun with no determiner, possessive or number: "car" in "I bought car" */
  static final NodePattern nounWithoutDeterminer = N.pos("NNS?").noPos("NNPS?").noDependents("det.*|nmod:poss|nummod");

  /** Geographic names used with "the": "the Netherlands", "the Alps", "the Pacific Ocean" */
  static final NodePattern geoRequiringThe = or(
    N.formCaseSensitive(
      "Netherlands|Philippines|Bahamas|Maldives|Seychelles|Alps|Andes|Himalayas|Rockies|Pyrenees|Urals|Thames|Nile|Amazon|" +
      "Mississippi|Danube|Rhine|Volga|Atlantic|Pacific|Arctic|Antarctic|Mediterranean|Caribbean|Baltic|Sahara|Gobi|Hague|" +
      "Balkans|Baltics|Caucasus|Midwest|UK|US|USA|UAE|Crimea|Vatican"),
    N.formCaseSensitive("Ocean|Sea|River|Gulf|Channel|Desert|Mountains|Islands|Bay|Strait|Canal|Peninsula|Kingdom|States|" +
                        "Republic|Emirates|Lakes").withDependent("compound|amod|flat", N.capitalized()));

  /** Nouns never to be pluralized in suggestions: "information", "advice", "money" */
  static final NodePattern suggestOnlySingular = or(
    Semantics.definitelyUncountableNoun.andNot(Semantics.uncountableOnlyWhenSingular),
    N.lemma("money|fun|mail|cash|safety|stuff|sunshine|homework|luggage|furniture"));
}
