package ai.grazie.rules.common;

import ai.grazie.nlp.similarity.Levenshtein;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Finds known phrases (see {@link KnownPhrases}) written in a non-standard way: split or joined differently, in
 * another case, without their diacritics, or with a typo in a word. A run of tokens matches a phrase when its
 * letters and digits, lowercased and without diacritics, are the phrase's; or when it has as many words as the
 * phrase and every differing word is one edit away and may be typo-fixed (see {@link #allowTypoFixes}).
 * The longest match from a token wins, as far as {@link #allowExpansion} lets it grow.
 */
@NullMarked
public class MultiWordSpelling {
  private enum Kind { DIACRITICS, STANDARD, TYPO }
  /**
   * letters is the whole phrase's normalized text; words holds each word's letters, and words left
   * empty by normalizing are dropped.
   */
  private record Entry(String phrase, String letters, List<String> words) {}
  private record Found(Entry entry, Node end, Kind kind) {}

  /** the phrases by the first char of their letters */
  private final Map<Character, List<Entry>> entries;
  private final List<String[]> popularTypos = new ArrayList<>();
  private final List<NodePattern> typoFixable = new ArrayList<>();

  public MultiWordSpelling(KnownPhrases phrases) {
    // Words are split at spaces and hyphens, so "e-mail" gives the words "e" and "mail". Phrases
    // with no letters are dropped because they are keyed by their first letter.
    entries = StreamEx.of(phrases.phrases).map(p -> p.phrase())
      .map(p -> new Entry(p, letters(p), StreamEx.of(p.split("[ -]+")).map(MultiWordSpelling::letters).remove(String::isEmpty).toList()))
      .remove(e -> e.letters.isEmpty()).groupingBy(e -> e.letters.charAt(0));
  }

  /** Lets words that the spellchecker knows be typo-fixed too when they differ by {@code written} instead of {@code meant}. */
  public MultiWordSpelling popularTypo(String written, String meant) {
    popularTypos.add(new String[]{written, meant});
    return this;
  }

  /** Lets the words matching these patterns be typo-fixed inside a phrase, though the spellchecker knows them. */
  public MultiWordSpelling allowTypoFixes(NodePattern... words) {
    typoFixable.addAll(List.of(words));
    return this;
  }

  /**
   * Whether a match from {@code start} that ended at {@code lastSuggestionEnd} may grow to a longer phrase ending at
   * {@code expandedEnd}; by default, unless that end is punctuation.
   */
  protected boolean allowExpansion(Node start, Node lastSuggestionEnd, Node expandedEnd) {
    return !NodePattern.PUNCT.matches(expandedEnd);
  }

  /** Phrases written without their diacritics; the message depends on whether the phrase is one word. */
  public NodePattern diacriticPattern(String wordMsg, String phraseMsg) {
    return NodePattern.custom((node, match) -> {
      Found found = find(node);
      if (found == null || found.kind != Kind.DIACRITICS) return null;
      return report(node, found, match).withMessage(found.entry.phrase.contains(" ") ? phraseMsg : wordMsg);
    });
  }

  /**
   * Phrases spelled otherwise: with a typo ({@code didYouMeanFormat}) or else with other spaces, hyphens or case
   * ({@code standardFormat}); both formats take the phrase as %s.
   */
  public NodePattern nonDiacriticPattern(String didYouMeanFormat, String standardFormat) {
    return NodePattern.custom((node, match) -> {
      Found found = find(node);
      if (found == null || found.kind == Kind.DIACRITICS) return null;
      return report(node, found, match).withMessage(String.format(found.kind == Kind.TYPO ? didYouMeanFormat : standardFormat, found.entry.phrase));
    });
  }

  private static NodeMatch report(Node start, Found found, NodeMatch match) {
    return match.withReportedRange(start.startOffset(), found.end.endOffset(), start.tree())
      .withCorrector(NodeCorrector.replaceNodes(start, found.end, found.entry.phrase));
  }

  private @Nullable Found find(Node start) {
    Node prev = start.prevNode();
    String first = letters(start.form());
    // A match starts only at a token with no previous token, with a gap before it, or right after
    // punctuation, so no phrase is found starting inside a glued word.
    if (first.isEmpty() || prev != null && FormattingIssues.gap(prev, start).isEmpty() && !NodePattern.PUNCT.matches(prev)) return null;
    Found best = null;
    for (Entry entry : entries.getOrDefault(first.charAt(0), List.of())) {
      Found found = match(start, entry);
      // Only a later end replaces the current best, and only if allowExpansion agrees. Among
      // entries ending at the same node, the first one listed stays.
      if (found != null && (best == null || found.end.isAfter(best.end) && allowExpansion(start, best.end, found.end))) best = found;
    }
    if (best == null) return null;
    // Text already in the standard spelling (but for the case of its first letter, or in capitals) isn't reported.
    String text = start.tree().text().substring(start.startOffset(), best.end.endOffset()), phrase = best.entry.phrase;
    // The length check keeps a single capital letter from counting as text written in capitals.
    if (sameButFirstLetterCase(text, phrase) || text.length() > 1 && text.equals(text.toUpperCase(Locale.ROOT))) return null;
    String bare = Diacritics.removeDiacritics(phrase);
    // Text that differs from the phrase only by missing diacritics and perhaps the first letter's
    // case becomes DIACRITICS; anything else keeps the kind found.
    return !bare.equals(phrase) && sameButFirstLetterCase(text, bare) ? new Found(best.entry, best.end, Kind.DIACRITICS) : best;
  }

  /** The longest run of tokens from {@code start} that spells the phrase, or null. */
  private @Nullable Found match(Node start, Entry entry) {
    StringBuilder letters = new StringBuilder();
    List<Node> wordNodes = new ArrayList<>();
    Found found = null;
    // Collects at most one word more than the phrase has, so a run with an extra word ends the
    // search.
    for (Node node = start; node != null && wordNodes.size() <= entry.words.size(); node = node.nextNode()) {
      // A gap other than line space, or punctuation other than a hyphen, apostrophe or period,
      // ends the run.
      if (node != start && (!FormattingIssues.gap(node.prevNode(), node).isEmpty() && !FormattingIssues.isLineSpace(FormattingIssues.gap(node.prevNode(), node))
                            || NodePattern.PUNCT.matches(node) && !node.form().matches("[-'’.]"))) break;
      String nodeLetters = letters(node.form());
      // Tokens with no letters or digits, such as a hyphen, are passed over and don't count as
      // words.
      if (nodeLetters.isEmpty()) continue;
      letters.append(nodeLetters);
      wordNodes.add(node);
      // A run more than two letters longer than the phrase is not followed further.
      if (letters.length() > entry.letters.length() + 2) break;
      // Each later hit overwrites found, so the longest run wins; an exact spelling is tested
      // before a typo.
      if (letters.toString().equals(entry.letters)) found = new Found(entry, node, Kind.STANDARD);
      else if (wordNodes.size() == entry.words.size() && isTypo(wordNodes, entry.words)) found = new Found(entry, node, Kind.TYPO);
    }
    return found;
  }

  private boolean isTypo(List<Node> nodes, List<String> words) {
    for (int i = 0; i < words.size(); i++) {
      Node node = nodes.get(i);
      String written = letters(node.form()), meant = words.get(i);
      if (written.equals(meant)) continue;
      // A word may differ by one edit only if it matches an allowTypoFixes pattern or the
      // spellchecker rejects it.
      boolean fixable = typoFixable.stream().anyMatch(p -> p.matches(node)) || !node.tree().treeSupport().isAcceptedBySpellchecker(node.form());
      // Popular typos are accepted even for words the spellchecker knows; in Damerau distance,
      // swapping two adjacent letters is one edit.
      if (isPopularTypo(written, meant) || fixable && Levenshtein.WithDamerau.distance(written, meant) == 1) continue;
      return false;
    }
    return true;
  }

  private boolean isPopularTypo(String written, String meant) {
    // The replacement is applied to both sides. For ("ph", "f"), "fotograf" and "photograph" both
    // become "fotograf".
    return popularTypos.stream().anyMatch(t -> written.replace(t[0], t[1]).equals(meant.replace(t[0], t[1])));
  }

  private static boolean sameButFirstLetterCase(String a, String b) {
    // Only the first character's case may differ, and two empty strings never count as the same.
    return a.length() == b.length() && !a.isEmpty() && a.substring(1).equals(b.substring(1)) && a.substring(0, 1).equalsIgnoreCase(b.substring(0, 1));
  }

  /** The letters and digits of the text, lowercased, without diacritics. */
  private static String letters(String text) {
    return Diacritics.removeDiacritics(text).toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
  }
}
