package ai.grazie.rules.ru;
import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.Valence;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.ReportingKind;
import java.util.List;
import java.util.Objects;

import one.util.streamex.StreamEx;

class PunctuationRules {
  /**
   * "однако" counts as sentence-initial only as the first child phrase, outside a phrase with "!",
   * and not right before a comma followed by a parataxis word.
   */
  private static final NodePattern odnakoStart = CommonPatterns.firstChildPhrase
    .andNot(NodePattern.N.inPhrase(NodePattern.N.withDependent("punct", NodePattern.N.form("!"))))
    .andNot(NodePattern.N.directlyBefore(CommonPatterns.comma.directlyBefore(NodePattern.N.withHeadRelation("parataxis"))));
  /**
   * Marked "Head" so messages can quote it as $Head.
   */
  private static final NodePattern kakPopalo = NodePattern.N.form("попало|угодно").markAs("Head")
      .directlyAfter(PunctuationRules.bareWh);
  /**
   * The comma must be two tokens before verb2 and verb1 three tokens before it. The token in
   * between is not constrained here.
   */
  private static final NodePattern whatWillBe = PunctuationRules.whatWillBeVerb2
    .withNeighbor(-2, CommonPatterns.comma).withNeighbor(-3, PunctuationRules.whatWillBeVerb1);
  /**
   * An infinitive before its csubj/xcomp head, where that head has a subject after it.
   */
  static final NodePattern xcompLike = NodePattern.N.pos("VB:INF.*").beforeHead()
      .withHead("csubj.*|xcomp", NodePattern.N.withDependent("nsubj.*", NodePattern.N.afterHead()));
  /**
   * Index 1 puts the match on "есть", the second word of the sequence.
   */
  private static final NodePattern toJest = NodePattern.N.inFormSequence(1, new String[]{"то", "есть"});

  // removes the commas around the whole matched phrase
  static final NodePattern removeSurroundingCommas = NodePattern.custom((node, match) -> removeCommas(match,
      surroundingPhraseStart(node), node.phraseEnd()));

  private static NodePattern excessiveComma() {
    // Removes the comma between an emphasis word and "чтобы/когда/если", and joins that with
    // CommaLicense.addCommaBefore for the word before the comma.
    NodePattern emphasizedConjComma = CommonPatterns.comma
        .directlyBefore(NodePattern.N.form("чтобы?|когда|если"))
        .directlyAfter(RussianTreePatterns.emphasis)
        .reportEverythingTouched()
        .message("Лишняя запятая между усилительным словом и союзом?")
        .and((comma, match) -> match.withCorrector(NodeCorrector.replace(comma, "")
            .join(CommaLicense.addCommaBefore(comma.prevNode(), commaOrOpening))));

    // The trailing andNot skips a phrase standing before its head when that head is a non-xcomp
    // clause placed after its own head, with no comma right after it and none following the NeVvod
    // phrase.
    NodePattern nonIntroPhrase = NodePattern.or(
        NodePattern.or(kakPopalo, NodePattern.N.directlyBefore(kakPopalo))
          .reportEverythingTouched(ReportingKind.Hover)
          .withHeadRelation("advmod|acl.*")
          .message("""
            Выражение «$Wh $Head» — цельное по смыслу, запятыми не обособляется"""),
        whatsNeeded
          .message("Неделимое сочетание «$Wh нужно» запятыми не обособляется"),

        whatWillBe
          .withNeighbor(-3, NodePattern.N.markAs("Verb1"))
          .message("Фразеологизм «$Verb1 что $_» не обособляется"),

        NodePattern.N.withHeadRelation("obl")
          .withDependent("case", NodePattern.N.inFormSequence(0, new String[]{"в", "связи", "с"}))
          .message("Выражение «в связи с...» — не вводное, запятыми не выделяется"),

        NodePattern.or(
          NodePattern.N.inFormSequence(1, new String[]{"в", "основном"}).withHead("obl|parataxis", NodePattern.N.pos("VB.*"))
            .message("Выражение «в основном» — не вводное, запятыми не выделяется"),
          NodePattern.N.form("результате|действительности|итоге|особенности|остальном")
            .withDependent("case", NodePattern.N.form("во?"))
            .message("Выражение «в $_» — не вводное, запятыми не выделяется"),
          NodePattern.N.inFormSequence(2, new String[]{"во?", ".*[ое]м", "случае"})
            .markAs("Case")
            .andOr(
              NodePattern.N.withHead("parataxis|obl", NodePattern.or(
                RussianTreePatterns.finiteVerb,
                NodePattern.N.pos("ADJ:Short.*|PT_Short.*"),
                NodePattern.N.withDependent("nsubj", NodePattern.N.after("Case")))),
              NodePattern.N.withNeighbor(-2, NodePattern.N.withHeadRelation("cc")))
            .withNeighbor(-2, NodePattern.N.markAs("Prep"))
            .withNeighbor(-1, NodePattern.N.markAs("Adj"))
            .message("Выражение «$Prep $Adj $_» — не вводное, запятыми не выделяется"),
          NodePattern.N.inFormSequence(0, new String[]{"во?", ".*ую", "очередь", ","})
            .withNeighbor(1, NodePattern.N.markAs("Adj"))
            .message("Выражение «$_ $Adj очередь» — не вводное, запятыми не выделяется"),
          NodePattern.N.inFormSequence(0, new String[]{"вместе", "с", "тем"})
            .message("Выражение «вместе с тем» — не вводное, запятыми не выделяется"),
          NodePattern.N.inFormSequence(1, new String[]{"в", "большинстве", "сво[её]м"})
            .message("Выражение «в большинстве своём» — не вводное, запятыми не выделяется"),
          NodePattern.N.inFormSequence(1, new String[]{"при", "этом"})
            .withHead("obl|parataxis", RussianTreePatterns.clause)
            .message("Выражение «при этом» — не вводное, запятыми не выделяется"),
          NodePattern.N.form("вроде").withHeadRelation("parataxis")
            .message("Слово «вроде» — не вводное, запятыми не выделяется"),
          NodePattern.N.form("прич[её]м|аналогично|буквально|сперва|сначала")
            .message("Слово «$_» — не вводное, запятыми не выделяется"),
          NodePattern.N.inFormSequence(0, new String[]{"тем", "не", "менее"})
            .message("Выражение «тем не менее» — не вводное, запятыми не выделяется"),
          NodePattern.N.form("также|вдобавок|вдруг|однажды")
            .withOnlyDependents(NodePattern.PUNCT)
            .message("Слово «$_» — не вводное, запятыми не выделяется"),
          NodePattern.N.withDependent("case", NodePattern.N.form("на"))
            .andOr(NodePattern.N.form("случай").withHeadRelation("parataxis"),
              NodePattern.N.form("момент"))
            .message("Выражение «на какой-либо $_» — не вводное, запятыми не выделяется"),
          NodePattern.N.form("однако").and(odnakoStart)
            .message("Слово «однако» в начале фразы обычно несёт смысл «но» и запятыми не выделяется"),
          NodePattern.N.inFormSequence(2, new String[]{"по", "-", "прежнему"})
            .message("Слово «по-прежнему» — не вводное, запятыми не выделяется"),
          NodePattern.N.inFormSequence(0, new String[]{"почему", "-", "то"})
            .message("Слово «почему-то» — не вводное, запятыми не выделяется"),
          NodePattern.N.inFormSequence(1, new String[]{"по", "совместительству"})
            .message("Выражение «по совместительству» — не вводное, запятыми не выделяется"),
          toJest.message("Союз «то есть» запятыми не выделяется"),
          NodePattern.N.inFormSequence(3, new String[]{"в", "то", "же", "время"})
            .message("Выражение «в то же время» — не вводное, запятыми не выделяется"),
          NodePattern.N.inFormSequence(1, new String[]{"с", "течением", "времени"})
            .message("Выражение «с течением времени» — не вводное, запятыми не выделяется"))
          .markAs("NeVvod")
          .andNot(NodePattern.N.beforeHead().withHead(RussianTreePatterns.clause.noHeadRelation("xcomp").afterHead()
            .andNot(NodePattern.N.directlyBefore(CommonPatterns.comma))
            .andNot(NodePattern.N.after(CommonPatterns.comma.after("NeVvod")))))
    );

    // The match is at index 0, so node.neighbor(2) is the last of the three tokens, and commas are
    // removed around the whole hyphenated word.
    NodePattern nonIntroExact = NodePattern.N.inFormSequence(0, new String[]{"вс[её]", "-", "таки"})
      .message("Слово «всё-таки» — не вводное, запятыми не выделяется")
      .and((node, match) -> removeCommas(match, node, node.neighbor(2)));

    // The subject stands before the marked comma and the verb after it. Wh-questions ending in "?"
    // and "мочь" with a preceding obl are excluded.
    NodePattern subjVerb = NodePattern.N.directlyBefore(NodePattern.N.inPhrase(NodePattern.N.pos("VB:(Real|Past|Fut).*").markAs("Verb")))
      .and(
        NodePattern.markedNodeMatches("Verb", NodePattern.N.after("Comma")
          .andNot(NodePattern.N.withDependent(".*", RussianTreePatterns.whWord.before("Comma"))
            .withDependent("punct", NodePattern.N.form(".*\\?.*"))
            .trace("поезда как, ходят?"))
          .andNot(NodePattern.N.lemma("мочь").withDependent("obl", NodePattern.N.beforeHead())
            .trace("может быть subjectless"))))
      .directlyAfter(NodePattern.N.inPhrase(NodePattern.N.before("Comma").withHead("nsubj.*", NodePattern.or(
        NodePattern.N.alreadyMarkedAs("Verb"),
        NodePattern.N.withDependent("cop|aux.*", NodePattern.N.alreadyMarkedAs("Verb"))
      )).withPhraseEnd(NodePattern.not(NodePattern.N.after("Comma")))
        .reportRangeTo("Comma", ReportingKind.Hover)
        // exactly one comma between the subject and the verb
        .and((node, match) -> node.nextUntil(match.getMarkedNode("Verb"))
          .filter(CommonPatterns.comma::matches).count() == 1 ? match : null)
        .noDependents("appos", CommonPatterns.phraseStartsWithComma)))
      .and(CommonPatterns.reportWithPrevWord)
      .message("Запятая между подлежащим и сказуемым не нужна");
    // Covers a comma between an object or det phrase matched by Case.V.posPattern and the PRDC
    // predicate that follows it. It is skipped when the object phrase has a punct directly before
    // a discourse word.
    NodePattern objPred = NodePattern.N.directlyBefore(NodePattern.N.inPhrase(NodePattern.N.pos("PRDC").markAs("Predicate").after("Comma")))
      .directlyAfter(NodePattern.N.includeIntoReport().inPhrase(Case.V.posPattern.before("Comma").withHead(
                "det|obj", NodePattern.N.alreadyMarkedAs("Predicate"))))
      .andNot(NodePattern.N.directlyAfter(NodePattern.N.inPhrase(NodePattern.N.withDependent("punct",
        NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("discourse"))))))
      .message("Лишняя запятая после дополнения?");
    // The infinitive's head must precede the comma and have no obl after it. The infinitive must
    // not come just before "ли/ль" and must not have an "или" conjunct.
    NodePattern xcomp = NodePattern.N.directlyBefore(RussianTreePatterns.infinitive.withHead("xcomp", NodePattern.N.before("Comma")
            .noDependents("obl", NodePattern.N.afterHead()))
          .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("л[иь]")))
          .noDependents("conj", NodePattern.N.withDependent("cc", NodePattern.N.form("или").beforeHead()))
          .includeIntoReport(ReportingKind.Hover))
      .and(CommonPatterns.reportWithPrevWord)
      .message("Запятая перед глаголом-дополнением не нужна?");
    // Targets the comma directly after an xcompLike phrase.
    NodePattern xcompVerbNsubj = NodePattern.N.directlyAfter(
        NodePattern.N.includeIntoReport().inPhrase(xcompLike.before("Comma")))
        .message("Лишняя запятая после глагола-дополнения?");
    NodePattern misparsedArg = NodePattern.N.directlyBefore(NodePattern.N.withHead("case", NodePattern.N.withHead("obl", NodePattern.N.before("Comma"))
            .includeIntoReport(ReportingKind.Hover)
            .and(obl -> {
              // The obl node matched withHead("obl", ...), so it always has a head here;
              // requireNonNull fails fast rather than passing null to RussianValences.
              Node verb = Objects.requireNonNull(obl.head());
              List<Valence> valences = RussianValences.get(verb);
              // With no known valences this rejects the comma. Otherwise every valence of the verb
              // must accept the obl phrase as an argument before the comma is called unneeded.
              return !valences.isEmpty() && valences.stream().allMatch(as -> as.recognizesArgument(obl));
            })))
        .and(CommonPatterns.reportWithPrevWord)
        .message("Запятая перед косвенным дополнением не нужна?");
    // Flags a comma between misparsedAdverbWh and its head, which stands directly before the
    // comma.
    NodePattern numRelcl = NodePattern.N.directlyBefore(NodePattern.N.inPhrase(
        misparsedAdverbWh.after("Comma").withHead(NodePattern.N.directlyBefore("Comma").includeIntoReport())))
        .message("Лишняя запятая?");

    // Commas directly before a non-introductory phrase are left to the nonIntroPhrase branch,
    // which removes the commas around the whole phrase, so the same comma is not reported twice.
    return NodePattern.or(
        unmandatedComma.includeIntoReport().markAs("Comma")
          .andOr(subjVerb, objPred, xcompVerbNsubj, xcomp, leadingOblCommas(), misparsedArg, numRelcl)
          .andNot(NodePattern.N.directlyBefore(NodePattern.N.inPhrase(nonIntroPhrase)))
          .correct(NodeCorrector.replace("")),
        emphasizedConjComma,
        nonIntroPhrase.and(removeSurroundingCommas),
        nonIntroExact);
  }
}
