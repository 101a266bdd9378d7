package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodePattern;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Tag questions: a short auxiliary-plus-pronoun clause after a statement, "isn’t it?", "do you?".
 */
@NullMarked
class TagQuestions {
  /**
   * Only finite forms head a tag, so readings as "being" or "been" are excluded even when the
   * lemma fits.
   */
  private static final NodePattern tagVerb =
    N.lemma("be|do|have|will|shall|can|may|must").pos("VB[ZPD]?|MD").noPos("VBG|VBN");
  /**
   * Personal pronouns but not possessives like "his", plus "there" for tags such as "isn’t there".
   */
  private static final NodePattern tagPronoun = or(N.pos("PRP").noPos("PRP\\$"), N.form("there"));

  /** The head of a tag question attached after a comma to the clause before it: ", isn’t it", ", don’t you?" */
  static final NodePattern attachedTagQuestion = or(
    tagVerb.withDependent("nsubj.*|expl", tagPronoun.afterHead()),
    tagPronoun.withDependent("cop|aux", tagVerb.beforeHead())
  )
    .noHeadRelation("root")
    .withOnlyDependents(or(tagVerb, tagPronoun, EnglishTreePatterns.negation, PUNCT))
    .withPhraseStart(or(CommonPatterns.comma, N.directlyAfter(CommonPatterns.comma)))
    .withPhraseEnd(or(CommonPatterns.lastToken, N.form("[?!.]+"), N.directlyBefore(N.form("[?!.]+|[\"”’]"))));
}
