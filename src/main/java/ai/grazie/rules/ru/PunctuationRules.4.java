package ai.grazie.rules.ru;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.Rule.PatternRule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.PairedPunctuation;
import ai.grazie.rules.tree.NodePattern;
import java.util.List;

import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.closingParen;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Russian punctuation rules; the shared node patterns below are built once, when the class is
 * initialised, and reused by the rule patterns.
 */
class PunctuationRules {
    /**
     * Matches a token that has a space after it and sits directly before a capitalized token,
     * combined with three alternatives: a closing parenthesis right after an unspaced ".", "!" or
     * "?"; an arrow; or any form ending in a period, such as an abbreviation. INTER_CLAUSE_COMMA
     * uses it to drop subordinate-clause matches whose phrase ends at such a break.
     */
    final static NodePattern sentenceBoundary = N.spaceAfter().directlyBefore(capitalized).andOr(
        closingParen.directlyAfter(N.form("[.!?]").noSpaceAfter()),
        CommonPatterns.arrow,
        N.form(".*\\.")
    );

    /**
     * One alternative per known complex conjunction. The neighbor offset is the word count minus
     * one, so a three-word conjunction is checked at distance 2 and a two-word one at distance 1.
     * INTER_CLAUSE_COMMA negates this pattern at the clause start.
     */
    private final static NodePattern splitComplexConjStart =
        or(ComplexConjunctions.allComplexConjunctions()
            .map(words -> N.withNeighbor(words.length - 1, ComplexConjunctions.withComma(words)))
            .toArray(NodePattern[]::new));
    /**
     * "и" counts only when parsed as advmod, so an ordinary coordinating "и" tagged cc does not
     * block a clause start. "ни" counts when tagged cc.
     */
    private final static NodePattern emphasizingConj = or(N.form("и").withHeadRelation("advmod"), N.form("ни").withHeadRelation("cc"));

    /**
     * Applied to noun heads attached as acl or advcl that have no copula or subject. This keeps
     * verbless "как" comparisons from being reported as a missing comma between clauses.
     */
    private final static NodePattern withHowMark = N.withDependent("mark", N.form("как"));

    /**
     * List.of returns an unmodifiable list and throws on null elements, so quotePunctuation() must
     * return a non-null rule.
     */
    static List<Rule> rules() {
        // In INTER_CLAUSE_COMMA, the sentence-boundary and parenthesis exclusions wrap only the
        // three subordination patterns, not missingCoordinationComma. The "как" noun exclusion and
        // the phrase-start conditions apply to all four. The "_, \_" lambda lets a clause start
        // directly after a token with no POS only when the match concedes to other grammar
        // checkers. In CONJUNCTION_COMMA, the missing and excessive comma checks are joined with
        // or() under one rule id.
        return List.of(
            new PatternRule("Punctuation.FORMATTING_ISSUES", "Пробелы и знаки препинания",
                            "Проблемы с неправильной расстановкой пробелов и невозможные сочетания знаков препинания.", null, PunctuationRules::formattingIssues,
                    new Example("<b>Например,,</b> собака.", "<b>Например,</b> собака."),
                    new Example("<b>Например ,</b> собака.", "<b>Например,</b> собака."),
                    new Example("Интерьер, лишенный излишнего <b>за- искивания</b>.", "Интерьер, лишенный излишнего <b>заискивания</b>.")),
            new PatternRule("Punctuation.HYPHEN_VS_DASH", "Оформление тире и дефисов",
                            "В сложных словах используется дефис, а не тире. Вокруг тире между членами предложения должны быть пробелы. " +
                            "Запятые ставятся перед тире, а не после.",
                            "https://russkiiyazyk.ru/punktuatsiya/defis-tire.html", PunctuationRules::hyphenVsDash,
                    new Example("Стоит солнцу зайти, вот и я стану вмиг <b>фиолетово - черным</b>.", "Стоит солнцу зайти, вот и я стану вмиг <b>фиолетово-черным</b>."),
                    new Example("<b>Ночь—это</b> мир прекрасных грез.", "<b>Ночь — это</b> мир прекрасных грез."),
                    new Example("«Ну это уже совсем адовый <b>фон» -, прокомментировал</b> он и встал перед афишей певицы.",
                                "«Ну это уже совсем адовый <b>фон», — прокомментировал</b> он и встал перед афишей певицы.")),
            quotePunctuation(),
            new PatternRule("Punctuation.VOCATIVE_COMMAS", "Запятые вокруг обращения",
                            "Пропущенные запятые вокруг обращения.",
                            "http://gramota.ru/class/coach/punct/45_180", PunctuationRules::vocativeComma,
                    new Example("<i>Эльза и </i><b>Анна</b> не шумите!", "<i>Эльза и </i><b>Анна,</b> не шумите!"))
                .honorCrazyParses(),
            new PatternRule("Punctuation.PARTICIPLE_COMMAS", "Запятые вокруг причастных и деепричастных оборотов",
                            "Причастный оборот выделяется запятыми, если он стоит после определяемого слова, " +
                            "относится к личному местоимению либо имеет добавочный оттенок обстоятельственного значения причины, условия и т.п. " +
                            "Деепричастные обороты выделяются запятыми всегда, кроме случаев, когда они являются фразеологизмами " +
                            "либо соединены союзом «и» с другими однородными обстоятельствами.",
                            "https://russkiiyazyk.ru/chasti-rechi/glagol/prichastie/prichastnyi-deeprichastnyi-oborot.html",
                            PunctuationRules::participleComma,
                    new Example("<i>Подъезжая к сией станции и глядя на природу в </i><b>окно</b> я потерял шляпу.",
                                "<i>Подъезжая к сией станции и глядя на природу в </i><b>окно,</b> я потерял шляпу."))
                .honorCrazyParses(),
            new PatternRule("Punctuation.CONJUNCTION_COMMA", "Запятая перед союзами",
                            "Перед союзами «а» или «но» обычно ставится запятая. Перед «и» и «или» между однородными предложениями или членами предложения — не ставится.",
                            "http://n-t.ru/ac/56/pz03.htm", () -> or(conjunctionComma(), excessiveConjunctionComma()),
                    new Example("Это <b>красное а</b> не зелёное.", "Это <b>красное, а</b> не зелёное."),
                    new Example("Я решил начать <b>тренироваться, и</b> ходить в спортзал.", "Я решил начать тренироваться<b> и</b> ходить в спортзал."))
                .honorCrazyParses(),
            new PatternRule("Punctuation.EXCESSIVE_COMMA", "Лишние запятые",
                            "Поиск лишних запятых, не обусловленных никакими правилами.",
                            null, PunctuationRules::excessiveComma,
                    new Example("<i>Доктор </i><b>Марк,</b> был известным онкологом", "Доктор <b>Марк</b> был известным онкологом"),
                    new Example("<b>Также,</b> предлагается расширить перечень работ, финансируемых за счет средств фонда",
                                "<b>Также</b> предлагается расширить перечень работ, финансируемых за счет средств фонда"))
                .honorCrazyParses(),
            new PatternRule("Punctuation.KAK_PUNCTUATION", "Пунктуация в оборотах со словом «как»",
                            """
            <li>Обороты с «как» выделяются запятыми, когда в предложении присутствуют указательные слова (так, такой, такие, тот).\
            <li>Обороты, вводимые «как и», выделяются запятыми.\
            <li>Уточняющие обороты со словами «такие как» выделяются запятыми с обеих сторон.<br/>\
            <br/>\
            Запятые не ставятся:<li>В сравнениях с «как» между подлежащим и сказуемым, а также в обстоятельствах образа действия (в качестве чего).\
            <li>Во фразеологизмах (например, «блестеть как зеркало»).\
            <li>Если сравнительному обороту предшествует отрицание или некоторые частицы вроде «совсем».""",
                            "https://obrazovaka.ru/zapyataya/kak.html", PunctuationRules::kakPunctuation,
                    new Example("<b>Брови, как</b> дуги.", "<b>Брови как</b> дуги.", "<b>Брови — как</b> дуги."),
                    new Example("Мы его <b>знаем,</b><i> как хорошего человека</i>.", "Мы его <b>знаем как хорошего человека</b>."))
                .honorCrazyParses(),
            new PatternRule("Punctuation.INTER_CLAUSE_COMMA", "Запятая между частями сложного предложения",
                            "Пропущенная запятая между частями сложносочинённого или сложноподчинённого предложения.",
                            "https://ru.wikipedia.org/wiki/Сложное_предложение",
                            () -> or(or(whSubordinationComma(), whetherSubordinationComma(), comparativeSubordinationComma())
                                         .andNot(N.withPhraseEnd(or(PairedPunctuation.smileyParen, sentenceBoundary)))
                                         .andNot(N.withPhraseStart(capitalized.directlyAfter(closingParen))),
                                     missingCoordinationComma())
                                .andNot(withHowMark.pos("NN.*").withHeadRelation("acl|advcl").noDependents("cop|nsubj.*|csubj.*"))
                                .withPhraseStart(
                                    // the clause must not start inside a split complex conjunction or with an emphasizing particle
                                    not(splitComplexConjStart).andNot(emphasizingConj).andOptionally(
                                        N.directlyAfter(N.noPos().and((__, m) -> m.concedingToOtherGrammarCheckers())))),
                    new Example("Мой выбор впадает на живое <b>общение</b><i> потому что лежать и печатать на телефоне плохо</i>.",
                                "Мой выбор впадает на живое <b>общение,</b> потому что лежать и печатать на телефоне плохо."),
                    new Example("У меня своя <b>комната и</b> поэтому я счастлива.", "У меня своя <b>комната, и</b> поэтому я счастлива."))
                .honorCrazyParses(),
            new PatternRule("Punctuation.COMPLEX_CONJUNCTION_COMMA", "Запятые со сложными союзами",
                            "Составные подчинительные союзы (как «для того чтобы») могут как разделяться запятой, так и не разделяться. " +
                            "Часто они разделяются, если перед ними есть отрицание, частицы, вводные слова или наречия, если они входят " +
                            "в ряд однородных членов, или если на первую часть союза падает логическое ударение.",
                            "http://new.gramota.ru/spravka/punctum/punctum-attach3/", ComplexConjunctions::pattern,
                    new Example("<b>Для того, чтобы</b> определить, из чего сделана посуда, надо взять ее в руки.",
                                "<b>Для того чтобы</b> определить, из чего сделана посуда, надо взять ее в руки."),
                    new Example("Это происходит постоянно, и не <b>потому что</b> кто-то этого хочет.",
                                "Это происходит постоянно, и не <b>потому, что</b> кто-то этого хочет."),
                    new Example("<b>Так что,</b> тест не объективный.", "<b>Так что</b> тест не объективный."))
                .honorCrazyParses()
        );
    }
}
