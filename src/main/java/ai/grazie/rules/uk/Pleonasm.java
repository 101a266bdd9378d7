/*
 * Defines a Ukrainian style rule that flags pleonasms, word pairs where one word repeats meaning
 * another already carries, by matching dependency-tree patterns over lemmas, word forms, POS tags
 * and relation labels. rule() joins pleonasm() and akcentuvatyUvagu() with or(), drops matches
 * inside quotes, and wraps the result in a PatternRule with examples and a readability style
 * flavor. Four small helpers build the common shape of a bare modifier hanging off a head word,
 * marking the head as MainWord so messages can name it. Each alternative pairs a pattern with one
 * or more corrections and a message, and both builders end with reportEverythingTouched().
 */
package ai.grazie.rules.uk;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

class Pleonasm {
  private static final String PLEONASM_PE_MSG = "Слово «перспектива» означає «можливість у майбутньому»";
  private static final String PLEONASM_UVAGA_MSG =
      "Не можна «акцентувати увагу»";
  /**
   * In the message templates below, $MainWord is filled from the node marked MainWord and $_ from
   * the node the pattern starts on: for "часу період", genNoun("час", "період") gives «період» and
   * «час».
   */
  private static final String PLEONASM_REDUND_MSG = "Слово «$MainWord» вже означає «$_»";


  /**
   * The pattern is passed as a lambda, so it is only built when the rule asks for it. In each
   * Example the first sentence is the flagged text with the match in <b>, and the rest list the
   * suggestions. For instance, "перспективи на майбутнє" yields both "можливості на майбутнє" and
   * "перспективи", one per correct() call on that pattern.
   */
  static Rule.PatternRule rule() {
    return new Rule.PatternRule(
        "Style.PLEONASM",
        "Плеоназм",
        "Сполучення близьких за значенням слів, з яких одне або кілька логічно зайві.",
        "https://dyskurs.net/tavtolohiia-pleonazm/",
        () -> or(pleonasm(), akcentuvatyUvagu()).andNot(CommonPatterns.insideQuotes),
        new Example(
            "Студенти задавали багато питань про <b>перспективи на майбутнє</b>.",
            "Студенти задавали багато питань про <b>можливості на майбутнє</b>.",
            "Студенти задавали багато питань про <b>перспективи</b>."),
        new Example("Вони не <b>акцентують на цьому увагу</b>.",
            "Вони не <b>наголошують це</b>.",
            "Вони не <b>акцентують це</b>.",
            "Вони не <b>звертають на це увагу</b>."),
        new Example("Процедура закупівлі була завершена лише у <b>травні місяці</b>.",
            "Процедура закупівлі була завершена лише у <b>травні</b>."))
        .styleFlavor(StyleFlavor.Readability)
        .coveringLTRules("PLEONAZM");
  }

  /**
   * Matches a noun attached as obl or iobj to the given verb, such as "руками" under
   * "жестикулювати". noDependents() makes a modifier with a dependent of its own, like "лівою
   * рукою", fail to match. Both arguments are lemma regexes, so alternations such as
   * "(око|погляд)" work.
   */
  private static NodePattern instrVerb(String instr, String verb) {
    return N.lemma(instr).noDependents().withHead("obl|iobj", N.lemma(verb).markAs("MainWord"));
  }

  /**
   * Same shape for a noun attached through nmod to another noun, e.g. "часу" under "період"; the
   * modifier is the node that the removal in pleonasm() deletes.
   */
  private static NodePattern genNoun(String gen, String noun) {
    return N.lemma(gen).noDependents().withHead("nmod", N.lemma(noun).markAs("MainWord"));
  }

  /**
   * Same shape for an adverb attached through advmod, e.g. "двічі" under a form of "дублювати";
   * the verb regexes list the infinitive and participle forms to accept.
   */
  private static NodePattern advVerb(String adv, String verb) {
    return N.lemma(adv).noDependents().withHead("advmod", N.lemma(verb).markAs("MainWord"));
  }

  /**
   * Accepts amod or det, so both adjectives and determiner-like words count; "майбутні
   * перспективи" matches adjNoun("майбутній", "перспектива") and the correction removes
   * "майбутні".
   */
  private static NodePattern adjNoun(String adj, String noun) {
    return N.lemma(adj).noDependents().withHead("amod|det", N.lemma(noun).markAs("MainWord"));
  }

  /**
   * Each alternative carries its own corrections and message; several correct() calls on one
   * pattern give alternative suggestions, and join() merges edits into a single suggestion.
   */
  private static NodePattern pleonasm() {
    return or(or(adjNoun("перший", "дебют"),
            adjNoun("головний", "пріоритет"),
            adjNoun("вільний|звільнений", "вакансія"),
            adjNoun("спільний", "співпраця"),
            adjNoun("передовий", "авангард"),
            adjNoun("безкоштовний", "подарунок"),
            adjNoun("головний", "суть|лейтмотив"),
            adjNoun("популярний", "шлягер"),
            adjNoun("базовий", "основа"),
            adjNoun("великий", "мегаполіс"),
            adjNoun("внутрішній", "інтер'єр"),
            adjNoun("державний", "чиновник"),
            adjNoun("дивний", "парадокс"),
            adjNoun("захисний", "імунітет"),
            adjNoun("місцевий", "абориген"),
            adjNoun("народний", "фольклор"),
            adjNoun("несподіваний|неочікуваний", "сюрприз"),
            adjNoun("пам'ятний", "сувенір"),
            adjNoun("попередній", "анонс"),
            adjNoun("початковий", "ази"),
            adjNoun("ранковий", "світанок"),
            adjNoun("вечірній", "захід"),
            adjNoun("унікальний", "раритет"),
            adjNoun("швидкісний", "експрес"),
            adjNoun("юний", "молодь|вундеркінд"),
            adjNoun("місцевий", "діалект"),
            adjNoun("цінний", "скарб"),
            adjNoun("передовий", "авангард"),
            adjNoun("майбутній", "перспектива"),
            adjNoun("досвідчений", "експерт"),
            adjNoun("героїчний", "подвиг"),
            adjNoun("неприємний", "інцидент"),
            adjNoun("непідтверджений", "чутка"),
            adjNoun("реальний", "факт"),
            adjNoun("інший", "альтернатива"),
            adjNoun("прихований", "таємниця"),
            adjNoun("вбитий", "труп"),
            adjNoun("перший", "прем'єра").pos("adj:f:.*"),
            adjNoun("короткий", "резюме")
                .withHead("amod", N.withDependent("nmod", N.pos("noun:inanim:.*:v_rod.*"))),
            N.lemma("дитячий").noDependents("advmod").withHead("amod",
                or(
                    N.lemma("педіатр").markAs("MainWord"),
                    N.lemma("лікар").withDependent("appos", N.lemma("педіатр").markAs("MainWord")))),
            N.lemma("колишній").noDependents("advmod").withHead("amod", N.withDependent("compound", N.form("екс").markAs("MainWord"))),
            N.lemma("щасливий").noDependents("advmod").withHead("amod", N.form("енд")
                .withDependent("compound", N.form("хепі").markAs("MainWord"))),
            advVerb("двічі", "дублю(вати|ючи|вавши)(с[яь])?"),
            advVerb("назад", "відступ[аи]ти|відступаючи|відступавши"),
            advVerb("[ву]перше", "познайомитися|познайомившись"),
            advVerb("найбільше", "оптимальний"),
            advVerb("[ву]гору", "під(німа|ійма|ня)тися|підстрибнути|злітати"),
            advVerb("[ву]низ", "падати|спускати(ся)?|сходити"),
            advVerb("трохи", "(прочинивши|прочин[ия]ти)(с[яь])?"),
            genNoun("продаж", "бестселер"),
            genNoun("шлунок", "гастрит"),
            genNoun("волосся", "депіляція"),
            genNoun("рука", "долоня|кисть"),
            genNoun("серце", "кардіограма"),
            genNoun("обличчя", "мімика"),
            genNoun("людина", "натовп"),
            genNoun("харчування", "раціон"),
            genNoun("ціна", "прейскурант"),
            genNoun("час", "період|хвилина|година"),
            genNoun("рух", "маршрут"),
            instrVerb("рука", "жестикулювати"),
            instrVerb("(око|погляд)", "моргати|глянути|глядіти|(по)?дивитися"),
            instrVerb("нога", "топчучи"),
            N.lemma("місяць").noPos(".*:prop")
                .directlyAfter(N.lemma("січень|лютий|березень|квітень|травень|червень|липень|серпень|вересень|жовтень|листопад|грудень").markAs("MainWord")),
            N.lemma("мінус")
                .withHead("case|cc", N.form("%|відсот.*")
                    .directlyAfter(N).andOr(N.withDependent("nsubj|nmod", N.lemma("знижка").markAs("MainWord")),
                        N.withHead("nsubj|nmod", N.lemma("знижка").markAs("MainWord"))))
        )
        .correct(NodeCorrector.replace(""))
        .message("Слово «$MainWord» вже означає «$_»"),

        N.lemma("звільнитися")
            .withDependent("nsubj", N.lemma("вакансія"))
            .correct(ChangeLemma.to("з'явитися"))
            .message("Слово «вакансія» вже означає «вільна посада»"),

        N.lemma("перспектива")
            .directlyBefore(N.form("на").directlyBefore(N.lemma("майбутнє")))
            .andOr(
                N.noPos(".*:p:.*").correct(ChangeLemma.to("можливість").transformPos(pos -> pos.replaceAll(":f:", ":p:"))),
                N.pos(".*:p:.*").correct(ChangeLemma.to("можливість"))
            )
            .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(1), NodePointer.neighbor(2), ""))
            .message("Слово «перспектива» означає «можливість у майбутньому»"),

        or(
            N.lemma("взаємозв'язок")
                .directlyBefore(N.form("між")
                    .directlyBefore(N.form("собою")))
                .message("Слово «взаємозв'язок» вже означає «між собою»"),

            N.lemma("наволочка")
                .directlyBefore(N.form("для")
                    .directlyBefore(N.lemma("подушка")))
                .message("Слово «наволочка» вже означає чохол для подушки"),

            N.lemma("демобілізу(вати|ючи|вавши)(с[яь])?")
                .directlyBefore(N.form("(з|зі|із)")
                    .directlyBefore(N.form("армії")))
                .message("Слово «$_» вже означає з армії"),

        N.lemma("реакція").directlyBefore(N.form("у").directlyBefore(N.lemma("відповідь"))).message("Слово «реакція» вже означає відповідь"))
            .correct(NodeCorrector.removeNodes(NodePointer.neighbor(1), NodePointer.neighbor(2))),

        N.lemma("різнобарвний").pos("adj:p:.*").withHead("amod", N.lemma("колір").pos("noun:inanim:p:.*"))
            .correct(ChangeLemma.to("різний"))
            .message("Слово «різнобарвні» вже означає «кольори»"),

        N.lemma("свій|мій|твій|його|її|наш|ваш|їхній")
            .withHead(N.lemma("думка|автобіографія"))
            .directlyBefore(N.lemma("[ув]ласний").markAs("MainWord"))
            .correct(NodeCorrector.replace(""))
            .correct(NodeCorrector.replace(NodePointer.marked("MainWord"), ""))
            .message("Слово «$MainWord» вже означає «$_»"),

        N.lemma("арсенал")
            .withDependent("nmod", N.lemma("зброя").noDependents().markAs("Zbroya"))
            .correct(NodeCorrector.replace(NodePointer.marked("Zbroya"), ""))
            .correct(ChangeLemma.to("склад"))
            .message("Слово «арсенал» вже означає «склад зброї»"),

        N.lemma("овація")
            .withDependent("amod", N.lemma("бурхливий").noDependents().markAs("Burx"))
            .correct(NodeCorrector.replace(NodePointer.marked("Burx"), ""))
            .correct(ChangeLemma.to("оплески").transformPos(pos -> pos + ":ns"))
            .message("Слово «овації» вже означає «бурхливі оплески»"),

        N.lemma("індустрія")
            .withDependent("amod", N.lemma("промисловий").markAs("Prom"))
            .correct(ChangeLemma.to("промисловість").join(NodeCorrector.replace(NodePointer.marked("Prom"), "")))
            .correct(NodeCorrector.replace(NodePointer.marked("Prom"), ""))
            .message("Слово «$_» вже означає «$Prom»"),

        N.lemma("унікальний").directlyBefore(
                N.inFormSequence(0, new String[]{"[ув]", "своєму", "роді"})
            )
            .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(1), NodePointer.neighbor(3), ""))
            .correct(ChangeLemma.to("єдиний").transformPos(pos -> pos.substring(0, (pos.length() - ":compb".length()))))
            .message("Слово «унікальний» вже означає «єдиний у своєму роді»"),

        or(
            N.inFormSequence(3, new String[]{"кілька", "років", "тому", "назад"}).correct(NodeCorrector.replace("")),
            N.inFormSequence(2, new String[]{"кілька", "років", "назад"}).correct(NodeCorrector.replace("тому"))
        )
            .message("Правильніше: «кілька років тому»")
    ).reportEverythingTouched();
  }

  /**
   * Matches a form of "акцентувати" whose direct object is "увага", marking that object so the
   * edits can delete it. Without a "на" oblique, it offers "наголошувати" with "увагу" removed
   * ("акцентують" → "наголошують"), or the same verb without "увагу". With "на" plus a single
   * noun, adjective or numeral that has none of those word classes among its dependents, it offers
   * three fixes. The first two re-inflect that word from v_mis to v_zna and drop "на", giving
   * either "наголошують це" or "акцентують це". The third keeps "на" and "увагу" but rewrites the
   * verb, so "акцентують на цьому увагу" becomes "звертають на це увагу" because "(ва)?" absorbs
   * the infinitive's "ва".
   */
  private static NodePattern akcentuvatyUvagu() {
    // The "на" preposition is marked Na so the accusative fixes can delete it once the oblique no
    // longer takes the locative.
    NodePattern withNaObl = N.withDependent("obl", N.withDependent("case", N.form("на").markAs("Na")));
    // The lemma regex lists the infinitive and both participle forms, so all of them go through
    // the same rewrites.
    return N.lemma("акценту(вати|ючи|вавши)")
        .withDependent("obj", N.lemma("увага").markAs("Uvaga"))
        .andOr(
            N.andNot(withNaObl)
                .correct(
                    NodeCorrector.replace(NodePointer.marked("Uvaga"), "")
                        .join(NodeCorrector.regexReplace("акценту(.*)", "наголошу$1"))
                )
                .correct(NodeCorrector.replace(NodePointer.marked("Uvaga"), "")),
            withNaObl.withDependent("obl",
                N.pos("(noun.*|adj.*|numr.*)").markAs("Obl")
                    .noDependents(".*", N.pos("(noun.*|adj.*|numr.*)"))
            )
                .correct(
                    NodeCorrector.replace(NodePointer.marked("Uvaga"), "")
                        .join(NodeCorrector.regexReplace("акценту(.*)", "наголошу$1"))
                        .join(NodeCorrector.inflect(
                            NodePointer.marked("Obl"), "(.*):v_mis(.*)?", "$1:v_zna$2"
                        ))
                        .join(NodeCorrector.replace(NodePointer.marked("Na"), ""))
                )
                .correct(
                    NodeCorrector.replace(NodePointer.marked("Uvaga"), "")
                        .join(NodeCorrector.inflect(
                            NodePointer.marked("Obl"), "(.*):v_mis(.*)?", "$1:v_zna$2"
                        ))
                        .join(NodeCorrector.replace(NodePointer.marked("Na"), ""))
                )
                .correct(
                    NodeCorrector.regexReplace("акценту(ва)?(.*)", "зверта$2")
                        .join(NodeCorrector.inflect(
                            NodePointer.marked("Obl"), "(.*):v_mis(.*)?", "$1:v_zna$2"
                        ))
                )
        )
        .message("Не можна «акцентувати увагу»")
        .reportEverythingTouched();
  }
}
