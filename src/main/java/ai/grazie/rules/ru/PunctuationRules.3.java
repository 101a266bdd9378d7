package ai.grazie.rules.ru;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.ZeroWidthSpaceRule;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.replaceWithWhitespace;
import static ai.grazie.rules.common.CommonPatterns.reportWithNext;
import static ai.grazie.rules.common.CommonPatterns.romanNumeral;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.not;

class PunctuationRules {

  private static final NodePattern andOr = N.form("и|или");
  /**
   * A form starts with digits. Forms containing "=", "x" or "×" are excluded, so "3x4" is not
   * treated as a range bound.
   */
  private static final NodePattern numberOrCount = N.form("\\d+.*").andNot(N.form("(.*[=x×].*|1\u0421)"));
  private static final NodePattern pageOrArticle = N.withHead(N.form("\u0441\u0442?\u0440?\\.?"));

  /**
   * A hyphen-like token counts as a range separator only between two numbers or two Roman
   * numerals, and never as a postal hyphen or minus sign. The left number must not be a subject or
   * follow a parenthesis or an unspaced hyphen, and the right one must not precede a hyphen, so
   * chains such as 1-2-3 are not reported.
   */
  private static final NodePattern separatesRange =
    not(postalHyphen)
    .andNot(seemsMinus)
    .andOr(
      N.directlyBefore(
        numberOrCount
          .andNot(N.directlyBefore(HYPHEN_NODE))
          .noHeadRelation("flat:title")
          .andNot(N.inFormSequence(0, "\\d\\d?", ",", "\\d+", "(KO|\u041a\u041e)"))
      ).directlyAfter(numberOrCount
                        .noHeadRelation("nsubj")
                        .andNot(CommonPatterns.skipUp("conj", N.withHead("nummod|compound|flat:title|list", notRangeHead)))
                        .andNot(N.directlyAfter(notRangeHead))
                        .andNot(N.directlyAfter(HYPHEN_NODE.noSpaceAfter()))
                        .andNot(N.directlyAfter(N.form("[)(]")))
                        .andNot(pageOrArticle.andNot(CommonPatterns.ascendingRange))),
      N.directlyBefore(romanNumeral).directlyAfter(romanNumeral)
    );

  /**
   * The report covers the previous, current and next nodes, and the fix replaces the separator and
   * its surrounding whitespace with an en dash.
   */
  private static final NodePattern toDashInRange =
    reportWithNext.directlyAfter(N.includeIntoReport())
      .and((node, match) -> match.withCorrector(replaceWithWhitespace(node, "\u2013")))
      .message("Между цифрами пишется тире без пробелов");


  private static final NodePattern withHowMark = N.withDependent("mark", N.form("как"));

  /**
   * Matches any word of one to three letters in any script.
   */
  private static final NodePattern uomLike = N.form("\\p{L}{1,3}");

  /**
   * Returns an empty set when no case is present on the node.
   */
  private static Set<Case> casesOn(Node n) {
    return StreamEx.of(Case.values()).filter(c -> c.isPresentOn(n)).toSet();
  }

  static List<Rule> highestPriorityRules() {
    return List.of(
      new ZeroWidthSpaceRule(
        "Пробелы нулевой ширины", "Поиск и замена пробелов нулевой ширины Unicode в словах.",
        "https://ru.wikipedia.org/wiki/%D0%9F%D1%80%D0%BE%D0%B1%D0%B5%D0%BB_%D0%BD%D1%83%D0%BB%D0%B5%D0%B2%D0%BE%D0%B9_%D1%88%D0%B8%D1%80%D0%B8%D0%BD%D1%8B",
        "Это слово содержит невидимые пробелы нулевой ширины, удалить?",
        "Очень <b>про\u200bсто</b>."
      )
    );
  }

  static List<Rule> priorityRules() {
    return List.of(
      new Rule.PatternRule(
        "Punctuation.INTRODUCTORY_COMMAS", "Запятые вокруг вводных слов и выражений",
        "Вводные слова и словосочетания должны выделяться запятыми с обеих сторон.",
        "https://russkiiyazyk.ru/sintaksis/vvodnye-slova-primery-predlozheniii.html",
        PunctuationRules::introductoryComma,
        new Example("<i>Кроме </i><b>того</b> нужно любить своё дело",
                    "<b>Кроме того,</b> нужно любить своё дело")
      )
    );
  }
}
