package ai.grazie.rules.ru;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.Valence;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.ReportingKind;
import java.util.List;
import java.util.Objects;

import static ai.grazie.rules.tree.NodePattern.N;

class PunctuationRules {

  private static NodePattern leadingOblCommas() {
    // существительное или местоимение в роли obl, у которого нет своих зависимых из запретного списка
    NodePattern common = N.pos("P?NN.*").markAs("Obl").includeIntoReport(ReportingKind.Hover).withHead("obl",
        N.after("Comma").noDependents("nsubj(:pass)?|i?obj|obl(:agent)?|nmod|compound", N.before("Obl"))
            .noDependents("advmod", N.form("вот"))
            .noDependents("parataxis|discourse", N.form("о"))
    ).noDependents("cop|mark").andNot(
        // не сразу после слова, присоединённого как mark
        N.directlyAfter(N.withHeadRelation("mark"))
    );

    NodePattern arg = NodePattern.or(
        // вершина имеет подлежащее «это»
        N.withHead(N.withDependent("nsubj.*", N.form("это"))),
        // или без предлога, если только вершина не однородный член без запятой перед ним
        N.noDependents("case").andNot(
            N.withHead("obl", N.withHeadRelation("conj").noDependents("punct", N.before("Comma")))
        ),
        // или все валентности вершинного глагола признают этот узел аргументом
        NodePattern.custom((obl) -> {
          // Throws NullPointerException if the node has no head.
          Node verb = Objects.requireNonNull(obl.head());
          List<Valence> valences = RussianValences.get(verb);

          // allMatch is true on an empty stream, so without the isEmpty check a verb with no known
          // valences would accept every obl as an argument.
          return !valences.isEmpty() && valences.stream().allMatch((s) -> s.recognizesArgument(obl));
        })
    );
    // обстоятельство с предлогом «вместо»
    NodePattern adjunct = N.withDependent("case", N.form("вместо"));
    // Two alternatives: a comma just before the obl phrase (reported with the preceding
    // conjunction or particle), or a comma just after it (reported with the previous word).
    return NodePattern.or(
        // случаи, когда запятая стоит перед дополнением/обстоятельством
        N.includeIntoReport().directlyBefore(N.inPhrase(
            common.after("Comma").andOr(arg.message("Запятая перед дополнением не нужна?"), adjunct.message("Запятая перед обстоятельством не нужна?"))
        )).directlyAfter(
            N.pos("CONJ|PARTICLE").includeIntoReport()
                .andNot(N.inPhrase(N.alreadyMarkedAs("Obl")))
                .andNot(N.withHead(RussianTreePatterns.whWord.noDependents("case")).trace("Что ж,"))
        ),

        // случаи, когда запятая стоит после дополнения/обстоятельства
        N.directlyAfter(possiblyEndQuoted(N.inPhrase(common.before("Comma").andOr(arg.message("Запятая после дополнения не нужна?"), adjunct.message("Запятая после обстоятельства не нужна?")))))
            .and(CommonPatterns.reportWithPrevWord)
            .andNot(N.directlyBefore(N.inPhrase(N.alreadyMarkedAs("Obl"))))
            .andNot(N.directlyAfter(N.inPhrase(N.withHeadRelation("appos"))))
    );
  }


  /**
   * Same as possiblyEndQuoted, but for an opening quote placed before the pattern.
   */
  static NodePattern possiblyStartQuoted(NodePattern pattern) {
    return NodePattern.or(
        NodePattern.not(RussianTreePatterns.openingQuotations).and(pattern), // either we don't have quotations around
        RussianTreePatterns.openingQuotations.directlyBefore(pattern) // or we do
    );
  }

  /**
   * Matches either a non-quote node that fits the pattern, or a closing quote right after such a
   * node, so a following comma is found with or without the quote.
   */
  static NodePattern possiblyEndQuoted(NodePattern pattern) {
    return NodePattern.or(
        NodePattern.not(RussianTreePatterns.closingQuotations).and(pattern), // either we don't have quotations around
        RussianTreePatterns.closingQuotations.directlyAfter(pattern) // or we do
    );
  }
}
