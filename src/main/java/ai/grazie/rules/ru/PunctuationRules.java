package ai.grazie.rules.ru;
import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FormattingIssues;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TreeCache;
import java.util.List;

import one.util.streamex.StreamEx;

class PunctuationRules {
  /**
   * Licenses from every node of a tree are flattened into one list and cached per tree, so each
   * comma checked by unmandatedComma doesn't rescan the whole tree.
   */
  private static final TreeCache<List<CommaLicense>> licenseCache =
    new TreeCache<>("licenses", tree -> StreamEx.of(tree.nodes()).toFlatList(PunctuationRules::licensedCommas));

  /**
   * A spaced token before a capitalized word counts as a boundary only if it is a closing paren
   * right after unspaced ".!?", an arrow, or a form ending in a dot.
   */
  static final NodePattern sentenceBoundary = NodePattern.N.spaceAfter()
    .directlyBefore(CommonPatterns.capitalized)
    .andOr(CommonPatterns.closingParen.directlyAfter(NodePattern.N.form("[.!?]").noSpaceAfter()),
           CommonPatterns.arrow, NodePattern.N.form(".*\\."));

  /**
   * An abbreviation or name dot followed by a space and a lowercase word doesn't end anything, so
   * it is excluded here.
   */
  static final NodePattern commaOrOpening = NodePattern.or(RussianTreePatterns.commaOrStronger
                                                             .andNot(FormattingIssues.abbrOrNameDot
                                                                       .spaceAfter().directlyBefore(CommonPatterns.lowerCase)),
                                                           RussianTreePatterns.openingQuotations,
                                                           NodePattern.N.form("[(<\\[]"),
                                                           RussianTreePatterns.dashes, sentenceBoundary);

  static final NodePattern commaOrClosing = NodePattern.or(RussianTreePatterns.commaOrStronger,
                                                           RussianTreePatterns.closingQuotations,
                                                           NodePattern.N.form("[)>\\]]"), sentenceBoundary);

  private static final String prichem = "прич[её]м";
  /**
   * Excludes phrases with an exclamation mark and words right before a comma that introduces a
   * parataxis clause.
   */
  private static final NodePattern odnakoStart =
    CommonPatterns.firstChildPhrase.andNot(NodePattern.N.inPhrase(NodePattern.N.withDependent("punct", NodePattern.N.form("!")))).
      andNot(NodePattern.N.directlyBefore(CommonPatterns.comma.directlyBefore(NodePattern.N.withHeadRelation("parataxis"))));


  private static final NodePattern startAdjoiningConjunction =
    NodePattern.N.form("и|а|но").and(CommonPatterns.firstPhrase);

  /**
   * The index gives the matched node's position in the sequence: 0 is its first word, and 1 skips
   * the leading "не" to reach the gerund.
   */
  private static final NodePattern fixedDptPhrase = NodePattern.or(
    NodePattern.N.inFormSequence(0, "раскрыв", "рот"),
    NodePattern.N.inFormSequence(0, "очертя|сломя", "голову"),

    NodePattern.N.inFormSequence(0, "скрепя", "сердце"),
    NodePattern.N.inFormSequence(0, "засучив", "рукава"),
    NodePattern.N.inFormSequence(0, "спустя", "рукава"),
    NodePattern.N.inFormSequence(0, "сложа", "руки"),

    NodePattern.N.inFormSequence(0, "затаив", "дыхание"),
    NodePattern.N.inFormSequence(0, "повесив", "нос"),
    NodePattern.N.inFormSequence(0, "высунув", "язык"),
    NodePattern.N.inFormSequence(0, "развесив", "уши"),
    NodePattern.N.inFormSequence(1, "не", "разгибая", "спины"),
    NodePattern.N.inFormSequence(1, "не", "моргнув", "глазом"),
    NodePattern.N.inFormSequence(1, "не", "смыкая", "глаз"),
    NodePattern.N.inFormSequence(1, "не", "покладая", "рук"),
    NodePattern.N.inFormSequence(0, "положа", "руку", "на", "сердце")
  );

  private static final NodePattern noCommaDptPhrase = NodePattern.or(
    NodePattern.N.inFormSequence(0, "хотя", "бы"),
    fixedDptPhrase);

  /**
   * Matches a comma only when no license allows it; an allowed comma is rejected with a trace
   * listing every allowing license, joined by "&".
   */
  static final NodePattern unmandatedComma =
    CommonPatterns.comma.and((node, match) -> {
      List<CommaLicense> licenses = node.tree().getCached(licenseCache);
      List<CommaLicense> suitable = licenses.stream().filter(c -> c.allows(node)).toList();
      if (!suitable.isEmpty()) {
        return match.preventedBy("trace licensed commas " + StreamEx.of(suitable).joining("&"));
      }
      return match;
    });

  private static final NodePattern allowedBeforeConj = NodePattern.N.form("опа");

  private static final NodePattern bareWh = NodePattern.or(RussianTreePatterns.whWord, NodePattern.N.form("как")).markAs("Wh");
  /**
   * Matches "попало" or "угодно" right after a bare wh-word or "как", as in "как попало".
   */
  private static final NodePattern kakPopalo = NodePattern.N.form("попало|угодно").markAs("Head").directlyAfter(bareWh);
  /**
   * Matches a bare "нужно" with no dependents after it, directly after a wh-word that follows a
   * comma after a transitive verb, as in "делай, что нужно".
   */
  private static final NodePattern whatsNeeded = NodePattern.N.form("нужно").includeIntoReport().noDependents(NodePattern.N.afterHead()).
    directlyAfter(bareWh.includeIntoReport().directlyAfter(CommonPatterns.comma.directlyAfter(NodePattern.N.pos("VB:.*:TRANS.*"))));

  private static final NodePattern whatWillBeVerb1 =
    NodePattern.or(NodePattern.N.pos("VB:(IMP|INF):TRANS.*"), NodePattern.N.lemma("быть"));
  private static final NodePattern whatWillBeVerb2 = NodePattern.N
    .inFormSequence(1, "что", "будет|должен|дают|хочешь|нравится|вздумается|нужно|надо").
      noDependents("nsubj.*|csubj.*", NodePattern.N.afterHead());
  /**
   * The node is the word after "что", so "что" sits at -1, the comma at -2 and the verb at -3, as
   * in "бери, что хочешь".
   */
  private static final NodePattern whatWillBe = whatWillBeVerb2.withNeighbor(-2, CommonPatterns.comma).withNeighbor(-3, whatWillBeVerb1);

  private static final NodePattern misparsedDetPtNoun = NodePattern.N.afterHead().pos("PT:.*").markAs("PT")
    .withHead("conj", NodePattern.N.withHead("det", NodePattern.N.pos("NN.*").after("PT")));
  private static final NodePattern ptPhraseNeedingNoCommas = NodePattern.or(NodePattern.N.beforeHead().withHeadRelation("amod|acl")
                                                                              .withPrevSibling(NodePattern.N
                                                                                                 .withHeadRelation("det")),
                                                                            misparsedDetPtNoun);

  private static final String
    DOUBLE_PUNCTUATION = "Лишний знак препинания?",
    FIX_SPACES = "Исправить пробелы?",
    EXTRA_HYPHEN = "Лишний дефис?";

  /**
   * A relative clause attached to "мало" or "много" that isn't its subject; a clause with no
   * wh-word never matches.
   */
  private static final NodePattern misparsedAdverbWh = NodePattern.N.withHead("acl:relcl",
                                                                              NodePattern.N.form("мало|много").noHeadRelation("nsubj"))
    .and(cl -> {
      Node wh = RussianTreePatterns.findWh(cl);
      return wh != null && wh.hasForm("кто|что|где|куда|зачем");
    });

  private static final String
    BEFORE_SUBORDINATE_MSG = "Пропущена запятая перед придаточным предложением?",
    AFTER_SUBORDINATE_MSG = "Пропущена запятая после придаточного предложения?",
    AROUND_SUBORDINATE_MSG = "Пропущены запятые вокруг придаточного предложения?";

  private static final NodePattern comparativeSubordinateClause =
    NodePattern.N.withHead("advcl", NodePattern.N.withDependent("mark", NodePattern.N.form("чем")))
      .withDependent("mark", NodePattern.N.form("тем"));

  private static final NodePattern andOr = NodePattern.N.form("и|или");
  /**
   * A later conjunct repeating the first conjunction right after a comma, as in ", и ...".
   */
  private static final NodePattern withSameCcAsFirst = NodePattern.N.after("Phrase2")
    .withDependent("cc", NodePattern.N.sameWordAs("FirstConj").directlyAfter(CommonPatterns.comma));
  /**
   * True when the node shares at least one case with its head; a node or head with no cases never
   * matches.
   */
  private static final NodePattern hasSameCaseAsHead =
    NodePattern.custom(n -> casesOn(n).stream().anyMatch(casesOn(n.head())::contains));

  // A second coordinated phrase sharing the conjunction of the first one, e.g. "и ... и ..."
  private static final NodePattern nestedCoordinatedPhrase = NodePattern.N.markAs("Phrase2")
    .withDependent("cc", andOr.markAs("FirstConj").beforeHead())
    .withHead("conj",
              NodePattern.N.withHeadRelation("ccomp|xcomp|obl|csubj|obj|acl|nmod").markAs("Phrase1")
                .withPhraseStart(NodePattern.not(andOr)).noDependents("cc", andOr)
                .andNot(NodePattern.N.withHead("nmod", NodePattern.N.withDependent("cc", andOr))
                          .noDependents("conj", NodePattern.not(NodePattern.N.alreadyMarkedAs("Phrase2"))))
                .noDependents("conj", NodePattern.N.before("Phrase2").withDependent("cc"))
                .noDependents("advmod",
                              NodePattern.N.afterHead().before("Phrase2").withDependent("nsubj").and(RussianTreePatterns.whPhrase)
                                .trace("misparsed wh-clause"))
                .noDependents("appos", NodePattern.N.before("FirstConj"))
                .noDependents("conj", withSameCcAsFirst)
                .andNot(NodePattern.N.sameWordAs("Phrase2")
                          .withOnlyDependents(NodePattern.N.withHeadRelation("conj")
                                                .andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("conj"))))))
    .noDependents("conj", withSameCcAsFirst)
    .andOr(RussianTreePatterns.infinitive.withHead(
             RussianTreePatterns.infinitive.andNot(NodePattern.N.withHead(NodePattern.N.withDependent(
               "obj|obl",
               NodePattern.N.withDependent("cc", andOr.beforeHead()).before("Phrase2")
                 .trace("и...и... at predicate level"))))),
           NodePattern.N.withDependent("case").withHead(NodePattern.N.withDependent("case")),
           NodePattern.N.pos("NN.*").noDependents("case").and(hasSameCaseAsHead)
             .withHead(NodePattern.N.pos("NN.*"))
             .andNot(NodePattern.N.withDependent("cc")
                       .and(NodePattern.markedNodeMatches("Phrase1", NodePattern.N.withDependent("cc")))),
           NodePattern.N.pos("PT.*"),
           RussianTreePatterns.clause.withDependent("nsubj.*")
             .withHead(NodePattern.N.withDependent("nsubj.*")
                         .andNot(NodePattern.N.inPhrase(NodePattern.N.pos("ADV|ADJ.*"))))
             .noDependents("cc"))
    .andOr(NodePattern.N.withDependent(".*", RussianTreePatterns.whWord.markAs("Wh2"))
             .withHead(NodePattern.N.withDependent(".*", NodePattern.custom(
               (n, match) -> n.lowForm().equals(match.getMarkedNode("Wh2").lowForm()) ? match : null))),
           NodePattern.N.noDependents(RussianTreePatterns.whWord));

  private static final NodePattern withKakMark =
    NodePattern.N.withDependent("case|mark|cc", NodePattern.N.form("как").beforeHead().markAs("Kak"));
  private static final NodePattern withTakLike =
    NodePattern.N.withDependent("det|advmod", NodePattern.N.lemma("тот|так|такой"));
  private static final NodePattern qualityKak = withKakMark.afterHead().pos("NN.*")
    .and(Case.V.posPattern)
    .withHead("obl|advcl",
              NodePattern.N.pos("VB.*").andNot(withTakLike)
                .withDependent("obj", NodePattern.not(withTakLike)))
    .noDependents("advmod|cc", NodePattern.N.form("и")).noDependents("nsubj");
  /**
   * "как" phrases continued by a conjunct with "так и", as in "как ..., так и ...".
   */
  private static final NodePattern kakTakI = withKakMark.afterHead().pos("NN.*")
    .withHead("obl|advcl", NodePattern.N.pos("VB.*"))
    .withDependent("conj", NodePattern.N.withDependent("cc", NodePattern.N.inFormSequence(0, "так", "и")));

  private static final String
    SUBJ_PRED_COMMA_MSG = "Запятая между подлежащим и сказуемым не нужна",
    SUBJ_KAK_PRED_MSG = "Запятая между подлежащим и сказуемым не нужна; для акцентирования сказуемого можно использовать тире",
    KAK_QUALITY_MSG = "Обороты с союзом «как» в значении «в качестве» не выделяются запятыми";

  /**
   * "точь-в-точь" is five tokens: with "как" at 0 and the comma at -1, it spans -6 to -2, and
   * index 0 puts the marked node on its first token.
   */
  private static final NodePattern modifiedKak = NodePattern.N.form("как")
    .withNeighbor(-1, CommonPatterns.comma)
    .andOr(NodePattern.N.withNeighbor(-2, NodePattern.N.markAs("Prev")
             .form("не|совсем|совершенно|почти|вроде|именно|просто")
             .withHeadRelation("advmod")),
           NodePattern.N.withNeighbor(-6, NodePattern.N.inFormSequence(0, "точь", "-", "в", "-", "точь").markAs("Prev")));
}
