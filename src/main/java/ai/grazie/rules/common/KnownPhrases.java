package ai.grazie.rules.common;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.tree.Node;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;

/**
 * The multi-word names and expressions of a language with their standard spelling ("JavaScript", "in the
 * meantime"), and further phrase lists of the language. The lists are resources under {@code phrases/}, one phrase
 * a line, optionally followed by a tab and the phrase's source (language or country); lines starting with "#" and
 * blank ones are skipped.
 */
@NullMarked
public final class KnownPhrases {
  /** A phrase in its standard spelling, and where it comes from (a language or country), if given. */
  public record Phrase(String phrase, String source) {}

  /** Splits a phrase into its tokens the way the tokenizer does: at spaces, and around hyphens. */
  private static final Pattern TOKEN_SPLIT = Pattern.compile(" |(?=-)|(?<=-)");

  private static final Map<Language, KnownPhrases> instances = new ConcurrentHashMap<>();

  private final String path;
  final List<Phrase> phrases;
  /** the lowercased token lists of the phrases of several tokens, by their first token */
  private final Map<String, List<List<String>>> multiTokenPhrases;
  private final int maxTokens;

  private KnownPhrases(Language language) {
    path = "phrases/" + language.name().toLowerCase(Locale.ROOT);
    phrases = phrasesFromFile(path + ".txt");
    List<List<String>> tokenized = StreamEx.of(phrases).map(p -> tokens(p.phrase())).filter(t -> t.size() > 1).toList();
    multiTokenPhrases = StreamEx.of(tokenized).groupingBy(List::getFirst);
    maxTokens = StreamEx.of(tokenized).mapToInt(List::size).max().orElse(0);
  }

  public static KnownPhrases forLanguage(Language language) {
    // Loads each language's list once and shares it.
    return instances.computeIfAbsent(language, KnownPhrases::new);
  }

  /** The list of phrases borrowed from other languages that keep their diacritics, with the language as source. */
  public String diacriticsPath() {
    return path + "-loans.txt";
  }

  /** The list of place names written with diacritics, with their country as source. */
  public String geoDiacriticsPath() {
    return path + "-geo.txt";
  }

  public List<Phrase> phrasesFromFile(String resourcePath) {
    // Limit 2 keeps any further tabs in the source; a line without a tab gets source "".
    return StreamEx.of(WordSet.loadLines(resourcePath)).remove(String::isBlank).remove(l -> l.startsWith("#"))
      .map(l -> l.split("\t", 2)).map(p -> new Phrase(p[0].strip(), p.length > 1 ? p[1].strip() : "")).toList();
  }

  /** Whether the node belongs to an occurrence of one of the known phrases of several tokens (in any case). */
  public boolean isPartOfValidPhrase(Node node) {
    // A phrase of n tokens that contains the node starts at most n - 1 tokens before it, so the
    // start is searched back up to maxTokens - 1 tokens. With no phrases of several tokens,
    // maxTokens is 0 and the result is false.
    for (int back = 0; back < maxTokens; back++) {
      Node start = node.neighbor(-back);
      // No earlier neighbor means none further back either.
      if (start == null) return false;
      for (List<String> phrase : multiTokenPhrases.getOrDefault(start.lowForm(), List.of())) {
        // The phrase must reach the node: "in the meantime" (3 tokens) starting 2 tokens back
        // covers it, but not starting 3 back.
        if (phrase.size() > back && occursAt(start, phrase)) return true;
      }
    }
    return false;
  }

  private static boolean occursAt(Node start, List<String> tokens) {
    for (int i = 0; i < tokens.size(); i++) {
      Node node = start.neighbor(i);
      if (node == null || !node.lowForm().equals(tokens.get(i))) return false;
    }
    return true;
  }

  private static List<String> tokens(String phrase) {
    // Drops the empty pieces that a space next to a hyphen or a doubled space would leave.
    return StreamEx.of(TOKEN_SPLIT.split(phrase.toLowerCase(Locale.ROOT))).remove(String::isEmpty).toList();
  }
}
