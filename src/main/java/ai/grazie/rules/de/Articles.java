package ai.grazie.rules.de;

import ai.grazie.rules.tree.NodePattern;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/** Abbreviations standing for a preposition with its article, such as "z. B." ("zum Beispiel"). */
@NullMarked
class Articles {
  /**
   * The final dot of "z. B." (tokens "z", ".", "B", ".") or "z.B." (tokens "z.B", "."). Unlike other dots after a
   * single capital, it ends the introductory "zum Beispiel" and so still counts as a boundary.
   */
  static final NodePattern zBEnd = or(
    N.inFormSequence(3, "z", "\\.", "B", "\\."),
    N.inFormSequence(1, "z\\.B", "\\.")
  );
}
