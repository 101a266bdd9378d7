package ai.grazie.rules.de;

import ai.grazie.nlp.langs.Language;
import ai.grazie.nlp.patterns.ext.AbbreviationPatterns;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FormattingIssues;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.text.TextRange;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PunctuationRules {
  static final Quotes genericQuotes = new Quotes("„“ ‚‘ ‘’ »« ›‹ «» ‹›");

  private static final Set<String> mistakenlyDottedAbbreviations = new HashSet<>(AbbreviationPatterns.germanMistakenlyDotted);
  private static final NodePattern wieFolgt = NodePattern.N.inFormSequence(1, "wie", "folgt");

  static final NodePattern dipl = NodePattern.N.form("Dipl\\.?");

  private static NodePattern misplacedCurrencySymbol() {
    return NodePattern.N
      .form("[$£€¥₽]")
      .directlyBefore(NodePattern.N.form("\\d+|\\d{1,3}([.,]\\d{2,3})+").markAs("Digit"))
      .andNot(CommonPatterns.insideQuotes)
      .andNot(NodePattern.N.withDependent("nummod", NodePattern.N.directlyBeforeHead()))
      .andNot(GermanParameters.VARIANT.withValue("AT"))
      .and((symbol, match) -> {
        NodeCorrector corrector = NodeCorrector.replace(symbol, "")
          .join(NodeCorrector.insertAfter(match.getMarkedNode("Digit"), "\u00A0" + symbol.form()));
        // A currency name two tokens after the symbol would repeat the moved symbol, so it is
        // removed too; the two null checks keep neighbor(2) inside the sentence.
        if (symbol.nextNode() != null && symbol.nextNode().nextNode() != null && SemanticRules.currencyName.matches(symbol.neighbor(2))) {
          corrector = corrector.join(NodeCorrector.removeNode(symbol.neighbor(2)));
        }
        return match.withCorrector(corrector).withMessage("Das Währungssymbol wird normalerweise nach dem Betrag geschrieben");
      });
  }

  private static NodePattern priceRange() {
    NodePattern digit = NodePattern.N.form("\\d+");
    NodePattern withDigit = NodePattern.N.withDependent("nummod", digit.directlyBeforeHead());
    return NodePattern.N
      .form("[$£€¥₽]").markAs("Currency1")
      .andOr(
        withDigit.withDependent("conj",
          NodePattern.N.sameWordAs("Currency1").markAs("Currency2").and(withDigit)
            .andNot(NodePattern.N.withDependent(".*", NodePattern.or(NodePattern.N.form("[a-züöäß]+"), CommonPatterns.comma)))
        ).message("Bei Preisspannen wird nur ein Währungssymbol bei einem Zahlenbereich geschrieben"),
        NodePattern.N.withDependent("nummod", digit.withDependent("compound", digit.directlyAfterHead().markAs("Num2")))
          .message("Bei Preisspannen wird der Gedankenstrich verwendet")
      ).and((node, match) -> {
        Node num2 = match.findMarkedNode("Num2");
        Node currency2 = match.findMarkedNode("Currency2");
        boolean secondCurrency = currency2 != null;
        boolean hasNum2 = num2 != null;
        // The second number comes from the hyphen compound (Num2) or, for the conjunction form,
        // from the token just before the second currency symbol.
        String secondDigit = hasNum2 ? num2.form() : secondCurrency ? currency2.neighbor(-1).form() : null;
        // The range starts at the number the compound hangs on, or at the token right before the
        // first currency symbol.
        Node firstDigit = hasNum2 ? num2.head() : secondCurrency ? node.neighbor(-1) : null;
        // One of the two alternatives always matched, so exactly one of Num2 and Currency2 is
        // marked and firstDigit is set.
        assert firstDigit != null;
        String replacement = firstDigit.form() + '\u2013' + secondDigit + "\u00A0" + node.form();
        // The rewrite spans from the first number to the currency symbol of whichever alternative
        // matched, covering both amounts and symbols.
        return match.withCorrector(NodeCorrector.rawReplace(firstDigit.startOffset(), (hasNum2 ? node : currency2).endOffset(), replacement));
      });
  }

  private static final NodePattern hasCompatibleQuote = NodePattern.custom((quote, match) -> {
    String thisQuote = quote.form();
    String otherQuote = match.getMarkedNode("AnotherQuote").form();

    // Either direction counts: the other quote must be the partner of this one as an opening or as
    // a closing quote.
    if (!otherQuote.equals(genericQuotes.openingToClosing(thisQuote)) && !otherQuote.equals(genericQuotes.closingToOpening(thisQuote))) return null;
    return match;
  });

  private static NodePattern missingSpaceWithAbbreviations() {
    ai.grazie.nlp.patterns.Pattern abbr = AbbreviationPatterns.withPunctCaseSensitive(Language.GERMAN);
    NodePattern nonAbbrAfter = NodePattern.or(
      NodePattern.N.anyPos(),
      NodePattern.N.form(".*\\.[ÄÜÖäüöß\\w]{3,}").andOr(NodePattern.N.spaceAfter(), CommonPatterns.lastToken)
    );
    //noinspection ConstantConditions
    return NodePattern.or(
      WordSeparation.abbrOrNoPos.noSpaceAfter().directlyBefore(CommonPatterns.dot).andNot(dipl),
      NodePattern.N.form(".+\\..*").andNot(NodePattern.N.withHead(dipl))
    )
      .andNot(CommonPatterns.lastToken)
      .andNot(NodePattern.N.withDependent(".*", dipl.beforeHead()))
      .and((n, match) -> {
        String sentenceText = n.tree().text();
        String relevantFragment = sentenceText.substring(n.startOffset());

        TextRange foundAbbr = abbr.find(relevantFragment).stream()
          .filter(a -> a.getStart() < n.form().length())
          .max(Comparator.comparingInt(a -> a.getEndExclusive() - a.getStart())).orElse(null);
        if (foundAbbr == null) return null;
        int start = foundAbbr.getStart() + n.startOffset();
        int end = foundAbbr.getEndExclusive() + n.startOffset();
        String abbrText = sentenceText.substring(start, end);

        // Abbreviations listed as mistakenly dotted are handled by removeDotAfterAbbreviation, so
        // neither a space nor a non-breaking space is proposed here.
        if (mistakenlyDottedAbbreviations.contains(abbrText)) return null;

        // A dot optionally followed by one space and then a letter marks a boundary between
        // abbreviation parts; the lookahead keeps the letter out of the replacement.
        String dotSpaceLetter = "\\. ?(?=[ÄÜÖäüöß\\w])";
        if (abbrText.matches(".*" + dotSpaceLetter + ".*")) {
          String replacement = abbrText.replaceAll(dotSpaceLetter, ".\u00A0");

          //noinspection ConstantConditions
          return match
            .withCorrector(NodeCorrector.rawReplace(new ai.grazie.rules.tree.TextRange(start, end), replacement).batchCapable("AbbreviationNbsp"))
            .withReportedRange(start, end, n.tree())
            .enableAutoFix()
            .withMessage("Nach jedem Teil der Abkürzung sollte ein geschütztes Leerzeichen stehen");
        }
        else {
          // textAfter needs at least one character beyond end; when the abbreviation ends the
          // sentence or is followed by a single last character, it stays null and no space is
          // proposed.
          String textAfter = sentenceText.length() > end + 1 ? sentenceText.substring(end, end + 1) : null;
          // The node lookup uses end + 1, one character past the abbreviation, so it lands inside
          // the following word rather than on its boundary.
          Node nodeAfter = n.tree().findBestNodeAt(end + 1);
          if (textAfter != null && textAfter.matches("[ÄÜÖäüöß\\w]") && nonAbbrAfter.matches(nodeAfter)) {
            return match
              .withCorrector(NodeCorrector.rawReplace(new ai.grazie.rules.tree.TextRange(end, end), " ").batchCapable("AbbreviationNbsp"))
              .withReportedRange(start, end, n.tree())
              .enableAutoFix()
              .withMessage("Fehlendes Leerzeichen");
          }
        }

        return null;
      });
  }

  private static NodePattern removeDotAfterAbbreviation() {
    NodePattern looksLikeSentenceStart = CommonPatterns.capitalized.markAs("Start").spaceBefore()
      .andNot(NodePattern.N.directlyAfter(NodePattern.or(
        NodePattern.N.inPhrase(NodePattern.N.alreadyMarkedAs("Start")),
        NodePattern.N.withNextSibling(NodePattern.N.alreadyMarkedAs("Start"))
      )));
    // An abbreviation dot directly preceded by a letter run of one to four letters with no space
    // between them; anchored on the dot (index 1).
    NodePattern abbrDot = NodePattern.N.inFormSequence(1, "\\p{L}{1,4}", "\\.").noSpaceBefore();
    return abbrDot
      .directlyAfter(NodePattern.not(CommonPatterns.capitalized).spaceBefore().and(abbr -> mistakenlyDottedAbbreviations.contains(abbr.form() + ".")))
      .reportEverythingTouched()
      .andNot(CommonPatterns.lastToken)
      .andNot(NodePattern.N.directlyBefore(NodePattern.PUNCT.and(CommonPatterns.lastToken)))
      .andNot(NodePattern.N.directlyBefore(NodePattern.or(looksLikeSentenceStart, CommonPatterns.capitalized.noSpaceBefore())))
      .andNot(NodePattern.N.withNeighbor(-2, abbrDot))
      .andNot(NodePattern.N.withNeighbor(2, abbrDot))
      .correct(NodeCorrector.replace(""))
      .message("Diese Abkürzung sollte ohne Punkt geschrieben werden");
  }

  private static NodePattern dotAfterDaysOfWeek() {
    // ... nicht prüfen, wenn Abkürzung einem Satz-internen Wort folgt oder direktes Objekt o. ä. ist
    NodePattern brevityAllowed = CommonPatterns.possiblySkipDown("appos|nmod",
      NodePattern.N.withDependent("i?obj|obl|nmod|nummod", NodePattern.not(NodePattern.N.inPhrase(GermanTreePatterns.clause))
        .andNot(NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("det"))))
    ).andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("i?obj|obl|nmod").withDependent("case")));
    NodeCorrector.Relative insertPeriodAfterDaysOfWeekAbbr = NodeCorrector.insertAfter(NodePointer.anchor(), ".");
    return NodePattern.N
      .formCaseSensitive("Mo|Di|Mi|Do|Fr|Sa|So")
      .andOr(NodePattern.N.spaceAfter(),
        NodePattern.N.directlyBefore(NodePattern.PUNCT.noForm("\\.")))
      .andNot(NodePattern.N.form("so").withDependent("conj", NodePattern.N.form("so")))
      .andNot(NodePattern.N.directlyBefore(CommonPatterns.SOFT_HYPHEN_NODE))
      .andNot(CommonPatterns.possiblySkipUp("conj", NodePattern.or(
        NodePattern.N.withDependent("appos", brevityAllowed),
        NodePattern.N.withHead("appos", brevityAllowed)
      )))
      .noHeadRelation("compound|flat|aux|advmod")
      .noLabel("PERSON|LOCATION|MISC|PRODUCT")
      .andNot(NodePattern.N.withHeadRelation("root|xcomp|discourse").pos("ADV:MOD"))
      .andNot(NodePattern.N.withDependent("flat", GermanTreePatterns.englishWord))
      .andNot(NodePattern.N.withHead("nsubj", NodePattern.or(
        NodePattern.N.pos("VER:2:SIN.*NON"), NodePattern.N.withDependent("aux")
      )))
      .andNot(NodePattern.N.directlyBefore(NodePattern.or(NodePattern.N.form("\\u2026"), NodePattern.N.form("\\..*").withHeadRelation("punct"))))
      .message("Diese Abkürzung sollte mit Punkt geschrieben werden")
      .correct(insertPeriodAfterDaysOfWeekAbbr);
  }

  private static NodePattern dotAfterInitials() {
    // An initial is one capital, or a capital consonant with one or two lower-case consonants,
    // tagged as part of a person name.
    NodePattern initial = NodePattern.N.formCaseSensitive("[A-Z]|[BCDFGHJKLMNPQRSTVWXZ][bcdfghjklmnpqrstvwxyzß]{1,2}").label("PERSON");
    return initial
      .directlyBefore(CommonPatterns.skipForward(initial, CommonPatterns.skipForward(
        NodePattern.N.form("von"),
        NodePattern.N.formCaseSensitive("[A-Z][a-züöäß]{2,}").label("PERSON")
      )))
      .andOr(
        NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound"),
        NodePattern.N.withHead("flat", initial)
      ).andOr(
        NodePattern.N.form("[HF]r").message("Anredeabkürzungen werden mit Punkt geschrieben"),
        NodePattern.N.message("Falls Namensinitialen gemeint sind, sollte nach dem Buchstaben ein Punkt stehen")
      ).and((n, match) -> {
        int endOffset = n.endOffset();
        String text = n.tree().text();
        if (endOffset < text.length() && text.charAt(endOffset) == ' ') endOffset++;
        return match.withCorrector(NodeCorrector.rawReplace(n.startOffset(), endOffset, n.form() + ".\u00A0"));
      });
  }

  private static NodePattern incorrectAbbreviationSeparation() {
    //noinspection ConstantConditions
    return NodePattern.or(
      WordSeparation.abbrOrNoPos.noSpaceAfter().directlyBefore(CommonPatterns.dot),
      NodePattern.N.form(".+\\..*")
    ).andNot(CommonPatterns.lastToken).and((n, match) -> {
      String sentenceText = n.tree().text();
      String relevantFragment = sentenceText.substring(n.startOffset());
      // Escape literal dots for regex matching
      String pattern = "(b\\. *z\\. *w\\.+" +
        "|c\\. *a\\.+" +
        "|e\\. *t\\. *c\\.+" +
        "|g\\. *g\\. *f\\.+" +
        "|l\\. *f\\. *d\\.+" +
        "|p\\. *p\\. *a\\.+" +
        "|u\\. *s\\. *[wf]\\.+" +
        "|v\\. *g\\. *l\\.+" +
        "|z\\. *z\\. *t\\.+)";
      Pattern regex = Pattern.compile(pattern);
      Matcher matcher = regex.matcher(relevantFragment);

      // lookingAt anchors the match at the node's own start, so an abbreviation later in the
      // sentence is left to the node where it begins.
      if (!matcher.lookingAt()) return null;

      // Every run of dots and the spaces after it are stripped and one final dot appended, so "b.
      // z. w." becomes "bzw." and "z.z.t.." becomes "zzt.".
      String replacement = matcher.group().replaceAll("\\.+ *", "") + ".";
      return match.withCorrector(NodeCorrector.rawReplace(n.startOffset(), n.startOffset() + matcher.end(), replacement))
        .withMessage("Diese Abkürzung sollte nur mit einem Punkt geschrieben werden");
    });
  }

  private static final NodePattern closingQuoteDirectSpeech = GermanTreePatterns.closingQuotation.noSpaceBefore().includeIntoReport()
    .directlyAfter(NodePattern.not(NodePattern.PUNCT).includeIntoReport())
    .withHead("punct", NodePattern.N.withHead("parataxis|ccomp", SemanticRules.directSpeechVerb));
  static final NodePattern afterIrgend = NodePattern.N.directlyAfter(NodePattern.N.form("irgend"));

  private static NodePattern missingQuestionMark() {
    NodePattern leftmostChildNoPunctNoCC = NodePattern.custom(node -> {
      Node head = node.head();
      // Only a node preceding its head can be its leftmost child; a missing head or a head to its
      // left rules the node out.
      if (head == null || head.isBefore(node)) return false;

      for (Node dep : head.allDependents()) {
        // Dependents are visited in order; the node qualifies only if every earlier dependent is
        // punctuation or a coordinating conjunction.
        if (dep == node) return true;
        if (!dep.hasHeadRelation("punct|cc")) return false;
      }
      return false;
    });
    NodePattern whPhraseForQuestion = NodePattern.or(
      GermanTreePatterns.whPhrase.andNot(afterIrgend)
        .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("immer"))),
      NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|advmod")
        .withDependent("advmod", GermanTreePatterns.whWord.andNot(afterIrgend)
          .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("immer"))))
    );

    return CommonPatterns.lastToken.and(CommonPatterns.dot).markAs("Dot").andOr(
      NodePattern.N.withHead("punct", NodePattern.ROOT.andOr(
        NodePattern.N.withDependent("cop|aux.*", leftmostChildNoPunctNoCC.noPos(".*KJ1.*")
          .noDependents()
          .andNot(NodePattern.N.withPrevSibling(NodePattern.not(NodePattern.PUNCT)))
        ).withDependent("nsubj.*", NodePattern.N.pos(".*"))
          .andOr(
            NodePattern.N.withDependent("iobj|ob[lj]"),
            NodePattern.N.withDependent("cop")
          ),
        NodePattern.N.withDependent("advmod|det|obl|obj|nsubj.*", leftmostChildNoPunctNoCC
          .and(whPhraseForQuestion)
          .andOr(
            CommonPatterns.beforeSkipping(NodePattern.N.withHeadRelation("advmod"),
              NodePattern.or(
                NodePattern.ROOT.pos("(VER|SUB):.*").noDependents("ccomp"), NodePattern.N.withHeadRelation("cop|aux.*"))),
            NodePattern.N.withHead(NodePattern.N.form("nicht"))
          ).andNot(NodePattern.N.inFormSequence(1, "so", "was")).andNot(wieFolgt)
        ).andOptionally(NodePattern.N.withDependent("case", NodePattern.N.form("für"))
          .correct(NodeCorrector.replace(NodePointer.marked("Dot"), "!"))
        ),
        NodePattern.N.withOnlyDependents(NodePattern.or(
          NodePattern.N.afterHead(),
          NodePattern.N.withHeadRelation("cc")
        )).andOr(
          whPhraseForQuestion.andNot(NodePattern.N.inFormSequence(0, "w.*", "für")),
          NodePattern.N.pos("VER:2.*").noPos("VER:.*IMP.*")
            .withDependent("nsubj", NodePattern.N.form("du")).noDependents("cop|aux.*")
        )
      ).andNot(NodePattern.N.lemma("folgen").noDependents(NodePattern.N.form("daraus")).noDependents("obl", NodePattern.N.withDependent("case", NodePattern.N.form("aus"))))
        .noDependents("advmod", NodePattern.N.form("jedenfalls")).noDependents("conj|csubj|parataxis").noDependents("ccomp", NodePattern.N.withDependent("mark", NodePattern.N.form("dass")))
    ),
      NodePattern.N.inFormSequence(2, ",", "richtig", "\\.").correct(NodeCorrector.replace("!")),
      NodePattern.N.inFormSequence(2, ",", "oder", "\\."),
      NodePattern.N.inFormSequence(3, ",", "oder", "nicht", "\\.").andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("csubj"))),
      NodePattern.N.inFormSequence(3, ",", "nicht", "wahr", "\\.")
    ).andNot(NodePattern.N.after(NodePattern.N.form("\\?")))
      .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("[bcdfghjklmnpqrstvwxyzß]{3,5}")).noSpaceBefore())
      .and(CommonPatterns.reportWithPrevWord).correct(NodeCorrector.replace("?"))
      .message("Sollte hier ein Fragezeichen verwendet werden?");
  }

  private static NodePattern quotePunctuation() {
    return NodePattern.or(
      FormattingIssues.missingSentenceDotAfterQuotedAbbreviation
        .directlyAfter(NodePattern.custom(n -> !mistakenlyDottedAbbreviations.contains(n.form() + ".")))
        .message("Auf schließende Anführungszeichen folgt ein Punkt, wenn ihnen im Rahmen einer Abkürzung ein Punkt vorangestellt ist"),
      FormattingIssues.punctQuoteSentenceEnd.and(CommonPatterns.dot).withHead("punct", NodePattern.N.withHeadRelation("parataxis"))
        .and((p1, match) -> {
          Node p2 = p1.neighbor(2);
          // When two tokens ahead is also a dot, that second dot is the one dropped; otherwise
          // this dot is dropped.
          if (p2.hasForm("\\.")) {
            match = match.withCorrector(NodeCorrector.replace(p2, ""));
          } else {
            match = match.withCorrector(NodeCorrector.replace(p1, ""));
          }
          return match.withMessage("Überflüssiger Punkt?");
        }),
      FormattingIssues.punctBeforeQuote.and(CommonPatterns.dot).withNeighbor(2, NodePattern.N.form(","))
        .correct(NodeCorrector.replace("")).message("Überflüssiger Punkt in Anführungszeichen?"),
      FormattingIssues.movePunctBeforeQuote.and(
        CommonPatterns.lastToken.form("\\?").withHead("punct",
          GermanTreePatterns.clause.withDependent(".*", NodePattern.not(NodePattern.PUNCT))
            .andNot(NodePattern.ROOT)
        )).message("Sollte das Ausrufezeichen vor dem Anführungszeichen stehen?"),
      FormattingIssues.movePunctAfterQuote().andOr(
        NodePattern.N.form("[.?]").directlyBefore(CommonPatterns.lastToken).withHead("punct", NodePattern.not(
          NodePattern.N.withHead("parataxis|[xc]comp", NodePattern.or(
            SemanticRules.directSpeechVerb,
            NodePattern.not(GermanTreePatterns.clause)
          )).noDependents("mark", CommonPatterns.firstChildPhrase)
        )).and(node -> {
          // trailing quote
          String closingQuote = node.neighbor(1).form();
          // The English-style closing quote ” pairs with the German opening „ here, which
          // genericQuotes does not define in that direction.
          String openingQuote = closingQuote.equals("”") ? "„" : genericQuotes.closingToOpening(closingQuote);
          if (openingQuote == null) return false;

          // The nearest matching opening quote searching backwards decides where the quotation
          // starts.
          Optional<Node> closestQuote = node.back().findFirst(NodePattern.N.form(openingQuote) ::matches);
          if (closestQuote.isEmpty()) return false;

          // citations detection
          boolean noQuestionInQuotes = closestQuote.get().forward()
            .noneMatch(NodePattern.or(GermanTreePatterns.whPhrase, NodePattern.N.noPos())::matches);

          // direct speech detection
          Node firstNode = node.tree().nodes().getFirst();
          NodePattern directSpeechStart = NodePattern.N.directlyAfter(NodePattern.N.form("[:,\u2014\u2013-]"));
          // Quotations introduced by a colon, comma or dash, starting the sentence, or in a
          // sentence that begins with a quote count as direct speech or citation and are skipped;
          // a question mark is only moved when no wh-phrase or untagged token lies within the
          // quote.
          return !directSpeechStart.matches(closestQuote.get()) &&
            !CommonPatterns.firstToken.matches(closestQuote.get()) &&
            !GermanTreePatterns.anyQuotation.matches(firstNode) &&
            (!node.hasForm("\\?") || noQuestionInQuotes);
        }),
      NodePattern.N.form("[;,]")
    ).message("Sollte das Satzzeichen nach dem Anführungszeichen stehen?"));
  }

}
