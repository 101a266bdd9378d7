/*
 * Finds where English sentences may take commas by matching dependency-tree patterns against every
 * node and turning each match into a CommaLicense. Three groups of patterns feed licensedCommas:
 * those that license commas around a range or phrase, those that license a comma before a phrase,
 * and those that license a comma after a word or phrase. licensedCommas tries them in a fixed
 * order, and the first group that matches decides the single license for that node. The licenses
 * of a whole tree are collected through a TreeCache. hasLicensorsExcept then asks whether any
 * license other than a given one permits a particular comma. Other patterns, such as
 * commaAdverbial and gerundCommaAdverbial, are exposed for use elsewhere in the package.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.PhraseCommaChange;
import ai.grazie.rules.common.TreeMigration;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeCache;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.firstPhrase;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.phraseEndsWithComma;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.severalDependents;
import static ai.grazie.rules.common.CommonPatterns.skipBack;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Every member is static, so the class is never instantiated and acts as a holder for shared
 * patterns and helpers.
 */
class Commas {

  /**
   * The factory maps each node of tree.nodes() through licensedCommas and drops the nulls, so the
   * list holds at most one license per node, in node order.
   */
  private static final TreeCache<List<CommaLicense>> licenseCache = new TreeCache<>("licenses", tree ->
    StreamEx.of(tree.nodes()).map(Commas::licensedCommas).nonNull().toList());

  /**
   * Covers the tokenization in which "i.e." or "e.g." is a single token.
   */
  static final NodePattern egIeOneToken = N.form("i\\.e\\.|e\\.g\\.");
  /**
   * Covers the tokenization in which "e.g" or "i.e" is followed by a separate "." token; index 0
   * makes the first of the two tokens the matched node.
   */
  static final NodePattern egIeLastDotSeparated = N.inFormSequence(0, "e\\.g|i\\.e", "\\.");
  /**
   * Accepts either tokenization, wrapped by TreeMigration.revise with a note about the
   * tokenization.
   */
  static final NodePattern egIe = TreeMigration.revise(
    "one of the options might become redundant after tokenization changes",
    or(egIeOneToken, egIeLastDotSeparated));
  /**
   * True when the VARIANT parameter is "US"; licenseCommaAfterWord uses it to decide whether
   * e.g./i.e. takes a comma after it.
   */
  static final NodePattern egIeCommaVariant = EnglishParameters.VARIANT.withValue("US");

  /**
   * Any node with an "even" advmod dependent; reused by the gerund, around and advcl patterns.
   */
  static final NodePattern withEven = N.withDependent("advmod", N.form("even"));

  /**
   * A VBG with at least one non-punctuation dependent that stands as an adverbial. It must start
   * its parent phrase, follow a first-child CC sibling, or follow its head, possibly through
   * obj/obl/advmod, with no comma after the head and no "for" mark. It is excluded for if/when
   * clauses with an auxiliary, for advcls of a bare VBZ whose preceding subject is not plural,
   * after a suspected sentence boundary, for full clauses with cop/aux and no mark, and with
   * "only" or the listed marks. "because" is excluded only when it is not directly before "of".
   */
  static final NodePattern gerundCommaAdverbial = N.pos("VBG")
    .withDependent(".*", not(PUNCT))
    .andOr(
      firstChildPhrase,
      N.withPrevSibling(firstChildPhrase.pos("CC")),
      N.afterHead().and(possiblySkipDown(
        "i?obj|obl|advmod",
        withEven.noDependents("mark", N.form("without|despite|upon")).trace("clause with mark")
          .andNot(N.withHeadRelation("advcl").noDependents("punct", comma).withPrevSibling(N.afterHead().withHead(
            "nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound",
            N.pos("VB.*"))))))
        .noDependents("punct", comma.afterHead())
        .noDependents("mark", N.form("for")))
    .andNot(N.withDependent("mark|advmod", N.form("if|when")).withDependent("aux"))
    .andNot(N.withHead("advcl", N.pos("VBZ").noDependents("cop|aux|aux:pass").noDependents("nsubj.*|expl", N.beforeHead().and(
      n -> SubjectVerbAgreement.subjectNumber(n, n.head()) != Number.plural))))
    .andNot(N.withPhraseStart(N.directlyAfter(N.noPos().andNot(PUNCT))).trace("after potentially misparsed sentence boundary"))
    .andNot(N.withDependent("cop|aux|aux:pass").noDependents("mark").trace("normal clause"))
    .noDependents("advmod", N.form("only"))
    .noDependents(
      "mark",
      or(
        N.form("to|by|before|after|in|that"),
        N.form("because").andNot(N.directlyBefore(N.form("of")))))
    .trace("gerundCommaAdverbial");

  /**
   * Matches "opinion" with an "in" case dependent, as in "in my opinion".
   */
  static final NodePattern inOpinion = N.form("opinion").withDependent("case", N.form("in"));
  /**
   * Describes what may follow "however" directly when it continues the clause without a comma.
   * This is either a potential adjective under acl/parataxis or a non-verb advcl/ccomp, or a node
   * inside a clause marked FirstClause that is an acl/advcl, is not a potential VBG/VBN, and has
   * no mark, ccomp, cop or wh-word. The clause case is dropped when the node two tokens back is
   * "however" and the phrase starts before it.
   */
  static final NodePattern howeverContinuationNoComma = or(
    N.potentialPos("JJ").andOr(
      N.withHeadRelation("acl|parataxis"),
      N.withHeadRelation("advcl|ccomp").noPos("VB.*")),
    N.inPhrase(EnglishTreePatterns.clause
              .markAs("FirstClause"))
              .and(NodePattern.markedNodeMatches(
                "FirstClause",
                N.withHeadRelation("acl|advcl.*")
                  .noPotentialPos("VB[GN]")
                  .noDependents("mark|ccomp|cop")
                  .noDependents(Questions.whWord)))
              .andNot(
                N.withNeighbor(-2, N.form("however").markAs("However")).withPhraseStart(
                  N.before(
                    "However")))
  );
  /**
   * Sentence adverbs that want a comma, with the adverb marked "Adv" during the match and unmarked
   * at the end. "however" qualifies under advmod/discourse of a clause unless it directly precedes
   * a continuation, a "however Eve said" parataxis, or a root parataxis after it. "therefore"
   * qualifies unless its head is a VBG with no cop/aux. The "similarly" group qualifies unless its
   * head directly follows it or it precedes an obl or copular phrase. The last group needs a
   * clause head with a subject or expletive, or an imperative.
   */
  static final NodePattern adverbsToFrontWithComma = N.markAs("Adv").and(or(
    N.form("however").withHead("advmod|discourse", EnglishTreePatterns.clause).andNot(N.directlyBefore(
      or(
        howeverContinuationNoComma,
        // "however Eve said"
        N.markAs("Person").directlyBefore(
          N.pos("VB.").afterHead().withHead(
            "parataxis", N.withDependent("nsubj", N.sameWordAs("Person"))
          ).withPrevSibling(N.pos("VB").afterHead())
        ),
        // "however, this is the case" - another possible sentence
        N.inPhrase(
          ROOT.after("Adv")
            .noDependents("conj", N.withDependent("advmod", N.form("therefore")))
            .withDependent("parataxis", N.noDependents("advmod", N.form("therefore")))
            .noDependents("advmod", N.lemma("not"))
        )
      ))),
    N.form("therefore").withHead(not(N.pos("VBG").noDependents("cop|aux|aux:pass"))),
    // protect against Sally says similarly
    N.form("similarly|additionally|importantly|particularly|obviously|specifically")
      .withHead(not(N.directlyAfter("Adv")))
      .andNot(N.directlyBefore(
        not(N.withHeadRelation("punct"))
          .inPhrase(or(N.withHeadRelation("obl.*"), N.withDependent("cop"))))),
    N.form(
      "undoubtedly|admittedly|nevertheless|nonetheless|secondly|subsequently|" +
      "finally|consequently|conversely|moreover|furthermore|namely|alas|instead")
      .withHead("advmod|discourse", or(
        N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl"),
        EnglishTreePatterns.imperativeVB))
  )).unmark("Adv");

  /**
   * An "any..." RB carrying a relative clause, whose next sibling is a subject placed before its
   * head.
   */
  static final NodePattern anyRelcl = N.pos("RB").form("any.*").withDependent("acl:relcl").withNextSibling(
    N.withHeadRelation("nsubj.*").beforeHead());
  /**
   * Either an NNP that is not also tagged NN/NNS/JJ, is not one of the listed forms, has no "a"
   * determiner and is not a capitalized first word that could be a common noun, or a capitalized
   * unknown word not ending in "ian"/"ians". Both branches exclude the end of a person mention.
   */
  static final NodePattern properNoun = or(
    N.pos("NNP")
      .noPos("NNS?|JJ")
      .noForm("act|gulf|committee")
      .noDependents("det", N.lemma("a"))
      .andNot(firstWord.and(capitalized).potentialPos("NN")),
    // Abu Al-Abbas is allowed to be common, it will be covered by the first case if tagged as NNP.
    EnglishTreePatterns.capitalizedUnknown
      .noForm(".+ians?"))
    .andNot(CommonPatterns.personMentionEnd);

  /**
   * Matches "turn" with an "in" case dependent, as in "in turn".
   */
  static final NodePattern inTurn = N.form("turn").withDependent("case", N.form("in"));
  /**
   * Matches "addition" with an "in" case dependent, as in "in addition".
   */
  static final NodePattern inAddition = N.form("addition").withDependent("case", N.form("in"));
  /**
   * "example" under nmod/obl, directly after "for", with no non-punctuation dependents before
   * "for" or after "example". Two shapes traced as "misparsed relcl" are rejected: a next sibling
   * that is a ccomp with a subject, and a first-child case whose next sibling is the subject of a
   * ccomp, when the token two back is not punctuation. In both shapes the ccomp's head must not be
   * a say-synonym.
   */
  static final NodePattern forExample = N.form("example").withHeadRelation("nmod|obl")
    .directlyAfter(N.form("for").markAs("For"))
    .noDependents(not(PUNCT).before("For"))
    .noDependents(not(PUNCT).afterHead())
    .andNot(or(
      N.withNextSibling(N.withHead("ccomp", not(Semantics.saySynonym)).withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")),
      firstChildPhrase.withNextSibling(
        N.withHead("nsubj(:pass|:outer)?|csubj(:pass)?", N.withHead("ccomp", not(Semantics.saySynonym))))
        .withNeighbor(-2, not(PUNCT))
    ).trace("misparsed relcl"));
  /**
   * Index 2 makes "result" the matched node of "as a result"; it must be an obl, and the node two
   * tokens back ("as") must begin its parent phrase.
   */
  static final NodePattern asAResult = N.inFormSequence(2, "as", "a", "result").withHeadRelation("obl").withNeighbor(-2, firstChildPhrase);
  /**
   * "either" as a cc:preconj, provided it does not directly precede a verbal clause.
   */
  private static final NodePattern eitherOr =
    N.form("either")
      .withHead("cc:preconj", N).andNot(N.directlyBefore(EnglishTreePatterns.verbalClause));

  /**
   * Token forms of the three-word sequence "not to mention", passed to inFormSequence in
   * licenseCommaAround.
   */
  static final String[] notToMention = new String[] {"not", "to", "mention"};
  /**
   * Gerunds, nouns and personal pronouns, used to license parataxis between two noun-like nodes.
   */
  private static final NodePattern nounLike = N.pos("VBG|NN.*|PRP");
  /**
   * An appositive whose previous sibling is reached from e.g./i.e. by skipBack over a comma; it is
   * excluded from the around licenses and gets an after-phrase license instead.
   */
  private static final NodePattern egIeAppos = NodePattern.N
    .withHeadRelation("appos")
    .withPrevSibling(skipBack(comma, egIe));
  /**
   * A node with "at least" as an advmod dependent; index 0 makes "at" the dependent that is
   * matched.
   */
  private static final NodePattern withAtLeast = NodePattern.N.withDependent("advmod", N.inFormSequence(0, "at", "least"));
  /**
   * The noun X in "according to X", with exclusions. These cover wh-words, possible non-noun
   * typos, and the lemmas schedule and age. They also cover an X that follows a head reached as
   * obl (possibly skipping up) which is a potential VBN or one of the listed manner verbs. An X
   * with a possessive under a JJ advcl is excluded, and so is an X whose previous sibling is an
   * obj/obl/xcomp.
   */
  static final NodePattern accordingToX = NodePattern.N.withDependent("case", N.form("according"))
    .noPos("W.*")
    .andNot(EnglishTreePatterns.possiblyNonNounTypo)
    .noLemma("schedule|age")
    .andNot(N.afterHead().withHead(CommonPatterns.possiblySkipUp("obl", or(
      NodePattern.N.potentialPos("VBN"),
      NodePattern.N.lemma(
        "behave|work|grow|vary|act|scale|increase|decrease|go|categori[zs]e|evolve|run|perform|shift|speak")))))
    // "it depends according to"
    .andNot(N.afterHead().withDependent("nmod:poss").withHead(N.withHeadRelation("advcl").pos("JJ")))
    // "findings are reported according to"
    .andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("obj|obl|xcomp")));
  /**
   * "hand" with an "on" case dependent plus an amod, det or nummod, as in "on the other hand".
   */
  static final NodePattern onTheXHand =
    N.form("hand").withDependent("case", N.form("on"))
      .withDependent("amod|det|nummod");

  /**
   * The phrase begins with a comma, or with a comma after skipping a cc:preconj.
   */
  static final NodePattern commaStartingPhrase =
    N.withPhraseStart(or(comma, afterSkipping(N.withHeadRelation("cc:preconj"), comma)));
  /**
   * A parataxis that starts with a comma right after an NN obj/obl (marked "Head"). It has a
   * subject and an obl that is a bare IN with no dependents, with no mark, no cc and no CC-tagged
   * advmod. It is subtracted from both the around and before licenses for parataxis and conj.
   */
  static final NodePattern misparsedRestrictiveRelcl =
    N.withHeadRelation("parataxis").withDependent("nsubj.*").withDependent("obl", N.pos("IN").noPos("NN.*").noDependents()).noDependents("mark|cc")
      .noDependents("advmod", N.pos("CC"))
      .and(commaStartingPhrase)
      .withPhraseStart(afterSkipping(comma, N.pos("NN.*").withHeadRelation("obj|obl").markAs("Head")));

  /**
   * Licenses commas on both sides of the node's phrase. The node is marked "Anchor" first, because
   * a later branch asks for a discourse/advmod dependent placed before it. For "October 4, 1998",
   * index 2 of the sequence selects "1998", so the year phrase is set off on both sides.
   */
  private static final NodePattern licenseCommaAround = N.markAs("Anchor")
    .andOr(
      N.pos("PRP").noDependents().withHead("nmod:npmod", N.pos("PRP")),
      N.withHeadRelation("obl|nmod").withDependent("case", or(
        N.form("including|among|like|instead"),
        N.form("as").directlyBefore(N.withHeadRelation("case")),
        N.inFormSequence(0, "of", "all"),
        N.inFormSequence(0, "based", "on"),
        N.inFormSequence(0, "such", "as"),
        N.inFormSequence(0, "by", "the", "way"),
        N.inFormSequence(0, "off", "the", "record"))),
      N.withHeadRelation("acl").andOr(
        N.form("incorporating").withDependent("obj", severalDependents("conj")),
        N.form("including|excluding")),
      N.withHeadRelation("acl|advcl").withDependent("mark|advmod", N.form("where")),
      N.afterHead().withHeadRelation("amod|obl").withDependent(
        "cc:preconj|advmod", or(N.form("both"), N.inFormSequence(1, "not", "least"))),
      N.afterHead().withHeadRelation("obl").andOr(
        N.withDependent("mark", N.form("though")), withEven),
      N.afterHead().and(commaStartingPhrase).and(phraseEndsWithComma).andOr(
        N.withHeadRelation("advcl").withDependent("mark", N.form("(al)?though").beforeHead()),
        N.form("way|manner").withDependent("case", N.form("in")).withDependent("amod"))
        .markAs("Parenthetical")
        .withHead(N.withDependent("obj|ccomp", N.after("Parenthetical")))
        .trace("parenthetical"),
      N.beforeHead().withHeadRelation("obl|nmod").andOr(
        N.form("time").withDependent("case", N.form("at")),
        N.withDependent("case", N.form("for"))),
      N.withHeadRelation("advcl").andOr(
        N.pos("VB[GN]").noDependents("mark"),
        withEven,
        N.withDependent("mark", N.form("if").markAs("If"))
          .andOr(
            N.lemma("do|have|will")
              .directlyAfter(N.pos("PRP.*").directlyAfter(N.alreadyMarkedAs("If")))
              .noDependents(N.afterHead().andNot(PUNCT)),
            possiblySkipDown("obl", EnglishTreePatterns.atAll)),
        N.form("possible")),
      N.withHeadRelation("advcl|acl:relcl").withDependent(
        "mark|advmod",
        firstChildPhrase.form("as|after|before|despite|whether|wherever|mainly|mostly|chiefly|predominantly|largely|principally|while")),
      N.withHeadRelation("acl:relcl").withDependent("mark|advmod", firstChildPhrase.form("when")),
      // day and year: "October 4, 1998"
      N.inFormSequence(2, "\\d\\d?", ",", "[123][0-9]{3}"),
      N.withHeadRelation("conj").markAs("Conj").andOr(
        N.withDependent("advmod|nmod|cc", N.inFormSequence(0, 2, notToMention)),
        commaStartingPhrase.andOr(
          N.withDependent("advmod", firstChildPhrase.form("not")),
          N.pos("RB|JJR").withDependent(
            "cc",
            firstChildPhrase.form("and|or")
          ).andNot(EnglishTreePatterns.clause),
          N.markAs("Conj2").withHead(N.withDependent("conj", N.before("Conj2").withDependent("cc"))),
          phraseEndsWithComma.withDependent("cc")
            .withHead(N.withDependent("i?obj|obl|nsubj", N.after("Conj")))
            .andNot(N.withPrevSibling(NodePattern.N))
        ),
        N.withHead(NodePattern.N.noDependents("conj", not(N.alreadyMarkedAs("Conj")))).noDependents("cc")
          .withDependent("det", N.form("the"))
          .withHead(NodePattern.N.withDependent("det", N.form("the")))
      ),
    adverbsToFrontWithComma,
    inTurn,
    inAddition,
    forExample,
    eitherOr,
    inOpinion.beforeHead(),
    asAResult.beforeHead(),
    N.inFormSequence(1, "in", "fact"),
    N.inFormSequence(0, "of", "course"),
    N.form("respectively|accordingly|namely|though|too|aside"),
    accordingToX,
    onTheXHand,
    N.withHeadRelation("obl:npmod").pos("UH"),
    N.inFormSequence(0, "regardless", "of").withDependent("advcl"),
    N.form("however").directlyAfterHead().withHead("advmod", NodePattern.N.pos("VBG")),
    N.withHeadRelation("parataxis").andOr(
      nounLike.withHead(nounLike),
      N.pos("VB.*")
    ).andNot(misparsedRestrictiveRelcl),
    N.withHeadRelation("vocative|list|appos").andNot(egIeAppos).andNot(CommonPatterns.parenthesizedPhrase),
    N.withHeadRelation("dep").withDependent("advmod", egIe),
    N.withHeadRelation("acl").andOr(
      N.pos("VBN").noDependents("cop|aux|aux:pass").andNot(CommonPatterns.parenthesizedPhrase),
      N.pos("VBG").withHead(N.withDependent("compound", Semantics.potentiallyNamedCompound)).trace("named entity compound"),
      NodePattern.N.withHead(NodePattern.N.withHeadRelation("advmod")),
      NodePattern.N.withDependent("mark", N.form("that"))
    ),
    N.withHeadRelation("discourse").form("yes|no"),
    N.withHeadRelation("ccomp").noDependents("mark", N.form("that|if").beforeHead()),
    // "Mike, who really loved Mary, left the planet."
    properNonRestrictiveRelClause(),
    // relative clause of a non-proper noun introduced by a wh-word after a comma
    N.withHead("acl:relcl", NodePattern.not(properNoun))
      .withDependent(
        "nsubj.*|obl|nmod",
        firstChildPhrase.andOr(
          N.form("which|whom?|while"),
          N.withDependent("nmod:poss", N.form("whose")),
          EnglishTreePatterns.possiblyNonNounTypo)).and(commaStartingPhrase),
    N.withHeadRelation("acl:relcl").withDependent(".*", N.form("where")),
    N.beforeHead().withHead("advcl", N.withDependent("discourse|advmod", N.before("Anchor"))),
    N.withDependent("case", egIe),
    N.withDependent("advmod", N.form("especially|particularly")),
    withAtLeast,
    N.withDependent("cc", or(
      N.inFormSequence(0, "as", "well", "as"),
      N.inFormSequence(0, "rather", "than"),
      N.form("plus|minus"))),
    anyRelcl,
    N.withHeadRelation("obl:tmod").withDependent("nmod", N.withDependent("case")),
    N.withHeadRelation("nmod:tmod").pos("NN.*"),
    N.withHeadRelation("nmod").and(commaStartingPhrase).withDependent("nmod"),

    // "or"-conjunct of a subject
    possiblySkipDown("conj", N.withDependent("cc", N.form("or")).markAs("Conj").withHead(
      "conj|acl:relcl", N.withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?")
        .noDependents("cc:preconj", N.form("n?either"))
    ))
  );
  /**
   * The three plain coordinators, used in licenseCommaBeforePhrase together with context checks.
   */
  static final NodePattern basicCoordinatingConjunction = N.form("and|but|or");
  /**
   * Licenses a comma only before the node's phrase. This covers conjuncts and parataxis with no cc
   * (except misparsedRestrictiveRelcl) and "but" continuing an imperative, a relative clause or a
   * list of clauses. It also covers the listed subordinators, and and/but/or before direct speech
   * or in the listed sibling and conj shapes. Further cases are "even as", "and/but then/instead",
   * "the" before a comparative, and the two structural cases noted below.
   */
  private static final NodePattern licenseCommaBeforePhrase = or(
    N.withHeadRelation("conj|parataxis").noDependents("cc").andNot(misparsedRestrictiveRelcl),
    N.form("but").withHead("cc", or(
      // continuing an Imperative: "do it, but don't touch it"
      EnglishTreePatterns.imperativeVB,
      // continuing a relcl: "the person who left for some reason, but Mary dismissed it"
      N.withHead("conj", N.withDependent("acl:relcl")),
      // form list of 3 sentences: "this is A, this is B, and this is C"
      N.pos("VBZ").withHead("conj", N.noPos("VBZ?").withDependent("cop")))),
    N.form("for|yet|so|as|while|because"),
    // can't split here before "I", "you", or somebody said "this is"
    basicCoordinatingConjunction.andOr(
      N.directlyBefore(Semantics.directSpeech.directlyBefore(comma)),
      N.withHead("cc", or(
        // "we come from a bright community, and we've seen..."
        N.withPrevSibling(N.withDependent("acl:relcl")),
        // "this results from an error and is hard to fix"
        N.withHeadRelation("conj").withDependent("nsubj(:pass|:outer)?|csubj(:pass)?"),
        // dependent sentence share same subject, "and saw..." relationship
        // and sentence swallowed subject after "and VB"
        N.withDependent("parataxis"))
      )
    ),
    N.inFormSequence(0, "even", "as"),
    // "then"/"instead" already implies the need for a comma
    N.inFormSequence(0, "and|but", "then|instead"),
    N.form("the").directlyBefore(N.pos("JJR")),
    // "exponentially more than ... [that] at lower temperature"
    N.withDependent("mark", N.form("that")).withHead("ccomp", N.afterHead().withHeadRelation("advcl").withDependent(
      "mark",
      N.form("like"))),
    // doing something with the advice: "finding your own rhythm is hard, listen to others advice"
    N.withHead("acl:relcl", N.withHeadRelation("appos")),
    // I went to the gym, which I don't like
    // is that as soon as possible?
    // I stayed at home, both Jean and I being sick
    // When Mary left, Jake got up.
    // I like to learn and walk because that many students apply.
    N.markAs("Subordinate").withHead("advcl",
      N.inPhrase(
        N.before("Subordinate")
          .markAs("Parataxis")
          .withHead("parataxis", N.before("Parataxis"))))
  );
  /**
   * Licenses a comma only after the node's phrase. Many branches require commaStartingPhrase, so
   * the closing comma is allowed only when a comma already opens the phrase, as in "On 4 October,
   * 1998, this happened". Other branches are list and geopolitical-name patterns, preposed
   * obl/nmod, conj after ", and/or" or "both", and advcl/obl cases tied to marks and sibling
   * order.
   */
  private static final NodePattern licenseCommaAfterPhrase = or(
    commaStartingPhrase
      .andOr(
        N.withHeadRelation("nmod|advmod|flat").andNot(egIe),
        N.withHeadRelation("amod").afterHead(),
        N.withHeadRelation("obl").andOr(
          N.beforeHead(),
          N.withHead(N.withHeadRelation("advmod")),
          // On 4 October, 1998, this happened
          N.withDependent("case", N.form("as")).trace("misparsed as-nmod"),
          // On 4 October, 1998 or on a different day, this happened
          N.withDependent("conj", N.withDependent("cc")).trace("X, on day 1 or another day, is Y"),
          // purpose
          N.withDependent("case", N.form("to")).trace("This indicates, to us, that")
        ),
        N.withHeadRelation("compound").afterHead().trace("misparsed appos"),
        N.withHeadRelation("acl:relcl").withDependent(".*", N.form("which"))
      ),
    // ", and Mike"
    N.withHeadRelation("amod").withPhraseStart(N.pos("CC"))
      // "Bill, Mark, and Simon"
      .withPrevSibling(N.withHeadRelation("nmod").and(commaStartingPhrase))
      .trace("misparsed conj"),
    N.withHeadRelation("acl:relcl").withPrevSibling(
      N.withHeadRelation("appos").and(commaStartingPhrase)),
    // "United States, China, and Italy"
    N.withHeadRelation("flat").label("GEO_POLITICAL_ENTITY").and(afterSkipping(N.label("GEO_POLITICAL_ENTITY"), comma)),
    N.beforeHead().withHeadRelation("obl|nmod").withDependent("case"),
    // "next to Sally"
    N.inFormSequence(0, "next", "to").withHeadRelation("advmod").beforeHead(),
    N.inFormSequence(0, "similar", "to"),
    egIeAppos,
    // "I'm not sure how"
    N.withHeadRelation("ccomp").withDependent("mark"),
    // should not modify potential nmod|obl here,
    // it might be the subject: "Nkano died on. and Jannes took revenge",
    // or the obj|obl: "Kate came back from, however Paul was not able to explain his plan"
    N.withHeadRelation("conj").andOr(
      N.withPhraseStart(N.inFormSequence(0, ",", "and|or")),
      N.withDependent("cc", N.form("and")).withPrevSibling(
        N.afterHead().withPhraseStart(N.form("both")))),
    // formed changes due to the usage of X, and that didn't happen: "small, and when formed..."
    // "Tim, when Mary said it was time to leave, to our regret, complied"
    N.withHeadRelation("conj|advcl")
      .withDependent("mark", N.form("if|when|to|by|instead|for").beforeHead())
      .andOr(
        N.beforeHead(),
        N.withNextSibling(or(
          N.withHeadRelation("ccomp").and(commaStartingPhrase),
          comma.withNextSibling(N.withHeadRelation("ccomp"))))),
    // whose trajectory is more than twice that of...
    N.withHeadRelation("advcl").withDependent("mark", N.form("like|as").beforeHead()),
    N.withHead("obl", EnglishTreePatterns.clause)
      .andOr(
        firstChildPhrase,
        N.withPrevSibling(or(firstChildPhrase.withHeadRelation("cc|advcl"),
                           N.form("that").withHeadRelation("mark"),
                           withAtLeast
        ))),
    // "it did on 4 October, 1998"
    N.withHeadRelation("conj").withPrevSibling(N.withHeadRelation("appos"))
  );
  /**
   * Licenses a comma right after the word itself rather than its phrase. The cases are a subject
   * with no non-punctuation dependents after it, a nummod that starts with a comma and is not
   * followed by a closing parenthesis, e.g./i.e. under the matching VARIANT values, and "maybe"
   * when the node two ahead is a mark of an advcl chain under ROOT and is not a potential RB.
   */
  private static final NodePattern licenseCommaAfterWord = or(
    N.label(".*")
      .withHeadRelation("nsubj").noDependents(not(PUNCT).afterHead()),
    commaStartingPhrase.withHeadRelation("nummod").andNot(N.directlyBefore(CommonPatterns.closingParen)),
    egIe.andOr(egIeCommaVariant, EnglishParameters.VARIANT.withValue("")),
    // maybe tomorrow
    N.form("maybe").withNeighbor(2, N.withHead("mark", CommonPatterns.skipUp("advcl", NodePattern.ROOT)).noPotentialPos("RB"))
  );

  /**
   * An adverb coordinated with another (it has a conj) and no cop/aux, as in "or else".
   */
  private static final NodePattern coordinatedAdv = N.pos("RB").withDependent("conj").noDependents("cop|aux|aux:pass");
  /**
   * Licenses commas around an explicit span instead of one node's phrase. Each branch marks both
   * "Start" and "End", and licensedCommas reads both. In the ccomp branch, End is the node just
   * before the trailing advcl's phrase, so that advcl is left outside the span.
   */
  private static final NodePattern licenseCommaAroundNonPhrase = or(
    // "it did unexpectedly"
    N.form("unexpectedly")
      .withPhraseStart(N.markAs("Start"))
      .andOr(
        N.directlyBefore(
          N.withHead("case", N.withHeadRelation("obl").withPhraseEnd(N.markAs("End")))),
        N.markAs("End")
      ),
    // "X was 20% better"
    N.withHead("nmod:npmod", N.beforeHead().withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?")).withDependent(
      "nummod",
      N.inFormSequence(1, "about", "\\d+"))
      .withPhraseStart(N.markAs("Start"))
      .directlyBefore(N.withHeadRelation("advmod").withPhraseEnd(N.markAs("End"))),
    // "and then it is different or else"
    N.withHeadRelation("ccomp").andOr(
        N.withDependent("advmod|advcl", firstChildPhrase.and(coordinatedAdv)),
        N.withPrevSibling(coordinatedAdv),
        N.withPrevSibling(PUNCT.withPrevSibling(coordinatedAdv)))
      .withDependent("advcl", N.afterHead().withPhraseStart(N.directlyAfter(N.markAs("End"))))
      .withPhraseStart(N.markAs("Start"))
      .trace("adv-or-not parenthetical"),
    // "alongside"
    N.withHeadRelation("nmod").withDependent("case", N.form("alongside")).withPhraseStart(N.markAs("Start"))
      .withNextSibling(N.withHeadRelation("nmod").withPhraseEnd(N.markAs("End")))
  );

  /**
   * A verb of direct speech, know/have, or a copular or passive clause, with an "as" mark and no
   * "even" advmod. The "as" must not be the last word of "same time as" (index 2).
   */
  static final NodePattern asClause =
      or(Semantics.directSpeech,
         // "As we know..."
         N.lemma("know|have"),
         // "As can be seen..."
         N.withDependent("cop|aux:pass"))
        .withDependent("mark", N.form("as")
          //"as same time as"
          .andNot(N.inFormSequence(2, "same", "time", "as")))
        .noDependents("advmod", N.form("even"))
        .trace("asClause");

  /**
   * Adverbials that are set off by a comma, marked "Adverbial" so inner branches can test word
   * order against the match. The branches are a fronted sentence adverb, a gerund advcl of a
   * clause with a subject, advcls placed before their clause, a "to"-advcl VB before its head with
   * several misparse guards, and obl/nmod phrases such as "according to", "on the other hand" or
   * "as a result". forExample and anyRelcl are also included.
   */
  static final NodePattern commaAdverbial = N.markAs("Adverbial").and(or(
    adverbsToFrontWithComma.and(CommonPatterns.firstChildPhrase).and(or(N.form("however|therefore"), CommonPatterns.firstPhrase)),
    gerundCommaAdverbial.withHead("advcl", EnglishTreePatterns.clause.withDependent("expl|nsubj.*")),
    N.withHead("advcl", EnglishTreePatterns.clause.after("Adverbial")).and(or(
      // "as we know..."
      asClause.noDependents("ccomp"),
      // "Besides, close infrared..."
      N.withDependent("mark", N.form("besides")).and(or(N.pos("VBG"), N.withDependent("aux", N.pos("VBG")))),
      // "Compared to Greek, Latin..."
      N.inFormSequence(0, "compared", "to")
    )).andNot(
      N.withNextSibling(N.withHeadRelation("obl|advcl").withDependent("case").noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl"))
        .trace("possibly misattached NP")
    ).noDependents("advcl", N.afterHead().pos("NN.*").noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl")
      .trace("NP attached too deep")),
    /* advcl determines the reason / goal for a main clause predicate. We can safely separate it, but only for
    "to"-advcls, to avoid separating adjectival participials (which are alright with no comma). */
    N.beforeHead().pos("VB")
      .withHead(
        "advcl",
        EnglishTreePatterns.clause
          .noDependents("nsubj|obj", N.before("Adverbial"))
          .andNot(possiblySkipDown("cop|aux|aux:pass", N.pos("VB[ZD]").noPos("VBP?"))
            .and(EnglishTreePatterns.withoutSubject)
            .trace("possibly misparsed subject"))
          .noHeadRelation("conj"))
      .and(EnglishTreePatterns.withToMark).noDependents("cop|aux|aux:pass")
      .andNot(N.withNextSibling(N.beforeHead().withHeadRelation("advcl|obl")))
      .andNot(N.noDependents(".*", N.afterHead()).withHead(
        N.withDependent("conj|parataxis", N.noDependents("cc"))))
      .andNot(N.withPrevSibling(or(N.inFormSequence(1, "in", "part"), N.form(".+ly").withHeadRelation("advmod"))))
      .andNot(CommonPatterns.closestDepToHead.withHead(CommonPatterns.lastWord.potentialPos("NN").directlyAfter(N.pos("NN"))).trace("misparsed root NP")),
    or(
      N.withHeadRelation("obl"),
      N.withHead("nmod", N.withDependent("cop"))).andOr(
      accordingToX,
      N.withDependent("case", N.form("compared")).withHead(N.after("Adverbial")),
      onTheXHand,
      // "in the opinion of..." is; "if you're really interested in the opinion..." - don't split
      inOpinion.andNot(CommonPatterns.possiblyConj(N.withHead("obl", N.lemma("interest"))))
        // "seek the opinion"
        .andNot(N.withPrevSibling(N.withHead("obj", N.lemma("seek")))),
      // "by default" behaves like a sentence-adverb
      firstChildPhrase.form("default").and(EnglishTreePatterns.byPP),
      inTurn,
      asAResult.and(firstPhrase)
        .withNextSibling(N.withHeadRelation("nsubj.*").beforeHead()),
      inAddition.and(firstChildPhrase)
    ),
    forExample,
    anyRelcl
  ));

  /**
   * Builds its patterns on every call, so each caller gets a new pattern for a relative clause on
   * a proper-noun host.
   */
  static NodePattern properNonRestrictiveRelClause() {
    // Fails for an anchor when another node in the tree has the same form and carries an acl or
    // nmod dependent.
    NodePattern hasAnotherSimilarNode = NodePattern.custom(anchor -> anchor.tree().nodes().stream()
      .anyMatch(n -> n != anchor && n.form().equals(anchor.form()) && n.hasDependent("acl.*|nmod")));
    // A host is a proper noun not ending in "ers", with no a/an/the determiner, no cop, not itself
    // an appositive, and not repeated with modifiers elsewhere in the tree.
    NodePattern hostPattern = properNoun.noForm(".+ers").noDependents("det", N.form("an?|the"))
      .noDependents("cop").noHeadRelation("appos").andNot(hasAnotherSimilarNode);
    // A non-host amod/appos that starts with a comma and hangs off a host; a relative clause
    // attached to it is rejected.
    NodePattern commaSeparatedAppos = not(hostPattern).and(CommonPatterns.phraseStartsWithComma)
      .withHead("amod|appos", hostPattern);
    // The clause must be an acl:relcl with a wh-phrase dependent other than "where", and every
    // host candidate must pass the custom check below.
    return EnglishTreePatterns.clause.withHeadRelation("acl:relcl")
      .withDependent(".*", Questions.whPhrase.noForm("where")).and((node, match) -> {
        // every host candidate of the relative clause has to match the host pattern
        NodeMatch result = null;
        // Candidates come from the clause's phrase start and the clause node itself.
        for (Node host : EnglishTreePatterns.findRelativeClauseHostCandidates(node.phraseStart(), node)) {
          // Each candidate is matched against the incoming match, not the previous result, so a
          // success returns the last candidate's match.
          result = hostPattern.match(host, match);
          // The first failing candidate stops the loop and leaves result null, so the pattern
          // fails.
          if (result == null) {
            break;
          }
        }
        // With no candidates, result stays null and the pattern fails too.
        return result;
      }).andNot(N.withHead(commaSeparatedAppos));
  }

  /**
   * Returns at most one license per node, and the checks below run in order, so the first group
   * that matches wins.
   */
  @Nullable
  private static CommaLicense licensedCommas(Node node) {
    // Tried first because its span comes from the marked Start and End nodes rather than the
    // node's own phrase.
    NodeMatch match = licenseCommaAroundNonPhrase.match(node);
    if (match != null) {
      return CommaLicense.forRange(match.getMarkedNode("Start"), match.getMarkedNode("End"),
        CommaLicense.NeedCommas.around);
    }
    // A node that matches both around and before gets only the around license.
    if (licenseCommaAround.matches(node)) {
      return CommaLicense.forPhrase(node, CommaLicense.NeedCommas.around);
    }
    if (licenseCommaBeforePhrase.matches(node)) {
      return CommaLicense.forPhrase(node, CommaLicense.NeedCommas.before);
    }
    // Word-level after licenses are checked before phrase-level ones, so a node matching both gets
    // forWord.
    if (licenseCommaAfterWord.matches(node)) {
      return CommaLicense.forWord(node, CommaLicense.NeedCommas.after);
    }
    if (licenseCommaAfterPhrase.matches(node)) {
      return CommaLicense.forPhrase(node, CommaLicense.NeedCommas.after);
    }
    // The null is dropped by the cache factory's nonNull step.
    return null;
  }

  /**
   * Returns the list built by the licenseCache factory through the tree's getCached.
   */
  static List<CommaLicense> allCommaLicenses(Tree tree) {
    return tree.getCached(licenseCache);
  }

  /**
   * A license is skipped only when its start is licensorStart and findNonPunctuation on
   * l.end.back() is licensorEnd, both compared by identity. Any other license counts when its
   * allows(comma) is true. With no other license the result is false.
   */
  static boolean hasLicensorsExcept(@NotNull Node comma, @NotNull Node licensorStart, @NotNull Node licensorEnd) {
    return allCommaLicenses(licensorStart.tree()).stream()
      .anyMatch(l -> (l.start != licensorStart
        || PhraseCommaChange.findNonPunctuation(l.end.back()) != licensorEnd) && l.allows(comma));
  }
}
