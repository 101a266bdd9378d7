/*
 * Builds dependency-tree patterns for English relative clauses that flag missing or extra commas
 * around them, a 'which' or 'that' choice, and 'who' with things or 'which' with people.
 * commaPattern is the union of four comma checks, and relativePronounConfusion is the union of
 * four pronoun checks. The sub-patterns pass nodes to each other through named marks such as
 * "Which", "RelCl", "Rel" and "Noun". A mark is set with markAs and read later by
 * markedNodeMatches, alreadyMarkedAs or getMarkedNode, so a pattern that reads a mark must run
 * inside one that has already set it. fixRestrictiveness and whichWho pick the replacement word
 * through suggestAnimateRelativizer, and restrictivenessMessage builds the text of the report.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.PhraseCommaChange;
import ai.grazie.rules.en.Semantics.Animacy;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.Tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.closestDepToHead;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.parenthesis;
import static ai.grazie.rules.common.CommonPatterns.phraseStartsWithComma;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.en.EnglishTreePatterns.aposOrQuote;
import static ai.grazie.rules.en.EnglishTreePatterns.apostropheS;
import static ai.grazie.rules.en.EnglishTreePatterns.clause;
import static ai.grazie.rules.en.EnglishTreePatterns.demonstratives;
import static ai.grazie.rules.en.EnglishTreePatterns.imperativeVB;
import static ai.grazie.rules.en.EnglishTreePatterns.isSubjectOfExpl;
import static ai.grazie.rules.en.EnglishTreePatterns.someAnyEveryNoAnimateSeparate;
import static ai.grazie.rules.en.EnglishTreePatterns.someAnyEveryNoThing;
import static ai.grazie.rules.en.EnglishTreePatterns.someAnyEveryNoX;
import static ai.grazie.rules.en.EnglishTreePatterns.withModal;
import static ai.grazie.rules.en.EnglishTreePatterns.withThatMark;
import static ai.grazie.rules.en.EnglishValences.mayHaveArgument;
import static ai.grazie.rules.en.PunctuationRules.hasPunctuationAfter;
import static ai.grazie.rules.en.PunctuationRules.hasPunctuationBefore;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.ReportingKind.Hover;

/**
 * Every member is static: the pattern fields and factory methods here are combined into the two
 * entry points and also used by requiresRestrictiveRel and suggestAnimateRelativizer callers.
 */
@SuppressWarnings("unused")
class RelativeClauses {
  // "which" as the subject of a clause that may refer to the whole preceding clause
  static final NodePattern possiblySententialRelativeBasicPattern = NodePattern.N.withDependent("nsubj", N.form("which"))
    .withHead(NodePattern.N.inPhrase(EnglishTreePatterns.clause).markAs("ClauseHead"))
    .withPhraseEnd(NodePattern.or(
      CommonPatterns.lastWord,
      NodePattern.N.markAs("PhraseEnd")
        .directlyBefore(NodePattern.N.inPhrase(
          NodePattern.N.after("PhraseEnd")
            .withHead("conj|parataxis", NodePattern.N.before("ClauseHead")))
        )));
  /**
   * Adds checks on the form of the verb or predicate and on its attachment to the basic
   * "which"-subject pattern; the "SentRel" mark is set on a VBZ verb directly after the node
   * marked "Which". Clauses attached to an imperative root are dropped, and so are adjective
   * predicates whose head has "here" as subject or is the subject of an expletive.
   */
  private static final NodePattern possiblySententialRelative =
    possiblySententialRelativeBasicPattern.andOr(
      CommonPatterns.possiblySkipDown("cop|aux|aux:pass", N.pos("VBZ|MD")).andOr(
        N.withHead(
          "(acl|advcl):relcl", N.withDependent("cop", N.pos("VBD"))
        ).withDependent("cop", N.form("is")),
        N.pos("NN").withDependent("det", N.form("an?").andNot(N.directlyAfter(N.form("neither")))),
        N.pos("JJ|VB[NG]")
          .noDependents("aux", N.lemma("will"))
          .withHead("(acl|advcl):relcl", N.noPos("NN").andNot(N.directlyBefore("Which")))
      ),
      N.pos("WRB|JJR").withDependent("cop"),
      N.pos("VBZ").directlyAfter("Which").markAs("SentRel").andOr(
        N.withHead(
          "(acl|advcl):relcl",
          or(
            N.pos("NNS").andNot(N.directlyBefore("Which")),
            ROOT.andOr(
              N.noDependents("cop")
                .withDependent(".*",
                  N.afterHead().before("Which").noHeadRelation("acl")
                ).and(markedNodeMatches(
                  "SentRel",
                  not(custom(rel -> {
                      // The node is the VBZ verb directly after "which", so neighbor(-1) is
                      // "which" and neighbor(-2) is the word before it; with a comma before
                      // "which", neighbor(-2) is the comma and the noun test fails.
                      Node beforeWhich = rel.neighbor(-2);
                      // A noun that is a likely subject for this verb makes a clause attached to
                      // that noun more plausible than a reading that refers to the whole clause,
                      // so the custom check is negated.
                      return beforeWhich.hasPos("NN.*") &&
                        SemCompatibility.forSubject(rel, beforeWhich) == SemCompatibility.Likely;
                    }
                  ).trace("misattached noun relcl")).andNot(N.withPrevSibling(N.pos("NN")))
                )),
              N.pos("JJ").withDependent("advmod", N.directlyBeforeHead())
            ))
        ),
        N.withHeadRelation("parataxis"))
    ).andNot(N.withHead("(acl|advcl):relcl", N.inPhrase(ROOT.and(imperativeVB))))
    .andNot(N.pos("JJ").withHead("(acl|advcl):relcl", or(
      N.withHead("nsubj", N.form("here")),
      isSubjectOfExpl)))
    .trace("possiblySententialRelative");

  /**
   * Matches "one" or "ones" that has the determiner "the", as in "the ones".
   */
  private static final NodePattern theOnes =
    N.form("ones?").withDependent("det", N.form("the"));

  /**
   * Head-noun shapes whose relative clause leans non-restrictive: "the one(s)" with an adjective
   * other than "only", any labelled node, capitalized compounds, a demonstrative root subject,
   * capitalized adjectives, and possessed nouns that are not "own" or conjoined. Any of them is
   * dropped when it has "a" or "an" as a determiner.
   */
  static final NodePattern possiblyHeadOfNonRestrictiveClause = or(
    theOnes.withDependent("amod", N.noForm("only")),
    N.label(".*"),
    capitalizedMiddle.withDependent("compound", N.noPos()),
    N.withHead("nsubj.*", ROOT).withDependent("det", demonstratives),
    N.withDependent("amod", capitalizedMiddle.noDependents("punct")),
    N.withDependent("nmod:poss", N.noForm("there")).andNot(Semantics.definitelyUncountableNoun).noDependents("amod", N.form("own")).noDependents("conj")
  ).noDependents("det", N.form("an?"));

  /**
   * Head shapes where the relative clause may be attached to the wrong noun, such as a noun inside
   * a prepositional modifier or a phrase under an acl; both comma and restrictive decisions
   * exclude these heads.
   */
  private static final NodePattern possiblyWrongRelClHead = or(
    N.pos("NNS?").noDependents("det").withDependent("case").withHead("nmod", N.withDependent("det")),
    N.withDependent("nmod", N.withDependent("case", N.form("at|between"))).afterHead(),
    N.withDependent("case").withHead("nmod", ROOT.pos("NN")),
    N.noPos().withHead("nmod", N.pos("NNS")),
    N.inPhrase(N.withHeadRelation("acl"))
  ).trace("possiblyWrongHead");

  /**
   * Shared by whichWho and by restrictivenessMessage when 'who' is the only suggestion without a
   * restrictive option.
   */
  private static final String USE_WHO_WITH_PEOPLE = "Use 'who' with people";

  /**
   * Any one of the four alternatives can produce a report, so each must exclude the cases the
   * others handle.
   */
  static NodePattern commaPattern() {
    return or(
      comma_That(),
      comma_ProperNoun(),
      comma_Which(),
      misparsedRestrictiveRelcl()
    );
  }

  private static NodePattern misparsedRestrictiveRelcl() {
    return Commas.misparsedRestrictiveRelcl.and(PunctuationRules.removeSurroundingCommas)
      .message("If introducing essential information about '$Head', remove surrounding commas")
      .trace("misparsedRestrictiveRelcl");
  }

  /**
   * Proper nouns with "the" are kept, minus flat or appositive names, place names that require
   * "the", armed-forces names, "Dalai", "Lama", "Pope" and the listed labels.
   */
  private static NodePattern comma_ProperNoun() {
    NodePattern specificProper = Commas.properNoun
      .withDependent("det", N.form("the"))
      .noDependents("flat|appos")
      .andNot(Articles.geoRequiringThe)
      .andNot(N.formCaseSensitive("Forces?").withDependent("compound", N.form("space|air|armed")))
      .noForm("Dalai|Lama|Pope")
      .noLabel("NATIONALITY_OR_GROUP|PRODUCT|ORGANIZATION");

    // The first branch adds commas around a non-restrictive clause after a proper noun, except
    // when the clause ends right before a coordinating conjunction; the second lets
    // fixRestrictiveness choose for "the X that/who" clauses without "which".
    return or(
      Commas.properNonRestrictiveRelClause()
        .andNot(N.withPhraseEnd(N.directlyBefore(N.withHeadRelation("cc"))))
        .and(custom((head, match) -> PunctuationRules.addCommasAround(head, match)))
        .message("If the clause introduces non-essential information about a proper noun, consider surrounding it with commas"),

      clause.withHead("acl:relcl", specificProper).noDependents(N.form("which"))
        .and(fixRestrictiveness(false)));
  }

  private static NodePattern comma_That() {
    // Catches nouns that can describe abstract concepts where the marked noun follows the head of
    // another clause and the pronoun marked "Rel" is a subject; these readings are excluded as
    // likely parse errors.
    NodePattern possiblyMisparsedIndependentClause = custom(Semantics::canDescribeAbstractConcept)
      // tree mistake
      // "discoveries that much of science has relied on are no longer as ironclad as thought to be"
      .and(markedNodeMatches("Noun", N.afterHead().withHead(N.inPhrase(clause.before("Noun")))))
      .and(markedNodeMatches("Rel", N.withHeadRelation("nsubj.*")));

    // "RelCl" is marked before the head test so that before("RelCl") can limit adjective and
    // "e.g./i.e." modifiers to those between the noun and the clause. The later exclusions skip
    // clauses followed by "and that", by a comma plus "that", or preceded by a comma after another
    // clause on the same noun, as well as clauses holding a wh-phrase.
    return clause.markAs("RelCl").withHead("a(dv)?cl:relcl",
        N.pos("NN.*").markAs("Noun")
          .noDependents("amod", N.afterHead().before("RelCl"))
          .noDependents("advmod", Commas.egIe.afterHead().before("RelCl"))
          .withHeadRelation("nsubj.*|i?obj|obl.*|nmod|root")
          .andNot(N.withHeadRelation("obl:tmod").withDependent("det"))
          .andNot(N.withHead("nsubj.*", N.pos("VBN")
            .directlyAfter(CommonPatterns.comma).noDependents("i?obj")))
      ).and(fixRestrictiveness(true))
        .andNot(N.withDependent("nsubj", N.after("Rel")).withDependent("cop"))
        .andNot(custom(n -> n.forward().anyMatch(N.inFormSequence(1, new String[]{"and", "that"})::matches)))
        .andNot(hasPunctuationAfter(comma.directlyBefore(N.form("that"))))
        .andNot(hasPunctuationBefore(comma.directlyAfter(N.inPhrase(
          clause.withHead("acl:relcl", N.inPhrase(N.alreadyMarkedAs("Noun"))))
        )))
        .andNot(N.inPhrase(N.withDependent(".*", Questions.whPhrase)))
        .andNot(possiblyMisparsedIndependentClause);
  }

  /**
   * The four alternatives each accept the relative clause for comma insertion, and the joined
   * custom step then asks addCommasAround for the correction.
   */
  private static NodePattern surroundRelativeClauseWithCommas() {
    // Reads the "RelCl" mark, so it works only inside a pattern that set it, as comma_Which does.
    NodePattern requiresNonRestrictiveRel = or(
      possiblyHeadOfNonRestrictiveClause,
      N.withDependent("appos",
        insideQuotes
          .noDependents("det", N.form("an?"))
          .afterHead()
          .withNextSibling(N.alreadyMarkedAs("RelCl"))
      ),
      N.noPos("NNS").withDependent("conj", N.after("RelCl").withDependent("acl:relcl"))
        .andNot(N.form("ones?").noDependents("amod").withHeadRelation("appos"))
    ).trace("requiresNonRestrictiveRel");
    // Catches passive "which" clauses with "first", "initially" or "previously", or with a modal
    // passive participle that is the root and reaches the last token.
    NodePattern probablyNonRestrictiveRel = N.withDependent("nsubj:pass", N.form("which"))
      .andOr(
        N.withDependent("advmod", N.form("first|initially|previously")),
        withModal.pos("VBN").withPhraseEnd(lastToken)
        .withHead(ROOT)
      );
    // Catches a head that is an apposition of the same word as itself, for example a repeated
    // noun, which is then not treated as needing commas.
    NodePattern explanatoryAppos = N.markAs("Appos").withHead("appos", N.sameWordAs("Appos"));
    return or(
      // "the plan, which begins encouragingly...."
      N.withHead("(acl|advcl):relcl",
        requiresNonRestrictiveRel
          .andNot(requiresRestrictiveRel())
          .andNot(explanatoryAppos)
          .andNot(possiblyWrongRelClHead)
      ).trace("head requires non-restrictive rel clause"),
      possiblySententialRelative.trace("sentential rel clause"),

      EnglishParameters.VARIANT.withValue("US").withHead("(acl|advcl):relcl", N.withHead("nsubj", N.withDependent("expl").noPos("VBP"))
        .withDependent("det", N.form("an?"))
        .andNot(N.directlyBefore("Which"))
        .andNot(possiblyWrongRelClHead)
        .noDependents("nmod", N.directlyBefore("Which"))
      ).trace("distant relcl"),

      probablyNonRestrictiveRel.trace("probably non-restrictive rel clause")
    ).and(custom((head, match) -> PunctuationRules.addCommasAround(head, match)));
  }

  /**
   * Head shapes whose relative clause should stay restrictive: wh-pronoun subjects, expletive
   * "there is X" subjects, some copular predicates, "the one(s)" without "only", some/any/every/no
   * forms, people, quantifier determiners, "most" or "many", and "neither" clauses. Heads that may
   * be definite, may be wrongly attached, or carry a sentential "which" clause are excluded.
   */
  static NodePattern requiresRestrictiveRel() {
    // "the first interview", "the following example"
    NodePattern possiblyDefinite = or(
      N.withDependent("appos|compound", insideQuotes),
      N.withDependent("amod", N.form("following|next|previous"))
        .noHeadRelation("obj"),
      N.withDependent("amod", or(N.pos("JJS"), N.withDependent("advmod", N.form("most")))),
      N.withDependent("amod", capitalizedMiddle)
        // "Choose the Gift You Want."
        .withDependent("det", N.form("the"))
    );

    return or(
        N.pos("WP").withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?"),
        N.withHead("nsubj", N.withDependent("expl")),
        N.withDependent("cop").andOr(
          N.noPos("NNPS?")
            .withDependent("nsubj|expl", not(possiblyDefinite).noDependents("(acl|advcl):relcl"))
            .andNot(N.pos("JJ").noPos("CD").noDependents(
              "det|nmod:poss|amod|nummod", N.beforeHead())),
          N.potentialPos("NNP?").withDependent("expl|nsubj", N.form("it"))
        ),
        theOnes.noDependents("amod", N.noForm("only")),
        someAnyEveryNoX,
        Semantics.people,
        N.withHead("obj", N.withHeadRelation("csubj")),
        N.withDependent("det", N.form("all|any|no|every|each|some")),
        // "The most that they wanted was..."
        N.withDependent("amod|advmod", N.form("most|many")),
        N.withDependent("(acl|advcl):relcl", N.withDependent("cc:preconj", N.form("neither")))
      ).andNot(possiblyDefinite)
      .andNot(possiblyWrongRelClHead)
      .andNot(N.withDependent("(acl|advcl):relcl", possiblySententialRelative));
  }

  private static NodePattern comma_Which() {
    // This is a hack for when a parser makes a mistake
    NodePattern thatInTheClause = or(
      N.withDependent("acl:relcl", N.withDependent("ccomp", withThatMark)),
      // "the belief that it's not real"
      N.withHead("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", withThatMark),
      N.withDependent("det", N.form("that"))
    ).trace("thatInTheClause");

    // A head right after an apostrophe or quote and inside quotes, with no further quote before
    // the clause, is treated as a quoted phrase, and its clauses are skipped.
    NodePattern quotedNP = N.directlyAfter(aposOrQuote).and(insideQuotes)
      .noMatchUntil("RelCl", aposOrQuote);

    // Applies only to the US variant: the head, or the noun above an "of" modifier, must require a
    // restrictive clause, or be a non-clausal root marked "WhichAndThat". Clauses that start with
    // punctuation or start right after punctuation are left alone.
    NodePattern whichToThat = EnglishParameters.VARIANT.withValue("US").withHead(
      "(acl|advcl):relcl",
      possiblySkipUp(
        N.withHeadRelation("nmod").withDependent("case", N.form("of")),
        or(
          requiresRestrictiveRel().andNot(thatInTheClause),
          ROOT.andNot(clause).markAs("WhichAndThat")
        )))
      .andNot(N.withPhraseStart(or(
        PUNCT,
        // "A controller, which maintains steady state output accuracy and responds  to load changes."
        N.directlyAfter(PUNCT))))
      // "spotlights black bodies, which were denied political agency, as discursively excluded from the public sphere."
      .andNot(markedNodeMatches("Which", N.directlyAfter(PUNCT)));

    NodePattern surround = surroundRelativeClauseWithCommas();
    // The pointer targets the node marked "Which", so the replacement changes the pronoun rather
    // than the clause head.
    NodeCorrector.Relative replaceWhichWithThat =
      NodeCorrector.replace(NodePointer.marked("Which"), "that");

    // "which" is accepted only as subject, object or oblique, with only punctuation dependents,
    // and not where whichWho would suggest 'who'. US restrictive heads get "that" with or without
    // commas; other heads get commas only. Heads in quotes, clauses misparsed as ccomp, and
    // clauses that end right before "and" or "or" joining a subjectless clause are excluded.
    return clause.withDependent("nsubj.*|obj|obl",
        N.form("which").withOnlyDependents(PUNCT).andNot(whichWho()).markAs("Which")
      ).markAs("RelCl")
      .andOr(
        whichToThat.andOr(
          NodePattern.N
            .correct(replaceWhichWithThat)
            .and(surround)
            .message("In American English, use 'that' when introducing essential information; otherwise, surround a non-essential clause with commas"),
          N.correct(replaceWhichWithThat)
            .message("In American English, 'that' is preferred over 'which' when introducing essential information about a noun")
        ),
        surround.message("Consider surrounding the clause that introduces non-essential information with commas")
      ).withHead(not(quotedNP))
      // skip clauses misparsed as ccomp
      .andNot(markedNodeMatches("Which", N.withHead("nsubj", N.withDependent("cop")
        .withHead(mayHaveArgument("ccomp"))).trace("misparsed ccomp")))
      .andNot(N.withPhraseEnd(N.directlyBefore(N.form("and|or")
        .withHead("cc", clause.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl")))));
  }

  /**
   * Shared by comma_That and comma_ProperNoun for clauses opened by "that" or "who". The flag only
   * changes when the which/who corrector is attached: with true it is attached after
   * removeSurroundingCommas has run on the match, and with false it is attached before.
   */
  private static NodePattern fixRestrictiveness(boolean preferRestrictive) {
    // Subject heads with a definite or demonstrative determiner right before them, with "the
    // only", or bare plurals whose clause is the closest dependent; for these no non-restrictive
    // rewrite is offered.
    NodePattern restrictiveOnly = N.withHeadRelation("nsubj").andOr(
      N.withDependent("det", or(
        N.directlyBeforeHead().form("the|this|th[eo]se|that|another"),
        N.inFormSequence(0, new String[]{"the", "only"}))),
      N.pos("NNS").noDependents(N.beforeHead()).withDependent("acl:relcl", closestDepToHead)
    );
    // Singular noun subjects with a possessive; for these no comma removal is offered.
    NodePattern nonRestrictiveOnly = N.pos("NN").withHeadRelation("nsubj.*")
      .withDependent("nmod:poss");

    // The pronoun is marked "Rel" so that the custom step below can fetch it.
    return N.withDependent("mark|nsubj.*", N.form("that|who").markAs("Rel"))
      .andNot(EnglishCrazyParseDetector.nonClauseRelcl)
      .and((relcl, match) -> {
        Node rel = match.getMarkedNode("Rel");
        List<Node> hostCandidates = EnglishTreePatterns.findRelativeClauseHostCandidates(rel, relcl);
        Boolean animate = suggestAnimateRelativizer(relcl, hostCandidates);
        // An unknown animacy gives both words, so "that" may be replaced with 'which' or 'who'.
        List<String> toSuggest = animate == null ? List.of("which", "who") :
          List.of(animate ? "who" : "which");

        boolean suggestNonRestrictive = rel.hasForm("that")
          && !restrictiveOnly.matches(relcl.head())
          && (CommonPatterns.phraseStartsWithComma.matches(relcl)
          || CommonPatterns.phraseEndsWithComma.matches(relcl) && !Boolean.TRUE.equals(animate));
        boolean suggestRestrictive = !nonRestrictiveOnly.matches(relcl.head());

        // With neither option available, returning null drops the whole match.
        if (!suggestRestrictive && !suggestNonRestrictive) {
          return null;
        }

        NodeCorrector corrector = suggestNonRestrictive ? NodeCorrector.replace(rel, toSuggest) : null;
        // change is null when no comma needs adding; the pronoun replacement then stands alone.
        PhraseCommaChange change = CommaLicense.forPhrase(relcl, CommaLicense.NeedCommas.around)
          .addMissingCommas(PunctuationRules.commaOrOpening, PunctuationRules.commaOrClosing);
        if (corrector != null && change != null) {
          corrector = corrector.join(change.correct());
          // When a comma is added before the clause, the reported range moves to cover that
          // change.
          if (change.changeBefore() != null) {
            Tree tree = relcl.tree();
            match = match.withReportedRange(PhraseCommaChange.mainReportedRange(tree, change.changeBefore()), tree);
          }
        }
        if (!preferRestrictive) {
          match = match.withCorrector(corrector);
        }
        if (suggestRestrictive) {
          match = PunctuationRules.removeSurroundingCommas.match(relcl, match);
          // removeSurroundingCommas may refuse the match, and then no report is made.
          if (match == null) return null;
        }
        if (preferRestrictive) {
          match = match.withCorrector(corrector);
        }
        return match.withMessage(restrictivenessMessage(toSuggest, hostCandidates, suggestNonRestrictive, suggestRestrictive));
      });
  }

  /**
   * Example: toSuggest ["which", "who"], one host "car", and both flags true give "If introducing
   * essential information about 'car', remove surrounding commas; otherwise, use 'which' or
   * 'who'".
   */
  private static String restrictivenessMessage(
    List<String> toSuggest, List<Node> hostCandidates, boolean suggestNonRestrictive, boolean suggestRestrictive) {
    String joinedSuggestions = StreamEx.of(toSuggest).map(s -> "'" + s + "'").joining(" or ");
    if (!suggestRestrictive) {
      if (List.of("who").equals(toSuggest)) return USE_WHO_WITH_PEOPLE;
      return "Use " + joinedSuggestions + " when introducing non-essential information";
    }

    // The noun is named only when exactly one host candidate exists, to avoid naming the wrong
    // one.
    String about = hostCandidates.size() == 1 ? " about '" + clauseHeadText(hostCandidates.getFirst()) + "'" : "";
    String message = "If introducing essential information" + about + ", remove surrounding commas";
    if (suggestNonRestrictive) message += "; otherwise, use " + joinedSuggestions;
    return message;
  }

  /**
   * Returns true when every noun is human-like, false when none is, and null when the nouns are
   * mixed, any noun has zero or several animacies, or there are no nouns (both flags stay false).
   * Example: hosts [teacher] with the single animacy humanLike give true.
   */
  @Nullable
  static Boolean suggestAnimateRelativizer(
      Node relcl, List<Node> hostCandidates) {
    List<Node> nouns = new ArrayList<>(hostCandidates);
    // A clause head that is a nominal predicate also counts, so "a person who is a machine" brings
    // in the predicate's animacy as well.
    if (SemCompatibility.nominalPredicate.matches(relcl)) {
      nouns.add(relcl);
    }
    boolean hasAnimate = false, hasInanimate = false;
    for (Node noun : nouns) {
      Set<Animacy> animacies = Semantics.animacies(noun);
      if (animacies.size() != 1) return null;
      if (animacies.iterator().next() == Animacy.humanLike) {
        hasAnimate = true;
      } else {
        hasInanimate = true;
      }
    }
    return hasAnimate == hasInanimate ? null : hasAnimate;
  }

  /**
   * Appends the next word when it is a flat dependent of the head, and appends "..." when the head
   * has a conj dependent after that next word; with no next node the bare form is returned.
   */
  private static String clauseHeadText(Node head) {
    String headText = head.form();
    Node next = head.nextNode();
    if (next != null) {
      if (next.head() == head && next.hasHeadRelation("flat")) headText += " " + next.form();
      if (head.allDependents().stream().anyMatch(n -> n.isAfter(next) && n.hasHeadRelation("conj"))) headText += "...";
    }
    return headText;
  }

  /**
   * Any one of the four pronoun-confusion checks can produce a report.
   */
  static NodePattern relativePronounConfusion() {
    return or(
      whatThat(),
      thatWithPreposition(),
      whichWho(),
      whoThat()
    );
  }

  /**
   * Replaces "which" with 'who' only when suggestAnimateRelativizer returns true for the clause's
   * hosts, and with 'whom' when "which" has a case dependent, as in "to which" becoming "to whom".
   */
  private static NodePattern whichWho() {
    return N.form("which").markAs("Which").withHead(
      "nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound",
      N.withHeadRelation("acl:relcl").and((relcl, match) -> {
        Node which = match.getMarkedNode("Which");
        // "which" right after punctuation, before a verb without auxiliaries: leave it
        if (which.prevNode() != null && which.prevNode().hasHeadRelation("punct") && relcl.hasPos("VB.*") && !relcl.hasDependent("aux.*")) return null;
        Boolean animate = suggestAnimateRelativizer(relcl,
          EnglishTreePatterns.findRelativeClauseHostCandidates(which, relcl));
        return Boolean.TRUE.equals(animate) ? match.withCorrector(
          NodeCorrector.replace(which, which.hasDependent("case") ? "whom" : "who")
        ) : null;
      }
    )).message(USE_WHO_WITH_PEOPLE);
  }

  /**
   * "what" as the object of a clause on a noun subject, with no clause of its own, gets a
   * deletion; "all what" with a relative clause gets "that", and without a predeterminer a
   * deletion is also offered. Both kinds of match carry the outer replacement with "that".
   */
  private static NodePattern whatThat() {
    return N.form("what").markAs("What").andOr(
        N.withHead("obj", N.withHead("acl:relcl", N.withHeadRelation("nsubj.*").pos("NN.*")
            .reportRangeTo("What", Hover)))
          .noDependents("acl:relcl")
          .andNot(N.directlyAfter(N.withHeadRelation("mark")).trace("misattached case"))
        .correct(NodeCorrector.replace("")),
        N.directlyAfter(N.form("all").reportRangeTo("What", Hover))
          .withDependent("acl:relcl")
          .andOptionally(N.noDependents("det:predet")
            .correct(NodeCorrector.replace(""))
          )).correct(NodeCorrector.replace("that"))
      .message("Avoid using 'what' as a relative pronoun in clauses that modify a noun or pronoun");
  }

  /**
   * "who" as subject of a clause on an inanimate common noun, reached from that noun by skipping
   * only commas and adjectival modifiers. Number-like nouns, people subjects nearby and labelled
   * nouns are excluded. The replacement is "that" for some/any/every/no-thing forms, before 's, or
   * under an expletive; "which" after a comma; otherwise either word.
   */
  private static NodePattern whoThat() {
    return N.form("who").markAs("Who").withHead(
      "nsubj",
      N.withHead("acl:relcl",
          N.pos("NN.*").markAs("HeadNoun")
          .reportRangeTo("Who", Hover)
          .and(Animacy.inanimate.pattern).andNot(Semantics.numberLike)
          .andNot(someAnyEveryNoThing.withDependent("acl"))
          .andNot(someAnyEveryNoAnimateSeparate)
          .noDependents("det", N.form("no"))
          .noDependents("nummod", N.directlyBeforeHead())
          .noDependents("nmod|conj", or(not(Animacy.inanimate.pattern), N.lemma("society")))
          .andNot(N.withHead(
              "obl|obj",
              clause.withDependent("nsubj", Animacy.humanLike.pattern)
            ).trace("people graduate from universities, who"))
          .andNot(ROOT.withDependent("nsubj", Animacy.humanLike.pattern)
            .trace("Jorge was a kind, who")
          )
          .noLabel(".*")
        )
        .andOr(
          or(
            someAnyEveryNoThing,
            markedNodeMatches("Who", N.directlyBefore(apostropheS)),
            N.withHead(N.withDependent("expl"))
          ).correct(NodeCorrector.replace(NodePointer.marked("Who"), "that")),
          phraseStartsWithComma.correct(NodeCorrector.replace(NodePointer.marked("Who"), "which")),
          N.correct(NodeCorrector.replace(NodePointer.marked("Who"), "that", "which"))
        )
        .noDependents("punct", or(HYPHEN_LIKE_NODE, parenthesis).directlyBefore("Who"))
    ).and(afterSkipping(
      or(comma, N.withHeadRelation("amod")),
      N.alreadyMarkedAs("HeadNoun")
    )).message("Avoid using 'who' with inanimate nouns and pronouns");
  }

  /**
   * Handles a preposition other than "of" before "that" that opens the clause. Example: "the house
   * in that we lived" becomes "the house in which we lived", or "the house that we lived in" when
   * the clause ends with its head "lived".
   */
  private static NodePattern thatWithPreposition() {
    return N.markAs("Prep").noForm("of").withHead(
      "case", N.form("that")
      .beforeHead()
      .markAs("That")
      .withHead(
        "obl", N.withHeadRelation("acl:relcl")
        .withPhraseStart(N.sameWordAs("Prep"))
        .noDependents("obl", N.pos("IN").afterHead())
        .markAs("RelCl")
        .reportRangeTo("Prep", Hover)
      )
    ).reportRangeTo("That").message("Use 'which' or move the preposition to the end of the relative clause")
      .and((node, match) -> {
        String preposition = node.form();
        Node that = match.getMarkedNode("That");
        Node relcl = match.getMarkedNode("RelCl");
        // the preposition can only be moved when the clause ends with its head
        if (relcl == relcl.phraseEnd()) {
          match = match.withCorrector(
            NodeCorrector.replace(node, "")
              .join(NodeCorrector.insertAfter(relcl, " " + preposition))
          );
        }
        // The "which" replacement is attached in every case, after the optional move of the
        // preposition.
        return match.withCorrector(NodeCorrector.replace(that, "which"));
      });
  }
}
