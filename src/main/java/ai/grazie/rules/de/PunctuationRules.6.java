package ai.grazie.rules.de;
import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.common.FormattingIssues;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import org.languagetool.tools.StringTools;

class PunctuationRules {
  /**
   * Matches the word "gerne" when "gerne auch" appears in sequence; index 0 marks the first word
   * as the match.
   */
  private static final NodePattern gerneAuch = NodePattern.N.inFormSequence(0, new String[]{"gerne", "auch"});
  /**
   * A word glued to hyphen-like marks on both sides; such words are not taken as inserted phrases
   * that need commas.
   */
  private static final NodePattern youKnowWho =
    NodePattern.N.noSpaceAfter().noSpaceBefore().directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE)
      .directlyAfter(CommonPatterns.HYPHEN_LIKE_NODE);
  /**
   * A closing quote glued to a non-punctuation word and attached as punct to a clause under a
   * speech verb; both the quote and the preceding word are reported.
   */
  private static final NodePattern closingQuoteDirectSpeech =
    GermanTreePatterns.closingQuotation.noSpaceBefore().includeIntoReport()
      .directlyAfter(NodePattern.not(NodePattern.PUNCT).includeIntoReport())
      .withHead("punct", NodePattern.N
        .withHead("parataxis|ccomp", SemanticRules.directSpeechVerb));

  /**
   * Builds the direct-speech checks: a missing end mark, an end mark outside the quote, a missing
   * comma after the quote, and a missing colon or comma before the quote with capitalisation of
   * its first word. The "SpeechVerb" mark is set inside the right-edge pattern and read again
   * inside the same pattern, so the mark must be set before it is read.
   */
  private static NodePattern directSpeech() {
    // Matches a word whose speech verb comes right after it, is a parataxis sibling of it, or
    // governs it through ccomp with no argument before the quoted clause.
    NodePattern directSpeechRightEdge = NodePattern.N.directlyBefore(
      SemanticRules.directSpeechVerb.markAs("SpeechVerb")).andOr(
      NodePattern.N.withNextSibling(NodePattern.N.alreadyMarkedAs("SpeechVerb").withHeadRelation("parataxis")),
      NodePattern.N.afterHead().withHead("punct",
        NodePattern.N.markAs("CComp").withHead("ccomp",
          NodePattern.N.alreadyMarkedAs("SpeechVerb").noDependents(
            "nsubj(:pass)?|i?obj|obl|nmod|compound", NodePattern.N.before("CComp")))));
    // The first alternative offers three corrections for a quote that ends the text without an end
    // mark; the user picks '.', '!' or '?'.
    return NodePattern.or(
      closingQuoteDirectSpeech.and(CommonPatterns.lastToken).correct(NodeCorrector.insertBefore("."))
        .correct(NodeCorrector.insertBefore("!")).correct(NodeCorrector.insertBefore("?"))
        .message("Fehlendes Satzzeichen nach der direkten Rede?"),
      FormattingIssues.movePunctBeforeQuote.directlyAfter(
          closingQuoteDirectSpeech.directlyBefore(CommonPatterns.lastToken.form("[.!?]"))
            .withHead(NodePattern.N.withPhraseStart(CommonPatterns.colon)))
        .message("Wenn ein Satz bei direkter Rede als Ganzes wiedergegeben wird, behält er sein Satzschlusszeichen"),
      GermanTreePatterns.closingQuotation.spaceAfter().noSpaceBefore().and(directSpeechRightEdge)
        .and(CommonPatterns.reportWithPrevWord)
        .andOr(NodePattern.N.directlyAfter(NodePattern.N.form("[,;]").markAs("Inner"))
            .correct(NodeCorrector.insertAfter(",").join(NodeCorrector.replace(NodePointer.marked("Inner"), ""))),
          NodePattern.N.correct(NodeCorrector.insertAfter(",")))
        .message("Fehlendes Komma nach der direkten Rede?"),
      GermanTreePatterns.openingQuotation.markAs("OpeningQ").noSpaceAfter()
        .directlyBefore(NodePattern.not(NodePattern.PUNCT))
        .andOr(NodePattern.N.withHead("punct", NodePattern.N.withPrevSibling(SemanticRules.directSpeechVerb)),
          NodePattern.N.withPrevSibling(SemanticRules.directSpeechVerb.withHeadRelation("parataxis")),
          NodePattern.N.directlyAfter(CommonPatterns.skipBack(
              NodePattern.PUNCT, SemanticRules.directSpeechVerb.markAs("SpeechVerb")))
            .withHead("punct",
              NodePattern.N.withHead("ccomp|parataxis", NodePattern.N.alreadyMarkedAs("SpeechVerb")))
            .markAs("CapitalizationCheck")).withHead(
          NodePattern.or(NodePattern.N.noDependents("punct", GermanTreePatterns.closingQuotation.after("OpeningQ")),
            NodePattern.N.withDependent("punct",
              GermanTreePatterns.closingQuotation.after("OpeningQ").markAs("ClosingQ")).noDependents("conj",
              NodePattern.N.after("ClosingQ")))).andOr(
          NodePattern.not(NodePattern.N.directlyAfter(NodePattern.N.form("[,:.]"))).spaceBefore().andOptionally(
            NodePattern.N.directlyAfter(
              NodePattern.PUNCT.markAs("PunctToDel").and(CommonPatterns.reportWithPrevWord))
          ).and((n, match) -> {
            // The quote is not the first one only if some quotation appears earlier in the
            // sentence; skip(1) leaves the quote itself out of that search.
            boolean notFirstQuote =
              n.back().skip(1)
                .anyMatch(node -> GermanTreePatterns.anyQuotation.matches(node));
            boolean upperCaseQuote = StringTools.startsWithUppercase(n.neighbor(1).form());
            // A first quote that opens in lower case gives no evidence of direct speech, so no
            // correction is offered and the match is dropped.
            if (!notFirstQuote && !upperCaseQuote) {
              return null;
            }
            // A later quote takes a comma before it, while the first quote in the sentence takes a
            // colon after the introducing verb.
            String missingPunct = (notFirstQuote ? "," : ":");
            // Set only when the optional branch matched a punctuation mark directly before the
            // word preceding the quote; that mark is removed so the new one replaces it instead of
            // doubling it.
            Node punctToDel = match.findMarkedNode("PunctToDel");
            // The mark goes after the word before the quote, since the quote must not carry a
            // space before it.
            NodeCorrector resultCorrector = NodeCorrector.insertAfter(n.neighbor(-1), missingPunct);
            // Without the optional match the correction is a plain insertion.
            if (punctToDel != null) {
              resultCorrector = resultCorrector.join(NodeCorrector.removeNode(punctToDel));
            }
            return match.withCorrector(resultCorrector);
          }).message("Fehlendes Satzzeichen vor der direkten Rede?"),
          NodePattern.N.alreadyMarkedAs("CapitalizationCheck").withHead("punct", NodePattern.N.withHead(NodePattern.ROOT))
            .directlyBefore(NodePattern.not(CommonPatterns.capitalized).andNot(NodePattern.PUNCT)
              .and(CommonPatterns.capitalize)).message("In der direkten Rede werden Satzanfänge großgeschrieben"))
    );
  }

  // personal pronoun subject directly after its finite verb, in a clause tied to a wh-phrase
  static final NodePattern zusatz =
    NodePattern.N.pos("PRO:PER.*").directlyAfterHead().withHead("nsubj",
      NodePattern.N.pos("VER:[1-3].*").andOr(
        NodePattern.ROOT.withDependent(".*", GermanTreePatterns.whPhrase.beforeHead()).withDependent("ccomp",
          NodePattern.N.noDependents("mark").noDependents(".*", GermanTreePatterns.whPhrase).andOr(
            NodePattern.N.pos("VER:[123].*").noDependents(NodePattern.not(NodePattern.PUNCT).beforeHead()),
            NodePattern.N.withDependent("aux.*|cop", NodePattern.N.markAs("FiniteVerb"))
              .noDependents(NodePattern.not(NodePattern.PUNCT).before("FiniteVerb")).unmark("FiniteVerb"))),
        NodePattern.N.withHead("parataxis", GermanTreePatterns.whPhrase).afterHead()
          .withNextSibling(NodePattern.N.withHeadRelation("cop"))));
  /**
   * True when the phrase does not directly follow a word that may be a coordinating conjunction.
   */
  static final NodePattern notAfterConj =
    NodePattern.N.directlyAfter(NodePattern.not(CommonPatterns.possiblyConj(NodePattern.N.withHeadRelation("cc"))));
  /**
   * A clause after its head that is either a conjunct clause or a parataxis clause with its own
   * subject, minus many misparse and abbreviation cases. A dotted phrase end that is not a date or
   * a short abbreviation such as "z.B" means an earlier sentence boundary, so no comma is
   * demanded.
   */
  static final NodePattern needCoordinationComma =
    GermanTreePatterns.clause.afterHead()
      .andOr(
        // conjuncts are clauses of equal importance
        NodePattern.N.withHead("conj", GermanTreePatterns.clause).withDependent(".*")
          .andNot(NodePattern.N.withOnlyDependents(NodePattern.N.afterHead()).withDependent(
            "advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"))
          .andNot(
            NodePattern.N.pos(".*INF.*").noDependents("aux(:pass)?").withHead(
              NodePattern.N.pos(".*(AUX|MOD).*").noDependents("obj")).noDependents("cc",
              NodePattern.N.form("aber|deshalb|doch")))
          .andNot(NodePattern.N.withOnlyDependents(NodePattern.N.withHeadRelation("punct|aux(:pass)?"))
            .withHead(NodePattern.N.noDependents("nsubj(:pass)?"))),
        // a clause attached as 'parataxis' with its own subject
        NodePattern.N.withHead("parataxis",
          NodePattern.or(GermanTreePatterns.clause.noLemma("bitte")
            .andNot(
              NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")
                .noHeadRelation("xcomp").noDependents(
                "nsubj(:pass)?|i?obj|obl|nmod|compound|cop|expl")),
            AgreementSet.accusativePhrase))
          .withDependent("nsubj.*|expl|obj", NodePattern.not(zusatz)).noDependents("mark").noDependents("case",
            CommonPatterns.firstChildPhrase).andOr(
            NodePattern.N.withDependent("nsubj.*|expl"),
            NodePattern.N.withHead(NodePattern.N.withDependent("i?obj|obl|cop|aux(:pass)?")))
          .andNot(NodePattern.N.withPrevSibling(
            NodePattern.N.withPhraseStart(NodePattern.N.directlyAfter(NodePattern.N.form(";"))))))
      .andOr(
        NodePattern.N.withDependent("cc", NodePattern.N.form("aber|deshalb|nur")),
        NodePattern.N.noDependents("cc").andNot(
          NodePattern.N.withHead("conj|parataxis", CommonPatterns.severalDependents("nsubj(:pass)?")))
      ).andNot(
        NodePattern.N.withDependent("obl", NodePattern.N.beforeHead().withDependent("cc", NodePattern.N.form("und")))
      ).andNot(NodePattern.N.withPrevSibling(
        NodePattern.or(NodePattern.N.withPhraseEnd(NodePattern.N.form(".*\\..+").andNot(DateChecker.dottedDateNode)
            .noForm("(\\p{L}{1,2}\\.)+\\p{L}")),
          NodePattern.N.withPhraseEnd(
            NodePattern.N.form(".*\\..*").directlyBefore(CommonPatterns.capitalized)))))
      .andNot(NodePattern.N.withPhraseStart(
        CommonPatterns.dot.directlyAfter(NodePattern.N.pos("ABK.*")).directlyBefore(CommonPatterns.capitalizedMiddle)))
      .andNot(NodePattern.N.withPrevSibling(
        NodePattern.N.withHeadRelation("aux.*").withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound|advmod|punct")))
      .andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("conj").pos(".*AUX.*")
        .withOnlyDependents(NodePattern.N.withHeadRelation("cc"))))
      .noDependents("case|aux.*|expl",
        NodePattern.N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound"))
      .andNot(
        CommonPatterns.possiblySkipUp("conj",
          NodePattern.N.withDependent("xcomp", NodePattern.N.withDependent("cc"))))
      .withPhraseStart(notAfterConj.andNot(
        NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("case").afterHead())));

  /**
   * Inserts a comma after the word before the clause and reports both words. Where the clause
   * start is ambiguous, the comma may go before the start word or after it, so both positions are
   * tried.
   */
  private static NodePattern coordinationComma() {
    NodePattern addCommaBeforeAndHighlight = noPunctAroundBefore.correct(NodeCorrector.insertAfterPrevious(","))
      .includeIntoReport().directlyAfter(NodePattern.N.includeIntoReport());
    return needCoordinationComma.withPhraseStart(
        NodePattern.or(
          ambiguousStart.and(addCommaBeforeAndHighlight).directlyBefore(addCommaBeforeAndHighlight),
          NodePattern.N.directlyAfter(ambiguousStart.and(addCommaBeforeAndHighlight))
            .and(addCommaBeforeAndHighlight),
          addCommaBeforeAndHighlight))
      .message("Fehlendes Komma in einer Satzreihe?");
  }

  /**
   * Finds inserted clauses or phrases and lets CommaLicense require commas on both sides. The
   * phrase end must not already be followed by punctuation, and phrases after a wh-word are
   * excluded.
   */
  private static NodePattern parentheticalComma() {
    // A short speech-verb parataxis with only a subject and punctuation, as in "meinte er", with
    // no quote next to it.
    NodePattern verbNSubjParataxis =
      SemanticRules.directSpeechVerb.withHeadRelation("parataxis")
        .withOnlyDependents(NodePattern.N.withHeadRelation("punct|nsubj"))
        .withDependent("nsubj", NodePattern.N.directlyAfterHead().directlyBefore(
          NodePattern.not(GermanTreePatterns.anyQuotation)
            .andNot(CommonPatterns.skipForward(NodePattern.PUNCT,
              NodePattern.N.withHeadRelation("mark"))))).directlyAfter(
          NodePattern.not(GermanTreePatterns.anyQuotation));
    return NodePattern.or(
        NodePattern.or(
          // with "und zwar", "und" must be attached to "zwar"
          NodePattern.N.withDependent("advmod", NodePattern.N.inFormSequence(1, new String[]{"und", "zwar"})).withNextSibling(
            NodePattern.N.withHeadRelation("conj")),
          NodePattern.N.withHeadRelation("appos").withDependent("aux").withDependent("cop"),
          // noun phrase parsed as "appos" of a preceding noun
          SpellingRules.noun.noPos(".*GEN.*")
            .withHead(
              "appos",
              SpellingRules.noun.noLemma("Gru(ss|ß)")
                .markAs("Head")).noLabel("MISC").withPhraseStart(
              NodePattern.N.withHeadRelation("det(:poss)?")
                .directlyAfter(NodePattern.N.alreadyMarkedAs("Head"))).withDependent(".*",
              NodePattern.N.afterHead()).noDependents("conj"),
          NodePattern.N.withHeadRelation("parataxis").andOr(
              NodePattern.or(NodePattern.N.pos("VER.*"),
                // Sie wurden ursprünglich über 40.000 Euro ausgegeben,
                NodePattern.N.pos("ADJ:PRD:GRU").withDependent("cop")
              ).withDependent("nsubj.*|expl", NodePattern.N.noDependents("case")),
              // parsed as noun: "So kommen wir ..."
              SpellingRules.noun.withPhraseStart(
                NodePattern.N.form("so")))
            .andNot(
              SemanticRules.directSpeechVerb.withDependent("nsubj",
                NodePattern.N.directlyAfterHead()).and(
                CommonPatterns.firstPhrase))
            .andNot(
              NodePattern.N.withPrevSibling(
                NodePattern.not(GermanTreePatterns.clause).and(CommonPatterns.firstWord)))
            .andNot(NodePattern.N.withPrevSibling(
              NodePattern.N.withHead("appos", NodePattern.ROOT)))
            .andNot(
              NodePattern.N.withNextSibling(
                NodePattern.N.withHeadRelation("parataxis").withNextSibling(
                  NodePattern.PUNCT)))
            .andNot(NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("conj"))
                .withPhraseEnd(
                  NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("cc"))))
            .noDependents("conj").noDependents("nsubj.*",
              NodePattern.N.pos("KON:UNT")).andNot(
              NodePattern.N.withPhraseStart(NodePattern.N.directlyAfter(CommonPatterns.dot))).andNot(
              NodePattern.N.withPhraseEnd(NodePattern.PUNCT).withPhraseStart(
                NodePattern.or(NodePattern.PUNCT, NodePattern.N.directlyAfter(NodePattern.PUNCT))))
            .andNot(NodePattern.N.directlyAfter(GermanTreePatterns.ambiguousQuotation))
            .andNot(NodePattern.N.inFormSequence(1, new String[]{"das", "hei(ss|ß)t"}))
            // [Gott sei Dank, wir haben Stöcke!]
            .andNot(NodePattern.N.inFormSequence(1, new String[]{"Gott", "sei", "Dank"})))
          .andOr(NodePattern.N.withNextSibling(NodePattern.N), NodePattern.N.withHeadRelation("appos"))
          .andNot(youKnowWho),
        NodePattern.N.withDependent("advmod", gerneAuch),
        NodePattern.N.withHead("appos|conj", NodePattern.ROOT).withPhraseStart(
          NodePattern.N.form("nämlich|insbesondere")),
        verbNSubjParataxis)
      .andNot(NodePattern.N.after(
        NodePattern.N.form("(wer|wen|wem|wann|wie|wo(hin|her)?|welch)")))
      .withPhraseStart(
        NodePattern.not(CommonPatterns.capitalizedMiddle.directlyAfter(CommonPatterns.upperCase)))
      .withPhraseEnd(
        NodePattern.not(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("punct"))).includeIntoReport())
      .and((node, match) ->
        CommaLicense.surroundWithCommas(match, node.phraseStart(), node.phraseEnd(),
          "Fehlende Satzzeichen vor einem eingeschobenen Satz oder Ausdruck?",
          "Fehlende Satzzeichen nach einem eingeschobenen Satz oder Ausdruck?",
          "Fehlende Satzzeichen bei einem eingeschobenen Satz oder Ausdruck?",
          commaOrOpening, commaOrClosing));
  }

  /**
   * Words that may stand at the left edge of a coordinated clause before its real start.
   */
  static final NodePattern eatLeft =
    NodePattern.or(
      NodePattern.N.withHeadRelation("cc"),
      NodePattern.N.form("nur|auch|doch").beforeHead(),
      NodePattern.N.form("zumindest"),
      NodePattern.N.withHeadRelation("advmod").inFormSequence(0, new String[]{".+mal", "p(er|ro)"})
    );

  /**
   * Word sequences that the parser tends to read wrongly as the beginning of a clause.
   */
  static final NodePattern misparsedClauseBegin = NodePattern.or(
    NodePattern.N.form("mal").withDependent("det", NodePattern.N.form("jedes")),
    NodePattern.N.inFormSequence(1, new String[]{"vor", "allem"}),
    NodePattern.N.inFormSequence(1, new String[]{"unter", "anderem"})
  );
  // Das ist mal zu groß
  static final NodePattern misparsedClauseEndNext = NodePattern.or(
    NodePattern.N.form("mal"),
    NodePattern.N.withHeadRelation("ccomp").noDependents(".*"),
    NodePattern.N.withHeadRelation("aux").afterHead(),
    NodePattern.N.withHeadRelation("cop").directlyAfter(
      Case.definitelyTransitive.pos("VER:PA2:.*")
        .noDependents("obj|cop")
    )
  );

  // Dann wäre dann noch das Problem mit dem Käse
  static final NodePattern misparsedClauseEndPrev =
    NodePattern.N.form("dann").directlyAfter(NodePattern.N.withHeadRelation("cop|aux(:pass)?"));

  /**
   * Finds a ccomp under a speech verb whose conj child is not a separate clause. Each verb is
   * marked by its finite part, the auxiliary if it has one and the verb itself if not, and a real
   * clause split needs the two marked verbs to differ in mood or number.
   */
  private static final NodePattern withMisattachedConjDependent =
    NodePattern.N
      // sagte <aber morgen komme ich nicht mehr vorbei>
      // VS
      // glaubte <frisch gebackene NLPler der Kategorie II bearbeiten ein solches Thema>
      .withHead("ccomp", SemanticRules.directSpeechVerb).andOr(
        NodePattern.N.noDependents("aux(:pass)?|cop").pos(
          "VER.*:[123]:.*").markAs("HeadVerb"),
        NodePattern.N.withDependent("aux(:pass)?|cop",
            NodePattern.N.markAs("HeadVerb"))
          .noDependents("aux(:pass)?|cop",
            NodePattern.not(NodePattern.N.alreadyMarkedAs(
              "HeadVerb")))
      )
      .withDependent("conj", NodePattern.not(
          NodePattern.N.withDependent("advmod|mark|nsubj(:pass)?|i?obj|obl|nmod|compound",
            GermanTreePatterns.whPhrase))
        .noDependents("nsubj(:pass)?")
        .andNot(GermanTreePatterns.whPhrase)
        .andOr(NodePattern.N.noDependents("aux(:pass)?|cop").pos("VER.*:[123]:.*").markAs("ConjVerb"),
          NodePattern.N.withDependent("aux(:pass)?|cop",
              NodePattern.N.markAs("ConjVerb"))
            .noDependents("aux(:pass)?|cop",
              NodePattern.not(NodePattern.N.alreadyMarkedAs(
                "ConjVerb"))))
      )
      .andOr(
        // both verbs with or both without auxiliaries, or one of them not an infinitive or participle
        NodePattern.N.noDependents("aux(:pass)?|cop").withDependent("conj",
          NodePattern.N.noDependents("aux(:pass)?|cop")),
        NodePattern.N.withDependent("aux(:pass)?|cop").withDependent("conj",
          NodePattern.N.withDependent("aux(:pass)?|cop")),
        NodePattern.N.noPos(".*(INF|PA2).*").noDependents("aux(:pass)?|cop"),
        NodePattern.N.withDependent("conj", NodePattern.N.noPos(".*(INF|PA2).*"))
      ).andOr(
        // head verb and conjunct verb differ in mood or number
        NodePattern.markedNodeMatches("HeadVerb", NodePattern.N.onlyPos(".*KJ2.*"))
          .and(NodePattern.markedNodeMatches("ConjVerb", NodePattern.N.noPos(".*KJ2.*"))),
        NodePattern.markedNodeMatches("HeadVerb", NodePattern.N.onlyPos(".*SIN.*")).and(
          NodePattern.markedNodeMatches("ConjVerb",
            NodePattern.N.onlyPos(".*(PLU|INF).*"))),
        NodePattern.markedNodeMatches("HeadVerb", NodePattern.N.onlyPos(".*(PLU|INF).*")).and(
          NodePattern.markedNodeMatches("ConjVerb", NodePattern.N.onlyPos(".*SIN.*")))
      );


  /**
   * An acl, or a ccomp with a definite-article argument, followed by an "und" conjunct with no
   * subject of its own. That conjunct probably belongs inside the acl, so no comma is expected
   * before it.
   */
  private static final NodePattern aclWithMisattachedConjAfter =
    NodePattern.or(
        NodePattern.N.withHead("acl", NodePattern.not(NodePattern.N.withHeadRelation("appos"))),
        NodePattern.N.withHeadRelation("ccomp")
          .withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound",
            GermanTreePatterns.firstInPhraseAfterCommasOrConj.pos("ART:DEF.*"))
      ).markAs("Acl")
      .andNot(NodePattern.N.withPhraseEnd(NodePattern.or(CommonPatterns.parenthesis, CommonPatterns.HYPHEN_LIKE_NODE)))
      .noDependents("nsubj(:pass)?|i?obj|obl", NodePattern.N.pos("PRO:RIN.*"))
      .withNextSibling(NodePattern.N.withHeadRelation("conj")
        .andNot(
          // Die Polizei verhörte den Jungen, dessen Auto er geklaut und (ein?) Beil gestohlen hat.
          NodePattern.N.pos("SUB.*").withDependent("case",
            NodePattern.not(NodePattern.N.directlyAfter(NodePattern.N.form("nicht")))
          )
        )
        .withPhraseStart(NodePattern.N.withHeadRelation("cc").form("und"))
        .andOr(NodePattern.not(GermanTreePatterns.clause).noDependents("nsubj(:pass)?"),
          NodePattern.N.noDependents("nsubj(:pass)?|expl").andOr(
            NodePattern.markedNodeMatches("Acl", NodePattern.N.withDependent("nsubj(:pass)?",
              NodePattern.N.pos("ART:DEF.*"))),
            NodePattern.N.noDependents("obj")
          ),
          NodePattern.N.noDependents("obj").and(
            NodePattern.markedNodeMatches("Acl", NodePattern.N.withDependent("obj",
              NodePattern.N.pos("ART:DEF.*"))))
        )
        .noDependents("acl")
      );
}
