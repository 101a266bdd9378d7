package ai.grazie.rules.ru;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FormattingIssues;
import ai.grazie.rules.common.PairedPunctuation;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import java.util.Objects;

import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.latin;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.FormattingIssues.missingSentenceDotAfterQuotedAbbreviation;
import static ai.grazie.rules.common.FormattingIssues.movePunctAfterQuote;
import static ai.grazie.rules.common.FormattingIssues.punctBeforeQuote;
import static ai.grazie.rules.common.FormattingIssues.punctQuoteSentenceEnd;
import static ai.grazie.rules.ru.RussianTreePatterns.anyQuotation;
import static ai.grazie.rules.ru.RussianTreePatterns.clause;
import static ai.grazie.rules.ru.RussianTreePatterns.commaOrStronger;
import static ai.grazie.rules.ru.RussianTreePatterns.dashes;
import static ai.grazie.rules.ru.RussianTreePatterns.foreignWord;
import static ai.grazie.rules.ru.RussianTreePatterns.tokenizerOvermerges;
import static ai.grazie.rules.ru.RussianTreePatterns.whPhrase;
import static ai.grazie.rules.ru.RussianTreePatterns.whWord;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

@SuppressWarnings("unused")
class PunctuationRules {
  /**
   * A token followed by a space and a capitalized token is a boundary only if it also ends in a
   * dot, is an arrow, or is a closing parenthesis right after ".", "!" or "?" with no space.
   */
  static final NodePattern sentenceBoundary = N.spaceAfter().directlyBefore(CommonPatterns.capitalized)
    .andOr(CommonPatterns.closingParen.directlyAfter(N.form("[.!?]").noSpaceAfter()),
           CommonPatterns.arrow,
           N.form(".*\\."));

  private static Rule.PatternRule quotePunctuation() {
    String plainMsg = "Знаки препинания ставятся после кавычек";
    String abbrDotMsg = "После закрывающих кавычек ставится точка, если перед ними она употреблена как часть сокращения";
    return new Rule.PatternRule("Punctuation.QUOTE_PUNCTUATION",
                                "Кавычки и другие знаки препинания",
                                "Точка, запятая, точка с запятой, двоеточие и тире ставятся только после закрывающих кавычек.\n" +
                                "<p>\n" +
                                "Если вопросительный/восклицательный знак и многоточие относятся к словам, заключенным в кавычки, то они ставятся перед закрывающими кавычками.\n" +
                                "Если же вопросительный/восклицательный знак и многоточие относятся ко всему предложению вместе со словами, заключенными в кавычки, то названные знаки ставятся после закрывающих кавычек.\n" +
                                "<p>\n" +
                                "Если перед закрывающими кавычками стоит вопросительный/восклицательный знак, то после кавычек он не повторяется.\n" +
                                "Неодинаковые же знаки, если они требуются по условиям контекста, ставятся и после закрывающих кавычек\n" +
                                "<p>\n" +
                                "Точка повторяется после закрывающих кавычек, если перед ними она употреблена в качестве знака, обозначающего сокращение слова.\n",
                                "http://old-rozental.ru/punctuatio.php?sid=178",
                                () -> {
      NodePattern moveOutside = NodePattern.or(N.form("[.,;:]"), dashes);
      return NodePattern.or(
        punctQuoteSentenceEnd.andOr(
          moveOutside.withNeighbor(2, N.form("[?!]").message("Лишний знак препинания перед «$_» внутри кавычек"))
                     .correct(NodeCorrector.replace("")),
          N.form("[?!]").withNeighbor(2, N.sameWordAs(-2).correct(NodeCorrector.replace(""))).message("Знак «$_» не должен повторяться")
        ),
        punctBeforeQuote.and(CommonPatterns.dot).withNeighbor(2, NodePattern.PUNCT).correct(NodeCorrector.replace("")).message("Лишняя точка в кавычках?"),
        missingSentenceDotAfterQuotedAbbreviation.message(abbrDotMsg),
        movePunctAfterQuote().and(moveOutside).andNot(N.directlyAfter(latin)).message(plainMsg)
      );
    }, new Example("Я сказал «<b>прекрасно.»</b>", "Я сказал «<b>прекрасно».</b>"),
      new Example(" Это случилось «в 80 г. н. <b>э.»</b>", " Это случилось «в 80 г. н. <b>э.».</b>"));
  }

  /**
   * Tokens skipped when searching for the token before the second clause.
   */
  private static final NodePattern allowedBeforeConj = N.form("опа");
  private static final NodePattern andOr = N.form("и|или");
  private static final NodePattern withKakMark = N.withDependent("case|mark|cc", N.form("как").beforeHead().markAs("Kak"));

  /**
   * Check that there's no excessive comma between coordinated phrases
   */
  private static NodePattern excessiveConjunctionComma() {
    return nestedCoordinatedPhrase
      .withPhraseStart(unmandatedComma.directlyBefore(N.includeIntoReport()).correct(NodeCorrector.replace(""))
                                      .andNot(N.directlyAfter(N.withHead(withKakMark.withDependent("punct", CommonPatterns.comma.beforeHead())))).and(CommonPatterns.reportWithPrevWord))
      .andOr(
        clause.withHead(clause).message("Лишняя запятая между однородными подчинёнными предложениями?"),
        N.message("Лишняя запятая между однородными выражениями?")
      );
  }

  /**
   * Check that there's no comma missing between two clauses
   */
  private static NodePattern missingCoordinationComma() {
    // Any of these before the second clause already separates it, so no comma is suggested.
    NodePattern commaLike = NodePattern.or(commaOrStronger, dashes, PairedPunctuation.smileyParen);
    NodePattern invertedSubordination = N.withHead(N.withDependent("advmod", firstChildPhrase.and(whWord)));
    // A noun without aux or cop whose previous sibling is an argument after the head; its nsubj
    // link alone does not make a separate clause.
    NodePattern misparsedArgumentConj = N.onlyPos("P?NN.*")
                                         .noDependents("aux.*|cop")
                                         .withPrevSibling(N.withHeadRelation("i?obj|obl.*|nsubj.*").afterHead());
    // Both clauses are introduced by the same mark word; no comma is required between them.
    NodePattern sameMarkCoordination = N.withDependent("mark", N.markAs("ClauseMark"))
                                        .withHead(possiblySkipDown("conj", N.withDependent("mark", N.sameWordAs("ClauseMark"))));
    NodePattern verbCoordinationBeforeSubj = markedNodeMatches("Subj2", N.afterHead())
      .withDependent("cc", andOr)
      .withPrevSibling(N.afterHead().pos("VB.*").withHeadRelation("conj")
                        .noDependents("nsubj.*|csubj.*").noDependents(N.afterHead()));
    NodePattern clause2 = clause.afterHead()
      .and(or(N.withDependent("nsubj.*", N.markAs("Subj2")).andNot(misparsedArgumentConj),
              N.pos("PRDC"),
              N.noDependents("cc"),
              N.withDependent("obl", N.withDependent("case", N.form("у"))).lemma("получиться|случиться"),
              N.withDependent("iobj", Case.D.posPattern).lemma("сделаться")))
      .andOr(
        not(N.withHeadRelation("advcl")),
        N.withDependent("mark", firstChildPhrase),
        invertedSubordination)
      .andNot(sameMarkCoordination)
      .andNot(verbCoordinationBeforeSubj)
      // only when the quotes between the head and the second clause are balanced
      .and((c2, m) -> Objects.requireNonNull(c2.head()).nextUntil(c2).filter(anyQuotation::matches).count() % 2 == 0 ? m : null);
    NodePattern sharedCopulaHead =
      N.noPos("VB.*")
        .withDependent("nsubj.*", N.afterHead())
        .andOr(
          markedNodeMatches("Clause2", N.noDependents("nsubj.*", Case.Nom.posPattern)),
          N.pos("ADV")
        );
    NodePattern question = whPhrase;
    // A root question ending in "?" whose Clause2 is also a wh-phrase with its own cc counts as
    // one coordinated question.
    NodePattern questionCoordination = ROOT.withDependent("punct", N.form(".*\\?.*"))
      .and(question)
      .and(markedNodeMatches("Clause2", question.withDependent("cc")));
    NodePattern rootClause = ROOT
      .noDependents("conj", latin)
      .withDependent("nsubj.*", N.markAs("Subj"))
      .andOr(
        N.noDependents("obj.*|obl|advcl|advmod|parataxis", N.before("Subj"))
         .noDependents("cc", N.withDependent(".*").before("Subj"))
         .andNot(sharedCopulaHead),
        N.noDependents("conj", N.withDependent("cc", andOr))
      ).andNot(questionCoordination);
    NodePattern clause1 = or(rootClause, N.withHead("conj", rootClause).noDependents("nsubj.*|csubj.*"));
    // The "Clause2" mark set here is read by sharedCopulaHead and questionCoordination through
    // markedNodeMatches, so they only work on a node matched through this pattern.
    return clause2.markAs("Clause2")
      .andNot(
        N.withPhraseEnd(N.directlyBefore(N.form("\\?")))
         .withPhraseStart(andOr)
         .noDependents("ccomp")
      )
      .withHead("conj|ccomp|advcl|parataxis", clause1.noMatchUntil("Clause2", tokenizerOvermerges))
      .withPhraseStart(
        not(PUNCT).includeIntoReport()
                  .noForm("либо")
                  .directlyAfter(
                    not(sentenceBoundary).andNot(PUNCT).andNot(foreignWord).noHeadRelation("dep").andNot(
                      N.pos("ADV").withHeadRelation("conj").withOnlyDependents(N.withHeadRelation("punct|cc")).withDependent("punct", CommonPatterns.comma.beforeHead())
                    ).includeIntoReport())
                  .and((node, match) -> {
                    // Walks back from the clause's first token, skipping tokens that match
                    // allowedBeforeConj, so the comma is checked and inserted before them rather
                    // than directly before the clause.
                    Node prev = node.back().skip(1).findFirst(n -> !allowedBeforeConj.matches(n)).orElse(null);
                    if (prev != null) {
                      if (!commaLike.matches(prev)) {
                        if (CommonPatterns.capitalizedMiddle.matches(node)) {
                          // A capitalized word in mid-sentence suggests a new sentence, so a dot
                          // is proposed instead of a comma, unless the previous token is a smiley
                          // parenthesis or the word has no POS readings.
                          return PairedPunctuation.smileyParen.matches(prev) || node.posReadings().isEmpty() ? null :
                                 suggestDot(match, prev);
                        }
                        return match.withCorrector(NodeCorrector.insertAfter(prev, ","))
                          .withMessage("Пропущена запятая между частями сложного предложения?");
                      }
                    }
                    // No previous token, or one already comma-like: nothing to report.
                    return null;
                  })
      )
      // skip clauses with their own copula but no subject
      .andNot(N.withDependent("cop").noDependents("nsubj.*|csubj.*|cc").trace("own cop without subj"));
  }

}
