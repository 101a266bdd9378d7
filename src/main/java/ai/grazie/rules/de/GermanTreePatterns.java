/*
 * Defines reusable dependency-tree patterns for German grammar rules. They cover clause and
 * finite-verb detection, likely proper names and English words, quotation marks, wh-phrases, nouns
 * used only in the singular or as mass nouns, and newspaper names. Each pattern is built from the
 * N builder with form, POS, lemma, label and relation filters, then combined through or, and,
 * andOr and andNot. Some patterns mark a node ("Word2", "Subj", "Prep", "Form") that a later
 * markedNodeMatches or alreadyMarkedAs step in the same chain checks. findPreposition and
 * primaryQuotes are the only procedural helpers; findPreposition relies on the private preposition
 * patterns declared just above it.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

import kotlin.Pair;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;
import org.languagetool.tagging.en.EnglishTagger;

import static ai.grazie.rules.common.CommonPatterns.*;
import static ai.grazie.rules.tree.NodePattern.*;

class GermanTreePatterns {
  /**
   * A verbal clause head is a verb tagged as something other than a singular noun or with a
   * subject, or a singular-subject "weiß" without a copula; clause also accepts any head carrying
   * a copula or auxiliary.
   */
  static final NodePattern
    verbalClause = or(
      N.pos("VER.*").andOr(
        N.noPos("SUB.*(MAS|SIN|NEU)"),
        CommonPatterns.firstToken.withDependent("nsubj(:pass)?")
      ),
      N.form("weiß").withDependent("nsubj", N.pos(".*SIN.*")).noDependents("cop")
    ),
    clause = or(verbalClause, N.withDependent("cop|aux.*")),
    dashes = N.form("[-–—]");

  /**
   * Excludes "entsprechend" when its advmod head is itself a conj dependent.
   */
  static final NodePattern entsprechend = N.form("entsprechend")
    .andNot(N.withHead("advmod", N.withHeadRelation("conj")));

  static final NodePattern germanLoanWord = N.form("verboten");

  /**
   * Matches when the English tagger gives exactly one token for the lowercased form and at least
   * one reading has a POS tag, meaning the word is known in English; "verboten" is excluded
   * because it also counts as English.
   */
  static final NodePattern englishWord = custom(node -> {
    var analyzed = EnglishTagger.INSTANCE.tag(List.of(node.lowForm()));
    return analyzed.size() == 1 && analyzed.get(0).getReadings().stream().anyMatch(tok -> tok.getPOSTag() != null);
  }).andNot(germanLoanWord);

  static final NodePattern nonLatinLetterWord = N.form(".*[\\p{L}&&\\P{IsLatin}].*");

  /**
   * Finds two-word English compounds joined to a German noun by a hyphen, where the first word
   * carries no hyphen, for example "Open Source-Projekt": the node ("Open") and the neighbour
   * marked Word2 ("Source") must both be English words. The hyphen must come right before a noun,
   * and the token after the hyphen must not be a flat dependent of Word2 or an object or subject.
   */
  static final NodePattern englishCompoundEmbeddingToHyphenate =
    N.withHeadRelation("obl|amod|root|nsubj.*")
     .noPos("ADJ.*")
     .withNeighbor(1, N.noSpaceAfter().markAs("Word2"))
     .withNeighbor(2, CommonPatterns.HYPHEN_NODE.directlyBefore(N.pos("SUB.*")))
     .withNeighbor(3, not(N.withHead("flat", N.alreadyMarkedAs("Word2"))).noHeadRelation("i?obj|nsubj.*"))
     .and(englishWord)
     .and(markedNodeMatches("Word2", englishWord));

  /**
   * A token tagged with 1st to 3rd person counts as finite only if it is lowercase or has no
   * article or adjective, so a capitalized nominalization like "das Laufen" is rejected. An
   * untagged or proper-noun capitalized token also counts if its lowercase form alone tags as
   * finite, as happens at the start of a sentence.
   */
  static final NodePattern finiteVerb = or(
    N.pos("VER.*:[123].*").andOr(
      NodePattern.not(CommonPatterns.capitalized),
      N.noDependents("det|amod")
    ),
    CommonPatterns.capitalized.andOr(
      N.noPos(),
      N.pos("EIG.*")
    ).and(n -> n.tagIndependentlyLowForm().hasPos("VER.*:[123].*"))
  );

  /**
   * Marks the preceding token as "Form" so rules can point at the modifier rather than the noun.
   */
  static NodePattern lemmaAfterForm(String lemma, String firstForm) {
    return N.lemma(lemma).directlyAfter(N.form(firstForm).markAs("Form"));
  }

  /**
   * "zuende" counts only when used predicatively with a copula or when it has a mark dependent.
   */
  static final NodePattern
    grobVorstellung = lemmaAfterForm("Vorstellung", "grob"),
    freiTag = lemmaAfterForm("Tag", "frei"),
    grossRolle = lemmaAfterForm("Rolle", "groß"),
    positivProzess = lemmaAfterForm("Prozess", "positiv"),
    zuEnde = N.form("zuende").andOr(N.withDependent("cop"), N.withHead("mark", N));

  /**
   * Traced examples: "dritte" matches ordinalToTwelve, "zwanzigste" and "dreizehnte" match
   * ordinalAfterTwelve through "zigs" and "zehn", and "zwo" or "zweien" match cardinal.
   */
  static final NodePattern
    ordinalToTwelve = N.form("(ers|zwei|drit|vier|fünf|sechs|sieb|ach|neun|zehn|elf|zw(ö|oe)lf)te.?"),
    cardinal = N.form("(zw(ei|o|ölf)|drei|vier|fünf|sechs|sieben|acht|neun|zehn|elf)(en?)?"),
    ordinalAfterTwelve = N.form(".+((z|ß|ss)igs|zehn)te.*");

  /**
   * Vocative-looking subjects are excluded: a comma directly after the candidate, or the form
   * "du", as in "du, komm her".
   */
  static NodePattern hasSubject() {
    NodePattern looksLikeVocative = NodePattern.or(
      N.withDependent("punct", CommonPatterns.comma.directlyAfterHead()),
      N.form("du")
    );
    // Climbs from an auxiliary or copula to its head first. Then it accepts a direct subject, or a
    // subject shared through the conj head when that head has no auxiliary or copula of its own;
    // the subject found is marked "Subj".
    return CommonPatterns.skipUp(
      "aux(:pass)?|cop",
      NodePattern.or(
        N.withDependent("nsubj(:pass)?", NodePattern.not(looksLikeVocative).markAs("Subj")),
        N.withHead("conj", N.withDependent("nsubj(:pass)?", NodePattern.not(looksLikeVocative).markAs("Subj")).noDependents("aux(:pass)?|cop"))
      ));
  }

  /**
   * Catches a verb misparsed as a predicative adjective: it has an object and is coordinated with
   * an infinitive.
   */
  static final NodePattern adjActsLikeVerb = N.onlyPos("ADJ:PRD:GRU").withDependent("obj").withHead("conj", N.pos("VER:INF.*"));

  /**
   * An imperative singular with a real subject is treated as a misspelled finite verb, unless that
   * subject is a plain "ich" with no conjuncts.
   */
  static final NodePattern misspelledFiniteVerb = or(
    N.pos("VER:IMP:SIN.*").and(hasSubject()).andNot(markedNodeMatches("Subj", N.form("ich").noDependents("conj"))),
    adjActsLikeVerb
  );

  /**
   * noPosNeutralAdj matches an untagged form ending in "es" whose lowercase form tags as an
   * adjective and which has no dependents.
   */
  static final NodePattern
    infinitive = N.pos("VER(:MOD)?:INF.*"),
    noPosNeutralAdj = N.form(".+es").noPos().and(lowercasedHasPos("ADJ.*")).noDependents();

  /**
   * Any one alternative is enough, so adding a branch can only widen the set of accepted names;
   * each branch targets a case seen in text, such as "Herr" or "Frau" compounds, flat:name chains,
   * English multiword labels, or capitalized untagged words.
   */
  static final NodePattern possiblyProperName = NodePattern.or(
    N.label("PERSON").andOr(
      N.withDependent("compound", N.lemma("Herr|Frau")),
      N.onlyPos("(SUB|EIG).*").withOnlyDependents(N.label("PERSON"))
    ),
    N.withHeadRelation("flat:name"),
    possiblySkipDown("appos", N.withDependent("flat:name")),
    upperCase.withDependent("nummod"),

    englishWord.andOr(
      N.label(".*").withDependent("flat", englishWord.label(".*")),

      capitalizedMiddle.withDependent("compound", englishWord.and(capitalized)).andOr(
        N.withOnlyDependents(N.withHeadRelation("compound")),
        N.label(".*")
      )
    ),

    N.label("PRODUCT").withDependent("appos", N.label("PRODUCT").directlyAfterHead()),
    upperCase.label("ORGANIZATION|EVENT").noDependents("flat|appos", N.noLabel(".*").noDependents("punct", NodePattern.not(CommonPatterns.HYPHEN_LIKE_NODE))),

    N.withDependent("amod", capitalizedMiddle.noPos().andNot(lowercasedHasPos("(PA2|ADJ):PRD.*").andNot(englishWord.directlyBefore(englishWord)))),
    N.pos("EIG.*").noDependents("amod", N.noPos("ADJ:PRD.*")),
    // der Becks Konflikt
    // der Bosch Profi
    // das schnelle Handy, das Internet
    // im KPMG Rahmen
    capitalized.noPos().andNot(noPosNeutralAdj).noDependents("flat", N.afterHead())
               .noForm("wehrmacht|vaterland")
               .andNot(lowercasedHasPos("ADJ.*").withDependent("case").directlyAfter(N.form("etwas"))),
    N.potentialPos("SUB:NOM:PLU.*").withDependent("appos", capitalized.noPos()), // Social Media
    N.directlyAfter(N.inFormSequence(1, ".*familie", "von")),
    N.form("Flores").noDependents("det|amod"),

    N.form("Kicker|Interregio").noDependents("amod"),
    N.form("Zeitung").label("ORGANIZATION").withDependent("amod", capitalizedMiddle.label("ORGANIZATION")),

    N.form("Go").label("PRODUCT")
  );

  /**
   * Covers ein, kein, mein, dein, sein and keinerlei by lemma.
   */
  static final NodePattern possessiveLikePronounForm = N.lemma("[kmds]?ein|keinerlei");

  /**
   * "„" and "‚" can only open and "“" can only close, while straight and guillemet-style marks may
   * do either, so the ambiguous set is included on both sides; headInQuotes needs a quote punct
   * dependent before and after the head.
   */
  static final NodePattern
    definitelyOpeningQuotation = N.form("[„‚]"),
    definitelyClosingQuotation = N.form("[“’]"),
    ambiguousQuotation = N.form("[\"«»‹›'`‘”´]|[’'][’']"),
    anyQuotation = or(ambiguousQuotation, definitelyOpeningQuotation, definitelyClosingQuotation),
    closingQuotation = or(ambiguousQuotation, definitelyClosingQuotation),
    openingQuotation = or(ambiguousQuotation, definitelyOpeningQuotation),
    headInQuotes = N.withDependent("punct", anyQuotation.beforeHead()).withDependent("punct", anyQuotation.afterHead());

  /**
   * Matches the first phrase of a parent, or a phrase that follows a coordinator or a
   * phrase-initial punctuation; punctuation and coordinators themselves never match.
   */
  static final NodePattern firstInPhraseAfterCommasOrConj = or(
    CommonPatterns.firstChildPhrase,
    N.beforeHead().withPrevSibling(N.withHeadRelation("cc").andOr(
      N.withPrevSibling(N.withHeadRelation("punct")),
      CommonPatterns.firstChildPhrase
    )),
    N.beforeHead().withPrevSibling(CommonPatterns.firstChildPhrase.withHeadRelation("punct"))
  ).noHeadRelation("punct|cc");

  static final String clausalRelations = "advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis";

  /**
   * Phrases that do not fill the first (pre-verb) position, such as subordinating conjunctions,
   * fixed phrases like "im Gegenteil", vocatives and "ob" or "wenn" subjunctive clauses.
   */
  private static final NodePattern intro = or(
    or(
      N.pos("KON:NEB"),
      N.directlyAfter(openingQuotation).potentialPos("KON:NEB")
    ),
    N.pos("ABK:Beispiel.*").withDependent("case", N.pos("ABK:wort=zum.*")),
    N.form("voran").withDependent("advmod"),
    N.inFormSequence(0, "nach", "wie", "vor"),
    N.inFormSequence(1, "im", "gegenteil"),
    N.inFormSequence(1, "vor", "allem"),
    N.inFormSequence(2, "sehr", "geehrt.*", ".*"), // sehr geehrte
    N.form("also|bitte|lediglich|bzw"),

    or(
      N.withHeadRelation("advcl"),
      N.withHead("ccomp", N.withDependent("obj"))
    ).withPhraseStart(N.withHeadRelation("mark").form("ob")),
    N.withHeadRelation("acl").withDependent(".*", firstInPhraseAfterCommasOrConj.andOr(
      N.inFormSequence(0, "w.*", "immer"),
      N.inFormSequence(0, "w.*", "auch", "immer")
    )),
    N.withHeadRelation("vocative"),
    N.withHeadRelation("acl").inFormSequence(1, "ehrlich", "gesagt"),
    N.withHeadRelation("acl|advcl").withDependent("advmod", N.form("egal|wie")), // Egal bei wessen
    N.withHeadRelation("advcl").andOr(
      or(N.pos(".*KJ2.*"), N.withDependent("aux", N.pos(".*KJ2.*"))).withDependent("mark", N.form("wenn")).withDependent("advmod", N.form("nur")),
      or(N.lemma("sein").pos(".*KJ1.*"), N.withDependent("cop", N.pos(".*KJ1.*"))),
      N.withHead(or(N.pos(".*KJ2.*"), N.withDependent("aux(:pass)?", N.pos(".*KJ2.*")))).pos(".*KJ2.*").withPhraseStart(N.withHeadRelation("mark").form("ob|wenn")) // sie sollten neue DNA bekommen, wenn sie es ertragen würden
    ),
    N.withPhraseStart(or(N.withHeadRelation("advmod").form("sosehr"), N.inFormSequence(0, "so", "sehr"))).withHeadRelation("xcomp|advcl"),
    N.form("schon").directlyBefore(N.withHeadRelation("amod")), // schon anderes Werk
    N.withHeadRelation(clausalRelations).withPhraseEnd(skipBack(PUNCT, N.form("nicht"))),
    N.withDependent("appos", phraseStartsWithComma.and(phraseEndsWithComma)) // manche solche Sets, wie das vorgestellte sein Set
  );
  /**
   * After an intro, the next sibling is treated as the first constituent, so in "Also, das geht"
   * the phrase "das" matches, while "Also" itself never does.
   */
  static final NodePattern firstPlaceClauseConstituent =
    or(firstChildPhrase, N.withPrevSibling(intro.and(firstChildPhrase)))
      .andNot(intro);

  static final String APOSTROPHES = "'`´’";
  static final NodePattern apos = N.form("['`´’]");
  /**
   * Scans earlier tokens after skipping two, looking for an apostrophe with no space after it.
   * Apostrophes before punctuation or before clitic forms n, ne, nem, nen, ner, m or s, as in
   * "'s", do not count.
   */
  static final NodePattern afterOpeningApos = custom(
    node -> node.back().skip(2).anyMatch(
      apos.noSpaceAfter().andNot(N.directlyBefore(or(PUNCT, N.form("n(e[mnr]?)?|m|s"))))::matches
    )
  );

  static final String nominalHeads = "nsubj(:pass)?|i?obj|obl|nmod|compound";

  private static final NodePattern nachWieVor = N.inFormSequence(0, "nach", "wie", "vor");

  /**
   * onlySingular lists nouns seldom pluralized, forms ending in "leben", and a
   * personal-pronoun-like form with a det before it; uncountableNoun adds measure and mass nouns,
   * compound suffixes, and neuter nominalized infinitives not tagged as plural.
   */
  static final NodePattern
    onlySingular = or(
      N.form("anklang|anstrengung|aufmerksamkeit|aufregung|aufwand|charme|druck|eigenst(ä|ae)ndigkeit|(sprach)?erwerb|essen|funk|geld|gem(ü|ue)tlichkeit|gewicht|glas|gl(ü|ue)ck|gold|gr(ü|ue)n|holz|korruption|kriminalität|lust|luft|l(ä|ae)rm|mitte|mu(ß|ss)e|m(ü|ue)he|m(ü|ue)ll|n(ä|ae)sse|popularit(ä|ae)t|prominenz|regen|reklame|respekt|schaum|schlamms?|schnee|sonne|unklarheit|unsicherheit|unterst(ü|ue)tzung|vergangenheit|vergn(ü|ue)gen|verst(ä|ae)ndnis|verwirrung|wasser|wert|widerstand|wirbel|w(ä|ae)rme|zubeh(ö|oe)r|(ü|ue)bereinkommen|(ö|oe)l|obst|methan"),
      N.form(".+leben"),
      lowercasedHasPos("PRO:PER.*").withDependent("det", N.beforeHead()) // meiner Zeit
    ),
    uncountableNoun = or(
      onlySingular,
      N.form("ger(ä|ae)t|genu(ß|ss)|glanz|herz|spott|st(ü|ue)ck|text|tradition|wassers?|wurst|zeit|entfernung|zustimmung|abstand|fracht|alkohol|breite|länge|höhe|tiefe|gewicht|radius|(ü|ue)bel"),
      N.formSuffix("arbeit|bedarf|belichtung|besitz|bier|energie|erfahrung|erfolg|fisch|fläche|freiheit|freude|gef(ü|ue)hl|initiative|inspiration|interesse|ironie|irritation|komfort|kompetenz|kritik|kraft|kunst|leid|leistung|licht|liebe|literatur|milch|musik|mut|rabatt|sicht|speicher|stoff|oxid|pflege|platz|potential|power|praxis|ruhe|spa(ß|ss)|spannung|spruch|stil|strom|schaft|wanderung|weiß|witz"),
      N.pos("SUB:.*:NEU:INF").noPos("SUB.*PLU.*")
    );

  /**
   * The wo-regex yields forms such as wodurch, wohingegen, woher, wofür, woran, worauf, wovon and
   * wonach.
   */
  static final NodePattern whWord = or(
    lowercasedHasPos("(ADV|PRO):.*(INR|RIN).*"),
    N.form("wo(durch|(hin)?gegen|her|hin|f(ü|ue)r|mit|ran|rauf|von|nach)?")
  );
  static final NodePattern whPhrase = or(
    whWord,
    N.withDependent("det", whWord), // welche Platte
    N.withDependent("amod", N.inFormSequence(1, "wie", "viel")), // wie viele
    N.pos("(ADJ|SUB).*").withDependent("advmod", N.form("wie").beforeHead()) // wie alte hast du Eltern, wie viel Kunstproben gibt es?
  );

  /**
   * Catches a preposition the parser attached as advmod "zu" or mark "mit" to the previous
   * sibling; "zu" after bis, da, her, hier, hin, vor, wo or zurück is skipped.
   */
  private static final NodePattern
    hasMisparsedPrepAsPrevSibling = N.withPrevSibling(
      or(
        N.form("zu").withHeadRelation("advmod")
          .andNot(N.directlyAfter(N.form("bis|da|her|hier|hin|vor|wo|zur(ü|ue)ck"))),
        N.form("mit").withHeadRelation("mark")
      ));

  /**
   * Catches a preposition buried under an amod that starts the phrase, but not superlative "am",
   * as in "am besten"; the second branch follows det, then nmod, then case.
   */
  private static final NodePattern
    hasMisparsedPrepAsDependentOfDependent = or(
      N.withDependent("amod", letterWord.withDependent("case", N.markAs("Prep")))
        .withPhraseStart(N.alreadyMarkedAs("Prep"))
        .andNot(markedNodeMatches("Prep",
                                  N.form("am")
                                    .withHead(
                                      or(
                                        N.pos(".*SUP.*"),
                                        N.form(".+sten")
                                      )))),
      N.withDependent("det", letterWord.withDependent("nmod", N.withDependent("case", N.markAs("Prep"))))
    );

  /**
   * The exclusions keep "bis heute", the first part of a dass-construction, and a "für" after
   * "eine" from counting as prepositions.
   */
  private static final NodePattern
    looksLikePreposition = or(
      N.withHeadRelation("case")
        .andNot(N.directlyBefore(N.withHeadRelation("mark"))) // first of dass
        .andNot(N.directlyAfter(N.withHeadRelation("det").lemma("ein"))) // eine Aussage, dafür
        .andNot(N.form("zu|bis").withHead("case", N.withHeadRelation("amod"))), // bis heute
      N.onlyPos("PRP.*")
    );

  /**
   * Returns the preposition that governs the given head, or null. Properly attached case
   * dependents come first; if one is found but rejected, null is returned without trying the
   * misparse fallbacks.
   */
  static @Nullable Node findPreposition(Node verb) {
    // takeWhile stops at the first dependent at or after the head, so only the dependents listed
    // before it are checked.
    List<Node> preps = verb.allDependents().stream().takeWhile(a -> a.isBefore(verb)).filter(looksLikePreposition::matches).toList();
    if (!preps.isEmpty()) {
      Node prep = preps.getLast();
      // A preposition followed by punctuation (except "inkl"), a "nach wie vor" sequence, or a
      // head whose adjective has its own preposition all mean there is no usable preposition.
      if (PUNCT.matches(prep.nextNode()) && !prep.form().equals("inkl") ||
          nachWieVor.matches(prep) ||
          N.withDependent("amod", N.withDependent("case")).matches(verb)) return null;
      return prep;
    }

    // For the sibling misparse, the preposition is the token just before the phrase.
    if (hasMisparsedPrepAsPrevSibling.matches(verb)) {
      return verb.phraseStart().prevNode();
    }
    if (hasMisparsedPrepAsDependentOfDependent.matches(verb)) {
      return verb.phraseStart();
    }

    // The last fallback accepts an "entsprechend" advmod used like a postposition.
    return StreamEx.of(
      verb.findDependents("advmod"))
        .findFirst(entsprechend::matches)
        .orElse(null);
  }

  static final String toProhibitInDictionary = "Strassenverkehr|best";

  /**
   * "DE" and any variant other than "CH" get „“, while "CH" gets «»; matches needs the whole value
   * to equal the code.
   */
  static Pair<Character, Character> primaryQuotes(Node tree) {
    String variant = GermanParameters.VARIANT.getValue(tree.tree());
    if (variant.matches("DE")) {
      return new Pair<>('„', '“');
    } else if (variant.matches("CH")) {
      return new Pair<>('«', '»');
    }
    return new Pair<>('„', '“');
  }

  /**
   * "Bild" counts as the newspaper when it has no article, is in quotes, or has a weekday nmod, as
   * in "Bild am Sonntag".
   */
  static final NodePattern bildNewspaper = N.form("Bild").andOr(
    N.noDependents("det(:poss)?"),  // mit den Bildern der Dresdner Ostragehege-Moschee,
    headInQuotes, // "Bild" sagt, das das böse sein wird
    N.withDependent("nmod", SemanticRules.dayOfWeek)              // Bild am Sonntag
  );
  /**
   * Picture readings: an inflected form like "Bilder", an indefinite determiner, or an adjective
   * with no article.
   */
  static final NodePattern bildPicture = N.lemma("Bild").andOr(N.noForm("Bild"),
  N.withDependent("det", N.pos(".*IND.*")),  // Entdecken Sie Bilder zu Ereignissen der Vergangenheit / Sie müssen sich ein Bild machen
  N.withDependent("amod").noDependents("det(:poss)?")  // aktuelles Bild
  );
  static final NodePattern newspaperNeutral = N.form("Forbes|Handelsblatt");

  /**
   * Multiword titles match through inFormSequence, so "New York Times" is recognized from any of
   * its tokens.
   */
  static final NodePattern newspaper = or(
    bildNewspaper, newspaperNeutral,
    N.form("Morgenpost"),
    N.inFormSequence(0, "Morgen", "Post"), N.inFormSequence(0, "NY", "Times"), N.inFormSequence(0, "New", "York", "Times")
  );
}
