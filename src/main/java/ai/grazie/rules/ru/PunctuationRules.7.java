package ai.grazie.rules.ru;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.common.FormattingIssues;
import ai.grazie.rules.common.PairedPunctuation;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.common.CommonPatterns.DASH_NODE;
import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.ascendingRange;
import static ai.grazie.rules.common.CommonPatterns.closestDepToHead;
import static ai.grazie.rules.common.CommonPatterns.closingParen;
import static ai.grazie.rules.common.CommonPatterns.colon;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.includeSurroundingWhitespace;
import static ai.grazie.rules.common.CommonPatterns.latinOrNumber;
import static ai.grazie.rules.common.CommonPatterns.openingParen;
import static ai.grazie.rules.common.CommonPatterns.replaceWithWhitespace;
import static ai.grazie.rules.common.CommonPatterns.reportWithNext;
import static ai.grazie.rules.common.CommonPatterns.reportWithPrevWord;
import static ai.grazie.rules.common.CommonPatterns.romanNumeral;
import static ai.grazie.rules.common.CommonPatterns.separatesHeadDependent;
import static ai.grazie.rules.common.CommonPatterns.severalDependents;
import static ai.grazie.rules.common.DateChecker.year;
import static ai.grazie.rules.common.FormattingIssues.capitalizedDotCapitalized;
import static ai.grazie.rules.common.FormattingIssues.doublePunctuation;
import static ai.grazie.rules.common.FormattingIssues.endWhitespace;
import static ai.grazie.rules.common.FormattingIssues.excessiveEllipsis;
import static ai.grazie.rules.common.FormattingIssues.joinAdjacentFixes;
import static ai.grazie.rules.common.FormattingIssues.joinedNumberWord;
import static ai.grazie.rules.common.FormattingIssues.leadingHyphen;
import static ai.grazie.rules.common.FormattingIssues.multiWhiteSpace;
import static ai.grazie.rules.common.FormattingIssues.noSpaceWithBrackets;
import static ai.grazie.rules.common.FormattingIssues.openingQuoteSpaceMismatch;
import static ai.grazie.rules.common.FormattingIssues.properlySpacedColon;
import static ai.grazie.rules.common.FormattingIssues.punctWhitespace;
import static ai.grazie.rules.common.FormattingIssues.quoteWhitespace;
import static ai.grazie.rules.common.FormattingIssues.sentenceStartingPunctuation;
import static ai.grazie.rules.common.FormattingIssues.singleHyphenWhitespace;
import static ai.grazie.rules.common.FormattingIssues.strangeQuotes;
import static ai.grazie.rules.common.FormattingIssues.trailingComma;
import static ai.grazie.rules.common.FormattingIssues.unpairedParentheses;
import static ai.grazie.rules.common.FormattingIssues.wordInternalPunctuation;
import static ai.grazie.rules.common.FormattingIssues.wordSplittingHyphen;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.not;

class PunctuationRules {
  /**
   * Matches forms that start with a digit, such as "5" or "10кг". It rejects forms containing '=',
   * 'x' or '×', such as "3x4", and one literal form.
   */
  private static final NodePattern numberOrCount = N.form("\\d+.*").andNot(N.form("(.*[=x×].*|1С)"));
  /**
   * A word of one to three letters, such as "кг", taken as a unit that may stand between a number
   * and the dash after it.
   */
  private static final NodePattern uomLike = N.form("\\p{L}{1,3}");

  /**
   * Alternatives for choosing between a dash and a hyphen and for spacing them. Each branch
   * carries its own message and corrector.
   */
  private static NodePattern hyphenVsDash() {
    return NodePattern.or(
      DASH_NODE
        .noSpaceAround()
        .directlyAfter(RussianTreePatterns.openingQuotations)
        .directlyBefore(not(PUNCT))
        .correct(NodeCorrector.replace("-"))
        .message("Перед частями слов ставится дефис"),

      (NodePattern.or(DASH_NODE, HYPHEN_NODE)
        .andNot(N.noSpaceAround())
        .andOr(
          N.directlyBefore(romanNumeral.noPos("PREP")).directlyAfter(romanNumeral.noPos("PREP")),
          N.directlyBefore(year).directlyAfter(year),
          separatesRange.and(DASH_NODE)
            .andOr(N.spaceBefore(), N.spaceAfter())
            .and(N.directlyAfter(ascendingRange)))
        .and(toDashInRange)),

      (DASH_NODE
        .andNot(N.spaceAround())
        .andNot(compHyphen)
        .andNot(N.directlyBefore(numberOrCount).and(afterSkipping(uomLike, numberOrCount)))
        .andNot(N.directlyAfter(RussianTreePatterns.openingQuotations).directlyBefore(RussianTreePatterns.closingQuotations))
        .and(toSpacedDash("AddDashSpaces"))
        .message("Вокруг тире должны быть пробелы")),

      (NodePattern.or(DASH_NODE, HYPHEN_NODE.andOr(N.spaceAfter(), N.spaceBefore()))
        .directlyBefore(comma.directlyBefore(N.markAs("Next")))
        .directlyAfter(N.markAs("Prev"))
        .and(reportWithPrevWord)
        .and((dash, match) -> {
          // The comma sits between the dash and the word marked "Next".
          Node next = match.getMarkedNode("Next");
          // The rewrite spans from the end of the word before the dash to the start of the next
          // word, so the dash, the comma and the whitespace are all replaced. For example, "слово
          // —, дальше" becomes "слово, — дальше".
          int prevEnd = match.getMarkedNode("Prev").endOffset();
          int nextStart = next.startOffset();
          // The report covers the comma through the next word. The batch id lets these fixes be
          // applied together.
          return match.withReportedNodes(dash.nextNode(), next).withCorrector(NodeCorrector.rawReplace(prevEnd, nextStart, ", — ").batchCapable("CommaBeforeDash"));
        })
        .message("Ставьте запятую перед тире")),

      (NodePattern.or(DASH_NODE, HYPHEN_NODE.andOr(N.spaceAfter(), N.spaceBefore()))
        .and(compHyphen)
        .and((node, match) -> match.withCorrector(replaceWithWhitespace(node, "-")))
        .includeIntoReport()
        .directlyAfter(N.includeIntoReport()).directlyBefore(N.includeIntoReport())
        .andOr(
          DASH_NODE.message("Используйте дефис в сложных словах"),
          HYPHEN_NODE.message("Дефис в сложных словах должен быть без пробелов"))
      ).andOr(
        N.spaceAround().and((node, match) -> match.withReportedRange(includeSurroundingWhitespace(node), node.tree())),
        N.includeIntoReport().directlyBefore(N.includeIntoReport()).directlyAfter(N.includeIntoReport()))
      );
  }

  /**
   * Turns a badly spaced dash into " — ". It is skipped when the dash sits between two numbers,
   * text numerals or Roman numerals, since that reads as a range. batchId groups the fixes for
   * batch application.
   */
  private static NodePattern toSpacedDash(String batchId) {
    NodePattern textNumber = N.pos("Num.*");
    return (N.markAs("Hyphen")
      .andOr(
        separatesHeadDependent(not(N.directlyAfter("Hyphen").withHead("appos", N.withHeadRelation("nmod")))),
        N.directlyAfter(not(N.withHeadRelation("compound"))))
      .andNot(N.directlyBefore(NodePattern.or(numberOrCount, textNumber, romanNumeral.noPos("PREP"))).directlyAfter(NodePattern.or(numberOrCount, textNumber, romanNumeral.noPos("PREP"))))
      .and(reportWithPrevWord)
      .and(reportWithNext)
      .and((dash, match) -> {
        Node next = dash.nextNode();
        // A comma, semicolon or colon right after the dash is moved in front of it, so "А—, Б"
        // yields "А, — Б".
        boolean moveNextPunct = next != null && next.hasForm("[,;:]");
        // After a colon matched by properlySpacedColon, a line break is used before the dash
        // instead of a space.
        String spaceBefore = properlySpacedColon.matches(dash.prevNode()) ? "\n" : " ";
        NodeCorrector corrector = replaceWithWhitespace(dash, (moveNextPunct ? next.form() : "") + spaceBefore + "— ");
        if (moveNextPunct) {
          // The moved punctuation has to be removed from its old place, or it would appear twice.
          corrector = corrector.join(replaceWithWhitespace(next, ""));
        }
        return match
          .withCorrector(corrector.batchCapable(batchId))
          .enableAutoFix();
      })
    );
  }

  /**
   * The shared formatting checks with Russian messages. Several checks exclude contexts where the
   * text is legitimate, such as colons and commas next to Latin words or numbers.
   */
  private static NodePattern formattingIssues() {
    // An unspaced hyphen with at most four characters before it and at most three after, such as
    // in short abbreviations. These are not reported as word-splitting hyphens.
    NodePattern hyphenAbbreviation = N.noSpaceAround().directlyBefore(N.form(".{1,3}")).directlyAfter(N.form(".{1,4}"));
    // Passed to singleHyphenWhitespace as one of its contexts. It matches a hyphen before an
    // apposition that has a conjunct, or after "по" used as a case marker, after "в"/"во", or
    // after a node without a part of speech.
    NodePattern hyphenPattern = NodePattern.or(
      N.directlyBefore(N.withHeadRelation("appos").withDependent("conj")),
      N.directlyAfter(NodePattern.or(
        N.form("по").withHeadRelation("case"),
        N.form("во?"),
        N.noPos()
      ))
    );
    return NodePattern.or(
      unpairedParentheses.message("Вы имели в виду закрывающуюся скобку?"),
      doublePunctuation.message("Лишний знак препинания?")
        .andNot(strangeQuotes)
        .andNot(N.directlyBefore(N.directlyBefore(strangeQuotes))),
      strangeQuotes.message("Вы имели в виду кавычки?"),
      punctWhitespace(m -> "Исправить пробелы?")
        .andNot(colon.directlyAfter(latinOrNumber))
        .andNot(colon.directlyBefore(latinOrNumber))
        .andNot(comma.directlyAfter(latinOrNumber).directlyBefore(latinOrNumber))
        .andNot(colon.noSpaceAround().directlyAfter(N.form("\\p{L}{3,}").andNot(N.onlyPos("VB.*"))).directlyBefore(N.formCaseSensitive("[вртм]?([ыиое]?й|[аь]?я|[оьы]?е|ь?и|([ое]?г)?о|([ыоеи]?м)?у|[ьу]?ю|[ыи]?х|(ыи)?ми?)|((ни)?[кц])?([аиыеу]|ой|ей|ами?|ах)|о?к|и?ц")))
        .andNot(N.directlyBefore(strangeQuotes)),
      endWhitespace(m -> {
        // A period is named in words, and any other mark is quoted as-is, for example "Лишний
        // пробел перед ','".
        String form = m.anchor().form();
        return "Лишний пробел перед " + (form.equals(".") ? "точкой" : "'" + form + "'");
      }),
      quoteWhitespace("Отсутствует пробел?", "Лишний пробел?"),
      RussianTreePatterns.quotes.asymmetricalRule().message("Непарные кавычки?"),
      openingQuoteSpaceMismatch("Неверно использованы кавычки?", NodePattern.or()),
      joinAdjacentFixes(
        NodePattern.or(openingParen, RussianTreePatterns.definitelyOpeningQuotations).and(
          PairedPunctuation.Opening.checkSpace("Отсутствует пробел", "Лишний пробел")
        ),
        NodePattern.or(closingParen, RussianTreePatterns.definitelyClosingQuotations)
          .andNot(N.noSpaceAfter().inFormSequence(0, "’", "\\d+"))
          .and(PairedPunctuation.Closing.checkSpace("Отсутствует пробел", "Лишний пробел"))
      ),
      multiWhiteSpace("Повтор пробела"),
      trailingComma(
        RussianTreePatterns.clause.noLemma("здравствовать|приветствовать|желать|поздравлять|ждать|благодарить|быть|ожидать"),
        "Незаконченное предложение?"),
      wordSplittingHyphen("Лишний дефис?")
        .andNot(hyphenAbbreviation)
        .andNot(N.inFormSequence(1, "бронхо", "-")),
      singleHyphenWhitespace("Лишний пробел?", "Отсутствует пробел?", NodePattern.or(),
        N.directlyAfter(severalDependents("appos").withDependent("appos", NodePattern.or(
          N.withDependent("punct", not(HYPHEN_LIKE_NODE)),
          N.withPrevSibling(PUNCT.andNot(HYPHEN_LIKE_NODE))
        ).andNot(closestDepToHead))),
        hyphenPattern,
        NodePattern.or())
        .directlyBefore(not(N.pos("CONJ")).noForm("до|к|по")),
      sentenceStartingPunctuation("Лишний знак препинания в начале предложения?")
        .andNot(N.directlyBefore(strangeQuotes)),
      wordInternalPunctuation("Отсутствует пробел?", "").andNot(capitalizedDotCapitalized),
      joinedNumberWord("Отсутствует пробел?", "NN:(Name|Fam).*", word -> word.form().length() >= 4 || word.form().length() >= 2 && word.hasPos("CONJ|PREP*")),
      leadingHyphen("Лишний дефис?").andNot(compHyphen).andNot(N.directlyBefore(N.form("ая"))),
      noSpaceWithBrackets("Отсутствует пробел?"),
      excessiveEllipsis("Слишком длинное многоточие")
    );
  }
}
