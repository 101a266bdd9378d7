/*
 * Builds English rule patterns that decide whether a hyphen, en dash or em dash fits its context,
 * and attaches correctors and messages to them. Private NodePattern constants describe contexts
 * such as compound words, phrase boundaries, numeric or calendar ranges, minus signs and
 * enumerations. Three static factories combine those constants into rules. hyphenToDash turns
 * spaced hyphens between phrases into dashes of the configured style. hyphenVsDash fixes misused
 * en dashes and spaced marks inside compounds. hyphenInRanges switches range and place-name
 * separators to en dashes. Names set with markAs, such as "BeforeDash", are read later in the same
 * chain through alreadyMarkedAs, markedNodeMatches, sameWordAs or noMatchUntil.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.common.FormattingIssues;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.Objects;

/**
 * Has no instance state; the package uses its static factories and its package-visible patterns.
 */
class HyphenVsDash {
  /**
   * Matches a node at position 0 of the forms "t", anything, "shirt", as in "t - shirt".
   * joinsCompound uses it both for the word before the dash and, through markedNodeMatches, for an
   * object after it.
   */
  private static final NodePattern tShirt =
    NodePattern.N.inFormSequence(0, "t", ".*", "shirt");

  // a spaced hyphen or dash that joins the parts of a compound word
  private static final NodePattern joinsCompound = NodePattern.N.markAs("DashLike")
    .andNot(CommonPatterns.DASH_NODE.spaceAround().directlyAfter(NodePattern.not(CommonPatterns.capitalized)))
    .directlyAfter(NodePattern.N.markAs("BeforeDash").andOr(
      EnglishTreePatterns.compound.withHead(NodePattern.N.directlyAfter("DashLike")),
      NodePattern.N.pos("NNP?").withHead("obl:.*", NodePattern.N.pos("JJ")),
      NodePattern.N.withHeadRelation("obj").withDependent("compound", NodePattern.N.directlyBeforeHead()),
      NodePattern.N.withHeadRelation("amod").andNot(CommonPatterns.upperCase)
    ).andOr(NodePattern.N.anyPos(), tShirt)
    ).directlyBefore(NodePattern.N.withHead(
      NodePattern.N.noDependents("compound", NodePattern.N.before("BeforeDash")))
        .andOr(
          NodePattern.N.withHead("amod", NodePattern.or(
            NodePattern.N.pos("NNS"),
            NodePattern.N.pos("NN").withDependent("det")
          )),
          NodePattern.N.withHeadRelation("obj").and(NodePattern.markedNodeMatches("BeforeDash", tShirt)),
          NodePattern.N.withHeadRelation("compound").withDependent("amod", NodePattern.N.alreadyMarkedAs("BeforeDash"))
            .andNot(NodePattern.N.inFormSequence(0, "null", "moves?").trace("null move: chess terminology"))
        )
  );

  /**
   * A dash splitting a head from its dependent counts as a phrase separator. The exception is an
   * unspaced dash whose head is a noun with only amod or punct dependents, as in the traced
   * examples, where the dash builds a compound modifier. A dash between an obl or advcl dependent
   * and its head also counts.
   */
  private static final NodePattern separatesPhrases =
    NodePattern.or(CommonPatterns.separatesHeadDependent(NodePattern.N)
         .andNot(NodePattern.N.noSpaceAround().withHead(
           NodePattern.N.pos("NN.?").andOr(
             NodePattern.N.withOnlyDependents(NodePattern.N.withHeadRelation("punct|amod").beforeHead()),
             NodePattern.N.withOnlyDependents(NodePattern.or(
               NodePattern.N.withHeadRelation("punct|amod"),
               NodePattern.N.withHeadRelation("parataxis").withOnlyDependents(NodePattern.N.withHeadRelation("amod").beforeHead())
             )).trace("misattached amod: Open source–friendly licensing")
           )
         ).trace("Have source code–free laptops")),
      CommonPatterns.separatesDependentHead(NodePattern.N.withHeadRelation("obl|advcl")));

  /**
   * The literal two-character "--", which the enumeration rule skips and which hyphenToDash allows
   * in several technical contexts.
   */
  private static final NodePattern doubleHyphen = NodePattern.N.form("--");

  /**
   * Package-visible so the same text can be reused outside this class.
   */
  static final String ENUMERATION_MSG = "Use an em dash for enumerations or dialogue turns";
  /**
   * Matches a hyphen or dash that opens the text, follows an opening quote at the start, or
   * follows a properly spaced colon. It needs a space after it ("- continue.") or a capitalized
   * word directly after it ("-Continue."). It is excluded when the marked dash is itself the
   * phrase's last word attached to the root as punct, so a lone dash is never reported.
   */
  static final NodePattern toEnumerationEmDash =
    NodePattern.or(CommonPatterns.firstToken, NodePattern.N.directlyAfter(NodePattern.or(
      CommonPatterns.firstToken.and(Quotes.ANY),
      FormattingIssues.properlySpacedColon.and(CommonPatterns.reportWithPrevWord)
    ))).markAs("FirstHyphenOrDash")
      .andNot(NodePattern.N.inPhrase(NodePattern.ROOT.withDependent("punct", CommonPatterns.lastWord.sameWordAs("FirstHyphenOrDash"))))
      .andNot(doubleHyphen)
      .andOr(
        // - continue.
        NodePattern.N.spaceAfter(),
        // -Continue.
        NodePattern.N.directlyBefore(CommonPatterns.capitalized).reportEverythingTouched()
      ).includeIntoReport()
      .directlyBefore(NodePattern.N.includeIntoReport())
      .and((node, match) -> {
        // The prefix depends on position: nothing when there is no previous node, a newline after
        // a colon so each item starts a line, otherwise a space. So "Items: - first" gets "\n— "
        // and a dash at the very start gets "— ".
        return match.withCorrector(CommonPatterns.replaceWithWhitespace(
          node,
          (node.prevNode() == null
            ? ""
            : ((FormattingIssues.properlySpacedColon.matches(node.prevNode())) ? "\n" : " "))
          + "— "
        ).batchCapable("FrontHyphenToEmDash")).enableAutoFix()
          .withReportedRange(CommonPatterns.includeSurroundingWhitespace(node), node.tree());
      }).message(ENUMERATION_MSG);

  // a spaced dash directly before a comma
  private static final NodePattern toParentheticalEmDash =
    NodePattern.N.spaceBefore().directlyBefore(CommonPatterns.comma).andNot(NodePattern.N.directlyAfter(CommonPatterns.comma)).correct(
      NodeCorrector.replace("—").batchCapable("ParentheticalHyphenToEmDash")
    ).and(CommonPatterns.reportWithPrevWord).and(CommonPatterns.reportWithNext)
      .and((node, match) -> match
        .withReportedRange(CommonPatterns.includeSurroundingWhitespace(node), node.tree())
        .enableAutoFix()
      ).message("Use an em dash after parenthetical clauses");

  /**
   * Digit-initial forms, except those containing "=", "x" or "×", so dimensions like "3x4" are
   * never taken as range ends.
   */
  private static final NodePattern numberOrCount = NodePattern.N.form("\\d+.*")
    .andNot(NodePattern.N.form(".*[=x×].*"));

  /**
   * Quarter labels, so "Q1-Q3" is treated as a range.
   */
  private static final NodePattern quarterNumber = NodePattern.N.form("Q[1-4]");

  /**
   * Heads whose attached numbers are identifiers or model codes, not range ends, as in "Boeing
   * 737-800". Named-entity labels are treated the same way.
   */
  private static final NodePattern notRangeHead = NodePattern.or(
    NodePattern.N.lemma("ISO|aircraft|Boeing|Airbus|Bombardier|session"),
    NodePattern.N.label("GEO_POLITICAL_ENTITY|LOCATION|ORGANIZATION|NICKNAME|EVENT")
  );

  /**
   * The hyphen sits at index 1 of digits, hyphen, digits. A phone or fax keyword must come before
   * it with no letter word in between, so "tel 555-1234" is not read as a range.
   */
  private static final NodePattern phoneNumber = NodePattern.N.inFormSequence(1, "\\d+", "-", "\\d+")
    .markAs("NumHyphen")
    .after(NodePattern.N.form("fax|ph|tel|phone|call").noMatchUntil("NumHyphen", CommonPatterns.letterWord))
    .trace("phone/fax number");

  /**
   * A hyphen after a root that has an appositive, or with a LOCATION two tokens away;
   * separatesRange excludes it so address-like hyphens stay.
   */
  private static final NodePattern postalHyphen = CommonPatterns.HYPHEN_NODE
    .andOr(
      NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("root").withDependent("appos")),
      NodePattern.N.withNeighbor(2, NodePattern.N.label("LOCATION"))
    );

  /**
   * A season, month or weekday name, used as a left anchor for numeric ranges such as "May 3-10".
   */
  static final NodePattern longTimeUnitSpecification = NodePattern.or(
    Semantics.season,
    EnglishDateChecker.INSTANCE.month,
    EnglishDateChecker.INSTANCE.dayOfWeek
  );
  /**
   * In the main branch, the number after the hyphen (skipping era and currency marks) is marked
   * "Num2". It must not be followed by another hyphen, except one before "year", so "10-20-year"
   * still works. The number before the hyphen also skips "a.m."/"p.m.". It must not be a subject,
   * sit under or follow a notRangeHead, or be a "2019:3" reference or page number unless the pair
   * ascends. Phone numbers, a hyphen between a year and a digit, and "1-1s" are excluded.
   */
  static final NodePattern separatesRange = NodePattern.not(postalHyphen).andOr(
    CommonPatterns.beforeSkipping(NodePattern.N.form("BC|AD|[$£€¥₽]"),
      numberOrCount.markAs("Num2")
        .andNot(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_NODE
          .andNot(NodePattern.N.directlyBefore(NodePattern.N.lemma("year")))))
    ).and(
      CommonPatterns.afterSkipping(NodePattern.N.form("BC|AD|[ap]\\.?m\\.?|[$£€¥₽]"), numberOrCount
        .noHeadRelation("nsubj|<unk>")
        .andNot(NodePattern.N.withHead("nummod|compound", notRangeHead))
        .andNot(NodePattern.N.directlyAfter(NodePattern.or(CommonPatterns.HYPHEN_NODE, notRangeHead)))
        .andNot(NodePattern.or(
          NodePattern.N.inFormSequence(2, "[123][0-9]{3}", ":", "\\d+"),
          NodePattern.N.withHead(NodePattern.N.form("p\\.?"))
        ).andNot(CommonPatterns.ascendingRange))
      )).andNot(phoneNumber).andNot(NodePattern.N.directlyAfter(DateChecker.year).directlyBefore(NodePattern.N.form("\\d")))
      .andNot(CommonPatterns.noSpaceHyphen.inFormSequence(1, "1", "-", "1s")),
    // numbers following month, weekday or season names on both sides of the hyphen
    NodePattern.N.directlyAfter(numberOrCount.directlyAfter(longTimeUnitSpecification))
      .and(CommonPatterns.beforeSkipping(longTimeUnitSpecification, numberOrCount.andNot(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_NODE)))),
    // time ranges with a.m./p.m. on both ends
    NodePattern.N.inFormSequence(2, "[ap]\\.?m", "\\.", ".*", ".*", "[ap]\\.?m").withNeighbor(-3, numberOrCount)
      .directlyBefore(numberOrCount).reportEverythingTouched(),
    // May-October, November-December
    NodePattern.N.directlyBefore(EnglishDateChecker.INSTANCE.month).directlyAfter(EnglishDateChecker.INSTANCE.month),
    NodePattern.N.directlyBefore(EnglishDateChecker.INSTANCE.dayOfWeek).directlyAfter(EnglishDateChecker.INSTANCE.dayOfWeek),
    NodePattern.N.directlyBefore(quarterNumber).directlyAfter(quarterNumber)
  );

  /**
   * A bare number or a lowercase letter with optional digits such as "x" or "a1". When such
   * operands flank a hyphen, skipping parentheses, the hyphen looks like subtraction.
   */
  private static final NodePattern variable = NodePattern.N.form("\\d+|[a-z]\\d*");
  // a hyphen that is likely used as a minus sign
  private static final NodePattern seemsMinus = NodePattern.or(
    CommonPatterns.afterSkipping(CommonPatterns.closingParen, CommonPatterns.afterSkipping(CommonPatterns.openingParen, CommonPatterns.arithmetics)),
    CommonPatterns.beforeSkipping(CommonPatterns.openingParen, CommonPatterns.beforeSkipping(CommonPatterns.closingParen, CommonPatterns.arithmetics)),
    CommonPatterns.afterSkipping(CommonPatterns.closingParen, variable)
      .and(CommonPatterns.beforeSkipping(CommonPatterns.openingParen, variable))
  );

  private static final String HYPHEN_TO_DASH_MSG = "Use a dash to separate phrases";
  private static final String RANGE_MSG = "Use an en dash in ranges and scores";
  private static final String COMPOUND_MSG = "Use a no-space hyphen in compound words";

  /**
   * Reports the words on both sides and replaces the range hyphen and its surrounding whitespace
   * with U+2013, so "10 - 20" becomes "10–20".
   */
  private static final NodePattern toEnInRange =
    separatesRange
      .and(CommonPatterns.reportWithNext)
      .directlyAfter(NodePattern.N.includeIntoReport())
      .and((node, match) -> match.withCorrector(CommonPatterns.replaceWithWhitespace(node, "\u2013").batchCapable("RangeToEnDash")))
      .message(RANGE_MSG);

  /**
   * allow2Hyphen covers a node whose dependent looks like "#", ends in "kmmacros" or is "exec",
   * and a phrase starting with "end" or "draw.io".
   */
  static NodePattern hyphenToDash() {
    // contexts where a double hyphen is legitimate syntax
    NodePattern allow2Hyphen = NodePattern.or(NodePattern.N.withDependent(".*", NodePattern.N.formCaseSensitive("#+|.*kmmacros|exec")),
      NodePattern.N.withPhraseStart(NodePattern.N.formCaseSensitive("end|draw.io")));
    // Before the dash rules are tried, several patterns are filtered out. These are both hyphens
    // of a pair written "- -", "--" next to "[", ":", ";", "]" or another hyphen, "--" under a "#"
    // head, and the allowed contexts. The spaced branch then needs a phrase boundary that is not a
    // range, a minus, a neighbour of an existing spaced dash, or a hyphen after a colon.
    return CommonPatterns.dashLikeHyphens.markAs("Hyphen").andNot(
          CommonPatterns.HYPHEN_NODE.directlyBefore(
            CommonPatterns.HYPHEN_NODE.spaceAfter()
          )
        ).andNot(CommonPatterns.HYPHEN_NODE
          .spaceAfter().directlyAfter(CommonPatterns.HYPHEN_NODE.spaceBefore()))
          .andNot(doubleHyphen.directlyBefore(NodePattern.N.form("[\\[:-]"))).andNot(doubleHyphen.directlyAfter(NodePattern.N.form("[;\\]-]")))
          .andNot(doubleHyphen.withHead(NodePattern.N.form("#+")))
          .andNot(NodePattern.N.inPhrase(allow2Hyphen)).andNot(NodePattern.N.withNextSibling(allow2Hyphen)).andOr(
            toParentheticalEmDash,
            NodePattern.N.spaceAround()
              .and(separatesPhrases).andNot(separatesRange).andNot(seemsMinus)
              // do not touch already separating dashes
              .andNot(NodePattern.N.directlyAfter(EnglishTreePatterns.dashes.spaceAround()))
              .andNot(NodePattern.N.directlyBefore(EnglishTreePatterns.dashes.spaceAround()))
              .directlyAfter(NodePattern.not(CommonPatterns.colon)).and(CommonPatterns.reportWithPrevWord)
              .directlyBefore(NodePattern.N.includeIntoReport())
              .andOptionally(EnglishParameters.DASH_STYLE.withValue("|emDashNoSpace").and(NodePattern.custom((node, match) -> {
                // The no-space em dash style swallows the surrounding spaces, so "word - word"
                // becomes "word—word".
                return match.withCorrector(CommonPatterns.replaceWithWhitespace(node, "—").batchCapable("PhraseHyphenToNoSpaceEmDash"));
              })))
              .andOptionally(EnglishParameters.DASH_STYLE.withValue("|emDashSpaced").and(NodePattern.custom((node, match) -> {
                // The spaced em dash style keeps single spaces on both sides of the dash.
                return match.withCorrector(CommonPatterns.replaceWithWhitespace(node, " — ").batchCapable("PhraseHyphenToSpacedEmDash"));
              })))
              .andOptionally(EnglishParameters.DASH_STYLE.withValue("|enDash").correct(
                NodeCorrector.replace("–").batchCapable("PhraseHyphenToEnDash")
              ))
              .and((node, match) -> match.enableAutoFix()).message(HYPHEN_TO_DASH_MSG)
          ).nonCrazy();
  }

  /**
   * Collects three independent rules: en dashes that should be em dashes, unspaced en dashes
   * between phrases, and spaced marks inside compound words.
   */
  static NodePattern hyphenVsDash() {
    // An en dash in an enumeration or parenthetical position gets the em dash correctors defined
    // above.
    return NodePattern.or(
      NodePattern.N.form("–").andOr(toEnumerationEmDash, toParentheticalEmDash),

      NodePattern.N.form("–").andNot(NodePattern.N.spaceAround())
        .andNot(NodePattern.N.directlyBefore(numberOrCount))
        .andNot(NodePattern.N.directlyBefore(NodePattern.PUNCT).noSpaceAfter())
        .andNot(NodePattern.or(
          NodePattern.N.directlyAfter(numberOrCount),
          separatesRange
        ))
        .and(separatesPhrases).and(CommonPatterns.reportWithPrevWord).and(CommonPatterns.reportWithNext)
        .and((node, match) -> {
          // Any style other than the two em dash values falls through to a spaced en dash. For
          // example, "cats–dogs" becomes "cats – dogs" with the en dash message.
          String dashStyle = EnglishParameters.DASH_STYLE.getValue(node.tree());
          String replacement = dashStyle.equals("emDashNoSpace")
            ? "—"
            : (dashStyle.equals("emDashSpaced") ? " — " : " – ");
          String message = dashStyle.equals("emDashNoSpace")
            ? "Use em dashes without spaces to separate phrases"
            : dashStyle.equals("emDashSpaced") ? "Use spaced em dashes to separate phrases" : "Surround en-dashes with spaces when separating phrases";
          return match.withMessage(message).withCorrector(CommonPatterns.replaceWithWhitespace(
            node, replacement
          ).batchCapable("PhraseEnDashSpace"));
        }),

      // spaced hyphens or dashes inside compound words
      NodePattern.or(
        CommonPatterns.HYPHEN_NODE.spaceAround(),
        CommonPatterns.DASH_NODE.andNot(NodePattern.N.form("–").noSpaceAround())
      ).and(joinsCompound).and((dashLike, match) -> {
        // Replaces the spaced mark with a bare "-". Every compound dependent before the word
        // preceding the dash also gets its gap replaced with "-", and each one widens the report.
        // So "open source - friendly" becomes "open-source-friendly". The requireNonNull calls
        // rely on joinsCompound requiring a marked word directly before the dash and a token after
        // each compound dependent.
        NodeCorrector corrector = CommonPatterns.replaceWithWhitespace(dashLike, "-");
        for (Node compound : Objects.requireNonNull(dashLike.prevNode()).findDependents("compound")) {
          if (compound.isBefore(dashLike)) {
            corrector = corrector.join(NodeCorrector.rawReplace(
              compound.endOffset(), Objects.requireNonNull(compound.nextNode()).startOffset(), "-"
            ));
            match = match.withReportedNode(compound);
          }
        }
        return match.withCorrector(corrector);
      }).and(CommonPatterns.reportWithPrevWord).message(COMPOUND_MSG)
    );
  }

  /**
   * Hyphens and em dashes that should be en dashes in ranges and between place names.
   */
  static NodePattern hyphenInRanges() {
    // Besides ranges, a hyphen or em dash that is not an unspaced hyphen counts when it sits
    // between capitalized location or geopolitical names. The right-hand name must not lead,
    // through compound links, to a word with a conj dependent.
    return NodePattern.or(CommonPatterns.HYPHEN_NODE, NodePattern.N.form("—"))
      .andOr(
        toEnInRange,
        NodePattern.not(CommonPatterns.noSpaceHyphen).directlyBefore(
          CommonPatterns.capitalizedMiddle.label("LOCATION|GEO_POLITICAL_ENTITY")
            .andNot(CommonPatterns.skipUp("compound", NodePattern.N.withDependent("conj")))
        ).directlyAfter(
          CommonPatterns.capitalized.label("LOCATION|GEO_POLITICAL_ENTITY")
        ).and((node, match) -> match.withCorrector(CommonPatterns.replaceWithWhitespace(node, "–").batchCapable("RangeToEnDash"))
        ).reportEverythingTouched()
          .message("The en dash usually replaces the word 'to' between place names")
      );
  }


}
