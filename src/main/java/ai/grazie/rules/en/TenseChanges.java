package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;

import java.util.Locale;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Correctors that change the tense of a clause, for use as pattern steps: each takes the clause predicate and the
 * match, and returns the match with the corrector added, or null where the change doesn't apply.
 */
@NullMarked
class TenseChanges {
  /** Backshifted modals; "ca" is the stem of "can’t" */
  private static final Map<String, String> pastModals =
    Map.of("can", "could", "ca", "could", "may", "might", "shall", "should", "will", "would");

  /**
   * Only the first aux is checked. "wo" is the stem of "won’t" and "’ll" the contraction, so all
   * three spellings count as "will".
   */
  private static @Nullable Node findWill(Node predicate) {
    return StreamEx.of(predicate.findDependents("aux")).findFirst(a -> a.hasForm("will|wo|['’`‘]ll")).orElse(null);
  }

  /** "if it will rain" -> "if it rains": removes "will" and puts the verb in the present tense by the subject */
  static @Nullable NodeMatch willToPresent(Node predicate, NodeMatch match) {
    return dropWill(predicate, match, false);
  }

  /**
   * Backshifts the predicate: "knows" -> "knew", "is" -> "was", "has" -> "had", "can" -> "could";
   * with "will", the past simple: "if it will rain" -> "if it rained". Null for forms that don't backshift ("must").
   */
  static @Nullable NodeMatch nonPastToPast(Node predicate, NodeMatch match) {
    // With "will", the past is the simple past, not "would": "will rain" -> "rained".
    if (findWill(predicate) != null) return dropWill(predicate, match, true);
    Node finite = EnglishTreePatterns.findFiniteVerb(predicate);
    // Only the first full form is taken, so an ambiguous "’s" is read as "is".
    String full = ToggleContraction.decontractVerb(finite).getFirst().toLowerCase(Locale.ROOT);  // "’s" -> "is"
    // A contraction becomes a separate word: "he’s" -> "he was", so a space goes before the
    // replacement.
    String space = EnglishTreePatterns.startsWithApostrophe.matches(finite) ? " " : "";
    NodeCorrector corrector;
    if (pastModals.containsKey(full)) {
      corrector = NodeCorrector.replace(finite, space + pastModals.get(full));
    } else if (full.matches("am|is|are|has|have|does|do")) {
      Node subject = EnglishTreePatterns.findSubject(predicate);
      if (subject == null) return null;
      VerbInflectionNumber number = VerbInflectionNumber.from(predicate, subject).past(true);
      String past = full.matches("am|is|are") ? number.inflectBe() : full.startsWith("ha") ? number.inflectHave() : number.inflectDo();
      corrector = NodeCorrector.replace(finite, space + past);
    } else if (finite.hasPos("VB[PZ]") && !finite.hasPos("MD")) {
      corrector = NodeCorrector.inflect(finite, "VB[PZ]", "VBD");
    } else {
      return null;
    }
    return match.withCorrector(corrector);
  }

  /** "while I worked" -> "while I was working" */
  static @Nullable NodeMatch simpleToProgressive(Node verb, NodeMatch match) {
    // The inserted "was" or "were" is always past and agrees with the subject; the VBD verb
    // becomes its -ing form.
    Node subject = EnglishTreePatterns.findSubject(verb);
    if (subject == null) return null;
    String be = VerbInflectionNumber.from(verb, subject).past(true).inflectBe();
    return match.withCorrector(NodeCorrector.insertBefore(verb, be + " ").join(NodeCorrector.inflect(verb, "VBD", "VBG")));
  }

  /**
   * Removes the "will" of the predicate, making the next verb finite in the present or past tense:
   * "will come" -> "comes", "will be" -> "is", "will not come" -> "does not come", "won’t be" -> "isn’t".
   */
  private static @Nullable NodeMatch dropWill(Node predicate, NodeMatch match, boolean past) {
    Node will = findWill(predicate);
    Node subject = EnglishTreePatterns.findSubject(predicate);
    if (will == null) return null;
    // Without a subject, the match is kept but gets no corrector, whereas null rejects it.
    if (subject == null) return match;
    VerbInflectionNumber number = VerbInflectionNumber.from(predicate, subject).past(past);
    // The verb to change is the first copula or aux after "will" ("be" in "will be going"), else
    // the predicate itself.
    Node verb = EnglishTreePatterns.copAuxDependents(predicate).findFirst(d -> d.isAfter(will)).orElse(predicate);
    Node next = will.nextNode();
    Node negation = EnglishTreePatterns.negation.matches(next) ? next : null;
    String space = EnglishTreePatterns.startsWithApostrophe.matches(will) ? " " : "";

    NodeCorrector corrector;
    // "be" and "have" carry the negation themselves: "won’t be" -> "isn’t". "am" always takes a
    // separate " not", since the code never builds "amn’t".
    if (verb.hasLemma("be|have") && verb.hasPos("VB")) {
      String finite = verb.hasLemma("be") ? number.inflectBe() : number.inflectHave();
      corrector = negation == null
        ? NodeCorrector.replace(will, "").join(NodeCorrector.replace(verb, finite))
        : NodeCorrector.replaceNodes(will, verb, space + finite + (negation.hasForm("not") || finite.endsWith("am") ? " not" : negation.form()));
    } else if (negation != null) {
      corrector = NodeCorrector.replace(will, space + number.inflectDo());
    } else {
      corrector = NodeCorrector.replace(will, "");
      // In the present, only a third-singular subject changes the verb ("comes"); other subjects
      // keep the bare form.
      if (past) corrector = corrector.join(NodeCorrector.inflect(verb, "VB", "VBD"));
      else if (number.inflectDo().equals("does")) corrector = corrector.join(NodeCorrector.inflect(verb, "VB", "VBZ"));
    }
    return match.withCorrector(corrector);
  }
}
