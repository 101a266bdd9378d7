package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodePattern;

/**
 * Patterns that recognize questions and wh-phrases in a dependency tree.
 */
class Questions {
  /**
   * Fails for "that", since nodes matching this pattern should be treated as the beginning of a question, and "that's free"/"that I refused" are not.
   */
  static final NodePattern whWord = NodePattern.or(
    NodePattern.N.pos("WP|WDT|WP\\$?").noLemma("that"),
    NodePattern.N.form("how|why|where|when")
  )
    .noDependents("det|goeswith|fixed")
    .andNot(NodePattern.N.noSpaceAround().directlyAfter(EnglishTreePatterns.quotations).directlyBefore(EnglishTreePatterns.quotations)); // a quoted "what" doesn't count as a question

  // pronoun in tag questions can be only "PRP"
  static final NodePattern tagQuestionPronoun = NodePattern.N.pos("PRP").noPos("NN").directlyBefore(NodePattern.N.form(".*\\?.*"));

  // matches tag questions "he was not, was he" or "they don't do it, do they"
  static final NodePattern possiblyTagQuestion = NodePattern.N.pos("VB[ZPD]?").lemma("be|do|have")
    .and(CommonPatterns.beforeSkipping(EnglishTreePatterns.negation, tagQuestionPronoun))
    .noDependents("nsubj.*|aux.*|cop", NodePattern.N.beforeHead())
    .noDependents("advmod", Questions.whWord);

  private static final NodePattern questionWhWord = whWord.noDependents("acl(:relcl)?|advcl:relcl"); // wh-words heading a relative clause don't start a question

  /**
   * A phrase with a wh- pronoun, e.g. "which one", "what other colour", "how interested"
   */
  static final NodePattern whPhrase = NodePattern.or(
  questionWhWord,
  // the question word can be a determiner, e.g. "in which order", "from which side", "from which company"
   CommonPatterns.possiblySkipDown("compound", NodePattern.N.withDependent(
      "det|nmod:poss",
      questionWhWord.andNot(NodePattern.N.directlyBefore(NodePattern.N.form("ever")))  // ever: "Employees have the right to change [whichever] their planned ..."
    ).noDependents("acl:relcl")   // e.g. from which you are derived
  ),
  NodePattern.N.noDependents("acl").withDependent("nmod", questionWhWord),  // e.g. the 23 marks by which you have learned what...
  NodePattern.N.withDependent("amod", NodePattern.N.withDependent("advmod|mark", questionWhWord)),  // e.g. how high it is valued
  NodePattern.N.potentialPos("RB").withDependent( "mark|advmod",  // e.g. "how often"
      NodePattern.N.form("how")
    )
  );

  /**
   * A wh-determiner with a relative clause under an object or oblique. Forms followed by "ever"
   * are left out.
   */
  static final NodePattern misparsedWhCcomp = NodePattern.N.withHeadRelation("i?obj|obl")
    .and(CommonPatterns.possiblySkipDown("compound",
      NodePattern.N.withDependent("det|nmod:poss", whWord.andNot(NodePattern.N.directlyBefore(NodePattern.N.form("ever"))))
        .withDependent("acl:relcl") // e.g. "The course will explore what the independence of state means in the contemporary information society."
    ));

  // a phrase ending with a comma or right before one
  private static final NodePattern beforeComma = NodePattern.N.withPhraseEnd(NodePattern.or(CommonPatterns.comma , NodePattern.N.directlyBefore(CommonPatterns.comma)));

  /**
   * Starts that make an inverted verb exclamatory rather than questioning: an adverb not followed
   * by a comma (except "so"), or a discourse word followed by one.
   */
  private static final NodePattern exclamatoryStart = NodePattern.or(
    NodePattern.N.withHeadRelation("advmod").potentialPos("RB.*").andNot(beforeComma).noForm("so"),
    NodePattern.N.withHeadRelation("discourse").and(beforeComma)
  );

  // what may precede the wh-phrase of a question
  private static final NodePattern allowedBeforeWh = NodePattern.or(
    NodePattern.N.form("and|but|or|so").withHeadRelation("cc"),
    NodePattern.N.withHeadRelation("discourse|punct|vocative"),

    // but not "Neither do we know" and "Nor.."
    NodePattern.N.withHeadRelation("advmod").noForm("neither|nor"),

    NodePattern.N.withHead("mark", NodePattern.N.withHeadRelation("clausal_comp"))
  ).noDependents("advcl");

  private static final NodePattern allowedBeforeLeadingVerb = allowedBeforeWh.andNot(exclamatoryStart);

  // e.g. "need we go?"
  static final NodePattern semiModalRootQuestion =
    NodePattern.N.form("need|dare").withDependent("ccomp|xcomp",
        NodePattern.N.withDependent("nsubj").and(CommonPatterns.possiblySkipDown("cop", NodePattern.N.pos("VBP?"))))
      .noDependents(NodePattern.N.beforeHead().andNot(allowedBeforeLeadingVerb));

  // e.g. "you coming?"
  static final NodePattern questionWithOmittedAux = NodePattern.ROOT.and(CommonPatterns.withQuestionMark)
    .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.N.markAs("Subj").anyPos()
        .andOr(
            CommonPatterns.firstPhrase.andNot(whPhrase).andNot(
                CommonPatterns.firstWord.pos("NNP").potentialPos("JJ.*")),
            NodePattern.N.withPrevSibling(whWord.markAs("Wh")),
            CommonPatterns.afterSkipping(CommonPatterns.comma, NodePattern.N.withHeadRelation("vocative|discourse"))))
    .noDependents("cop|aux|aux:pass")
    .noDependents("conj", EnglishTreePatterns.clause.afterHead());

  /**
   * Static fields initialize in source order, so this must stay below every pattern question()
   * reads. Otherwise those would still be null when it is built.
   */
  static final NodePattern question = question();

  /**
   * Looser than question. It also accepts a how/why/where/when adverb, a question-mark punct, an
   * auxiliary after its head, or an indirect wh-clause.
   */
  static final NodePattern possiblyQuestion = NodePattern.or(
      question,
      NodePattern.N.withDependent("advmod", NodePattern.N.form("how|why|where|when")),
      NodePattern.N.withDependent(
          "punct",
          NodePattern.N.form(".*\\?.*")
      ),
      NodePattern.N.withDependent(
          "cop|aux|aux:pass",  // "what must we do?", "But apart from that, how was the tea?"
          NodePattern.N.afterHead().markAs("Aux")
        )
        .anyMatchUntil("Aux", CommonPatterns.colon),
      NodePattern.N.withHeadRelation("advcl:relcl").withHead(whWord).trace("indirect wh-question clause")
    );

  private static NodePattern question() {
    // A clause node with a comma before it.
    NodePattern commaStartingClause = NodePattern.N.markAs("clause").withDependent(
        "punct",
        CommonPatterns.comma.before(
            "clause"
          )
      ); // only starting clauses are covered
    // A VBZ with only punctuation before it. As a conjunct it suggests a misparsed clausal
    // subject.
    NodePattern misparsedCsubjHead = NodePattern.N.pos("VBZ").noDependents(
        NodePattern.N.beforeHead().andNot(NodePattern.PUNCT)
      );
    // The wh-phrase must end directly before the marked Verb, and only allowed words may come
    // before it.
    NodePattern argWhQuestion = NodePattern.N.withDependent(
        ".*",
        whPhrase.markAs("Wh").withPhraseEnd(NodePattern.N.directlyBefore("Verb"))
      )
      .noDependents(NodePattern.N.before("Wh").andNot(allowedBeforeWh)).unmark("Wh")
      .noDependents(
        "conj",
        misparsedCsubjHead
      );
    NodePattern whAbout = CommonPatterns.possiblySkipDown(
        "nsubj|obj|obl",
        NodePattern.N.inFormSequence(0, new String[]{"how|what", "about"})
          .noDependents(
            "parataxis",
            CommonPatterns.phraseStartsWithComma
          )
          .andNot(CommonPatterns.phraseEndsWithComma)
      ); // "I read about the latter, but how about the former?"
    // A wh-phrase before a copula that is the marked Verb, e.g. "what is it".
    NodePattern copulaWhQuestion = whPhrase.before("Verb").withDependent("cop", NodePattern.N.alreadyMarkedAs("Verb"));
    // Verb-first questions. Only allowed words may precede the Verb, the head must not be a copula
    // or passive predicate before it, and "do so" typos are excluded.
    NodePattern leadingVerbQuestion = NodePattern.N.noDependents(
        NodePattern.N.before("Verb").andNot(allowedBeforeLeadingVerb)
      )
      .andNot(NodePattern.N.before("Verb").withDependent("cop|aux:pass"))
      .andNot(NodePattern.markedNodeMatches("Verb", EnglishTreePatterns.doSoTypo));

    NodePattern questionWordPossibleCompound = whPhrase.and(CommonPatterns.insideQuotes);
    // The subject is marked first so the finite verb can be required before it. The form "be" and
    // the lemma "get" are not taken as the Verb, and no other auxiliary may sit between Verb and
    // subject.
    NodePattern questionClause = EnglishTreePatterns.clause.noHeadRelation("acl:relcl")
      .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl",
          NodePattern.N.markAs("Subj").noDependents(questionWordPossibleCompound)
        )
      .and(NodePattern.or(
          NodePattern.N.withDependent("cop|aux|aux:pass", NodePattern.N.noForm("be").noLemma("get").markAs(
              "Verb"
            ))
            .andNot(NodePattern.N.lemma("be").before("Subj"))
            .andNot(NodePattern.markedNodeMatches("Subj", NodePattern.N.afterHead()
              .withHeadRelation("csubj")
            )),
          NodePattern.N.noDependents("cop|aux|aux:pass").withDependent(".*", whPhrase.beforeHead()).markAs("Verb"),
          NodePattern.or(
            NodePattern.N.lemma("be"),
            NodePattern.N.pos("MD"),  // "would we", "could I"
            possiblyTagQuestion
          ).markAs(
              "Verb"
            )
        ))
      .noDependents("cop|aux|aux:pass", NodePattern.N.between("Verb", "Subj"))
      .unmark("Subj")
      .andOr(
        argWhQuestion,
        copulaWhQuestion,
        leadingVerbQuestion
      )
      .unmark("Verb");

    // Rules out objects with a comma-started relative clause, ccomps opening with a comma or with
    // a marker before a comma, and "would only".
    return NodePattern.or(
        questionClause,
        whAbout,
        semiModalRootQuestion
      )
      .noDependents(
        "obl|obj",
        NodePattern.N.withDependent("acl:relcl", commaStartingClause)
      )
      .noDependents(
        "ccomp",
        NodePattern.or(
          commaStartingClause
            .andNot(CommonPatterns.insideQuotes),
          NodePattern.N.withPhraseStart(
            NodePattern.N.withHeadRelation("mark")
              .directlyBefore(
                CommonPatterns.comma
              )
          )
        )
      )
      .andNot( // "would only"
        NodePattern.N.withDependent("aux", NodePattern.N.form("would"))
          .withDependent("advmod", NodePattern.N.form("only"))
      );
  }
}
