package ai.grazie.rules.ru;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.List;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/** The particles «не» (negation) and «ни» (intensifying a negation, or concession: «как бы ни»). */
@NullMarked
class Negation {
  /** Words that negate a clause, or make «ни» a part of a series or of a concession. */
  private static final NodePattern negativeContext = N.form("не|нет|нельзя|ни|без|никак|нигде|никуда|никогда|ниоткуда|ничуть|нисколько|никто|никого|никому|никем|ничто|ничего|ничему|ничем|никак.*|ничь.*");
  /** Words of concession before «ни»: «как ни старался», «что бы ни случилось». */
  private static final NodePattern concessive = or(RussianTreePatterns.whWord, N.form("как|бы|б"));
  /** A subordinate clause with «бы»: «как бы он ни старался». */
  private static final NodePattern concessiveClause = N.withHeadRelation("advcl").withDependent(".*", N.form("бы|б"));
  /** Words that reinforce a separate «не»: «вовсе не большой», «ничуть не удобно». */
  private static final NodePattern intensifier = N.form("вовсе|отнюдь|далеко|ничуть|нисколько|совсем|совершенно|никак|ни");

  static NodePattern neNi() {
    // The second alternative fires only when the «бы» clause opens with a question word,
    // punctuation skipped. It leaves «не» after verbs of fear, as in «боюсь, как бы он не
    // опоздал».
    return or(
      // «Любим мы его ни за это» → «не»
      N.form("ни").noDependents().andNot(N.directlyAfter(concessive))
        .andNot(N.directlyBeforeHead().withHead(concessiveClause))
        .and(Negation::notInNegativeContext)
        .correct(NodeCorrector.replace("не"))
        .message("Для отрицания используется частица «не»"),
      // «Как бы он не старался, …» → «ни»
      N.form("не").directlyBeforeHead().withHead(concessiveClause
        .withPhraseStart(CommonPatterns.skipForward(NodePattern.PUNCT, N.form("как|кто|что|где|куда|когда|сколько|какой|какая|какое|какие|чей")))
        .withHead(N.noLemma("бояться|опасаться|беспокоиться|волноваться")))
        .correct(NodeCorrector.replace("ни"))
        .message("В придаточном с уступительным значением пишется «ни»: «как бы ни»")
    );
  }

  /** «не» written apart from an adverb or adjective that exists as one word with it and isn't contrasted: «не удобно» → «неудобно». */
  static NodePattern neSeparation() {
    // Left apart are predicatives like «нужно» and «можно», a contrast «не удобно, а …», an
    // intensifier before «не», conjoined heads, and merged forms the tagger doesn't know as an
    // adverb or adjective. The particle's case is kept: «Не удобно» → «Неудобно».
    return N.form("не").spaceAfter().withHeadRelation("advmod").directlyBeforeHead()
      .withHead(N.pos("ADV|ADJ:Short:Neut|ADJ:Posit.*").noPos("VB.*|PT.*|PNN.*|ADJ:Comp.*|NumC?.*").noDependents("conj")
        .noForm("нужн.*|надо|можно|должн.*|видно|слышно")
        .andNot(N.directlyBefore(N.form(",").directlyBefore(RussianTreePatterns.aNo)))
        .and(word -> word.tree().treeSupport().tagToken("не" + word.lowForm()).hasPos("ADV|ADJ.*"))
        .includeIntoReport())
      .andNot(N.directlyAfter(intensifier))
      .and(Negation::notInNegativeContext)
      .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), m -> List.of(m.anchor().form() + m.anchor().nextNode().form())))
      .message("Если нет противопоставления, «не» с наречиями и прилагательными пишется слитно");
  }

  /** No other negation or «ни» in the phrase of the nearest clause around the particle. */
  private static boolean notInNegativeContext(Node particle) {
    // skip(1) steps past the particle itself. With no enclosing clause the result is false and
    // nothing is reported. The scan runs through the clause phrase's last token.
    Node clause = particle.hierarchy().skip(1).findFirst(RussianTreePatterns.clause::matches).orElse(null);
    return clause != null && clause.phraseStart().nextUntil(clause.phraseEnd()).append(clause.phraseEnd())
      .noneMatch(n -> n != particle && negativeContext.matches(n));
  }
}
