/*
 * Builds English grammar-check patterns over dependency trees that flag words and phrases in an
 * unexpected order and attach corrections that move or rewrite them. The package-visible entry
 * points unexpectedWordOrder, adverbWordOrder and inversion join private pattern builders with
 * NodePattern.or. Each builder narrows candidate nodes by relation, form, tag and position, marks
 * helper nodes by name, and ends with a lambda or shared pattern that reads those marks to build
 * NodeCorrector edits. Moves are written as an insertion joined with a removal of the original
 * span. The shared movers moveAdverbBeforeVerbs, placeAdverbAfterObjectPhrase and
 * placeAdverbBeforeSubject depend on the adverb's head or on a "Verb" mark set earlier, so callers
 * must constrain or mark those first.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.List;
import java.util.Objects;

import kotlin.Pair;

import org.languagetool.tools.StringTools;

/**
 * Rules about phrase arrangement relative to other phrases in the sentence.
 */
class WordOrder {
  
  /**
   * Matches a wh-word attached to its head as obj, iobj or obl and marks that head "Head";
   * inversion uses it for clauses like "where you are", and its noMatchUntil step reads this
   * "Head" mark.
   */
  static final NodePattern headlessWhCopulaClause = Questions.whWord.withHead("i?obj|obl", NodePattern.N.markAs("Head"));

  /**
   * Report texts attached through message(); the last two are used only inside inversion.
   */
  private static final String A_BIT_MSG = "The position of 'a bit' seems incorrect";
  private static final String GENERAL_MSG = "The position of the adverb seems incorrect";
  private static final String INVERSION_MESSAGE = "In embedded questions, subjects go before verbs";
  private static final String INCORRECT_HAVE_QUESTION_MESSAGE = "Using 'have' as the main verb in questions might seem too formal";
  private static final String PARTICLE_PRONOUN_MSG = "Pronouns should go between phrasal verb parts";

  // Top-level wh-question where the subject comes before the auxiliary, e.g. "What it is?"
  static final NodePattern topLevelInvertedQuestion = NodePattern.ROOT
    .and(CommonPatterns.withQuestionMark)
    .andOr(CommonPatterns.firstWord.and(Questions.whWord).markAs("Wh"),
           NodePattern.N.withDependent(".*", CommonPatterns.firstPhrase.and(Questions.whPhrase).markAs("Wh")))
    .and(NodePattern.markedNodeMatches("Wh", NodePattern.or(
      NodePattern.N.withNextSibling(NodePattern.N.beforeHead().withHeadRelation("nsubj.*|expl").markAs("Subj")),
      NodePattern.N.directlyBefore(NodePattern.N.beforeHead().withHeadRelation("nsubj.*|expl").markAs("Subj"))
    )))
    .and(NodePattern.markedNodeMatches("Subj",
                                       NodePattern.not(Questions.whPhrase).andOr(
                                         NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("cop|aux|aux:pass").noForm("be").markAs("Aux")),
                                         NodePattern.N.withHead(NodePattern.N.noLemma("have").noDependents("cop|aux|aux:pass")))));
  /**
   * Matches a node marked "Predicate" whose head has no non-punctuation dependent after it, i.e.
   * the predicate closes its head's phrase; inversion's "do" branch uses this to decide whether
   * the comma before an embedded question may become a colon.
   */
  private static final NodePattern suggestColon = NodePattern.N
    .markAs("Predicate")
    .withHead(NodePattern.N.noDependents(
      NodePattern.N
        .after("Predicate")
        .andNot(NodePattern.PUNCT)));

  /**
   * Either a subject placed after its adjective or "exist" predicate, or a pronoun object after a
   * phrasal-verb particle; each branch carries its own message and corrector.
   */
  static NodePattern unexpectedWordOrder() {
    return NodePattern.or(unexpectedSubjectPosition(), particleBeforePronounObject());
  }

  /**
   * Union of every adverb-placement check; each branch brings its own message, so a node is
   * reported with the text of whichever branch matched.
   */
  static NodePattern adverbWordOrder() {
    return NodePattern.or(adverbPattern(), aBit(), veryMuch(), more(), adverbBeforeDirectObject(), drunkDrive());
  }

  /**
   * Flags a phrasal-verb particle (compound:prt) directly followed by a pronoun object, as in
   * "pick up it", and swaps the two; the particle that is word 1 of "take on me" is left alone.
   */
  private static NodePattern particleBeforePronounObject() {
    return NodePattern.N
      .withHeadRelation("compound:prt")
      .directlyBefore(EnglishTreePatterns.pronounToPlaceBeforeParticle.withHeadRelation("obj"))
      .andNot(NodePattern.N.inFormSequence(1, "take", "on", "me"))
      .message(PARTICLE_PRONOUN_MSG)
      .and((prt, match) -> {
        // The pronoun is the node right after the particle, which directlyBefore above already
        // guaranteed.
        Node pronoun = prt.neighbor(1);
        // Replaces the span from particle to pronoun with the pronoun then the particle, so "up
        // it" becomes "it up".
        return match.withCorrector(NodeCorrector.replaceNodes(prt, pronoun, pronoun.form() + " " + prt.form()));
      });
  }

  /**
   * Flags frequency and negative adverbs such as always, rarely, never, hardly, ever, often,
   * sometimes and usually in positions judged wrong for that word. Position sub-patterns are built
   * first and refer to the "adverb" mark, so they only make sense once the base adverb pattern has
   * matched; the word branches then choose which positions count, and every match uses GENERAL_MSG
   * with moveAdverbBeforeVerbs as the corrector.
   */
  private static NodePattern adverbPattern() {
    // Base candidate: an RB node marked "adverb" and included in the report, without conj, advcl,
    // cc, case or mark dependents, outside quotes, and not followed (even across a comma) by an
    // "if" that marks an adverb, as in "rarely, if ever".
    NodePattern adverb = NodePattern.N.pos("RB")
      .markAs("adverb")
      .includeIntoReport()
      .noDependents("conj|advcl|cc|case|mark")
      .andNot(CommonPatterns.insideQuotes)
      .andNot(CommonPatterns.beforeSkipping(CommonPatterns.comma,
                                            NodePattern.N
                                              .form("if")
                                              .withHead("mark", NodePattern.N.pos("RB.*"))));

    // A subject whose head has a copula or auxiliary before the subject, i.e. inverted order such
    // as "Rarely does he"; startPosition rejects these so a correctly inverted opening adverb is
    // not flagged.
    NodePattern subjectAfterAux =
      NodePattern.N
        .markAs("subj")
        .withHead("nsubj(:pass|:outer)?|csubj(:pass)?",
                  NodePattern.N.withDependent("cop|aux|aux:pass", NodePattern.N.before("subj")));

    // A clause with a copula or auxiliary that SubjectVerbAgreement.secondaryAux accepts, placed
    // before the adverb and marked "SecondAux" for middlePosition's apostrophe check.
    NodePattern afterSecondAux =
      NodePattern.N.withDependent("cop|aux|aux:pass",
                                  SubjectVerbAgreement.secondaryAux().before("adverb").markAs("SecondAux"));

    // Adverb before its head where the head either has a subject after the adverb that is not
    // inverted, or is a subjectless conj clause with a second auxiliary before the adverb. The
    // head may not have a wh-phrase or mark between adverb and head, and the adverb may not sit
    // directly before another advmod, a VBG or a colon; "Never he goes" matches, "Never does he
    // go" does not.
    NodePattern startPosition = NodePattern.N.beforeHead()
      .withHead("advmod",
                NodePattern.N
                  .andOr(
                    NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.N.after("adverb").andNot(subjectAfterAux)),
                    NodePattern.N
                      .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
                      .withHeadRelation("conj")
                      .and(afterSecondAux))
                  .noDependents(NodePattern.or(
                    Questions.whPhrase,
                    NodePattern.N.withHeadRelation("mark")).after("adverb").beforeHead())
                )
      .andNot(NodePattern.N.directlyBefore(
        NodePattern.or(
          NodePattern.N.withHeadRelation("advmod"),
          NodePattern.N.pos("VBG"),
          CommonPatterns.colon
        )));

    // Exception helpers for single words: the next token is "in", an infinitival "to" marking an
    // xcomp or ccomp, or "enough".
    NodePattern beforeIn = NodePattern.N.directlyBefore(NodePattern.N.lemma("in"));
    NodePattern beforeTo = NodePattern.N.directlyBefore(NodePattern.N.lemma("to").withHead("mark", NodePattern.N.withHeadRelation("[xc]comp")));
    NodePattern beforeEnough = NodePattern.N.directlyBefore(NodePattern.N.form("enough"));

    // Created once so repeatedUsage can test every tree node against it.
    NodePattern afterHead = NodePattern.N.afterHead();

    // True when another node with exactly the same form sits after its own head somewhere in the
    // sentence; endPosition excludes such adverbs, since the later copy may be the one in final
    // position.
    NodePattern repeatedUsage = NodePattern.custom(adv ->
                                                     adv.tree().nodes()
                                                       .stream()
                                                       .anyMatch(n -> n != adv && n.form().equals(adv.form()) && afterHead.matches(n)));

    // A head whose phrase ends with the marked adverb followed by a non-punctuation token, so the
    // adverb might belong to what follows rather than to this head.
    NodePattern advAttachingAmbiguity = NodePattern.N.withPhraseEnd(NodePattern.N.alreadyMarkedAs("adverb").directlyBefore(
      NodePattern.not(NodePattern.N.withHeadRelation("punct"))));

    // Excludes an adverb whose head continues with a parataxis or advcl carrying "so" after the
    // adverb, a parataxis whose advmod comes right after the adverb, or a conjoined verbal clause
    // with a coordinator after the adverb.
    NodePattern secondClauseAfter =
      NodePattern.N.withHead("advmod",
                             NodePattern.or(
                               NodePattern.N.withDependent("parataxis|advcl", NodePattern.N.withDependent("advmod|mark", NodePattern.N.form("so")).after("adverb")),
                               NodePattern.N.withDependent("parataxis", NodePattern.N.withDependent("advmod", NodePattern.N.directlyAfter("adverb"))),
                               //attention should be paid to fulfill the promise
                               NodePattern.N.withDependent("conj", EnglishTreePatterns.verbalClause.withDependent("cc").after("adverb"))
                             ));
    //correct way to be near is _________.
    NodePattern clausalComplement =
      NodePattern.N.withHead("advmod",
                             NodePattern.N.lemma("be").withDependent("[xc]comp", EnglishTreePatterns.withToMark.after("adverb")));

    // Adverb after its head, which is marked "AdvHead" and needs a subject; rejected for heads
    // with a syntactic expletive, the verb "say", ambiguous attachment, a same-form repeat later
    // in the sentence, an adverb that is an argument of its verb, an adverb with its own advmod,
    // or one preceded by a comma dependent.
    NodePattern endPosition = NodePattern.N.withHead("advmod",
                                                     NodePattern.N
                                                       .before("adverb")
                                                       .markAs("AdvHead")
                                                       .andNot(EnglishTreePatterns.withSyntacticExpletive())
                                                       // "Heathrow is, as always, very busy"
                                                       .noLemma("say")
                                                       .andNot(advAttachingAmbiguity)
                                                       .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")
                                                     )
      .andNot(repeatedUsage)
      // He's probably nothing like you imagine
      .andNot(EnglishValences.isArgument)
      .noDependents("advmod")
      .noDependents("punct", CommonPatterns.comma.before("adverb"));

    // Adverb between subject and main head: the subject precedes the adverb, the head follows it
    // and has a copula or auxiliary, has no "not" advmod, is not itself an auxiliary-less RB, and
    // a second auxiliary precedes the adverb. "would/might/may have" sequences and a second
    // auxiliary starting with an apostrophe are excluded.
    NodePattern middlePosition = NodePattern.N.withHead("advmod",
                                                        NodePattern.N.after("adverb").withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.N.before("adverb"))
                                                          .withDependent("cop|aux|aux:pass").noDependents("advmod", NodePattern.N.lemma("not"))
                                                          .andNot(NodePattern.N.pos("RB").noDependents("aux.*"))
                                                          .and(afterSecondAux.andNot(NodePattern.N.withDependent("aux", NodePattern.N.form("would|might|may").directlyBefore(NodePattern.N.lemma("have"))))
                                                                 .andNot(NodePattern.markedNodeMatches("SecondAux", EnglishTreePatterns.startsWithApostrophe))));

    // The head has a "be" or "being" copula or auxiliary after the adverb, as in "always be";
    // always, seldom and rarely are allowed there.
    NodePattern beforeBe = NodePattern.N.withHead(NodePattern.N.withDependent("cop|aux|aux:pass", NodePattern.N.form("be|being").after("adverb")));
    // Used only with rarely: a sentence-start "rarely" followed by a comma is kept.
    NodePattern beforeComma = NodePattern.N.directlyBefore(CommonPatterns.comma);

    // The adverb's head matches EnglishTreePatterns.negated; for always and seldom the end
    // position counts only then, while often, sometimes and hardly are skipped then.
    NodePattern negated = NodePattern.N.withHead(EnglishTreePatterns.negated);

    // feels so oddly wrong somehow
    NodePattern beforeDependentObl = NodePattern.N.withDependent("obl", NodePattern.N.afterHead());

    // Per-word branches: always and seldom flag start, middle, or end with a negated head; rarely
    // flags start without comma, middle, or end when not last and not before a second clause;
    // never and hardly flag all three positions after their exceptions; ever flags only start;
    // often and sometimes never flag start; usually flags middle or end. The whole result is then
    // rejected when the head has several subjects.
    return adverb.andOr(
      NodePattern.N.form("always|seldom")
        .andNot(beforeBe)
        .andNot(NodePattern.N
                  .form("always")
                  .withNextSiblingIncludingOtherSide(NodePattern.N
                                                       .withHeadRelation("conj").afterHead()
                                                       .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
                                                       .withDependent("cc", NodePattern.N.form("but|or"))
                                                       .withDependent("advmod")))
        .andNot(CommonPatterns.phraseEndsWithComma
                  .withDependent("advmod"))
        .andOr(startPosition, middlePosition, endPosition.and(negated)),

      NodePattern.N.form("rarely")
        .andNot(beforeBe)
        .andNot(beforeEnough)
        .andOr(startPosition.andNot(beforeComma), middlePosition, // Save water whenever possible,the WTO report recommends.
               endPosition.andNot(secondClauseAfter).andNot(clausalComplement).andNot(CommonPatterns.lastWord)),
      // Rarely, if ever, have a positive impact on the bottom line
      // Rarely does that leave you in peaceful position
      NodePattern.N.form("never")
        // More like never before in every way
        .andNot(beforeIn)
        .andNot(beforeTo)
        .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("so")))
        .andNot(NodePattern.N.inFormSequence(0, "never", "you", "mind"))
        .andOr(startPosition, middlePosition,
               endPosition),
      NodePattern.N.form("hardly")
        .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("a|any.*")))
        // had hardly any acclimatization - ok as negation
        // He does not hardly ever
        // may hardly be predicted
        .andNot(NodePattern.N.withHead(NodePattern.N.withDependent("advcl")))
        .andNot(NodePattern.N.withHead(NodePattern.N.withDependent("aux", NodePattern.N.pos("MD"))))
        .andNot(NodePattern.N.withHead(negated))
        // We hardly speak of other preservatives.
        .andNot(NodePattern.N.withHead(
          NodePattern.N.lemma("speak").withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("of")))))
        // and insights, because "hardly any"
        // is only apparent from hindsight
        // Can only hardly be reported
        // she only hardly looked up
        .andOr(startPosition, middlePosition, endPosition),
      // Hardly convincing why that's not a religion
      // Hardly convinced
      NodePattern.N.form("ever") // it is also nounish "ever and always"
        .andNot(NodePattern.N.directlyBefore(NodePattern.N.lemma("since")))
        .andNot(NodePattern.N.directlyAfter(Questions.whWord))
        .and(startPosition),
      NodePattern.N.form("often")
        // blood glucose goes up about 12 times more often
        .andNot(beforeEnough)
        .andNot(negated)
        .andNot(beforeIn)
        .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("more")))
        .andOr(middlePosition,
               endPosition.andNot(clausalComplement).andNot(CommonPatterns.lastWord))
        .andNot(secondClauseAfter)
        .andNot(beforeDependentObl),
      NodePattern.N.form("sometimes")
        .andNot(negated)
        .andOr(middlePosition,
               endPosition.withNextSibling(NodePattern.N.withHeadRelation("advcl|xcomp|obl"))),
      NodePattern.N.form("usually")
        .andNot(beforeTo)
        .andOr(middlePosition, endPosition)
    ).andNot(NodePattern.N.withHead(EnglishTreePatterns.severalSubjects))
     .message(GENERAL_MSG)
     .and(moveAdverbBeforeVerbs);
  }

  /**
   * Flags "drunk" attached to a following "drive" clause, or "drunk" as root with an advcl "drive"
   * right after it. The corrector deletes "drunk" and inserts " drunk" after the next node, so
   * "drunk drive" becomes "drive drunk", and the message fills $Drive from the marked verb.
   */
  private static NodePattern drunkDrive() {
    return NodePattern.N
      .form("drunk")
      .andOr(
        NodePattern.N.directlyBeforeHead().withHead("advmod|amod", EnglishTreePatterns.clause
          .lemma("drive")
          .markAs("Drive")),
        NodePattern.ROOT.withDependent("advcl", NodePattern.N.lemma("drive").directlyAfterHead().markAs("Drive")))
      .message("Did you mean '$Drive drunk'?")
      .correct(NodeCorrector.replace("").join(NodeCorrector.insertAfter(NodePointer.neighbor(1), " drunk")));
  }

  /**
   * Flags "a bit" (marked "Bit") placed between a verb and its object: the next word must not be a
   * comparative, VBG or JJ (unless it is "other"), and its phrase must contain an obj after "Bit"
   * whose head precedes "Bit", marked "Obj". Cases whose head via compound may have the lemma
   * "mask" are skipped.
   */
  private static NodePattern aBit() {
    return EnglishTreePatterns.aBit.markAs("Bit")
      .reportEverythingTouched()
      .directlyBefore(
        NodePattern.or(
                         NodePattern.N.noPos("JJR.*|RBR.*|VBG|JJ"),
                         NodePattern.N.form("other"))
                       .inPhrase(NodePattern
                                   .N.after("Bit")
                                   .withHead("obj", NodePattern.N.before("Bit"))
                                   .markAs("Obj")
                       ))
      .andNot(NodePattern.N.withHead("compound", NodePattern.N.potentialLemma("mask")))
      .message(A_BIT_MSG)
      .and((bit, match) -> {
        // The node before "bit" is taken as the article; requireNonNull throws when "bit" has no
        // previous node.
        Node a = Objects.requireNonNull(bit.prevNode());
        // If the phrase of "bit" starts before that article, the phrase does not begin at "a", so
        // no match is returned.
        if (bit.phraseStart().isBefore(a)) return null;

        // Deletes "a bit" as one span; the insert places " a bit" after the object's whole phrase,
        // keeping the written forms.
        NodeCorrector remove = NodeCorrector.replaceNodes(a, bit, "");
        NodeCorrector insert = NodeCorrector.insertAfter(match.getMarkedNode("Obj").phraseEnd(), " " + a.form() + " " + bit.form());

        // Two alternative corrections: move "a bit" after the object, or keep it and add " of"
        // after "bit", turning it into "a bit of".
        return match.withCorrector(insert.join(remove))
          .withCorrector(NodeCorrector.insertAfter(bit, " of"));
      });
  }

  /**
   * Flags "much" as word 1 of "very much" when it modifies an object it precedes or sits before an
   * object sibling after its head; the corrector deletes the span from "very" (neighbor -1) to
   * "much" and inserts " very much" after the node marked "Object".
   */
  private static NodePattern veryMuch() {
    return NodePattern.N.inFormSequence(1, "very", "much")
      .reportEverythingTouched()
      .andOr(NodePattern.N.beforeHead().withHead("amod|advmod", NodePattern.N.withHeadRelation("obj").markAs("Object")),
             NodePattern.N.afterHead().withNextSibling(NodePattern.N.withHeadRelation("obj").markAs("Object")))
      .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "")
                 .join(NodeCorrector.insertAfter(NodePointer.marked("Object"), " very much")))
      .message("Consider placing 'very much' after the direct object");
  }

  private static NodePattern more() {
    // An adjective not judged single-syllable by ComparativeSuperlative; its corrector deletes the
    // "More" node and inserts "more " before the adjective, e.g. "beautiful more" becomes "more
    // beautiful".
    NodePattern suggestMovingMore = NodePattern.N.pos("JJ")
      .andNot(NodePattern.custom(node -> ComparativeSuperlative.hasSingleSyllable(node.lowForm())))
      .correct(NodeCorrector.replace(NodePointer.marked("More"), "").join(NodeCorrector.insertBefore("more ")));
    // Flags "more" placed after an advmod or xcomp head that has a copula or auxiliary. In a
    // negative clause it proposes "anymore", and for a negated head without auxiliary also
    // removing "more" and replacing the "Negation" node with "no longer". Otherwise
    // suggestMovingMore applies. "more" may have only a "right" dependent directly before its head
    // and must not be the last token.
    return NodePattern.N.form("more")
      .markAs("More")
      .afterHead()
      .withHead("advmod|xcomp",
                NodePattern.N
                  .withDependent("cop|aux|aux:pass")
                  .andOr(NegativePhrases.negativeClause
                           .andOptionally(NodePattern.N.withDependent("aux").and(suggestMovingMore))
                           .correct(NodeCorrector.replace(NodePointer.marked("More"), "anymore"))
                           .andOptionally(EnglishTreePatterns.negated
                                            .noDependents("aux")
                                            .correct(NodeCorrector.replace(NodePointer.marked("More"), "")
                                                       .join(NodeCorrector.replace(NodePointer.marked("Negation"), "no longer")))),
                         suggestMovingMore))
      .withOnlyDependents(NodePattern.N.form("right").directlyBeforeHead())
      .andNot(CommonPatterns.lastToken)
      .message("The position of 'more' seems incorrect");
  }
  
  /**
   * Flags an adverb standing between a verb and a simple direct object. Several adverb classes are
   * tried, each attaching its own corrector, and the outer alternatives fix how the adverb relates
   * to verb and object. All require the adverb after the node marked "Verb"; that mark is also
   * what placeAdverbAfterObjectPhrase and placeAdverbBeforeSubject read.
   */
  private static NodePattern adverbBeforeDirectObject() {
    // Frequency adverbs moved before the verbs, except "always the truth/same" and "always" on a
    // head without a subject.
    NodePattern frequencyAdverb =
      Semantics.frequencyAdverb
        .andNot(NodePattern.N.inFormSequence(0, "always", "the", "truth|same"))
        .andNot(NodePattern.N
                 .form("always")
                 .withHead("advmod", NodePattern.N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")))
        .and(moveAdverbBeforeVerbs);

    NodePattern certaintyAdverb = NodePattern.N.form("definitely|surely|probably|certainly|possibly|already").and(moveAdverbBeforeVerbs);
    // "later", "once" and "yet" report up to their phrase end and are moved after the object
    // phrase.
    NodePattern timePointsOverriding = NodePattern.N.form("later|once|yet").withPhraseEnd(NodePattern.N.markAs("Phrase End"))
      .reportRangeTo("Phrase End").and(placeAdverbAfterObjectPhrase());
    // Time expressions get a move-after-object correction and, where the verb has an nsubj, an
    // extra move-before-subject alternative.
    NodePattern timePoints =
      Semantics.timePoints
        .and(placeAdverbAfterObjectPhrase())
        .andOptionally(placeAdverbBeforeSubject());
    // "now" is moved after the object; when its head has an nsubj it also gets a move-before-verbs
    // alternative.
    NodePattern now = NodePattern.N.form("now")
      .andOptionally(NodePattern.N.withHead("advmod", NodePattern.N.withDependent("nsubj")).and(moveAdverbBeforeVerbs))
      .and(placeAdverbAfterObjectPhrase());
    // "ever" as word 1 of "hardly ever"; the report runs from the phrase start so both words are
    // covered, and the whole phrase is moved.
    NodePattern hardlyEver = NodePattern.N.inFormSequence(1, "hardly", "ever")
      .withPhraseStart(NodePattern.N.markAs("Start")).reportRangeTo("Start")
      .and(moveAdverbBeforeVerbs);

    // He doesn't have the same study rules as his contemporaries.
    // I am fully aware
    NodePattern modifiedAdverb = NodePattern.N.noDependents("case")
      .andOr(NodePattern.N.withDependent("amod|advmod", NodePattern.not(NodePattern.N.directlyAfter(NodePattern.PUNCT))),
             NodePattern.N.withDependent("det", NodePattern.N.form("every")))
      .withPhraseStart(NodePattern.N.markAs("Start")).reportRangeTo("Start")
      .and(placeAdverbAfterObjectPhrase());

    NodePattern even = NodePattern.N.form("even")
      .and(moveAdverbBeforeVerbs);

    // "seriously" modifying "take" is an argument of the verb, so the general branch neither
    // converts it to an adjective nor moves it before the verb.
    NodePattern verbAdvArg = NodePattern.N.form("seriously").withHead("advmod", NodePattern.N.lemma("take"));
    // Any word of five or more characters ending in "ly" except "literally", regardless of tag,
    // not capitalized mid-sentence, not before an "any" word and without punctuation dependents;
    // "finally" before a preposition is skipped. Optional corrections: change it to an adjective
    // before a bare noun sibling, move it before the verbs, or move it after the object.
    NodePattern general = NodePattern.N
      .form(".{3,}ly")
      .noForm("literally")
      .anyPos()
      .andNot(CommonPatterns.capitalizedMiddle)
      .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("any.*")))
      .noDependents("punct")
      .andNot(NodePattern.N.form("finally").directlyBefore(NodePattern.N.pos("IN")).trace("possible 'finally' keyword as object"))
      .andOptionally(NodePattern.N.withNextSibling(
                       NodePattern.N
                         .pos("NNS?")
                         // Only pure NPs (without "the") can be modified by adjectives
                         .andNot(CommonPatterns.possiblySkipDown("compound", NodePattern.N.withDependent("det|nmod:poss|nummod")))
                       )
                       .andNot(verbAdvArg)
                       .noDependents()
                       .and(AdverbAdjectiveConfusion.fixClauseAdvToAdj)
      )
      .andOptionally(moveAdverbBeforeVerbs.andNot(verbAdvArg))
      .andOptionally(NodePattern.N
                       .withNextSibling(NodePattern.N
                                          .noDependents("nmod", NodePattern.N.withDependent("case")))
                       .and(placeAdverbAfterObjectPhrase()));

    // A simple object: a letter word with relation obj, end marked "ObjectEnd", no punctuation or
    // preceding case dependent, not a clause, with no relative clause, acl, apposition or conjunct
    // after it (looking through nmod), and not an adjective-modified "the" phrase.
    NodePattern simpleObject = CommonPatterns.letterWord.withHeadRelation("obj")
      .withPhraseEnd(NodePattern.N.markAs("ObjectEnd"))
      .noDependents("punct")
      .noDependents("case", NodePattern.N.beforeHead())
      .andNot(EnglishTreePatterns.clause)
      .andNot(CommonPatterns.possiblySkipDown("nmod", NodePattern.N.withDependent("(advcl|acl):relcl|acl|appos|conj").afterHead()))
      .andNot(NodePattern.N.withDependent("amod").withDependent("det", NodePattern.N.form("the")));

    // The verb is marked "Verb" here; passive clauses are excluded.
    NodePattern verbalHead = EnglishTreePatterns.verbalClause.markAs("Verb").noDependents("aux:pass");

    // An object whose adjective is conjoined with a "rather than" coordinator; such objects are
    // skipped.
    NodePattern withRatherThanAmod = NodePattern.N.withDependent(
      "amod", NodePattern.N.withDependent(
        "conj", NodePattern.N.withDependent(
          "cc", NodePattern.N.inFormSequence(0, "rather", "than"))));

    // Three layouts: the adverb is advmod or obl:tmod of the verb with the object as next sibling;
    // a time word is a compound of a determiner-less object; or "even" modifies an object with a
    // determiner under a verb without modal or "to".
    return NodePattern.or(
      NodePattern.N
        .markAs("Adv")
        .withHead("advmod|obl:tmod", verbalHead.noDependents("parataxis", NodePattern.N
          .after("Adv")))
        .withNextSibling(simpleObject.andNot(withRatherThanAmod))
        .andOr(hardlyEver, modifiedAdverb, frequencyAdverb, certaintyAdverb, now, timePointsOverriding, timePoints, general, even),
      NodePattern.N.withHead("compound", simpleObject.noDependents("det").withHead(verbalHead)).and(timePoints),
      NodePattern.N.withHead("advmod", simpleObject.noPos("RP").withDependent("det").withHead(verbalHead.noDependents("aux", NodePattern.N.pos("MD")).andNot(EnglishTreePatterns.withToMark))).and(even)
    )
      .after("Verb")
      .includeIntoReport()
      .message("An adverb may not occur between a verb and its direct object");
  }

  /**
   * Moves the adverb's whole phrase to just before the verb group; "exactly" is skipped. It
   * returns null instead of a corrected match when there is nothing sensible to move.
   */
  private static final NodePattern moveAdverbBeforeVerbs = NodePattern.N.noForm("exactly").and((adverb, match) -> {
    // The adverb's head is the predicate; requireNonNull throws if the adverb has no head.
    Node predicate = Objects.requireNonNull(adverb.head());
    // When the adverb hangs on an object, the verb is that object's head.
    if (predicate.hasHeadRelation("obj")) {
      predicate = Objects.requireNonNull(predicate.head());
    }
    // Predicates starting with an apostrophe, such as contracted "'d", are left alone.
    if (EnglishTreePatterns.startsWithApostrophe.matches(predicate)) return null; // 'had' completed

    // Second auxiliary if any, else a case/compound/det dependent, else the predicate itself
    Node target = EnglishTreePatterns.copAuxDependents(predicate).skip(1).findFirst()
      .orElse(predicate.findDependents("case|compound|det").stream().findFirst().orElse(predicate));
    // If the target already directly follows the adverb, the adverb is already in place.
    if (target == adverb.nextNode()) return null;

    // For an adverb after its predicate, an ellipsis between them means the adverb belongs to
    // another fragment, so nothing is moved.
    if (predicate.isBefore(adverb)) {
      if (predicate.nextUntil(adverb).anyMatch(CommonPatterns.ellipsis::matches)) return null;
    }

    // Deletes the adverb's whole phrase, so modifiers such as "very" in "very often" move with it.
    NodeCorrector remove = NodeCorrector.replaceNodes(adverb.phraseStart(), adverb.phraseEnd(), "");
    // Commas inside the phrase are dropped, e.g. "Rarely, " becomes "Rarely ", and the first
    // letter is lowercased because the phrase moves out of sentence-initial position.
    String adverbPhraseNoComma = adverb.phraseText().replaceAll(",", "");

    NodeCorrector insert = NodeCorrector.insertBefore(target, StringTools.lowercaseFirstChar(adverbPhraseNoComma) + " ");
    return match.withCorrector(insert.join(remove));
  }).trace("moveAdverbBeforeVerbs");
  
  /**
   * A predicate whose obl ends in "at a time", where "time" is word 2 of the sequence.
   */
  private static final NodePattern withNmodMisparsedAsObl = NodePattern.N.withDependent("obl", NodePattern.N.inFormSequence(2, "at", "a", "time"));
  /**
   * Moves the adverb phrase to after the whole phrase of the verb's single object; it needs a node
   * marked "Verb".
   */
  private static NodePattern placeAdverbAfterObjectPhrase() {
    return NodePattern.custom((adverb, match) -> {
      Node predicate = match.findMarkedNode("Verb");
      // Without a "Verb" mark there is no anchor, so the pattern does not match.
      if (predicate == null) return null;

      Node object = predicate.findSingleDependent("obj");

      if (object == null) return null;
      // For the "at a time" case the match is kept without a corrector.
      if (withNmodMisparsedAsObl.matches(predicate)) return match; // at the same time

      NodeCorrector remove = NodeCorrector.replaceNodes(adverb.phraseStart(), adverb.phraseEnd(), "");
      NodeCorrector insert = NodeCorrector.insertAfter(object.phraseEnd(), StringTools.lowercaseFirstChar(" " + adverb.phraseText()));
      return match.withCorrector(insert.join(remove));
    });
  }

  /**
   * Moves the adverb phrase before the start of the subject phrase of the "Verb" node; returns
   * null when there is no "Verb" mark or no single nsubj.
   */
  private static NodePattern placeAdverbBeforeSubject() {
    return NodePattern.custom((adverb, match) -> {
      Node predicate = match.findMarkedNode("Verb");
      if (predicate == null) return null;

      Node subject = predicate.findSingleDependent("nsubj");

      if (subject == null) return null;

      NodeCorrector remove = NodeCorrector.replaceNodes(adverb.phraseStart(), adverb.phraseEnd(), "");
      NodeCorrector insert = NodeCorrector.insertBefore(subject.phraseStart(), StringTools.lowercaseFirstChar(adverb.phraseText() + " "));
      return match.withCorrector(insert.join(remove));
    });
  }

  /**
   * Flags a subject placed after its predicate: after an adjective predicate whose copula precedes
   * it, or after a verb "exist" lacking an expletive. Conjunct predicates are skipped.
   */
  private static NodePattern unexpectedSubjectPosition() {
    // The subject after the adjective is marked "Subj" and receives the move corrector; the
    // predicate must have no other subject or expletive, and subjects with conj dependents or
    // unlikely to be nouns are skipped.
    NodePattern subjAfterAdjectivePredicate =
      EnglishTreePatterns.adjInPredicativePosition
        .markAs("Pred")
        .withDependent("cop", NodePattern.N.beforeHead())
        .withDependent("nsubj", NodePattern.N.anyPos()
                 .noDependents("conj").afterHead()
                 .andNot(EnglishTreePatterns.unlikelyToBeNoun)
                 .markAs("Subj") // We are younger than he is.
                 .and(placeSubjectBeforePredicate()))
        .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl", NodePattern.not(NodePattern.N.alreadyMarkedAs("Subj")));


    // "exist" without an expletive and not right after "there": the corrector inserts "there "
    // before it, and a subject after it may also be moved before the predicate when it has no
    // relative-clause attachment.
    NodePattern subjAfterExist =
      NodePattern.N
        .lemma("exist")
        .markAs("Pred")
        .noDependents("expl")
        .andNot(NodePattern.N.directlyAfter(EnglishTreePatterns.tHere))
        .correct(NodeCorrector.insertBefore("there "))
        .withDependent("nsubj", NodePattern.N
          .anyPos()
          .afterHead().andOptionally(NodePattern.N
                                       .noDependents("acl:relcl")
                                       .noDependents("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", NodePattern.N.withDependent("acl:relcl"))
                                       .and(placeSubjectBeforePredicate())));

    return NodePattern.or(subjAfterAdjectivePredicate, subjAfterExist)
      .noHeadRelation("conj")
      .message("Unexpected word order");
  }

  /**
   * Moves the subject phrase before the "Pred" node when that node is a question, else before its
   * first copula or auxiliary, falling back to the predicate itself; the first letter of the moved
   * text is lowercased.
   */
  private static NodePattern placeSubjectBeforePredicate() {
    return NodePattern.custom((subj, match) -> {
      Node predicate = match.getMarkedNode("Pred");
      NodeCorrector removeSubject = NodeCorrector.replaceNodes(subj.phraseStart(), subj.phraseEnd(), "");
      Node anchor = Questions.question.matches(predicate) ? predicate : predicate.findDependents("cop|aux|aux:pass").stream().findFirst().orElse(predicate);
      NodeCorrector insertSubjectBeforePredicate = NodeCorrector.insertBefore(anchor, StringTools.lowercaseFirstChar(subj.phraseText() + " "));
      return match.withCorrector(insertSubjectBeforePredicate.join(removeSubject));
    });
  }

  /**
   * Inserts a missing auxiliary before the subject phrase of a top-level question. A VBG predicate
   * gets a present form of "be" ("What you doing?" becomes "What are you doing?"); otherwise a
   * present form of "do" is inserted and a non-VB/VBP verb is reinflected to VB, so "What he
   * wants?" becomes "What does he want?".
   */
  static NodePattern fixMissingAux() {
    return NodePattern.custom((predicate, match) -> {
      Node subj = match.getMarkedNode("Subj");
      Node subjStart = subj.phraseStart();

      Node wh = match.findMarkedNode("Wh");
      // The wh-word is reported instead of the subject only if it has no dependents after it, so
      // the highlight never stops inside a wh-phrase.
      boolean highlightWh = wh != null &&
                            wh.allDependents().stream().noneMatch(n -> n.isAfter(wh));

      if (predicate.hasPos("VBG")) {
        String beForm = VerbInflectionNumber.from(predicate, subj).past(false).inflectBe();
        return match
          .withCorrector(NodeCorrector.insertBefore(subjStart, beForm + " "))
          .withReportedNode(highlightWh ? wh : subj);
      }

      NodeCorrector corrector = NodeCorrector.insertBefore(subjStart, VerbInflectionNumber.from(predicate, subj).past(false).inflectDo() + " ");

      if (!predicate.hasPos("VBP?")) {
        corrector = corrector.join(NodeCorrector.inflect(predicate, "VB.*", "VB"));
      }
      return match
        .withCorrector(corrector)
        .withReportedNode(highlightWh ? wh : subj);
    });
  }

  /**
   * Combines three question-order checks: inverted subject and verb inside embedded questions,
   * subject before the verb in top-level wh-questions, and "have" used as the fronted main verb of
   * a question.
   */
  static NodePattern inversion() {
    NodePattern possiblyIntro = EnglishTreePatterns.imperativeVB.withHeadRelation("root|acl")
      .trace("possiblyIntro: listen, what did I say to you?");

    // The embedded clause's phrase starts with a comma, marked "Comma" and reported together with
    // the previous word.
    NodePattern commaDelimited = CommonPatterns.phraseStartsWithPunct(CommonPatterns.comma.markAs("Comma").and(CommonPatterns.reportWithPrevWord))
      .noHeadRelation("conj");

    // A possible verb that is not itself an auxiliary or copula and has no noun-like dependents.
    NodePattern verbalPredicate = NodePattern.N.potentialPos("VB.*").noDependents("det|nmod.*|compound").noHeadRelation("cop|aux|aux:pass");

    NodePattern embedded =
      Questions.question.markAs("Predicate")
        .andOr(
          NodePattern.N.withDependent("cop|aux|aux:pass", NodePattern.N.markAs("Verb").reportRangeTo("Predicate")),
          verbalPredicate.markAs("Verb"))
        .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl", NodePattern.N.after("Verb").andNot(Questions.whPhrase).markAs("Subj"))
      .andOr(headlessWhCopulaClause, // where you are, what you are
               // what he heard herself
               Questions.whWord
                        .withHead("ccomp", NodePattern.N.markAs("Head").andNot(CommonPatterns.withQuestionMark)),
               NodePattern.N
                 .withDependent(".*", Questions.whPhrase.markAs("WhPhrase"))
                 .and(NodePattern.markedNodeMatches("Verb", NodePattern.or(
                   verbalPredicate,
                   NodePattern.N.beforeHead()
                 )))
                 .andOr(
                   // Why does Greece think
                   // I said to them who said it
                   CommonPatterns.possiblyConj(NodePattern.N.afterHead().withHead("acl|ccomp|clausal_comp", NodePattern.N.anyPos().markAs("Head"))
                     // 'we debate why God decides[VBZ|1p he stays]'
                     .andNot(Commas.commaStartingPhrase.withHead(possiblyIntro))),
                   // what was it really like
                   NodePattern.N.withHead("parataxis", NodePattern.N
                     .lemma("understand")
                     .withDependent("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound").markAs("Head"))
                     .andNot(CommonPatterns.beforeSkipping(CommonPatterns.comma, NodePattern.N.withHead("cop|aux|aux:pass", CommonPatterns.withQuestionMark.alreadyMarkedAs("Head"))))
                     // She wondered why he had done this - Now she told herself.
                     .andNot(CommonPatterns.possiblySkipUp("parataxis", NodePattern.N.withDependent("punct", NodePattern.N.before("Verb"))))))

        .andOptionally(commaDelimited.trace("commaDelimited"))
        .andOptionally(CommonPatterns.phraseEndsWithPunct(NodePattern.N.form("[.?]").markAs("EndingPunct")))
        .andOptionally(NodePattern.N.withPhraseStart(CommonPatterns.skipForward(CommonPatterns.comma, CommonPatterns.capitalized.markAs("ToLower"))))
        .andNot(CommonPatterns.severalDependents("nsubj(:pass)?|expl").trace("double subject"))
        // When matched, the word, like, began to change. How and, more important, why it changed are not known.
        // Mathematics has changed since Pascal's time; where and whether it will stop, no one knows.
        .noMatchUntil("Head", NodePattern.or(
          EnglishTreePatterns.quotations,
          CommonPatterns.colon))
        .and((predicate, match) -> {
          Node verb = match.getMarkedNode("Verb");
          Node next = verb.nextNode();
          // A negation right after the verb (as in "doesn't") is removed and moved together with
          // it.
          boolean negated = EnglishTreePatterns.negation.matches(next);

          Node comma = match.findMarkedNode("Comma");
          Node endingPunct = match.findMarkedNode("EndingPunct");
          Node toLower = match.findMarkedNode("ToLower");

          // Removes just the verb, or the span from verb to the following negation.
          NodeCorrector removeVerb = NodeCorrector.replaceNodes(verb, negated ? next : verb, "");
          // With both a leading comma and final punctuation the report is widened from the word
          // before the punctuation.
          if (comma != null && endingPunct != null) {
            match = match.withReportedRange(CommonPatterns.withPrevWord(endingPunct), endingPunct.tree());
          }
          // A final "?" becomes "." only when a comma introduces the clause, since the sentence
          // then reads as a statement.
          NodeCorrector questionMarkToPeriod = comma == null || !CommonPatterns.questionMark.matches(endingPunct) ? null : NodeCorrector.replace(endingPunct, ".");
          NodeCorrector removeComma = comma != null ? NodeCorrector.replace(comma, "") : null;
          NodeCorrector fixCase = (toLower == null ? null : CommonPatterns.lowercaseNode(toLower));

          // A null second node is passed when there is no negation.
          match = match.withReportedNodes(verb, negated ? next : null, predicate);

          // What does he eat?
          if (verb != predicate && verb.hasLemma("do") && !negated) {
            // With a leading comma and a clause that ends the sentence, an extra alternative turns
            // the comma into a colon, capitalizes the next word and a final "." into "?", keeping
            // it a direct question.
            if (comma != null && suggestColon.matches(predicate)) {
              match = match.withCorrector(NodeCorrector.replace(comma, ":").join(CommonPatterns.capitalizeNode(comma.nextNode())).join(CommonPatterns.dot.matches(endingPunct) ? NodeCorrector.replace(endingPunct, "?") : null));
            }

            // The node before "do" (typically the wh-word) joins the report.
            match = match.withReportedNodes(verb.prevNode());
            NodeCorrector embeddedQuestionCorrector = removeVerb
              .join(removeComma)
              .join(fixCase)
              .join(questionMarkToPeriod);

            // After "do" is removed the predicate needs tense and number: "does" gives VBZ, "do"
            // gives VBP, anything else ("did") gives VBD, so "what does he eat" becomes "what he
            // eats".
            if (predicate.tagIndependently().hasPos("VB")) {
              String targetPos = verb.hasForm("does") ? "VBZ" : verb.hasForm("do") ? "VBP" : "VBD";
              embeddedQuestionCorrector = embeddedQuestionCorrector.join(NodeCorrector.inflect(predicate, "VB.*", targetPos));
            }

            // When the head introduces direct speech and the question has no comma but ends in
            // "?", the question can instead be quoted.
            Node head = match.findMarkedNode("Head");
            // What does I am treated with depends on
            if (comma == null && Semantics.directSpeech.matches(head) && CommonPatterns.questionMark.matches(endingPunct)) {
              // A space is added after the new punctuation only if the original had none and more
              // text follows.
              String spacing = NodePattern.N.noSpaceAfter().matches(endingPunct) && endingPunct.nextNode() != null ? " " : "";
              embeddedQuestionCorrector = embeddedQuestionCorrector.join(NodeCorrector.replace(endingPunct, "." + spacing));

              // Quotes the question: inserts ", " after the word before it, an opening quote and a
              // capital at its start, and a closing quote after the punctuation.
              Pair<Character, Character> quotes = EnglishTreePatterns.primaryQuotes(predicate);
              Node insertionPoint = predicate.phraseStart();
              Node prev = insertionPoint.neighbor(-1);
              NodeCorrector directSpeechCorrector =
                NodeCorrector.insertAfter(prev, ", ")
                  .join(NodeCorrector.insertBefore(insertionPoint, String.valueOf(quotes.getFirst())))
                  .join(CommonPatterns.capitalizeNode(insertionPoint))
                  .join(NodeCorrector.insertAfter(endingPunct, quotes.getSecond() + spacing));

              match = match
                .withReportedRange(CommonPatterns.withPrevWord(prev), prev.tree())
                .withCorrector(directSpeechCorrector);
            }

            return match.withCorrector(embeddedQuestionCorrector);
          }

          Node subj = match.getMarkedNode("Subj");
          // When the predicate is a separate verb before the subject, it is removed too and
          // re-inserted after the moved auxiliary.
          NodeCorrector removePredicate = predicate != verb && predicate.isBefore(subj) && verbalPredicate.matches(predicate) ? NodeCorrector.replace(predicate, "") : null;

          Node subjEnd = subj.phraseEnd();
          Node prevNode = verb.prevNode();

          // A letter word before the verb (usually the wh-word) is reported as well.
          if (CommonPatterns.letterWord.matches(prevNode)) {
            match = match.withReportedNode(prevNode);
          }
          // One alternative per form from prepareAuxMovement: each removes the verb and inserts it
          // after the end of the subject phrase, so "where is he" becomes "where he is".
          return match
            .withCorrectors(prepareAuxMovement(verb).stream()
                              .map(v -> removeVerb.join(removePredicate)
                                .join(NodeCorrector.insertAfter(subjEnd, " " + v + (removePredicate == null ? "" : " " + predicate.form())))
                                .join(removeComma)
                                .join(questionMarkToPeriod))
                              .toList())
            .withReportedNode(subj);
        })
        .message(INVERSION_MESSAGE);

    // Top-level wh-questions where the subject precedes the verb and the wh node has no auxiliary.
    // Without an auxiliary fixMissingAux inserts one; otherwise the node marked "Aux" (with a
    // following negation) is moved before the subject, once per form from prepareAuxMovement.
    NodePattern topLevel = topLevelInvertedQuestion
      .and(NodePattern.markedNodeMatches("Wh", NodePattern.N.noDependents("cop|aux|aux:pass")))
      .message("In top-level questions, the verb should be placed before the subject")
      .andOr(
        NodePattern.N.noDependents("cop|aux|aux:pass").andNot(NodePattern.N.alreadyMarkedAs("Wh")).and(fixMissingAux()).trace("missing aux"),
        NodePattern.custom((predicate, match) -> {
          // The corrector anchors at the start of the subject phrase, so the whole phrase follows
          // the moved auxiliary.
          Node subjStart = match.getMarkedNode("Subj").phraseStart();
          Node aux = match.findMarkedNode("Aux");
          // A predicate whose subject sibling is followed by a non-"be" auxiliary is marked "Aux";
          // without that mark this alternative does not match.
          if (aux == null) {
            return null;
          }

          Node next = aux.nextNode();
          NodeCorrector removeAux = NodeCorrector.replaceNodes(aux, EnglishTreePatterns.negation.matches(next) ? next : aux, "");

          return match.withCorrectors(prepareAuxMovement(aux).stream().map(a -> removeAux.join(NodeCorrector.insertBefore(subjStart, a + " "))).toList());
        }).trace("misplaced aux")
      );

    // has since been compared to that of sophists and conjurers
    NodePattern incorrectHaveQuestion = NodePattern.ROOT
      .lemma("have")
      .and(CommonPatterns.withQuestionMark)
      .noDependents("mark", NodePattern.N.form("if").beforeHead())
      .noDependents("aux")
      .noDependents("ccomp", NodePattern.N.pos("VBD"))
      .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl|iobj", NodePattern.N.noPos("W.*").markAs("Subj"))
      .andOr(
        CommonPatterns.firstWord.directlyBefore(NodePattern.N.alreadyMarkedAs("Subj")),
        NodePattern.N.withDependent(".*", Questions.whWord.beforeHead().noDependents("case").markAs("Question Word"))
      )
      // do we have no words?
      .andNot(NodePattern.N.withDependent("obj", NodePattern.N.withDependent("det", NodePattern.N.form("no"))))
      .message(INCORRECT_HAVE_QUESTION_MESSAGE)
      .and((node, match) -> {
        // Offers two alternatives for a "have" question without a question word, "Have you a
        // pen?": swap "have" for a matching form of "do" and add " have" after the subject, or
        // keep "have" and add " got".
        Node subj = match.getMarkedNode("Subj");
        String auxVerb = VerbInflectionNumber.inflectDo(node, subj);
        Node questionWord = match.findMarkedNode("Question Word");
        if (questionWord == null) {
          return match
            .withCorrector(
              NodeCorrector.replace(node, auxVerb)
                .join(NodeCorrector.insertAfter(subj, " have")))
            .withCorrector(NodeCorrector.insertAfter(subj, " got"));
        }
        // With a question word, the matching "do" form is inserted after that word and the verb is
        // reset to base "have", so "has" or "had" are not left after the new auxiliary.
        return match.withCorrector(NodeCorrector.insertAfter(questionWord, " " + auxVerb).join(NodeCorrector.replace(node, "have")));
      });

    // The three question checks are alternatives; each carries its own message.
    return NodePattern.or(embedded, topLevel, incorrectHaveQuestion);
  }

  /**
   * Returns the text forms the auxiliary may take when moved. With a following negation it is one
   * string cut from the sentence text from the auxiliary's start to the negation's end, keeping
   * "doesn't" as written; otherwise ToggleContraction.decontractVerb supplies the forms, and each
   * gives one correction alternative.
   */
  private static List<String> prepareAuxMovement(Node aux) {
    if (EnglishTreePatterns.negation.matches(aux.nextNode())) {
      return List.of(aux.tree().text().substring(aux.startOffset(), aux.neighbor(1).endOffset()));
    } else {
      return ToggleContraction.decontractVerb(aux);
    }
  }
}
