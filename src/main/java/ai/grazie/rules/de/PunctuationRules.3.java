package ai.grazie.rules.de;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PunctuationRules {

  // A comma or any stronger punctuation mark
  static final NodePattern commaOrStronger = NodePattern.or(
      CommonPatterns.ellipsis,
      NodePattern.N.form("[,.;:!?|/]"),
      NodePattern.PUNCT.form("..+"),
      CommonPatterns.arrow
  );

  /**
   * Matches at the first word of the sequence "gerne auch".
   */
  private static final NodePattern gerneAuch = NodePattern.N.inFormSequence(0, new String[]{"gerne", "auch"});

  // An adverb that repeats its previous sibling, e.g. "sehr sehr"
  static final NodePattern repeatedAdv = NodePattern.N.form("richtig|sehr|so|wirklich|ziemlich|ganz|viel|super|leider|vielleicht")
      .withHeadRelation("advmod").markAs("Adv")
      .withPrevSibling(NodePattern.N.withHeadRelation("advmod").sameWordAs("Adv"));

  // Missing comma between parts of one clause
  private static NodePattern singleInClauseComma() {
    // Shared by several alternatives below.
    NodePattern advmod = NodePattern.N.withHeadRelation("advmod");

    // A place already separated by one of these marks needs no inserted comma; the closing andNot
    // checks both the node itself and the node before it.
    NodePattern noCommaAnchor = NodePattern.or(
        // A dot after an abbreviated day of the week doesn't count
        commaOrStronger.andNot(CommonPatterns.dot.directlyAfter(SemanticRules.daysOfWeekAbbr)),
        // Quotes, dashes and brackets separate the parts as well
        GermanTreePatterns.anyQuotation, GermanTreePatterns.dashes, NodePattern.N.form("[(<)>\\]\\[]")
    );

    // Used by the "Ja", "Nein" and "Na ja" alternatives.
    NodePattern discourse = NodePattern.N.withHeadRelation("discourse");
    // The last word before a final question mark, the spot where question tags sit.
    NodePattern lastBeforeQuestionMark = CommonPatterns.lastWord.directlyBefore(CommonPatterns.questionMark);
    // Every alternative names the word where the comma is missing; the comma is inserted before
    // it, and the report also covers the previous word.
    return NodePattern.or(
        NodePattern.N.form("sondern").noDependents("nsubj(:pass)?|i?obj|obl|nmod|compound"),

        // Aber
        CommonPatterns.firstChildPhrase.withHead("cc", NodePattern.N.withHeadRelation("conj")).form("aber"),

        // Wenn doch / falls doch before a finite verb or "dann"
        NodePattern.not(commaOrStronger).directlyAfter(
            NodePattern.N.form("doch").directlyAfter(NodePattern.N.form("wenn|falls"))
                .directlyBefore(NodePattern.or(GermanTreePatterns.finiteVerb, NodePattern.N.form("dann").directlyBefore(GermanTreePatterns.finiteVerb)))),

        // Nämlich, insbesondere
        NodePattern.N.form("nämlich|insbesondere").beforeHead().and(CommonPatterns.firstChildPhrase).withHead(
            NodePattern.or(
                NodePattern.N.withHeadRelation("appos|conj").andOr(
                    NodePattern.N.withPhraseEnd(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("punct"))),
                    NodePattern.N.withHead(NodePattern.not(NodePattern.ROOT))
                ),
                amod.withPrevSibling(amod)
            )
        ),

        NodePattern.N.inFormSequence(0, new String[]{"und", "zwar"}).withNeighbor(1, NodePattern.N.withHead(NodePattern.not(NodePattern.N.withNextSibling(NodePattern.not(NodePattern.PUNCT))))),
        NodePattern.N.inFormSequence(0, new String[]{"vielleicht", "auch"}).andOr(
            CommonPatterns.firstChildPhrase,
            NodePattern.N.directlyAfter(advmod).withHead(NodePattern.or(
                NodePattern.N.directlyBefore(NodePattern.PUNCT),
                NodePattern.N.noDependents(NodePattern.N.afterHead())
            )),
            NodePattern.N.afterHead().withHead("advmod", NodePattern.N.withDependent("advmod", NodePattern.N.form("vielleicht").beforeHead())),
            NodePattern.N.withNeighbor(1, CommonPatterns.firstChildPhrase.withHead("advmod", advmod.afterHead()))
        ),

        CommonPatterns.firstChildPhrase.inFormSequence(0, new String[]{"und", "das"}).withNeighbor(
            1,
            NodePattern.N.withHead("conj", NodePattern.N.noPos("SUB.*NEU").withDependent("nsubj(:pass)?", NodePattern.N.noForm("das")))
        ),

        // Gegebenenfalls
        CommonPatterns.firstChildPhrase.and(GermanTreePatterns.whPhrase).withDependent("advmod", NodePattern.N.form("gegebenenfalls").directlyBeforeHead()),

        // Zum Beispiel
        zumBeispiel(),

        // Andererseits
        NodePattern.N.form("ander(er?)?seits").andOr(
            NodePattern.N.withHead(NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root").withDependent("advmod", NodePattern.N.form("einerseits"))),
            CommonPatterns.firstChildPhrase
        ),

        looksLikeSecondPartConj.andOr(
            // halb, teils
            NodePattern.N.form("halb|teils"),
            // So
            NodePattern.N.form("so").withHead(NodePattern.N.noDependents("advcl"))
        ),

        // Two numerals in a row
        NodePattern.N.pos("ZAL").withDependent("nummod", NodePattern.N.pos("ZAL").directlyBeforeHead()),

        // A digit right after the number it is a compound of
        NodePattern.N.form("[0-9]").withHead("compound", NodePattern.N.withHeadRelation("nummod")).directlyAfterHead().includeIntoReport(),

        // Coordinated nouns
        NodePattern.or(
            CommonPatterns.firstChildPhrase
                .withHead("det(:poss)?|compound",looksLikeCoordinatedNoun),
            looksLikeCoordinatedNoun
        ).withOnlyDependents(NodePattern.N.afterHead()),

        NodePattern.N.directlyAfter(
            NodePattern.or(
                CommonPatterns.firstToken,
                NodePattern.N.directlyAfter(
                    CommonPatterns.firstToken.and(NodePattern.PUNCT))
            ).form("(na)?ja|nein")
        ).withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|advmod"),


        NodePattern.N.directlyAfter(
            NodePattern.or(
                // Ja or Nein
                NodePattern.N.form("(na)?ja|nein").andOr(
                    discourse,
                    // Na ja
                    NodePattern.N.directlyAfter(NodePattern.N.form("na").and(discourse))
                ),

                // Na ja, na gut, na also and so on at the start of a sentence
                NodePattern.N.inFormSequence(1, new String[]{"na", "(ja{1,4}|gut|also|bitte|prima|super|toll|klasse|klar|und|schön)"}).directlyAfter(NodePattern.or(
                    CommonPatterns.firstToken,
                    NodePattern.N.directlyAfter(CommonPatterns.firstToken.and(NodePattern.PUNCT))
                ))
            )
        ),

        // A date after a day of the week
        NodePattern.or(
            CommonPatterns.skipUp("det",
                NodePattern.N.form("(\\d|[12]\\d|3[01])\\.([01]?\\d)\\.\\d{2}?\\d{2}")
            ),
            CommonPatterns.skipForward(
                NodePattern.N.withHeadRelation("det"),
                NodePattern.N.form("\\d|[12]\\d|3[01]")
                    .directlyBefore(CommonPatterns.dot.andNot(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE.noSpaceBefore())))
            )
        ).directlyAfter(NodePattern.or(
            SemanticRules.dayOfWeek, CommonPatterns.skipBack(CommonPatterns.dot, SemanticRules.daysOfWeekAbbr)
        )),

        // Repeated adverbs
        repeatedAdv.correct(NodeCorrector.replace("")),

        // Gerne auch
        gerneAuch.withNeighbor(
            1, NodePattern.N.withHead("advmod", NodePattern.or(
                NodePattern.N.withHeadRelation("obl").after(NodePattern.N.withHeadRelation("obl")),
                NodePattern.N.withHead("obl", NodePattern.N.withHeadRelation("[xc]comp"))
            ).afterHead())
        ).withHead(NodePattern.N.noDependents("compound:prt").noDependents("nsubj(:pass)?|i?obj|obl|nmod|compound", NodePattern.N.withDependent("acl"))),

        NodePattern.N.inFormSequence(0, new String[]{"nicht", "wahr"}).directlyBefore(lastBeforeQuestionMark),

        NodePattern.N.inFormSequence(0, new String[]{"oder", "etwa", "nicht"}).directlyBefore(NodePattern.N.directlyBefore(lastBeforeQuestionMark)),

        // Question tags before the final question mark: oder?, ja?, nein?, richtig?
        lastBeforeQuestionMark.andOr(
            NodePattern.N.form("oder"),
            NodePattern.N.form("ja|nein").withHeadRelation("advmod").noDependents(),
            NodePattern.N.form("richtig").withHead("advmod", NodePattern.N.withDependent("aux(:pass)?|cop")).directlyAfterHead()
        )
    )
        // Skip places that are already separated
        .andNot(NodePattern.N.directlyAfter(NodePattern.or(
            noCommaAnchor,
            NodePattern.N.withHeadRelation("cc")
        ))).andNot(noCommaAnchor)
        .directlyAfter(CommonPatterns.reportWithPrevWord).correct(NodeCorrector.insertBefore(", ")).message(
        // Missing comma between phrases?
        "Fehlendes Komma zwischen Satzgliedern?"
    );
  }

  /**
   * Declared after singleInClauseComma but initialised before it is called, since static fields
   * are set before methods use them.
   */
  private static final NodePattern amod = NodePattern.N.withHeadRelation("amod");

  // "zum Beispiel" or "z. B." inserted into a clause
  private static NodePattern zumBeispiel() {
    // Contexts in which "zum Beispiel" works as an inserted remark and needs a comma before it.
    NodePattern comment = NodePattern.or(
        CommonPatterns.closestDepToHead.withHead(
            "obl",
            GermanTreePatterns.clause.withHeadRelation("a(dv)?cl|ccomp").withDependent("i?obj", NodePattern.N.beforeHead())
        ).withNextSibling(NodePattern.not(NodePattern.N.withHeadRelation("obj"))),
        NodePattern.N.withHead(
            "nmod", NodePattern.or(
                NodePattern.N.afterHead().withHead("ob[jl]", NodePattern.N.withHeadRelation("a(dv)?cl|[xc]comp")),
                NodePattern.N.afterHead().withHeadRelation("parataxis|obj").noDependents("nsubj(:pass)?")
            )
        ),
        NodePattern.N.beforeHead().withHead("nmod", NodePattern.N.withHeadRelation("appos").afterHead()),
        NodePattern.N.withHead(amod.withPrevSibling(amod))
    );
    // For "z. B." the neighbour checked is at index 2, because "z" and "." take the first two
    // places of the sequence.
    return NodePattern.or(
            NodePattern.N.inFormSequence(0, new String[]{"zum", "Beispiel"}).withNeighbor(1, comment),
            NodePattern.N.inFormSequence(0, new String[]{"z", "\\.", "B", "\\."}).withNeighbor(2, comment)
        )
        .and(CommonPatterns.firstChildPhrase).andNot(NodePattern.N.directlyAfter(NodePattern.N.form("wie")));  // wie zum Beispiel
  }

  // A word glued between two hyphens
  private static final NodePattern youKnowWho = NodePattern.N.noSpaceAfter().noSpaceBefore().directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE).directlyAfter(CommonPatterns.HYPHEN_LIKE_NODE);

  // A new sentence that starts without a dot after the previous one
  private static NodePattern missingDot() {
    // A head with its own subject or expletive is taken as a sign of a full clause.
    NodePattern hasSubjDependent = NodePattern.N.withDependent("nsubj(:pass)?|expl");
    // The candidate previous word must end in a letter; "dann" is excluded and a dotted date also
    // counts as a sentence end.
    NodePattern capitalizedAfterNoDot = CommonPatterns.capitalizedMiddle
        .directlyAfter(
          // Possible end of the previous sentence
          NodePattern.or(
              NodePattern.N.form("[.\\d\\p{L}'`´’]*\\p{L}").noForm("dann"),
              DateChecker.dottedDateNode
          ).andNot(
              NodePattern.N
                  .withHeadRelation("a(dv)?cl|ccomp|csubj(:pass)?|parataxis")
                  .andOr(
                      NodePattern.N.noDependents(),
                      NodePattern.N.lemma("sein").pos(".*AUX.*")
                  )
          ).markAs("DotAnchor")
              // Not inside a hyphenated chain
              .andNot(NodePattern.N.withHead(youKnowWho))
              // Upper-case words of three or more letters are likely abbreviations
              .andNot(CommonPatterns.upperCase.form(".{3,}"))
              // Skip roots that are neither nouns nor names and have no arguments
              .andNot(NodePattern.ROOT.noPos("(SUB|EIG).*").noHeadRelation("xcomp").noDependents("nsubj(:pass)?|i?obj|obl|nmod|compound"))
              .includeIntoReport()
              .andOr(
                  // WH-questions
                  NodePattern.N.withHead(
                      NodePattern.ROOT
                          .withPhraseStart(CommonPatterns.skipForward(NodePattern.PUNCT, GermanTreePatterns.whPhrase.withHeadRelation("advmod")))
                  ).correct(NodeCorrector.insertAfter("?")),

                  // Other sentences
                  NodePattern.N.correct(NodeCorrector.insertAfter("."))
              )
        ).andNot(NodePattern.N.form("weil").withHead(NodePattern.N.afterHead()));

    // A subordinate or parataxis clause with its own subject, outside a hyphen-glued chain, is
    // treated as a sentence that could stand alone.
    NodePattern looksLikeSeparateSentence = hasSubjDependent.withHeadRelation("a(dv)?cl|parataxis").andNot(youKnowWho);

    // Marks set on the previous word ("DotAnchor") and on parataxis clauses ("Parataxis") are read
    // back by the alternatives below, so the mark must be set before it is used.
    return NodePattern.N.withPhraseStart(capitalizedAfterNoDot).andOr(
        // A clause attached as parataxis or as a conjunct of the root
        NodePattern.N.markAs("Parataxis").andOr(
            hasSubjDependent,
            NodePattern.N.withDependent("aux(:pass)?|cop", NodePattern.N.noPos("VER.*INF.*")),
            NodePattern.N.noPos("VER.*INF.*"),
            NodePattern.N.noDependents("ob[jl]|iobj|advmod")
        ).andOr(
            NodePattern.N.withHead("parataxis", NodePattern.not(
                NodePattern.N.withOnlyDependents(NodePattern.N.alreadyMarkedAs("Parataxis"))
            )),
            GermanTreePatterns.clause.withHead("conj", NodePattern.ROOT).andNot(NodePattern.N.withOnlyDependents(NodePattern.or(
                NodePattern.PUNCT,
                NodePattern.N.withHeadRelation("cc")
            )))
        ).afterHead().andNot(youKnowWho),

        NodePattern.N.withPrevSibling(looksLikeSeparateSentence.withPhraseEnd(NodePattern.N.alreadyMarkedAs("DotAnchor"))),

        hasSubjDependent.andNot(youKnowWho).withDependent(".*", CommonPatterns.closestDepToHead.and(looksLikeSeparateSentence).withPhraseStart(CommonPatterns.firstToken).withPhraseEnd(NodePattern.N.alreadyMarkedAs("DotAnchor"))),

        looksLikeSeparateSentence.withPhraseEnd(CommonPatterns.lastWord).andOr(
            NodePattern.N.withPrevSibling(NodePattern.N.withPhraseEnd(NodePattern.N.alreadyMarkedAs("DotAnchor"))),
            CommonPatterns.closestDepToHead.afterHead().withHead(hasSubjDependent.alreadyMarkedAs("DotAnchor"))
        )
        // Missing dot at the end of sentence
    ).message("Fehlt der Punkt am Ende des Satzes?");
  }

  /**
   * Reports numbers whose digit grouping does not follow DIN 5008, with the message depending on
   * whether the number is money and which divider is used.
   */
  private static NodePattern numberFormatting() {
    // When true, four-digit numbers would be grouped too; as set, only numbers of five or more
    // digits are.
    boolean fixFourDigits = false;
    String separators = "[,.]";

    // Time and dates
    // 11.11, 13.14
    NodePattern looksLikeTimeOrDate = NodePattern.or(
        NodePattern.N.form("\\d{1,2}\\.\\d{1,2}"),
        // Time with minutes but without : or . between hours and minutes.
        NodePattern.N.form("\\d{1,2}").directlyBefore(NodePattern.N.form("\\d\\d"))
    );

    // Money is recognised through the head of the number, found by skipping up through nummod
    // links to a currency code, symbol or name.
    NodePattern money = // 44 EUR
        // 34,23 Euro
        CommonPatterns.skipUp("nummod", NodePattern.or(
            NodePattern.N.form("EUR|USD|RUR|RM|CHF|[$£€¥₽]"),
            SemanticRules.currencyName,
            // US-Dollar
            NodePattern.N.inFormSequence(0, new String[]{"US", "-", "Dollar|\\$"})
        ));

    // A run of digit groups joined by comma, dot or whitespace; the lookahead rejects a number
    // followed by a digit, ":", "-" or "/", so times, ranges and fractions are left out.
    Pattern numPattern = Pattern.compile("\\d+([" + separators + "\\s]\\d+)*(?!/?[\\d:-])");

    // A candidate starts with a non-zero digit and has only three-digit or "00" groups after
    // separators, so "0,5" or "1,5" never match here.
    return NodePattern.N.form("[123456789]\\d*(" + separators + "(\\d{3}|00))*").andOr(
        CommonPatterns.skipUp("conj", NodePattern.or(
            NodePattern.N.withHeadRelation("nummod"),
            NodePattern.N.withHead("nmod", NodePattern.N.withHeadRelation("nummod")),
            NodePattern.N.withHeadRelation("nmod").withPrevSibling(NodePattern.N.withHeadRelation("nummod"))
        ).andOr(
            NodePattern.N.beforeHead(),
            NodePattern.N.withHead(NodePattern.N.withHeadRelation("nummod"))
        )),

        // über / unter before the number's head
        NodePattern.N.form("\\d{2,}" + separators + ".+").withHeadRelation("appos|nmod").withDependent("advmod|case", NodePattern.N.form("über|unter").directlyBeforeHead()).afterHead(),
        NodePattern.N.withHeadRelation("conj").withDependent("nsubj|ob[lj]", NodePattern.N.beforeHead())
    ).andNot(NodePattern.N.directlyAfter(NodePattern.N.form(".*\\d.*"))).andNot(
        // Amounts with ",00" or ".00" before a currency
        NodePattern.N.form(".+" + separators + "00").directlyBefore(NodePattern.or(SemanticRules.currencyName, NodePattern.N.form("[$£€¥₽]")))
    ).andOr(
        // 3 000
        NodePattern.N.form(".+[" + separators + "\\s].+"),
        NodePattern.N.withHead(money),
        NodePattern.N.withHead(CommonPatterns.skipUp("nummod", NodePattern.not(NodePattern.N.pos("EIG.*").noDependents("flat"))
            .andNot(NodePattern.not(Case.hasMisparsedFlatHeadDependent).onlyPos(".*SIN.*"))
            .noLemma("Jahr")
            .andOr(
                CommonPatterns.withNumberLikeForm,
                NodePattern.N.anyPos(),
                // %
                NodePattern.N.form("%|.+[^\\p{L}].+"),
                GermanTreePatterns.englishWord,
                // Units
                NodePattern.N.form("[Kk][GgMmTt]|[Kk][Ww][Hh]|[Mk]t|[kKmMgGTPEZY]i?[Bb]|g|k?m[²³]"),
                Case.hasMisparsedFlatHeadDependent
            ))
        )).andNot(looksLikeTimeOrDate)
            .andNot(NodePattern.N.withHead(NodePattern.or(
                // Mai 2019
                GermanDateChecker.monthName,
                // Ende 2018
                NodePattern.N.form("ende|beginn|jahr|uhr")
            ))).and((firstNode, match) -> {

              // Offsets here are into the whole tree text, so the replacement range from start to
              // start + end covers the raw characters matched from this node on, which may span
              // several tokens such as "3 000".
              int start = firstNode.startOffset();
              String text = firstNode.tree().text().substring(start);
              Matcher matcher = numPattern.matcher(text);
              // Only text that starts with a number the pattern accepts is handled; otherwise the
              // match is dropped.
              if (!matcher.lookingAt()) return null;

              int end = matcher.end();
              String numberText = text.substring(0, end);
              // Every non-digit is removed, so "1.234,5" becomes "12345"; separators are not read
              // as a decimal point, which is why amounts ending in ",00" are excluded elsewhere.
              String numberTextClean = numberText.replaceAll("\\D", "");

              // More than 15 digits after stripping separators is rejected so that Long.parseLong
              // cannot overflow; 15 digits stay well below the long range.
              if (numberTextClean.length() > 15) return null;
              long number = Long.parseLong(numberTextClean);

              boolean isMoney = money.matches(firstNode.head());

              // Money written with a trailing ",00" or ".00" is left alone, because stripping
              // separators would turn "12,00" into 1200.
              if (isMoney && numberText.matches(".+" + separators + "00")) return null;

              String divider = (number < 10000 && !fixFourDigits) ? "" : (isMoney && !GermanParameters.VARIANT.getValue(firstNode.tree()).equals("CH") ? "." : "\u00A0");
              // The German locale groups thousands with ".", and that dot is then swapped for the
              // chosen divider.
              String replacement = String.format(Locale.GERMAN, "%,d", number).replaceAll("\\.", divider);
              // If the text already has the wanted form, nothing is reported.
              if (replacement.equals(numberText)) return null;

              String message = divider.isEmpty()
                  ? "Überflüssige Trennzeichen in einer Zahl?"
                  : isMoney
                  ? divider.equals(".")
                      // Money separated with dot
                      ? "Nach DIN 5008 sind die Ziffern bei längeren Geldbeträgen durch Punkte zu gruppieren"
                      // Money separated with NBSP
                      : "Verwenden Sie geschützte Leerzeichen, um die Ziffern bei längeren Geldbeträgen zu gruppieren"

                  // Regular numbers
                  : "Nach DIN 5008 sind die Ziffern bei längeren Zahlen durch geschützte Leerzeichen zu gruppieren";

              return match.withCorrector(NodeCorrector.rawReplace(start, start + end, replacement)).withMessage(message);
            });
  }

  /**
   * Not referenced in these rules.
   */
  private static final NodePattern derselbe = NodePattern.N.lemma("derselbe");

  // Short words unknown to the spellchecker, or any single character
  private static final NodePattern noSpaceWithEllipsis = NodePattern.or(
      NodePattern.custom(node -> !node.tree().treeSupport().isAcceptedBySpellchecker(node.form())).form(".{2,5}").noForm("bla").noLabel(".*"),
      NodePattern.N.form(".")
  );

  // A hyphen surrounded by spaces between two parts of one word; joins them as "Start-End"
  private static final NodePattern extraSpaceBeforeHyphen = NodePattern.N.directlyBefore(NodePattern.N.markAs("End"))
      .directlyAfter(NodePattern.N.markAs("Start"))
      .andOr(
          NodePattern.N.directlyAfter(NodePattern.N.form("\\.[a-z]+")).directlyBefore(SpellingRules.noun.andOr(
              NodePattern.N.withHead("flat", NodePattern.N.alreadyMarkedAs("Start")),
              NodePattern.N.withDependent("compound", NodePattern.N.alreadyMarkedAs("Start"))
          )),
          NodePattern.N.directlyAfter(NodePattern.N.noPos().withHead("compound", NodePattern.N.alreadyMarkedAs("End"))),
          NodePattern.N.directlyAfter(
              NodePattern.N.inFormSequence(2, new String[]{"x", ":", "[A-Za-z]+"}).withNeighbor(-1, NodePattern.N.noSpaceAround()).withNeighbor(-2, NodePattern.N.withNextSibling(
                  NodePattern.N.withHeadRelation("conj").alreadyMarkedAs("End")
              ))
          ),
          NodePattern.N.directlyAfter(NodePattern.N.withHead("conj", NodePattern.N.markAs("Head")))
              .directlyBefore(NodePattern.N.withHead("flat", NodePattern.N.alreadyMarkedAs("Head"))),
          NodePattern.N.directlyAfter(NodePattern.N.label(".*")).directlyBefore(SpellingRules.noun.withHead("flat", NodePattern.N.alreadyMarkedAs("Start"))),
          NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("flat.*|nmod")).directlyBefore(NodePattern.N.withHeadRelation("flat|appos")),
          NodePattern.N.directlyAfter(NodePattern.N.withHead("flat.*", NodePattern.N.markAs("Compound")).directlyAfterHead()).directlyBefore(NodePattern.N.withHeadRelation("amod").withDependent("compound", NodePattern.N.alreadyMarkedAs("Compound")))
      ).message(
          // Überflüssiges Leerzeichen?
          "Überflüssiges Leerzeichen?"
      ).and((node, match) -> {
        // Both marks are set by the pattern above, so they are present whenever this runs.
        Node start = match.getMarkedNode("Start");
        Node end = match.getMarkedNode("End");
        // The whole span from "Start" to "End", spaces and hyphen included, is rewritten as
        // "Start-End" with no spaces.
        return match.withCorrector(NodeCorrector.rawReplace(
            start.startOffset(), end.endOffset(), start.form() + "-" + end.form()
        ));
      });
}
