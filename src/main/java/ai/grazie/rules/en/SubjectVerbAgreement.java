/*
 * Detects English subject-verb agreement errors on dependency trees and builds correction
 * suggestions for them. errorPattern starts from a subject node, or a possible vocative, and pairs
 * checkAgreement with shouldCheckAgreement, which rejects predicates and subjects that are often
 * misparsed. checkAgreement takes the verb's number from the finite verb and the subject's number
 * from subjectNumber, then attaches correctors when the two conflict. subjectNumber returns
 * ambiguous for any structure that looks misparsed, uses getConjNumber for coordinated subjects
 * and the host noun for relative pronouns, and otherwise uses npNumberWithoutConjuncts.
 * orAgreement covers "or"/"nor" subjects, where the verb agrees with the closest conjunct, and
 * iDisagreement covers wrong verb forms after "I".
 */
package ai.grazie.rules.en;

import ai.grazie.ner.model.SentenceWithNERAnnotations;
import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.PhraseCommaChange;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Package-private holder of static patterns and helpers; it has no instance state, and all
 * patterns are built once during class initialization.
 */
@SuppressWarnings("CommaAfterRule")
class SubjectVerbAgreement {
  /**
   * Matches a noun whose "nmod" dependent makes its grammatical number unreliable, such as a
   * singular noun inside a plural group or a definitely singular noun under "most".
   * npNumberWithoutConjuncts then returns ambiguous.
   */
  private static final NodePattern groupNumberIssue = NodePattern.N.withDependent("nmod", NodePattern.or(
    QuantifierNounCompatibility.sgInPluralGroup,
    QuantifierNounCompatibility.definitelySg.withHead(NodePattern.N.form("most"))
  ));

  /**
   * Matches a personal pronoun that has a determiner or adjective before it, or whose previous
   * sibling is one, as in "the real you". Such pronouns give ambiguous number, and iDisagreement
   * skips them.
   */
  private static final NodePattern modifiedPronoun = NodePattern.N.pos("PRP").andOr(
    NodePattern.N.withDependent("det|amod", NodePattern.N.beforeHead()),
    NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("det|amod"))
  );

  private static final NodePattern ifThough = NodePattern.N.lemma("if|though");
  /**
   * Matches a predicate with a fronted clause or oblique introduced by a phrase-initial "only", as
   * in "Only then ...". addInvertingAux uses it to suggest subject-aux inversion.
   */
  private static final NodePattern invertingPhrase = NodePattern.N.withDependent(
    "advcl|obl", NodePattern.N.beforeHead()
    .withDependent("advmod|case", NodePattern.N.form("only").and(CommonPatterns.firstChildPhrase))
  );
  /**
   * Matches subjunctive-style clauses that should not be flagged. These are "were" under "if",
   * "though", "only if", "as if" or "as though", or with a subject right after if/though, unless
   * the clause hangs under "check" or "see". Complement clauses of the verb "wish" also match.
   * possiblyConj extends the match to conjuncts.
   */
  private static final NodePattern irrealisVP = CommonPatterns.possiblyConj(NodePattern.or(
    NodePattern.or(
      NodePattern.N.withDependent("mark", ifThough),
      NodePattern.N.withDependent("advmod", NodePattern.N.form("only").withDependent("mark", ifThough)),
      NodePattern.N.withDependent("mark", NodePattern.N.form("as").withDependent("fixed", ifThough)),
      NodePattern.N.withDependent("nsubj", NodePattern.N.withPhraseStart(NodePattern.N.directlyAfter(ifThough)))
    )
      .and(NodePattern.or(NodePattern.N.form("were"), NodePattern.N.withDependent("cop|aux|aux:pass", NodePattern.N.form("were"))))
      .andNot(NodePattern.N.withHead(NodePattern.N.lemma("check|see"))),
    NodePattern.N.withHead("ccomp", NodePattern.N.pos("VB.*").lemma("wish"))
  ));

  /**
   * Matches a two-member "X and Y" coordination: exactly one "conj" dependent, marked "Second",
   * with "and" as its coordinator. The noDependents clause rejects any further conjunct, so "X, Y
   * and Z" fails.
   */
  private static final NodePattern xAndYConj =
    NodePattern.N.withDependent("conj", NodePattern.N.markAs("Second").withDependent("cc", NodePattern.N.form("and")))
      .noDependents("conj", NodePattern.not(NodePattern.N.alreadyMarkedAs("Second")));

  /**
   * Restricts xAndYConj to the literal pair: the head has form x and the token two positions later
   * has form y. The "and" sits between them, so the conjuncts must be single adjacent words.
   */
  private static NodePattern xAndY(String x, String y) {
    return xAndYConj.form(x).withNeighbor(2, NodePattern.N.form(y));
  }

  /**
   * Subjects treated as singular despite coordination: who/what with a conjunct, hyphen-joined
   * "w-and-w" word sequences such as "hit-and-run", and fixed pairs naming a single dish, notion
   * or process, like "fish and chips".
   */
  private static final NodePattern xAndYSingular = NodePattern.or(
    NodePattern.N.form("who|what").withDependent("conj"),
    NodePattern.N.inFormSequence(0, ".*", "-", "and", "-"),
    xAndY("fish", "chips"),
    xAndY("sausage", "mash"),
    xAndY("bread", "butter"),
    xAndY("day", "night"),
    xAndY("night", "day"),
    xAndY("doom", "gloom"),
    xAndY("nook", "cranny"),
    xAndY("mover", "shaker"),
    xAndY("sweat", "tears"),
    xAndY("part", "parcel"),
    xAndY("heart", "soul"),
    xAndY("carrot", "stick"),
    xAndY("ball", "chain"),
    xAndY("cut", "thrust"),
    xAndY("hustle", "bustle"),
    xAndY("spit", "polish"),
    xAndY("food", "drink"),
    xAndY("plug", "play"),
    xAndY("rock", "roll"),
    xAndY("wear", "tear"),
    xAndY("show", "tell"),
    xAndY("drag", "drop")
  );

  /**
   * First conjunct mapped to the second conjuncts whose "X and Y" pairing makes the number
   * ambiguous. getConjNumber looks up the subject's lowercase form here.
   */
  private static final Map<String, List<String>> xToYAmbiguous = XAndYAmbList();

  /**
   * Builds the ambiguous-pair map from a resource file with one "x and y" phrase per line.
   */
  private static Map<String, List<String>> XAndYAmbList() {
    Map<String, List<String>> x2y = new LinkedHashMap<>();
    for (String str : WordSet.loadLines("en/x_and_y_ambiguous.txt")) {
      // Blank lines are skipped so they don't produce an empty key.
      if (str.isBlank()) {
        continue;
      }

      // Lowercasing with the root locale matches the lowForm lookups in getConjNumber without
      // depending on the default locale. A line like "Aaa and Bbb" gives key "aaa" and second word
      // "bbb".
      String[] parts = str.toLowerCase(Locale.ROOT).split(" and ");
      // Lines that don't split into exactly two parts on " and " are ignored. A phrase containing
      // " and " twice yields three parts and is dropped.
      if (parts.length == 2) {
        // Several lines with the same first word add to one list, and the LinkedHashMap keeps the
        // keys in file order.
        x2y.computeIfAbsent(parts[0], (__ -> new ArrayList<>())).add(parts[1]);
      }
    }
    return x2y;
  }

  /**
   * Matches predicates whose subject follows the verb "be": expletive constructions, or a nominal
   * predicate whose copula comes after it. getConjNumber does not force plural for coordinated
   * subjects in this case.
   */
  private static final NodePattern subjectAfterBe = NodePattern.or(
    EnglishTreePatterns.withSyntacticExpletive(),
    NodePattern.N.markAs("Predicate").withDependent("cop", NodePattern.N.after("Predicate"))
  );

  /**
   * Matches a predicate that could be a plural noun rather than a verb. Either it is a root whose
   * dependents all come before it or are "by" obliques, or it is a relative-clause verb with an
   * adjacent plural subject, followed by a clause carrying a "by" phrase. checkAgreement drops
   * plural-subject matches on such predicates.
   */
  private static final NodePattern notVerb = NodePattern.N.potentialPos("NNS").andOr(
    NodePattern.ROOT.withOnlyDependents(NodePattern.or(NodePattern.N.beforeHead(), EnglishTreePatterns.byPP.withHeadRelation("obl"))),
    NodePattern.N.withHeadRelation("acl:relcl")
      .withDependent("nsubj", NodePattern.N.pos("NNS").directlyBeforeHead())
      .directlyBefore(NodePattern.N.withHeadRelation("acl|advcl|xcomp").withDependent(
        "obl", EnglishTreePatterns.byPP
      ))
  );

  /**
   * "premises" after "on" or "off", with or without a hyphen, as in "on-premises". Its number is
   * treated as ambiguous.
   */
  private static final NodePattern onOffPremises = NodePattern.N.form("premises")
    .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("on|off")));

  /**
   * Matches a subject noun with a non-intransitive gerund "acl" before it, e.g. "books" in
   * "Reading books is fun", where the gerund clause may be the real subject. checkAgreement then
   * skips singular-verb reports.
   */
  private static final NodePattern possibleCsubj = NodePattern.N.withDependent("acl",
    NodePattern.N.potentialPos("VBG").beforeHead().andNot(EnglishValences.definitelyIntransitive));

  /**
   * Matches "I" glued to a following letter word with no space. This is likely a different token
   * split wrongly, so iDisagreement excludes it.
   */
  static final NodePattern misparsedId = NodePattern.N.inFormSequence(0, "i", "\\p{L}+").noSpaceAfter();

  /**
   * Matches a VB-tagged word that could be an adjective, with a bare he/she/it subject and no
   * copula or auxiliary, as if "is" were missing. When the verb reads as plural, checkAgreement
   * suggests inserting " is" after the subject.
   */
  private static final NodePattern misparsedAdjCopula = NodePattern.N.pos("VB").potentialPos("JJ")
    .withDependent("nsubj", NodePattern.N.form("s?he|it").noDependents("conj|appos")
      .andNot(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("cop|aux|aux:pass"))))
    .andNot(Semantics.attributiveOnlyAdj).andNot(Semantics.unlikelyToBeAdj).noDependents("compound:prt|xcomp|cop|aux|aux:pass");

  /**
   * VB or VBP predicates where agreement is uncertain: the missing-copula shape above, or a "by"
   * oblique as the dependent closest to the head. Matches on them defer to other grammar checkers.
   */
  private static final NodePattern shouldConcede = NodePattern.N.pos("VBP?").andOr(
    misparsedAdjCopula,
    NodePattern.N.withDependent("obl.*", EnglishTreePatterns.byPP.and(CommonPatterns.closestDepToHead))
  );

  /**
   * Matches a subject that may really belong to the preceding words. Three shapes count: an object
   * of a verb right before the subject phrase (excluding I/he/she/we, wh-phrases and a doubled
   * "it"), a noun right after a noun plus preposition, or an "a"/"an" + adjective noun set off by
   * a comma from a possibly imperative root.
   */
  static final NodePattern possiblyMisattachedNP = NodePattern.N.beforeHead().andOr(
    NodePattern.N.markAs("CouldBeObj").noForm("I|s?he|we").andNot(Questions.whPhrase).withPhraseStart(
      NodePattern.N.directlyAfter(
        NodePattern.N.pos("VB.*").andOr(
          NodePattern.N.withHeadRelation("acl.*|advcl|[cx]comp"),
          NodePattern.ROOT.withDependent(".*", Questions.whPhrase),
          NodePattern.ROOT.and(ClausalComplements.verb_NPToInf_Gerund).noDependents("obj")
        ).andNot(NodePattern.N.withDependent(".*", NodePattern.N.form("it"))
          .and(NodePattern.markedNodeMatches("CouldBeObj", NodePattern.N.form("it"))))
      )
    ),
    NodePattern.N.withPhraseStart(NodePattern.N.directlyAfter(NodePattern.N.pos("IN").directlyAfter(NodePattern.N.pos("NN.*")))),
    NodePattern.N.markAs("Subj").withDependent("det", NodePattern.N.form("a|an").beforeHead()).withDependent("amod", NodePattern.N.beforeHead())
      .withHead("nsubj", EnglishTreePatterns.imperativePossible.withHeadRelation("root").markAs("ROOT"))
      .withDependent("punct", CommonPatterns.comma.between("Subj", "ROOT"))
  );

  /**
   * Copular "is" with a determined or possessed noun, a comparative-modified subject, or a
   * determiner predicate, and no personal-pronoun subject. In these cases subjectNumber treats a
   * singular "is" after a plural subject as possibly correct.
   */
  private static final NodePattern singularCopulaAllowed = NodePattern.N.withDependent("cop", NodePattern.N.form("is")).andOr(
    NodePattern.N.pos("NN.*").withDependent("det|nmod:poss"),
    NodePattern.N.pos("JJ.*").withDependent("nsubj", NodePattern.N.withDependent("amod", NodePattern.N.pos("JJR"))),
    NodePattern.N.pos("DT")
  ).noDependents("nsubj", NodePattern.N.form("these|I|you|s?he|we|they"));
  
  /**
   * A possible plural noun followed directly by a possible base verb attached to it as object or
   * adverb. The pair may be a compound or a verb phrase, so hasClauseCompoundAmbiguity includes
   * it.
   */
  private static final NodePattern couldBeNnsVb = NodePattern.N.potentialPos("NNS").noForm("eats|collects")
    .withDependent("advmod|obj", NodePattern.N.directlyAfterHead().potentialPos("VB"));
  /**
   * Subject "these" followed by "is"; checkAgreement suggests replacing the subject with "there".
   */
  private static final NodePattern theseIs = NodePattern.N.inFormSequence(0, "these", "is");
  private static final NodePattern leadingTheseDays = NodePattern.or(Semantics.timeUnits, NodePattern.N.lemma("time"))
    .withDependent("det|amod", CommonPatterns.firstChildPhrase.directlyBeforeHead());
  /**
   * Matches a relative-clause verb attached to a noun, unless the noun is a sentence root led by a
   * time phrase such as "these days", or the clause is inside a root introduced by "when".
   */
  private static final NodePattern realRelCl = NodePattern.N.withHead("acl:relcl", NodePattern.N.pos("NN.*").noHeadRelation("advmod"))
    .andNot(NodePattern.N.withHead((NodePattern.ROOT.and(leadingTheseDays))))
    .andNot(NodePattern.N.inPhrase(NodePattern.ROOT.withDependent("mark", NodePattern.N.form("when"))));
  /**
   * Matches a head with a following "nmod"/"nummod" and a conjunct after it. The conjunct may
   * coordinate the modifier rather than the head, so the coordinated number stays ambiguous.
   */
  private static final NodePattern modConjAmbiguity = NodePattern.N.withDependent("nmod|nummod", NodePattern.N.afterHead().markAs("Nmod"))
    .withDependent("conj", NodePattern.N.after("Nmod"));

  /**
   * A word right after a sentence-initial "dear", which is almost certainly a form of address.
   */
  private static final NodePattern likelyVocative = NodePattern.N.directlyAfter(CommonPatterns.firstWord.form("dear"));

  /**
   * A subject that may be a form of address rather than the subject: a sentence-initial proper
   * noun, an animate pronoun such as "everyone" (but not "no..." forms), informal address, or a
   * word after "dear". It must be the subject or vocative of a VB/VBP verb, and only advmod words
   * may come before the marked subject. checkAgreement offers a comma after it.
   */
  private static final NodePattern possiblyVocative = NodePattern.or(
    CommonPatterns.firstWord.andOr(
      NodePattern.N.pos("NNP"),
      EnglishTreePatterns.someAnyEveryNoAnimate.noForm("no.*"),
      StyleRules.informalAddressing
    ),
    likelyVocative
  ).markAs("Subj").withHead(
    "nsubj|vocative", NodePattern.N.pos("VBP?")
      .noMatchUntil("Subj", NodePattern.N.noHeadRelation("advmod"))
      .andNot(Semantics.neverImperative)
  );

  /**
   * A dependent after the conjunct with "of", "from" or "for", or an "of"-marked clause. A shared
   * argument like this can make "X and Y of Z" one unit.
   */
  private static final NodePattern unitingNmod = NodePattern.or(
    NodePattern.N.withDependent("nmod|obl", NodePattern.N.after("Conj").withDependent("case", NodePattern.N.form("of|from|for"))),
    NodePattern.N.withDependent("acl", NodePattern.N.after("Conj").withDependent("mark", NodePattern.N.form("of")))
  ).trace("unitingNmod");

  /**
   * Matches "X and Y" subjects that may denote one entity. The conjuncts must be different words.
   * The shapes are a shared "of" argument on either conjunct, a capitalized name with a
   * capitalized compound or possessor, "this/that X and Y" with nothing else attached, and
   * possessed or adjective-modified non-animate or group nouns without numbers.
   */
  private static final NodePattern possiblyUnitingSharedArgument =
    NodePattern.N.pos("NNP?|VBG").withDependent("conj", NodePattern.N.withDependent("cc", NodePattern.N.form("and")).markAs("Conj"))
      .andNot(NodePattern.N.sameWordAs("Conj"))
      .andOr(
        // a shared "of"-like argument unites the conjuncts
        unitingNmod,
        NodePattern.markedNodeMatches("Conj", unitingNmod),
        // two capitalized names may refer to a single entity
      CommonPatterns.capitalized.and(NodePattern.markedNodeMatches("Conj",
        NodePattern.not(CommonPatterns.capitalized).withDependent("compound|nmod:poss", CommonPatterns.capitalized))),
        // "this Tom and Jerry" may be a single entity
      NodePattern.N.withDependent("det", NodePattern.N.form("this|that").beforeHead())
        .withOnlyDependents(NodePattern.N.withHeadRelation("conj|det"))
        .and(NodePattern.markedNodeMatches("Conj", NodePattern.N.pos("NN"))),
        // "his Tom and Jerry costumes" shouldn't be counted as plural
        // "his train and bus" is plural
        NodePattern.N.withDependent("nmod:poss|amod").noDependents("nummod")
          .andOr(
            Semantics.anyGroup,
            NodePattern.custom(n -> Semantics.animacy(n) != Semantics.Animacy.humanLike && Semantics.animacy(n) != Semantics.Animacy.animal)
          )
      );

  /**
   * A plural currency, time or measure noun with a number before it, as in "five dollars". Such
   * amounts often take singular verbs, so their number is ambiguous.
   */
  private static final NodePattern possiblySingleUnit = NodePattern.or(Semantics.currencyPattern, Semantics.timeUnits, Semantics.uomPattern)
    .pos("NNS").withDependent("nummod").beforeHead();

  // 'wrong and nonsensical in the wrong order'
  private static final NodePattern copXcompEllipsis = NodePattern.N.potentialPos("JJ.*").noDependents("cop|aux|aux:pass").markAs("AdjConj")
    .withHead("conj", CommonPatterns.possiblySkipDown("xcomp", NodePattern.N.before("AdjConj").potentialPos("JJ.*|VBG")))
    .trace("copXcompEllipsis");

  /**
   * Matches "which" without punctuation before it, as subject of a clause that may refer to the
   * whole sentence and has a VBZ verb. checkAgreement then suggests commas around the clause.
   */
  private static final NodePattern addCommaBeforeWhich = NodePattern.N.form("which").directlyAfter(NodePattern.not(NodePattern.PUNCT)).withHead(
    "nsubj",
    RelativeClauses.possiblySententialRelativeBasicPattern.and(CommonPatterns.possiblySkipDown("cop|aux|aux:pass", NodePattern.N.pos("VBZ")))
  );

  /**
   * Words that should be capitalized or carry the PRODUCT entity label; getConjNumber counts
   * coordinations of these as plural.
   */
  private static final NodePattern namedEntityLike = NodePattern.or(Semantics.needsCapitalization, NodePattern.N.label("PRODUCT"));
  /**
   * Matches a base-form verb with no auxiliary of its own that is a conjunct of a verb with a
   * non-"do", non-contracted base auxiliary, marked ElidedAux, and no negation. The shared
   * auxiliary was left out before the second verb.
   */
  private static final NodePattern auxEllipsis = NodePattern.N.pos("VB").noDependents("cop|aux|aux:pass")
    .withHead("conj", NodePattern.N.withDependent("aux",
      EnglishTreePatterns.baseAux.noLemma("do").andNot(EnglishTreePatterns.startsWithApostrophe).markAs("ElidedAux"))
      .andNot(EnglishTreePatterns.negated));

  /**
   * Matches an "or", "nor" or "/" that coordinates the last conjunct of a subject. It marks the
   * predicate, the first conjunct as Subj (which must lack adjectives), and LastConj. A "flat"
   * word directly after the conjunct becomes LastConj, so a two-word name counts as one unit. No
   * conjunct may follow LastConj.
   */
  static final NodePattern orInCompoundSubject = NodePattern.N.form("n?or|/").withHead(
    "cc", NodePattern.N.withHead(
      "conj",
      NodePattern.N.withHead("nsubj(:pass)?", NodePattern.N.markAs("Predicate")).noDependents("amod").markAs("Subj")
    )
      .andOr(
        NodePattern.N.withDependent("flat", NodePattern.N.directlyAfterHead().markAs("LastConj")),
        NodePattern.N.markAs("LastConj")
      )
      .noDependents("conj", NodePattern.N.after("LastConj"))
  );

  /**
   * Reports "or"/"nor" subjects whose verb doesn't agree with the nearest conjunct.
   */
  static NodePattern orAgreement() {
    return orInCompoundSubject
      .and(NodePattern.custom((_or, match) -> {
        Node subject = match.getMarkedNode("Subj");
        Node predicate = match.getMarkedNode("Predicate");
        // Picks the conjunct nearest the verb: the first one when the subject follows the finite
        // verb, as in an inverted question, otherwise the last. In "Neither the boys nor the girl
        // are", "girl" is compared with "are".
        Node closest = subject.isAfter(EnglishTreePatterns.findFiniteVerb(predicate)) ? subject : match.getMarkedNode("LastConj");
        match = checkAgreement(predicate, match, closest);
        // A subject that errorPattern already reports is skipped, so the same subject does not
        // yield two competing matches.
        return match != null && !errorPattern.matches(subject) ? match : null;
      }))
      .message("In formal writing, verbs usually agree with the closest nouns in compound subjects joined by '$_'");
  }

  /**
   * Compares the verb's number with the subject's and returns the match with correctors and
   * reported or touched nodes, or null when there is no clear conflict or a filter rejects it.
   */
  @Nullable
  private static NodeMatch checkAgreement(
    Node predicate,
    NodeMatch match,
    Node subject
  ) {
    Node finite = EnglishTreePatterns.findFiniteVerb(predicate);
    Number verbNumber = Number.verbNumber(finite);
    // An auxiliary or verb form with no clear number, such as a past tense, ends the check at
    // once.
    if (verbNumber == Number.ambiguous) return null;

    Number subjectNumber = subjectNumber(subject, predicate);
    
    // A repeated verb like "is are" is handled first by deleting whichever copy disagrees with the
    // subject.
    Node neighbor = findDuplicateNeighbor(finite);
    if (neighbor != null) {
      // When both copies have the same tag there is no basis for choosing one, so nothing is
      // reported.
      if (CommonPatterns.haveSamePos(neighbor, finite)) return null;
      // The neighbor is checked first. In "they is are" with a plural subject, "is" is deleted. If
      // neither copy conflicts, the ordinary check below runs and finds no conflict.
      if (subjectNumber.conflictsWith(Number.verbNumber(neighbor))) return match.withCorrector(NodeCorrector.replace(neighbor, ""));
      if (subjectNumber.conflictsWith(verbNumber)) return match.withCorrector(NodeCorrector.replace(finite, ""));
    }

    if (subjectNumber.conflictsWith(verbNumber)) {
      // Marks the verb, predicate, subject and any "of" modifier of the subject as touched, so
      // these nodes are bound to the match.
      match = match.withTouchedNodes(finite, predicate, subject, Number.findOfNmod(subject));

      boolean relativizer = isRelativizer(subject, predicate);
      Node relHost = null;
      if (relativizer) {
        // For "who/which/that" subjects the real number comes from the antecedent. It is used only
        // when exactly one candidate host noun exists; otherwise relHost stays null.
        List<Node> candidates = EnglishTreePatterns.findRelativeClauseHostCandidates(subject, predicate);
        if (candidates.size() == 1) {
          relHost = candidates.getFirst();
        }
      }

      Node subjEnd = subject.phraseEnd();
      // Built in advance because it is attached either here, for a word after "dear", or later,
      // when the error may come from a missing comma after a form of address.
      @Nullable NodeCorrector addVocativeComma = possiblyVocative.matches(subject) ? NodeCorrector.insertAfter(subjEnd, ",") : null;
      if (likelyVocative.matches(subject)) match = match.withCorrector(addVocativeComma);
      if (theseIs.matches(subject)) match = match.withCorrector(NodeCorrector.replace(subject, "there"));
      // Tries inserting a preposition only when the subject directly precedes the predicate, since
      // that is the "noun noun verb" shape suggestMissingPrepositions handles.
      if (subject.nextNode() == predicate) {
        match = suggestMissingPrepositions(predicate, subject, verbNumber, match);
      }

      // With a known relative-clause host, the noun phrase to change is the host, with its own
      // predicate; otherwise it is the subject and this predicate.
      Node npHead = relHost != null ? relHost : subject;
      Node npPredicate = relHost == null ? predicate : AgreementSet.subjectPredicate(npHead);
      // A bare singular countable noun with no determiner and no label, coordinator, copula, "you"
      // subject, capitalized compound, ordinal, preceding "that", following "of" or advcl head.
      // For such a noun the verb-to-singular fix is skipped; another rule may be missing an
      // article instead.
      NodePattern noDetSingCountNoun = Articles.singularCountableNoun
        .and(Articles.nounWithoutDeterminer)
        .noLabel(".*")
        .noDependents("cc|cop|flat")
        .noDependents("nsubj", NodePattern.N.form("you"))
        .noDependents("compound", CommonPatterns.capitalizedMiddle)
        .noDependents(NodePattern.N.pos("ORD").beforeHead())
        .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("that")))
        .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("of")))
        .andNot(NodePattern.N.withHead(NodePattern.N.withHeadRelation("advcl")));
      boolean skipVerbToSingular = subjectNumber == Number.singular && noDetSingCountNoun.matches(npHead);
  
      // The inverted-auxiliary fix is offered whenever the fronted "only" phrase is present,
      // alongside the number fixes below.
      match = match.withCorrector(addInvertingAux(predicate, subject, subjectNumber, finite));
      if (!skipVerbToSingular) {
        // First alternative: correctors that bring the noun phrase and predicate to the subject's
        // number.
        match = new AgreementSet(npHead, subjectNumber, npPredicate).changeNumber(match);
      }
      // if it's a relative clause, don't fiddle with the predicate of the whole relative clause unless we know which noun it's attached to
      if (!relativizer || relHost != null) {
        // A plural verb is not used as the target when AgreementSet.forcePast matches the
        // predicate.
        if (verbNumber == Number.singular || !AgreementSet.forcePast.matches(predicate)) {
          match = new AgreementSet(npHead, verbNumber, npPredicate).changeNumber(match);
        }
      }

      if (addVocativeComma != null) {
        // the error would likely be caused by the comma
        match = match.withCorrector(addVocativeComma).withReportedNode(subjEnd);
      }

      if (addCommaBeforeWhich.matches(subject)) {
        // Adding commas turns the "which" clause into a parenthetical; if the helper returns null,
        // no comma fix is attached.
        PhraseCommaChange change = PunctuationRules.addCommasQuoteAware(predicate, CommaLicense.NeedCommas.around);
        if (change != null) {
          match = match.withCorrector(change.correct()).withReportedNode(subject);
        }
      }

      // A contracted "n't" on the predicate is reported together with the finite verb, so the
      // highlight covers "don't" rather than only "do".
      Node negation = StreamEx.of(predicate.findDependents("advmod")).findFirst(EnglishTreePatterns.contractedNot::matches).orElse(null);
      match = match.withReportedNodes(negation, finite);

      if (relativizer) {
        // For relative pronouns the whole chain of heads above the subject is touched, since the
        // host noun lies among them.
        match = match.withTouchedNodes(subject.hierarchy());
      }

      Node elidedAux = findElidedAux(predicate);
      if (elidedAux != null) {
        // If the predicate shares an auxiliary with an earlier verb, that auxiliary is offered
        // after the subject's phrase, restoring the auxiliary that was left out.
        match = match.withCorrector(NodeCorrector.insertAfter(subjEnd, " " + elidedAux.lowForm()));
      }

      // Late filters discard the built match: a plural subject before a predicate that may be a
      // noun, or a singular verb whose subject may be a gerund clause.
      if (subjectNumber == Number.plural && notVerb.matches(predicate)) return null;
      if (verbNumber == Number.singular && possibleCsubj.matches(subject)) return null;
      
      // For "it ready"-style sentences with a plural-reading verb, the fix inserts " is" after the
      // subject and reports the subject.
      if (verbNumber == Number.plural && misparsedAdjCopula.matches(predicate)) {
        match = match.withReportedNode(subject)
          .withCorrector(NodeCorrector.insertAfter(subject, " is"));
      }
      
      if (shouldConcede.matches(predicate)) {
        match = match.concedingToOtherGrammarCheckers();
      }
      return touchSuspiciousSentenceBounds(match, predicate.tree());
    }
    // Matching numbers, or an ambiguous subject, give no error.
    return null;
  }

  /**
   * Builds the correction for fronted "only" phrases: an auxiliary before the subject phrase plus
   * the verb reduced to its base form, turning "Only then he knows" into "Only then does he know".
   * Returns null when there is no such phrase.
   */
  private static NodeCorrector addInvertingAux(Node predicate, Node subject, Number subjectNumber, Node finite) {
    if (!invertingPhrase.matches(predicate)) return null;

    // "did" when AgreementSet.forcePast matches, else "does" for a singular subject and "do" for
    // any other number.
    String aux = AgreementSet.forcePast.matches(predicate) ? "did" :
                     subjectNumber == Number.singular ? "does" : "do";
    return NodeCorrector.insertBefore(subject.phraseStart(), aux + " ")
      .join(NodeCorrector.inflect(finite, "VB.*", "VB"));
  }

  /**
   * A verb attached as "dep" that is not an "'s" clitic is a likely stray duplicate of the next
   * verb.
   */
  private static final NodePattern duplicateVerbParsedAsDep = NodePattern.N.withHeadRelation("dep").andNot(EnglishTreePatterns.apostropheS);

  /**
   * Returns the adjacent verb with the same lemma that looks like an accidental repetition of the
   * finite verb, checking the previous token before the next one, or null.
   */
  @Nullable
  private static Node findDuplicateNeighbor(Node finite) {
    Node prev = finite.prevNode();
    if (prev != null && CommonPatterns.haveSameLemma(prev, finite) &&
      (EnglishTreePatterns.duplicateVerbParsedAsSubj.matches(prev) || duplicateVerbParsedAsDep.matches(prev))) return prev;

    Node next = finite.nextNode();
    // The following copy counts only if checkNextVerbDuplication accepts the parse relation
    // between the two.
    if (next != null && CommonPatterns.haveSameLemma(next, finite) && checkNextVerbDuplication(finite, next)) return next;
    
    return null;
  }

  /**
   * Decides whether the same-lemma next word is a duplicate. If it governs the finite verb, the
   * finite verb must be a "dep". If the finite verb is a copula or auxiliary, the next word must
   * have the same relation. Otherwise the next word must be an xcomp/ccomp complement.
   */
  private static boolean checkNextVerbDuplication(Node finite, Node next) {
    if (finite.head() == next) return finite.hasHeadRelation("dep");
    if (finite.hasHeadRelation("cop|aux|aux:pass")) return next.hasHeadRelation(finite.headRelation());
    return next.hasHeadRelation("[xc]comp");
  }

  /**
   * Matches a noun preceded, possibly across adjectives, by a word that could be a noun, marked
   * NmodHead. "A B" may be "A prep B" with the preposition missing.
   */
  private static final NodePattern findPotentialNmodHead = NodePattern.N.pos("NN.*")
    .and(CommonPatterns.afterSkipping(NodePattern.N.withHeadRelation("amod"), NodePattern.N.potentialPos("NN.*").markAs("NmodHead")));

  /**
   * Suggests "noun + preposition + noun" when the earlier noun agrees with the verb where the
   * subject doesn't.
   */
  private static NodeMatch suggestMissingPrepositions(Node predicate, Node subject, Number verbNumber, NodeMatch match) {
    NodeMatch found = findPotentialNmodHead.match(subject);
    if (found == null) return match;
    
    Node prev = found.getMarkedNode("NmodHead");
    // If the earlier noun also conflicts with the verb, a missing preposition would not explain
    // the error, so the match is returned unchanged.
    if (verbNumber.conflictsWith(subjectNumber(prev, predicate))) return match;
    
    // Takes the prepositions from all nominal argument slots of the earlier noun's possible
    // valences, removes duplicates and "of", and keeps those that fit the subject noun. Each
    // becomes its own insertion alternative after the earlier noun.
    List<String> prepositions = StreamEx.of(EnglishValences.potentialValences(prev))
      .flatCollection(a -> a.arguments)
      .distinct()
      .select(EnglishValences.NominalArgument.class)
      .map(a -> a.preposition)
      .filter(p -> p != null && !p.equals("of") && SemCompatibility.isPrepositionApplicable(p, subject))
      .toList();
    return prepositions.isEmpty() ? match 
      : match.withReportedNode(prev)
      .withCorrectors(StreamEx.of(prepositions).map(p -> NodeCorrector.insertAfter(prev, " " + p)).toList());
  }

  /**
   * A "since" clause inside the relative clause of a non-clausal root, likely a whole sentence
   * misparsed as a relative clause.
   */
  private static final NodePattern rootMisparsedAsRelativeSubClause = NodePattern.N.withDependent("mark", NodePattern.N.form("since"))
    .inPhrase(NodePattern.N.withHead("acl:relcl", NodePattern.ROOT.andNot(EnglishTreePatterns.clause)));
  /**
   * "that means/entails/implies" with nothing after the verb, parsed as a relative clause although
   * "that" refers to a previous statement.
   */
  private static final NodePattern sententialThatClause = NodePattern.N.inFormSequence(1, new String[]{"that", "entails|means|implies"})
    .withHeadRelation("acl:relcl")
    .noDependents(NodePattern.N.afterHead());

  /**
   * A possible base verb with no dependents, followed after a space by a glued quote or apostrophe
   * and then a verb. It looks like an imperative with a quoted command as object.
   */
  private static final NodePattern imperativeWithQuotedObject = NodePattern.N.noDependents().spaceAfter()
    .directlyBefore(EnglishTreePatterns.aposOrQuote.noSpaceAfter().directlyBefore(NodePattern.N.pos("VB.*")))
    .potentialPos("VB");
  /**
   * A sentence-initial "fir..." word before "of all", likely a misspelled "first of all".
   */
  private static final NodePattern likelyFirstOfAllTypo = NodePattern.N.inFormSequence(0, "fir.*", "of", "all");

  /**
   * A verb glued to a following "'s", usually a typo that the tagger misreads.
   */
  private static final NodePattern typoApostropheS = NodePattern.N.pos("VB.*").directlyBefore(EnglishTreePatterns.apostropheS.noSpaceBefore());

  /**
   * A token right after "=", which looks like code rather than prose.
   */
  private static final NodePattern looksLikeCode = NodePattern.N.directlyAfter(NodePattern.N.form("=")).trace("looksLikeCode");

  /**
   * Predicates exempt from the number check. Subject-level cases include unknown-spelling nouns,
   * "I" (handled by iDisagreement), "dear", and known typos. Parse-level cases include misattached
   * or doubled copulas, inverted questions, subjunctive "were", "as it were", code, "let's" and
   * several passive auxiliaries. Time-word subjects whose copula already agrees also appear.
   */
  private static final NodePattern noVerbAgreementCheck = NodePattern.or(
    NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.or(
      NodePattern.N.pos("NNS?").andNot(NodePattern.custom(node -> node.tree().treeSupport().isAcceptedBySpellchecker(node.form()))),
      NodePattern.N.form("I|dear"),
      NodePattern.N.pos("NN").withDependent("amod", NodePattern.N.withDependent("conj",
        NodePattern.N.withDependent("cc", NodePattern.N.form("and")))).trace("ambiguous subject"),
      NodePattern.N.potentialPos("VBZ").form("controls|checks").noDependents("det", NodePattern.N.onlyPos("DT")),
      SubjectVerbAgreement.imperativeWithQuotedObject,
      likelyFirstOfAllTypo
    )),
    NodePattern.N.withHeadRelation("csubj|acl:relcl|advcl:relcl")
      .withDependent("cop", CommonPatterns.firstChildPhrase).trace("misattached cop"),
    NodePattern.N.withHeadRelation("xcomp").withDependent("csubj", NodePattern.N.afterHead()).trace("csubj under xcomp"),
    NodePattern.N.withDependent("csubj:pass", NodePattern.N.afterHead()),
    NodePattern.N.withDependent("case").noDependents("cop").trace("misparsed NP"),
    SubjectVerbAgreement.sententialThatClause,
    NodePattern.N.withDependent("cop", NodePattern.N.markAs("Cop1"))
      .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl", NodePattern.N.after("Cop1").markAs("Subj"))
      .withDependent("cop", NodePattern.N.after("Subj")).trace("two cops around subj"),
    WordOrder.topLevelInvertedQuestion,
    Questions.questionWithOmittedAux.withDependent("nsubj|obj", NodePattern.N.form("any(one|body|thing)")),
    EnglishTreePatterns.unlikelyToBeVerb.noDependents("cop"),
    NodePattern.N.pos("NN.*").withDependent("nsubj", NodePattern.or(Semantics.timePoints, Semantics.timeUnits.noDependents("det|nmod:poss")))
      .withDependent("cop", NodePattern.custom(cop -> !Number.verbNumber(cop).conflictsWith(subjectNumber(cop.head(), cop)))),
    NodePattern.N.inFormSequence(2, "as", "it", "were"),
    NodePattern.N.withDependent("advmod", EnglishTreePatterns.negation.noSpaceBefore().directlyAfter(CommonPatterns.letterWord.noPos())),
    NodePattern.N.inFormSequence(1, "batch", "changes?").trace("batch changes?"),
    SubjectVerbAgreement.irrealisVP,
    SubjectVerbAgreement.copXcompEllipsis,
    SubjectVerbAgreement.looksLikeCode,
    NodePattern.N.withDependent("mark", NodePattern.N.form("with")),
    rootMisparsedAsRelativeSubClause,
    EnglishTreePatterns.letS,
    typoApostropheS,
    CommonPatterns.severalDependents("aux:pass").trace("several aux:pass"),
    NodePattern.N.withDependent("mark", NodePattern.N.form("than"))
      .withHead("advcl", NodePattern.N.pos("VBG").noDependents("cop|aux|aux:pass"))
      .trace("misparsed 'anyone going faster than you is a maniac'")
  );

  /**
   * Each condition vetoes the check: exempt predicates, a subject that may be an intro phrase,
   * confusable-word typos (handled elsewhere), a word before the predicate that may be a "may"
   * typo, a missing-verb shape, or a subject that may belong to a preceding verb.
   */
  private static boolean shouldCheckAgreement(Node predicate, Node subject) {
    return !noVerbAgreementCheck.matches(predicate) && !maybeIntroMisclassifiedAsSubject(subject, predicate) &&
      !WordConfusion.wheyThey.matches(subject) &&
      !WordConfusion.inIt.matches(subject) &&
      !WordConfusion.myMayTypo.matches(predicate.prevNode()) &&
      !MissingVerb.pattern.matches(predicate) &&
      !possiblyMisattachedNP.matches(subject);
  }

  /**
   * When the last token is not ".", "?" or "!", that token is touched too, so the match is tied to
   * a sentence whose end may be missing.
   */
  private static NodeMatch touchSuspiciousSentenceBounds(NodeMatch match, Tree tree) {
    Node lastNode = tree.nodes().getLast();
    if (!lastNode.hasForm("[.?!]")) {
      match = match.withTouchedNode(lastNode);
    }
    return match;
  }

  /**
   * Intro separators are non-hyphen dashes, commas and parentheses.
   */
  private static final NodePattern introSeparator = NodePattern.or(
    EnglishTreePatterns.dashes.andNot(CommonPatterns.noSpaceHyphen), NodePattern.N.form("[,()]"));

  /**
   * Exactly one separator between subject and predicate suggests the subject is really an
   * introductory or vocative phrase: "John, are you..." is skipped. Two separators, as around a
   * parenthetical, don't trigger it.
   */
  private static boolean maybeIntroMisclassifiedAsSubject(Node subject, Node predicate) {
    return subject.nextUntil(predicate).filter(introSeparator::matches).count() == 1;
  }

  /**
   * A closing parenthesis directly before an "nmod", or an adjective of one.
   */
  private static final NodePattern closingBracket = CommonPatterns.closingParen
    .directlyBefore(NodePattern.or(NodePattern.N.withHeadRelation("nmod"),
      NodePattern.N.withHead("amod", NodePattern.N.withHeadRelation("nmod"))));

  /**
   * Sentence-initial words that are probably verbs or adjectives but were parsed as part of a noun
   * subject, giving a subjectless sentence.
   */
  private static final NodePattern misparsedSubjectlessSentence =
    NodePattern.or(NodePattern.N.withDependent("amod", CommonPatterns.firstWord.potentialPos("VB[DG]")),
       CommonPatterns.firstWord.and(EnglishTreePatterns.unlikelyToBeNoun))
      .withHead("nsubj(:pass|:outer)?|csubj(:pass)?",
        NodePattern.N.potentialPos("NN.*").andNot(EnglishTreePatterns.unlikelyToBeNoun));
  /**
   * A proper noun under another proper noun that is a compound of a non-proper-noun head;
   * possiblyMisparsedSubject excludes this shape from its conjunct-in-modifier case.
   */
  private static final NodePattern nnpConjCompound = NodePattern.N.pos("NNP")
    .withHead(NodePattern.N.pos("NNP").withHead("compound", NodePattern.N.noPos("NNP")));
  /**
   * Subject shapes that indicate a wrong parse, each making the number ambiguous, e.g. "auto"
   * before the head, conjuncts inside modifiers, a coordinator without a conjunct relation,
   * subjectless misparses, "after/before" modifiers, hyphenated "re-...ing" adjectives, a
   * parenthesis before a modifier, and adjective-like lemmas.
   */
  private static final NodePattern possiblyMisparsedSubject = NodePattern.or(
    NodePattern.N.form("auto").directlyBeforeHead().noDependents(),
    NodePattern.N.withDependent("case", EnglishTreePatterns.caseAfterUnknown.directlyAfter(NodePattern.N.withDependent("cop"))),
    NodePattern.N.withDependent("nmod|compound", NodePattern.N.withDependent("conj", NodePattern.not(nnpConjCompound))),
    NodePattern.N.withDependent("conj", NodePattern.N.withDependent("cc").withDependent("compound").noDependents("cop")),
    NodePattern.N.noHeadRelation("conj").withDependent("cc").trace("misparsed X and Y support compound coordination"),
    misparsedSubjectlessSentence,
    NodePattern.N.withDependent("nmod", NodePattern.N.withDependent("case", NodePattern.N.form("after|before"))),
    NodePattern.N.withDependent("amod", NodePattern.N.inFormSequence(2, "re", "-", ".*ing")).directlyBeforeHead(),
    NodePattern.N.inPhrase(NodePattern.N.inFormSequence(1, "typing", "assists?")),
    NodePattern.N.directlyBefore(CommonPatterns.openingParen.before(closingBracket)),
    NodePattern.N.lemma(EnglishTreePatterns.adjectiveUnlikelyToBeNounLemmas)
  );

  /**
   * A subject opened or closed by a glued quote or apostrophe, enclosed in quotes, or with a quote
   * attached. A quoted term may name a single item whatever its form.
   */
  private static final NodePattern quotedSubject = NodePattern.or(
    NodePattern.N.withPhraseStart(EnglishTreePatterns.aposOrQuote.noSpaceAfter()),
    NodePattern.N.withPhraseEnd(EnglishTreePatterns.aposOrQuote.noSpaceBefore()),
    NodePattern.N.withPhraseStart(NodePattern.N.directlyAfter(EnglishTreePatterns.aposOrQuote.noSpaceAfter()))
      .withPhraseEnd(NodePattern.N.directlyBefore(EnglishTreePatterns.aposOrQuote.noSpaceBefore())),
    NodePattern.N.withDependent("punct", EnglishTreePatterns.aposOrQuote)
  );

  /**
   * A modifier noun with a human or animal possessor, as in "one of my friends who...". The
   * relative clause may attach to either noun.
   */
  private static final NodePattern oneOfMy =
    NodePattern.N.withHeadRelation("nmod").withDependent("nmod:poss",
      NodePattern.or(Semantics.Animacy.humanLike.pattern, Semantics.Animacy.animal.pattern));
  /**
   * Matches a head with an appositive set off by a leading comma, with no relative clause,
   * determiner or adverb, and no determiner on the head. This may be a list misparsed as
   * apposition.
   */
  private static final NodePattern listLikeAppos = NodePattern.N.withDependent(
    "appos", CommonPatterns.phraseStartsWithComma.noDependents("acl:relcl|det|advmod")
  ).noDependents("det").trace("listLikeAppos");
  /**
   * A bare singular "of" modifier that cannot be plural and whose head is not a type word. The
   * writer may have meant the plural, so it is not trusted as a relative host.
   */
  private static final NodePattern possiblyIntendedPlural = NodePattern.N.pos("NN")
    .withHead("nmod", NodePattern.not(EnglishTreePatterns.typeSynonyms))
    .withDependent("case", NodePattern.N.form("of")).noDependents("det|nmod:poss|nummod").noPotentialPos("NNS")
    .trace("possiblyIntendedPlural");

  /**
   * The main agreement rule. It starts from any subject or possible vocative, runs checkAgreement
   * against the subject's head, and applies shouldCheckAgreement; iDisagreement is an independent
   * alternative.
   */
  static final NodePattern errorPattern = NodePattern.or(
    NodePattern.or(
      EnglishTreePatterns.subject,
      possiblyVocative
    ).and((subj, match) -> checkAgreement(subj.head(), match, subj)).and(subj -> shouldCheckAgreement(subj.head(), subj)),
    iDisagreement()
  ).message("Subject-verb agreement seems to be violated");

  /**
   * Works out a subject's number with the predicate as context, returning ambiguous whenever the
   * parse may be wrong. The order matters: parse-error checks first, then coordination,
   * apposition, relative pronouns, and finally the phrase itself.
   */
  @NotNull
  static Number subjectNumber(Node subject, @Nullable Node predicate) {
    if (brokenSubj.matches(subject)) return Number.ambiguous;
    // Quote checks apply only with a predicate, so callers passing null, such as when reading a
    // conjunct alone, still get a number for quoted phrases.
    if (predicate != null && quotedSubject.matches(subject)) return Number.ambiguous;
    // A clausal subject is singular only in the plain shapes singularCsubj accepts; other clausal
    // subjects are ambiguous.
    if (subject.headRelation().startsWith("csubj")) return singularCsubj.matches(subject) ? Number.singular : Number.ambiguous;

    List<Node> conjs = subject.findDependents("conj");
    if (!conjs.isEmpty()) {
      // A null result means the coordination gave no verdict, so the checks below continue.
      Number coordinated = getConjNumber(subject, predicate, conjs);
      if (coordinated != null) return coordinated;
    }

    List<Node> appositives = subject.findDependents("appos");
    // Two or more appositives make the phrase structure too uncertain.
    if (appositives.size() > 1) {
      return Number.ambiguous;
    }
    if (appositives.size() == 1) {
      // A plural or singular noun directly after the subject, parsed as its appositive, may be a
      // compound part, so the number is ambiguous.
      if (appositives.getFirst().prevNode() == subject && appositives.getFirst().hasPos("NNS?")) {
        return Number.ambiguous;
      }
    }
    if (listLikeAppos.matches(subject)) return Number.ambiguous;

    if (possiblyMisparsedSubject.matches(subject)) return Number.ambiguous;
    
    if (CommonPatterns.beforeSlashOrParenth.matches(subject)) return Number.ambiguous;

    if (singularCopulaAllowed.matches(predicate)) return Number.ambiguous;
    
    // For "who/which/that" the number comes from the candidate hosts. Any host that is
    // coordinated, is a conjunct, follows "one of my", is misparsed, has its own agreement error,
    // is quoted or bracketed, may be meant as plural, or has a list-like appositive makes it
    // ambiguous.
    if (predicate != null && isRelativizer(subject, predicate)) {
      List<Node> hosts = EnglishTreePatterns.findRelativeClauseHostCandidates(subject, predicate);
      if (hosts.stream().anyMatch(n ->
        n.findDependents("conj").stream().anyMatch(c -> c.isBefore(subject)) || n.hasHeadRelation("conj") || oneOfMy.matches(n) ||
        possiblyMisparsedSubject.matches(n) || errorPattern.matches(n) || quotedSubject.matches(n) ||
        CommonPatterns.beforeSlashOrParenth.matches(n) || possiblyIntendedPlural.matches(n) || listLikeAppos.matches(n))) return Number.ambiguous;
      
      Set<Number> possibilities = StreamEx.of(hosts).map(n -> npNumberWithoutConjuncts(n)).toSet();
      // The hosts must agree on a single number; an empty host list gives an empty set and so
      // ambiguous.
      return possibilities.size() == 1 ? possibilities.iterator().next() : Number.ambiguous;
    }

    Number number = npNumberWithoutConjuncts(subject);
    // A singular reading is not trusted if the subject had conjuncts that getConjNumber did not
    // resolve, or if an "and" before the predicate might have coordinated the subject.
    if (number == Number.singular && (!conjs.isEmpty() || predicate != null && hasPossibleConjAmbiguityBetween(subject, predicate))) return Number.ambiguous;

    return number;
  }

  /**
   * Gives the number of a coordinated subject: singular, plural or ambiguous, or null when none of
   * these cases applies.
   */
  private static @Nullable Number getConjNumber(Node subject, @Nullable Node predicate, List<Node> conjs) {
    if (possiblyUnitingSharedArgument.matches(subject)) return Number.ambiguous;
    if (Number.theAdjCoordination.matches(subject)) return Number.ambiguous;
    if (gerundObjMisparsedAsCompound.matches(subject)) return Number.ambiguous;
    if (csubjMisparsedAsIntroductoryPhrase.matches(subject)) return Number.ambiguous;
    if (hasClauseCompoundAmbiguity.matches(subject)) return Number.ambiguous;
    // Pairs from the loaded list are ambiguous: the subject's form is the key and the word two
    // positions on must be among its listed second words.
    if (xAndYConj.matches(subject) && xToYAmbiguous.getOrDefault(subject.lowForm(), List.of()).contains(subject.neighbor(2).lowForm())) {
      return Number.ambiguous;
    }
    if (xAndYSingular.matches(subject)) return Number.singular;

    // A parenthesis between the subject and its first conjunct may hide a parenthetical, so the
    // coordination is not trusted.
    if (subject.nextUntil(conjs.getFirst()).anyMatch(n -> n.hasForm("\\("))) return Number.ambiguous;
    if (modConjAmbiguity.matches(subject)) return Number.ambiguous;
    if (conjs.stream().anyMatch(EnglishTreePatterns.clause::matches)) return Number.ambiguous;

    List<Node> allConjs = StreamEx.of(subject).append(conjs).toList();
    // Conjuncts that may describe one entity, or a pair of similar opposites, are not counted as a
    // plural set.
    if (Semantics.canDescribeSameEntity(allConjs)) return Number.ambiguous;
    if (allConjs.size() == 2 && Semantics.areSimilarOpposites(allConjs.get(0), allConjs.get(1))) return Number.ambiguous;

    Node finite = predicate == null ? null : EnglishTreePatterns.findFiniteVerb(predicate);

    Node last = conjs.getLast();
    Node cc = last.findSingleDependent("cc");
    // For "or"/"nor" subjects the verb's position matters. With the verb after the subject, plural
    // needs both the first and the last conjunct plural. With a sentence-initial verb, singular
    // needs both singular. Anything else is ambiguous.
    if (orInCompoundSubject.matches(cc) && finite != null) {
      if (finite.isAfter(subject)) {
        return conjunctNumber(subject) == Number.plural && conjunctNumber(last) == Number.plural ? Number.plural : Number.ambiguous;
      }

      if (CommonPatterns.firstWord.matches(finite)) {
        return conjunctNumber(subject) == Number.singular && conjunctNumber(last) == Number.singular ? Number.singular : Number.ambiguous;
      }
    }

    // "and" usually makes the subject plural. A second conjunct opening with a comma or hyphen is
    // ambiguous, since it may be an aside.
    if (cc != null && cc.hasForm("and")) {
      if (allConjs.size() == 2 && (CommonPatterns.comma.matches(allConjs.get(1).phraseStart()) ||
        CommonPatterns.HYPHEN_LIKE_NODE.matches(allConjs.get(1).phraseStart()))) {
        return Number.ambiguous;
      }

      // Plural unless the subject has a "no/each/every" determiner, an appositive, or
      // all-capitalized conjuncts, the subject follows "be", or the coordinator is "and not", as
      // in "X and not Y is".
      if (!NodePattern.N.withDependent("det", NodePattern.N.lemma("no|each|every")).matches(subject) &&
        !subject.hasDependent("appos") &&
        // Tigers and Lions
        !allConjs.stream().allMatch(CommonPatterns.capitalized::matches) &&
        !subjectAfterBe.matches(predicate) &&
        (!cc.isAfter(subject) || cc.nextNode() == null || !cc.nextNode().hasForm("not"))) {
        return Number.plural;
      }

      // All-capitalized or product conjuncts are still plural when they form separate named
      // entities; with more than two conjuncts and an appositive the list may be misread, so the
      // result is ambiguous.
      if (allConjs.stream().allMatch(namedEntityLike::matches) && !isSingleNamedEntity(allConjs.get(0), allConjs.getLast())) {
        if (allConjs.size() > 2 && subject.hasDependent("appos")) {
          return Number.ambiguous;
        }
        return Number.plural;
      }
    }

    return null;
  }

  private static Number conjunctNumber(Node conjunct) {
    return conjunct.hasForm("I") ? Number.plural : npNumberWithoutConjuncts(conjunct);
  }

  /**
   * Two conjunct heads form one named entity if they match the special multi-word agency pattern
   * spanning three tokens, or share an equal non-null entity annotation.
   */
  private static boolean isSingleNamedEntity(Node node1, Node node2) {
    if (Semantics.customsAndBorderProtection.matches(node1) && node2 == node1.neighbor(3)) return true;
    
    SentenceWithNERAnnotations.Annotation ner1 = node1.nerAnnotation();
    return ner1 != null && ner1.equals(node2.nerAnnotation());
  }

  private static boolean hasPossibleConjAmbiguityBetween(Node start, @NotNull Node end) {
    // True if some "and" lies between subject and predicate with no "between" before it. "The gap
    // between X and Y is" is therefore not made ambiguous.
    return start.nextUntil(end).anyMatch(n -> n.hasForm("and") && start.nextUntil(n).noneMatch(c -> c.hasForm("between")));
  }

  private static boolean isRelativizer(Node subject, Node predicate) {
    // A subject counts as a relative pronoun only inside a relative clause attached to a noun, and
    // only if it is "who" or an unambiguous "which"/"that".
    return realRelCl.matches(predicate) && definitelyRelativizer.matches(subject);
  }

  /**
   * Gives the number of a noun phrase while ignoring coordination, combining the head noun's
   * group-aware number with the numbers its determiners and adjectives imply.
   */
  private static @NotNull Number npNumberWithoutConjuncts(Node noun) {
    if (noun.hasLemma("some|the|that|none")) return Number.ambiguous;
    if (possiblySingleUnit.matches(noun)) return Number.ambiguous;

    // "we", "they" and "you" are plural unless modified, like "the old you", and "he", "she",
    // "it", "one" and "I" are singular.
    if (noun.hasForm("we|they|you")) {
      return modifiedPronoun.matches(noun) ? Number.ambiguous : Number.plural;
    }
    if (noun.hasForm("s?he|it|one|I")) {
      return Number.singular;
    }
    if (hasClauseCompoundAmbiguity.matches(noun) || groupNumberIssue.matches(noun) || onOffPremises.matches(noun)) {
      return Number.ambiguous;
    }

    // Numbers from all specifiers and the noun itself are collected, while null specifier results
    // add nothing. A plural determiner with a singular noun puts both in the set, and so does a
    // noun with neither.
    Set<Number> numbers = new HashSet<>();
    List<Node> specifiers = getSpecifiers(noun);
    for (Node det : specifiers) {
      Number number = Number.specifierNumber(det);
      if (number != null) {
        numbers.add(number);
      }
    }

    numbers.add(Number.npNumberGroupAware(noun));
    // Both present or neither present means ambiguous; an ambiguous entry never decides the
    // result.
    if (numbers.contains(Number.singular) == numbers.contains(Number.plural)) return Number.ambiguous;
    return numbers.contains(Number.singular) ? Number.singular : Number.plural;
  }

  /**
   * Returns the noun's determiners and adjectives, dropping a leading "that" in the false parse
   * the comment describes.
   */
  private static List<Node> getSpecifiers(Node noun) {
    Node head = noun.head();
    List<Node> specifiers = noun.findDependents("det|amod");

    // avoid a false parsing like "To be establishing that concept is beyond the scope of this discussion."
    if (!specifiers.isEmpty() && specifiers.getFirst().hasForm("that") && head != null && head.hasHeadRelation("ccomp|xcomp")) {
      // The returned list is a view of the dependents list without its first element.
      return specifiers.subList(1, specifiers.size());
    }

    return specifiers;
  }

  /**
   * Subject shapes where the parser likely put a non-subject in the subject slot, so the number is
   * ambiguous. Examples include a base-form clausal subject, objects of possibly imperative verbs,
   * a subject after "hey", subjects attached by "dep|mark", and a single-comma appositive.
   */
  private static final NodePattern brokenSubj = NodePattern.or(
    NodePattern.N.withHeadRelation("csubj").pos("VB"),
    NodePattern.N.withHeadRelation("nsubj").andOr(
      NodePattern.N.pos("NN.*").withHead(NodePattern.N.withHead("ccomp", EnglishTreePatterns.possiblyImperativeVB.noDependents("obj"))
        .noDependents("mark")),
      NodePattern.N.pos("NN.*")
        .and(CommonPatterns.afterSkipping(CommonPatterns.comma,
          NodePattern.N.pos("NN.*").withHead(NodePattern.N.withHeadRelation("xcomp"))))
        .withHead(NodePattern.N.withHead("parataxis", EnglishTreePatterns.possiblyImperativeVB)),
      NodePattern.N.beforeHead().withDependent("amod", EnglishTreePatterns.possiblyImperativeVB)
        .withHead(NodePattern.N.potentialPos("NN.*")).andNot(NodePattern.N.withNextSibling(NodePattern.N.beforeHead())),
      NodePattern.N.withHead(NodePattern.ROOT.withDependent("case").noDependents("cop|aux|aux:pass").potentialPos("NN.*"))
        .trace("nmod misparsed as a root clause"),
      NodePattern.N.directlyAfterHead().withHead(NodePattern.N.pos("VB.*").withHeadRelation("conj").noDependents("expl").noLemma("be"))
        .trace("misparsed obj in 'and helps you do something'"),
      NodePattern.N.withDependent("acl", NodePattern.N.pos("VBG").withDependent("mark", NodePattern.N.form("for"))
        .noDependents(NodePattern.N.afterHead()))
        .message("oversplit 'option for sorting include directives'"),
      NodePattern.N.withDependent("nmod:poss", NodePattern.N.onlyPos("VB.*")).trace("verbal possessive"),
      NodePattern.N.withPrevSibling(NodePattern.N.form("part|half|third|quarter").withHeadRelation("obl")),
      NodePattern.N.withHead(EnglishTreePatterns.possiblyImperativeVB.noLemma("do"))
        .trace("imperative verb object misparsed as a subject"),
      NodePattern.N.withHead(NodePattern.N.pos("ORD").noDependents("cop")).trace("misparsed before ORD")
    ),
    NodePattern.N.withHeadRelation("nsubj(:pass)?").andOr(
      NodePattern.N.withPrevSibling(NodePattern.N.form("hey")).trace("misparsed vocative"),
      NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("cc")).markAs("Subj")
        .withNeighbor(-2, NodePattern.N.pos("VBG").withDependent("case", NodePattern.N.form("before|after|since|until")))
        .noDependents(NodePattern.N.beforeHead())
    ),
    NodePattern.N.withDependent("dep|mark").trace("dep|mark"),
    NodePattern.N.beforeHead().withDependent("appos",
      CommonPatterns.phraseStartsWithComma.andNot(CommonPatterns.phraseEndsWithComma)).trace("suspicious single-comma appos")
  );

  /**
   * A sentence-initial possible verb followed by a root that could be noun or verb and then a
   * noun, as in "Update config files"; it can be read as verb + compound object.
   */
  private static final NodePattern couldBe_vb_compound_obj = CommonPatterns.firstWord.potentialPos("VB.*")
    .withNeighbor(1, NodePattern.ROOT.pos("VB").potentialPos("NN").directlyBefore(NodePattern.N.pos("NN.*")))
    .withNeighbor(2, NodePattern.N.pos("NN.*"));

  /**
   * Compounds split into clauses: a noun with a preposition marker after a subject noun, or a noun
   * object under a gerund clausal subject.
   */
  private static final NodePattern compoundMisparsedAsClause = NodePattern.or(
    NodePattern.N.pos("NN").withDependent("mark", NodePattern.N.pos("IN"))
      .directlyAfter(NodePattern.N.directlyBeforeHead().withHeadRelation("nsubj").potentialPos("NN.*")),
    NodePattern.N.directlyAfterHead().withHead("obj", NodePattern.N.pos("NN|VBG").withHeadRelation("csubj")).trace("modernizing development")
  );
  /**
   * A gerund adjective or compound before a noun that may really be a verb with its object, as in
   * "following redirects".
   */
  private static final NodePattern gerundObjMisparsedAsCompound = NodePattern.N.beforeHead().andOr(
    NodePattern.N.withDependent("amod", CommonPatterns.firstChildPhrase.potentialPos("VBG"))
      .trace("following redirects"),
    NodePattern.N.withDependent("compound", CommonPatterns.firstChildPhrase
    .withDependent("compound", CommonPatterns.firstChildPhrase.pos("VBG")))
      .trace("Debugging method chains")
  );
  /**
   * A coordinated subject after an oblique introduced by a possible gerund, as in "including the
   * license, changelog and readme".
   */
  private static final NodePattern csubjMisparsedAsIntroductoryPhrase =
    NodePattern.N.withHeadRelation("nsubj").withDependent("conj")
      .withPrevSibling(NodePattern.N.withHeadRelation("obl").withDependent("case", NodePattern.N.potentialPos("VBG")))
    .trace("including the license, changelog and readme");
  /**
   * "which" directly before a noun with an immediate noun object whose conjunct chain has a
   * relative clause, likely a misparse where "which" is not the relative subject.
   */
  private static final NodePattern misparsedGenitiveWhich = NodePattern.N.form("which").directlyBeforeHead()
    .directlyBefore(
      NodePattern.N.potentialPos("NN.*").withDependent("obj", NodePattern.N.pos("NN.*").directlyAfterHead()
        .and(CommonPatterns.possiblySkipDown("conj", NodePattern.N.withDependent("acl:relcl"))))
    );
  /**
   * "who", or "which"/"that" not after a comma and not in the genitive misparse, with no
   * dependents of its own.
   */
  private static final NodePattern definitelyRelativizer = NodePattern.or(
    NodePattern.N.form("who"),
    NodePattern.N.form("which|that").andNot(misparsedGenitiveWhich).andNot(NodePattern.N.directlyAfter(CommonPatterns.comma))
  ).noDependents();

  /**
   * Subjects whose words may be a verb phrase or a compound rather than subject + verb, such as
   * capitalized menu-like titles, tool commands, "X-Y" misreadings, terms like "pull request"
   * split across subject and verb, and noun-phrase roots misread as a clause. Each gives an
   * ambiguous number.
   */
  static final NodePattern hasClauseCompoundAmbiguity = NodePattern.or(
    NodePattern.N.potentialPos("VB").directlyBefore(CommonPatterns.capitalized.directlyBefore(CommonPatterns.capitalized))
      .trace("Search Include Patterns"),
    couldBe_vb_compound_obj.trace("could be verb + compound obj"),
    NodePattern.N.withHeadRelation("csubj").andOr(
      NodePattern.N.withDependent("det"),
      NodePattern.N.noDependents("mark").withHead(NodePattern.N.pos("VBP?"))
        .withDependent("obj", NodePattern.N.pos("NNS").withDependent("compound").noDependents("det|amod"))
    ).trace("csubj clause compound ambiguity"),
    NodePattern.N.withDependent("acl", NodePattern.N.pos("VBG").noDependents("case|mark")).beforeHead()
      .withHead("nsubj", NodePattern.N.noDependents("cop")).trace("numbers staying the same means X"),
    NodePattern.N.directlyBefore(CommonPatterns.noSpaceHyphen).withNeighbor(2, NodePattern.N.markAs("Next"))
      .withHead("nsubj", NodePattern.N.alreadyMarkedAs("Next")).trace("auto-update parsed as subject+predicate"),
    NodePattern.N.directlyBeforeHead().directlyBefore(
      NodePattern.or(
        SubjectVerbAgreement.couldBeNnsVb.trace("couldBeNnsVb"),
        NodePattern.N.inFormSequence(1, "space", "cloud"),
        NodePattern.N.inFormSequence(1, "octopus", "deploy"),
        Semantics.dockerCompose,
        Semantics.composeForX,
        NodePattern.N.inFormSequence(0, "start", "offset"),
        NodePattern.N.inFormSequence(1, "pull", "request"),
        NodePattern.N.inFormSequence(0, "return", "type"),
        NodePattern.N.inFormSequence(0, "focus", "border"),
        NodePattern.N.inFormSequence(0, "foreground|background", "color"),
        NodePattern.N.inFormSequence(0, "query", "language"),
        NodePattern.N.inFormSequence(0, "build|compose", "artifacts?"),
        NodePattern.N.inFormSequence(0, "deny", "states?"),
        NodePattern.N.form("ready|instance|bar|lists?")
      )
    ).trace("subj directly before verb-compound ambiguity"),
    NodePattern.N.directlyAfter(NodePattern.N.directlyBeforeHead().withHeadRelation("compound").pos("NNS"))
      .pos("NN").potentialPos("VBN").trace("misparsed VBN"),
    NodePattern.N.directlyBeforeHead().withHead("nsubj", NodePattern.N.potentialPos("NNS?"))
      .withNextSiblingIncludingOtherSide(NodePattern.N.withHeadRelation("obl").withNextSibling(NodePattern.N.withHeadRelation("advcl")
        .withPhraseStart(NodePattern.N.form("as").directlyAfter(NodePattern.N.pos("NNS?"))))
    ).trace("'[Compound Subj Nmod as Nmod] Verb' misparsed as 'Subj Verb Obl [as Subj Verb]'"),
    // "Runner X and Y are OK" parsed as ROOT + conjunction predicate
    NodePattern.N.withPhraseStart(NodePattern.N.directlyAfter(NodePattern.ROOT.pos("NN").markAs("MisattachedCompound")))
      .withHead("nsubj(:pass|:outer)?|csubj(:pass)?",
      NodePattern.N.withHead("conj", NodePattern.N.alreadyMarkedAs("MisattachedCompound"))
    ).trace("'Root X and Y are OK' misparsed as ROOT + 'X and Y are OK' conj clause"),
    compoundMisparsedAsClause.trace("compoundMisparsedAsClause"),
    NodePattern.N.inFormSequence(0, "git", "push|pull|reset|add|commit|log|clean|clone|fetch|merge|rebase|revert")
      .directlyBeforeHead().trace("git command"),
    NodePattern.N.inFormSequence(1, "squash", "commits?").trace("squash commits"),
    gerundObjMisparsedAsCompound,
    NodePattern.N.withHead("nsubj", NodePattern.N.potentialPos("NN").markAs("Noun")
        .withDependent("xcomp", NodePattern.N.pos("NN.*").and(CommonPatterns.closestDepToHead)))
      .withDependent("nmod", NodePattern.N.directlyBefore("Noun")).trace("misparsed missing verb: increase of X number (is) something"),
    NodePattern.N.beforeHead().markAs("Subj").withHead(
      "nsubj.*",
      NodePattern.ROOT
        .andOr(
          NodePattern.N.potentialPos("NN.*").directlyAfter(NodePattern.N.inPhrase(NodePattern.N.alreadyMarkedAs("Subj"))).andOr(
            CommonPatterns.lastWord, NodePattern.N.directlyBefore(CommonPatterns.lastWord.pos("NN.*")),
            NodePattern.N.withOnlyDependents(NodePattern.or(NodePattern.N.beforeHead(), NodePattern.N.withHeadRelation("punct|advcl")))),
          NodePattern.N.pos("VB").directlyBefore(EnglishTreePatterns.verbAsCompoundToleratingHead).directlyAfter(NodePattern.N.pos("VB.*")),
          NodePattern.N.withDependent("obj", CommonPatterns.surroundedByMarkup.withPhraseEnd(CommonPatterns.lastToken)),
          NodePattern.N.inFormSequence(1, "stack", "trace")
        ).noDependents("obj", NodePattern.N.before("Subj")).trace("misparsed root NP")
    )
  );

  /**
   * Clausal subjects treated as singular: the head has no copula and is not a conjunct, the
   * clause's object or oblique is not coordinated, and no compound ambiguity exists.
   */
  private static final NodePattern singularCsubj = NodePattern.N.withHead("csubj.*", NodePattern.N.noDependents("cop").noHeadRelation("conj"))
    .andNot(CommonPatterns.possiblySkipDown("i?obj|obl", NodePattern.N.withDependent("conj")))
    .andNot(hasClauseCompoundAmbiguity);

  /**
   * Matches "I" with a verb or auxiliary of the wrong form and builds the fix.
   */
  private static NodePattern iDisagreement() {
    // Wrong forms and their fixes: "were" to "was", "are" not before "not" to "am", other forms of
    // "be", "does" to "do", and any VBZ except "'s" inflected to VBP.
    NodePattern disagreement1Sg = NodePattern.or(
      NodePattern.N.form("were").correct(NodeCorrector.replace("was")),
      NodePattern.N.form("are").andNot(NodePattern.N.directlyBefore(NodePattern.N.lemma("not"))).correct(NodeCorrector.replace("am", "ate")),
      NodePattern.N.lemma("be").noForm("am|['’`‘][ms]|was|ai")
        .andNot(NodePattern.N.inFormSequence(0, "are", EnglishTreePatterns.contractedNot.getFormRegex(), "I")).and((node, match) -> {
        Node next = node.nextNode();
        boolean negated = next != null && next.hasLemma("not");
        boolean contracted = EnglishTreePatterns.startsWithApostrophe.matches(node);
        String replacement = (contracted ? " " : "") + "am" + (negated ? " not" : "");
        if (contracted) {
          // With a contraction the highlight starts at the token before it, normally "I".
          match = match.withReportedNode(node.prevNode());
        }
        return match.withCorrector(NodeCorrector.replaceNodes(node, negated ? next : node, replacement));
      }),
      NodePattern.N.form("does").correct(NodeCorrector.replace("do")),
      NodePattern.N.pos("VBZ").andNot(EnglishTreePatterns.apostropheS).correct(NodeCorrector.inflect("VBP"))
    );
    // "I" must be the subject of a predicate without auxiliaries, or of one with a single copula
    // or auxiliary, which is the word checked. Subjunctives, several subjects, "rather", misparsed
    // "I", conjuncts, numbers, misattachment, quotes and modified pronouns are excluded.
    return NodePattern.N.form("I").lemma("I").withHead(
      "nsubj(:pass|:outer)?|csubj(:pass)?",
      NodePattern.or(
        NodePattern.N.noDependents("cop|aux|aux:pass").markAs("Verb"),
        NodePattern.N.pos("JJ|VB[NDP]?|NN.*")
          .withDependent("cop|aux|aux:pass", NodePattern.N.markAs("Verb"))
          .andNot(CommonPatterns.severalDependents("cop|aux|aux:pass"))
      )
        .andNot(CommonPatterns.possiblyConj(irrealisVP))
        .and(NodePattern.markedNodeMatches("Verb", disagreement1Sg.includeIntoReport()))
        .withOptionalDependent("advmod", EnglishTreePatterns.contractedNot.includeIntoReport())
        .andNot(EnglishTreePatterns.severalSubjects)
        .noDependents("advmod", NodePattern.N.lemma("rather"))
    ).andNot(misparsedId).noDependents("conj|nummod").andNot(possiblyMisattachedNP).andNot(quotedSubject).andNot(modifiedPronoun);
  }

  /**
   * Matches a copula or auxiliary that is not the first one on its head, e.g. "been" in "has
   * been".
   */
  static NodePattern secondaryAux() {
    Pattern pattern = Pattern.compile("cop|aux|aux:pass");
    return NodePattern.custom(node -> {
      if (pattern.matcher(node.headRelation()).matches()) {
        // A node with a cop or aux relation has a head, so requireNonNull documents that
        // assumption rather than guarding a reachable case.
        Node firstAux = EnglishTreePatterns.findFirstCopAux(Objects.requireNonNull(node.head()));
        return firstAux != null && firstAux.isBefore(node);
      }
      return false;
    });
  }

  /**
   * Returns the auxiliary shared by the previous verb in an auxiliary ellipsis, e.g. "can" for
   * "run" in "can swim and run", or null.
   */
  @Nullable
  static Node findElidedAux(Node predicate) {
    NodeMatch match = auxEllipsis.match(predicate);
    return match == null ? null : match.getMarkedNode("ElidedAux");
  }

}
