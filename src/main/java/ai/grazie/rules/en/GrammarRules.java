/*
 * Builds English grammar-check patterns over a dependency-parse tree, as static NodePattern
 * constants and factory methods. Each factory chains node conditions (form, lemma, part-of-speech
 * tag, head relation, dependents, neighbours) with or/andNot/andOr, and names nodes with markAs so
 * that later conditions and correction lambdas can fetch them through getMarkedNode. It then
 * attaches correctors and a message. Correction lambdas build replacement text from the marked
 * nodes, for example a be-form agreeing with the marked subject, and a lambda may add several
 * alternative correctors to one match. Shared fragments such as withWill, endsWithS and
 * removePluralInProperName are reused by several of the methods.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.closingParen;
import static ai.grazie.rules.common.CommonPatterns.colon;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.nerPerson;
import static ai.grazie.rules.common.CommonPatterns.openingParen;
import static ai.grazie.rules.common.CommonPatterns.personMentionEnd;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.quotedWord;
import static ai.grazie.rules.common.CommonPatterns.repeatedWord;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.common.CommonPatterns.threeWordRepetition;
import static ai.grazie.rules.common.CommonPatterns.twoWordRepetition;
import static ai.grazie.rules.common.CommonPatterns.upperCase;
import static ai.grazie.rules.common.TreeMigration.revise;
import static ai.grazie.rules.en.ClausalComplements.verb_NPToInf_Gerund;
import static ai.grazie.rules.en.ClausalComplements.withMisplacedTo;
import static ai.grazie.rules.en.EnglishParameters.suggestContractedForms;
import static ai.grazie.rules.en.EnglishParameters.suggestFullForms;
import static ai.grazie.rules.en.EnglishTreePatterns.addAuxVerbs;
import static ai.grazie.rules.en.EnglishTreePatterns.afterAposOrQuote;
import static ai.grazie.rules.en.EnglishTreePatterns.apostropheS;
import static ai.grazie.rules.en.EnglishTreePatterns.baseAux;
import static ai.grazie.rules.en.EnglishTreePatterns.beforeAposOrQuote;
import static ai.grazie.rules.en.EnglishTreePatterns.changeVerbLemma;
import static ai.grazie.rules.en.EnglishTreePatterns.dashes;
import static ai.grazie.rules.en.EnglishTreePatterns.ensureWordBefore;
import static ai.grazie.rules.en.EnglishTreePatterns.findFiniteVerb;
import static ai.grazie.rules.en.EnglishTreePatterns.imperativeVB;
import static ai.grazie.rules.en.EnglishTreePatterns.inShortCapitalizedSentence;
import static ai.grazie.rules.en.EnglishTreePatterns.letS;
import static ai.grazie.rules.en.EnglishTreePatterns.negation;
import static ai.grazie.rules.en.EnglishTreePatterns.onlyApos;
import static ai.grazie.rules.en.EnglishTreePatterns.quotations;
import static ai.grazie.rules.en.EnglishTreePatterns.sgRequiringDet;
import static ai.grazie.rules.en.EnglishTreePatterns.singleYearCD;
import static ai.grazie.rules.en.EnglishTreePatterns.someAnyEveryNoAnimate;
import static ai.grazie.rules.en.EnglishTreePatterns.someAnyEveryNoAnimateSeparate;
import static ai.grazie.rules.en.EnglishTreePatterns.someAnyEveryNoX;
import static ai.grazie.rules.en.EnglishTreePatterns.startsWithApostrophe;
import static ai.grazie.rules.en.EnglishTreePatterns.verbsMissingNounPosTags;
import static ai.grazie.rules.en.EnglishTreePatterns.withToMark;
import static ai.grazie.rules.en.EnglishTreePatterns.withoutSubject;
import static ai.grazie.rules.en.EnglishValences.adjunct;
import static ai.grazie.rules.en.EnglishValences.isArgument;
import static ai.grazie.rules.en.EnglishValences.mayHaveArgument;
import static ai.grazie.rules.en.Number.mistypedClauseNegation;
import static ai.grazie.rules.en.Number.one1;
import static ai.grazie.rules.en.Number.singular;
import static ai.grazie.rules.en.Number.verbNumber;
import static ai.grazie.rules.en.Number.withOneOfNummod;
import static ai.grazie.rules.en.Questions.question;
import static ai.grazie.rules.en.Questions.whPhrase;
import static ai.grazie.rules.en.Semantics.definitelyUncountableNoun;
import static ai.grazie.rules.en.Semantics.generalTruth;
import static ai.grazie.rules.en.Semantics.singleActionInThePast;
import static ai.grazie.rules.en.Semantics.timeUnits;
import static ai.grazie.rules.en.SemiModal.possiblyModalNeed;
import static ai.grazie.rules.en.StyleRules.beforeLike;
import static ai.grazie.rules.en.StyleRules.looksSeemsSounds;
import static ai.grazie.rules.en.SubjectVerbAgreement.subjectNumber;
import static ai.grazie.rules.en.TenseChanges.simpleToProgressive;
import static ai.grazie.rules.en.ToggleContraction.CONTRACTION_SUFFIXES;
import static ai.grazie.rules.tree.NodeCorrector.inflect;
import static ai.grazie.rules.tree.NodeCorrector.insertAfter;
import static ai.grazie.rules.tree.NodeCorrector.insertBefore;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.anchor;
import static ai.grazie.rules.tree.NodePointer.marked;
import static ai.grazie.rules.tree.NodePointer.neighbor;

/**
 * Holds no instance state: every field and method is static, and each method builds a fresh
 * pattern tree from the shared constants when it is called.
 */
public class GrammarRules {
  /**
   * Message texts shared by more than one pattern; a pattern built below may still override its
   * message with withMessage inside a correction lambda.
   */
  private static final String CONDITIONAL_ISSUES_MESSAGE = "Consider using the present tense in a conditional clause";
  private static final String AUXILIARY_VERB_MISSING = "Is the auxiliary verb missing?";
  private static final String WHAT_WHICH_CONFUSION = "Use 'which' to refer to an option from a limited list";
  private static final String LETS_MESSAGE = "Did you mean \"let’s\", as in \"let us\"?";
  private static final String FUTURE_IN_SUBORDINATE_MESSAGE = "In subordinate clauses, use present tense to refer to the future";
  private static final String DID_YOU_FORGET_THE_IT_SUBJECT = "Did you forget the 'it' subject?";
  private static final String HOW_WHAT_LOOK_LIKE_CONFUSION = "Use either 'look like what' or 'look how'";
  private static final String PHRASE_REPETITION_MSG = "Did you accidentally repeat a phrase?";

  /**
   * Matches a node with a 'will'-lemma auxiliary whose form does not end in 'd', so 'will' and
   * '’ll' qualify while 'would' and '’d' are left to the conditional patterns.
   */
  static final NodePattern withWill = N.withDependent("aux", N.lemma("will").noForm(".+d"));
  private static final String PAST_TENSE_SEQUENCE_MSG = "When the main verb has past tense, other verbs often also express a past viewpoint";
  /**
   * Walks the tokens from the node's phrase start towards its phrase end and rejects the phrase if
   * any of them is a comma, so only short, unbroken prepositional phrases count.
   */
  private static final NodePattern noCommasInside = custom(n -> n.phraseStart().nextUntil(n.phraseEnd()).noneMatch(comma::matches));
  private static final String FORGET_SUBJECT_MSG = "Did you forget the subject?";
  /**
   * Lemmas that can follow a person's name in names such as a disease or law; the PERSON label is
   * excluded so the head noun itself is not a name.
   */
  private static final NodePattern diseaseLaw = N.lemma("disease|law").noLabel("PERSON");
  /**
   * Prepositions and adverbs whose presence shows that 'born' is tied to a specific time or place.
   */
  private static final NodePattern bornWhere = N.form("before|after|in|at|near|next");

  /**
   * Matches present-tense 'is/are born' that carries a time or place phrase, and rewrites the
   * be-auxiliary to its past form agreeing with the passive subject.
   */
  static NodePattern isBorn() {
    // Accepts either an oblique with one of the bornWhere prepositions as its case marker, or an
    // adverbial 'far from' or bornWhere word.
    NodePattern withSpecificTimePlace = or(
      N.withDependent("obl", N.withDependent("case", bornWhere)),
      N.withDependent("advmod", or(N.inFormSequence(0, "far", "from"), bornWhere))
    );

    // The be-auxiliary must be tagged VBZ or VBP (present), and both it and the subject are marked
    // so the correction lambda can read them.
    return N.form("born")
      .withDependent("aux:pass", N.lemma("be").pos("VB[ZP]").markAs("Be"))
      .withDependent("nsubj:pass", N.markAs("Subj"))
      .and(withSpecificTimePlace)
      .noDependents("obl:tmod", N.beforeHead()) //"the building he is born in in"
      .includeIntoReport(ReportingKind.Hover)
      .and(custom((born, match) -> {
        // Uses the marked subject to choose a past be-form with matching number.
        String past = VerbInflectionNumber.from(born, match.getMarkedNode("Subj")).past(true).inflectBe();
        Node be = match.getMarkedNode("Be");

        // When the be-form is a clitic attached to the previous word, a space is prepended, so in
        // "he’s born in May" the node "’s" becomes " was", giving "he was born".
        String space = startsWithApostrophe.matches(be) ? " " : "";
        return match
          .withCorrector(NodeCorrector.replace(be, space + past))
          .withMessage("When talking about the past, use '" + past + " born'");
      }));
  }

  /**
   * Three alternatives: misspelt 'lets' used as 'let’s', a redundant extra token before 'us', and
   * a base form of 'let' whose singular subject calls for 'lets'.
   */
  static NodePattern letsConfusion() {
    // Start of a verb phrase: a base verb, or an adverb or determiner that hangs on a base verb or
    // sits right before a base-verb xcomp sibling.
    NodePattern vpStart = or(
      N.pos("VB"),
      N.pos("RB|DT").andOr(N.withHead(N.pos("VB")), N.withNextSibling(N.pos("VB").withHeadRelation("xcomp")))
    );
    // Keeps only imperative-like uses: no subject of any kind, no coordinating conjunction after
    // the head, and not part of a compound.
    NodePattern letUsContext = N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?").noDependents("cc", N.afterHead())
      .noHeadRelation("compound");

    // For the 'let us' branch, each replace adds a separate correction, one deleting the token
    // right after the anchor and one deleting 'us'. For the last branch, replaceNodes rewrites the
    // anchor and its next token as one span, offering 'lets' or 'let'.
    return or(
      //let's go
      N.form("lets").and(letUsContext).directlyBefore(vpStart)
                  .correct(replace("let’s"))
                  .message(LETS_MESSAGE),

      //let us go
      letS.withNeighbor(2, N.form("us")).withNeighbor(3, vpStart)
          .and(letUsContext)
          .correct(replace(neighbor(1), ""))
          .correct(replace(neighbor(2), ""))
          .message(LETS_MESSAGE),

      //lets run
      letS.reportEverythingTouched()
          .andNot(N.directlyAfter(PUNCT))
          .withDependent(
            "nsubj(:pass|:outer)?|csubj(:pass)?",
            custom(n -> subjectNumber(n, n.head()) == singular).andNot(personMentionEnd)
          )
          .correct(replaceNodes(anchor(), neighbor(1), "lets", "let"))
          .message("Did you mean third-person singular \"lets\"?")
    );
  }

  /**
   * Flags accidental repetition of one, two or three words, or a doubled 'to' around an adverb.
   * The closing concedingToOtherGrammarCheckers step is applied to every alternative.
   */
  static NodePattern repetition() {
    // Exceptions for a repeated 'as': the third token ahead is an adjectival modifier, or the
    // fourth token ahead is a verb or modal.
    NodePattern allowedAsX = or(
      N.withNeighbor(3, N.withHeadRelation("amod")), //an external as Internal fingerprint
      N.withNeighbor(4, N.pos("VB.*|MD"))
    );
    // Exception for an adjective repeated in an 'X as ... as' comparison, where the third token
    // ahead is 'as' attached as a mark before its head.
    NodePattern allowedXAs = N.pos("JJ.*").withNeighbor(3, N.form("as").beforeHead().withHeadRelation("mark"));
    // Skips code-like parameter lists: in "(String string," a lowercase word directly after the
    // same capitalised word, between a comma or parenthesis and a comma or closing parenthesis, is
    // not reported.
    NodePattern javaParameter = N.formCaseSensitive("[a-z]+")
                                 .directlyAfter(N.formCaseSensitive("[A-Z][a-z]*"))
                                 .directlyBefore(or(comma, closingParen))
                                 .withNeighbor(-2, or(comma, openingParen));
    // A 'that' mark directly before the subject of a relative clause that has its own object.
    NodePattern excessiveThat = N.form("that").withHeadRelation("mark")
                                 .directlyBefore(N.withHead("nsubj", N.withHeadRelation("acl:relcl").withDependent("obj")));
    // An oblique followed by a sibling oblique whose case marker precedes it and which is not an
    // adjunct; 'for' is excluded.
    NodePattern withArgument = N.withHeadRelation("obl")
                                .withNextSibling(N.withHeadRelation("obl").withDependent("case", N.beforeHead()).andNot(adjunct))
                                .noForm("for")
                                .trace("argument with non-adjunct");

    // Parse shapes showing that the first of two equal words is a stray copy. repeatedWord uses
    // them as its third criterion, after equal head relations and a determiner pair.
    NodePattern duplicateWord = or(
      //X in X
      N.withHeadRelation("dep|goeswith|punct"),
      N.directlyBeforeHead().withHeadRelation("compound|nmod:npmod"),
      N.directlyBefore(or(
        N.withHeadRelation("dep|aux.*"),
        N.directlyAfterHead().withHeadRelation("ccomp|xcomp|conj|parataxis|advcl"))
      ),
      excessiveThat,
      //redundant determiner, like his his
      N.pos("DT").withHeadRelation("case").directlyBefore(N.withHeadRelation("det")),
      //redundant preposition
      N.pos("IN").andOr(
        N.withHead("obl.*", not(withToMark))
         .directlyBefore(N.withHeadRelation("case"))
         .andNot(N.noDependents().withHead("obl", N.withHeadRelation("acl:relcl"))),
        N.withHeadRelation("nmod").directlyBefore(N.withHeadRelation("mark"))),
        withArgument,
      N.pos("VB").withHead("acl:relcl", N.withHeadRelation("nsubj"))
    );

    // Matches "to <adverb> to <verb>", such as "to really to go". The adverb must not also be
    // tagged as a verb or noun and must not be early, late, here or there. Both 'to' tokens are
    // marked so either can be deleted.
    NodePattern excessiveTo = N.form("to").markAs("To1")
                                        .directlyBefore(N.pos("RB").noPos("VB.*|NN.*").noForm("early|late|t?here")
                                                         .directlyBefore(N.form("to").markAs("To2").directlyBefore(N.pos("VB.*"))))
      .andNot(N.withNeighbor(1, N.form("just"))
               .and(afterSkipping(N.pos("PR.*"), N.pos("VB.*")))
               .trace("I had to just to avoid falling"))
      .andNot(N.withNeighbor(1, skipUp("advmod", N.withHead("obl|advcl", N.form("set(ting)?")).trace("set x to y to do smth"))));

    // A repeated word is reported when both copies share a head relation (ignoring case), both are
    // determiners, or the first fits duplicateWord. Numbers, adverbs, interjections, capitalised
    // middle words, quoted contexts and the listed relative-clause shapes are then excluded.
    return or(
      repeatedWord((n1, n2) -> n1.headRelation().equalsIgnoreCase(n2.headRelation()) ||
                               n1.headRelation().startsWith("det") && n2.headRelation().startsWith("det") ||
                               duplicateWord.matches(n1))
        .andNot(N.form("for").withPrevSibling(N.form("for").withHeadRelation("case")).withHead("case", N.withHead("obl", mayHaveArgument("for"))))
        .noPos("CD")
        .andNot(capitalizedMiddle)
        .noPos("RB|UH")
        .andNot(javaParameter)
        .andNot(N.directlyBefore(quotations))
        .andNot(N.withNeighbor(-2, quotations))
        .andNot(N.directlyBefore(N.sameWordAs(1)))
        .andNot(N.markAs("Second").directlyAfter(N.pos("WP").withDependent(".*:relcl", N.withDependent(".*", N.alreadyMarkedAs("Second")))))
        .andNot(N.form("that").withNextSibling(N.pos("NNP?").withHeadRelation("nsubj.*").noDependents("det|nmod:poss")).trace("say that that X is nice"))
        .andNot(N.markAs("Second").withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|clausal_comp|root")
                 .withDependent("nsubj", N.withDependent("acl:relcl", N.directlyBefore("Second")))
                 .noPos("VB").trace("all that ends ends well"))
        .message("Did you accidentally repeat '$_'?"),

      twoWordRepetition().noPos("CC").andNot(N.directlyBefore(N.pos("CC")))
        .noPos("CD")
        .andNot(N.form("as").and(allowedAsX)).andNot(allowedXAs)
        .andNot(N.withNeighbor(2, N.withDependent("case")))
        .andNot(N.inFormSequence(0, "an?", ".*", "an?").directlyAfter(N.lemma("call")))
        .andNot(N.directlyAfter(N.form("if|when")))
        .andNot(N.directlyBefore(N.pos("VB.?")).andOr(
          N.withNeighbor(-2, N.form("every|any|no")),
          N.directlyAfter(N.form("(every|any|no).*"))))
        .andNot(upperCase.directlyBefore(upperCase))
        .message(PHRASE_REPETITION_MSG),

      threeWordRepetition(N.inFormSequence(0, "a|the", "results?", "of").trace("the result of"))
        .message(PHRASE_REPETITION_MSG),

      //to to go
      excessiveTo.correct(replace(marked("To1"), ""))
                 .correct(replace(marked("To2"), ""))
                 .message("Did you accidentally repeat 'to'?")

    ).and((node, match) -> match.concedingToOtherGrammarCheckers());
  }

  /**
   * Three alternatives, each reporting a clause with no subject. The final condition drops a match
   * when any dependent before the head sits next to an apostrophe or quote.
   */
  static NodePattern missingSubject() {
    // Verbs such as looks/seems/sounds with neither subject nor expletive, unless they come before
    // 'like'.
    return or(
      looksSeemsSounds
        .noDependents("nsubj.*|expl").andNot(beforeLike)
        .message(DID_YOU_FORGET_THE_IT_SUBJECT),

      N.pos("JJ.*").withDependent("cop", N.beforeHead().noDependents()
                                   .withPrevSibling(
                                     N.withHeadRelation("obl|nsubj")
                                       .withDependent("case", N.beforeHead().noForm("as|after").markAs("Prep"))
                                       .noDependents("acl(:relcl)?|appos")
                                       .noDependents("compound", or(N.before("Prep"),
                                                                    N.withNextSibling(N.withHeadRelation("amod"))))
                                       .andNot(whPhrase)
                                       .and(noCommasInside)
                                       .markAs("Obl"))
                                   .andOr(
                                     N.form("is|was")
                                       .includeIntoReport()
                                       .and(ensureWordBefore("it"))
                                       .message(DID_YOU_FORGET_THE_IT_SUBJECT),

                                     N.form("are|were")
                                       .includeIntoReport()
                                       .and(ensureWordBefore("they"))
                                       .message(FORGET_SUBJECT_MSG)
                                   ))
        .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl", not(N.alreadyMarkedAs("Obl"))
                                          .andNot(N.afterHead().withHeadRelation("csubj")))
        .trace("missing cop subject after obl"),

      withoutSubject.withDependent(
        "aux",
        N.inFormSequence(1, "and|but", "['’`‘](ll|ve|d)").noSpaceBefore()
         .correct(insertBefore(" I"))
         .correct(insertBefore(" we"))
         .message(FORGET_SUBJECT_MSG)
      )
    ).noDependents(".*", N.beforeHead().andOr(beforeAposOrQuote, afterAposOrQuote));
  }

  /**
   * Finds transitive verbs left without an object. Candidates are clause heads that are not nouns,
   * or xcomp heads. Many parse shapes where an object was merely misattached (as oblique,
   * subclause, predicate, compound, quoted text, earlier wh-word) are excluded. Finally
   * EnglishValences.needsObject must hold. Corrections offer inserting " it", a passive form,
   * 'improve' for 'enhance', or removing a stranded preposition.
   */
  static NodePattern missingObject() {

    // Contexts where an inserted passive auxiliary must be the bare form 'be': after a base-form
    // auxiliary or after an infinitive 'to'.
    NodePattern needsBaseFormBe = or(
      N.withDependent("aux", baseAux),
      withToMark
    );

    // Passive suggestion for verbs whose form has at least six characters and no existing copula
    // or auxiliary. The subject is marked, possibly one xcomp level up, for agreement.
    NodePattern suggestPassive = N.form(".{6,}")
      .and(possiblySkipUp("xcomp", N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.markAs("Subj"))))
      .noDependents("cop|aux|aux:pass")
      .noDependents("xcomp", withToMark)
      .and((node, match) -> {
        // Chooses "be" in infinitive or base-aux contexts; otherwise the be-form agrees with the
        // marked subject in the verb's own tense.
        String be = needsBaseFormBe.matches(node) ? "be" :
                    VerbInflectionNumber.from(node, match.getMarkedNode("Subj")).sameTense(node).inflectBe();
        // One joined correction: insert the be-form before the verb and re-inflect the verb to
        // past participle, so "to install" becomes "to be installed".
        return match
          .withCorrector(NodeCorrector.insertBefore(node, be + " ").join(NodeCorrector.inflect(node, "VB.*", "VBN")));
      });

    NodePattern toIntransitive = N.lemma("enhance").correct(changeVerbLemma("improve"));
    // An oblique that is probably the real object: it has no case marker, or its case marker
    // follows the head, or follows the head's compound.
    NodePattern objMisparsedAsObl = N.withHeadRelation("obl").andOr(
      N.noDependents("case"),
      N.withDependent("case", N.afterHead()),
      N.withDependent("compound", N.markAs("Compound")).withDependent("case", N.after("Compound"))
    );
    NodePattern couldBeObj = N.potentialPos("VBG|NN.*");
    // A subclause with no pre-head dependents other than adverbs, headed by a possible noun or
    // gerund, or by a possible adjective or participle right before one.
    NodePattern objMisparsedAsSubclause = N.noDependents(N.beforeHead().noHeadRelation("advmod")).andOr(
      couldBeObj,
      N.potentialPos("JJ|VBN").directlyBefore(couldBeObj));
    // A root whose subject directly precedes it and could be a verb, so the verb itself was taken
    // as subject.
    NodePattern objMisparsedAsPredicate = ROOT.withDependent("nsubj", N.directlyBeforeHead().potentialPos("VB.*"));
    // A sentence-initial base-form root whose parataxis has a subject phrase starting right after
    // that verb, so the object was parsed as the subject of a new clause.
    NodePattern objMisparsedAsSubjOfSubordinateParataxis = ROOT.and(firstWord).pos("VB").markAs("Verb").withDependent(
      "parataxis",
      N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.withPhraseStart(N.directlyAfter("Verb")))
    );
    NodePattern misparsedCcomp = whPhrase.withDependent("acl:relcl");
    NodePattern whObject = whPhrase.withHeadRelation("obj");
    // True when any node reached through back() is a wh-word attached as an object, as in a
    // fronted question object.
    NodePattern longDistanceObject = custom(n -> n.back().anyMatch(whObject::matches));

    // Fixed technical phrases and short imperative commands in which the verb legitimately stands
    // without an object.
    NodePattern itTerm = or(
      N.inFormSequence(0, "rename", "refactoring"),
      N.inFormSequence(0, "replace", "in", "path|files"),
      N.inFormSequence(0, "replace", "if", "with"),
      N.inFormSequence(1, "structural", "replace"),
      imperativeVB.and(firstWord).withOnlyDependents(N.withHeadRelation("advmod")),
      N.withDependent("acl", N.inFormSequence(0, "using", "enum"))
    );

    // An oblique noun with a determiner placed before the verb, the shape of a relative clause
    // whose object gap was misparsed.
    NodePattern misparsedRelcl = N.withDependent("obl", N.beforeHead().pos("NN.*").withDependent("det"));

    NodePattern objInQuotes = or(
      N.withDependent("advmod|xcomp|ccomp", insideQuotes.afterHead()),
      N.withHeadRelation("ccomp").noDependents(N.afterHead()).withNextSibling(insideQuotes.afterHead())
    );

    // A one- or two-letter token ending in 'o' other than 'to', attached to a base verb, likely a
    // mistyped 'to'.
    NodePattern toTypo = N.form("[^t]?o").withHead(N.pos("VB"));
    // A 'that' mark after the verb, whose clause supplies the object later in the sentence.
    NodePattern objListedLater = N.withDependent("mark", N.form("that").afterHead());

    // possiblyConj lets a conjoined verb take its first conjunct's role. Conditions narrow from
    // parse shape, to misparse exclusions, to the valence check, and only then to corrections. The
    // optional steps must stay after needsObject so that no correction is built for verbs rejected
    // earlier.
    return possiblyConj(or(
      N.withHeadRelation("ccomp|parataxis"),
      ROOT.noPos("NN.*").noPotentialPos("JJ|VBN"),
      N.withHead("xcomp", N.noPos("JJ.*|VBG").noHeadRelation("acl"))
    ))
      .noDependents("nsubj:pass|aux:pass|cop|conj|i?obj|flat|goeswith|list")
      .noDependents("obl", or(objMisparsedAsObl, misparsedCcomp))
      .noDependents("obl:npmod", N.noDependents("case")).trace("obj misparsed as obl:npmod")
      .noDependents("xcomp|ccomp|advcl", or(objMisparsedAsSubclause, N.withDependent(
        "mark",
        firstChildPhrase.and(quotedWord)
      )))
      .noDependents("advcl", withToMark.trace("to advcl"))
      .noDependents("xcomp", N.pos("VBG"))
      .noDependents("advmod", or(N.afterHead().form("more|less"), whPhrase))
      .withDependent(".*", not(PUNCT))
      .andNot(objMisparsedAsPredicate)
      .andNot(objMisparsedAsSubjOfSubordinateParataxis)
      .noPos("VBN")
      .andNot(N.pos("VBG").noDependents("cop|aux|aux:pass"))
      .andNot(N.withPrevSibling(whPhrase.withHeadRelation("i?obj")))
      .noHeadRelation("conj")

      //"how much/many do they cost"
      .andNot(N.withHeadRelation("xcomp").potentialPos("JJ.*"))
      .noDependents("nsubj", whPhrase.pos("NNS?"))
      .andNot(N.withPrevSibling(N.withHead("nsubj", N.withDependent("i?obj", whPhrase.pos("NNS?")))))
      .withOnlyDependents(N.anyPos())

      .andNot(N.inPhrase(or(N.withHeadRelation("acl:relcl|advcl"), question)))
      .andNot(N.directlyBefore(or(colon, N.form("all"), capitalizedMiddle, toTypo)))
      .andNot(withToMark.pos("VB").withHeadRelation("ccomp"))
      .andNot(lastToken)

      .andNot(possiblyModalNeed)
      .and(EnglishValences::needsObject)

      .andNot(verbsMissingNounPosTags.andOr(firstWord.withDependent("nmod"), N.withDependent("amod")))
      .andNot(itTerm.trace("itTerm"))
      .andNot(objInQuotes)
      .noDependents("compound", N.trace("obj misparsed as compound"))
      .andNot(longDistanceObject)
      .andNot(misparsedRelcl)
      .andNot(capitalizedMiddle)
      .andNot(N.directlyAfter(N.noPos()))
      .andNot(objListedLater)
      .andNot(
        verb_NPToInf_Gerund.withDependent("xcomp", withMisplacedTo))

      .includeIntoReport()

      .andOptionally(toIntransitive)
      .andOptionally(suggestPassive)
      .andOr(N.withDependent("xcomp", withToMark), N.correct(insertAfter(" it")))
      .andOptionally(N.markAs("Verb").directlyBefore(N.withHead("case", N.pos("NN.*").noPos("RB.*").withHead("obl", N.alreadyMarkedAs("Verb"))).correct(replace("")).includeIntoReport()))

      .and((node, match) -> match.concedingToOtherGrammarCheckers())
      .message("The verb '$_' usually needs an object");
  }

  /**
   * Public entry for clause negation; currently the only check is a missing auxiliary before
   * 'not'.
   */
  static NodePattern clauseNegation() {
    return missingNegationAux();
  }

  private static NodePattern missingNegationAux() {
    // Both 'not' and the verb are reported; be-verbs are excluded because 'is not' needs no
    // auxiliary.
    return N.form("not").includeIntoReport().withHead(
      "advmod",
      N.pos("VB[ZDN]?").includeIntoReport().markAs("Verb").noLemma("be") //I not think/thought/buy/am buying/bought/live in Spain/work/worked/change/changed (map?) it/like it
                     .noDependents("cop|aux|aux:pass", N)
                     .andOr(
                       ROOT.withDependent("nsubj.*", N.markAs("Subj")),
                       N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
                         .withHead("parataxis|acl", possiblySkipUp("obj", ROOT.potentialPos("NN")
                                                                          .noDependents("nsubj.*|cop|det")
                                                                          .andNot(someAnyEveryNoX)
                                                                          .markAs("Subj")))
                     )
      .andNot(N.form("found").directlyAfter(N.form("not").directlyAfter(N.markAs("Something"))) //you not found anything
                .noDependents("nsubj", not(N.alreadyMarkedAs("Something")))
                .noDependents(".*", N.afterHead().andNot(PUNCT)))
      .noMatchUntil("Subj", PUNCT).andOptionally(N.pos("VB").includeIntoReport()))
      .andNot(inShortCapitalizedSentence)
      .andNot(N.directlyBefore(N.form("to")).directlyAfter(N.form("to"))) //6.2 go not 6.3 (numbers)
      .andNot(N.directlyBefore(N.form("only"))) //not yet only
      .andNot(mistypedClauseNegation)
      .between("Subj", "Verb")
      .message(AUXILIARY_VERB_MISSING)
      .directlyAfter(N.includeIntoReport())
      .and((not, match) -> {
        // The marked nodes are set by the pattern above: Verb by the head condition and Subj by
        // one of its two branches.
        Node verb = match.getMarkedNode("Verb");
        Node subj = match.getMarkedNode("Subj");

        String doForm = VerbInflectionNumber.inflectDo(verb, subj);
        String haveForm = VerbInflectionNumber.inflectHave(verb, subj);
        String beFormPresent = VerbInflectionNumber.from(verb, subj).past(false).inflectBe();
        String beFormPast = VerbInflectionNumber.from(verb, subj).past(true).inflectBe();
        // The two flags come from user parameters and are not exclusive; when both hold, full and
        // contracted corrections are both added.
        boolean contracted = suggestContractedForms.matches(subj);
        boolean full = suggestFullForms.matches(subj);

        // Shared corrector that turns the verb into its base form, reused in both the full and
        // contracted do-insertion.
        NodeCorrector toBase = NodeCorrector.inflect(verb, "VB.*", "VB");
        // For a verb token that also carries an adjective tag, a present be-form is offered,
        // inserted before 'not' or merged into '...n’t'.
        if (verb.hasPos("JJ")) {
          if (full) {
            match = match.withCorrector(NodeCorrector.insertBefore(not, beFormPresent + " "));
          }
          if (contracted) {
            match = match.withCorrector(NodeCorrector.replace(not, beFormPresent + "n’t"));
          }
        }

        // A past participle without an object, or with a passive subject, reads as passive or
        // perfect. So present be, past be, and 'have ... been' variants are offered.
        if (verb.hasPos("VBN") && (!verb.hasDependent("obj") || subj.hasHeadRelation("nsubj:pass"))) {
          if (full) {
            match = match
              .withCorrector(NodeCorrector.insertBefore(not, beFormPresent + " "))
              .withCorrector(NodeCorrector.insertBefore(not, beFormPast + " "))
              .withCorrector(NodeCorrector.insertBefore(not, haveForm + " ").join(NodeCorrector.insertAfter(not, " been")));
          }
          if (contracted) {
            // A single replace with three texts gives the contracted alternatives: present be,
            // past be, and have-form plus "been".
            match = match.withCorrector(NodeCorrector.replace(not, beFormPresent + "n’t", beFormPast + "n’t", haveForm + "n’t been"));
          }
        }

        // Head may be null for a root verb; the checks below treat null as not-an-object.
        Node head = verb.head();

        //I throw not (/can't/couldn't/didn't/don't/doesn't) throw
        if (full &&
            !subj.hasHeadRelation("nsubj:pass") &&
            (head == null || !head.hasHeadRelation("obj"))) {

          // Inserting the do-form before 'not' and re-inflecting the verb go in one joined
          // correction, so "likes" becomes "like" in the same edit.
          match = match
            .withCorrector(NodeCorrector.insertBefore(not, doForm + " ").join(toBase));

          if (verb.hasPos("VBN")) { // I have not public big deal
            match = match.withCorrector(NodeCorrector.insertBefore(not, haveForm + " "));
          }
        }

        if (contracted &&
            !subj.hasHeadRelation("nsubj:pass") &&
            (head == null || !head.hasHeadRelation("obj"))) {

          // The contraction replaces 'not' itself, so the result is '<do>n’t like' and never
          // leaves a second 'not'.
          match = match
            .withCorrector(NodeCorrector.replace(not, doForm + "n’t").join(toBase)); //can't != can't not

          if (verb.hasPos("VBN")) {
            match = match.withCorrector(NodeCorrector.replace(not, haveForm + "n’t"));
          }
        }

        // The match always returns, carrying every alternative built above; with neither flag set
        // it may carry no corrector.
        return match;
      });
  }

  /**
   * Any form of at least two characters ending in 's'.
   */
  static final NodePattern endsWithS = N.form(".+s");

  /**
   * Strips the final character and asks the tree's tagger whether the rest is a proper noun. If
   * not, null is returned and no correction is made. Otherwise the form is replaced and "’s" is
   * appended, so "Valentines" becomes "Valentine" followed by "’s".
   */
  static final NodePattern removePluralInProperName = NodePattern.custom((node, match) -> {
    String sgName = node.form().substring(0, node.form().length() - 1);
    if (!node.tree().treeSupport().tagToken(sgName).hasPos("NNP")) {
      return null;
    }

    return match.withCorrector(
      NodeCorrector.replace(node, sgName)
                   .join(NodeCorrector.insertAfter(node, "’s"))
    );
  });

  /**
   * Three alternatives: an apostrophe split from its noun by tokenisation or spacing, a missing
   * possessive apostrophe in a compound, and "’s" after a regular plural where a bare apostrophe
   * is needed.
   */
  static NodePattern possessiveIssues() {
    NodePattern noTrailingWs = N.noSpaceAfter();
    NodePattern anyApostrophe = onlyApos;
    // Relative corrector appending "’s" after whichever node the pattern anchors on.
    NodeCorrector.Relative insertApostropheS = NodeCorrector.insertAfter(NodePointer.anchor(), "’s");

    // Always offers "’s"; for forms ending in 's' it also offers a bare apostrophe, so "James"
    // gets "James’" and "James’s".
    NodePattern fixSingularPossessor = N.andOptionally(endsWithS.correct(insertAfter("’")))
                                        .correct(insertApostropheS);

    // Turns the plural into a singular noun and appends "’s", so "teachers guide" becomes
    // "teacher’s guide".
    NodeCorrector.Relative pluralToSingularPossessor = inflect("NN").join(insertApostropheS);

    // Compounds such as "Valentine day" or "St Patrick day". A form ending in 's' goes through
    // removePluralInProperName; other forms get "’s" appended.
    NodePattern saintAsCompound = or(
      N.label("EVENT").formCaseSensitive("Valentines?").withHeadRelation("compound"),
      N.withHeadRelation("compound|flat")
       .directlyAfter(N.formCaseSensitive("St\\.?|Saint").withHeadRelation("compound"))
       .directlyBefore(N.form("day|cathedral|church"))
       .andNot(endsWithS.pos("NNP"))
    ).andOr(endsWithS.and(removePluralInProperName), N.correct(insertApostropheS));

    // A capitalised name used as a compound modifier. It gets an apostrophe when it is a saint
    // name, a person name before an uncountable noun or 'idea', or a name before 'disease' or
    // 'law'.
    NodePattern personalNameAsCompound =
      capitalized.andOr(
        N.directlyBeforeHead().noDependents(".*", N.afterHead()),
        N.withDependent("flat", N.directlyAfterHead()),
        N.withHeadRelation("flat").directlyAfterHead()
      )
      .andOr(
        saintAsCompound,

        nerPerson.pos("NNP")
          .noPotentialPos("JJ|NNS")
          .withHead("compound", or(definitelyUncountableNoun, N.form("idea"))
            .noDependents("nmod:poss", N.withDependent("case"))
            .andNot(capitalized)
          )
          .and(fixSingularPossessor),

        or(
          N.directlyBeforeHead().withHead("compound|nmod(:poss)?", diseaseLaw.noHeadRelation("compound")),
          N.withDependent("flat", diseaseLaw.directlyAfterHead())
        )
          .noDependents("compound")
          .andOr(
            endsWithS.and(removePluralInProperName),
            N.pos("NNP")
              .andOr(
                N.noPotentialPos("JJ"),
                N.formCaseSensitive("Graham") //it can be name or JJ
              )
              .noForm("labou?r")
              .andNot(endsWithS).correct(insertApostropheS)
          )
      ).trace("personalNameAsCompound");

    // 'master', 'bachelor' or 'associate' before degree-like nouns. A plural form is singularised,
    // as in "masters degree" to "master’s degree"; a singular one just gains "’s".
    NodePattern academicDegreeAsCompound = N
      .lemma("master|bachelor|associate")
      .andOr(
      endsWithS.andOr(N.withDependent("det", N.form("an?")), possiblyConj(N.withHead("compound", N.lemma("degree|qualification|diploma|certificate|program(me)?")))).correct(pluralToSingularPossessor),
      N.pos("NNP?|JJ").and(possiblyConj(N.withHead("compound", N.lemma("degree|qualification|diploma|certificate|program(me)?")))).correct(insertApostropheS)
    );

    // Role nouns such as teacher or student before 'guide' or 'block'. Singular forms get "’s"
    // (plus "’" if ending in s), and plural forms are singularised first.
    NodePattern humanLikeNounAsCompound = or(
      academicDegreeAsCompound,
      N.lemma("artist|doctor|musician|reader|hitchhiker|(di)?rector|president|driver|producer|extremist|refugee|farmer|soldier|student|teacher|admin(istrator)?|professor|developer|engineer|programmer|linguist|investor|pala?eontologist|" +
              "politician|electrician|consultant|writer|painter|blogger|essayist|novelist|portraitist|landscapist|scholar|golfer|worker|researcher|careerist|" +
              "governor|counsel|warden|principal|harbormaster|conductor|officer|captain|superintendent|senior|official|philosopher|logician|scientist|architect|dean|mayor|specialist|analyst|notary|registrar|" +
              "clerk|minister|advisor|(police|fire|post|chair|fore)(wo)?man|lecturer|representative|librarian|commandor|CEO|manager|deputy|executive|agent|ambassador|attorney|speaker|volunteer|nurse|midwife|" +
              "secretary|master|bachelor|associate|beginner|amateur|woman|girl(friend)?|dudette|lady|princess|queen|man|boy(friend)?|dude|guy|(lord|prince)(ling)?|king|c[sz]ar|tzar"
      )
        .directlyBeforeHead()
        .withHead("compound", N.lemma("guide|block"))
        .andOr(
          N.noForm("admin(istrator)?|developer").pos("NNP?").and(fixSingularPossessor),
          N.pos("NNS").correct(pluralToSingularPossessor))
    ).trace("humanLikeNounAsCompound");

    // Indefinite pronouns written with a bare 's'. The regex moves the final 's' behind an
    // apostrophe, so "somebodys" becomes "somebody’s" and "elses" becomes "else’s".
    NodePattern pronounAsCompound = or(
      N.form("(some|every|any|no)(thing|body|one)s").and(skipConjUp(N.beforeHead().withHead("nmod:poss", N.pos("NN.*")))),
      N.form("elses").directlyAfter(or(someAnyEveryNoAnimate, someAnyEveryNoAnimateSeparate)).directlyBefore(N.pos("NN.*")),
      N.form("ones").withHeadRelation("nmod:poss|compound")
    ).correct(NodeCorrector.regexReplace("(.+)s", "$1’s"))
     .trace("pronounAsCompound");

    // The apostrophe must have a space after and none before, and directly follow a noun. The
    // first sub-branch fires only when that noun precedes its head, does not end in 's', and no
    // earlier glued apostrophe appears.
    return or(
      anyApostrophe.spaceAfter().noSpaceBefore().includeIntoReport()
                   .directlyAfter(N.pos("NN.*").includeIntoReport())
                   .andOr(
                     N.directlyAfter(N.beforeHead().andNot(endsWithS))
                      .andNot(custom(apos -> apos.back().skip(1).anyMatch(n -> anyApostrophe.matches(n) && noTrailingWs.matches(n))))
                      .andNot(N.directlyBefore(N.form(CONTRACTION_SUFFIXES).withHeadRelation("cop|aux|aux:pass")))
                      .noLabel(".*")
                      .andNot(N.directlyAfter(capitalized).directlyBefore(capitalized))
                      .andNot(N.directlyBefore(N.noPos()))
                      .andNot(revise("is the apostrophe tokenization fixed?", N.after(N.form(".+['’`‘].+"))))
                      .andOr(
                        N.directlyBefore(N.form("s")).and((node, match) -> {
                          // The anchor is the apostrophe; dropping its last character and
                          // appending "’s" turns "'" into "’s". replaceNodes then replaces the
                          // apostrophe and the following 's' together, so "dog' s" becomes
                          // "dog’s".
                          String nodeForm = node.form();
                          String replacement = nodeForm.substring(0, nodeForm.length() - 1) + "’s";
                          return match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), replacement)).withMessage("An extra space before 's'?");
                        }),
                        N.message("Unmatched apostrophe?").correct(NodeCorrector.replace("", "’s"))
                      ),

                     //one block's
                     N.directlyAfter(N.pos("NNS")
                                      .withHeadRelation("nmod:poss")
                                      .andOr(
                                        N.withDependent("det", sgRequiringDet),
                                        N.withDependent("nummod", one1.andNot(N.directlyBefore(HYPHEN_LIKE_NODE)))
                                          .andNot(withOneOfNummod)
                                      ))
                       .and((apos, match) -> {
                         // The noun just before the apostrophe, such as "blocks" in "one blocks'
                         // …". If it has no regular singular, null is returned and no correction
                         // is made; otherwise noun and apostrophe become "block’s".
                         Node noun = apos.neighbor(-1);
                         String singular = PluralsInCompounds.toRegularSingular(noun);
                         return singular == null ? null : match
                           .withMessage("Did you mean a single '" + singular + "'?")
                           .withCorrector(NodeCorrector.replaceNodes(noun, apos, singular + "’s"));
                       })
                   ),

      //missing apostrophe
      or(personalNameAsCompound, humanLikeNounAsCompound, pronounAsCompound)
        .noDependents("case", N.afterHead()) //pursuit of happiness
        .andNot(N.directlyBefore(apostropheS))
        .message("Missing a possessive apostrophe?"),

      //'s after a plural noun instead of a bare apostrophe
      apostropheS
        .directlyAfter(
          noTrailingWs.pos("NNS")
                     .and(endsWithS)
                     .noPos("NNP?")
                     .andNot(nerPerson)
        )
        .message("Plural possessive is formed with an apostrophe only")
        .directlyAfter(N.correct(inflect("NNS", "NN")))
        .correct(replace("’"))
    );
  }

  /**
   * "since 2010 to 2015": a closed span between two single years, so 'since' is replaced by
   * 'from'. Both ends must be single-year numbers.
   */
  static NodePattern sinceCDtoCD() {
    return singleYearCD.withDependent("case", N.form("since").correct(replace("from")))
        .directlyBefore(N.form("to|till")
                         .directlyBefore(singleYearCD))
      .message("Use 'from' because the time period is finished");
  }

  /**
   * An 'if' clause whose verb takes a 'will' auxiliary. Four alternatives pick the advice: the
   * root verb, advcl of 'what', a would/would-have consequent giving Past Simple or Past Perfect
   * advice, or any other advcl.
   */
  static NodePattern conditional() {
    // Polite formulas where 'will/would' after 'if' is idiomatic and must not be flagged.
    NodePattern polite = or(
        N.inFormSequence(2, "be", "so", "kind"), //Be so kind as
        N.lemma("prefer").withDependent("nsubj", N.form("you")),
        N.withDependent("advmod", N.form("rather")));

    // Exclusions: 'as if', 'if only', an 'if' that ends the text before a colon, and coordinated
    // wh-clauses. Reporting verbs such as 'tell' or 'ask' are also excluded, where 'if' means
    // 'whether'.
    return N.form("if")
      .andNot(N.directlyAfter(N.form("as")))
      .andNot(N.directlyBefore(N.form("only")))
      .andNot(N.directlyBefore(colon.and(lastToken)).trace("if-clauses listed in the next sentences"))
      .andNot(WordConfusion.ifInWhCoordination)
      .withHead("mark", N.anyPos().noForm("like").withDependent("aux", N.lemma("will").andNot(N.inFormSequence(0, "would", "otherwise", "be")))
           .andOr(
             ROOT.message(CONDITIONAL_ISSUES_MESSAGE).and(TenseChanges::willToPresent),
             N.withHead("advcl",
                        ROOT.form("what"))
              .message("Consider using the present tense for likely conditions or past simple tense for hypotheticals")
              .and(TenseChanges::willToPresent).and(TenseChanges::nonPastToPast),
             N.withHead("advcl", N.noForm("like|appreciate")
                                  .noDependents("aux", N.form(".+ll").lemma("will"))
                                  .and(possiblySkipDown("ccomp",
                                                  N.withDependent("aux", N.form(".+d").lemma("will"))
                                                   .andOr(
                                                     N.noDependents("aux", N.form("have")).message("Consider using Past Simple in a hypothetical condition"),
                                                     N.withDependent("aux", N.form("have")).message("Consider using Past Perfect in an expired condition")
                                                   )))
             ).and(TenseChanges::nonPastToPast),
             N.withHeadRelation("advcl")
              .andNot(
                N.inFormSequence(3, "you", "would", "n[o'’`‘]t", ".*").withHead("advcl", imperativeVB))
              .message(CONDITIONAL_ISSUES_MESSAGE)
              .and(TenseChanges::willToPresent)
           )
      .andNot(N.withHead(or(N.lemma("tell|say|see|wonder|ask|know|decide|determine|warn|notify|report|highlight"), N.form("idk|dunno"), N.pos("JJ").directlyBefore(N.form("if")).noDependents("aux.*"))))  //determine if
      .andNot(N.afterHead().withHead("advcl", imperativeVB)) //"me if interesting"
      .andNot(isArgument.trace("isArgument"))
      .andNot(polite)
      .andNot(N.withDependent("nsubj.*", N.form("you")).withHead(N.withDependent("aux"))));
  }

  /**
   * "what of the boxes is" becomes "which". The finite verb above must be singular, so a single
   * choice from a plural set is meant.
   */
  static NodePattern whatOfConfusion() {
    return N.form("what")
      .correct(replace("which"))
      .withDependent("nmod", N.pos("NNS|PRP_O3P").withDependent("case", N.form("of")))
      .withHead("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound",
                custom(n -> verbNumber(findFiniteVerb(n)) == singular))
      .message(WHAT_WHICH_CONFUSION);
  }

  /**
   * "how it looks like": 'how' is marked (possibly through an xcomp) and gets a 'what'
   * replacement, while 'like' gets a deletion. These match the message's two options, 'what it
   * looks like' and 'how it looks'.
   */
  static NodePattern howWhatLookLikeConfusion() {

    return N.lemma("look")
      .and(skipUp("xcomp", or(
        N.withDependent("mark|advmod|obl", N.form("how").markAs("How")),
        N.withHead("advcl:relcl", N.form("how").markAs("How"))
        )))
      .and(markedNodeMatches("How", N.includeIntoReport().correct(replace("what"))))
      .withDependent("obl", N.form("like").includeIntoReport().correct(replace("")))
      .message(HOW_WHAT_LOOK_LIKE_CONFUSION);
  }

  /**
   * Two checks: future 'will' in a temporal subordinate clause (offered the present), and 'while'
   * with a simple past activity verb (offered the past progressive).
   */
  static NodePattern temporalClauses() {
    //Use the present tense not future to refer to the future in subordinate (bracketed) clauses

    NodePattern futureToPresent = or(
      or(
        N.form("when|until|before|after|once"),
        N.inFormSequence(2, "as", "soon", "as")) //before I will
        .markAs("Conj")
        .withHead(
          "mark|advmod",
          withWill.withHead("advcl", or(
            skipUp("advmod", withWill.noDependents("obl", timeUnits.afterHead().before("Conj"))),
            ROOT.pos("VB").noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
          )).and(TenseChanges::willToPresent)
        ),
      or(timeUnits.withDependent("det", N.form("the")), N.inFormSequence(2, "by", "the", "time")) //I will read it by the time I will buy it = when I buy it
        .withHead("obl.*", withWill)
        .withDependent("acl:relcl", withWill.and(TenseChanges::willToPresent))
    ).message(FUTURE_IN_SUBORDINATE_MESSAGE);

    //I worked, it was a fun day (I was working)
    //I worked on / stored the report (already in progress)/I was traveling (already in progress): in summary I wasn't wearing (already) the dress today (= someone is wearing)
    NodePattern whileWithProgressive =
      N.pos("VBD").lemma("go|walk|drive|sleep|live|work|store|expand|run|study|practice|research|prepare|clean|pack|paint|play|fix|repair|install|download|upload|keep|save|watch|avoid|recommend|learn|store|sit|stand|lie|lean|hunch|kneel|crouch")
                .noDependents("cop|aux|aux:pass")
                .withDependent("mark", N.form("while")
                                 .andNot(N.directlyAfter(comma)).includeIntoReport(ReportingKind.Hover))
                .afterHead()
                .withHead("advcl",
                          N.noDependents("cop|aux|aux:pass")
                           .andOr(singleActionInThePast,
                                  N.pos("VBD").withDependent("advmod|compound:prt", N.pos("RB").directlyAfterHead())))
                .and((node, match) -> simpleToProgressive(node, match))
                .message("Use Past Progressive with 'while' to denote an ongoing action in the past");

    return or(futureToPresent, whileWithProgressive);
  }

  //Anyone who will obtain a ticket, they'll be able to become a passenger!
  static NodePattern universalRelativeClause() {
    // A 'will' relative clause modifying any-/every- pronouns or nouns with any/every. The noun
    // must belong to a 'will' clause or a present copular adjective, and the clause's relative
    // pronoun must not be 'what'.
    return withWill.withHead(
      "acl:relcl",
      or(N.form("(any|every)(one|body|thing)"), N.withDependent("det", N.form("(any|every)"))).withHead(
        "nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound",
        or(withWill, N.pos("JJ").withDependent(
          "cop",
          N.pos("VB[ZP]?")))
      )
    ).withDependent("nsubj|obj", N.pos("WP").noForm("what"))
     .and(TenseChanges::willToPresent)
     .message(FUTURE_IN_SUBORDINATE_MESSAGE);
  }

  static NodePattern sequenceOfTenses() {
    // Present forms: VBZ/VBP tags or can/ca/wo/will/’ll, matched with their auxiliaries via
    // addAuxVerbs.
    NodePattern presentVerb = or(N.pos("VB[ZP]"), N.form("can?|wo|will|['’`‘]ll")); //I hope I can come tomorrow
    // Past tense by tag, unless the word is also tagged VBP or MD. 'found' is admitted only with a
    // subject.
    NodePattern pastVerb = N.pos("VBD").andOr(
      N.noPos("VBP?|MD"), //He was presented as "runs" or ran
      N.form("found").withDependent("nsubj") //Form clash (found as a verb in the meaning of "to invent")
    );

    // A past-tense know/think/hope-type main verb, with an optional glued negation. 'already' and
    // "did you know" are excluded, and the node is marked so the gap to it can be checked for
    // quotations.
    NodePattern mainClause = ROOT.lemma("know|aware|think|believe|wish|hope|allege")
                                 .and(addAuxVerbs(pastVerb.markAs("Past").includeIntoReport(ReportingKind.Hover)
                                   .andOptionally(N.noSpaceAfter().directlyBefore(negation.includeIntoReport(ReportingKind.Hover)))))  //I wasn’t aware
                                 .noDependents("advmod", N.form("already"))
                                 .andNot(N.inFormSequence(2, "did", "you", "know")) //Did you know whether she voted?
                                 .markAs("MainClause");

    return addAuxVerbs(presentVerb.markAs("Present"))
      .andOr(
        N.afterHead().withHead("ccomp", mainClause).withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl"),
        N.withHead("acl:relcl", N.pos("WP").withHead("i?obj|obl", mainClause))
      )
      .noMatchUntil("MainClause", quotations)
      .noDependents("mark", N.form("to"))
      .andNot(N.withPhraseStart(N.directlyAfter(or(colon, dashes))))
      .andOr(
        markedNodeMatches(
          "Present",
          or(N.form("will|wo").correct(replace("would")), N.form(".ll").correct(NodeCorrector.regexReplace("(.)ll", "$1d")))
        ),
        custom(TenseChanges::nonPastToPast)
      )
      .andNot(generalTruth)
      .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?", N.withDependent("det|amod", N.form("any|every|no|all"))) //it did not find any
      .message(PAST_TENSE_SEQUENCE_MSG);
  }
}
