package ai.grazie.rules.en;

import ai.grazie.rules.tree.NodePattern;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * Verbs by the kind of clausal complement they take.
 */
@NullMarked
class ClausalComplements {

  /** Verbs taking an object with a to-infinitive or a gerund, but no bare to-infinitive: "allow us to go", "allow going" */
  static final NodePattern verb_NPToInf_Gerund =
    N.pos("VB.*").lemma("allow|advise|encourage|permit|recommend|forbid|authori[sz]e|urge");

  /** A to-infinitive xcomp right under such a verb with no object or passive subject: "recommend to do" */
  static final NodePattern withMisplacedTo = N.withHeadRelation("xcomp")
    .withDependent("mark", N.form("to"))
    .noDependents("nsubj.*")
    .withHead(N.noDependents("obj|iobj|nsubj:pass|aux:pass"));
}
