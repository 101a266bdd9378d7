package ai.grazie.rules.de;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

import static ai.grazie.rules.tree.NodePattern.N;

/** Nominal phrases identified by the case, number and gender their words agree in. */
@NullMarked
class AgreementSet {
  /** The inflection of one reading, from a tag like {@code ART:IND:AKK:SIN:MAS}; gender is null where left open (NOG, ALG). */
  private record Form(String caze, String number, @Nullable String gender) {
    /**
     * A null gender on either side matches any gender, so an open-gender reading (NOG, ALG) agrees
     * with MAS, FEM and NEU alike.
     */
    boolean agreesWith(Form other) {
      return caze.equals(other.caze) && number.equals(other.number) &&
             (gender == null || other.gender == null || gender.equals(other.gender));
    }
  }

  private static List<Form> forms(Node node) {
    // Each reading yields at most one form; readings that differ only in other tag parts collapse
    // into one form through distinct().
    return StreamEx.of(node.posReadings()).map(pos -> pos.split(":")).map(parts -> {
      // Takes the first case that is directly followed by SIN or PLU: "ART:IND:AKK:SIN:MAS" gives
      // AKK, SIN and MAS starting at index 2.
      for (int i = 0; i + 1 < parts.length; i++) {
        if (Case.CASES.contains(parts[i]) && parts[i + 1].matches("SIN|PLU")) {
          String gender = i + 2 < parts.length && parts[i + 2].matches("MAS|FEM|NEU") ? parts[i + 2] : null;
          return new Form(parts[i], parts[i + 1], gender);
        }
      }
      // A reading with no case-number pair, such as a verb tag, gives no form and is dropped by
      // nonNull().
      return null;
    }).nonNull().distinct().toList();
  }

  /**
   * The head of a nominal phrase in accusative: it has an accusative reading that each of its articles, determiners
   * and adjectives with an inflection agrees with ("einen Hund", not "ein Hund").
   */
  static final NodePattern accusativePhrase = N.pos("(SUB|EIG|PRO).*").and(head -> {
    // Dependents with no inflected reading are removed here, so they can never make the agreement
    // check fail.
    List<List<Form>> dependents = StreamEx.of(head.findDependents("det(:poss)?|amod")).map(AgreementSet::forms).remove(List::isEmpty).toList();
    // Only accusative readings of the head count. With no inflected dependents allMatch is true,
    // so any head with an AKK reading matches.
    return StreamEx.of(forms(head)).filter(f -> f.caze.equals("AKK"))
      .anyMatch(f -> dependents.stream().allMatch(dep -> dep.stream().anyMatch(f::agreesWith)));
  });
}
