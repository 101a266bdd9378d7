package ai.grazie.rules.ru;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.List;
import java.util.function.Function;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * The spelling of particles with the words they attach to: «-то», «-либо», «-нибудь», «кое-» and «-таки» take a hyphen
 * («кто-нибудь», «кое-где», «всё-таки»), while «бы», «ли», «же» are written apart («что ли», «как будто»).
 */
@NullMarked
class ParticleSeparation {
  private static final String pronoun =
    "кто|кого|кому|кем|ком|что|чего|чему|чем|чём|как(ой|ая|ое|ие|ого|ому|им|ом|ую|их|ими)?|где|куда|откуда|когда|" +
    "почему|зачем|отчего|сколько|чей|чья|чьё|чье|чьи|чь(его|ему|им|ей|ю|их|ими)";

  /** The pronoun or adverb part of an indefinite pronoun: «кто» of «кто-то», «где» of «кое-где». */
  static final NodePattern interrogativePronoun = N.form(pronoun);

  private static final String HYPHEN_MSG = "Частицы «-то», «-либо», «-нибудь», «кое-» и «-таки» пишутся через дефис";
  private static final String APART_MSG = "Частицы «бы», «ли», «же» пишутся раздельно";

  static NodePattern pattern() {
    // Joins the anchor and the next token with a hyphen: «кто» and «нибудь» give «кто-нибудь».
    Function<NodeMatch, List<String>> hyphenate = m -> List.of(m.anchor().form() + "-" + m.anchor().nextNode().form());
    // Requiring a space after the anchor keeps hyphenated or fused spellings out of these
    // branches.
    NodePattern separated = N.spaceAfter().includeIntoReport()
      .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), hyphenate)).message(HYPHEN_MSG);
    // Fused forms are handled only when the tagger knows no reading, so a real word that fits the
    // regex is left alone. «ктонибудь» becomes «кто-нибудь» and «коегде» becomes «кое-где». For
    // «бы», «ли», «же» and «будто», a hyphen inside one token becomes a space. A separate hyphen
    // token is replaced, from two tokens back through the particle, by the word, a space and the
    // particle.
    return or(
      // «кто нибудь»; «то» only as a particle of the pronoun, not as a word of its own («что то решение»)
      interrogativePronoun.and(separated).directlyBefore(or(N.form("либо|нибудь"),
        N.form("то").noHeadRelation("nsubj.*|i?obj|obl.*|nmod|det|amod|root|conj").noDependents()).includeIntoReport()),
      N.form("кое").and(separated).directlyBefore(interrogativePronoun.includeIntoReport()),
      N.form("вс[её]").and(separated).directlyBefore(N.form("таки").includeIntoReport()),
      // «ктонибудь», «коегде», «всётаки»
      N.form("(" + pronoun + ")(то|либо|нибудь)").noPos().correct(NodeCorrector.regexReplace("(то|либо|нибудь)$", "-$1")).message(HYPHEN_MSG),
      N.form("кое(" + pronoun + ")|вс[её]таки").noPos().correct(NodeCorrector.regexReplace("^(кое|вс[её])", "$1-")).message(HYPHEN_MSG),
      // «что-ли», «как-будто»
      N.form(".+-(бы|б|ли|ль|же|ж|будто)").noPos().correct(NodeCorrector.regexReplace("-", " ")).message(APART_MSG),
      N.form("бы|б|ли|ль|же|ж|будто").directlyAfter(CommonPatterns.noSpaceHyphen.directlyAfter(N.letterWord().includeIntoReport()).includeIntoReport())
        .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.anchor(),
                                            m -> List.of(m.anchor().neighbor(-2).form() + " " + m.anchor().form())))
        .message(APART_MSG)
    );
  }
}
