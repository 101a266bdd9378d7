package ai.grazie.rules.en;

import ai.grazie.nlp.similarity.Levenshtein;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Functions for determining the number (plural/singular) of nouns, noun phrases, and verbs, and for estimating how much they conflict or agree.
 */
enum Number {
  /**
   * Three outcomes. Ambiguous means the form or parse doesn't settle the number, and it never
   * counts as a conflict.
   */
  singular, plural, ambiguous;

  /**
   * Returns true if this number is the opposite of `that`, i.e. "one vs many".
   */
  boolean conflictsWith(@Nullable Number that) {
    // Only a singular/plural pair conflicts. Ambiguous or null on either side never does.
    return this == singular && that == plural || this == plural && that == singular;
  }

  // used for both adjectives and participles. For plural agreement, we don't care whether e.g. a 'determined man' is an adjective or participle; both kinds are acceptable with a plural noun.
  private static final NodePattern potentiallyPluralAdj = NodePattern.or(
    NodePattern.N.pos("JJ.*|VBN"),
    NodePattern.N.withDependent("advmod", NodePattern.N.pos("JJS")).potentialPos("JJ.*")  // e.g. most important
  )
    .and(CommonPatterns.possiblySkipDown("advmod", NodePattern.N.withDependent("det", NodePattern.N.form("the")))) // e.g. the very important
    .noDependents("amod", NodePattern.N.noPos("ORD")); // e.g. second important

  // "the good and the bad" — coordination of "the ADJ"
  static final NodePattern theAdjCoordination = potentiallyPluralAdj.noPos("NN.*").withDependent("conj", NodePattern.N.pos("JJ.*"));

  /**
   * An adjective heading an acl/advcl with no copula, auxiliary or object may stand for a clause
   * whose verb was left out, so it shows no number.
   */
  private static final NodePattern mightBeCopulaEllipsis = NodePattern.N.potentialPos("JJ.*")
    .withHeadRelation("acl|advcl")
    .noDependents("i?obj")
    .noDependents("cop|aux|aux:pass");

  // "one" vs "1" in number phrases
  static final NodePattern one1 = NodePattern.N.form("one|1");

  // 1 of, 1 out of, this is to cover cases like "1 of the Ramsey numbers isn't..."
  static final NodePattern withOneOfNummod = NodePattern.N.withDependent("nummod",
      one1.directlyBefore(NodePattern.or(NodePattern.N.form("of"), NodePattern.N.inFormSequence(0, new String[]{"out", "of"})))
    );

  // 1 in 10
  static final NodePattern withOneInNummod = NodePattern.N.withDependent("nummod", one1.directlyBefore(NodePattern.N.form("in")));

  // plural determiners, e.g. "these books"
  static final NodePattern pluralDeterminers =
    NodePattern.N.form("both|these|those|many|few(er)?|several")
      .andNot(NodePattern.N.withDependent("mark", NodePattern.N.pos("WRB")).withDependent("acl:relcl")); // "these are the reasons why I work: many of them pay..."

  static final NodePattern moreLess = NodePattern.N.lemma("more|less");

  /**
   * Heads whose number is taken from their "of" modifier.
   */
  static final NodePattern numberDelegatingHead = NodePattern.or(
    // The number delegating group is words like "many", "few", "plenty", etc.
    Semantics.numberDelegatingGroup.and(EnglishTreePatterns.withOfNmod),
    // "part/percent of X" should have the same number as X
    EnglishTreePatterns.anyPercent.and(CommonPatterns.possiblySkipDown("compound", NodePattern.N.withDependent("nummod"))).and(EnglishTreePatterns.withOfNmod).andNot(NodePattern.markedNodeMatches(
      "Nmod", Semantics.possiblyUncountableForm))
  );

  /**
   * Phrases like "two years worth": the numeral or adjective must come before the marked time
   * noun, and the phrase may then take either number.
   */
  private static final NodePattern xTimeWorthOf = NodePattern.N.form("hours|days|weeks|months|years")
    .markAs("TimeNoun")
    .withDependent("amod", NodePattern.N.form("worth"))
    .withDependent("amod|nummod", NodePattern.N.before("TimeNoun"));

  private static final NodePattern meanS = NodePattern.N.inFormSequence(0, new String[]{"mean", EnglishTreePatterns.apostropheS.getFormRegex()});
  static final NodePattern mistypedClauseNegation = NodePattern.N.form("not").directlyAfter(NodePattern.N.noPos());

  /**
   * A clause with a "to" marker, unless a copula comes before that "to".
   */
  private static final NodePattern toClause = NodePattern.N
    .withDependent("mark", NodePattern.N.form("to").markAs("Mark"))
    .noDependents("cop", NodePattern.N.before("Mark"));

  /**
   * Verbs in these positions are likely bare or to-infinitives, so their form says nothing about
   * the subject's number.
   */
  private static final NodePattern infinitiveExpected = NodePattern.or(
    CommonPatterns.skipUp("aux:pass",
      NodePattern.N.markAs("Comp")
        .withHead(
          "[cx]comp|parataxis",
          NodePattern.or( // "it is important ..." or verbs taking a bare infinitive, e.g. "let it be"
            NodePattern.N.pos("JJ").withDependent("cop").withDependent("nsubj|expl", NodePattern.N.form("it")),
            CommonPatterns.possiblySkipDown("conj",
              NodePattern.or(
                NodePattern.N.lemmaCaseSensitive("watch|see|hear|feel|make|help|[lL]et|notice"),
                NodePattern.N.lemma("have").noDependents("obj")
              ).before("Comp")
            )
          )
        ).noDependents("mark", NodePattern.N.lemma("whether"))
    ).potentialPos("VB"),
    NodePattern.N.withHeadRelation("csubj(:pass)?"), // "what I need was to do that"
    CommonPatterns.possiblySkipUp("cop|aux|aux:pass", toClause),
    NodePattern.N.withDependent("advmod", mistypedClauseNegation),
    NodePattern.N.inFormSequence(0, new String[]{"need", "not"})
  );

  /**
   * VBZ counts only when the node isn't also tagged base, present or past. "'m", "was" and
   * "mean's" are singular too. A to-clause head is never singular.
   */
  private static final NodePattern singularVerb = NodePattern.or(
    NodePattern.N.pos("VBZ").noPos("VB[PD]?"),
    EnglishTreePatterns.duplicateVerbParsedAsSubj.potentialPos("VBZ").noPotentialPos("VB[PD]?"),
    NodePattern.N.form("[a'\u2019`\u2018]m|was"),
    meanS
  ).andNot(toClause); // "what I need the most was to know"

  /**
   * Verbs whose form doesn't tell the number of their subject, e.g. possible imperatives, infinitives, subjunctives or ambiguous POS.
   */
  private static final NodePattern ambiguousVerb = NodePattern.or(
    EnglishTreePatterns.imperativePossible,
    mightBeCopulaEllipsis,
    infinitiveExpected,
    CommonPatterns.skipUp("cop|aux:pass", EnglishTreePatterns.subjunctivePossible),
    SemiModal.possiblyModalNeed,
    NodePattern.N.withHead("xcomp|ccomp", Questions.semiModalRootQuestion),
    NodePattern.N.pos("VBP?").directlyBefore(NodePattern.N.inFormSequence(0, new String[]{"\\(", "s"}).noSpaceAround()),
    NodePattern.N.form("be|will|can"),
    NodePattern.N.pos("VBD").noForm("were"),
    NodePattern.N.pos("VBZ").pos("VB[PD]?"),
    NodePattern.N.noPos("VB[ZPD]?")
  );

  private static final NodePattern nonVerb = NodePattern.N.form("true");

  /**
   * A subject with a numeral or quantity word, under a singular or past linking-type verb or a
   * copula ending in "s", may be read either way.
   */
  private static final NodePattern ambiguousSubjectWithNumerals = NodePattern.or(
    NodePattern.N.withDependent("nummod"),
    NodePattern.N.withDependent("amod", NodePattern.N.lemma("many|much|little|few"))
  )
    .withHead("nsubj(:pass)?",
      NodePattern.or(
        NodePattern.or(
          NodePattern.N.lemma("mean|seem|imply|appear|define|regard|consider|look|sound"),
          NodePattern.N.lemma("feel").noDependents("ccomp") // "it feels like three prizes"
        ).andOr(
          NodePattern.N.pos("VB[ZD]").noDependents("cop|aux|aux:pass"),
          NodePattern.N.withDependent("aux", NodePattern.N.lemma("do").pos("VB[ZD]"))
        ),

        NodePattern.N
          .withDependent("cop", NodePattern.N.form(".+s"))
          .noDependents("expl|case")
          .andNot(EnglishTreePatterns.tHere)
      )
    );

  /**
   * Recognizes words starting with a capital letter and having no other capitals
   */
  private static final NodePattern capitalizedWord = NodePattern.N.formCaseSensitive("\\p{Lu}(\\p{Ll}|[^\\p{L}])*");
  static final NodePattern withEtAl = NodePattern.or(
    NodePattern.N.withDependent("flat", CommonPatterns.etAl),
    NodePattern.N.withDependent("conj", NodePattern.N.directlyAfter(CommonPatterns.etAl))
  );
  /**
   * Country names that look plural are singular, except when they modify a plural noun.
   */
  private static final NodePattern singularNoun = NodePattern.or(
    NodePattern.N.form("Yukos|one|(him|her|it|my|your)self"),
    NodePattern.or(
      NodePattern.N.inFormSequence(1, new String[]{"United", "States"}),
      NodePattern.N.formCaseSensitive("U\\.?S"),
      NodePattern.N.form("Netherlands|Philippines")
    ).andNot(NodePattern.N.withHead(NodePattern.N.pos("NNS")))
    // not when the country name modifies a plural noun
  );

  static final NodePattern misparsedVsCompound = NodePattern.N.withHeadRelation("nmod")
    .withDependent("case", NodePattern.N.form("vs"))
    .withDependent("compound");

  /**
   * A compound of 1–3 letters right after a noun that is one edit from "and" or "or". A swap
   * counts as one edit, so "adn" against "and" gives 1.
   */
  static final NodePattern withPossibleCcTypo = NodePattern.N // e.g. "cats adn dogs"
    .withDependent("compound", NodePattern.N.form(".{1,3}")
      .directlyAfter(NodePattern.N.pos("NN.*"))
      .and(n -> Stream.of("and", "or")
        .anyMatch(s ->
          Levenshtein.WithDamerau.distance(s, n.form()) == 1
        )
      )
    )
    .trace("possible cc typo");
  
  static final NodePattern pluralSingularGeoRequiringThe = NodePattern.or(
    NodePattern.N.inFormSequence(1, new String[]{"Cayman|Channel|Falkland|Leeward|Maldive|Marshall|Solomon|Virgin|Caicos", "Islands"}),
    NodePattern.N.inFormSequence(1, new String[]{"Arab", "Emirates"})
  );

  private static final NodePattern ambiguousNoun = NodePattern.or(
    NodePattern.N.withDependent(".*", misparsedVsCompound),
    CommonPatterns.possiblySkipDown("appos", withPossibleCcTypo),
    Semantics.adjectivesPossiblyDenotingGroups,
    EnglishTreePatterns.wordSlashWord,
    EnglishTreePatterns.anyPercent,
    withEtAl,
    pluralSingularGeoRequiringThe,
    potentiallyPluralAdj,
    NodePattern.N.form("tons|no|all|half|any|some"),
    NodePattern.N.formCaseSensitive("hooks").directlyAfter(NodePattern.N.formCaseSensitive("bell")),
    Semantics.loneALot,
    NodePattern.N.formCaseSensitive("Coroutines|Plotters|[A-Z]"), // a single capital letter used as a noun
    NodePattern.N.pos("NNS").andOr(
      Semantics.possiblySingularNNS,
      capitalizedWord.directlyAfter(NodePattern.N.markAs("Prev"))
        .andOr(
          NodePattern.markedNodeMatches("Prev",
            NodePattern.N.directlyBeforeHead()
              .and(capitalizedWord)
          ),
          NodePattern.N.form(".*s").andNot(CommonPatterns.firstWord)
        ),
      NodePattern.N.label("ORGANIZATION|PRODUCT")
    ),
    NodePattern.N.pos("CD|PRP\\$"),
    EnglishTreePatterns.abbreviation, // e.g. "this pilot FBI",
    NodePattern.N.pos("NN").and(Semantics.possiblePluralNN),
    NodePattern.N.pos("NNP").andNot(Semantics.reallySingularProperName),
    NodePattern.N.withDependent("acl:relcl",
      NodePattern.N.withDependent("advcl",
        EnglishTreePatterns.misparsedPassiveAcl) // e.g. "doesn't function properly enough to warrant the cost of cleaning"
    )
  );

  /**
   * All-caps plurals such as "APIs" or "OSes", and lowercase "-ists" words. A form followed by "."
   * (as in "Ms.") is excluded.
   */
  private static final NodePattern pluralNoun = NodePattern.or(
      NodePattern.N.formCaseSensitive("\\p{Lu}+(Ses|s)|[a-z]+ists").andNot(NodePattern.N.inFormSequence(0, new String[]{"ms", "\\."})),
      NodePattern.N.form("(y?our|them)selves")
    );

  private static final NodePattern hasPluralPos = NodePattern.N.pos("NNP?S");
  /**
   * A determiner tag counts as singular here.
   */
  private static final NodePattern hasSingularPos = NodePattern.N.pos("NNP?|DT");

  /**
   * Order matters. "true" is rejected first, singular forms beat the ambiguous patterns, and
   * anything left over is plural.
   */
  @NotNull
  static Number verbNumber(Node verb) {
    if (nonVerb.matches(verb)) return ambiguous;
    if (singularVerb.matches(verb)) return singular;
    if (ambiguousVerb.matches(verb)) return ambiguous;
    return plural;
  }

  /**
   * Null means the word carries no number, so callers go on to other checks.
   */
  @Nullable
  static Number specifierNumber(Node spec) {
    if (pluralDeterminers.matches(spec)) return plural;
    if (spec.hasLemma("this|that")) return singular; // e.g. "this spending is of main concern"
    return null;
  }

  @NotNull
  static Number npNumberGroupAware(Node noun) {
    // A delegating head takes its number from the "of" complement. A possibly delegating one only
    // passes on a singular complement.
    boolean delegating = numberDelegatingHead.matches(noun);
    boolean possibly = Semantics.possiblyNumberDelegatingGroup.matches(noun);
    if (!delegating && !possibly)
      return npNumberWithNumerals(noun);

    Node nmod = findOfNmod(noun);
    // With no "of" complement, or with an adjective on a delegating head, the number stays open.
    if (nmod == null || delegating && noun.hasDependent("amod"))
      return ambiguous;

    if (nmod.hasForm("us|them|you")) { // "a number of us are" vs "a little of them is"
      return delegating ? plural : ambiguous;
    }
    if (potentiallyPluralAdj.matches(nmod)) {
      // e.g. "a number of the rich are ..."
      return Number.ambiguous;
    }

    Number fromDelegate = nounNumber(nmod);
    // Possibly delegating heads with a singular complement are singular. Otherwise only true
    // delegating heads pass the complement's number on.
    if (fromDelegate == singular && possibly) return singular;
    return delegating ? fromDelegate : ambiguous;
  }

  @Nullable
  static Node findOfNmod(Node noun) {
    NodeMatch match = EnglishTreePatterns.withOfNmod.match(noun);
    return match == null ? null : match.getMarkedNode("Nmod");
  }

  static Number npNumberWithNumerals(Node noun) {
    // "1 of the ..." is singular, while "1 in 10" may read either way.
    if (withOneOfNummod.matches(noun)) return singular;
    if (withOneInNummod.matches(noun)) return ambiguous;

    for (Node dependent : noun.findDependents("nummod|amod")) {
      // The number comes from the numeral word itself, so "hundreds" and "a hundred" differ.
      if (dependent.hasLemma("dozen|hundred|thousand|million|billion|(ga)?zillion")) {
        return nounNumber(dependent);
      }
    }

    if (ambiguousSubjectWithNumerals.matches(noun) || xTimeWorthOf.matches(noun)) {
      return ambiguous;
    }

    Number bare = nounNumber(noun);
    // A numeral on a noun that isn't clearly plural leaves the phrase ambiguous.
    if (noun.hasDependent("nummod") && bare != plural) {
      // "1 animal bucket the same size" might be interpreted as either 1 bucket or 1 bucket per (collective) animal
      return ambiguous;
    }
    return bare;
  }

  @NotNull
  static Number nounNumber(Node noun) {
    Number asSpecifier = specifierNumber(noun);
    if (asSpecifier != null) {
      if (!noun.hasForm("fewer")) // "fewer" falls through to the checks below
        return asSpecifier;
    }
    // People words are plural unless they also match the ambiguous set.
    if (Semantics.people.matches(noun)) return Semantics.ambiguousPeople.matches(noun) ? ambiguous : plural;

    // Singular exceptions are checked before the ambiguous and plural patterns, so they win.
    if (singularNoun.matches(noun)) return singular;
    if (ambiguousNoun.matches(noun)) return ambiguous;
    if (pluralNoun.matches(noun)) return plural;

    boolean hasPlural = hasPluralPos.matches(noun);
    boolean hasSingular = hasSingularPos.matches(noun);

    // When the tags mark both numbers or neither, the result is ambiguous.
    return (hasPlural == hasSingular) ? ambiguous : (hasPlural ? plural : singular);
  }
}
