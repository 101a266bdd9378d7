/*
 * Finds Ukrainian words written apart, fused or hyphenated against the usual spelling, and builds
 * a correction for each case. pattern() combines five sub-patterns: compass directions, fixed
 * hyphenated expressions, hyphenated particles, prefixes that fuse with the next word, and
 * indefinite pronouns written as one word. Each sub-pattern attaches its own corrector. The shared
 * hyphenateWithPrev and hyphenateWith2Next rebuild forms with hyphens, and prefix joins go through
 * prefConcat, which keeps only merged words that the tagger and spellchecker accept. Nodes marked
 * inside a pattern ("Next", "First", "Part", "Vse") are read back by later lambdas and messages in
 * that same pattern.
 */
package ai.grazie.rules.uk;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;

import java.util.Objects;

@SuppressWarnings("LanguageMismatch")
class WordSeparation {
  /**
   * Hyphenates the matched node with the node before it. requireNonNull throws when there is no
   * previous node, so this is only combined with conditions that guarantee a predecessor, such as
   * directlyAfter, sameWordAs(-1) or a form sequence.
   */
  static final NodePattern hyphenateWithPrev = NodePattern.custom((node, match) -> {
    Node prev = Objects.requireNonNull(node.prevNode());
    return match.withCorrector(CommonPatterns.hyphenateNeighbors(prev, node));
  });
  /**
   * Replaces the span from the matched node to the node two places later with the three forms
   * joined by hyphens, so "пліч", "о", "пліч" becomes "пліч-о-пліч". The neighbors are not
   * null-checked, so a preceding inFormSequence(0, ...) must already have confirmed that both
   * exist.
   */
  private static final NodePattern hyphenateWith2Next = NodePattern.custom((first, match) -> {
    Node second = first.neighbor(1), third = first.neighbor(2);
    return match.withCorrector(NodeCorrector.replaceNodes(first, third, first.form() + "-" + second.form() + "-" + third.form()));
  });
  private static final String DIRECTIONS_MSG = "Назви сторін світу зазвичай пишуться через дефіс";
  private static final String HYPHEN_MSG = "Зазвичай це слово пишеться через дефіс";
 
  /**
   * In "фоль?к" the optional letter lets one entry match both "фолк" and "фольк". The same list
   * serves two purposes: a prefix to fuse with a lowercase next word, and the first part to
   * hyphenate before a proper name.
   */
  private static final NodePattern foreignPrefix = NodePattern.N.form("абро|авіа|авто|агро|аеро|аква|алко|арт|астро|аудіо|біо|боди|боді|веб|геліо|гео|гідро|дендро|" +
                                                                   "екзо|еко|економ|етно|євро|зоо|ізо|кібер|мета|метео|моно|мото|нарко|нео|онко|палео|пан|пара|поп|" +
                                                                   "прес|псевдо|соціо|теле|фіто|фоль?к|фоно|архі|архи|бліц|" +
                                                                   "гіпер|" + "екстра|" + "макро|" + "максі|" + "міді|" + "мікро|" + "міні|" + "мульти|" + "нано|" + "полі|" + "преміум|" + "супер|" + "ультра|" + "флеш|" +
                                                                   "квазі|" + "анти|" + "віце|" + "екс|" + "контр|" + "лейб|" + "обер|" + "штабс|" + "унтер");

  /**
   * Collective numeral nouns. "топ" followed by one of these, as in "топ десятка", is left
   * unjoined.
   */
  private static final String numGroup = "пара|трійка|четвірка|п'ятірка|шістка|сімка|вісімка|дев'ятка|десятка|двадцятка|тридцятка|сотка";
  /**
   * Lemmas that combine with a particle into an indefinite pronoun. Both hyphenatedParticles and
   * oneWordPronouns use them.
   */
  private static final NodePattern interrogativePronoun = NodePattern.N.lemma("хто|що|чий|який|котрий|скільки|коли|куди|звідки|чому|як|де");

  static NodePattern pattern() {
    NodePattern missingHyphen = NodePattern.or(
      directions(), 
      hardcodedHyphenation(),
      hyphenatedParticles()); 
    return NodePattern.or(missingHyphen, commonlyJoinedPrefixes(), oneWordPronouns());
  }

  private static NodePattern commonlyJoinedPrefixes(){
    // Prefix forms that can also stand as separate nouns. They are excluded unless the parser
    // attached them with a "compound" relation.
    NodePattern possibleNoun = NodePattern.N.form("авто|мета|пан|пара|полі|євро|міні|арт|веб|аудіо|прес|топ").noHeadRelation("compound");
    // A prefix ending in a consonant that comes before a word starting with "ї", "й", "є", "я" or
    // "ю" is joined with an apostrophe. For example, "пан" + "європейський" is tried as
    // "пан'європейський". A no-space hyphen between the two parts is skipped.
    NodePattern needsApostrophe = NodePattern.N.form(".*[йцкнгґшщзхфвпрлджчсмтб]")
      .and(CommonPatterns.beforeSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("[їйєяю].*")));

    // The first branch fuses a prefix with the following word marked "Next". It is blocked for
    // capitalized or Latin next words, after quotes, for coordinated prefixes and for set pairs
    // such as "супер-пупер" or "аудіо-відео". The second branch instead hyphenates a foreign
    // prefix before a proper name.
    return NodePattern.or(
      NodePattern.or(
        foreignPrefix.and(CommonPatterns.beforeSkipping(
          CommonPatterns.noSpaceHyphen, NodePattern.N.markAs("Next").pos(".*")
        )),
        NodePattern.N.formCaseSensitive("[Тт]оп").and(CommonPatterns.beforeSkipping(
          CommonPatterns.noSpaceHyphen, 
          NodePattern.N.markAs("Next").noPos("number|numr:.*|.*numr").noLemma(numGroup)
        )),
        NodePattern.N.form("багато").directlyBefore(
          CommonPatterns.HYPHEN_NODE.directlyBefore(NodePattern.N.markAs("Next"))
        )
      )
          .andNot(CommonPatterns.capitalized.and(NodePattern.markedNodeMatches("Next", CommonPatterns.capitalized)))
          .andNot(NodePattern.markedNodeMatches("Next", CommonPatterns.capitalized))
          .andNot(NodePattern.markedNodeMatches("Next", CommonPatterns.latin))
          .andNot(NodePattern.N.directlyAfter(UkrainianTreePatterns.anyQuotation))
          .andNot(possibleNoun)
          .andNot(NodePattern.N.withDependent("conj"))
          .andNot(NodePattern.N.inFormSequence(0, "супер", "-","пупер.*"))
          .andNot(NodePattern.N.form("поп").and(CommonPatterns.beforeSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("ит"))))
          .andNot(NodePattern.N.form("аудіо").and(CommonPatterns.beforeSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("відео"))))
          .andOr(
            needsApostrophe.and((prefix, match) -> {
              // The two alternatives differ only in the apostrophe. When prefConcat rejects the
              // merged word it returns null, and the whole match is dropped rather than reported
              // without a fix.
              Node next = match.getMarkedNode("Next");
              String concat = prefix.lowForm() + "'" + next.lowForm();
              return prefConcat(prefix, match, next, concat);
            }),
            NodePattern.not(needsApostrophe).and((prefix, match) -> {
              Node next = match.getMarkedNode("Next");
              String concat = prefix.lowForm() + next.lowForm();
              return prefConcat(prefix, match, next, concat);
            }))
          .message("Префікс «$_-» зазвичай пишеться без пробілів і дефісів"),
      NodePattern.N.andOr(
        CommonPatterns.capitalizedMiddle,
        NodePattern.N.label("MISC|LOCATION"))
        .andNot(NodePattern.N.withDependent("flat:foreign"))
        .andNot(CommonPatterns.latin)
        .directlyAfter(foreignPrefix
          .andNot(CommonPatterns.capitalizedMiddle)
          .andNot(possibleNoun))
        .andNot(NodePattern.N.inFormSequence(1, "Супер", "Нова"))
      .and(hyphenateWithPrev)
      .message("Із власною назвою слова з першим іншомовним компонентом пишуться з дефісом")
    );
  }
  /**
   * Covers four shapes. A pronoun after "будь", "казна" and the like gives "будь-хто". "будь"
   * after a pronoun not already followed by a hyphen gives "хто-будь". "все таки" gives
   * "все-таки". A discourse particle "бо", "но", "от", "то" or "таки" comes after a word that is
   * not an interjection, particle or coordinating conjunction. In every case the matched node is
   * the second word, and hyphenateWithPrev attaches it to the first.
   */
  private static NodePattern hyphenatedParticles() {
    return NodePattern.or(
      interrogativePronoun
        .directlyAfter(NodePattern.N.form("будь|казна|хтозна|бозна").withHeadRelation("det|orphan").markAs("Part"))
        .message("Неозначені займенники з часткою «$Part-» пишуться через дефіс"),
      NodePattern.N.form("(не)?будь")
        .andNot(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_NODE.noSpaceBefore()))
         .directlyAfter(interrogativePronoun.noHeadRelation("mark"))
        .message("Неозначені займенники з часткою «-$_» пишуться через дефіс"),
      NodePattern.N.form("таки").withHeadRelation("discourse")
        .directlyAfter(NodePattern.N.form("[ву]се").withHeadRelation("discourse").markAs("Vse"))
        .message("Союз або частка «$Vse-таки» пишеться через дефіс"),
      NodePattern.N.directlyAfter(NodePattern.not(NodePattern.N.onlyPos("intj|part|conj:coord")).markAs("First"))
        .withHeadRelation("discourse|fixed").noDependents()
        .andNot(NodePattern.N.directlyAfter(NodePattern.PUNCT))
        .andNot(NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("cc|mark").noForm("як")))
        .andOr(NodePattern.N.form("бо|но|от")
                 .andOr(NodePattern.N.directlyAfterHead(),
                        NodePattern.N.withPrevSibling(NodePattern.N.alreadyMarkedAs("First")))
                 .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("так")
                                                      .andOr(NodePattern.N.withHead("discourse", NodePattern.N.pos(".*:pron:int:rel.*")),
                                                             NodePattern.N.withNeighbor(2, NodePattern.N.pos(".*:pron:int:rel.*")))))
                 .andNot(NodePattern.N.inFormSequence(0, "от", "так"))
                 .andNot(NodePattern.N.form("от").directlyBefore(NodePattern.N.pos(".*predic"))),
               NodePattern.N.form("то").directlyAfterHead().andNot(NodePattern.N.inFormSequence(2, "то", "шо", "то")),
               NodePattern.N.form("таки").directlyAfterHead().andNot(NodePattern.N.directlyBefore(NodePattern.N.pos("verb.*"))))
        .message("Частка «-$_» пишеться через дефіс")
    ).and(hyphenateWithPrev);
  }
  /**
   * Matches a pronoun preceded by "аби", "ані" or "де", or a "сь" after a pronoun. A single
   * no-space hyphen between them may be skipped. The earlier word is marked "First" in both
   * branches.
   */
  private static NodePattern oneWordPronouns() {
    return NodePattern.or(
      interrogativePronoun.and(CommonPatterns.afterSkipping(
        CommonPatterns.noSpaceHyphen,
        NodePattern.N.form("аби|ані|де")
          .andNot(NodePattern.N.directlyAfter(CommonPatterns.noSpaceHyphen))
          .andNot(NodePattern.N.withHead("advmod", NodePattern.N.withHeadRelation("advcl|ccomp|xcomp")))
          .markAs("First"))
        .andNot(NodePattern.N.withHead("det", NodePattern.N.withHeadRelation("nsubj")))
      ).message("Неозначені займенники з часткою «$First-» пишуться разом"),
      NodePattern.N.form("сь").and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, interrogativePronoun.markAs("First")))
        .message("Неозначені займенники з часткою «-сь» пишуться разом")
    ).and((node, match) -> {
      // Replaces everything from "First" through the matched node with the two lower-cased forms
      // concatenated, so any hyphen between them disappears. For example, "аби-хто" becomes
      // "абихто" and "хто сь" becomes "хтось".
      Node first = match.getMarkedNode("First");
      return match.withCorrector(NodeCorrector.replaceNodes(first, node, first.lowForm() + node.lowForm()));
    });
  }

  /**
   * The merged form is accepted only when the tagger assigns it some part of speech, none of its
   * tags contain ":bad", and the spellchecker accepts it. Otherwise null is returned, which makes
   * the calling pattern fail. The suggestion replaces the nodes from prefix through next.
   */
  private static NodeMatch prefConcat(Node prefix, NodeMatch match, Node next, String concat) {
    if(next.tree().treeSupport().tagToken(concat).hasPos(".*") && !next.tree().treeSupport().tagToken(concat).hasPos(".*:bad")
      && next.tree().treeSupport().isAcceptedBySpellchecker(concat)) {
      return match.withCorrector(NodeCorrector.replaceNodes(prefix, next, concat));
    } else {
      return null;
    }
  }

  /**
   * Fixed expressions that share one message, and each reports every node it touches. Three-word
   * sequences are hyphenated as a whole. For the pair "всього навсього" only "навсього" is
   * rewritten to "на-всього". The last case hyphenates a repeated word such as "ось ось" into
   * "ось-ось".
   */
  private static NodePattern hardcodedHyphenation() {
    return NodePattern.or(
      NodePattern.N.inFormSequence(0, "пліч", "о", "пліч").and(hyphenateWith2Next),
        NodePattern.N.inFormSequence(0, "віч", "на", "віч").and(hyphenateWith2Next),
        NodePattern.N.inFormSequence(0, "всього", "на", "всього").and(hyphenateWith2Next),
        NodePattern.N.inFormSequence(2, "всього", "-","навсього").correct(NodeCorrector.replace("на-всього")),
        NodePattern.N.inFormSequence(0, "як", "не", "як").and(hyphenateWith2Next),
        NodePattern.N.inFormSequence(0, "де", "не", "де").and(hyphenateWith2Next),
        NodePattern.N.inFormSequence(0, "коли", "не", "коли").and(hyphenateWith2Next),
        NodePattern.N.inFormSequence(0, "хоч", "не", "хоч").and(hyphenateWith2Next),
        NodePattern.N.inFormSequence(0, "будь", "що", "будь").and(hyphenateWith2Next),
        NodePattern.N.lemma("йорк.*").directlyAfter(NodePattern.N.form("нью")).and(hyphenateWithPrev),
        NodePattern.N.form("решт").directlyAfter(NodePattern.N.form("[ву]решті")).and(hyphenateWithPrev),
      CommonPatterns.plainReplace("всього", "навсього", "всього-на-всього"),
      CommonPatterns.plainReplace("давним", "давно", "давним-давно"),
      CommonPatterns.plainReplace("навіки", "віків", "навіки-віків"),

      CommonPatterns.plainReplace("на", "гора", "на-гора").andNot(CommonPatterns.capitalizedMiddle),
      CommonPatterns.plainReplace("по", "латині", "по-латині"),
      CommonPatterns.plainReplace("гидко", "бридко", "гидко-бридко"),
      CommonPatterns.plainReplace("зроду", "віку", "зроду-віку"),
      CommonPatterns.plainReplace("тишком", "нишком", "тишком-нишком"),

      CommonPatterns.plainReplace("часто", "густо", "часто-густо"),
      CommonPatterns.plainReplace("більш", "менш", "більш-менш"),
      CommonPatterns.plainReplace("видимо", "невидимо", "видимо-невидимо"),
      CommonPatterns.plainReplace("мало", "помалу", "мало-помалу"),
      CommonPatterns.plainReplace("повік", "віки", "повік-віки"),

      CommonPatterns.plainReplace("вряди", "годи", "вряди-годи"),
      CommonPatterns.plainReplace("десь", "інде", "десь-інде"),
      CommonPatterns.plainReplace("десь", "інколи", "десь-інколи"),
      CommonPatterns.plainReplace("сяк", "так", "сяк-так"),
      CommonPatterns.plainReplace("давніх", "давен", "давніх-давен").withNeighbor(-2, NodePattern.N.form("і?з")),
      CommonPatterns.plainReplace("діда", "прадіда", "діда-прадіда").withNeighbor(-2, NodePattern.N.form("і?з")),
      CommonPatterns.plainReplace("кінця", "краю", "кінця-краю").withNeighbor(-2, NodePattern.N.form("без")),

      CommonPatterns.plainReplace("карт", "бланш.*", "карт-бланш"),
      CommonPatterns.plainReplace("статус.*", "кво", "статус-кво"),
      CommonPatterns.plainReplace("де", "факто", "де-факто"),
      CommonPatterns.plainReplace("де", "юре", "де-юре"),

      NodePattern.N.form("далеко|ледве|ось|тихо").sameWordAs(-1).and(hyphenateWithPrev)
    ).reportEverythingTouched().message(HYPHEN_MSG);
  }

  /**
   * The third case splits a fused direction word at its "о": "південнозахідний" matches
   * "(.*?)о(.*)" and becomes "південно-західний". The lazy first group picks the first "о", which
   * in these lemmas comes right before the second part.
   */
  private static NodePattern directions() {
    // The first two cases hyphenate a direction split into two words, as in "норд вест" to
    // "норд-вест" or "південно західним" to "південно-західним". The third case splits an already
    // fused form.
    return NodePattern.or(
      NodePattern.N.lemma("вест|ост").directlyAfter(NodePattern.N.form("норд|зюйд")).and(hyphenateWithPrev),
      NodePattern.N.lemma("західний|східний").directlyAfter(NodePattern.N.form("північно|південно")).and(hyphenateWithPrev),
      NodePattern.N.lemma("(північно|південно)(західний|східний)").correct(NodeCorrector.regexReplace("(.*?)о(.*)", "$1о-$2"))
    ).message(DIRECTIONS_MSG);
  }

  /**
   * Wraps pattern() as a method reference. The examples show one correction each: a split
   * direction word and a split city name.
   */
  static Rule rule() {
    return new Rule.PatternRule(
      "Spelling.WORD_SEPARATION",
      "Об'єднання слів або розділення слів дефісом або пробілом",
      "Перевірка, чи потрібно два слова писати разом або розділяти їх дефісом чи пробілом.",
      "https://2019.pravopys.net/sections/35/",
      WordSeparation::pattern,
      new Example("Над <b>південно західним</b> узбережжям Флориди.", "Над <b>південно-західним</b> узбережжям Флориди."),
      new Example("Як справи в <b>Нью Йорку</b>?", "Як справи в <b>Нью-Йорку</b>?")
    );
  }
}
