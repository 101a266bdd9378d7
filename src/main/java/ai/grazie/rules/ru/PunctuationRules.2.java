package ai.grazie.rules.ru;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.arithmetics;
import static ai.grazie.rules.common.CommonPatterns.beforeSkipping;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.closingParen;
import static ai.grazie.rules.common.CommonPatterns.latin;
import static ai.grazie.rules.common.CommonPatterns.openingParen;
import static ai.grazie.rules.common.CommonPatterns.withNumberLikeForm;
import static ai.grazie.rules.tree.NodePattern.N;

/**
 * Tree patterns and user messages for Russian punctuation checks.
 */
class PunctuationRules {

  private static final NodePattern andOr = N.form("и|или");

  // Set comparative idioms with "как", each bound to its head word.
  private static final NodePattern kakIdiom = N.andOr(N.withHead(N.lemma("дрожать")).inFormSequence(2, "как", "осиновый", "лист"),
          N.withHead(N.lemma("седой")).inFormSequence(1, "как", "лунь"), N.withHead(N.lemma("упасть")).inFormSequence(1, "как", "подкошенный"),
          N.withHead(N.lemma("остановиться")).inFormSequence(1, "как", "вкопанный"), N.withHead(N.lemma("голодный")).inFormSequence(1, "как", "волк"),
          N.withHead(N.lemma("упрямый")).inFormSequence(1, "как", "ос[её]л"), N.withHead(N.lemma("гол")).inFormSequence(1, "как", "сокол"),
          N.withHead(N.lemma("развеяться|рассеяться")).inFormSequence(1, "как", "дым"), N.withHead(N.lemma("нужный")).inFormSequence(1, "как", "воздух"),
          N.withHead(N.lemma("лететь")).inFormSequence(1, "как", "стрела"), N.withHead(N.lemma("красный|покраснеть")).inFormSequence(1, "как", "рак"),
          N.withHead(N.lemma("побледнеть")).inFormSequence(1, "как", "полотно"), N.withHead(N.lemma("идти")).inFormSequence(2, "как", "на", "казнь"),
          N.withHead(N.lemma("сидеть")).inFormSequence(2, "как", "на", "иголках"), N.withHead(N.lemma("лить")).inFormSequence(2, "как", "из", "ведра"),
          N.withHead(N.lemma("вертеться|крутиться|кружиться")).inFormSequence(1, "как", "белка", "в", "колесе"),
          N.withHead(N.lemma("пристать")).inFormSequence(2, "как", "с", "ножом", "к", "горлу"),
          N.withHead(N.lemma("кататься")).inFormSequence(1, "как", "сыр", "в", "масле"),
          N.withHead(N.lemma("упасть")).inFormSequence(1, "как", "снег", "на", "голову"),
          N.withHead(N.lemma("ударить")).inFormSequence(1, "как", "обухом", "по", "голове"),
          N.withHead(N.lemma("ходить")).inFormSequence(3, "как", "в", "воду", "опущенный"),
          N.withHead(N.lemma("знать")).inFormSequence(3, "как", "свои", "пять", "пальцев"),
          N.withHead(N.lemma("блестеть")).inFormSequence(1, "как", "зеркало"));

  /**
   * An infinitive placed before its head, where the head is attached as csubj or xcomp and has a
   * subject after it.
   */
  static final NodePattern xcompLike = N.pos("VB:INF.*").beforeHead().withHead("csubj.*|xcomp", N.withDependent("nsubj.*", N.afterHead()));

  /**
   * The index picks the matched word in the sequence, so this matches "есть" right after "то".
   */
  private static final NodePattern toJest = N.inFormSequence(1, "то", "есть");

  /**
   * The conjunct after "Head" carries a "cc" marked "CC", and Head's phrase ends inside a conj
   * node between the two marks.
   */
  private static final NodePattern conjAmbiguityAtEnd = N.markAs("Head").withNextSibling(
          N.withHeadRelation("conj").withDependent("cc", N.markAs("CC"))).
      withPhraseEnd(N.inPhrase(N.between("Head", "CC").withHeadRelation("conj")));

  /**
   * For each complex conjunction, the neighbor at offset length - 1 must match its comma variant;
   * a three-word conjunction checks offset 2.
   */
  private static final NodePattern splitComplexConjStart = NodePattern.or(ComplexConjunctions.allComplexConjunctions().map(
      words -> N.withNeighbor(words.length - 1, ComplexConjunctions.withComma(words))).toArray(NodePattern[]::new));

  private static final String HYPHEN_TO_DASH_MSG = "Используйте тире между членами предложения";
  private static final String MISSING_COORDINATION_COMMA =
      "Пропущена запятая между частями сложного предложения?";
  private static final String EXTRA_SUBORDINATE_COORDINATION_COMMA =
      "Лишняя запятая между однородными подчинёнными предложениями?";
  private static final String BEFORE_VOCATIVE_COMMA =
      "Пропущена запятая перед обращением?";
  private static final String AFTER_VOCATIVE_COMMA =
      "Пропущена запятая после обращения?";
  private static final String AROUND_VOCATIVE_COMMAS =
      "Пропущены запятые при обращении?";
  static final String EXCESSIVE_INSIDE_COMPLEX_CONJ_COMMA =
      "Лишняя запятая внутри сложного союза?";
  static final String MISSING_COMPLEX_CONJ_COMMA_NEGATION =
      "Пропущена запятая в сложном союзе после отрицания?";
  static final String EXCESSIVE_AFTER_COMPLEX_CONJ_COMMA =
      "Запятая после сложного союза не нужна";
  private static final String HYPHEN_IN_COMPOUND_MESSAGE =
      "Дефис в сложных словах должен быть без пробелов";
  private static final String DASH_SPACES =
      "Вокруг тире должны быть пробелы";
  private static final String COMMA_BEFORE_DASH =
      "Ставьте запятую перед тире";

  /**
   * Emphatic "и" is parsed as advmod, while "ни" stays cc.
   */
  private static final NodePattern emphasizingConj = NodePattern.or(
      N.form("и").withHeadRelation("advmod"),
      N.form("ни").withHeadRelation("cc")
  );

  /**
   * The matched hyphen is marked "Dash" and may be the middle of "из-за" or "из-под", or sit
   * between a compound part and an amod or xcomp word.
   */
  private static final NodePattern compHyphen =
      N.markAs("Dash").andOr(
          N.inFormSequence(1, "из", ".*", "за|под"),
          N.directlyAfter(
              N.withHead("compound", N.directlyAfter("Dash")).noForm("папуа")
          ).directlyBefore(
              N.withHeadRelation("amod|xcomp")
          ),
          N.directlyAfter(
              withNumberLikeForm
          ).directlyBefore(
              N.formCaseSensitive("[ыи]?й|а?я|е|[её]?х|мя|у?ю|ти|ми|[ое]?го|[иы]?м|[ое]?му")
          ),
          N.directlyAfter(
              N.lemma("кто|какой|что|где|когда|кой|чей|сколько|(от)?куда")
          ).directlyBefore(
              N.form("то|либо|нибудь|кто|какой|что|где|когда|чей|сколько")
          ));

  private static final String RANGE_MSG = "Между цифрами пишется тире без пробелов";
  /**
   * Forms that start with digits, except those containing "=", "x" or "×", and the form "1С".
   */
  private static final NodePattern numberOrCount =
      N.form("\\d+.*").andNot(N.form("(.*[=x×].*|1С)"));
  private static final NodePattern notRangeHead =
      NodePattern.or(
          N.lemma(
              "ISO|самол[её]т|борт|Boeing|Airbus|Bombardier|сессия|звонок|закон" +
                  "|законопроект|статья"
          ),
          N.label("GEO_POLITICAL_ENTITY|LOCATION|ORGANIZATION|NICKNAME|EVENT"),
          N.withHeadRelation("flat.*"),
          capitalizedMiddle
      );

  /**
   * A hyphen next to arithmetic counts as a minus, even across a bracket, as in "(2+3)-1".
   */
  private static final NodePattern seemsMinus = NodePattern.or(
      afterSkipping(closingParen, afterSkipping(openingParen, arithmetics)),
      beforeSkipping(openingParen, beforeSkipping(closingParen, arithmetics))
  );

  private static final NodePattern ulitsaDom = N.form("пр.?|ул.?|пер.?|д.?");
  /**
   * A hyphen after an appos or list word whose head is the root, a street abbreviation or a
   * foreign word, or before an appos word.
   */
  private static final NodePattern postalHyphen =
      HYPHEN_NODE.andOr(
          N.directlyAfter(
              N.andOr(
                  N.withHead("appos|list", NodePattern.or(NodePattern.ROOT, ulitsaDom, RussianTreePatterns.foreignWord)),
                  N.withPrevSibling(NodePattern.or(ulitsaDom, RussianTreePatterns.foreignWord)),
                  N.withHeadRelation("appos").directlyAfter(N.withHeadRelation("appos"))
              )
          ),
          N.directlyBefore(
              NodePattern.or(
                  N.withHeadRelation("appos"),
                  N.directlyBefore(latin.and(capitalizedMiddle))
              )
          )
      );

  /**
   * The head's form is "с", "ст", "ср" or "стр", each with an optional dot.
   */
  private static final NodePattern pageOrArticle = N.withHead(N.form("ст?р?\\.?"));

}
