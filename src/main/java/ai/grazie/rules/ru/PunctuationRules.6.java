package ai.grazie.rules.ru;
import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import java.util.Arrays;

class PunctuationRules {
  // после «хотя бы» и во фразеологических деепричастных оборотах запятые не нужны
  private static final NodePattern noCommaDptPhrase = NodePattern.or(
    NodePattern.N.inFormSequence(0, "хотя", "бы"),
    PunctuationRules.fixedDptPhrase);
  private static final NodePattern ptPhraseNeedingNoCommas = NodePattern.or(
    NodePattern.N.beforeHead().withHeadRelation("amod|acl").withPrevSibling(NodePattern.N.withHeadRelation("det")),
    PunctuationRules.misparsedDetPtNoun);
  private static final NodePattern andOr = NodePattern.N.form("и|или");
  private static final NodePattern emphasizingConj = NodePattern.or(
    NodePattern.N.form("и").withHeadRelation("advmod"),
    NodePattern.N.form("ни").withHeadRelation("cc"));

  static final NodePattern removeSurroundingCommas = NodePattern.custom((node, match) -> removeCommas(match,
    surroundingPhraseStart(node), node.phraseEnd()));

  private static NodePattern participleComma() {
    // существительное после союза, оторванное от однородного существительного, к которому относится оборот
    NodePattern possiblyTornNpConj = NodePattern.N
      .directlyBefore(andOr.withHead("cc", NodePattern.N.withHeadRelation("conj").pos("NN.*")
                                            .withPrevSibling(NodePattern.N.alreadyMarkedAs("PtClause"))
                                            .markAs("NP")))
      .inPhrase(NodePattern.N.after("PtClause").pos("NN.*")
                  .and((node, match) -> haveSameCase(node, match.getMarkedNode("NP")) ? match : null));
    // Any of these at the phrase end of a node marked "PtClause" cancels every alternative below.
    NodePattern misparsedEnd = NodePattern.or(
      RussianTreePatterns.foreignWord.directlyBefore(NodePattern.not(NodePattern.PUNCT)),
      NodePattern.N.directlyBefore(
        NodePattern.or(
          NodePattern.N.withHead("case", NodePattern.or(
            NodePattern.ROOT, NodePattern.N.withHead("nmod|obl", NodePattern.not(NodePattern.N.after("PtClause"))))),
          NodePattern.N.form("соответственно"))),
      possiblyTornNpConj);
    // possiblySkipDown also lets the argument check pass on a node reached through a "conj" link.
    NodePattern withArgs = CommonPatterns.possiblySkipDown("conj", NodePattern.or(
      NodePattern.N.withDependent("i?obj|obl.*|xcomp|ccomp|parataxis"),
      NodePattern.N.withDependent("advmod", NodePattern.not(RussianValences.auxAdverb))));
    // Matched against lemmas; н[еи] covers both the не- and ни- forms.
    String noCommaPronouns = "весь|всякий|другой|иной|каждый|любой|н[еи]где|н[еи]когда|н[еи]который|н[еи]кто|н[еи]куда|н[еи]откуда|н[еи]сколько|н[еи]что|незачем|некий|некого|нечего|никак|никакой|ничей|оный|сам(ый)?|сей|столько|тако[йв]|э(та)?кий|э?тот|многий";
    // Four variants so the hyphenated pronoun matches whichever of its parts the acl head lands
    // on.
    NodePattern hyphenatedIndPronoun = NodePattern.or(
      RussianTreePatterns.toLiboNibud.directlyAfter(CommonPatterns.HYPHEN_NODE.directlyAfter(ParticleSeparation.interrogativePronoun)),
      NodePattern.N.form("кое").directlyBefore(CommonPatterns.HYPHEN_NODE.directlyBefore(ParticleSeparation.interrogativePronoun)),
      ParticleSeparation.interrogativePronoun.directlyBefore(CommonPatterns.HYPHEN_NODE.directlyBefore(RussianTreePatterns.toLiboNibud)),
      ParticleSeparation.interrogativePronoun.directlyAfter(CommonPatterns.HYPHEN_NODE.directlyAfter(NodePattern.N.form("кое"))));
    // Three alternatives: an adverbial participle needing commas, a fixed adverbial phrase whose
    // commas are removed, and a participle phrase that needs commas or, before a noun after a
    // determiner, none.
    return NodePattern.or(
      NodePattern.N.pos("DPT:.*")
        .withHead("advcl|parataxis", NodePattern.N)
        .and(withArgs)
        .andNot(NodePattern.N.withPhraseEnd(RussianTreePatterns.dashes))
        .andNot(noCommaDptPhrase)
        .noForm("исходя|мелея|какая")
        // "начиная с"
        .andNot(NodePattern.N.inFormSequence(0, "начиная", "с"))
        .andNot(NodePattern.N.withPhraseStart(emphasizingConj))
        .and((dpt, match) -> {
          // When findRelWh finds anything for this participle, no comma is suggested.
          if (AgreementSet.findRelWh(dpt) != null) {
            return null;
          }
          Node start = surroundingPhraseStart(dpt);
          return surroundWithCommas(match, start, dpt.phraseEnd(), false,
                                    "Пропущена запятая перед деепричастным оборотом?",
                                    "Пропущена запятая после деепричастного оборота?",
                                    "Пропущены запятые при деепричастном обороте?");
        }),
      fixedDptPhrase.and(removeSurroundingCommas).message("Запятые вокруг фразеологического деепричастного оборота не нужны"),
      NodePattern.N.pos("PT:.*").noPos("ADJ:.*:R|NN.*")
        .and(withArgs)
        .noDependents("case|mark|cop|aux.*")
        .noDependents("punct", CommonPatterns.comma.withPrevSibling(NodePattern.N).withNextSibling(NodePattern.N))
        .andNot(NodePattern.N.withHead("acl", NodePattern.or(NodePattern.N.lemma(noCommaPronouns), hyphenatedIndPronoun)))
        .andNot(NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("appos")))
        .andNot(NodePattern.N.withPhraseEnd(NodePattern.N.directlyBefore(NodePattern.N.inPhrase(NodePattern.N.withHeadRelation("obl")))))
        .andNot(NodePattern.N.withPhraseEnd(NodePattern.N.directlyBefore(NodePattern.N.inFormSequence(0, "и", "т|др.*|мног.*"))))
        // "само собой разумеющееся"
        .andNot(NodePattern.N.inFormSequence(2, "само", "собой", "разумеющееся"))
        .andOr(
          NodePattern.or(
            NodePattern.N.afterHead().withHeadRelation("acl")
              .andNot(NodePattern.N.directlyAfterHead().withHead(NodePattern.ROOT).withDependent("advmod", NodePattern.N.withDependent("advcl"))),
            NodePattern.N.beforeHead().withHead("acl", NodePattern.N.onlyPos("PNN.*"))
          )
          .andNot(NodePattern.N.withHead(NodePattern.N.withHeadRelation("det")))
          .and(n -> haveSameCase(n, n.head()))
          .and((pt, match) -> {
            Node start = surroundingPhraseStart(pt);
            return surroundWithCommas(match, start, pt.phraseEnd(), false,
                                      "Пропущена запятая перед причастным оборотом?",
                                      "Пропущена запятая после причастного оборота?",
                                      "Пропущены запятые при причастном обороте?");
          }),
          ptPhraseNeedingNoCommas.message("Запятые вокруг причастного оборота перед существительным не нужны")
            .and(removeSurroundingCommas)
        )
    ).andNot(NodePattern.N.markAs("PtClause").withPhraseEnd(misparsedEnd));
  }

  /**
   * True if at least one case is present on both nodes, so ambiguous forms agree when any reading
   * overlaps; a node with no case never agrees.
   */
  private static boolean haveSameCase(Node n1, Node n2) {
    return Arrays.stream(Case.values()).anyMatch(c -> c.isPresentOn(n1) && c.isPresentOn(n2));
  }

  private static NodePattern introductoryComma() {
    return NodePattern.custom((node, match) -> {
      // Only the first obligatory license is reported; later ones are ignored, and the result is
      // null when none is obligatory.
      for (CommaLicense commas : IntroductoryConstructions.analyze(node)) {
        if (commas.obligatory) {
          // Start and end being one node means a one-word construction, which selects the word
          // messages rather than the expression ones.
          boolean isWord = commas.start == commas.end;
          return surroundWithCommas(match, commas.start, commas.end, true,
                             isWord ? "Пропущена запятая перед вводным словом?" : "Пропущена запятая перед вводным выражением?",
                             isWord ? "Пропущена запятая после вводного слова?" : "Пропущена запятая после вводного выражения?",
                             isWord ? "Пропущены запятые вокруг вводного слова?" : "Пропущены запятые вокруг вводного выражения?");
        }
      }
      return null;
    });
  }

}
