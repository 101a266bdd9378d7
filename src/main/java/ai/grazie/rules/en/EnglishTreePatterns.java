package ai.grazie.rules.en;

import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.Pair;

import one.util.streamex.StreamEx;

import org.apache.commons.text.similarity.LevenshteinDistance;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * English patterns and helpers on the dependency tree: Penn-style tags of LanguageTool's English tagger
 * and Universal Dependencies relations.
 */
@NullMarked
class EnglishTreePatterns {
  /**
   * Subject relations, active and passive, nominal and clausal.
   */
  private static final String SUBJECTS = "nsubj(:pass)?|csubj(:pass)?";
  private static final String COP_AUX = "cop|aux(:pass)?";

  // ---------------------------------------------------------------- apostrophes, quotes, dashes

  /** The forms below are plain form patterns: callers read them back with getFormRegex() */
  static final NodePattern
    apostropheS = N.form("['’‘`´]s"),
    contractedNot = N.form("n['’‘`´]t"),
    aposOrQuote = N.form("['’‘`´\"“”]|''|``");

  /** A contracted form: 's 're 'll 'd 've 'm */
  static final NodePattern startsWithApostrophe = N.form("['’‘`´]\\p{L}+");
  /**
   * A lone apostrophe of any kind, with nothing around it.
   */
  static final NodePattern onlyApos = N.form("['’‘`´]");
  /**
   * Double quotes only, repeated or as doubled single marks.
   */
  static final NodePattern onlyQuotes = N.form("[\"“”„]+|''|``");
  /** A single double quote glued to other characters: {@code "word}, {@code (“} */
  static final NodePattern withOnlyQuote = N.form("[^\"“”]+[\"“”][^\"“”]*|[\"“”][^\"“”]+");
  /**
   * Any quote character or lone apostrophe, possessive ones included; "quotations" below excludes
   * those.
   */
  static final NodePattern quote = or(onlyQuotes, onlyApos);
  /** Quotation marks; a lone apostrophe counts unless it's a possessive one ("students'") */
  static final NodePattern quotations = or(onlyQuotes, onlyApos.noHeadRelation("case"));
  /**
   * The word right after an apostrophe or quote.
   */
  static final NodePattern afterAposOrQuote = N.directlyAfter(aposOrQuote);
  /**
   * The word right before an apostrophe or quote.
   */
  static final NodePattern beforeAposOrQuote = N.directlyBefore(aposOrQuote);

  /**
   * The opening and closing quote pairs, separated by spaces.
   */
  static final Quotes quotes = new Quotes("“” ‘’ \"\" ''");

  /** The quotes to wrap inserted direct speech in: double in American, single in British English */
  static Pair<Character, Character> primaryQuotes(Node node) {
    // Any "GB" variant gets single quotes; every other variant gets double quotes.
    return EnglishParameters.VARIANT.getValue(node.tree()).matches("GB.*") ? new Pair<>('‘', '’') : new Pair<>('“', '”');
  }

  /** Dashes and hyphens standing for dashes */
  static final NodePattern dashes = N.form("-{1,3}|[‒–—―]");
  /**
   * Sentence-ending punctuation, repeated or as an ellipsis.
   */
  static final NodePattern sentenceBoundary = N.form("[.!?]+|…");

  // ---------------------------------------------------------------- words

  static final NodePattern negation = N.form("not|n['’‘`´]t");
  /** A predicate negated by not/n't/never, which is marked "Negation" */
  static final NodePattern negated = N.withDependent("advmod", or(negation, N.form("never")).markAs("Negation"));

  /**
   * "do" used as an auxiliary.
   */
  static final NodePattern auxDo = N.lemma("do").withHeadRelation("aux");
  /** An auxiliary taking a bare infinitive: a modal or do-support */
  static final NodePattern baseAux = or(N.pos("MD"), N.lemma("do").pos("VB.*"));
  /**
   * The demonstrative forms only, whatever their parsed role.
   */
  static final NodePattern demonstratives = N.form("this|that|these|those");
  /**
   * Determiners that take a singular noun.
   */
  static final NodePattern sgRequiringDet = N.form("an?|this|that|each|every|another|either|neither");
  /**
   * "there", whether expletive or adverb.
   */
  static final NodePattern tHere = N.form("there");
  /**
   * "thank you", anchored on "thank".
   */
  static final NodePattern thankYou = N.form("thank").directlyBefore(N.form("you"));
  /**
   * "a bit", anchored on "bit".
   */
  static final NodePattern aBit = N.form("bit").directlyAfter(N.form("a"));
  /**
   * "a few", anchored on "few".
   */
  static final NodePattern aFew = N.form("few").directlyAfter(N.form("a"));
  /**
   * "at all", with "at" as a case dependent of "all".
   */
  static final NodePattern atAll = N.form("all").withDependent("case", N.form("at"));
  /**
   * "let's" written together, with the clitic attached.
   */
  static final NodePattern letS = N.form("let").directlyBefore(apostropheS.noSpaceBefore());
  /**
   * By lemma, so "lets us" counts too; a separate "'s" counts like "us".
   */
  static final NodePattern letUs = N.lemma("let").directlyBefore(or(N.form("us"), apostropheS));
  /**
   * "its" parsed as a copula or auxiliary, as in "its raining".
   */
  static final NodePattern itsConfusion = N.form("its").withHeadRelation(COP_AUX);

  static final NodePattern
    someAnyEveryNoAnimate = N.form("(some|any|every|no)(one|body)"),
    someAnyEveryNoAnimateSeparate = N.form("one|body").directlyAfter(N.form("some|any|every|no")),
    someAnyEveryNoThing = N.form("(some|any|every|no)thing"),
    someAnyEveryNoX = N.form("(some|any|every|no)(one|body|thing|where)");

  /**
   * Nouns of kind, as in "this type of".
   */
  static final NodePattern typeSynonyms = N.lemma("type|kind|sort|form|variety|category|class|style|genre");
  private static final String itPlaces = "repo(sitory)?|folder|directory|ide|console|terminal|setting|editor|menu|toolbar|dialog|tab|panel|workspace|branch|database|browser";
  /**
   * By lemma or by form, so either kind of match is enough.
   */
  static final NodePattern namedITPlace = or(N.lemma(itPlaces), N.form(itPlaces));
  /** Percent-like quantities that take their number from the of-phrase: "50 percent of them are" */
  static final NodePattern anyPercent = or(N.form("percent|percentage|part|%"), N.form("cent").directlyAfter(N.form("per")));
  /** Nouns that often take a verb form as a compound modifier: "build script", "test run" */
  static final NodePattern verbAsCompoundToleratingHead = N.lemma("script|run|tool|process|step|command|log|job|pipeline|target|task|mode|phase|output|request");
  /** Words the tagger knows only as verbs, though they're also used as nouns ("a clean install") */
  static final NodePattern verbsMissingNounPosTags = N.lemma("install|reinstall|uninstall|deploy|redeploy|refactor|compile");
  /**
   * Adjective lemmas rarely used as nouns.
   */
  static final String adjectiveUnlikelyToBeNounLemmas = "available|possible|necessary|able|unable|ready|sure|aware|likely|unlikely|glad|afraid|due";

  /**
   * Two or more characters, starting with a capital letter and continuing with capitals or digits:
   * "API", "X11".
   */
  static final NodePattern abbreviation = N.formCaseSensitive("\\p{Lu}[\\p{Lu}\\d]+");
  /**
   * A capitalized word the tagger doesn't know, starting with a letter.
   */
  static final NodePattern capitalizedUnknown = CommonPatterns.capitalized.noPos().form("\\p{L}.*");
  /**
   * A case marker right after an untagged word.
   */
  static final NodePattern caseAfterUnknown = N.withHeadRelation("case").directlyAfter(N.noPos().form("\\p{L}.*"));
  /** A version number after a product name: "Windows 10" */
  static final NodePattern number = N.form("v?\\d+(\\.\\d+)*");
  /**
   * Four-digit years from 1500 to 2099.
   */
  static final NodePattern singleYearCD = N.form("(1[5-9]|20)\\d\\d");
  /** "he/she", "and/or" */
  static final NodePattern wordSlashWord = or(
    N.form("\\p{L}+(/\\p{L}+)+"),
    N.noSpaceBefore().directlyAfter(CommonPatterns.slash.noSpaceBefore()),
    N.withDependent("conj", N.noSpaceBefore().directlyAfter(CommonPatterns.slash.noSpaceBefore())));

  /** Object pronouns that go between the parts of a phrasal verb: "pick it up" */
  static final NodePattern pronounToPlaceBeforeParticle = N.form("it|them|him|her|me|us|you");

  // ---------------------------------------------------------------- tree shapes

  static final NodePattern compound = N.withHeadRelation("compound");
  /**
   * A phrase introduced by "by".
   */
  static final NodePattern byPP = N.withDependent("case", N.form("by"));
  /**
   * A verb or clause introduced by infinitival "to".
   */
  static final NodePattern withToMark = N.withDependent("mark", N.form("to"));
  /**
   * A clause introduced by "that".
   */
  static final NodePattern withThatMark = N.withDependent("mark", N.form("that"));
  /**
   * A predicate with a modal auxiliary: "can work".
   */
  static final NodePattern withModal = N.withDependent("aux", N.pos("MD"));
  /**
   * Besides the subject relations, an outer subject or an expletive also counts as a subject.
   */
  static final NodePattern withoutSubject = N.noDependents(SUBJECTS + "|nsubj:outer|expl");
  /**
   * The word that is itself a subject of its head.
   */
  static final NodePattern subject = N.withHeadRelation(SUBJECTS);
  /**
   * A head with more than one subject dependent.
   */
  static final NodePattern severalSubjects = CommonPatterns.severalDependents(SUBJECTS);
  /**
   * The subject of a verb with an expletive: "man" in "there is a man".
   */
  static final NodePattern isSubjectOfExpl = N.withHead("nsubj(:pass)?", N.withDependent("expl"));
  /** A noun with an of-phrase, which is marked "Nmod" */
  static final NodePattern withOfNmod = N.withDependent("nmod", N.afterHead().withDependent("case", N.form("of")).markAs("Nmod"));

  static NodePattern withSyntacticExpletive() {
    // Any expletive dependent, such as "there" in "there is".
    return N.withDependent("expl");
  }

  /**
   * A verb heading a clause, not a verb form used as a modifier or an auxiliary; a word that may also be a noun
   * ("fixes") needs a verbal dependent or a clausal relation
   */
  static final NodePattern verbalClause = N.pos("VB.*|MD")
    .noHeadRelation(COP_AUX + "|amod|compound.*|case|mark|det|fixed|flat.*|goeswith|nummod")
    .noDependents("det|nmod:poss|amod|nummod|case")
    .andOr(N.noPos("NN.*"),
           N.withDependent(SUBJECTS + "|expl|aux.*|i?obj|mark|[xc]comp|compound:prt"),
           N.withHeadRelation("root|[xc]comp|advcl.*|acl.*|parataxis|csubj.*"));
  /** A clause head: a verb, or a predicate with a copula, an auxiliary or a subject */
  static final NodePattern clause = or(verbalClause, N.withDependent(COP_AUX + "|" + SUBJECTS + "|nsubj:outer|expl"));

  /** A base form: so tagged, or possibly so when it has no nominal dependents (a capitalized "Review" may be tagged NN) */
  private static final NodePattern baseForm = or(N.pos("VB"), N.potentialPos("VB").noDependents("det|amod|nmod.*|case|nummod"));
  /** A base-form verb whose clause has no subject before it, but for a vocative set off by a comma or "anyone" */
  static final NodePattern imperativePossible = baseForm.noDependents("aux(:pass)?|mark")
    .and(CommonPatterns.skipUp(COP_AUX, N.noDependents(SUBJECTS + "|expl",
      N.beforeHead().andNot(CommonPatterns.phraseEndsWithComma).noForm("any(one|body)"))));
  /** A subjectless base-form verb heading an independent clause: "Review the document", "do it, but don't touch it" */
  static final NodePattern imperativeVB = baseForm
    .noDependents(SUBJECTS + "|nsubj:outer|expl|mark|aux:pass")
    .noDependents("aux", N.noLemma("do"))
    .andOr(N.withHeadRelation("root|parataxis|acl|list|dep"), N.withHead("conj", N.noDependents(SUBJECTS + "|expl")));
  /** A verb that might be an imperative, whatever its parsed subject: nothing but adverbials before it */
  static final NodePattern possiblyImperativeVB = N.potentialPos("VB").noDependents(COP_AUX)
    .noDependents(N.beforeHead().noHeadRelation("punct|advmod|discourse|cc|vocative"));
  /** A base form after suggest/insist... that, or "were" after if/wish */
  static final NodePattern subjunctivePossible = or(
    N.withHead("ccomp|csubj", N.lemma("suggest|insist|demand|recommend|require|request|propose|urge|ask|advise|order|essential|important|vital|necessary|crucial|imperative"))
      .and(n -> findFiniteVerb(n).hasPos("VB")),
    N.and(n -> findFiniteVerb(n).hasForm("were"))
      .andOr(N.withDependent("mark", N.form("if|though|unless")), N.withHead("ccomp", N.lemma("wish"))));

  /** "Do I decided..." — a sentence-initial "do" before a past verb, probably meant as "so" */
  static final NodePattern doSoTypo = N.form("do").and(CommonPatterns.firstWord).andOr(
    N.withHead(N.pos("VBD").noPos("VBP?")),
    N.withDependent("ccomp|conj|parataxis", N.pos("VBD").noPos("VBP?").withDependent("nsubj")));
  /** A verb parsed as the subject of the same verb right after it: "is is" */
  static final NodePattern duplicateVerbParsedAsSubj = N.potentialPos("VB.*|MD").withHeadRelation(SUBJECTS).directlyBeforeHead()
    .and(n -> CommonPatterns.haveSameLemma(n, Objects.requireNonNull(n.head())));
  /** A verb reading of a noun, betrayed by its nominal dependents: "the logs shows" */
  static final NodePattern unlikelyToBeVerb = N.pos("VB.*").potentialPos("NN.*")
    .withDependent("det|nummod|amod|nmod:poss|compound|case", N.beforeHead());
  /** A tagged word that can't be a noun, or a common verb rarely used as a noun ("Add tests") */
  static final NodePattern unlikelyToBeNoun = N.potentialPos(".+").andOr(
    N.noPotentialPos("NN.*|PRP.*|CD|FW"),
    N.lemma("add|let|make|get|give|remove|create|install|try|please|tell|show|keep|ensure|enable"));
  /** An adjective that can stand as a predicate: "younger is he" */
  static final NodePattern adjInPredicativePosition = N.pos("JJR?").andNot(n -> Semantics.attributiveOnlyAdj.matches(n));
  /** "this book is a good one" */
  static final NodePattern copAdjOne = N.form("one").withDependent("cop").withDependent("amod", N.pos("JJ.*").beforeHead()).noDependents("nmod");
  /** A prepositional phrase parsed as a clause */
  static final NodePattern misparsedObl = N.withDependent("case", N.beforeHead()).noDependents(COP_AUX + "|mark");
  /** A bare past participle parsed as an adverbial clause, though it modifies a noun */
  static final NodePattern misparsedPassiveAcl = N.pos("VBN").noDependents(COP_AUX + "|mark|nsubj.*|csubj.*|expl");

  /**
   * A short sentence has at most eight letter words.
   */
  static final NodePattern inShortCapitalizedSentence = CommonPatterns.inAllCapitalizedSentence
    .and(n -> n.tree().nodes().stream().filter(CommonPatterns.letterWord::matches).count() <= 8);

  /**
   * Frequent function words that misspellings are compared against.
   */
  private static final List<String> functionWords =
    List.of("which", "while", "who", "whom", "whose", "what", "where", "when", "whether", "that", "than", "then",
            "there", "they", "this", "these", "those", "with", "without", "because", "although", "though", "until", "unless");
  /**
   * The thresholds make each comparison stop early instead of computing the full distance.
   */
  private static final LevenshteinDistance oneEdit = new LevenshteinDistance(1), twoEdits = new LevenshteinDistance(2);

  /** An unknown lowercase word that's likely a misspelled function word ("whcih", "wich") */
  static final NodePattern possiblyNonNounTypo = N.formCaseSensitive("\\p{L}\\p{Ll}+").andNot(CommonPatterns.capitalizedMiddle)
    .noPos().withOnlyDependents(PUNCT).and(n -> {
      // Words of five letters or more may be two edits away ("whcih" from "which"); shorter ones
      // only one ("wich").
      LevenshteinDistance distance = n.form().length() > 4 ? twoEdits : oneEdit;
      // With a threshold, LevenshteinDistance returns -1 when the distance exceeds it, so ">= 0"
      // means "within the allowed edits".
      return functionWords.stream().anyMatch(w -> distance.apply(n.lowForm(), w) >= 0);
    });

  // ---------------------------------------------------------------- patterns with parameters

  /** The adverb {@code adverbForm} modifying a head matching {@code head}; the adverb is the anchor */
  static NodePattern adverbRel(String adverbForm, NodePattern head) {
    // The anchor is the adverb, not its head.
    return N.form(adverbForm).withHead("advmod", head);
  }

  /** The predicate whose finite element (its first copula or auxiliary, or itself) matches {@code finite} */
  static NodePattern addAuxVerbs(NodePattern finite) {
    // The first branch covers a simple predicate. In the second, the anchor is still the
    // predicate, but "finite" is tested on its first copula or auxiliary.
    return or(N.noHeadRelation(COP_AUX).noDependents(COP_AUX).and(finite),
              N.withDependent(COP_AUX, custom(n -> findFirstCopAux(Objects.requireNonNull(n.head())) == n).and(finite)));
  }

  /** Replaces the anchor and says so */
  static NodePattern typoReplacement(String replacement) {
    // The message quotes the replacement word.
    return N.correct(NodeCorrector.replace(replacement)).message("Did you mean '" + replacement + "'?");
  }

  /** Inserts {@code word} before the anchor, unless it's already there */
  static NodePattern ensureWordBefore(String word) {
    return custom((node, match) -> {
      Node prev = node.prevNode();
      // Null rejects the match, so no duplicate word is inserted.
      return prev != null && prev.hasForm(word) ? null : match.withCorrector(NodeCorrector.insertBefore(node, word + " "));
    });
  }

  /** On a verb: marks its object "Obj" and inserts {@code prep} before it */
  static NodePattern insertPrepBeforeObject(String prep) {
    // Also marks the object "Obj" before inserting the preposition.
    return N.withDependent("obj", N.markAs("Obj").correct(NodeCorrector.insertBeforePhrase(prep + " ")));
  }

  /** On a nominal: replaces its preposition matching {@code fromRegex} by {@code to} ("" removes it) */
  static NodePattern replacePreposition(String fromRegex, String to) {
    // Applies to every case dependent whose form matches.
    return N.withDependent("case", N.form(fromRegex).correct(NodeCorrector.replace(to)));
  }

  /** On a verb or adjective: replaces the preposition {@code fromRegex} of a complement by {@code to}, marking it "Prep" */
  static NodePattern replacePrepInComplement(String fromRegex, String to) {
    return N.withDependent("obl|obj|nmod|advcl|xcomp|ccomp",
      N.withDependent("case|mark", N.form(fromRegex).markAs("Prep").correct(NodeCorrector.replace(to))));
  }

  /** Replaces the verb by the same form of {@code lemma}: "enhanced" -> "improved" */
  static ChangeLemma changeVerbLemma(String lemma) {
    // non-verb readings get a tag no form has
    return ChangeLemma.to(lemma).transformPos(pos -> pos.matches("VB[DGNPZ]?") ? pos : "(?!)");
  }

  /**
   * The stems that "n't" leaves behind: "can't" is "ca" + "n't", "won't" is "wo" + "n't". Other
   * stems are already full forms ("is" of "isn't").
   */
  private static final Map<String, String> negatedAuxFullForms = Map.of("ca", "can", "wo", "will", "sha", "shall");

  /** Removes the negation, with its do-support: "didn’t meet" -> "met", "can’t" -> "can" */
  static NodeCorrector.Relative removeNegation(NodePointer not) {
    return match -> {
      Node node = not.resolve(match);
      // An unresolved pointer gives no correction.
      return node == null ? null : removeNegation(node);
    };
  }

  private static @Nullable NodeCorrector removeNegation(Node not) {
    // "cannot" is a single token with no separate auxiliary.
    if (not.hasForm("cannot")) return NodeCorrector.replace(not, "can");
    // "aux" is the token right before the negation; "head" is the predicate it negates.
    Node aux = not.prevNode(), head = not.head();
    // The negation doesn't follow an auxiliary or copula of the same predicate, so only the
    // negation word is dropped.
    if (aux == null || head == null || aux.head() != head || !aux.hasHeadRelation(COP_AUX)) {
      return NodeCorrector.replace(not, "");
    }
    // Only do-support before a verb; "don't" as a main verb keeps its "do".
    if (aux.hasLemma("do") && aux.hasHeadRelation("aux") && head.hasPos("VB.*")) {
      // "didn’t he meet": the subject can't stay after the verb
      if (head.findDependents(SUBJECTS + "|expl").stream().anyMatch(s -> s.isAfter(aux) && s.isBefore(head))) return null;
      // "didn't meet" -> "met", "doesn't meet" -> "meets", "don't meet" -> "meet".
      String pos = aux.hasPos("VBD") ? "VBD" : aux.hasForm("does") ? "VBZ" : "VBP";
      // Both the auxiliary and the negation go, and the bare verb takes the auxiliary's tense and
      // person.
      return NodeCorrector.replaceNodes(aux, not, "").join(NodeCorrector.inflect(head, "VBP?", pos));
    }
    // "n't" glued to a stem other than do-support.
    if (contractedNot.matches(not)) {
      // "can't" -> "can", "won't" -> "will", "isn't" -> "is".
      return NodeCorrector.replaceNodes(aux, not, negatedAuxFullForms.getOrDefault(aux.lowForm(), aux.form()));
    }
    // An uncontracted "not" after an auxiliary: "is not" -> "is".
    return NodeCorrector.replace(not, "");
  }

  /**
   * Removes {@code from..to} with the comma(s) around it: ", as a matter of fact," -> "";
   * a sentence start removed capitalizes the next word.
   */
  static NodeMatch removeWithSurroundingPunctuation(Node from, Node to, NodeMatch match) {
    // The tokens just outside the phrase, which may be commas.
    Node before = from.prevNode(), after = to.nextNode();
    boolean commaBefore = CommonPatterns.comma.matches(before), commaAfter = CommonPatterns.comma.matches(after);
    // The comma matched, so the node exists; a comma before is removed along with the phrase.
    Node start = commaBefore ? Objects.requireNonNull(before) : from;
    Node end = commaAfter ? Objects.requireNonNull(after) : to;
    NodeCorrector corrector = NodeCorrector.replaceNodes(start, end, "");
    // The word after the removed span, commas included.
    Node next = end.nextNode();
    // Only when the phrase opened the sentence with no comma before it: "As a matter of fact, it
    // works" -> "It works". "next" is the word after any removed comma.
    if (!commaBefore && CommonPatterns.firstWord.matches(from) && CommonPatterns.lowerCase.matches(next)) {
      corrector = corrector.join(CommonPatterns.capitalizeNode(Objects.requireNonNull(next)));
    }
    return match.withCorrector(corrector);
  }

  // ---------------------------------------------------------------- finding nodes

  /** The predicate's copulas and auxiliaries, in text order */
  static StreamEx<Node> copAuxDependents(Node predicate) {
    // allDependents gives them in text order, so the first one is the earliest.
    return StreamEx.of(predicate.allDependents()).filter(d -> d.hasHeadRelation(COP_AUX));
  }

  static @Nullable Node findFirstCopAux(Node head) {
    // Null when the predicate has no copula or auxiliary.
    return copAuxDependents(head).findFirst().orElse(null);
  }

  /** The finite element of the predicate: its first copula or auxiliary, or the predicate itself */
  static Node findFiniteVerb(Node predicate) {
    // Without a copula or auxiliary the predicate is its own finite element: "works" for "it
    // works", "has" for "it has worked".
    return Objects.requireNonNullElse(findFirstCopAux(predicate), predicate);
  }

  /** The subject of the predicate; an expletive only if there's no other */
  static @Nullable Node findSubject(Node predicate) {
    // Expletives are appended after the real subjects, so "there" is returned only when nothing
    // else is.
    return StreamEx.of(predicate.findDependents(SUBJECTS))
      .append(predicate.findDependents("expl"))
      .findFirst().orElse(null);
  }

  /**
   * The nominals a relative clause may modify: its parsed host, the other noun of "X of Y who...",
   * the first conjunct of a coordinated host, or else the nominal right before the clause.
   */
  static List<Node> findRelativeClauseHostCandidates(Node relativizerOrStart, Node relcl) {
    Set<Node> result = new LinkedHashSet<>();
    // Whichever comes first, so a relativizer inside the clause's phrase still gives the clause
    // start.
    Node start = relativizerOrStart.isBefore(relcl.phraseStart()) ? relativizerOrStart : relcl.phraseStart();
    // skip(1) steps over the start itself. Punctuation is skipped, so in "the book, which" prev is
    // "book".
    Node prev = start.back().skip(1).findFirst(n -> !PUNCT.matches(n) && !CommonPatterns.punctForm.matches(n)).orElse(null);
    Node head = relcl.head();
    if (head != null && relcl.hasHeadRelation("acl:relcl")) {
      result.add(head);
      // "X of Y who..." parsed with Y as host: X may be meant too. The same holds for a conjunct's
      // head.
      if (head.hasHeadRelation("nmod|conj") && head.head() != null) result.add(head.head());
      for (Node nmod : head.findDependents("nmod")) {
        // Only an of-phrase or other nmod that ends right before the clause: "the owner of the car
        // that..." adds "car".
        if (nmod.isAfter(head) && nmod.isBefore(relcl) && nmod.phraseEnd() == prev) result.add(nmod);
      }
    } else if (prev != null && prev.hasPos("NN.*|PRP|CD")) {
      result.add(prev);
    }
    // The set drops duplicates and keeps the parsed host first.
    return List.copyOf(result);
  }
}
