package ai.grazie.rules.de;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodePattern;

class PunctuationRules {
  static final NodePattern commaOrStronger = NodePattern.or(
    CommonPatterns.ellipsis, NodePattern.N.form("[,.;:!?|/]"),
    NodePattern.PUNCT.form("..+"),
    CommonPatterns.arrow
  );
  /**
   * The number 1 is this node's index in the sequence, so the pattern matches the word "folgt"
   * when it comes after "wie".
   */
  private static final NodePattern wieFolgt = NodePattern.N.inFormSequence(1, "wie", "folgt");

  /**
   * Words that attach to the left, so a comma after them is not taken as the start of a
   * subordinate clause.
   */
  static final NodePattern eatLeft = NodePattern.or(
    NodePattern.N.withHeadRelation("cc"),
    NodePattern.N.form("nur|auch|doch").beforeHead(),
    NodePattern.N.form("zumindest"),
    NodePattern.N.withHeadRelation("advmod").inFormSequence(0, ".+mal", "p(er|ro)")
  );

  /**
   * Each of the following looks*Clause patterns checks the auxiliary or copula when one is
   * present. When none is present it checks the node's own POS tag for a number or person feature.
   */
  private static final NodePattern looksPluralClause = NodePattern.or(
    NodePattern.N.noDependents("aux(:pass)?|cop").pos(".*PLU.*"),
    NodePattern.N.withDependent("aux(:pass)?|cop", NodePattern.N.pos(".*PLU.*")));
  private static final NodePattern looksSingularClause = NodePattern.or(
    NodePattern.N.noDependents("aux(:pass)?|cop").pos(".*SIN.*"),
    NodePattern.N.withDependent("aux(:pass)?|cop", NodePattern.N.pos(".*SIN.*")));
  private static final NodePattern looks1PersonClause = NodePattern.or(
    NodePattern.N.noDependents("aux(:pass)?|cop").pos(".*:1:.*"),
    NodePattern.N.withDependent("aux(:pass)?|cop", NodePattern.N.pos(".*:1:.*")));
  private static final NodePattern looks2PersonClause = NodePattern.or(
    NodePattern.N.noDependents("aux(:pass)?|cop").pos(".*:2:.*"),
    NodePattern.N.withDependent("aux(:pass)?|cop", NodePattern.N.pos(".*:2:.*")));
  private static final NodePattern looks3PersonClause = NodePattern.or(
    NodePattern.N.noDependents("aux(:pass)?|cop").pos(".*:3:.*"),
    NodePattern.N.withDependent("aux(:pass)?|cop", NodePattern.N.pos(".*:3:.*")));
  /**
   * Matches a "dass" or "wenn" clause that has no nested clauses and is followed by an "und"
   * conjunct with no subject of its own. Both clauses must agree in number and person, so the
   * conjunct can be read as continuing the clause.
   */
  private static final NodePattern ccompAdvclWithMisattachedConjAfter = GermanTreePatterns.clause
    .withHeadRelation("ccomp|advcl")
    .withDependent("mark", CommonPatterns.firstChildPhrase.form("dass|wenn")) // should we permit also "ob"?
    .noDependents("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
    .withNextSibling(NodePattern.N
      .withHeadRelation("conj")
      .withPhraseStart(NodePattern.N.withHeadRelation("cc").form("und"))
      .noDependents("nsubj(:pass)?|expl") // dass .. und X
      .markAs("ConjSibling"))
    // both clauses agree in number...
    .andOr(
      looksPluralClause.and(NodePattern.markedNodeMatches("ConjSibling", looksPluralClause)),
      looksSingularClause.and(NodePattern.markedNodeMatches("ConjSibling", looksSingularClause)))
    // ...and in person
    .andOr(
      NodePattern.N.withDependent("nsubj(:pass)?",
        CommonPatterns.possiblySkipDown("conj", NodePattern.N.form("ich|wir")))
        .and(NodePattern.markedNodeMatches("ConjSibling", looks1PersonClause)),
      NodePattern.N.withDependent("nsubj(:pass)?",
        CommonPatterns.possiblySkipDown("conj", NodePattern.N.form("du|ihr")))
        .and(NodePattern.markedNodeMatches("ConjSibling", looks2PersonClause)),
      looks3PersonClause.and(NodePattern.markedNodeMatches("ConjSibling", looks3PersonClause)));
  /**
   * An advcl placed before a conj head, with an adverb directly after that head. This is a parser
   * attachment that hides a following coordination.
   */
  private static final NodePattern advclWithMisparsedConjAfter = NodePattern.N
    .withHead("advcl", NodePattern.N.withHeadRelation("conj")).beforeHead()
    .withDependent("advmod", NodePattern.N.directlyAfterHead());
  /**
   * One or more letters followed by a period, such as "bzw." The pattern does not match multi-part
   * forms like "d.h.", because each part is a separate token.
   */
  static final NodePattern abbreviation = NodePattern.N.form("\\p{L}+\\.");

  // todo: we could auto-generate this set from the dictionaries?
  static final NodePattern misattachedLeftPhrase = NodePattern.or(
    // multi-word phrases that modify the clause but may be attached elsewhere by the parser
    NodePattern.N.inFormSequence(1, "erst", "recht"),
    NodePattern.N.inFormSequence(1, "zum", "Beispiel"));

  /**
   * A conjunct with no verb reading, checked both as tagged and as lowercased, and with no copula,
   * auxiliary or acl. It therefore cannot be a coordinated clause.
   */
  static final NodePattern nonClausalConj = NodePattern.N.withHeadRelation("conj")
    .anyPos().noPos("VER:.*")
    .andNot(CommonPatterns.lowercasedHasPos("VER:.*"))
    .noDependents("cop|aux|acl");

  /**
   * Abbreviations that usually occur inside a sentence, so a clause after them does not follow a
   * sentence end. The index in each sequence points to the last part, for example "h." in "d. h.".
   */
  private static final NodePattern nonSentenceFinalAbbreviations = NodePattern.or(
    NodePattern.N.inFormSequence(1, "d.", "h."), // d.h
    NodePattern.N.inFormSequence(1, "z.", "[BT]."), // z.B, z.T
    NodePattern.N.inFormSequence(1, "u.", "a."), // u.a
    NodePattern.N.inFormSequence(2, "i.", "d.", "R."), // i.d.R
    NodePattern.N.form("ggf.|vgl.|sog.|bzw.")
  );

  /**
   * Lemmas whose infinitive complement often takes no comma. A coordinated xcomp under one of them
   * is not reported.
   */
  private static final NodePattern unlikelyCommaWithInf = NodePattern.N.lemma(
    "anfangen|aufhören|bitten|brauchen|denken|erwarten|fürchten|ge(b|lt)en|glauben|helfen|hoffen|pflegen"
      + "|scheinen|verlangen|versuchen");

  // Cases where the comma is optional, so a missing one is not reported
  private static final NodePattern optionalCommaMarkers = NodePattern.or(
    // Ich geh weg, egal ob du ebenfalls gehst oder nicht. / Das bleibt, egal wo wir sind.
    NodePattern.N.withPrevSibling(
      NodePattern.or(
        NodePattern.N.form("egal"),
        NodePattern.N.inFormSequence(0, "geschweige", "denn"))),
    // Angenommen die Firma fährt weiter...
    NodePattern.N.withHead(CommonPatterns.firstWord.form("angenommen"))
  );

  /**
   * Matches a dependent whose missing comma should be reported as a subordination comma error; the
   * first alternative picks the candidate node, and the andOr after it requires one of the
   * specific clause shapes.
   */
  static final NodePattern needSubordinationComma = NodePattern.or(
    GermanTreePatterns.clause,
    zusatz,
    NodePattern.N.beforeHead().noPos().withHeadRelation("ccomp")
  ).andOr(
      zusatz,
      NodePattern.or(
        // ccomp
          NodePattern.N.withHeadRelation("ccomp")
            .markAs("CcompClause")
            .withDependent(".*")
            .andNot(NodePattern.N.withNextSibling(NodePattern.N
              .withHeadRelation("ccomp")
              .andNot(NodePattern.N.directlyAfter(NodePattern.not(GermanTreePatterns.clause).alreadyMarkedAs("CcompClause")))))
            .andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("ccomp")))
            .andNot(NodePattern.N.withHead(wieFolgt))
            .andNot(NodePattern.N.withHead("ccomp", NodePattern.ROOT
              .and(CommonPatterns.firstWord)
              .noDependents("nsubj(:pass)?|expl").markAs("Head"))
              .withDependent("mark", CommonPatterns.firstChildPhrase
                .directlyAfter("Head")
                .directlyBefore(CommonPatterns.skipForward(CommonPatterns.comma, NodePattern.N.withHeadRelation("mark")))
              ))
            .noDependents("parataxis", NodePattern.N.beforeHead().withPrevSibling(NodePattern.not(NodePattern.PUNCT)))
            .noDependents("advmod|cop|case", CommonPatterns.firstChildPhrase.directlyBefore(GermanTreePatterns.anyQuotation))
            .andNot(NodePattern.N.withPhraseStart(
              NodePattern.N.noSpaceBefore()
                .directlyAfter(CommonPatterns.HYPHEN_NODE))),
        // advcl
          NodePattern.N.withHeadRelation("advcl")
            .andOr(
              NodePattern.N.withDependent("nsubj.*"),
              NodePattern.N.withDependent("mark", NodePattern.N.noForm("wie")),
              NodePattern.N.withDependent("mark").withHead("advcl", NodePattern.N.noDependents("advmod", NodePattern.N.form("ebenso"))),
              NodePattern.N.withOnlyDependents(NodePattern.N.withHeadRelation("advmod").directlyAfterHead())
            )
            .withDependent(".*", NodePattern.not(NodePattern.N.directlyBeforeHead()))
            .andNot(NodePattern.N.withPhraseStart(NodePattern.N
              .form("wie").directlyAfter(NodePattern.N.withHeadRelation("advmod").form("ähnlich"))))
            .andNot(NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("obl").afterHead()))
            .andNot(NodePattern.N
              .withDependent("mark", NodePattern.N.markAs("Mark"))
              .withHead(NodePattern.N.withHead("ccomp",
                NodePattern.N.withHeadRelation("advcl").withDependent("mark", NodePattern.N.sameWordAs("Mark"))))
              .withNextSibling(NodePattern.N.withHeadRelation("conj")
                .withDependent("mark", NodePattern.N.sameWordAs("Mark")))
            )
            .noDependents("mark", NodePattern.N.form("als").directlyAfter(NodePattern.N.form("solange?")))
            .noDependents("mark", NodePattern.N.inFormSequence(0, "als", "auch"))
            .noDependents("advmod", NodePattern.N.withDependent("punct", NodePattern.N.directlyBeforeHead()))
            .noDependents("case", CommonPatterns.firstChildPhrase.directlyBefore(GermanTreePatterns.anyQuotation))
            .andNot(NodePattern.N.withPhraseStart(NodePattern.N
              .withHeadRelation("advmod").inFormSequence(2, "je", "nachdem", ".*")))
            .andNot(NodePattern.N.withPhraseStart(NodePattern.N
              .withHeadRelation("advmod").form("erst")
              .directlyBefore(CommonPatterns.nonWordPunct)))
            .andNot(NodePattern.N.withOnlyDependents(NodePattern.or(
              NodePattern.N.withHeadRelation("mark").directlyBefore(GermanTreePatterns.anyQuotation),
              NodePattern.PUNCT
            )))
        ).withPhraseStart(
          NodePattern.not(NodePattern.N.directlyAfter(misattachedLeftPhrase))
        ),
        // csubj(:pass) with a "dass" mark or a wh-phrase
        NodePattern.N.withHeadRelation("csubj")
          .andOr(NodePattern.N.withDependent("mark",
              NodePattern.or(NodePattern.N.form("dass?|daß"), GermanTreePatterns.whPhrase)),
            NodePattern.N.withDependent(".*", GermanTreePatterns.whPhrase)),
        // subject clause after "es": "Es ist nicht möglich, jedem die volle Sicherheit zu garantieren"
        NodePattern.N.withHead("csubj",
            NodePattern.N.withDependent("expl", NodePattern.N.form("es")))
            .withDependent("mark", NodePattern.N.form("zu").markAs("zuDep"))
            .withDependent(".*",
              NodePattern.not(NodePattern.or(
                NodePattern.N.alreadyMarkedAs("zuDep"),
                NodePattern.N.withHeadRelation("advmod")
              )).beforeHead()),
        // parataxis introduced by "denn" or "weil"
        NodePattern.N.withHeadRelation("parataxis").andOr(
          NodePattern.N.withDependent("cc|mark", NodePattern.N.form("denn")),
          NodePattern.N.withDependent("advmod|mark", NodePattern.N.form("weil"))
        ),
        // obj/obl with "ohne"
        NodePattern.N.afterHead().withHeadRelation("ob[jl]").withDependent("case", NodePattern.N.form("ohne")),
        NodePattern.N.withHeadRelation("xcomp")
          .beforeHead()
          .withPhraseStart(NodePattern.or(NodePattern.N.pos("VER:MOD.*"), NodePattern.N.form("je")))
          .withDependent("nsubj.*"),
        // acl/appos that looks like a clause
        NodePattern.N.withHead("acl(:relcl)?|appos", NodePattern.not(NodePattern.N.withHeadRelation("acl")))
          .andOr(
            NodePattern.N.withDependent("nsubj.*"),
            NodePattern.N.withDependent(".*", GermanTreePatterns.whPhrase),
            NodePattern.N.withDependent("obj")
              .withHead(NodePattern.or(NodePattern.N.withHeadRelation("obj|nsubj"), NodePattern.N.pos("ADJ:PRD:KOM")))
          ).andOr(
            NodePattern.N.noHeadRelation("appos")
              .andNot(NodePattern.N.withPrevSibling(NodePattern.N.pos("ART:DEF.*"))),
            NodePattern.N.withDependent("nsubj|obj",
              CommonPatterns.firstChildPhrase.pos("ART:DEF.*"))
          ).andNot(NodePattern.N.withDependent("mark", NodePattern.N.form("zu"))
            .noDependents("aux"))
          .andNot(NodePattern.N.withDependent("advmod", NodePattern.N.withDependent("advmod", NodePattern.N.form("so")))
            .afterHead())
          .noDependents("obl", NodePattern.N
            .afterHead()
            .withPrevSibling(CommonPatterns.comma)
            .withPhraseEnd(NodePattern.N
              .directlyBefore(NodePattern.not(CommonPatterns.comma)))
              .trace("too deep obl attachment")
          )
          .andNot(NodePattern.N.withDependent("nsubj",
            NodePattern.N.withDependent("case")))
          .andNot(NodePattern.N.withDependent("cc")
            .withPrevSibling(NodePattern.N.withHeadRelation("conj").afterHead()))
          .andNot(NodePattern.N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound",
            GermanTreePatterns.firstInPhraseAfterCommasOrConj
            .and(GermanTreePatterns.whPhrase))
            .withNextSibling(NodePattern.N
              .withHeadRelation("conj")
              .withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound",
              GermanTreePatterns.firstInPhraseAfterCommasOrConj
              .and(GermanTreePatterns.whPhrase))))
          .andNot(NodePattern.N.withOnlyDependents(
              NodePattern.or(NodePattern.PUNCT, CommonPatterns.inParentheses))
            .withDependent("punct", CommonPatterns.openingParen)
            .withDependent("punct", CommonPatterns.closingParen))
          // "Ich finde es wie er es beschreibt ganz in Ordnung."
          .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("wie"))),

        // infinitive clauses
        NodePattern.or(
          NodePattern.N.withHead("xcomp",
            NodePattern.N.noPos(".*(AUX|ADV|MOD).*").noDependents("dep")
              .andNot(NodePattern.N.withHeadRelation("obj").withHead(CommonPatterns.severalDependents("obj")))
            )
            .afterHead()
            .andNot(NodePattern.N.withPhraseEnd(NodePattern.N
              .directlyBefore(NodePattern.N.withHead(
                NodePattern.N.noPos(".*(VER|SUB).*")))))
            .andOr(
              CommonPatterns.phraseStartsWithComma,
              NodePattern.N.withPhraseEnd(CommonPatterns.comma),
              NodePattern.N.withHead(
                NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")),
              NodePattern.N.withDependent("conj")
                .withHead("xcomp", NodePattern.not(unlikelyCommaWithInf))
            ),
          NodePattern.N.withHead("acl",
            NodePattern.or(
              NodePattern.N.pos("SUB.*").noDependents("flat|appos"),
              NodePattern.N.withHead("xcomp",
                NodePattern.N.withDependent("nsubj|expl", NodePattern.N.form("es")))
            )),
          NodePattern.N.withHead("xcomp",
            NodePattern.or(
              NodePattern.N.withDependent("nsubj").withDependent("expl").noDependents("obj"),
              NodePattern.N.withDependent("nsubj", NodePattern.N.form("es")).noPos("VER:MOD.*")
                .withDependent("xcomp", NodePattern.N.withDependent("obj"))
                .noLemma("ge(b|lt)en|scheinen"),
              // a form ending in "s" whose stem without the "s" is a known word
              NodePattern.N.form(".+s").noPos().and(node ->
                !node.tree().treeSupport().tagToken(
                  node.form().substring(0, node.form().length() - 1)
                ).posReadings().isEmpty())
            ).noForm("gibts")
          ).noDependents("xcomp"),
          NodePattern.N.withHeadRelation("xcomp")
            .withPrevSibling(NodePattern.N.pos("ADJ:PRD:(KOM|GRU)")
              .withHead("advmod", NodePattern.N.withDependent("expl")))
        )
          .andOr(NodePattern.N.pos("VER:EIZ:.*"),
            NodePattern.N.withDependent("mark", NodePattern.N.form("zu").markAs("Zu")))
          .andOr(NodePattern.N.withDependent(".*", NodePattern.not(NodePattern.N.alreadyMarkedAs("Zu")).beforeHead()),
            NodePattern.N.withHeadRelation("xcomp").withDependent("aux(:pass)?", NodePattern.N.directlyAfter("Zu")))
    )
    .noDependents(
      CommonPatterns.lastChildPhrase
        .withHeadRelation("vocative")
        .withDependent("punct", commaOrClosing))
    .noDependents("punct", GermanTreePatterns.anyQuotation.directlyAfter(CommonPatterns.comma))
    .andOr(
      NodePattern.N.noDependents("conj",
        NodePattern.not(GermanTreePatterns.clause)),
      NodePattern.N.afterHead())
    .andOr(
      NodePattern.N.noDependents("mark", NodePattern.N.form("als")),
      NodePattern.N.withHead(NodePattern.N.noLemma("bezeichnen|verstehen")))
    .andOr(
      NodePattern.N.noPos("(VER:)?PA.*"),
      NodePattern.N.withDependent("aux.*|nsubj.*|expl:pv")
    )
    .andNot(NodePattern.N.markAs("Subordinate")
      .withPhraseStart(NodePattern.or(
        NodePattern.N.directlyAfter(
          NodePattern.N.withHeadRelation("acl").withOnlyDependents(NodePattern.PUNCT)),
        NodePattern.not(NodePattern.N.withHeadRelation("mark"))
          .withNextSibling(CommonPatterns.comma
            .markAs("InnerPunct")
            .directlyBefore(NodePattern.N.withPrevSibling(NodePattern.N.alreadyMarkedAs("InnerPunct")))),
        NodePattern.N.form("wie").anyMatchUntil("Subordinate", GermanTreePatterns.anyQuotation),
        NodePattern.N.directlyAfter(
          NodePattern.or(
            NodePattern.N
              .withHeadRelation("cc")
              .andNot(CommonPatterns.firstWord)
              .andNot(NodePattern.N.inFormSequence(0, "aber", "weil|da|solange")),
            abbreviation.andNot(nonSentenceFinalAbbreviations)
          )),
        NodePattern.N.inFormSequence(1, "anders", "als"),
        eatLeft.directlyBefore(commaOrStronger)
      )))
    .andNot(
      NodePattern.N.inPhrase(NodePattern.N.withHeadRelation("ccomp")).andOr(
        NodePattern.N.withNextSibling(nonClausalConj),
        NodePattern.N.withPhraseEnd(NodePattern.N.directlyBefore(NodePattern.N.inPhrase(nonClausalConj)))
      )
    )
    .andNot(NodePattern.N.noSpaceAround().directlyAfter(CommonPatterns.HYPHEN_NODE))
    .andNot(NodePattern.not(NodePattern.N.withNextSibling(NodePattern.N))
      .noDependents("mark", NodePattern.N.form("um"))
      .withHead(NodePattern.N
        .withHeadRelation("conj")
        .withNextSibling(NodePattern.N
          .withHeadRelation("conj")
          .noDependents("nsubj(:pass)?|expl"))))
    .andNot(NodePattern.N.withHead("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis",
      NodePattern.N.noSpaceBefore().noSpaceAfter()
        .directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE)))
    .andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("dep").noPos("ADV:PRO")))
    .andNot(NodePattern.N.withPhraseStart(
      NodePattern.N.directlyAfter(
        CommonPatterns.parenthesis.directlyAfterHead().withHead(
          NodePattern.N.directlyAfter(CommonPatterns.parenthesis)
        )
      )
    ))
    .andNot(optionalCommaMarkers)
    .andNot(NodePattern.N.withHead("acl|ccomp", NodePattern.N
      .lemma("sein|ich")
      .withDependent("dep", NodePattern.N.pos("(SUB|PRO).*"))).trace("dep instead of nsubj"))
    .andNot(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("acl")))
    .andNot(NodePattern.N.withHead("acl",
      NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")
        .noHeadRelation("xcomp")
        .pos("SUB.*").noDependents("cop")
    ).withDependent("mark", NodePattern.N.form("zu")).noDependents("aux"))
    .andNot(NodePattern.N.withHead(NodePattern.N.form(".+,.*")))
    .andNot(NodePattern.N.withPhraseStart(
      CommonPatterns.capitalized.withHeadRelation("cc")
        .andNot(CommonPatterns.firstToken)))
    .andNot(NodePattern.N.withPhraseEnd(
      NodePattern.N.inPhrase(NodePattern.N.withHeadRelation("conj")))
      .withNextSibling(NodePattern.N.form("mehr")))
    .andNot(NodePattern.N.withDependent("mark", NodePattern.N
      .withDependent(".*",
        NodePattern.not(NodePattern.N.form("so|besonders|gerade|,")
          .andNot(NodePattern.N.directlyAfter(
            NodePattern.N
              .inFormSequence(1, ",", ".*")
              .withHeadRelation("advmod")))))));

  /**
   * The combination of misplaced and missing subordination comma checks. Either one is enough to
   * match.
   */
  private static NodePattern subordinationComma() {
    return NodePattern.or(misplacedSubordinationComma(), missingSubordinationComma());
  }

}
