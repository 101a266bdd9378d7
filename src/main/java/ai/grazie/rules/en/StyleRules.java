package ai.grazie.rules.en;

import ai.grazie.rules.tree.NodePattern;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;

/**
 * Informal, conversational constructions.
 */
@NullMarked
class StyleRules {

  /** A clause starting with "looks", "seems" or "sounds", with the "it" dropped: "Looks good to me" */
  static final NodePattern looksSeemsSounds = N.form("looks|seems|sounds").pos("VBZ")
    .withHeadRelation("root|conj|parataxis")
    .noDependents(N.beforeHead().andNot(PUNCT).noHeadRelation("cc|discourse|advmod"));

  /** A verb right before "like": "looks like rain" */
  static final NodePattern beforeLike = N.pos("VB.*").directlyBefore(N.form("like"));

  /** Informal ways to address people: "guys", "folks", "dude" */
  static final NodePattern informalAddressing = N.form("guys|folks|dudes?|bro|buddy|mate|pal|fellas|y[’'‘`]?all");
}
