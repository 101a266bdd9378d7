package ai.grazie.rules.de;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.Collections;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;

/** German grammatical case (NOM, AKK, DAT, GEN), read from the tagger's POS tags such as {@code SUB:AKK:SIN:MAS}. */
@NullMarked
class Case {
  /**
   * AgreementSet also uses this set to find where the case sits inside a tag.
   */
  static final Set<String> CASES = Set.of("NOM", "AKK", "DAT", "GEN");

  /** The cases among the node's readings; empty for a word with no case (or no readings). */
  static Set<String> cases(Node node) {
    // Any tag part counts wherever it stands; a word with readings in several cases returns all of
    // them.
    return StreamEx.of(node.posReadings()).flatArray(pos -> pos.split(":")).filter(CASES::contains).toSet();
  }

  /**
   * A noun whose {@code flat} dependent can't be in the same case, so the two can't form one name and the parser
   * attached the dependent wrongly (a genitive-only "Jahres" with a dependent that can't be genitive); such a head
   * may still head a grouped number.
   */
  static final NodePattern hasMisparsedFlatHeadDependent = N.pos("(SUB|EIG).*").and(head -> {
    Set<String> headCases = cases(head);
    // A head with no case readings never matches. Neither does a dependent without one, because an
    // unknown case can't be shown to differ.
    return !headCases.isEmpty() && StreamEx.of(head.findDependents("flat")).anyMatch(dep -> {
      Set<String> depCases = cases(dep);
      // Only fully disjoint sets count; a single shared reading keeps the head and dependent
      // together.
      return dep.hasPos("(SUB|EIG).*") && !depCases.isEmpty() && Collections.disjoint(headCases, depCases);
    });
  });

  /** A verb that always takes an accusative object, so its participle with no object is misparsed. */
  static final NodePattern definitelyTransitive = N.lemma(
    "bekommen|erhalten|besitzen|benötigen|brauchen|erstellen|enthalten|beinhalten|verwenden|benutzen|erreichen|" +
    "kaufen|vermissen|betreffen|erledigen");
}
