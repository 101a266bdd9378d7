/*
 * Builds the Ukrainian style rules: a list of pattern rules that flag Russian calques, the word
 * «вибачаюсь», logical slips with «половина», and formality issues such as exclamation marks,
 * repeated punctuation, smileys and emoji. Each calque is a NodePattern over the dependency tree.
 * It matches a word by form, lemma, part-of-speech tag or dependency relation, then attaches a
 * message and one or more correctors. The private builders are merged with or() into one pattern
 * per rule. Shared helpers either change a lemma while keeping the grammatical tags, or rebuild an
 * ending by cutting a fixed-length stem off the word form.
 */
package ai.grazie.rules.uk;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.Rule.PatternRule;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.SentenceCapitalizationRule;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import static ai.grazie.rules.common.CommonPatterns.beforeSkipping;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.emojiUse;
import static ai.grazie.rules.common.CommonPatterns.exclamationMark;
import static ai.grazie.rules.common.CommonPatterns.expressivePunctuation;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.lowercaseNode;
import static ai.grazie.rules.common.CommonPatterns.noSpaceHyphen;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.smileyUse;
import static ai.grazie.rules.tree.NodeCorrector.inflect;
import static ai.grazie.rules.tree.NodeCorrector.insertAfter;
import static ai.grazie.rules.tree.NodeCorrector.insertBefore;
import static ai.grazie.rules.tree.NodeCorrector.regexReplace;
import static ai.grazie.rules.tree.NodeCorrector.removeNode;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.anchor;
import static ai.grazie.rules.tree.NodePointer.marked;
import static ai.grazie.rules.tree.NodePointer.neighbor;

/**
 * Holds only static members; rules() is the single entry point that assembles every rule, and all
 * other builders feed into it.
 */
class StyleRules {
  /**
   * Quotes each word in «» and joins them into a natural list: commas between the leading items, "
   * чи " before the last. With three words the loop gives «a», «b» чи «c": index 0 gets ", ",
   * index 1 (length - 2) gets " чи ", index 2 gets nothing. With one word neither test holds, so
   * only «a» follows the prefix.
   */
  private static String ukKrasce(String ... wordsList) {
    StringBuilder words = new StringBuilder();
    for (int idx = 0; idx < wordsList.length; idx++) {
      words.append("«").append(wordsList[idx]).append("»");
      if (idx < wordsList.length - 2) {
        words.append(", ");
      }
      if (idx == wordsList.length - 2) {
        words.append(" чи ");
      }
    }
    return "Українською краще вживати " + words;
  }

  /**
   * Message constants shared by several patterns; the ukKrasce ones are computed once when the
   * class is initialised.
   */
  private final static String LISTUVATYSYA_MSG = ukKrasce("листуватися");
  private final static String VSERIVNO_MSG = ukKrasce("однаково");
  private final static String PREDSTAVLYATY_MSG = ukKrasce("являти собою");
  private static final String ZUPYNKA_MSG = "Українською правильно писати «зупинка»";
  private static final String PONAD_MSG = "Замість «більше» краще вживати «понад»";
  private static final String VYGLYADATY_MSG = ukKrasce("мати вигляд");
  private final static String VYBACHAYUS_MSG = ukKrasce("перепрошую", "вибачте", "пробачте");
  private final static String MULTI_PUNCTUATION = "Уникайте використання кількох розділових знаків";
  private final static String MULTI_EXCLAMATION = "Уникайте використання кількох знаків оклику";
  private final static String EXCLAMATION_MARK = "Не використовуйте знаки оклику";
  private final static String SMILEY_USE_MSG = "Розгляньте можливість видалення смайлика, щоб зробити ваш тон більш офіційним";
  private final static String EMOJI_USE_MSG = "Розгляньте можливість видалення емодзі, щоб зробити ваш тон більш офіційним";
  private static final String POLOVYNA_MSG = "Половина не може бути більшою чи меншою";
  
  /**
   * Matches a head word whose obl dependent is «відома», «серця» or «уваги» and carries the
   * preposition «до»; the noun is marked Obl so a message can quote it through $Obl.
   */
  private static final NodePattern doSerca = N.withDependent("obl", N.form("відома|серця|уваги").markAs("Obl").withDependent("case", N.form("до")));

  /**
   * Marked Obj so messages such as «взяти $Obj» can insert the matched noun form.
   */
  private static final NodePattern uchast = N.form("участ[ьі]|зобов'язання").markAs("Obj");

  /**
   * Accepts «міри» unless it has an adjectival or noun amod modifier; a modifier with lemma
   * «прийнятий» is still allowed, so that case stays inside the «вживати заходів» correction.
   */
  private static final NodePattern miry = N.form("міри").noDependents("amod", N.pos("adj.*|noun.*").noLemma("прийнятий"));

  /**
   * Anchors on «манер» and requires a «на» dependent with relation case; simpleCalques then
   * replaces only the anchor with «манір».
   */
  static final NodePattern naManir = N.form("манер").withDependent("case", N.form("на"));

  /**
   * Calque and «вибачаюсь» patterns are combined with andNot(insideQuotes), so quoted text is not
   * flagged. The exclamation, expressive-punctuation and smiley/emoji rules carry
   * StyleFlavor.Formality and are disabled by default, so they only act once enabled.
   */
  static List<Rule> rules() {
    return List.of(

      new PatternRule("Style.RUSSIAN_CALQUE", "Калька з російської мови",
        "Слово або мовний зворот, запозичений з російської мови.",
        null,
        () -> russianCalque().andNot(insideQuotes),
        new Example("Сьогодні <b>ведуть з ними переписку</b>.", "Сьогодні <b>листуються</b> з ними."),
        new Example("Я <b>все рівно</b> вирішив покінчити життя самогубством.", "Я <b>однаково</b> вирішив покінчити життя самогубством."),
        new Example("Зв’язок поняття з цією назвою <b>носить</b> не суб’єктивнии\u0306 характер",
                    "Зв’язок поняття з цією назвою <b>має</b> не суб’єктивнии\u0306 характер"),
        new Example("Що <b>представляє собою</b> на сьогодні служба порятунку України?", "Що <b>являє собою</b> на сьогодні служба порятунку України?"),
        new Example("До наступної <b>останівки</b> вони їхали мовчки.", "До наступної <b>зупинки</b> вони їхали мовчки."),
        new Example("Чого ти все так близько до серця <b>приймаєш</b>?", "Чого ти все так близько до серця <b>береш</b>?"),
        new Example("Цьому дереву <b>більше ста</b> років.", "Цьому дереву <b>понад сто</b> років.", "Цьому дереву <b>більш як сто</b> років.", "Цьому дереву <b>більше ніж сто</b> років."),
        new Example("Він <b>виглядав дуже наляканим</b>.", "Він <b>мав дуже наляканий вигляд</b>.", "Він <b>видававсь дуже наляканим</b>.", "Він <b>видавався дуже наляканим</b>."),
        new Example("<b>Прийміть</b> участь у розіграші.", "<b>Беріть</b> участь у розіграші.", "<b>Візьміть</b> участь у розіграші."),
        new Example("Після обговорення постанову було <b>прийнято</b>.", "Після обговорення постанову було <b>ухвалено</b>."),
        new Example("В нас суто ділові <b>взаємовідносини</b>.", "В нас суто ділові <b>відносини</b>.")
      ),
      
      new PatternRule("Style.VYBACHAYUS", "«Вибачте» замість «вибачаюсь»",
        "Для прохання щось зробити краще використовувати «перепрошую», «вибачте», «пробачте», «даруйте». «Вибачаюсь» доречно вживати, називаючи відповідний процес.",
        null,
        () -> vybachayus().andNot(insideQuotes),
        new Example("<b>Вибачаюсь</b>, чи могли б ви говорити тихіше?", 
          "<b>Перепрошую</b>, чи могли б ви говорити тихіше?",
          "<b>Вибачте</b> мені, чи могли б ви говорити тихіше?",
          "<b>Пробачте</b>, чи могли б ви говорити тихіше?",
          "<b>Даруйте</b>, чи могли б ви говорити тихіше?")
      ),

      new PatternRule("Style.LOGIC", "Логічні помилки", "Порушення логіки в тексті.",
        "https://goroh.pp.ua/%D0%A1%D0%BB%D0%BE%D0%B2%D0%BE%D0%B2%D0%B6%D0%B8%D0%B2%D0%B0%D0%BD%D0%BD%D1%8F/%D0%BF%D0%BE%D0%BB%D0%BE%D0%B2%D0%B8%D0%BD%D0%B0",
        () -> bilshayaPolovina(),
        new Example("Уже в 2016 році на <b>більшій половині</b> об’єктів роботи завершені.",
                    "Уже в 2016 році на <b>більшій частині</b> об’єктів роботи завершені.",
                    "Уже в 2016 році на <b>більш ніж половині</b> об’єктів роботи завершені.")
      ),

      Euphony.rule(),
      Pleonasm.rule(),

      new SentenceCapitalizationRule("Одноманітність у початках речень",
                                     "Усі речення повинні починатись або з великої літери, або з малої (допустимо в " +
                                     "інтернет-спілкуванні).", null,
                                     "перше речення. <i>Др</i>уге речення.",
                                     "Непослідовний регістр початку речення",
                                     "Починати всі речення з великої літери"),

      new PatternRule("Style.EXCLAMATION_MARK", "Використання знака оклику",
        "Не використовуйте знаки оклику.",
        null,
        () -> exclamationMark("Не використовуйте знаки оклику", or()),
        new Example("Будемо раді вас <b>бачити!</b>", "Будемо раді вас бачити<b>.</b>")
        ).styleFlavor(StyleFlavor.Formality).disableByDefault(),

      new PatternRule("Style.EXPRESSIVE_PUNCTUATION", "Надмірне використання експресивних розділових знаків",
        "Уникайте використання кількох розділових знаків.",
        "https://ekadrovik.mcfr.ua/919754",
        expressivePunctuation("Уникайте використання кількох знаків оклику",
                              "Уникайте використання кількох знаків питання",
                              "Уникайте використання кількох розділових знаків"),
        new Example("<b>Дякую!!!</b>", "Дякую<b>!</b>"),
        new Example("Що це <b>означає?!</b>", "Що це означає<b>?</b>")
        ).styleFlavor(StyleFlavor.Formality).disableByDefault(),

      new PatternRule("Style.SMILEY_OR_EMOJI_USE",
        "Використання смайликів або емодзі", "Смайлики та емодзі " +
        "використовуються для передачі емоцій або ставлення. Рекомендується уникати їх використання в офіційному " +
        "письмі.",
        "http://www.nrcu.gov.ua/news.html?newsID=90970",
        () -> or(smileyUse().message(SMILEY_USE_MSG), emojiUse(EMOJI_USE_MSG)),
        new Example("Ви всі — фантастичні<b> 💥</b>", "Ви всі — <b>фантастичні</b>"),
        new Example("Це вагомий аргумент щоб почати<b>:)</b>", "Це вагомий аргумент щоб <b>почати</b>")
      ).styleFlavor(StyleFlavor.Formality).disableByDefault()

    );

  }

  /**
   * Merges the calque families into one alternation so a single rule reports them all; each branch
   * supplies its own message and corrections.
   */
  private static NodePattern russianCalque() {
    return or(simpleCalques(), bilshe(), prijmatyBraty(),
      vygladati(), naProtyazi(), vidnoshennya(), vChisli());
  }

  /**
   * The anchor is «протязі», and a time-unit noun must hang from it as nmod. directlyAfter marks
   * the preceding «на» as Na, so each replaceNodes call rewrites the whole span from Na to the
   * anchor. Three alternative corrections are offered: «протягом», «впродовж» and «упродовж».
   */
  private static NodePattern naProtyazi() {
    return N.inFormSequence(1, "на", "протязі")
      .withDependent("nmod", N.lemma("секунда|хвилина|година|день|доба|тиждень|місяць|рік|сторіччя"))
      .directlyAfter(N.markAs("Na"))
      .correct(replaceNodes(marked("Na"), anchor(), "протягом"))
      .correct(replaceNodes(marked("Na"), anchor(), "впродовж"))
      .correct(replaceNodes(marked("Na"), anchor(), "упродовж"))
      .message("Про тривалість дії правильно писати «протягом»");
  }

  /**
   * Each branch is an independent calque with its own message and corrector. The integer given to
   * inFormSequence picks which word of the sequence is the anchor, and neighbor offsets count from
   * that anchor. For example, index 1 with neighbor(-1) spans both words of «по силах».
   */
  private static NodePattern simpleCalques() {
    return or(
      N.form("останів[кц]([аиуі]|ою|ах|ам)").message("Українською правильно писати «зупинка»").
        correct(regexReplace("останів(.*)", "зупин$1")),
      N.form("пошлін([аиуо]|ою|і)").message("Українською правильно писати «мито»").and((node, match) -> {
        // the ending after the six-letter stem "пошлін"
        String femEnding = node.lowForm().substring(6);
        // The plural-looking form «пошліні» has two possible neuter counterparts, so both «миті»
        // and «миту» are offered as alternatives.
        if (femEnding.equals("і")) {
          return match.withCorrector(replace(node, List.of("миті", "миту")));
        }
        // Maps the feminine ending onto the neuter noun «мито»: «пошліна» becomes «мито»,
        // «пошліни» becomes «мита», «пошліною» becomes «митом». The form regex admits only а, и,
        // у, о, ою or і, and all of them are handled before this line or inside it.
        String neuterEnding =
          femEnding.equals("а") ? "о" :
            femEnding.equals("и") ? "а" :
              femEnding.equals("у") ? "о" :
                femEnding.equals("ою") ? "ом" :
                  femEnding.equals("о") ? "о" :
                    "";
        // The new word is the stem «мит» plus the mapped ending, replacing the whole node.
        return match.withCorrector(replace(node, "мит" + neuterEnding));
      }),
      N.form("під").includeIntoReport().directlyBefore(N.form("редакцією").withDependent("nmod").includeIntoReport()).
         message("Українською правильно писати «за редакцією»").correct(replace("за")),
      or(
        N.inFormSequence(0, "[ву]", "кінці", "кінців").
          withNeighbor(2, N.markAs("End")),
        N.inFormSequence(0, "кінець", "кінців").
          withNeighbor(1, N.markAs("End")),
        N.inFormSequence(0, "кінець", "-", "кінців").
          withNeighbor(2, N.markAs("End")),
        N.inFormSequence(0, "[ву]", "кінці", "-", "кінців").
          withNeighbor(3, N.markAs("End"))
      ).message(ukKrasce("зрештою")).
        correct(replaceNodes(anchor(), marked("End"), "зрештою", "урешті", "кінець кінцем", "урешті-решт")),
      N.form("замість").directlyBefore(N.form("цього").markAs("End")).
        message(ukKrasce("натомість")).correct(replaceNodes(anchor(), marked("End"), "натомість")),
      N.lemma("зустрічатися").withDependent("nsubj", N.form("випадки")).
        message("З «випадки» краще вживати «траплятися»").
        correct(changeVerbLemma("траплятися")),
      N.lemma("відволікати").withDependent("obj", N.form("увагу")).
        message(ukKrasce("відвертати увагу")).
        correct(changeVerbLemma("відвертати")),
      N.lemma("переписуватися").message(LISTUVATYSYA_MSG).correct(regexReplace("перепис(.*)", "лист$1")),
      N.lemma("співпасти").message(ukKrasce("збігтися")).
        correct(changeVerbLemma("збігтися")),
      N.lemma("носити").withDependent("obj", N.lemma("назва|характер|ім'я").markAs("Obj")).
        message(ukKrasce("мати $Obj")).
        correct(changeVerbLemma("мати")),
      N.form("вс[её]").withDependent("fixed", N.form("рівно")).message(VSERIVNO_MSG).correct(replaceNodes(anchor(), neighbor(1), "однаково")),
      N.lemma("вести").withDependent("obj", N.form("переписку").noDependents("amod|det").markAs("Perepis")).
        message(LISTUVATYSYA_MSG).and((node, match) -> {
          // «переписку» was marked Perepis inside the obj dependency, so it can be removed after
          // the verb is changed.
          Node perepis = match.getMarkedNode("Perepis");
          // Changes the lemma from «вести» to «листуватися» on the verb and deletes the object
          // noun, for example «ведуть з ними переписку» becomes «листуються з ними». Both steps
          // are joined, so they are applied as one suggestion.
          return match.withCorrector(changeVerbLemma("листуватися").from("вести").corrector(node).
            join(removeNode(perepis)));
        }),
      N.lemma("уявля.*|представля.*").andOr(
        N.withDependent("obl", N.form("себе").withDependent("case", N.form("зі|з|із").markAs("Z")).markAs("Sebe")).and((node, match) -> {
          // Adverbial participles get a plain regex rewrite because the group before «вля» is
          // dropped: «представляючи» becomes «являючи». Other forms go through a lemma change to
          // «являти», which keeps the original tags.
          NodeCorrector firstCorrector = (node.hasPos("advp:.*") ?
            regexReplace(node, "(.*)вля(.*)", "явля$2") :
            changeVerbLemma("являти").corrector(node));
          // The marked preposition and "себе" are rewritten wherever they stand: "з
          // себе" becomes "собою". For example, "представляє з себе" becomes "являє собою".
          return match.withCorrector(firstCorrector.join(
            replace(match.getMarkedNode("Sebe"), "собою")).
             join(removeNode(match.getMarkedNode("Z"))));
        }),
        N.withDependent("obl|parataxis:discourse", N.form("собою")).
          andOr(
            N.pos("advp:.*").correct(regexReplace("(.*)вля(.*)", "явля$2")),
            N.correct(changeVerbLemma("являти"))
          )).reportEverythingTouched().message(PREDSTAVLYATY_MSG),
      N.lemma("взаємо(відносини|стосунок)").message("Слово «$_» – росіянізм, який в українській мові краще не вживати").
        correct(regexReplace("взаємо(.*)", "$1")),
      N.inFormSequence(0, "один", "на", "один").
        andNot(N.withHead("obl|nmod", N.lemma(".*кла[сд].*|.*став.*|наповз.*|наниз.*"))).
        message(ukKrasce("сам на сам")).
        correct(replaceNodes(anchor(), neighbor(2), "сам на сам")),
      N.inFormSequence(1, "по", "душам").withHead("obl", N.lemma(".*(говор|мов|балак|бесід).*")).
        message(ukKrasce("щиро", "відверто", "по щирості")).
        correct(replaceNodes(neighbor(-1), anchor(), "щиро")).
        correct(replaceNodes(neighbor(-1), anchor(), "відверто")).
        correct(replaceNodes(neighbor(-1), anchor(), "по щирості")),
      N.inFormSequence(1, "по", "силах").
        message(ukKrasce("під силу", "до снаги")).
        correct(replaceNodes(neighbor(-1), anchor(), "під силу")).
        correct(replaceNodes(neighbor(-1), anchor(), "до снаги")),
      naManir.message("Правильно писати «на манір»").correct(replace("манір")),
      N.lemmaCaseSensitive("ВУЗ").andNot(or(firstWord,
        N.directlyAfter(capitalizedMiddle).directlyBefore(capitalizedMiddle))).and((node, match) -> {
          // Rewrites the lower-cased abbreviation into the target word. For «вузом», «о» becomes
          // «е» to give «вузем», then «вуз» becomes «виш» to give «вишем». The «е» to «у» step
          // must run before «о» to «е», otherwise the new «е» would turn into «у» and give
          // «вузум».
          String newForm = node.lowForm().replace("и", "і").replace("е", "у").replace("о", "е").replace("вуз", "виш");
          // The rewritten form is suggested only if the spellchecker accepts it; otherwise the
          // match is returned without a corrector. Otherwise lowercaseNode yields the lower-case
          // copy.
          return node.tree().treeSupport().isAcceptedBySpellchecker(newForm) ?
            match.withCorrector(lowercaseNode(node.copyWithForm(newForm)))
            : match;
        }).message("Українською краще вживати «виш» маленькими літерами"),
      replaceNounCalque("оснастка", "оснащення"),
      replaceNounCalque("співпадіння", "збіг"),
      replaceNounCalque("задіяння", "залучення"),
      replaceNounCalque("нагрузка", "навантаження"),
      replaceNounCalque("пересічення", "перетин"),
      replaceNounCalque("заготовка", "заготівля"),
      replaceNounCalque("навик", "навичка"),
      replaceNounCalque("переговірник|переговорник", "перемовник"),
      replaceNounCalque("вуз", "виш"),
      N.lemma("багатократний").correct(
        ChangeLemma.to("багаторазовий").
          transformPos(pos -> pos.replace(":bad", ""))).
        message(ukKrasce("багаторазовий")),
      N.form("охотно").andNot(N.directlyBefore(noSpaceHyphen)).
        correct(replace("охоче")).
        message(ukKrasce("охоче"))
    );
  }

  /**
   * Matches «виглядати» with an instrumental adjective or adverb attached either as predicate
   * complement or appositive, or as advmod with no object or oblique. It rewrites the phrase to
   * «мати … вигляд», and offers «видаватися» as well when the attached word is an adjective.
   */
  private static NodePattern vygladati() {
    // Instrumental adjectives of any gender, or base-degree adverbs.
    NodePattern adjv = N.pos("adj:.:v_oru.*|adv:compb.*");
    return N.lemma("виглядати").andOr(
      N.withDependent("xcomp:pred|appos", adjv.markAs("Marked")),
      N.withDependent("advmod", adjv.markAs("Marked").andNot(N.withNextSiblingIncludingOtherSide(N.withHeadRelation("advmod")))).noDependents("i?obj|obl")
    ).message(VYGLYADATY_MSG)
      .and((node, match) -> {
        // The descriptor word chosen by either andOr branch is always marked «Marked».
        Node adjvNode = match.getMarkedNode("Marked");
        // A reading that is both adjective and adverb is treated as an adverb.
        boolean isAdj = adjvNode.hasPos("adj.*") && !adjvNode.hasPos("adv.*");
        // Coordinated descriptors are collected in order until the first conj dependent that is
        // not an adjv match, so one mismatched conjunct stops the list.
        List<Node> conjs = StreamEx.of(adjvNode.findDependents("conj")).takeWhile(adjv::matches).toList();
        // Adjectives are inflected to masculine accusative to agree with «вигляд». Adverbs have
        // their final «е» or «о» replaced by «ий», for example «дивно» becomes «дивний».
        NodeCorrector adjvCorrector =
          isAdj ?
            inflect(adjvNode, "adj:.:v_oru(.*)", "adj:m:v_zna:rinanim$1") :
            regexReplace(adjvNode, "(.*)[ео]", "$1ий");
        // Every collected conjunct gets the same rewrite as the first descriptor, joined into one
        // corrector.
        for (Node conj : conjs) {
          adjvCorrector = isAdj ? 
            adjvCorrector.join(inflect(conj, "adj:.:v_oru(.*)", "adj:m:v_zna:rinanim$1")) :
            adjvCorrector.join(regexReplace(conj, "(.*)[ео]", "$1ий"));
        }
        // «вигляд» is inserted after the last conjunct, so it follows the whole coordinated group.
        Node lastAdjv = conjs.isEmpty() ? adjvNode : conjs.getLast();
        // Suggestions are forms of «мати» inflected to match the verb's tags.
        List<String> maty = changeVerbLemma("мати").suggestions(node);
        NodeCorrector insVyglyad = insertAfter(lastAdjv, " вигляд");
        // When an adverb comes before the verb, «мати» is inserted at the start of the adverb's
        // phrase and the verb is removed. This keeps the word order natural, and the branch needs
        // at least one «мати» form to insert.
        if (!isAdj && node.isAfter(adjvNode) && !maty.isEmpty()) {
          return match.withCorrector(
            adjvCorrector.join(insertBefore(adjvNode.phraseStart(), maty.getFirst() + " ")).
              join(insVyglyad).
              join(removeNode(node)));
        }
        // In the usual case the verb is replaced in place by the «мати» forms: «виглядав дуже
        // наляканим» becomes «мав дуже наляканий вигляд».
        match = match.withCorrector(replace(node, maty).join(adjvCorrector).join(insVyglyad));
        // Adjectives also get «видаватися» as another suggestion, which keeps the instrumental
        // adjective unchanged: «видавався дуже наляканим».
        return (isAdj ?
          match.withCorrector(changeVerbLemma("видаватися").corrector(node)) : match);
      });
  }

  /**
   * Covers three object groups of «приймати»/«прийняти»: «участь» or «до серця», «міри», and
   * decisions such as laws. For the first group two andOr chains add an imperfective family (брати
   * or братися) and a perfective family (взяти or взятися). Inside each chain the first matching
   * tag picks the corrector, so reflexive verbs keep the reflexive lemma.
   */
  private static NodePattern prijmatyBraty() {
    return N.lemma("прийма.*|прийня.*").andOr(
      or(
        or(N.withDependent("obj", uchast), N.withHead("amod", uchast)).message(ukKrasce("взяти $Obj")),
        possiblySkipDown("advmod", doSerca).message(ukKrasce("брати до $Obl"))
      ).andOr(
        N.pos("verb:rev:.*").correct(changeVerbLemma("братися")),
        N.pos("advp:.*").correct(regexReplace("приймаю(.*)", "беру$1")),
        N.correct(changeVerbLemma("брати"))
      ).andOr(
        N.pos("verb:rev:.*").correct(changeVerbLemma("взятися")),
        N.pos("adj:.*").correct(regexReplace("прийня(.*)", "взя$1")),
        N.correct(changeVerbLemma("взяти"))
      ),
      or(
        N.withDependent("obj", miry).and((node, match) -> {
          // Adverbial participles and adjectives get a regex rewrite of the stem «приймаю» into
          // «вживаю»; finite verbs get a lemma change to «вживати» with tags kept.
          var corrector =
            node.hasPos("advp:.*") ?
              regexReplace(node, "приймаю(.*)", "вживаю$1") :
              (node.hasPos("adj:.*") ?
                regexReplace(node, "приймаю(.*)", "вживаю$1") :
                changeVerbLemma("вживати").corrector(node));
          // The first obj dependent («міри») is replaced by «заходів», the genitive that «вживати»
          // governs.
          return match.withCorrector(
            corrector.join(replace(node.findDependents("obj").getFirst(), "заходів")));
        }),
        N.withHead("amod", miry.markAs("Miry")).correct(
          replace("вжиті").
            join(replace(marked("Miry"), "заходи"))
        )
      ).message(ukKrasce("вживати заходів")),
      N.withDependent("obj",
        N.lemma("постанова|закон|конституція|декларація|вердикт|намір").
          markAs("Obj")).message(ukKrasce("ухвалити $Obj")).
        correct(changeVerbLemma("ухвалити"))
    );
  }

  /**
   * Excludes technical senses (syntactic, arithmetic, golden ratio) and the accepted phrase «мати
   * відношення до». It then picks a replacement by context: an adjective sets the noun (відносини,
   * стосунки, взаємини), a following «до» gives «ставлення», and fixed prepositional phrases
   * become adverbials. Branches are tried in order, so the final plural fallback to «відносини»
   * only applies when no earlier branch matched.
   */
  private static NodePattern vidnoshennya() {
    return N.lemma("відношення").noDependents("amod", N.lemma("синтаксичний|арифметичний|золотий")).
      andNot(N.withHead("obj", N.lemma("мати")).inFormSequence(0, "відношення", "до")).
      andOr(
        N.withDependent("amod", N.lemma("діловий|особистий")).
          message(ukKrasce("відносини", "стосунки", "взаємини")).
          and(changeNnyaToNyEnding("відносин")).
          and(changeNnyaToOkEnding("стосун")).
          and(changeNnyaToNyEnding("взаємин")),
        N.withDependent("amod", N.lemma("родинний")).
          message(ukKrasce("взаємини")).
          and(changeNnyaToNyEnding("взаємин")),
        N.or(
          N.withDependent("amod", N.lemma("позашлюбний|міждержавний|романтичний|сімейний")),
          N.withHead(N.lemma("з'ясовувати"))).
          message(ukKrasce("стосунки")).
          and(changeNnyaToOkEnding("стосун")),
        N.pos(".*:p:.*").directlyBefore(N.form("до")).
          message(ukKrasce("ставлення")).
          correct(regexReplace("відношен(.*)", "ставлен$1")),
        N.inFormSequence(2, "[ву]", "багатьох|[ву]сіх", "відношеннях").
          message(ukKrasce("з усіх боків", "з усякого погляду", "у всьому")).
          correct(replaceNodes(neighbor(-2), anchor(), "з усіх боків")).
          correct(replaceNodes(neighbor(-2), anchor(), "з усякого погляду")).
          correct(replaceNodes(neighbor(-2), anchor(), "у всьому")),
        N.inFormSequence(2, "[ву]", "деяких|певних|різних", "відношеннях").
          message(ukKrasce("з деяких боків", "з деякого погляду")).
          correct(replaceNodes(neighbor(-2), anchor(), "з деяких боків")).
          correct(replaceNodes(neighbor(-2), anchor(), "з деякого погляду")),
        N.form("відношенні").withNeighbor(-2, N.form("[ву]")).
          andOr(
            N.directlyAfter(N.form("(екологічно|практично|технічно|художньо|інженерно)му")).
              message(ukKrasce("з погляду")).
              correct(replace(neighbor(-2), "з").
                join(regexReplace(neighbor(-1), "(.*)му", "$1го")).
                join(replace("погляду"))),
            N.directlyAfter(N.form("(адміністративно|економічно|культурно|політично|соціально)му").markAs("Adj")).
              message(ukKrasce("в $Adj плані")).
              correct(replace("плані")),
            N.directlyAfter(N.form("кількісному")).
              message(ukKrasce("кількісно")).
              correct(replaceNodes(neighbor(-2), anchor(), "кількісно"))),
        N.inFormSequence(1, "по", "відношенню", "до").
          withHeadRelation("obl|root").
          message(ukKrasce("стосовно", "щодо")).
          correct(replaceNodes(neighbor(-1), neighbor(1), "стосовно")).
          correct(replaceNodes(neighbor(-1), neighbor(1), "щодо")),
        N.pos(".*:p:.*").message(ukKrasce("відносини")).
          and(changeNnyaToNyEnding("відносин")));
  }

  /**
   * Replaces «відношення» with a new stem that ends in «-ин» by mapping the ending cut after
   * «відношен». For example «відношення» gives «відносини», «відношень» gives «відносин», and
   * «відношенням» gives «відносинам»; any unlisted ending gives the bare stem.
   */
  private static NodePattern changeNnyaToNyEnding(String newStem) {
    return N.custom((node, match) -> {
      // the ending after the eight-letter stem "відношен"
      String nyaEnding = node.lowForm().substring(8);
      // The ending is taken from the lower-case form, so the suggestion is lower-case whatever the
      // original capitalisation.
      String nyEnding = (nyaEnding.equals("ня") ? "и" : nyaEnding.equals("ь") ? "" :
        nyaEnding.equals("ням") ?  "ам" : nyaEnding.equals("нями") ?  "ами" :
        nyaEnding.equals("нях") ?  "ах" :  "");
      return match.withCorrector(replace(node, newStem + nyEnding));
    });
  }

  /**
   * Same stem cut as changeNnyaToNyEnding but with the «-ок» declension, for example
   * «відношеннями» gives «стосунками» and «відношень» gives «стосунків».
   */
  private static NodePattern changeNnyaToOkEnding(String newStem) {
    return N.custom((node, match) -> {
      String nyaEnding = node.lowForm().substring(8);
      String okEnding = (nyaEnding.equals("ня") ? "ки" : nyaEnding.equals("ь") ? "ків" :
        nyaEnding.equals("ням") ?  "кам" : nyaEnding.equals("нями") ?  "ками" :
        nyaEnding.equals("нях") ?  "ках" :  "");
      return match.withCorrector(replace(node, newStem + okEnding));
    });
  }

  /**
   * Lets the target lemma be found in either aspect. The aspect prefix is swapped for a wildcard,
   * so «verb:perf:past:m» becomes ".*:past:m", and «:bad» is removed so the suggestion is not
   * tagged as an error form. Tags that start with neither aspect are only cleaned.
   */
  private static ChangeLemma changeVerbLemma(String toLemma) {
    return ChangeLemma.to(toLemma).transformPos(pos -> {
      String cleaned = pos.replace(":bad", "");
      if (cleaned.startsWith("verb:perf")) {
        return ".*" + cleaned.substring("verb:perf".length());
      }
      if (cleaned.startsWith("verb:imperf")) {
        return ".*" + cleaned.substring("verb:imperf".length());
      }
      return cleaned;
    });
  }
  
  /**
   * Replaces a noun lemma while keeping its tags, removing «:bad» and «:abbr» so the new word is
   * not generated as an error form or abbreviation. The optional conditions accept a plural
   * adjective dependent, or a target noun with the same gender as the source.
   */
  private static NodePattern replaceNounCalque(String lemma, String replacement) {
    return N.lemma(lemma).andOptionally(or(
      N.withDependent(".*", N.pos("adj:p:.*")),
      // only suggest the replacement when it has the same grammatical gender
      N.custom(node -> {
        // Gender is the third colon-separated field of singular noun tags, for example «f» in
        // "noun:inanim:f:v_naz"; plural readings are skipped because they carry no gender there.
        Set<String> srcGenders = StreamEx.of(node.tokenReadings()).filter(r -> r.pos() != null && r.pos().startsWith("noun:") && !r.pos().contains(":p:"))
          .map(r -> r.pos().split(":")[2]).toSet();
        // With no singular noun reading there is nothing to compare, so the check passes.
        if (srcGenders.isEmpty()) return true;
        // The replacement is tagged on its own and only its first singular noun reading is used,
        // so a multi-gender replacement is judged by that one reading.
        String targetGender = StreamEx.of(node.tree().treeSupport().tagToken(replacement).tokenReadings()).filter(r -> r.pos() != null && r.pos().startsWith("noun:") && !r.pos().contains(":p:"))
          .map(r -> r.pos().split(":")[2]).findFirst().orElse(null);
        return targetGender != null && srcGenders.contains(targetGender);
      })
    )).correct(ChangeLemma.to(replacement).transformPos(pos -> pos.replace(":bad", "").replace(":abbr", "")))
      .message(ukKrasce(replacement));
  }

  /**
   * Only fires when the verb has no nsubj, so «я вибачаюсь» with an explicit subject is left
   * alone; four replacements are offered as alternatives.
   */
  private static NodePattern vybachayus() {
    return N.form("вибачаюс[ья]").message(VYBACHAYUS_MSG)
      .noDependents("nsubj")
      .correct(replace("перепрошую", "вибачте мені", "пробачте", "даруйте"));
  }

  /**
   * «більша половина» gets two suggestions, «частина» in the same case or «більш ніж половина».
   * «менша половина» only gets «частина», and reportEverythingTouched highlights the adjective
   * together with the noun.
   */
  private static NodePattern bilshayaPolovina() {
    return N.lemma("половина").andOr(
      N.withDependent("amod", N.lemma("більший").markAs("Bilshaya"))
        .correct(regexReplace("половин(.*)", "частин$1"))
        .correct(replace(marked("Bilshaya"), "більш ніж")),
      N.withDependent("amod", N.lemma("менший"))
        .correct(regexReplace("половин(.*)", "частин$1"))
    ).message(POLOVYNA_MSG).reportEverythingTouched();
  }

  /**
   * Flags «більше» before an amount unless it follows «не». Before a digit or currency sign the
   * word alone is replaced. Before a genitive numeral, time unit or fraction the noun is
   * re-inflected: «більше ста» becomes «понад сто» with genitive turned into nominative. Time
   * units take the accusative after «понад» but the nominative after «більше як» or «більше ніж».
   */
  private static NodePattern bilshe() {
    return N.form("більше").markAs("Bilshe").
      andNot(N.directlyAfter(N.form("не"))).
      message("Замість «більше» краще вживати «понад»").
      andOr(
        beforeSkipping(N.form("[$£€¥₽]"), N.pos("number")).
          correct(replace("понад")).
          correct(replace("більш як")).
          correct(replace("більше ніж")),
        N.directlyBefore(or(
          N.pos("numr:.*:v_rod.*").noLemma("один").
            correct(replace(marked("Bilshe"), "понад").
              join(inflect("(.*):v_rod(.*)", "$1:v_naz$2"))).
            correct(replace(marked("Bilshe"), "більш як").
              join(inflect("(.*):v_rod(.*)", "$1:v_naz$2"))).
            correct(replace(marked("Bilshe"), "більше ніж").
              join(inflect("(.*):v_rod(.*)", "$1:v_naz$2"))),
          N.lemma("секунда|хвилина|година|день|доба|тиждень|місяць|рік|сторіччя").
            pos("noun:.*:v_rod.*").
            noDependents("nummod(:gov)?").
            correct(replace(marked("Bilshe"), "понад").
              join(inflect("(.*):v_rod(.*)", "$1:v_zna$2"))).
            correct(replace(marked("Bilshe"), "більше як").
              join(inflect("(.*):v_rod(.*)", "$1:v_naz$2"))).
            correct(replace(marked("Bilshe"), "більше ніж").
              join(inflect("(.*):v_rod(.*)", "$1:v_naz$2"))),
          N.lemma("половина|третина|чверть|частина").
            noDependents("nmod", N.afterHead()).
            correct(replace(marked("Bilshe"), "понад").
              join(inflect("(.*)([fmn]):v_...(.*)", "$1$2:v_zna$3"))).
            correct(replace(marked("Bilshe"), "більше як").
              join(inflect("(.*)([fmn]):v_...(.*)", "$1$2:v_naz$3"))).
            correct(replace(marked("Bilshe"), "більше ніж").
              join(inflect("(.*)([fmn]):v_...(.*)", "$1$2:v_naz$3")))
        ))
      ).reportEverythingTouched();
  }

  /**
   * Skips the match when the next word is a flat:title dependent directly after its head. «в
   * числі» becomes «серед», «з числа» becomes «з-поміж», and «в тому числі» becomes «зокрема». For
   * the three-word form the anchor is the first word and the replaced span reaches two words
   * ahead.
   */
  private static NodePattern vChisli() {
    return N.andNot(N.directlyBefore(N.withHeadRelation("flat:title").directlyAfterHead())).
      andOr(
        N.inFormSequence(1, "[ву]", "числі").message(ukKrasce("серед")).
          correct(replaceNodes(neighbor(-1), anchor(), "серед")),
        N.inFormSequence(1, "і?з|зі", "числа").
          message(ukKrasce("з-поміж")).
          correct(replaceNodes(neighbor(-1), anchor(), "з-поміж")),
        N.inFormSequence(0, "[ву]", "тому", "числі").
          message(ukKrasce("зокрема")).
          correct(replaceNodes(anchor(), neighbor(2), "зокрема"))
      );
  }
}
