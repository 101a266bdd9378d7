package ai.grazie.rules.en;

import ai.grazie.rules.tree.NodePattern;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * "need" and "dare" used like modal verbs: uninflected, negated with a bare "not" and followed by a bare infinitive.
 */
@NullMarked
class SemiModal {

  /** "need"/"dare" possibly used as a semi-modal: "he need not go", "needn't", "need we go?", parsed as aux */
  static final NodePattern possiblyModalNeed = NodePattern.or(
    N.form("needn[’'‘`]?t|daren[’'‘`]?t"),
    N.form("need|dare").andOr(
      N.withHeadRelation("aux"),
      N.directlyBefore(EnglishTreePatterns.negation),
      N.withDependent("xcomp|ccomp", N.pos("VB").afterHead().noDependents("mark"))
    )
  );
}
