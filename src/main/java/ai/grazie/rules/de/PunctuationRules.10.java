package ai.grazie.rules.de;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FormattingIssues;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

class PunctuationRules {

  /**
   * Reports a hyphen glued to a following coordinating conjunction, as in "Vor-und Nachteile", and
   * inserts the missing space; a hyphen right after a dot is excluded.
   */
  private static NodePattern hyphenSpaceConj() {
    return CommonPatterns.noSpaceHyphen
      .directlyBefore(N.withHeadRelation("cc")
        .andOr(N.spaceAfter(), N.directlyBefore(CommonPatterns.dot)))
      .directlyAfter(N.noForm(".").includeIntoReport())
      .includeIntoReport()
      .correct(NodeCorrector.insertAfter(" "))
      .message("Fehlendes Leerzeichen");
  }

  private static NodePattern hyphenToDash() {
    NodePattern digits = N.form("\\d{1,5}");
    NodePattern beforeDigitsWithPossibleHyphen = N.directlyBefore(or(CommonPatterns.HYPHEN_LIKE_NODE.directlyBefore(digits), digits));
    NodePattern afterDigitsWithPossibleHyphen = N.directlyAfter(or(CommonPatterns.HYPHEN_LIKE_NODE.directlyAfter(digits), digits));
    NodePattern separatesRange = N.directlyBefore(digits.andNot(beforeDigitsWithPossibleHyphen).includeIntoReport())
      .directlyAfter(digits.andNot(afterDigitsWithPossibleHyphen).includeIntoReport());

    NodePattern onConjHead = N.withHead(
      N.withHead("conj",
                 CommonPatterns.skipConjUp(
                   N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
                 )).markAs("Second"))
      .directlyBefore(N.withHeadRelation("cc").directlyBeforeHead())
      .directlyAfter(N.markAs("First"))
      .and((node, match) -> {
        // A pair like "Ein- und Ausgang" keeps its hyphen: if the conjunct after "und" starts with
        // the word before the hyphen, the match is dropped, otherwise only the spacing is
        // corrected.
        String second = match.getMarkedNode("Second").form();
        String first = match.getMarkedNode("First").form();
        return second.startsWith(first) ? null : match;
      });
    
    // The first branch covers a free-standing hyphen used as a dash: spaced or at the text edge,
    // not part of a compound, name, number or range, and with no dependents of its own. The second
    // branch covers numeric ranges.
    return or(
      CommonPatterns.dashLikeHyphens.includeIntoReport()
        .withHead(
          not(N.withHead(
            "compound|flat.*",
            or(N.label("ORGANIZATION|PRODUCT|EVENT"),
               N.withDependent("flat", not(CommonPatterns.letterWord)))))
            .andNot(CommonPatterns.skipConjUp(
              N.withHeadRelation("nummod"))
            )
            .andNot(N.withHeadRelation("appos")
                      .noDependents("advmod|mark|ob[jl]|iobj|nmod|appos")
                      // don't match something like "... e. V. -  External"
                      .andNot(N.withOnlyDependents(CommonPatterns.dashLikeHyphens.directlyAfter(CommonPatterns.dot))
                                .directlyBefore(CommonPatterns.dot))))
        .andNot(CommonPatterns.lastToken)
        .andNot(N.directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE))
        .andNot(N.directlyAfter(CommonPatterns.HYPHEN_LIKE_NODE))
        .andNot(separatesRange)
        .andOr(N.spaceBefore(), CommonPatterns.firstToken)
        .andOr(N.spaceAfter(), CommonPatterns.lastToken, N.directlyBefore(CommonPatterns.comma))
        .noDependents()
        .andOr(
          not(CommonPatterns.firstToken).and(CommonPatterns.reportWithPrevWord),
          not(CommonPatterns.lastToken).and(CommonPatterns.reportWithNext)
        )
        .andOr(
          onConjHead.and((node, match) -> match.withCorrector(CommonPatterns.replaceWithWhitespace(node, "- ")).withMessage("Überflüssiges Leerzeichen?")),
          custom((node, match) -> {
            // After a properly spaced colon the dash starts a new list line, so the hyphen becomes
            // a line break plus "– "; elsewhere the hyphen token alone is replaced by an en dash.
            NodeCorrector corrector = FormattingIssues.properlySpacedColon.matches(node.prevNode())
                                      ? CommonPatterns.replaceWithWhitespace(node, "\n– ")
                                      : NodeCorrector.replace(node, "–");
            // The shared batch id lets every hyphen-to-dash correction, from both branches of this
            // rule, be applied together.
            return match.withCorrector(corrector.batchCapable("hyphenToDash"))
              .withMessage("Meinten Sie den Gedankenstrich?")
              .enableAutoFix();
          })
        ),

      CommonPatterns.HYPHEN_NODE.includeIntoReport()
        .and(separatesRange)
        .andOr(
          custom(hyphen -> {
            // Range check for a hyphen between two bare numbers; separatesRange guarantees both
            // neighbours are 1-5 digits, so parseInt cannot overflow. Accepted when right is
            // larger but at most ten times left, and each side is either at most 100 or a multiple
            // of 10: "10-20" and "150-300" pass, "20-10", "5-60" and "105-300" do not.
            int left = Integer.parseInt(hyphen.neighbor(-1).form());
            int right = Integer.parseInt(hyphen.neighbor(1).form());
            return left < right && right <= left * 10 &&
              ((left <= 100) || (left % 10 == 0)) &&
              ((right <= 100) || (right % 10 == 0));
          }),
          N.inFormSequence(1, "[123][0-9]{3}", "-", "[123][0-9]{3}")
        )
        .and((node, match) -> match.withCorrector(CommonPatterns.replaceWithWhitespace(node, "–").batchCapable("hyphenToDash")).enableAutoFix())
        .message("Mit Von-bis-Angaben wird der Gedankenstrich (–) und kein Bindestrich (-) verwendet")
    );
  }
  
  /**
   * Flags punctuation after a closing formula such as "Viele Grüße," or "Alles Gute,". A
   * possessive "mein"/"unser" or a camel-case name after the comma exempts the match.
   */
  private static NodePattern noCommaAfterFarewell() {
    NodePattern markedComma = CommonPatterns.comma.markAs("Punct");
    NodePattern directlyBeforePunctuationMark = N.directlyBefore(PUNCT.and(markedComma));
    NodePattern meinX = N.withDependent("det:poss", N.form("mein(es?)?|unser(es?)?"));
    NodePattern camelCaseRef = N.formCaseSensitive(".+\\p{Ll}\\p{Lu}.+");
    NodePattern withDependentComma = N.withDependent("punct", markedComma.beforeHead()).andNot(meinX).andNot(camelCaseRef);
  
    return or(
      N.lemma(".*(gruß|wunsch)").andNot(N.inPhrase(GermanTreePatterns.clause))
        .withDependent(
          "amod",
          N.lemma("(freund(schaft)?|herz)lich|lieb|herzlich|gut|kollegial|allerbeste|schön|nett|viel|verbindlich|warm|warmherzig|aufrichtig|höflich|sonnig|winterlich|sommerlich|herbstlich|umarmend").includeIntoReport()
        )
        .andOr(
          directlyBeforePunctuationMark,
          N.withDependent("appos|vocative", withDependentComma),
          N.withNextSibling(N.withHeadRelation("appos|vocative").and(withDependentComma))
        ),
      N.form("herzlichst").and(directlyBeforePunctuationMark),
      N.inFormSequence(0, "Alles", "Gute|Liebe").withDependent("appos", withDependentComma)
    ).inPhrase(ROOT.withPhraseStart(N.reportRangeTo("Punct")))
     .message("Verwenden Sie kein Satzzeichen nach der Schlussformel")
     .and((node, match) -> {
       // The marked comma is replaced by a line break when text follows on the same line; if
       // nothing follows or a line break is already there, the comma is only removed.
       Node punct = match.getMarkedNode("Punct");
       Node next = punct.nextNode();
       if (next != null && !punct.spaceAfter().contains("\n")) {
         return match.withCorrector(NodeCorrector.rawReplace(punct.startOffset(), next.startOffset(), "\n"));
      } else {
        return match.withCorrector(NodeCorrector.replace(punct, ""));
      }
    });
  }
  
  /**
   * Suggests a dot after a bare number used as an ordinal, such as before a month name or between
   * a case word and a singular noun ("am 3 Tag").
   */
  private static NodePattern dotAfterOrdinalNumbers() {
    NodePattern caseBeforeNum = N.withDependent("case",
      or(N.form("im|zu[mr]|beim|am"),
         N.form("in|zu|bei|an|ab").directlyBefore(N.withHeadRelation("det(:poss)?"))).before("Num")
    );
    String plural = ".*PLU.*";
    String nummodOrCompoundOrAmod = "nummod|compound|amod";

    return N.form("\\d+")
      .markAs("Num")
      .and(CommonPatterns.highlightWithTrailingSpace())
      .andOr(
        N.directlyBefore(GermanDateChecker.monthName).and((node, match) ->
          match.withCorrector(NodeCorrector.rawReplace(node.endOffset(), node.neighbor(1).startOffset(), ".\u00a0"))
        ),
        N.directlyBeforeHead().withHead(
          nummodOrCompoundOrAmod,
          N.pos("SUB.*SIN.*").andNot(N.withDependent("flat", N.pos(plural).directlyAfter(CommonPatterns.HYPHEN_NODE))).noPos(plural))
           .andOr(
             caseBeforeNum,
             N.withHead(caseBeforeNum.noForm("(Jahres|Monats|Sekunden|Minuten|Stunden|Wochen).+|Uhr")),
             N.withHead(
               nummodOrCompoundOrAmod,
               N.withDependent("det")
                 .noForm("Prozent")
                 .andNot(N.withHead(
                   "compound",
                   N.withDependent("compound", not(N.alreadyMarkedAs("Num")))
                 ))
             )
           )
          .correct(NodeCorrector.insertAfter("."))
      )
      .noDependents("advmod").andNot(N.directlyAfter(N.form("als")))
      .andNot(N.directlyBefore(CommonPatterns.dot))
      .message("Ordinalzahlen benötigen einen Punkt");
  }
  
  /**
   * Two spacing cases: "3.Platz" gets a space after the dot, and a day number followed by dot and
   * month gets a non-breaking space after the dot.
   */
  private static NodePattern spaceAfterOrdinalNumbers() {
    return or(
      N.formCaseSensitive("\\d+\\.\\p{Lu}\\p{L}+")
        .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
        .correct(NodeCorrector.regexReplace("(\\d+\\.)(.+)", "$1 $2"))
        .message("Bei Ordnungszahlen folgt auf den Punkt ein Leerzeichen"),
      N.form("\\d{1,2}").noSpaceAfter().directlyBefore(CommonPatterns.dot.spaceAfter().directlyBefore(GermanDateChecker.monthName)).and((num, match) -> {
        String space = num.neighbor(1).spaceAfter();
        // Already non-breaking, so nothing to report.
        if (space.equals("\u00a0")) return null;

        // The report spans number, dot and month so the whole date is highlighted.
        return match.withCorrector(NodeCorrector.rawReplace(num.neighbor(1).endOffset(), num.neighbor(2).startOffset(), "\u00a0"))
                    .withReportedRange(num.startOffset(), num.neighbor(2).endOffset(), num.tree());
      }).message("Bei Datumsangaben folgt auf den Punkt ein geschütztes Leerzeichen")
    );
  }
  
  /**
   * Removes the dot in "um 9.Uhr" or "um 9. Uhr", where the number is a clock time, not an
   * ordinal.
   */
  private static NodePattern noDotAfterCardinalNumbers() {
    return or(
      N.formCaseSensitive("\\d+\\.Uhr").withDependent("case", N.form("um"))
        .correct(NodeCorrector.regexReplace("(\\d+)\\.(.+)", "$1 $2")),
      N.form("\\d{1,2}")
        .withHead("nummod", N.form("Uhr").withDependent("case", N.form("um")).markAs("Head"))
        .noSpaceAfter().directlyBefore(
          CommonPatterns.dot.spaceAfter().directlyBeforeHead().withHead("punct", N.alreadyMarkedAs("Head"))
                        .correct(NodeCorrector.replace(""))
        ).reportEverythingTouched()
    ).message("Auf Kardinalzahlen folgt kein Punkt");
  }
  
  static final NodePattern dipl = N.form("Dipl\\.?");
  
  /**
   * Normalises diploma and doctoral abbreviations to dots plus a hyphen, e.g. "Dipl Ing" to
   * "Dipl.-Ing.".
   */
  private static NodePattern dotsAndHyphenInDiplomaDegrees() {
    // Abbreviated fields get a dot appended; full titles in area do not.
    String areaAbbr = "(Angl|Anim|(Berufs|Heil|Wi)?päd|Bibl|Bio(l|in[fg]|math|chem|geogr|phys|technol)?|Chem(\\.oec)?|Demogr|Des|Dok|Dolm|Dram|(Fin|Immobilien|Land|Verw|Volks|Forst|Staats|Betriebs)w|Filmkomp|Ges\\.oec|Geo(gr|inf|l|ökol|phys)|Germ|Geront|G[hw]l|Gyml|Hdl|Hist(\\.Sc)?|Hydrol|Inf(orm|\\.(Wirt|wiss))?|(Sicherheits|Forst|Sport)?Ing|Journ|(Wi\\.)?Jur|Kam|Kf(m|fr?)|Krim|Kult|Komm\\.Psych|Kult\\.arb|(Kunst|Musik)therap|(Lebensmittel|LM)chem|Ling|Logist|Math?|Medien(inform|ök|w(iss)?)|Me[dt]|Mikrobiol|Min|Musikl|NanoSc|Nau?t|(Neuro|System|Umwelt|Freizeit|Sprech)wiss|Pfl|Pharm|Phil|Phys(\\.Ing)?|Pol|Prähist|Psych|Re[dg]|Rest|Rpfl|Rom|Schau|Schnittm|Soz((ial|\\.)päd|w|\\.(jur|w|Ök))?|Sport(l|wiss)|Sprachm|Stat|Stom(at)?|Szene[bm]|Techn(oinform)?|Tonm|Übers|Wirt(schafts(psych|math)|chem|l)?|Wigeo|Wiss\\.org|WiWi|Oec|Ök|Orient|Oz|Verk.wirtsch|(Wi(rt(sch)?)?|Comp|Re[lgh]|Tech|Ver[sw]|Kunst|Mus|Chem|Ing|Landsch|Vet|Sicherheits|Verw|Komm|LM)\\.?)";
    String area = "(UWT|A(gr|rchiv)ar|(Humanbi|Orientarchäo)loge|(Braumeister|(Energie|Holz|Kultur)wirt|(Ergo|Physio)therapeut|(Fach)?Übersetzer|Künstler|Mediator|Kunstpädagoge|Lehrer|Medien(berater|gestalter|wirt))(in)?)";

    return or(
      N.form("Dipl").directlyBefore(
        CommonPatterns.skipForward(
          N.form("[.-]"),
          or(
            or(N.inFormSequence(0, "Wirt(sch)?", "\\.", "Inf(orm)?")
                 .andOptionally(N.withNeighbor(1, N.noSpaceAfter().markAs("noSpace"))),
               N.inFormSequence(0, "Wi|Comp", "\\.", "Math"),
               N.inFormSequence(0, "Komm", "\\.", "Wirt(in)?"),
               N.inFormSequence(0, "Inf", "\\.", "Wirt(in)?")
                 .andOptionally(N.withNeighbor(1, N.noSpaceAfter().markAs("noSpace"))),
               N.inFormSequence(0, "Vet", "\\.", "Med"),
               N.inFormSequence(0, "Wirt(sch)?|Sicherheits|Chem|Wi", "\\.", "Ing"),
               N.inFormSequence(0, "Tech", "\\.", "Red"),
               N.inFormSequence(0, "Vers", "\\.", "Betriebsw"),
               N.inFormSequence(0, "Reg", "\\.", "Wiss"),
               N.inFormSequence(0, "Landsch", "\\.", "ökol"),
               N.inFormSequence(0, "Verw", "\\.", "Manager"),
               N.inFormSequence(0, "(Rel|Kunst|Ing|Reh|Mus)", "\\.", "päd")
            ).markAs("SecondPart")
             .withNeighbor(2, N.markAs("ThirdPart")),
            or(
              N.inFormSequence(0, "Reha", "psych"),
              N.inFormSequence(0, "LM", "Ing"),
              N.inFormSequence(0, "Ing", "Päd")
            ).markAs("SecondPart")
             .withNeighbor(1, N.markAs("ThirdPart")),
          or(
            N.form(areaAbbr + "|" + area),
            N.inFormSequence(0, "Mol", "\\.", "Med")
          ).markAs("SecondPart"),
          N.form("online").markAs("SecondPart").directlyBefore(
            CommonPatterns.skipForward(
              CommonPatterns.HYPHEN_LIKE_NODE,
              N.lemma("Journalist").markAs("ThirdPart")))))),
      N.form("Dr").directlyBefore(CommonPatterns.skipForward(N.form("[.-]"), N.form("Ing").markAs("SecondPart")))
    ).message("Schreiben Sie diese Abkürzung mit Punkten und einem Bindestrich")
      .and((node, match) -> {
        Node secondPart = match.getMarkedNode("SecondPart");
        Node thirdPart = match.findMarkedNode("ThirdPart");
        Node noSpace = match.findMarkedNode("noSpace");
      
        // With no space after the middle dot, as in "Dipl.Wirt.Inf", dots join second and third
        // part; the corrector set here is replaced by the one below whenever a third part exists.
        if (noSpace != null && thirdPart != null) {
          match = match.withCorrector(NodeCorrector.replaceNodes(node, thirdPart, "Dipl.-" + secondPart.form() + "." + thirdPart.form()));
        }
        if (thirdPart != null) {
          // Parts that already carry a dot or are not abbreviations get none added before the
          // hyphen.
          String punctAfterSecond = secondPart.form() + (secondPart.hasForm("Reha|LM|Online|Ing\\.") ? "" : ".");
          return match.withCorrector(NodeCorrector.replaceNodes(node, thirdPart, "Dipl." + "-" + punctAfterSecond + "-" + thirdPart.form()));
        } else {
          // Truncated forms are completed: "Mat" becomes "Math", "Bio" becomes "Biol".
          String lastPart = secondPart.hasForm("Mat") ? "Math" : secondPart.hasForm("Bio") ? "Biol" : secondPart.form();
          // No dot is appended when the next token or the part itself already supplies one, or
          // when the part is a full title from area.
          String realEnd = secondPart.nextNode() != null && secondPart.nextNode().hasForm("\\..*") ||
                           secondPart.hasForm(".+\\.") ||
                           secondPart.hasForm(area) ? lastPart
                                                    : lastPart + ".";
          return match.withCorrector(NodeCorrector.replaceNodes(node, secondPart, (node.hasForm("Dr") ? "Dr." : "Dipl.") + "-" + realEnd));
        }
      });
  }
}
