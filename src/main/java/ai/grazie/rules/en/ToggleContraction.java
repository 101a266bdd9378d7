package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jspecify.annotations.NullMarked;

/**
 * Contracted forms ("he’s", "they’d", "don’t") and their full forms.
 */
@NullMarked
class ToggleContraction {
  /** What may follow the apostrophe of a contraction or possessive, lower-case: "’s", "’re", "n’t"... */
  static final Set<String> CONTRACTION_SUFFIXES = Set.of("s", "re", "ve", "ll", "d", "m", "t");

  /**
   * The full forms an auxiliary may stand for: "’s" -> "is"/"has", "’d" -> "would"/"had", "’re" -> "are",
   * chosen by the verb after it where that tells; a word that is no contraction stands for itself.
   */
  static List<String> decontractVerb(Node aux) {
    String form = aux.form();
    // Only a token that starts with an apostrophe and has text after it is expanded; "n’t" and
    // plain words come back as they are.
    if (form.length() < 2 || "'’`‘".indexOf(form.charAt(0)) < 0) return List.of(form);
    // Adverbs are skipped so that "he’s already gone" still sees "gone".
    Node next = aux.forward().skip(1).findFirst(n -> !n.hasPos("RB.*")).orElse(null);
    boolean participleNext = next != null && next.hasPos("VBN");
    return switch (form.substring(1).toLowerCase(Locale.ROOT)) {
      // "’s" as copula, as passive aux or before an -ing form is "is"; before a participle it is
      // "has"; otherwise both are possible.
      case "s" -> aux.hasHeadRelation("cop|aux:pass") || next != null && next.hasPos("VBG") ? List.of("is") :
                  participleNext ? List.of("has") : List.of("is", "has");
      // "’d" before a participle is "had", before a bare verb "would".
      case "d" -> participleNext ? List.of("had") : next != null && next.hasPos("VB") ? List.of("would") : List.of("would", "had");
      case "re" -> List.of("are");
      case "ve" -> List.of("have");
      case "ll" -> List.of("will");
      case "m" -> List.of("am");
      default -> List.of(form);
    };
  }
}
