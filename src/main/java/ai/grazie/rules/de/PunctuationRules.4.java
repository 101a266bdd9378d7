package ai.grazie.rules.de;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FormattingIssues;
import ai.grazie.rules.common.PairedPunctuation;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import java.util.Optional;

import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.ellipsis;
import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.firstToken;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.lowerCase;
import static ai.grazie.rules.common.CommonPatterns.reportWithNext;
import static ai.grazie.rules.common.CommonPatterns.reportWithPrevWord;
import static ai.grazie.rules.common.CommonPatterns.upperCase;
import static ai.grazie.rules.common.FormattingIssues.joinAdjacentFixes;
import static ai.grazie.rules.de.GermanParameters.deAtGerman;
import static ai.grazie.rules.de.GermanTreePatterns.ambiguousQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.anyQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.apos;
import static ai.grazie.rules.de.GermanTreePatterns.closingQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.definitelyClosingQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.definitelyOpeningQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.openingQuotation;
import static ai.grazie.rules.tree.NodeCorrector.insertAfter;
import static ai.grazie.rules.tree.NodeCorrector.regexReplace;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * German punctuation pattern builders: quotation marks, ellipses, dashes, apostrophes
 * and bracket spacing.
 */
class PunctuationRules {

  /**
   * Pairs used when deAtGerman holds; every other text is checked against genericQuotes, which
   * also accepts English-style and reversed guillemets.
   */
  private static final Quotes deAtQuotes = new Quotes("„“ ‚‘ »« ›‹");
  static final Quotes genericQuotes = new Quotes("„“ ‚‘ ‘’ »« ›‹ «» ‹›");

  /**
   * True when an odd number of ‘ or ’ marks follow this node in the sentence, so one quote is
   * still unclosed ahead of it. For example, at the hyphen in "‘-Taste’" one quote follows, so 1
   * is odd and the node counts as inside.
   */
  static final NodePattern insideSingleQuotes = custom($ -> $
    .forward().filter($$ -> N.form("[‘’]").matches($$)).count() % 2 != 0);

  /**
   * Matches a token directly before ".NET" written with no spaces and followed by an upper-case
   * token, as in "ASP.NET".
   */
  private static final NodePattern beforeDotNet =
    N.directlyBefore(N.inFormSequence(0, "\\.", "NET").noSpaceAround().withNeighbor(1, upperCase));

  private static final NodePattern derselbe = N.lemma("derselbe");

  /**
   * Matches tokens that take an ellipsis with no space before it: a single dot, or a 2 to 5
   * character form the spellchecker rejects that has no label and is not "bla".
   */
  private static final NodePattern noSpaceWithEllipsis = or(
    custom(it -> !it.tree().treeSupport().isAcceptedBySpellchecker(it.form())).form(".{2,5}").noForm("bla").noLabel(".*"),
    N.form("."));

  private static NodePattern formattingIssues() {

    // Spares "data- Attribut", where the hyphen and the space after it are intended.
    NodePattern dataAttribute = N.inFormSequence(1, "data", "-").noSpaceBefore()
      .spaceAfter().directlyBefore(N.lemma("Attribut"))
      .trace("data- attribute");

    // Apostrophes ending a possessive noun (after x, s or ß) or a verb form are real apostrophes,
    // not closing quotes. They are used to exclude such nodes from the quote-pairing checks.
    NodePattern wordFinalApostrophe = N.form("['`´’]")
      .andOr(
        or(
          N.withHead("punct", N.beforeHead().withHead("nmod", N.pos("SUB.*"))),
          N.directlyAfter(
            N.form(".*[xsß]").andOr(N.withHeadRelation("nmod:poss"),
              N.withHeadRelation("nmod").withDependent("nmod:poss"),
              N.withHead("flat|case", N.withHeadRelation("nmod:poss")))
          )
        ).trace("possessive apostrophe"),
        N.directlyAfter(N.pos("VER:[123].*")).trace("verb ending apostrophe")
      );

    NodePattern pairedPunctuationSpace =
      joinAdjacentFixes(or(
        CommonPatterns.openingParen,
        definitelyOpeningQuotation,
        or(
          ambiguousQuotation,
          N.form(",")
        ).andOr(
          N.beforeHead().withHead(
            N.withDependent("punct", closingQuotation
              .afterHead()
              .markAs("AnotherQuote"))
          ),
          N.afterHead().withHead(N.noDependents(
            openingQuotation.beforeHead()
          ).withHead(N.withDependent("punct", closingQuotation
            .afterHead()
            .markAs("AnotherQuote")
          )))
        ).and(hasCompatibleQuote))
        .and($ -> {
          // skip(1) leaves out the current node itself, so only quotation marks strictly before it
          // are looked at.
          Optional<Node> firstQuoteBehind = $.back().skip(1).findFirst(i -> anyQuotation.matches(i));

          // The opening-side space check applies only when no quote precedes, or the nearest
          // preceding quote is not a definite opening one. Without this, a quote that closes an
          // earlier opening mark would be checked as an opener.
          return firstQuoteBehind.isEmpty() ||
            !definitelyOpeningQuotation.matches(firstQuoteBehind.get());
        })
        .directlyBefore(N.form("\\p{L}+"))
        .andOr(N.spaceBefore(), firstToken)
        .andNot(N.form("‘").noSpaceBefore().directlyAfter(capitalized))
        .and(PairedPunctuation.Opening.checkSpace("Fehlendes Leerzeichen",
          "Überflüssiges Leerzeichen")),
        or(
          CommonPatterns.closingParen,
          definitelyClosingQuotation,
          ambiguousQuotation.afterHead()
            .withHead(N.withDependent("punct", closingQuotation.beforeHead().markAs("AnotherQuote")))
            .and(hasCompatibleQuote)
        ).directlyAfter(N.form("\\p{L}+"))
          .andNot(N.noSpaceAfter().directlyBefore(N.form("\\p{L}+")))
          .andNot(N.directlyBefore(N.form("\\d\\d")))
          .and(PairedPunctuation.Closing.checkSpace(
            "Fehlendes Leerzeichen",
            "Überflüssiges Leerzeichen"
          ))
      );

    // Conjunction part-of-speech tags: a hyphen before one may be an elided compound part such as
    // "Ein- und Ausgang".
    NodePattern conjunction = N.pos("KON.*");

    // Marked "ClosingQuote" so the quotation fixes further down can extend their report range to
    // it and replace it.
    NodePattern anyClosingQuote = GermanTreePatterns.anyQuotation.includeIntoReport().markAs("ClosingQuote");
    NodePattern commaAsPartQuotationMark = CommonPatterns.comma
      .directlyAfter(CommonPatterns.comma)
      .withHead(or(
        N.directlyBefore(anyClosingQuote),
        N.withNextSibling(anyClosingQuote),
        N.withPhraseEnd(anyClosingQuote),
        N.withDependent("dep", GermanTreePatterns.apos.directlyAfter(GermanTreePatterns.apos).markAs("ClosingQuote"))
      ));

    // Alternatives are tried in this order, so the earlier, more specific patterns come before the
    // general whitespace and hyphen checks.
    return or(

      or(
        // double dots, except directly after question or exclamation marks
        N.form("\\.\\.")
          .andNot(N.noSpaceBefore().directlyAfter(N.form("[?!]")))
          .andNot(N.noSpaceAfter().directlyAfter(N.noSpaceAfter())
            .directlyBefore(N))
          .and(reportWithPrevWord)
          .andOr(N.directlyAfter(noSpaceWithEllipsis)
            .correct(replace(".", "…")), N.correct(replace(".", "\u00A0…"))),

        // and several other signs
        FormattingIssues.doublePunctuation.andNot(commaAsPartQuotationMark)
          .andNot(N.directlyBefore(N.directlyBefore(commaAsPartQuotationMark)))
        ).message("Überflüssiges Satzzeichen?"),

      // “Uhr” without a period
      CommonPatterns.dot.directlyAfter(N.withHead("nummod", N.form("Uhr"))
        .noSpaceAfter()).and(reportWithPrevWord)
        .message("Nach der Uhrzeit steht kein Punkt")
        .correct(replace("")),

      FormattingIssues.punctWhitespace(it -> "Nach einem Satzzeichen sollte genau ein Leerzeichen stehen")
        .andNot(N.directlyBefore(GermanTreePatterns.anyQuotation))
        .andNot(N.markAs("OpeningQuote")
          .withHead(N.withDependent("punct", GermanTreePatterns.anyQuotation)
            .withPhraseStart(N.alreadyMarkedAs("OpeningQuote"))
          ))
        .andNot(N.directlyBefore(N.withDependent("punct", GermanTreePatterns.anyQuotation
          .afterHead()
          .noSpaceBefore()
        )))
        .andNot(N.directlyAfter(N.form("\\d+"))
          .andOr(CommonPatterns.colon,
          CommonPatterns.comma.directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE)
        ))
        .andNot(CommonPatterns.colon.noSpaceAfter()
          .directlyBefore(N.form("[a-z_-]+"))),

      // ")"
      FormattingIssues.unpairedParentheses.message("Sollte hier eine schließende Klammer verwendet werden?"),

      // marks after whitespace
      FormattingIssues.endWhitespace(it -> "Unpassendes Leerzeichen vor einem Satzzeichen"),

      // Maße (Zoll)
      N.form("\"")
        .directlyAfter(N.form("\\d+"))
        .directlyBefore(N.form("\""))
        .noSpaceAround()
        .and(reportWithNext)
        .correct(replace(""))
        .message("Für Zollangaben verwenden Sie ein einzelnes Anführungszeichen"),

      // whitespace around quotes
      FormattingIssues.quoteWhitespace("Fehlendes Leerzeichen?", "Überflüssiges Leerzeichen?"),

      // quotes
      or(
        deAtGerman.and(deAtQuotes.asymmetricalRule()),
        not(deAtGerman).and(genericQuotes.asymmetricalRule()),

        comma.noSpaceAfter()
          .directlyBefore(
            N.form("[a-zöüäß]+")
              .directlyBefore(
                closingQuotation.markAs("ClosingQuote")
              )
          )
          .reportRangeTo("ClosingQuote")
          .and(((node, corrector) ->
            corrector.withCorrector(
              NodeCorrector.replace(node, "„")
                .join(NodeCorrector.replace(corrector.getMarkedNode("ClosingQuote"), "“"))))
          ),

        comma.directlyBefore(commaAsPartQuotationMark)
          .reportRangeTo("ClosingQuote")
          .and((node, corrector) -> {
            Node closingQuote = corrector.getMarkedNode("ClosingQuote");
            // The two adjacent commas ",," are replaced together by one „, so the node and its
            // right neighbour must both be commas, as commaAsPartQuotationMark guarantees.
            NodeCorrector openQuote = NodeCorrector.replaceNodes(node, node.neighbor(1), "„");
            // A closing mark written as two apostrophes covers two tokens, so both are replaced by
            // a single “. Any other closing mark is one token and is replaced alone.
            if (apos.matches(closingQuote))
            {
              return corrector.withCorrector(openQuote.join(NodeCorrector.replaceNodes(closingQuote.neighbor(-1), closingQuote, "“")));
            }
            return corrector.withCorrector(openQuote.join(NodeCorrector.replace(closingQuote, "“")));
          })
      )
        .andOr(
          // english
          N.form("“")
            .beforeHead()
            .withHead(N.withDependent("punct", N.form("[”“]")
              .afterHead()
            ))
            .message("Ersetzen Sie die englischen Anführungszeichen durch deutsche"),
          N.message("Diese Anführungszeichen gehören nicht zusammen")
        )
        .andNot(markedNodeMatches("ClosingQuote", wordFinalApostrophe)),

      FormattingIssues.openingQuoteSpaceMismatch("Anführungszeichen korrigieren?", wordFinalApostrophe),

      pairedPunctuationSpace,

      // Multiple whitespace
      FormattingIssues.multiWhiteSpace("Mehrere Leerzeichen"),

      // missing words
      FormattingIssues.trailingComma(GermanTreePatterns.clause.withDependent(".*", CommonPatterns.letterWord),
        "Unvollständiger Satz?"),

      // hyphenation
      FormattingIssues.wordSplittingHyphen("Überflüssiger Bindestrich?")
        .andNot(N.directlyAfter(GermanTreePatterns.englishWord))
        .andNot(N.directlyBefore(
          or(
            conjunction.andNot(N.withHead(derselbe)),
            N.withHeadRelation("parataxis")
          )
        ))
        .andNot(
          N.withHead(N.form("[a-zäöüß]{3,}").withHead("conj", N)).directlyBeforeHead()
        ),
      CommonPatterns.HYPHEN_NODE.directlyAfter(N.form("ein"))
        .directlyBefore(conjunction.directlyBefore(derselbe)
          .andNot(N.directlyBefore(CommonPatterns.HYPHEN_NODE)))
        .and(reportWithPrevWord).message("Überflüssiger Bindestrich?")
        .correct(replace("")),

      FormattingIssues.singleHyphenWhitespace(
        "Überflüssiges Leerzeichen?", "Fehlendes Leerzeichen",
        or(), FormattingIssues.twoEntities, or(),
        extraSpaceBeforeHyphen
      ).directlyBefore(
        not(N.pos("ZUS|PRP.*|KON.*|ABK.*")).andNot(PUNCT)
          .andNot(N.withHead("conj",
            N.directlyBefore(CommonPatterns.HYPHEN_NODE.noSpaceAfter()))
          )
      )
        .directlyAfter(not(N.pos("ZUS|(PRP|KON|ART|ADV).*")).andNot(PUNCT))
        .andNot(
          N.directlyAfter(N
            .formCaseSensitive("[a-z]+")
            .withHeadRelation("dep")
            .directlyAfter(CommonPatterns.HYPHEN_NODE.noSpaceAfter())
          ).noSpaceBefore()
        )
        .andNot(dataAttribute),


      // sentence-leading punctuation
      FormattingIssues.sentenceStartingPunctuation("Unpassendes Satzzeichen am Satzanfang"),

      // word-internal punctuation instead of following space
      FormattingIssues.wordInternalPunctuation("Fehlendes Leerzeichen?",
        "aber|doch|und|oder")
        .andNot(Gender.genderSymbolForm)
        .noFormCaseSensitive("\\p{L}+\\?\\p{Ll}\\p{L}+")
        .andNot(beforeDotNet)
        .andNot(N.withHeadRelation("compound").withDependent("punct", N.directlyAfterHead())),

      // number-word
      FormattingIssues.joinedNumberWord("Fehlendes Leerzeichen?", "EIG.*",
        it -> it.form().length() >= 4 ||
          (it.form().length() >= 2) &&
            it.hasPos("KON.*|PRP.*"))
        .noHeadRelation("compound")
        .noForm("\\d+0g?er?n")
        .noForm("1Story"),

      // .NET
      spaceBeforeDotNet(),

      // excessive ellipsis
      excessiveEllipsisGerman(),

      // no space before opening parentheses
      FormattingIssues.noSpaceWithBrackets("Fehlendes Leerzeichen?"),

      // leading hyphen
      FormattingIssues.leadingHyphen("Unnötiger Bindestrich?")
        .andNot(CommonPatterns.lastToken)
        .andNot(insideSingleQuotes)
        .andNot(N.directlyAfter(conjunction))
        .andNot(N.directlyBefore(N.inFormSequence(0, "Pop", "-", "up")))
        .andNot(N.directlyBefore(N.form("(Zeichens?|Taste|Symbol[es]?|Wert(e[sn]?|s)?)")))
        .andNot(pairedCompounds),

      missingQuestionMark(),
      hyphenSpaceConj(),
      misplacedCurrencySymbol(),
      priceRange(),

      // “:-“
      FormattingIssues.colonDash("Ein Bindestrich nach einem Doppelpunkt wird normalerweise in eine neue Zeile gesetzt"),

      wrongApostrophe(),
      commaBeforeParenthesis(),
      dotBeforeParenthesis(),
      spaceWithEllipsis()
    );
  }

  private static NodePattern spaceWithEllipsis() {
    return ellipsis
      .andOr(
        N.directlyAfter(letterWord
          .andNot(noSpaceWithEllipsis)
          .andOptionally(N.spaceAfter().markAs("HasSpace"))
          .and((node, it) -> {
            // The replacement spans from the word's start to the end of the ellipsis token. For
            // "Wort…" this gives "Wort" + U+00A0 + "…", and any plain space in between is dropped.
            final String replacement = node.form() + '\u00A0' + '\u2026';
            final boolean hasSpace = it.findMarkedNode("HasSpace") != null;
            // When the text already reads word, no-break space, ellipsis, the lambda returns null
            // so nothing is reported. An ordinary space still gets the message with "geschütztes".
            if (hasSpace && node.tree().text().substring(node.startOffset(), node.neighbor(1).endOffset()).equals(replacement)) return null;
            final String message = "Setzen Sie vor den Auslassungspunkten ein" + (hasSpace ? " geschütztes" : "") + " Leerzeichen, wenn diese für ein oder mehrere Wörter stehen";
            return it.withCorrector(NodeCorrector.rawReplace(node.startOffset(), node.neighbor(1).endOffset(), replacement)
                .batchCapable("spaceWithEllipsis"))
              .enableAutoFix()
              .withMessage(message);
          })),
        N.directlyBefore(letterWord
          .andNot(noSpaceWithEllipsis)
          .and(firstWord)
          .andNot(GermanTreePatterns.headInQuotes)
          .andOptionally(N.spaceBefore().markAs("HasSpace"))
          .and((node, it) -> {
            // Mirror of the case above: the ellipsis is followed by a no-break space and then the
            // first word, e.g. "…" + U+00A0 + "Wort".
            final String replacement = "\u2026\u00A0" + node.form();
            final boolean hasSpace = it.findMarkedNode("HasSpace") != null;
            // The span starts at the ellipsis token before the word. Output already in the target
            // form returns null, so the check stays silent.
            if (hasSpace && node.tree().text().substring(node.neighbor(-1).startOffset(), node.endOffset()).equals(replacement)) return null;
            final String message = "Setzen Sie nach den Auslassungspunkten ein" + (hasSpace ? " geschütztes" : "") + " Leerzeichen";
            return it.withCorrector(NodeCorrector.rawReplace(node.neighbor(-1).startOffset(), node.endOffset(), replacement)
                .batchCapable("spaceWithEllipsis"))
              .enableAutoFix()
              .withMessage(message);
          })));
  }

  private static NodePattern excessiveEllipsisGerman() {
    // Runs of 4 to 8 dots collapse into one "…". After an ordinary word the fix also inserts a
    // no-break space; after tokens matched by noSpaceWithEllipsis it does not.
    return N.form("\\.{4,8}")
      .andOr(
        N.directlyAfter(not(noSpaceWithEllipsis)).correct(replace("\u00A0\u2026")), // nbsp ellipsis
        N.correct(replace("\u2026")) // real ellipsis
      )
      .message("Unnötige Punkte");
  }

  private static NodePattern spaceBeforeDotNet() {
    return beforeDotNet.reportEverythingTouched()
      .correct(insertAfter(" "))
      .message("Fehlendes Leerzeichen");
  }


  private static NodePattern dotBeforeParenthesis() {
    // Two fixes: if the sentence ends with a dot after the parenthesis, the dot inside is deleted.
    // If the bracketed part starts lower case and the closing paren is last, ".)" is rewritten as
    // ").".
    return CommonPatterns.dot.markAs("Dot").includeIntoReport().directlyBefore(
      CommonPatterns.closingParen.markAs("ClosingP")
        .withHead("punct", N
          .withDependent("punct", CommonPatterns.openingParen.and(firstChildPhrase).before("ClosingP").markAs("OpeningP")))
        .andOr(
          N.directlyBefore(CommonPatterns.dot.and(lastToken))
            .and(markedNodeMatches("Dot", N.correct(replace("")))),
          markedNodeMatches("OpeningP", N.directlyBefore(lowerCase))
            .and(lastToken.includeIntoReport().correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), ").")))
        )
    )
      .directlyAfter(CommonPatterns.letterWord.noPos("ABK.*")
        .andNot(N.formCaseSensitive("(U|Mw)St"))
        .includeIntoReport())
      .andNot(FormattingIssues.abbrOrNameDot)
      .message("Der Punkt steht nicht vor der Klammer, wenn ein Satzteil eingeklammert ist");
  }

  private static NodePattern commaBeforeParenthesis() {
    // Only a comma before a parenthetical whose head is parataxis and which closes after the
    // opening paren is removed.
    return CommonPatterns.comma.markAs("Comma")
      .directlyBefore(CommonPatterns.openingParen.markAs("OpeningP")
        .withHead("punct", N
          .withHeadRelation("parataxis")
          .withDependent("punct", CommonPatterns.closingParen.after("OpeningP"))))
      .directlyAfter(CommonPatterns.letterWord.includeIntoReport())
      .correct(replace(""))
      .message("Überflüssiges Komma vor der Klammer?");
  }

  private static NodePattern wrongApostrophe() {
    // Acute accent, grave accent and left single quote are replaced with the typographic
    // apostrophe ’.
    String incorrect = "[´`‘]";
    // Suffixes that usually follow an elided letter or a genitive, e.g. "Peter´s" becomes
    // "Peter’s".
    String suffix = "(s|sche[mrns]?|ne?)";
    NodePattern afterReportedWord = N.directlyAfter(letterWord.includeIntoReport());
    return or(
      or(
        N.form(".*" + incorrect + suffix).noLabel(".*")
          .andOr(afterReportedWord, N.form(".+" + incorrect + ".+")),
        N.form("c" + incorrect + "t")
      ).correct(regexReplace("(.*)" + incorrect + "(.+)", "$1’$2")),
      N.form(incorrect + suffix).noLabel(".*")
        .correct(regexReplace(incorrect + "(.*)", "’$1")),
      N.inFormSequence(0, incorrect, suffix).noSpaceAfter()
        .correct(replace("’"))
        .reportEverythingTouched()
        .and(afterReportedWord)
    ).message("Meinten Sie einen Apostroph?");
  }


}
