/*
 * Detects commas that English usage does not require and builds one combined NodePattern for them.
 * pattern() marks a comma node as "Comma" and tries the after-subject check, or one of six context
 * patterns that must also pass PunctuationRules.removeUnmandatedComma. A separate
 * participial-clause pattern is checked with removeSurroundingCommas instead. Each private builder
 * returns a pattern carrying its own message, and several read named marks ("Comma", "Cc", "Conj",
 * "Subject", "Only", "FirstCc") set by earlier steps of the same match, so a mark must be set
 * before a later step or lambda reads it.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;

import java.util.Objects;

import one.util.streamex.StreamEx;

/**
 * Package-private holder of static pattern builders with no instance state; each builder
 * constructs new pattern objects on every call.
 */
class ExcessiveComma {
  /**
   * Message texts used by beforeThat, beforeEtAl and the not-only-but-also branch of
   * inCorrelativeConjunction.
   */
  private static final String COMMA_THAT_MSG = "Don’t put a comma before 'that'";
  private static final String COMMA_ET_AL_MSG = "Don’t put a comma before 'et al.'";
  private static final String COMMA_NOT_ONLY_BUT_ALSO_MSG = "Short 'not only... but also...' phrases usually don’t need a comma";

  /**
   * The "Comma" mark is set here, ahead of every sub-pattern in the andOr branch, because
   * betweenSubjAndVerb, inCorrelativeConjunction and afterSubj read it by name.
   * aroundParticipialClause sets its own "Comma" mark because it sits outside that branch.
   * afterSubj stays outside the removeUnmandatedComma gate because it applies
   * PunctuationRules.unmandatedComma and its own corrections.
   */
  static NodePattern pattern() {
    return NodePattern.or(
      CommonPatterns.comma.markAs("Comma").andOr(
        afterSubj(),
        NodePattern.or(
          inCorrelativeConjunction(),
          beforeConj(),
          beforeThat(),
          beforeEtAl(),
          beforeYear(),
          afterAmod()
        ).and(PunctuationRules.removeUnmandatedComma)
      ),
      aroundParticipialClause().and(PunctuationRules.removeSurroundingCommas)
    );
  }

  /**
   * Flags a comma placed directly after an adjective that is an amod of a later noun, as in "a
   * big, dog". The adjective must precede its head, have no dependents after its head, and be the
   * last amod of that head. It must either have no next sibling or be followed only by an NNP
   * compound, optionally after another comma.
   */
  private static NodePattern afterAmod() {
    NodePattern allowedNext = NodePattern.N.withHeadRelation("compound").pos("NNP");
    NodePattern adjWithNoSiblings =
      NodePattern.N.beforeHead()
        .markAs("Adj")
        .noDependents(NodePattern.N.afterHead())
        .withHead("amod", NodePattern.N.noDependents("amod", NodePattern.N.after("Adj")))
        .andOr(NodePattern.not(NodePattern.N.withNextSibling(NodePattern.N)),
               NodePattern.N.withNextSibling(
                 NodePattern.or(allowedNext, CommonPatterns.comma.withNextSibling(allowedNext))));

    // The matched node is the comma itself, tied to the adjective by directlyAfter, so the report
    // lands on the comma.
    return NodePattern.N.directlyAfter(adjWithNoSiblings).message("Don’t put a comma between adjective and noun");
  }

  /**
   * Matches the conjunction after the comma when it joins a second verb with no subject of its own
   * to a root clause that has one, as in "The dog barked, and ran". The walk from the root's
   * phrase start to the "Comma" mark must count fewer than 4 nodes: 3 passes and 4 returns null,
   * so only short first clauses are flagged. The check skips roots with a fronted advcl or several
   * conj dependents, to-marked verbs, verbs after a conj/advcl sibling, and "let" before a word
   * with lemma "we".
   */
  private static NodePattern betweenSubjAndVerb() {
    // A verb whose advmod dependent matches capitalizedMiddle with no POS is left alone, since
    // that dependent may really be the subject.
    NodePattern possiblyMisparsedSubj = NodePattern.N.withDependent("advmod", CommonPatterns.capitalizedMiddle.noPos());
    return NodePattern.N.withHead("cc",
      NodePattern.N.pos("VB[ZPDN]?")
        .withHead("conj",
                  NodePattern.ROOT.and(EnglishTreePatterns.clause)
                    .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl")
                    .and((node, match) -> node.phraseStart().nextUntil(match.getMarkedNode("Comma")).count() < 4 ? match : null)
                    .noDependents("advcl", NodePattern.N.beforeHead())
                    .andNot(CommonPatterns.severalDependents("conj")))
        .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl|advcl")
        .andNot(EnglishTreePatterns.withToMark)
        .andNot(possiblyMisparsedSubj)
        .andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("conj|advcl")))
        .andNot(NodePattern.N.form("let").directlyBefore(NodePattern.N.lemma("we")))
    ).message("Don’t separate a verb from its subject by a comma before '$_'");
  }

  /**
   * Matches the conjunction of a two-part predicate or nominal coordination, marking it "Cc" and
   * its head "Conj". The conjunct must be within 10 words of its own head and carry no causal or
   * "nor" advmod. It must not start or end with a comma. Conjuncts with clausal dependents,
   * several conj or nmod dependents, abbreviations or nested comma coordination are rejected.
   * Matches found this way are then dropped for the "but" constructions in allowedBeforeBut.
   */
  private static NodePattern inSimpleCoordination() {
    // A conjunct whose compound dependent has its own advmod, punct or conj dependents is too
    // complex to count as a simple list item.
    NodePattern withComplexCompound = NodePattern.N.withDependent("compound", NodePattern.N.withDependent("advmod|punct|conj"));

    // These shapes suggest the second conjunct is really an independent clause: a non-capitalized
    // potential VBZ with a proper-noun compound, an nmod or obj with a determiner, an NNP with a
    // following case or flat dependent, an orphan, or an "otherwise" advmod.
    NodePattern misparsedIndependentConj = NodePattern.N.andOr(
      NodePattern.not(CommonPatterns.capitalizedMiddle)
        .potentialPos("VBZ")
        .withDependent("compound", NodePattern.or(NodePattern.N.pos("NNP"), CommonPatterns.capitalizedMiddle.noPos())),
      NodePattern.N.withDependent("nmod|obj", NodePattern.N.withDependent("det")),
      NodePattern.N.pos("NNP").withDependent("case|flat", NodePattern.N.afterHead()),
      NodePattern.N.withDependent("orphan"),
      NodePattern.N.withDependent("advmod", NodePattern.N.form("otherwise")));

    // An adjective attached as conj to a noun that already has an adjective modifier is not
    // treated as a nominal coordination.
    NodePattern frontedAmodNoun = NodePattern.N.pos("JJ").withHead("conj", NodePattern.N.onlyPos("NN.*").withDependent("amod", NodePattern.N.pos("JJ")));

    // The second conjunct is a noun or adjective predicate: it has a copula or auxiliary, a
    // "maybe" or frequency advmod, or it modifies an adjective without arguments of its own. Its
    // head must have a subject, possibly found by climbing through xcomp, and must not be an advcl
    // or acl. The conjunct itself must lack a subject, so both predicates share one.
    NodePattern predicateCoordination = NodePattern.N.pos("NN.*|JJ").andOr(
      NodePattern.N.withDependent("cop|aux|aux:pass", NodePattern.N.pos(".*")),
      NodePattern.N.withDependent("advmod", NodePattern.or(NodePattern.N.form("maybe"), Semantics.frequencyAdverb)),
      NodePattern.N.noPos("NN.*").noDependents("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound").withHead(NodePattern.N.pos("JJ")))
      .withHead("conj", NodePattern.N.anyPos().noHeadRelation("advcl|acl(:relcl)?")
        .and(CommonPatterns.skipUp("xcomp", NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?"))))
      .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl")
      .andNot(NodePattern.N.potentialPos("VBG").withDependent("case"))
      .andNot(NodePattern.N.withDependent("cop|aux|aux:pass", EnglishCrazyParseDetector.auxWithDependent));

    // True when a node has a conj dependent after itself but before the "Conj" mark, meaning a
    // longer list precedes the flagged conjunct.
    NodePattern withComplexDependentsBeforeConj =
      NodePattern.N.withDependent("conj", NodePattern.N.afterHead().before("Conj"));
    // Finds the clause a nominal belongs to by climbing through xcomp, ccomp, advcl and
    // clausal_comp links up to a root or parataxis head that is not an imperative verb.
    NodePattern headClause = EnglishTreePatterns.clause
      .and(CommonPatterns.skipUp("[xc]comp|advcl",
                                 CommonPatterns.skipUp("clausal_comp",
                                                       NodePattern.N.withHeadRelation("root|parataxis")
                                                         .andNot(EnglishTreePatterns.imperativeVB))));

    // Keeps the comma when "but" joins two obl phrases with different prepositions. sameWordAs
    // compares against "ConjCase", set a step earlier. The "Cc" check relies on the mark set at
    // the start of the returned pattern, before this sub-pattern runs.
    NodePattern butDifferentPrepositions = NodePattern.N
      .withDependent("case", NodePattern.N.markAs("ConjCase"))
      .withHead("conj", NodePattern.N
        .withDependent("case", NodePattern.not(NodePattern.N.sameWordAs("ConjCase")))
        .withHeadRelation("obl"))
      .and(NodePattern.markedNodeMatches("Cc", NodePattern.N.form("but")))
      .trace("but+different prepositions");

    // The second conjunct is a noun or adjective that is not a particle or possible past
    // participle and has no copula or auxiliary. Its head must be a subject, object, obl or nmod
    // of the head clause, directly or through an obj. That head must have no clausal or conj
    // dependents after "Conj", must not start with a comma, and must have no complex list
    // dependents. A root with case and cop dependents also qualifies. Units of measure, complex
    // compounds, fronted adjectives, clause-like conjuncts and the different-preposition "but"
    // case are excluded.
    NodePattern nominalCoordination =
      NodePattern.N.pos("NN.*|JJ").noPos("RP").noPotentialPos("VBN")
        .noDependents("amod", NodePattern.N.onlyPos("VBP?")) // don't believe in a list of John, and George
        .noDependents("cop|aux|aux:pass")
        .withHead("conj",
                  NodePattern.N
                    .anyPos()
                    .noDependents("aux:pass")
                    .andOr(NodePattern.N.withHead("nsubj(:pass)?|i?obj|obl|nmod",
                                                  NodePattern.N.andOr(
                                                      CommonPatterns.skipUp("obj", headClause),
                                                      headClause
                                                    ).andNot(CommonPatterns.severalDependents("obl"))
                             .noDependents("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|clausal_comp|conj",
                                           NodePattern.N.after("Conj"))).noDependents("flat") // We will cooperate over telephone, email, or hiring people.
                             .andNot(CommonPatterns.phraseStartsWithComma)
                             .andNot(CommonPatterns.possiblySkipDown("amod|nmod", withComplexDependentsBeforeConj)), // a sensible man, and ...
                           NodePattern.ROOT.withDependent("case").withDependent("cop"))) // elephants and here are giraffes
        .andNot(Semantics.uomPattern) // metres or yards is incorrect
        .andNot(CommonPatterns.possiblyConj(withComplexCompound))
        .andNot(frontedAmodNoun)
        .andNot(misparsedIndependentConj)
        .andNot(butDifferentPrepositions);

    // With "thus", "therefore" or "nor" as an advmod, the second part acts like a clause, so the
    // comma is kept.
    NodePattern causalAdverbs = NodePattern.N.form("thus|therefore");
    // In these cases the comma before "but" stays. The first is "but not" or "but also". The
    // second is "but" whose conjunct follows a "not just" or "not only" preconjunction. The third
    // is "but" joining a conjunct with a copula or auxiliary whose phrase spans 5 or more words: a
    // 6-word phrase is exempt, but a 4-word one is still flagged.
    NodePattern allowedBeforeBut = NodePattern.or(
      NodePattern.N.inFormSequence(0, "but", "not|also"),
      NodePattern.N.form("but")
        .withHead("cc",
                  NodePattern.or(
                    NodePattern.N.withHead("conj", NodePattern.N.withDependent("cc:preconj", NodePattern.N.inFormSequence(1, "not", "just|only"))),
                    NodePattern.N.withDependent("cop|aux|aux:pass").and(conj -> PunctuationRules.wordsBetween(conj.phraseStart(), conj.phraseEnd()) >= 5))));

    // The distance lambda counts words between the conjunct's head and the conjunct: at 9 the
    // coordination is still flagged, while at 10 or more the match becomes null. requireNonNull
    // throws if the conjunct has no head rather than failing quietly. Punct dependents between
    // "Cc" and "Conj" other than no-space hyphens also block the match.
    return NodePattern.N.markAs("Cc")
      .withHead("cc", NodePattern.N.markAs("Conj")
        .andOr(
          predicateCoordination.trace("comma before cc, predicate coordination"),
          nominalCoordination.trace("comma before cc, nominal coordination"))
        .noDependents("advmod", NodePattern.or(causalAdverbs, NodePattern.N.form("nor")))  // there are no advcl with such advmod
        .noDependents("punct", NodePattern.not(CommonPatterns.noSpaceHyphen).between("Cc", "Conj"))
        .and((conj, match) -> PunctuationRules.wordsBetween(Objects.requireNonNull(conj.head()), conj) < 10 ? match : null)
        .andNot(NodePattern.or(NodePattern.N.directlyAfter(CommonPatterns.comma),
                               CommonPatterns.phraseEndsWithComma))// "...group, although maybe its writing system is known"
        .andNot(CommonPatterns.skipConjUp(
          NodePattern.or(withComplexDependentsBeforeConj, CommonPatterns.severalDependents("nmod|conj")) // "all the new unsaids and misstatements, and sophistication of their uptake."
        ))
        .andNot(CommonPatterns.possiblyConj(
          NodePattern.or(EnglishTreePatterns.abbreviation, CommonPatterns.severalDependents("conj")) // "accurately reflects actual variation in all, or most, languages"
        ))
        .andNot(CommonPatterns.possiblySkipDown(
          "nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound|nummod",
          NodePattern.or(
            NodePattern.N.withDependent("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|clausal_comp"),
            CommonPatterns.severalDependents("conj")))) // "They will be those who cared and looked out for their families." (a secondary predicate)
        .andNot(NodePattern.N.inPhrase(
          NodePattern.ROOT.withDependent("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|clausal_comp", NodePattern.N.after("Conj"))))
        .andNot(NodePattern.N
                  .withDependent("conj", NodePattern.N.withPhraseStart(CommonPatterns.comma))
                  .trace("nested coordination with comma"))
    )
      .andNot(allowedBeforeBut) // "...ally itself with one party but criticise the other." We allow this exception for these constructions:
      // "I've just tried all this, but not even installing a global dotfile works"
      // "IP does not necessarily dictate, but allows multiple distractors"
      // "Duluked is not mandatory, but also known as Duke for short"
      // "But I want something particular, and I need to get it."
      // "I'm definitely not proven wrong but that is okay."
      // "They do care about supporting voice profiles, but it's just not they're sense of urgency right now."
      // "It is not consistent but very practical"
      .message("In simple coordination, a comma before '$Cc' is usually unnecessary");
  }

  /**
   * The word after the comma must be a basic coordinating conjunction, with hover reporting
   * stretched back to the comma. It is accepted if either the subject–verb check or the
   * simple-coordination check holds.
   */
  private static NodePattern beforeConj() {
    return NodePattern.N.directlyBefore(
      Commas.basicCoordinatingConjunction
        .reportRangeTo("Comma", ReportingKind.Hover)
        .andOr(betweenSubjAndVerb(), inSimpleCoordination()));
  }

  /**
   * Flags a comma between subject and predicate, as in "The man in the hat, is tall". The word
   * after the comma must be one of three things: a copula or auxiliary of a clause with a
   * "Subject", a verb with a clausal complement and a subject, or a root whose subject has a
   * parenthesized number. The word before the comma must lie in the Subject's phrase. "Subject" is
   * set inside directlyBefore and only read later through alreadyMarkedAs in directlyAfter.
   */
  private static NodePattern afterSubj() {
    // Subjects that act like clauses or headings are not treated as real subjects: "no X" under a
    // negated head, finite clauses parsed as csubj:pass, a JJ/VBN right after a no-space hyphen,
    // and subjects with a case dependent.
    NodePattern subjAsClause = NodePattern.or(
      NodePattern.N.withDependent("det", NodePattern.N.form("no")).withHead(EnglishTreePatterns.negated).trace("no X, cannot do Y"),
      EnglishCrazyParseDetector.finiteClauseMisparsedAsCsubjPass,
      NodePattern.N.potentialPos("JJ|VBN").directlyAfter(CommonPatterns.noSpaceHyphen).trace("heading-like"),
      EnglishCrazyParseDetector.nsubjWithCase);

    // A subject with an appos or nmod:tmod dependent that is a number in parentheses, accepted
    // only when its head is the root.
    NodePattern withNumberInParentheses = NodePattern.N
      .withDependent("appos|nmod:tmod", CommonPatterns.withNumberLikeForm.and(CommonPatterns.parenthesizedPhrase))
      .trace("withNumberInParentheses");

    // An imperative "be" under the root points to a vocative such as "John, be quiet", where the
    // comma belongs.
    NodePattern vocativeImperative = NodePattern.N.form("be").withHead(NodePattern.ROOT).trace("vocative imperative");

    // A subject whose acl or advcl already holds a comma before "Comma" is a comma-enclosed
    // insertion, so the closing comma is kept.
    NodePattern commaSurroundedAcl = CommonPatterns.possiblySkipDown(
      "nmod",
      NodePattern.N.withDependent("acl|advcl")
        .and(CommonPatterns.possiblySkipDown("acl",
                                             NodePattern.N.withDependent("punct", CommonPatterns.comma.before("Comma")))))
      .trace("comma acl");

    // The optional branch adds a following "not" to the report when the next word has no trailing
    // space. reportWithPrevWord widens the report to the previous word. Two corrections follow: if
    // the next word is a copula or auxiliary followed by a subject sibling, the comma becomes ":";
    // otherwise it is deleted.
    return NodePattern.N
      .directlyBefore(
        NodePattern.N.includeIntoReport().andOr(
          NodePattern.N.withHead("cop|aux|aux:pass", NodePattern.N
                           .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.N.markAs("Subject")
                                            .andNot(CommonPatterns.letterWord.noPos().trace("unknown letter word"))))
          .andNot(vocativeImperative),
          NodePattern.N.withDependent("clausal_comp").withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.N.markAs("Subject")),
          NodePattern.ROOT.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?",
                                         CommonPatterns.possiblySkipDown("conj",
                                                                         withNumberInParentheses.markAs("Subject")))
        ).andOptionally(
          // does not allow soy, not wheat but miraculously ends up with soy ice cream if allowed.
          NodePattern.N.noSpaceAfter().directlyBefore(NodePattern.N.lemma("not").includeIntoReport())
        )
      )
      .directlyAfter(
        NodePattern.N.inPhrase(NodePattern.N
                                 .alreadyMarkedAs("Subject")
                                 .before("Comma")
                                 .andNot(subjAsClause)
                                 .andNot(commaSurroundedAcl)
                                 .andNot(
                                   NodePattern.N.withHeadRelation("nsubj.*")
                                     .withDependent("mark").trace("subj with mark")
                                 )
                                 .andNot(
                                   CommonPatterns.possiblySkipDown(
                                     "obl", // "People who allow it to continue, men and women, are guilty."
                                     NodePattern.not(RelativeClauses.requiresRestrictiveRel())
                                       .withDependent("acl:relcl")
                                   )
                                     .trace("nonrestrictive relcl")
                                 )
                                 
        )).and(PunctuationRules.unmandatedComma)
      .and(CommonPatterns.reportWithPrevWord)
      .andOr(
        NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("cop|aux|aux:pass")
                                       .withNextSibling(
                                         NodePattern.N.withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?|expl")
                                       )
        ).correct(NodeCorrector.replace(":")),
        NodePattern.N.correct(NodeCorrector.replace(""))
      )
      .message("Don’t separate subject and predicate with a comma");
  }

  /**
   * Matches "that" as the mark of a ccomp, csubj, acl or advcl clause, skipping heads with several
   * csubj dependents. Hover reporting reaches back to the comma.
   */
  private static NodePattern beforeThat() {
    return NodePattern.N.directlyBefore(
      NodePattern.N.form("that")
        .withHead("mark", NodePattern.N
          .withHead("ccomp|csubj.*|acl|advcl", NodePattern.not(CommonPatterns.severalDependents("csubj"))))
        .reportRangeTo("Comma", ReportingKind.Hover)
    ).message(COMMA_THAT_MSG);
  }

  /**
   * The comma must come directly before the et-al expression, with hover reporting stretched back
   * to the comma.
   */
  private static NodePattern beforeEtAl() {
    return NodePattern.N.directlyBefore(
      CommonPatterns.etAl.directlyBefore(NodePattern.N.reportRangeTo("Comma", ReportingKind.Hover))
    ).message(COMMA_ET_AL_MSG);
  }

  /**
   * Two independent date checks, each with its own message; the "Year" mark is used only inside
   * the first.
   */
  private static NodePattern beforeYear() {
    // Month names are joined with "|" into one alternation for form(). The month must have no
    // nummod after the year and must not be an nmod of an ordinal like "5th". Commas are also left
    // alone when the comma's head is labelled PERSON or the text is in parentheses.
    NodePattern betweenMonthAndYear = NodePattern.N.directlyBefore(EnglishDateChecker.year.markAs("Year"))
      .directlyAfter(NodePattern.N
                       .form(StreamEx.of(EnglishDateChecker.INSTANCE.monthNames).joining("|"))
                       .noDependents("nummod", NodePattern.N.after("Year"))
                       .andNot(NodePattern.N.withHead("nmod", NodePattern.N.form("\\d+(st|nd|rd|th)")))) // "on July the 5th, 2019"
      .andNot(NodePattern.N.withHead(NodePattern.N.label("PERSON")))
      .andNot(CommonPatterns.inParentheses)
      .message("Do not put a comma between the month and the year");

    // Matches a comma right before "(", a four-digit number starting with 1, 2 or 3, and ")". An
    // uppercase word before the comma exempts it.
    NodePattern beforeYearInParentheses = NodePattern.N
      .directlyBefore(NodePattern.N.inFormSequence(0, "\\(", "[123][0-9]{3}", "\\)"))
      .andNot(NodePattern.N.directlyAfter(CommonPatterns.upperCase)) // Mr Vladimir Putin (62),
      .message("Do not use comma before year in parentheses");

    return NodePattern.or(betweenMonthAndYear, beforeYearInParentheses);
  }

  /**
   * Combines the "not only… but also" and "either/whether/neither… or/nor" checks, each anchored
   * on the word after the comma.
   */
  private static NodePattern inCorrelativeConjunction() {
    // No clausal dependent (advcl, acl, xcomp, ccomp, csubj, parataxis, clausal_comp) may follow
    // the node, so only short phrasal conjuncts qualify.
    NodePattern noComplexDependentsAfter =
      NodePattern.N
        .noDependents("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|clausal_comp", NodePattern.N.afterHead());

    // "but also" must be the cc of a subjectless conjunct whose head carries "not only" as
    // cc:preconj. That head must be the root or an argument of a node without trailing clausal
    // dependents, and must not have several conj dependents.
    NodePattern notOnlyButAlso = NodePattern.N.inFormSequence(0, "but", "also")
      .withHead("cc", NodePattern.N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl")
        .withHead("conj", NodePattern.N
                    .withDependent("cc:preconj", NodePattern.N.inFormSequence(1, "not", "only").markAs("Only").reportEverythingTouched(ReportingKind.Hover))
                    .andOr(
                      NodePattern.N.withHead("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", noComplexDependentsAfter).and(noComplexDependentsAfter),
                      NodePattern.ROOT
                    )
                    .andNot(CommonPatterns.severalDependents("conj"))
        )
        .and(noComplexDependentsAfter)
        .and((node, match) -> {
          // "Comma" comes from pattern(), and "Only" is set inside this pattern's preconj check
          // before the lambda runs.
          Node comma = match.getMarkedNode("Comma");
          // The tail from the comma to the phrase end must count under 7 nodes, and the stretch
          // from "Only" to the comma under 5: counts of 6 and 4 pass, while 7 or 5 return null.
          return comma.nextUntil(node.phraseEnd()).count() < 7 &&
            match.getMarkedNode("Only").nextUntil(comma).count() < 5 ? match : null;
        })
    ).message(COMMA_NOT_ONLY_BUT_ALSO_MSG);

    // Matches "or"/"nor" after the comma when its head has no subject and joins a conjunct with
    // "either"/"neither" (as cc:preconj or det, possibly on its nsubj) or a ccomp introduced by
    // "whether". The andOr pairs "or" with "whether"/"either" and "nor" with "neither". Clausal
    // dependents before the comma, several conj dependents, or another comma between "FirstCc" and
    // "Comma" cancel the match.
    NodePattern eitherWhetherOr = NodePattern.N.form("n?or").markAs("SecondCc")
      .withHead("cc",
                NodePattern.N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl").markAs("CcHead") // are to be done by the student, 1) either in writing, i.e. doing the exercises individually and handing them in as homework; or 2) orally, doing the exercises in front of the whole group.
                  .withHead("conj",
                            NodePattern.or(
                              CommonPatterns.possiblySkipDown("nsubj",
                                                              NodePattern.N.withDependent("cc:preconj|det",
                                                                                          NodePattern.N.form("n?either").markAs("FirstCc"))),
                              NodePattern.N.inPhrase(
                                NodePattern.N.withHeadRelation("ccomp")
                                  .withDependent("mark", NodePattern.N.form("whether").markAs("FirstCc"))
                                  .noDependents("conj", NodePattern.N.after("CcHead")))
                            )
                              .noDependents("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|clausal_comp", NodePattern.N.before("Comma")) // Well, either I do not file VAT returns at all, or I file them properly
                              .andNot(CommonPatterns.severalDependents("conj")) // Either I have confirmed specialities, or I have not
                              .andNot(NodePattern.N.withDependent("punct", CommonPatterns.comma.between("FirstCc", "Comma")))
                  )).andOr(NodePattern.N.form("or").and(NodePattern.markedNodeMatches("FirstCc", NodePattern.N.form("whether|either").includeIntoReport(ReportingKind.Hover))),
                           NodePattern.N.form("nor").and(NodePattern.markedNodeMatches("FirstCc", NodePattern.N.form("neither").includeIntoReport(ReportingKind.Hover))))
      .includeIntoReport(ReportingKind.Hover)
      .message("The phrase '$FirstCc... $SecondCc...' usually doesn’t need a comma");

    // Both alternatives are tested on the word directly after the comma.
    return NodePattern.N.directlyBefore(
      NodePattern.or(notOnlyButAlso, eitherWhetherOr)
    );
  }

  /**
   * Flags commas around a VBG clause that modifies a noun when the clause is essential, as in "the
   * women, having no light in their eyes, were sad". The noun, or its nmod, must sit directly
   * before the comma and must not head a nonrestrictive clause. One of three conditions must also
   * hold. The noun is a subject without conj whose predicate has a copula or non-"will" modal
   * after the comma. Or the root is imperative and the participle needs an inanimate subject. Or
   * the root's subject is an unlikely subject for the participle. Matches where the noun is an
   * unlikely subject of the participle are dropped.
   */
  private static NodePattern aroundParticipialClause() {
    return NodePattern.N.pos("VBG").markAs("Acl")
      .directlyAfter(CommonPatterns.comma.markAs("Comma"))
      .withHead("acl", NodePattern.N.pos("NNS?").markAs("Noun")
        .andNot(RelativeClauses.possiblyHeadOfNonRestrictiveClause)
        .and(CommonPatterns.possiblySkipDown("nmod",
                                             NodePattern.N.directlyBefore("Comma"))))
      .andOr(NodePattern.markedNodeMatches("Noun", NodePattern.N.withHead("nsubj(:pass|:outer)?|csubj(:pass)?",
                                            NodePattern.or(
                                              // the women having no light in their eyes
                                              NodePattern.N.withDependent("cop", NodePattern.N.after("Comma")),
                                              NodePattern.N.withDependent("aux", NodePattern.N.pos("MD").noLemma("will").after("Comma")))
                                          ).noDependents("conj")), // the women, having no light in their eyes, cooked
             NodePattern.N.inPhrase(
               NodePattern.ROOT
                 .andOr(
                   EnglishTreePatterns.imperativeVB.and(NodePattern.markedNodeMatches("Acl", SemCompatibility.needsInanimateSubject)), // Review the document, which contains errors
                   // this is a brother who was married in ...
                   NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", SemCompatibility.Unlikely.between(
                     SemCompatibility.Relation.Subject, NodePointer.marked("Acl"), NodePointer.anchor()
                   ))))
      )
      .andNot(SemCompatibility.Unlikely.between(SemCompatibility.Relation.Subject, NodePointer.anchor(), NodePointer.marked("Noun")))
      .message(
        "If introducing essential information about '$Noun', remove surrounding commas"
      );
  }
}
