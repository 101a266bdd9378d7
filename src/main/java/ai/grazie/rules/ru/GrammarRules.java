/*
 * Builds Russian grammar checks as patterns over parsed sentence-tree nodes and wraps them into
 * rules with an id, a title, a description, a reference and before/after examples. Each private
 * factory method combines part-of-speech tag, word-form, lemma and dependency-relation filters
 * into a NodePattern, then attaches a message and a corrector that rewrites the matched words.
 * Constants such as letUs, finiteTsa, aclAfterHead and the message strings are shared between
 * these patterns. rules() and priorityRules() pass the factories as suppliers, so each pattern is
 * built by the rule rather than at class load. Several rules delegate to patterns defined in
 * sibling classes, and some of them opt into honorCrazyParses.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.PhraseCommaChange;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

/**
 * Russian spelling and grammar rules:
 * <ul>
 *   <li>agreements and linking word errors</li>
 *   <li>spelling of различных частей речи и частиц</li>
 *   <li>punctuation in complex sentences</li>
 * </ul>
 */
class GrammarRules {
  /**
   * Matches the form "давай" or "давайте", so missingClauseConjunction does not take it as the
   * first finite verb and tsaConfusion does not take it as a verb governing an xcomp.
   */
  private static final NodePattern letUs = NodePattern.N.form("давай|давайте");

  /**
   * Частые ошибки в запятых между однородными членами или частями сложного предложения
   */
  private static NodePattern missingClauseConjunction() {
    // Matches a finite verb whose conj or aux:pass dependent is a later finite verb with no
    // marker, conjunction or subject of its own, so nothing links the two. That dependent is
    // marked "Dep" and reported together with the word before it, and two fixes are offered: a
    // comma after the previous word, or "и " before the dependent. Rejected cases include a
    // dependent that may be a misparsed bare noun, wh-phrases, tokenizer overmerges between head
    // and Dep, motion and modal heads whose path to Dep passes only through advmod nodes, and
    // heads that also have a non-finite conj.
    return RussianTreePatterns.finiteVerb.andNot(letUs)
      .withDependent("conj|aux:pass", RussianTreePatterns.finiteVerb.andNot(RussianTreePatterns.infinitive).afterHead()
        .andNot(NodePattern.N.pos("NN.*").noDependents().noLemma("биль").trace("misparsed obj"))
        .noDependents("mark|cc|nsubj")
        .noDependents("advmod", NodePattern.N.beforeHead().pos("CONJ"))
        .noDependents("advcl|parataxis", NodePattern.N.pos("DPT:.*").beforeHead())
        .andNot(NodePattern.N.withPrevSibling(
          NodePattern.N.withHeadRelation("obl").withPhraseStart(NodePattern.PUNCT))) // "в некоторых мемориалах они ищут и находят"

        // offer a comma after the previous word or "и" before the dependent clause
        .withPhraseStart(NodePattern.not(NodePattern.PUNCT).includeIntoReport()
                           .directlyAfter(NodePattern.not(NodePattern.PUNCT).andNot(PunctuationRules.sentenceBoundary).andNot(RussianTreePatterns.wordInternalPunctuation).includeIntoReport())
                           .correct(NodeCorrector.insertAfterPrevious(",")).correct(NodeCorrector.insertBefore("и ")))
        .andNot(RussianTreePatterns.whPhrase)
        .and((node, match) -> match.withMessage(areHomogeneous(Objects.requireNonNull(node.head()), node)
                                                  ? "Пропущен союз между однородными глаголами?"
                                                  : "Пропущен союз или запятая между частями сложного предложения?"))
        .markAs("Dep"))
      .andNot(NodePattern.N.anyMatchUntil("Dep", RussianTreePatterns.tokenizerOvermerges))
      .andNot(NodePattern.N.lemma("идти|пойти|зайти|выйти|мочь|.+(ехать|ездить)|сидеть").noMatchUntil("Dep", NodePattern.N.noHeadRelation("advmod")).trace("движение+цель или смысловое целое"))
      .noDependents("conj", NodePattern.not(RussianTreePatterns.finiteVerb))
      ;
  }

  /**
   * Decides which message the missing-conjunction rule shows, homogeneous verbs or clauses of a
   * complex sentence.
   */
  private static boolean areHomogeneous(Node v1, Node v2) {
    Set<String> norm1 = removeNonInflectionPosParts(v1);
    Set<String> norm2 = removeNonInflectionPosParts(v2);
    // True as soon as one stripped reading of v1 also occurs among those of v2; a verb with no
    // readings yields an empty set and so false.
    return norm1.stream().anyMatch(norm2::contains);
  }

  private static Set<String> removeNonInflectionPosParts(Node verb) {
    // Every ":INTR", ":TRANS", ":PFV" or ":IMPFV" part is removed, so a hypothetical reading
    // "VB:Real:PL:P3:PFV" becomes "VB:Real:PL:P3" and equals the same reading with ":IMPFV".
    // Collecting into a set merges readings that differ only in these parts.
    return StreamEx.of(verb.posReadings()).map(pos -> pos.replaceAll(":(INTR|TRANS|PFV|IMPFV)", "")).toSet();
  }

  /**
   * Путаница с -тся/-ться
   */
  private static NodePattern tsaConfusion() {
    // Predicative words that take an infinitive, so a verb attached to them should end in -ться.
    NodePattern needed = NodePattern.N.lemma("нужно|надо|необходимо|должный|нельзя|можно");
    // Matches "может" and reports it too. If commas around it are licensed but absent, the match
    // gains a corrector that inserts them, so one fix covers both the comma and the verb ending.
    NodePattern possiblyIntroMaybe =
      NodePattern.N.form("может").includeIntoReport().and((node, match) -> {
        // Either a comma or an opening bracket counts as the left boundary, and a comma or a
        // closing bracket as the right one, so only truly missing commas are added.
        PhraseCommaChange change = CommaLicense.forWord(node, CommaLicense.NeedCommas.around)
          .addMissingCommas(PunctuationRules.commaOrOpening, PunctuationRules.commaOrClosing);
        // When addMissingCommas returns null, the lambda yields null instead of a match, and this
        // alternative is not counted.
        return change == null ? null : match.withCorrector(change.correct());
      });
    // The two branches mirror each other. A finite -тся form in an infinitive slot is inflected to
    // VB:INF, and an infinitive -ться form in a finite slot gets its ending rewritten by regex.
    // Each branch first checks with replacementProduces that the changed form really parses with
    // the target tag. For example, "женится" must yield "жениться" tagged VB:INF:.* before it is
    // flagged.
    return NodePattern.or(
      // нужно начинаться, договорились, беречься, начинаемся
      finiteTsa.andOr(
        NodePattern.N.withHead("xcomp", 
                               NodePattern.or(possiblyIntroMaybe, needed, NodePattern.N.pos("VB:.*").andNot(letUs)))
          .andNot(NodePattern.N.directlyAfter(NodePattern.N.lemma("лежать|сидеть|стоять|идти"))), // лежать умирать
        NodePattern.N.withHead("conj", possiblyIntroMaybe).noDependents("nsubj.*|csubj.*"),
        NodePattern.N.withHead("csubj", needed).noDependents("nsubj"),
        NodePattern.N.withDependent("aux(:pass)?"),
        NodePattern.N.withDependent("advmod", needed),
        aclAfterHead,
        // берётся в расчёт, они берутся в расчёт
        NodePattern.N.form(".+[уи]тся").pos(".*:PL:P3").noDependents("nsubj.*|csubj.*").withDependent("iobj", Case.D.posPattern)
        )
        .and(CommonPatterns.replacementProduces("(.+)тся", "$1ться", "VB:INF:.*"))
        .message(TJSJA_MESSAGE).correct(NodeCorrector.inflect("VB:.*", "VB:INF:.*")),
      // борюсь, начали бороться
      NodePattern.N.pos("VB:INF:.*").form(".*ться").and(NodePattern.or(
        // спалился, смеялся, очнулся → спалиться
        NodePattern.N.withDependent("nsubj(:pass)?", NodePattern.or(Case.Nom.posPattern, Case.R.posPattern, NodePattern.N.pos("ADV")))
          .noDependents("cop").noHeadRelation("xcomp").andNot(NodePattern.N.withHead("csubj", needed)),
        // Как собака под диваном не убраться?
        NodePattern.N.withHeadRelation("ccomp|root").withDependent("csubj"),
        NodePattern.N.withDependent("parataxis", IntroductoryConstructions.maybeLikeAdv).noHeadRelation("xcomp"), // редактируйте здесь, вывод: мы это долго и муторно обсуждали
        NodePattern.N.withHead("csubj", IntroductoryConstructions.maybeLikeAdv),
        // становиться интересно, оставляться долго
        NodePattern.N.form("становиться").withDependent("obl", NodePattern.N.pos("ADV")),
        // как вытаскиваться на свет божий?
        NodePattern.N.withDependent("mark", NodePattern.N.form("как")).withHeadRelation("parataxis")
      )).noDependents("aux.*")
        .and(CommonPatterns.replacementProduces("(.+)ться", "$1тся", "VB:(Real|Fut):.*"))
        .message(TSJA_MESSAGE)
        .correct(NodeCorrector.regexReplace("(.*)ться", "$1тся")))
      .includeIntoReport();
  }

  /**
   * Real, past or future verb readings whose form ends in "тся"; this is the start of the first
   * tsaConfusion branch.
   */
  static final NodePattern finiteTsa = NodePattern.N.pos("VB:(Real|Past|Fut).*").form(".*тся");

  /**
   * An acl dependent placed directly after its head; tsaConfusion treats such a -тся form as
   * standing where an infinitive belongs.
   */
  static final NodePattern aclAfterHead = NodePattern.N.withHeadRelation("acl").directlyAfterHead(); //все под прикрытием защиты остаются законом бесправные

  /**
   * Shown when an infinitive -ться is replaced by finite -тся; the capital letters stress the
   * letters that differ.
   */
  private static final String TSJA_MESSAGE = "Если вы описываете «что делаеТ», используйте «-Тся»";
  /**
   * Shown when a finite -тся is replaced by the infinitive -ться.
   */
  private static final String TJSJA_MESSAGE = "Если вы описываете «что делаТЬ», используйте «-ТЬся»";

  /**
   * Used by the short-participle branch of nnConfusion.
   */
  private static final String SHORT_PT_SINGLE_N = "В кратких причастиях используется одинарное «н»";

  /**
   * Путаница с -нн-/-н-
   */
  private static NodePattern nnConfusion() {
    // Group 1 is the stem up to a vowel, then a single "н", then a group of 1–3 Cyrillic letters,
    // none of them "н". For example, "писана" gives group 1 "писа" and group 2 "а".
    String singleN = "(.*[аеиоуэюяё])н([а-мо-я]{1,3})";
    // The same shape with "нн". "связанно" gives "связа" and "о", so toSingleN produces "связано",
    // as in the rule's example.
    String doubleN = "(.*[аеиоуэюяё])нн([а-мо-я]{1,3})";
    // With "писана" this yields "писанна".
    String toDoubleN = "$1нн$2";
    String toSingleN = "$1н$2";
    // The first branch turns a single-н adjective that has obl, iobj, flat or nmod dependents, or
    // "выше"/"ниже", into a double-н participle. The other two branches share one corrector that
    // turns нн into н. One handles an unprefixed participle with no such dependents, checked as an
    // adjective. The other handles a short adjective with a subject as predicate, checked as a
    // short participle.
    return NodePattern.or(
      // *писана вчера
      NodePattern.N.pos("ADJ:.*").noPos("NN.*").form(singleN)
        .andOr(NodePattern.N.withDependent("obl|iobj|flat.*|nmod"), NodePattern.N.withDependent("advmod", NodePattern.N.form("выше|ниже")))
        .and(CommonPatterns.replacementProduces(singleN, toDoubleN, "PT:.*"))
        .message("В причастиях используется двойное «н»")
        .correct(NodeCorrector.regexReplace(singleN, toDoubleN)),

      // одиночное веселое, предназначеная вам
      NodePattern.N.form(doubleN).andOr(NodePattern.N.pos("PT:.*")
          .andNot(NodePattern.N.lemma("назвать"))
          .noForm("(пере|подо?|пред[ио]?|про|разо?|(бе|в|во|из|ни|обе|ра|ро)[зс]|пр[еи]).*").noDependents("obl.*|iobj|flat.*")
          .noDependents("advmod", NodePattern.not(NodePattern.N.form("хотя")))
          .and(CommonPatterns.replacementProduces(doubleN, toSingleN, "ADJ:.*"))
          .message("В прилагательных используется одинарное «н»"),

        // интегрирован в детскую поэзию, написана рок опера на эту же тему, была успешно проведена детоксикация
        NodePattern.N.pos("ADJ:Short:.*").withDependent("nsubj(:pass)?").withHeadRelation("root|advcl|acl.*|ccomp")
          .and(CommonPatterns.replacementProduces(doubleN, toSingleN, "PT_Short:.*"))
          .message(SHORT_PT_SINGLE_N))
        .correct(NodeCorrector.regexReplace(doubleN, toSingleN)));
  }

  /**
   * Ограниченность собирательных числительных
   */
  private static NodePattern collectiveNumeralSelection() {
    // Reports the collective numeral of a nummod:gov relation whose head is one of the listed
    // animal nouns, or a feminine plural noun marked "FemHead". "пятеро", "шестеро" and "семеро"
    // need no head change: "шестеро" splits into "шест" plus "еро" and becomes "шесть".
    return NodePattern.N.withHead("nummod:gov", NodePattern.or(
      NodePattern.N.form("волков|медведей|котов|кабанов")
        .message("Собирательные числительные не употребляются с названиями взрослых особей животных"),
      NodePattern.N.pos("NN:.*:Fem:PL:R").markAs("FemHead")
        .message(COLLECTIVE_NUMERAL_MESSAGE)
      ))
      .andOr(
        NodePattern.N.form("пятеро|шестеро|семеро").correct(NodeCorrector.regexReplace("(.*)еро", "$1ь")),
        NodePattern.N.form("двое|трое|четверо").includeIntoReport().and((num, match) -> {
          // Only the feminine-noun alternative sets the FemHead mark, so its presence tells which
          // head branch matched.
          boolean fem = match.findMarkedNode("FemHead") != null;
          // Never null here, because the pattern required a nummod:gov head.
          Node noun = num.head();
          // "трое" becomes "три" and "четверо" becomes "четыре" for any head, while "двое" becomes
          // "две" with a feminine head and "два" otherwise.
          String newNum = num.hasForm("трое") ? "три" : num.hasForm("четверо") ? "четыре" : fem ? "две" : "два";
          NodeCorrector changeNum = NodeCorrector.replace(num, newNum);
          // A feminine head is inflected to the :Fem:PL:Nom reading. An animal head keeps its two
          // captured middle tags and changes only PL to Sin, so "двое волков" turns into "два"
          // plus the singular form.
          NodeCorrector changeHead = fem ? NodeCorrector.inflect(noun, "NN.*", "NN:.*:Fem:PL:Nom") : NodeCorrector.inflect(noun, "NN:(.*):(.*):PL:R", "NN:$1:$2:Sin:R");
          // Joins both edits into one correction, so the number and its noun change together.
          return match.withCorrector(changeHead.join(changeNum));
        }));
  }

  /**
   * Message for the feminine-head alternative.
   */
  private static final String COLLECTIVE_NUMERAL_MESSAGE =
    "Собирательные числительные не употребляются с существительными женского рода";

  /**
   * The -тся/-ться and particle-separation rules, kept apart from rules(); only the second one
   * honors crazy parses.
   */
  static List<Rule> priorityRules() {
    return List.of(
      new Rule.PatternRule(
        "Grammar.TSA_CONFUSION",
        "Выбор -тся/-ться",
        "Ошибки в правописании глаголов, оканчивающихся на -тся/-ться.",
        "http://tsya.ru",
        GrammarRules::tsaConfusion,
        new Example("Я и не собирался <b>женится</b>!", "Я и не собирался <b>жениться</b>!")
      ),
      new Rule.PatternRule(
        "Grammar.PARTICLE_SEPARATION",
        "Слитное, раздельное или дефисное написание слов",
        "Проверяются частые ошибки в неправильном присоединении приставок, предлогов и частиц.",
        "http://www.gramota.ru/class/coach/tbgramota/45_122",
        
        ParticleSeparation::pattern,
        new Example("Здесь есть <b>кто нибудь</b>?", "Здесь есть <b>кто-нибудь</b>?")
      ).honorCrazyParses()
    );
  }


  /**
   * The remaining Russian grammar rules. Each takes its pattern as a supplier, and the examples
   * mark the flagged words with <b>.
   */
  static List<Rule> rules() {
    // The last rule, word repetition, accepts any identical adjacent pair, because its predicate
    // always returns true. It skips capitalized mid-sentence words, words right after one, and a
    // word followed directly by a hyphen, as in hyphenated doubles. It has no reference, and "$_"
    // in its message stands for the repeated word.
    return List.of(
      new Rule.PatternRule("Grammar.NN_CONFUSION", "Правописание -н-/-нн-", 
                           "Ошибки в правописании -н-/-нн- в прилагательных и причастиях.",
                           "https://obrazovaka.ru/russkiy-yazyk/n-i-nn-v-prilagatelnyh-i-prichastiyah",
                           GrammarRules::nnConfusion,
                           new Example("Это изменение в расписании <b>связанно</b> с небывалым спросом на билеты", 
                                       "Это изменение в расписании <b>связано</b> с небывалым спросом на билеты")),
      new Rule.PatternRule("Grammar.COLLECTIVE_NUMERAL_SELECTION", "Ограничения собирательных числительных", 
                           "Собирательные числительные (двое, трое и т.п.) не употребляются " +
                           "с существительными женского рода или с некоторыми названиями животных.",
                           "http://www.hi-edu.ru/e-books/xbook107/01/part-085.htm",
                           GrammarRules::collectiveNumeralSelection,
                           new Example("К нам пришли <b>шестеро</b> наших лучших подруг", "К нам пришли <b>шесть</b> наших лучших подруг")),
      new Rule.PatternRule("Grammar.PREPOSITION_FORM_CHOICE", "Выбор формы предлогов («о»/«об»/«обо», «к»/«ко» и т.п.)",
                           "Проверка формы предлогов с беглыми гласными в зависимости от последующих слов.",
                           "http://new.gramota.ru/spravka/letters/69-ko-dnu",

                           PrepositionForm::pattern,
                           new Example("споткнулся <b>о </b>острый камень", 
                                       "споткнулся <b>об</b> острый камень")).honorCrazyParses(),
      new Rule.PatternRule("Grammar.AGREEMENT", "Согласование и управление", 
                           "Ошибки выбора рода, числа, падежа и лица разных частей речи.\n<p>\n"+
                           "Согласование — связь, при которой зависимые слова принимают грамматические формы главного слова.\n" +
                           "Например, прилагательные согласуются с существительными по роду, числу и падежу, а подлежащее со сказуемым — по роду, числу и лица.\n" +
                           "<p>\n" +
                           "Управление — связь, при которой зависимое слово употребляется в падеже, определяемом главным словом.\n",
                           "https://russkiiyazyk.ru/sintaksis/vidyi-slovosochetaniy.html",
                           
                           () -> AgreementSet.checksMakeSense.and((main, match) -> {
                             // Builds the agreement set for each main node that passed
                             // checksMakeSense; create returns null for nodes that have none.
                             AgreementSet set = AgreementSet.create(main);
                             // A null set gives null instead of a match, so the node is not
                             // reported; otherwise the set's own check decides and fills the
                             // match.
                             return set == null ? null : set.check(match);
                           }),
                           new Example("Солнце <b>вышла</b> из-за туч", "Солнце <b>вышло</b> из-за туч"),
                           new Example("Она самая популярная <i>в</i> <b>Америки</b>.", "Она самая популярная <i>в</i> <b>Америке</b>.")
      ).honorCrazyParses(),
      new Rule.PatternRule("Grammar.MISSING_CLAUSE_CONJUNCTION", "Глаголы без союза",
                           "Однородные глаголы, между которыми, вероятно, забыт союз или запятая.",
                           "https://ru.wikipedia.org/wiki/Однородные_члены_предложения",
                           GrammarRules::missingClauseConjunction,
                           new Example("Она <b>спит видит</b> сон.", "Она <b>спит, видит</b> сон.", "Она <b>спит и видит</b> сон.")),
      new Rule.PatternRule(
        "Grammar.COMPLEX_PREPOSITIONS",
        "Сложные предлоги",
        "Правописание предлогов, состоящих из нескольких слов.",
        "https://protext.by/blog/velikij-i-moguchij/trudnyie-predlogi/",

        ComplexPrepositions::pattern,
        new Example("Они <b>втечении</b> двух недель посмотрят.", "Они <b>в течение</b> двух недель посмотрят."),
        new Example("<b>В продолжение</b> книги стало ещё интереснее.", "<b>В продолжении</b> книги стало ещё интереснее.")
      ),
      new Rule.PatternRule(
        "Grammar.NE_NI",
        "Выбор «не» или «ни»",
        "Частица «не» употребляется для отрицания, а частица «ни» – для усиления.",
        "https://therules.ru/vowels-13/",

        Negation::neNi,
        new Example("Любим мы Лермонтова <b>ни</b> за это стихотворение", "Любим мы Лермонтова <b>не</b> за это стихотворение")
      ),
      new Rule.PatternRule(
        "Grammar.NE_SEPARATION",
        "Слитное или раздельное написание «не»",
        "С глаголами частица «не» обычно пишется отдельно. С остальными частями речи — отдельно, если выражается отрицание, и слитно для выражения утверждения.",
        "http://new.gramota.ru/biblio/readingroom/rules/138-def-19-24",

        Negation::neSeparation,
        new Example("Если вдруг <b>не удобно</b>, то двигайте", "Если вдруг <b>неудобно</b>, то двигайте")
      ).honorCrazyParses(),
      new Rule.PatternRule(
        "Grammar.WORD_REPETITION",
        "Повторение слова",
        "Два одинаковых слова подряд скорее всего являются ошибкой.",
        null,
        
        () -> CommonPatterns.repeatedWord((n1, n2) -> true)
          .andNot(CommonPatterns.capitalizedMiddle).andNot(NodePattern.N.directlyAfter(CommonPatterns.capitalizedMiddle))
          .andNot(NodePattern.N.noSpaceAfter().directlyBefore(NodePattern.N.form("-")))
          .message("Случайное повторение «$_»?"),

        new Example("Повторённое <b>слово слово</b> является ошибкой", "Повторённое <b>слово</b> является ошибкой")
      )
    );
  }
}
