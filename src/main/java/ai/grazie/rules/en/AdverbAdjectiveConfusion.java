package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;
import java.util.Locale;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Adverbs used where adjectives belong and back: "gives quickly access" -> "gives quick access".
 */
@NullMarked
class AdverbAdjectiveConfusion {

  /** The -ly adverb of an adjective: "quick" -> "quickly", "easy" -> "easily", "basic" -> "basically", "gentle" -> "gently" */
  static String adjToAdv(String adjective) {
    String low = adjective.toLowerCase(Locale.ROOT);
    // "public" is an exception to the -ic rule: "publicly", not "publically".
    if (low.equals("public")) return adjective + "ly";
    if (low.endsWith("ic")) return adjective + "ally";
    // A consonant followed by "le" drops the final "e": "gentle" becomes "gently", "simple"
    // becomes "simply". After a vowel, as in "whole", this rule doesn't apply.
    if (low.matches(".*[^aeiou]le")) return adjective.substring(0, adjective.length() - 1) + "y";
    // The length guard keeps three-letter words regular: "shy" becomes "shyly" and "dry" becomes
    // "dryly", while "easy" becomes "easily".
    if (low.matches(".*[^aeiou]y") && low.length() > 3) return adjective.substring(0, adjective.length() - 1) + "ily";
    // "full" becomes "fully"; only "y" is added.
    if (low.endsWith("ll")) return adjective + "y";
    // "true" becomes "truly" and "due" becomes "duly".
    if (low.matches("(tr|d)ue")) return adjective.substring(0, adjective.length() - 1) + "ly";
    if (low.equals("whole")) return "wholly";
    return adjective + "ly";
  }

  /** The adjective whose adverb is this -ly form, if the tagger knows it as an adjective */
  private static @Nullable String advToAdj(Node adverb) {
    String adv = adverb.form();
    if (!adv.toLowerCase(Locale.ROOT).endsWith("ly")) return null;
    // The stem keeps its original case; the comparisons below ignore case.
    String stem = adv.substring(0, adv.length() - 2);
    // Each candidate undoes one branch of adjToAdv: "gently" gives "gentle", "easily" gives
    // "easy", "basically" gives "basic", "fully" gives "full", "truly" gives "true".
    List<String> candidates = List.of(stem, stem + "l", stem + "le", stem + "e",
                                      stem.endsWith("i") ? stem.substring(0, stem.length() - 1) + "y" : stem,
                                      stem.endsWith("al") ? stem.substring(0, stem.length() - 2) : stem);
    // The first candidate that round-trips to this exact adverb and is tagged JJ wins; each check
    // tags a token, so the candidate order also sets the cost.
    return StreamEx.of(candidates).distinct()
      .findFirst(adj -> adjToAdv(adj).equalsIgnoreCase(adv) && adverb.tree().treeSupport().tagToken(adj).hasPos("JJ"))
      .orElse(null);
  }

  /** On a -ly adverb right before a bare noun: replaces it by its adjective, "quickly access" -> "quick access" */
  static final NodePattern fixClauseAdvToAdj = NodePattern.N.pos("RB").directlyBefore(NodePattern.N.pos("NNS?"))
    .and((adverb, match) -> {
      String adjective = advToAdj(adverb);
      return adjective == null ? null : match.withCorrector(NodeCorrector.replace(adverb, adjective));
    });
}
