package ai.grazie.rules.de;

import ai.grazie.rules.tree.NodePattern;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;

/** Word classes that German spelling treats alike. */
@NullMarked
class SpellingRules {
  /** A common or proper noun (capitalized in German). */
  static final NodePattern noun = N.pos("(SUB|EIG).*");
}
