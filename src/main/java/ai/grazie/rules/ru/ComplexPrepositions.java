package ai.grazie.rules.ru;

import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Prepositions made of a preposition and a noun: the temporal «в течение», «в продолжение» end in «е» and are written
 * apart, the causal «вследствие» together; with a noun of a time span they are prepositions, otherwise the noun
 * («в течении реки», «в продолжении книги»).
 */
@NullMarked
class ComplexPrepositions {
  static NodePattern pattern() {
    // A durable phrase right after the word is what makes the temporal reading: «в течение часа».
    NodePattern beforeTimeSpan = N.directlyBefore(N.inPhrase(SemanticRules.durable));
    // «в» is included in the report so the replacement can span both words, from neighbor -1
    // through the anchor.
    NodePattern afterV = N.directlyAfter(N.form("в").includeIntoReport());
    // The last alternative works the other way round. «в продолжение» before a noun in case R that
    // isn't durable becomes the noun «в продолжении».
    return or(
      N.form("втечени[еи]").correct(NodeCorrector.replace("в течение"))
        .message("Предлог «в течение» пишется раздельно и с «е» на конце"),
      N.form("вследствии").correct(NodeCorrector.replace("вследствие"))
        .message("Предлог «вследствие» пишется с «е» на конце"),
      N.form("течении").and(afterV).and(beforeTimeSpan)
        .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "в течение"))
        .message("Предлог «в течение» указывает на время и пишется с «е» на конце"),
      N.form("продолжении").and(afterV).and(beforeTimeSpan)
        .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "в продолжение"))
        .message("Предлог «в продолжение» указывает на время и пишется с «е» на конце"),
      N.form("продолжение").and(afterV).directlyBefore(N.pos("NN.*:R($|:.*)").andNot(SemanticRules.durable))
        .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "в продолжении"))
        .message("Предлог «в продолжение» указывает на время; здесь нужно существительное: «в продолжении»")
    );
  }
}
