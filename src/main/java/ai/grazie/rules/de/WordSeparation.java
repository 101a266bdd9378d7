package ai.grazie.rules.de;

import ai.grazie.rules.tree.NodePattern;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/** Tokens whose spelling as one or several words is in question. */
@NullMarked
class WordSeparation {
  /** An abbreviation, or a token the tagger doesn't know, such as a glued "z.B" or "u.s.w". */
  static final NodePattern abbrOrNoPos = or(N.pos("ABK.*"), N.noPos());
}
