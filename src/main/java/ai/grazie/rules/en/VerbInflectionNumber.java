package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;

import org.jspecify.annotations.NullMarked;

/**
 * The person and number a verb takes from its subject, and a tense, for choosing forms of "be", "do" and "have".
 */
@NullMarked
final class VerbInflectionNumber {
  /**
   * Neither flag set means plural or "you": "are", "were", "do", "have".
   */
  private final boolean firstSingular, thirdSingular, past;

  private VerbInflectionNumber(boolean firstSingular, boolean thirdSingular, boolean past) {
    this.firstSingular = firstSingular;
    this.thirdSingular = thirdSingular;
    this.past = past;
  }

  /**
   * The person and number of {@code subject} as the subject of {@code verb}, in the present tense:
   * a personal pronoun by its form, else the subject's number, and where that's unclear the verb's own
   */
  static VerbInflectionNumber from(Node verb, Node subject) {
    // Pronouns decide directly, and "you" takes plural forms even for one person.
    if (subject.hasForm("i")) return new VerbInflectionNumber(true, false, false);
    if (subject.hasForm("you|we|they")) return new VerbInflectionNumber(false, false, false);
    if (subject.hasForm("s?he|it")) return new VerbInflectionNumber(false, true, false);
    // Fallbacks run in order: agreement with the subject, then the finite verb's own number, then
    // the noun's form. Anything not plural, including still ambiguous, counts as third singular.
    Number number = SubjectVerbAgreement.subjectNumber(subject, verb);
    if (number == Number.ambiguous) number = Number.verbNumber(EnglishTreePatterns.findFiniteVerb(verb));
    if (number == Number.ambiguous) number = Number.nounNumber(subject);
    return new VerbInflectionNumber(false, number != Number.plural, false);
  }

  VerbInflectionNumber past(boolean past) {
    return new VerbInflectionNumber(firstSingular, thirdSingular, past);
  }

  /** The tense of {@code verb}'s finite element: past if it has a VBD reading and no present one */
  VerbInflectionNumber sameTense(Node verb) {
    Node finite = EnglishTreePatterns.findFiniteVerb(verb);
    // A form with both past and present readings ("put", "read") counts as present.
    return past(finite.hasPos("VBD") && !finite.hasPos("VB[PZ]|MD"));
  }

  String inflectBe() {
    // "was" serves both first and third singular.
    if (past) return firstSingular || thirdSingular ? "was" : "were";
    return firstSingular ? "am" : thirdSingular ? "is" : "are";
  }

  String inflectDo() {
    return past ? "did" : thirdSingular ? "does" : "do";
  }

  String inflectHave() {
    return past ? "had" : thirdSingular ? "has" : "have";
  }

  /** The do-support form for {@code verb}: "did" for a past verb, else "does" or "do" by the subject */
  static String inflectDo(Node verb, Node subject) {
    return from(verb, subject).sameTense(verb).inflectDo();
  }

  /** "has" or "have" by the subject, "had" for a past verb */
  static String inflectHave(Node verb, Node subject) {
    return from(verb, subject).sameTense(verb).inflectHave();
  }
}
