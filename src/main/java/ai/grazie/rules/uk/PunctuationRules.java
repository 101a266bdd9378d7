/*
 * Defines Ukrainian punctuation and typography checks as NodePattern trees matched against parsed
 * sentence nodes. priorityRules, rules and hyphenToDashRule wrap these patterns in Rule objects
 * with messages and examples. Most patterns are assembled from shared static patterns such as
 * numberOrCount, separatesRange, compHyphen and toDashInRange. The introductory-comma and
 * vocative-comma checks both go through surroundWithCommas, which passes the boundary sets
 * commaOrOpening and commaOrClosing to CommaLicense.
 */
package ai.grazie.rules.uk;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.common.FormattingIssues;
import ai.grazie.rules.common.PairedPunctuation;
import ai.grazie.rules.common.ZeroWidthSpaceRule;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TreeSupport;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only static members and is package-private, so it is reached through its factory methods.
 */
class PunctuationRules {
  /**
   * Marks a node that ends one sentence just before a capitalized word: a closing parenthesis
   * glued to a preceding . ! or ?, an arrow, or any form ending in a dot (such as "." itself or an
   * abbreviation). It must be declared before commaOrOpening and commaOrClosing, because static
   * fields initialize in textual order.
   */
  static final NodePattern sentenceBoundary = NodePattern.N.spaceAfter()
    .directlyBefore(CommonPatterns.capitalized)
    .andOr(
      CommonPatterns.closingParen.directlyAfter(NodePattern.N.form("[.!?]").noSpaceAfter()),
      CommonPatterns.arrow,
      NodePattern.N.form(".*\\.")
    );
  /**
   * Lists what may stand directly before a parenthetical or vocative span in place of a comma: a
   * comma or stronger mark, an opening quote or bracket, a dash, or a sentence break.
   */
  static final NodePattern commaOrOpening = NodePattern.or(
    UkrainianTreePatterns.commaOrStronger,
    UkrainianTreePatterns.openingQuotations,
    NodePattern.N.form("[(<\\[]"),
    UkrainianTreePatterns.dashes,
    sentenceBoundary
  );
  /**
   * Lists what may close such a span. Dashes are left out here and are added only when
   * surroundWithCommas is called with allowDashAfter set.
   */
  static final NodePattern commaOrClosing = NodePattern.or(
    UkrainianTreePatterns.commaOrStronger,
    UkrainianTreePatterns.closingQuotations,
    NodePattern.N.form("[)>\\]]"),
    sentenceBoundary);

  static List<Rule> priorityRules() {
    return List.of(
      new ZeroWidthSpaceRule(
        "Пропуски нульової ширини",
        "Пошук та заміна пропусків нульової ширини Unicode у словах.", null,
        "Це слово містить невидимі пропуски нульової ширини, видалити?", "Дуже <b>про\u200bсто</b>."
      )
    );
  }

  /**
   * Builds six pattern rules. Each rule gets an id, a title, a description, an optional link (null
   * where there is none), a pattern reference and examples. The fifth rule joins formattingIssues
   * and quoteToApostrophe into one pattern, and the sixth rule comes ready-made from
   * quotePunctuation.
   */
  static List<Rule> rules() {
    return List.of(
      new Rule.PatternRule(
        "Punctuation.INTRODUCTORY_COMMAS",
        "Кома після вставної конструкції",
        "Якщо вставні слова й конструкції знаходяться на початку речення, після них ставиться кома.",
        null,
        PunctuationRules::introductoryComma,
        new Example("Буває, що наукові дослідження <b>випереджають</b><i> так би </i><b>мовити</b> навчальний план і навчальні програми.",
                    "Буває, що наукові дослідження <b>випереджають,</b><i> так би </i><b>мовити,</b> навчальний план і навчальні програми.")),
      new Rule.PatternRule(
        "Punctuation.VOCATIVE_COMMA",
        "Кома після звертання",
        "Якщо звертання знаходиться на початку речення, після нього ставиться кома.",
        null,
        PunctuationRules::vocativeComma,
        new Example("Пані <b>Катерино</b> розкажіть нашим читачам про крафтовий ринок.",
                    "Пані <b>Катерино,</b> розкажіть нашим читачам про крафтовий ринок.")),
      new Rule.PatternRule(
        "Punctuation.EXCESSIVE_COMMA",
        "Зайві коми",
        "Пошук зайвих ком, не обумовлених жодними правилами.",
        "https://answiki.org.ua/1320-chy-potribna-koma-pered-toscho.html",
        PunctuationRules::excessiveComma,
        new Example("Сервіс, <b>новини, тощо</b>.", "Сервіс, <b>новини тощо</b>.")),
      new Rule.PatternRule(
        "Punctuation.HYPHEN_VS_DASH",
        "Оформлення тире та дефісів",
        "У складних словах уживається дефіс, а не тире. " +
        "Навколо тире між членами пропозиції мають бути пропуски. " +
        "Коми ставляться перед тире, а не після.",
        null,
        PunctuationRules::hyphenVsDash,

        new Example("Варто сонцю зайти, от і я стану вмить <b>фіолетово - чорним</b>.",
                    "Варто сонцю зайти, от і я стану вмить <b>фіолетово-чорним</b>."),
        new Example("<b>Ніч—це</b> світ прекрасних мрій.", "<b>Ніч — це</b> світ прекрасних мрій."),
        new Example("«Ну це вже зовсім цікавий <b>фон» -, прокоментував</b> він і став перед афішею співачки.",
                    "«Ну це вже зовсім цікавий <b>фон», — прокоментував</b> він і став перед афішею співачки.")),
      new Rule.PatternRule(
        "Punctuation.FORMATTING_ISSUES",
        "Пропуски та розділові знаки",
        "Проблеми з неправильною розстановкою пропусків і неможливі поєднання розділових знаків.",
        null,
        () -> NodePattern.or(formattingIssues(), quoteToApostrophe()),
        new Example("<b>Наприклад,,</b> собака.",
                    "Наприклад<b>,</b> собака."),
        new Example("<b>Наприклад ,</b> собака.",
                    "Наприклад<b>,</b> собака."),
        new Example("Танці з <b>зі- рками</b>.", "Танці з <b>зірками</b>."),
        new Example("Ось і настав час <b>з\"явитися</b> на вулиці у сарафанчику.", "Ось і настав час <b>з'явитися</b> на вулиці у сарафанчику.")),
      quotePunctuation()
    );
  }

  /**
   * Not included in rules(). It covers spaced hyphens between parts of a sentence ("Ми - за"
   * becomes "Ми — за") and numeric ranges ("25-30" becomes "25–30"), and links itself to the
   * short_vs_long_dash identifier.
   */
  static Rule.PatternRule hyphenToDashRule() {
    return new Rule.PatternRule(
      "Typography.HYPHEN_TO_DASH",
      "Дефіс замість тире",
      "Для поділу членів речення використовується тире.",
      "http://newpravopys.mova.info/pravopys.aspx?SectionID=4339",
      PunctuationRules::hyphenToDash,
      new Example("<b>Ми - за</b> мир", "<b>Ми — за</b> мир"),
      new Example("Запікати протягом <b>25-30</b> хв.", "Запікати протягом <b>25–30</b> хв.")
    ).coveringLTRules("short_vs_long_dash");
  }

  /**
   * For each node, asks IntroductoryConstructions for comma licenses and reports only the first
   * obligatory one, because the return sits inside the loop. Licenses that are not obligatory are
   * skipped. A dash after the construction is accepted in place of the closing comma.
   */
  private static NodePattern introductoryComma() {
    return NodePattern.custom((node, match) -> {
      for (CommaLicense commas : IntroductoryConstructions.analyze(node)) {
        if (commas.obligatory) {
          // start and end are the same node only for a one-word construction; this choice picks
          // the "word" or the "construction" wording for all three messages.
          boolean isWord = commas.start == commas.end;
          return surroundWithCommas(
            match, commas.start, commas.end, true,
            isWord ? "Потрібна кома перед вставним словом" : "Потрібна кома перед вставною конструкцією",
            isWord ? "Потрібна кома після вставного слова" : "Потрібна кома після вставної конструкції",
            isWord ? "Потрібні коми навколо вставного слова" : "Потрібні коми навколо вставної конструкції"
          );
        }
      }
      // No obligatory license was found; null means this node produces no match.
      return null;
    });
  }

  private static NodePattern vocativeComma() {
    // Matches imperative verbs by their POS tag; the first alternative below requires one of these
    // after the vocative.
    NodePattern imperative = NodePattern.N.pos("verb.*impr.*");
    // Excludes the nouns боже and господи when they form part of the listed fixed two-word
    // formulas, so set phrases like «прости господи» do not trigger the vocative comma.
    NodePattern neProstiGospodi = NodePattern.not(
      NodePattern.N.inFormSequence(1, "боронь|бережи|дай|ой|прости|помилуй", "боже|господи")
    ).andNot(
      NodePattern.N.inFormSequence(0, "боже|господи", "поможи|прости|помилуй")
    );
    // The first alternative inserts a comma directly after a vocative noun that is followed by an
    // imperative, or by «не» plus an imperative. The second alternative starts at a non-vocative
    // head that is not a parataxis dependent and has a "vocative" dependent. It skips vocatives
    // that have parataxis links, are followed by another vocative, or already have punctuation
    // after the head. It then checks commas around the vocative's whole phrase, and here a dash
    // does not count as the closing mark.
    return NodePattern.or(
      neProstiGospodi.onlyPos("noun.*v_kly.*")
        .directlyBefore(NodePattern.or(imperative, NodePattern.N.form("не").directlyBefore(imperative)))
        .correct(NodeCorrector.insertAfter(","))
        .message("Після звертання потрібна кома"),
      NodePattern.N.pos(".+")
        .noPos(".*:v_kly")
        .andNot(NodePattern.N.withHeadRelation("parataxis"))
        .withDependent(
          "vocative",
          neProstiGospodi.andOr(
              NodePattern.N.pos("noun.*:(v_kly|prop:.name)"),
              NodePattern.N.potentialPos("noun:anim.*:(v_kly|prop:.name)")
            )
            .andNot(NodePattern.N.withDependent("parataxis"))
            .andNot(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("parataxis")))
            .andNot(NodePattern.N.withPhraseEnd(NodePattern.N.withNextSibling(NodePattern.N.pos(".*v_kly:.*"))))
            .noDependents("punct", NodePattern.N.afterHead())
            .and((node, match) -> surroundWithCommas(
              match, node.phraseStart(), node.phraseEnd(), false,
              "Перед звертанням потрібна кома",
              "Після звертання потрібна кома",
              "Навколо звертання потрібні коми"
            ))
        )
    );
  }

  /**
   * Flags a comma placed directly before «тощо». The report covers the comma and the word before
   * it, and the fix deletes the comma, so "новини, тощо" becomes "новини тощо".
   */
  private static NodePattern excessiveComma() {
    return CommonPatterns.comma
      .directlyBefore(NodePattern.N.form("тощо"))
      .reportEverythingTouched()
      .and(CommonPatterns.reportWithPrevWord)
      .message("Зайва кома перед «тощо»?")
      .correct(NodeCorrector.replace(""));
  }

  /**
   * Has two branches for dash-like hyphens. A hyphen spaced on both sides that does not separate a
   * range becomes an em dash, with auto-fix enabled and the batch id "hyphenToDash". A range
   * hyphen that lacks a space on at least one side goes to toDashInRange. For example, "25-30" has
   * no spaces, so the second branch gives "25–30".
   */
  private static NodePattern hyphenToDash() {
    return CommonPatterns
      .dashLikeHyphens
      .andOr(
        NodePattern.N.spaceAround()
          .andNot(separatesRange)
          .and(CommonPatterns.reportWithPrevWord)
          .and(CommonPatterns.reportWithNext)
          .message("Використовуйте тире між членами речення")
          .and((node, match) -> {
            // After a properly spaced colon, the hyphen is treated as the start of a list item:
            // replaceWithWhitespace puts a line break before the em dash. In every other case,
            // only the hyphen node itself is replaced by "—".
            NodeCorrector corrector = FormattingIssues.properlySpacedColon.matches(node.prevNode()) ? CommonPatterns.replaceWithWhitespace(node, "\n— ") : NodeCorrector.replace(node, "—");
            return match.withCorrector(corrector.batchCapable("hyphenToDash")).enableAutoFix();
          }),
        separatesRange.andOr(NodePattern.N.noSpaceBefore(), NodePattern.N.noSpaceAfter()).and(toDashInRange));
  }

  /**
   * Has four alternatives. First, an unspaced dash after an opening quote and before a word
   * becomes a hyphen. Second, a spaced dash or hyphen between Roman numerals, between years, or in
   * an ascending numeric range becomes an unspaced en dash. Third, a dash that is not spaced on
   * both sides gets spaces. Fourth, a dash followed by a comma is reordered, or a compound-word
   * hyphen is fixed. The final andOr widens the report to the surrounding whitespace when the mark
   * is spaced on both sides, and otherwise includes both neighbours.
   */
  private static NodePattern hyphenVsDash() {
    return NodePattern.or(
      CommonPatterns.DASH_NODE.noSpaceAround()
        .directlyAfter(UkrainianTreePatterns.openingQuotations)
        .directlyBefore(NodePattern.not(NodePattern.PUNCT))
        .correct(NodeCorrector.replace("-"))
        .message("Перед частинами слів ставиться дефіс"),
      NodePattern.or(CommonPatterns.DASH_NODE, CommonPatterns.HYPHEN_NODE).andNot(NodePattern.N.noSpaceAround())
        .andOr(
          NodePattern.N.directlyBefore(CommonPatterns.romanNumeral).directlyAfter(CommonPatterns.romanNumeral),
          NodePattern.N.directlyBefore(DateChecker.year).directlyAfter(DateChecker.year),
          separatesRange.and(CommonPatterns.DASH_NODE)
            .andOr(
              NodePattern.N.spaceBefore(),
              NodePattern.N.spaceAfter()
            ).and(NodePattern.N.directlyAfter(CommonPatterns.ascendingRange))
        )
        .and(toDashInRange),
      CommonPatterns.DASH_NODE.andNot(NodePattern.N.spaceAround())
        .andNot(compHyphen)
        .andNot(NodePattern.N.noSpaceAround().directlyBefore(NodePattern.N.withHeadRelation("flat:range"))
                  .andNot(NodePattern.N.directlyAfter(numberOrCount))
                  .andNot(NodePattern.N.directlyBefore(numberOrCount)))
        .and(toSpacedDash("AddDashSpaces"))
        .message("Навколо тире повинні бути пропуски"),
      NodePattern.or(CommonPatterns.DASH_NODE, CommonPatterns.HYPHEN_NODE.andOr(NodePattern.N.spaceAfter(), NodePattern.N.spaceBefore()))
        .andOr(
          NodePattern.N.directlyBefore(CommonPatterns.comma.directlyBefore(NodePattern.N.markAs("Next").andNot(FormattingIssues.strangeQuotes)))
            .directlyAfter(NodePattern.N.markAs("Prev"))
            .and(CommonPatterns.reportWithPrevWord)
            .and((dash, match) -> {
              // Next is the word after the comma and Prev is the token before the dash; together
              // they bound the text that will be rewritten.
              Node next = match.getMarkedNode("Next");
              // The replacement spans from the end of Prev to the start of Next, so the dash, the
              // comma and any whitespace between them are all replaced at once.
              int prevEnd = match.getMarkedNode("Prev").endOffset();
              // For example, in "фон» -, прокоментував" Prev is "»" and Next is "прокоментував".
              // The span " -, " becomes ", — ", giving "фон», — прокоментував".
              int nextStart = next.startOffset();
              return match.withReportedNodes(dash.nextNode(), next)
                .withCorrector(
                  NodeCorrector.rawReplace(prevEnd, nextStart, ", — ").batchCapable("CommaBeforeDash")
                );
            })
            .message("Ставте кому перед тире"),
          compHyphen.and((node, match) -> match.withCorrector(CommonPatterns.replaceWithWhitespace(node, "-"))).includeIntoReport()
            .directlyAfter(NodePattern.N.includeIntoReport())
            .directlyBefore(NodePattern.N.includeIntoReport())
            .andOr(CommonPatterns.DASH_NODE.message("Використовуйте дефіс у складних словах"),
                   CommonPatterns.HYPHEN_NODE.message("Дефіс у складних словах має бути без пропусків"))
        )
    ).andOr(
      NodePattern.N.spaceAround().and((node, match) -> match.withReportedRange(CommonPatterns.includeSurroundingWhitespace(node), node.tree())),
      NodePattern.N.includeIntoReport().directlyBefore(NodePattern.N.includeIntoReport())
        .directlyAfter(NodePattern.N.includeIntoReport())
    );
  }

  /**
   * Marks the current node as "Dash" so that later sub-patterns can refer back to it. It matches
   * hyphens inside compounds of several kinds: «з-за» or «із-під», «сьогодні-завтра»,
   * «день-другий», and a non-Latin word joined by a compound relation to the word after the dash
   * when an amod or xcomp word follows. It also matches a number followed by a case ending that
   * fits the regex and either has no POS or is headed by the number, such as "10-го". The last
   * kind is «казна», «будь» or «невідь» before a pronoun lemma or «небудь».
   */
  private static final NodePattern compHyphen = NodePattern.N.markAs("Dash")
    .andOr(
      NodePattern.N.inFormSequence(1, "і?з", ".*", "за|під"),
      NodePattern.N.inFormSequence(1, "сьогодні", ".*", "завтра"),
      NodePattern.N.inFormSequence(1, "день", ".*", "другий"),
      NodePattern.N.directlyAfter(NodePattern.N.andNot(CommonPatterns.latin).withHead("compound", NodePattern.N.directlyAfter("Dash")))
        .directlyBefore(NodePattern.N.withHeadRelation("amod|xcomp.*")),
      NodePattern.N.directlyAfter(CommonPatterns.withNumberLikeForm.markAs("Num"))
        .directlyBefore(NodePattern.N.form("([вртм]?(і([ймх]|ми)|[аеєю]|о?(го|му|ї)|и?([ймх]|ми)|ьо(го|му|ї))|т[иіуа])")
          .andOr(NodePattern.N.noPos(), NodePattern.N.withHead(NodePattern.N.alreadyMarkedAs("Num")))),
      NodePattern.N.directlyAfter(NodePattern.N.form("казна|хтозна|(не)?будь|невідь"))
        .directlyBefore(NodePattern.or(NodePattern.N.lemma("який|чий|хто|що|какой|что|где|когда|чей|сколько"),
                                       NodePattern.N.form("небудь")))
    );
  private static final String HYPHEN_TO_DASH_MSG = "Використовуйте тире між членами речення";
  private static final String HYPHEN_IN_COMPOUND_MESSAGE = "Дефіс у складних словах має бути без пропусків";
  private static final String DASH_SPACES = "Навколо тире повинні бути пропуски";
  private static final String COMMA_BEFORE_DASH = "Ставте кому перед тире";
  private static final String DOUBLE_PUNCTUATION = "Зайвий розділовий знак?";
  private static final String FIX_SPACES = "Виправити пропуски?";
  private static final String EXTRA_HYPHEN = "Зайвий дефіс?";
  private static final String WRONG_APOSTROPHE = "Невірний символ апострофа?";
  private static final String VOCATIVE_COMMA = "Після звертання потрібна кома";
  private static final String BEFORE_INTRODUCTORY_COMMA = "Потрібна кома перед вставною конструкцією";
  private static final String AFTER_INTRODUCTORY_COMMA = "Потрібна кома після вставної конструкції";
  private static final String AROUND_INTRODUCTORY_COMMA = "Потрібні коми навколо вставної конструкції";
  /**
   * Used as the message of toDashInRange, so every range fix shares this wording.
   */
  private static final String RANGE_MSG = "Між цифрами для позначення діапазонів ставимо тире без відступів між знаками";

  /**
   * Matches tokens that start with digits, optionally preceded by "~". Forms containing "=", "x"
   * or "×", and the exact form "1С", are left out, so expressions and dimensions are not treated
   * as range ends.
   */
  private static final NodePattern numberOrCount =
    NodePattern.N.form("~?\\d+.*").andNot(NodePattern.N.form("(.*[=x×].*|1С)"));
  /**
   * Lists heads under which a number-hyphen-number is read as an identifier rather than a range:
   * the listed lemmas, named-entity labels, or any flat relation.
   */
  private static final NodePattern notRangeHead = NodePattern.or(
    NodePattern.N.lemma("ISO|літак|Boeing|Airbus|Bombardier|сесія|дзвінок|закон|законопроєкт|стаття"),
    NodePattern.N.label("GEO_POLITICAL_ENTITY|LOCATION|ORGANIZATION|NICKNAME|EVENT"),
    NodePattern.N.withHeadRelation("flat.*")
  );
  /**
   * Matches hyphens next to apposition structures: after a root that has an appos dependent, after
   * appos chains or flat:title words inside them, or before an appos word or a capitalized-middle
   * Latin token. separatesRange excludes these hyphens, so such sequences are never turned into
   * range dashes.
   */
  private static final NodePattern postalHyphen =
    CommonPatterns.HYPHEN_NODE.andOr(
      NodePattern.N.directlyAfter(
        NodePattern.or(
          NodePattern.N.withHeadRelation("root").withDependent("appos"),
          NodePattern.N.withHead("appos", NodePattern.N.withHeadRelation("root")),
          NodePattern.N.withHead("appos|compound",
                                 NodePattern.or(CommonPatterns.capitalized,
                                                NodePattern.N.noSpaceAfter().directlyBefore(CommonPatterns.dot))
                                   .withHeadRelation("appos")),
          NodePattern.N.withHeadRelation("appos").directlyAfter(NodePattern.N.withHeadRelation("appos")),
          NodePattern.N.withHead(
            "flat:title",
            NodePattern.N.withHeadRelation("appos"))
        )
      ),
      NodePattern.N.directlyBefore(
        NodePattern.or(
          NodePattern.N.withHeadRelation("appos"),
          NodePattern.N.directlyBefore(CommonPatterns.latin.and(CommonPatterns.capitalizedMiddle))
        )
      )
    );
  /**
   * Matches nodes headed by a form such as "с", "ст", "с." or "ст.". A number under such a head
   * counts as a range start only when the range ascends.
   */
  private static final NodePattern pageOrArticle = NodePattern.N.withHead(NodePattern.N.form("ст?\\.?"));
  /**
   * Is true for a non-postalHyphen mark between Roman numerals, or between two numberOrCount
   * tokens that pass several checks. The left number must not be a subject, must not belong to a
   * notRangeHead (directly or through conj), and must not follow another hyphen. The right number
   * must not be followed by a hyphen, so chains like "1-2-3" are left alone. Every field it uses
   * is declared above it, because static initialization runs in textual order.
   */
  private static final NodePattern separatesRange =
    NodePattern.not(postalHyphen)
      .andOr(
        NodePattern.N.directlyBefore(
          numberOrCount.andNot(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_NODE))
            .noHeadRelation("flat:title")
            .andNot(NodePattern.N.inFormSequence(0, "\\d\\d?", ",", "\\d+", "(KO|КО)"))
        ).directlyAfter(
          numberOrCount.noHeadRelation("nsubj")
            .andNot(CommonPatterns.skipUp("conj", NodePattern.N.withHead("nummod|compound|flat:title|list", notRangeHead)))
            .andNot(NodePattern.N.directlyAfter(
              NodePattern.or(CommonPatterns.HYPHEN_NODE, notRangeHead)))
            .andNot(pageOrArticle.andNot(CommonPatterns.ascendingRange))
        ),
        NodePattern.N.directlyBefore(CommonPatterns.romanNumeral).directlyAfter(CommonPatterns.romanNumeral)
      );

  /**
   * Includes the previous and next tokens in the report and replaces the hyphen, together with its
   * surrounding whitespace, by an en dash. For example, "25 - 30" becomes "25–30".
   */
  private static final NodePattern toDashInRange =
    CommonPatterns.reportWithNext
    .directlyAfter(NodePattern.N.includeIntoReport())
    .and((node, match) -> match.withCorrector(CommonPatterns.replaceWithWhitespace(node, "–")))
    .message(RANGE_MSG);

  /**
   * Marks the node as "Hyphen". It requires the dash to separate a head from its dependent
   * (outside one appos/nmod arrangement) or to follow a word that is not a compound dependent. It
   * skips dashes between two numbers (digit or num-tagged) and dashes before ">" or a
   * number-tagged flat:title. The fix writes " — " with the given batch id and enables auto-fix,
   * so "Ніч—це" becomes "Ніч — це".
   */
  private static NodePattern toSpacedDash(String batchId) {
    NodePattern textNumber = NodePattern.N.pos("num.*");
    return NodePattern.N.markAs("Hyphen")
      .andOr(
        CommonPatterns.separatesHeadDependent(NodePattern.not(NodePattern.N.directlyAfter("Hyphen").withHead("appos", NodePattern.N.withHeadRelation("nmod")))),
        NodePattern.N.directlyAfter(NodePattern.not(NodePattern.N.withHeadRelation("compound")))
      )
      .andNot(
        NodePattern.N.directlyBefore(NodePattern.or(numberOrCount, textNumber))
        .directlyAfter(NodePattern.or(numberOrCount, textNumber))
      )
      .andNot(
        NodePattern.N.directlyBefore(
          NodePattern.or(NodePattern.N.form(">"), NodePattern.N.withHeadRelation("flat:title").pos("number"))
        )
      ).and(CommonPatterns.reportWithPrevWord)
      .and((node, match) -> match
        .withCorrector(CommonPatterns.replaceWithWhitespace(node, " — ").batchCapable(batchId))
        .enableAutoFix()
      );
  }

  /**
   * Builds a rule with four alternatives. At the end of a sentence with a quote, it deletes a . ,
   * ; : or dash whose neighbour two tokens ahead is ? or !, and deletes a repeated ? or ! that
   * equals the word two tokens back. It also deletes a dot inside quotes when punctuation follows
   * two tokens later. It flags a missing sentence dot after a quoted abbreviation, and otherwise
   * asks for movable marks to go outside the quotes.
   */
  private static Rule.PatternRule quotePunctuation() {
    String plainMsg = "Розділові знаки слід ставити поза лапками";
    String abbrDotMsg = "Після лапок, що закриваються, ставиться крапка, якщо перед ними вона вжита як частина скорочення";
    return new Rule.PatternRule(
      "Punctuation.QUOTE_PUNCTUATION",
      "Лапки та інші розділові знаки",
      " Крапка, кома, крапка з комою, двокрапка й тире, ніколи не ставимо перед закритими лапками, а тільки після них.\n" +
      " <p>\n" +
      " Знак питання, знак окличу й три крапки ставимо або перед закритими лапками, якщо вони стосуються лише слів, поставлених у лапки, або після лапок, якщо ці розділові знаки стосуються всього речення.\n" +
      " Якщо знак питання, знак окличу й три крапки стоять перед закритими лапками, то після лапок у кінці речення ті самі знаки не повторюються.\n" +
      " Неоднакові ж знаки можемо, залежно від змісту, ставити водночас і перед закритими лапками, і після них.\n" +
      " <p>\n" +
      " Якщо за характером речення в його кінці має стояти крапка, вона зберігається і в тому разі, коли речення закінчується фрагментом у лапках з наявністю перед закритими лапками цих розділових знаків.\n",
      "https://dyskurs.net/lapky-ridshe/",
      () -> {
        // Lists the marks that belong after a closing quote rather than before it; three of the
        // four alternatives below use this list.
        NodePattern moveOutside = NodePattern.or(NodePattern.N.form("[.,;:]"), UkrainianTreePatterns.dashes);
        return NodePattern.or(
          FormattingIssues.punctQuoteSentenceEnd.andOr(
            moveOutside
              .withNeighbor(2, NodePattern.N.form("[?!]")
                .message("Зайвий розділовий знак перед «$_» усередині лапок"))
              .correct(NodeCorrector.replace("")),
            NodePattern.N.form("[?!]")
              .withNeighbor(2, NodePattern.N.sameWordAs(-2).correct(NodeCorrector.replace("")))
              .message("Знак «$_» не має повторюватися")
          ),
          FormattingIssues.punctBeforeQuote.and(CommonPatterns.dot).withNeighbor(2, NodePattern.PUNCT)
            .correct(NodeCorrector.replace(""))
            .message("Зайва крапка в лапках?"),
          FormattingIssues.missingSentenceDotAfterQuotedAbbreviation.message(abbrDotMsg),
          FormattingIssues.movePunctAfterQuote().and(moveOutside).andNot(NodePattern.N.directlyAfter(CommonPatterns.latin)).andNot(CommonPatterns.HYPHEN_NODE.noSpaceBefore())
            .message(plainMsg)
        );
      },
      new Example("Я сказав «<b>прекрасно.»</b>", "Я сказав «<b>прекрасно».</b>"),
      new Example("Це сталося «80 р. н. <b>е.»</b>", "Це сталося «80 р. н. <b>е.».</b>"));
  }

  /**
   * Has two alternatives. The first takes a backtick or a quotation mark between a word and a
   * lowercase word, where neither word is itself next to another quote, and merges the three
   * tokens into one word with a plain apostrophe, as in "з\"явитися" becoming "з'явитися". The
   * second rewrites a single token that has ъ, `, ‘ or ´ between letters. When the first
   * alternative fires, the message depends on spacing: with no spaces it reports a wrong
   * apostrophe; otherwise it offers to remove a space.
   */
  public static NodePattern quoteToApostrophe() {
    return NodePattern.or(
      NodePattern.or(
        NodePattern.N.form("`"),
        UkrainianTreePatterns.anyQuotation
      ).markAs("Apostrophe")
      .directlyAfter(NodePattern.N.markAs("Prev").andNot(NodePattern.N.directlyAfter(UkrainianTreePatterns.anyQuotation)))
      .directlyBefore(NodePattern.N.formCaseSensitive("\\p{Ll}.*").markAs("Next")
                    .andNot(NodePattern.N.directlyBefore(UkrainianTreePatterns.anyQuotation)))
      .and((node, match) -> {
        // The three marked nodes were set by markAs above; the corrector replaces everything from
        // Prev to Next.
        Node prev = match.getMarkedNode("Prev");
        Node apostrophe = match.getMarkedNode("Apostrophe");
        Node next = match.getMarkedNode("Next");
        TreeSupport support = node.tree().treeSupport();
        String concat = prev.form() + "'" + next.form();
        // The merge is offered only when the tagger knows the form joined with the plain
        // apostrophe and does not know the form with the original mark. This keeps real quotation
        // marks around words from being merged.
        if (!support.tagToken(prev.form() + apostrophe + next.form()).hasPos(".*")
            && support.tagToken(concat).hasPos(".*")) {
          return match.withCorrector(NodeCorrector.replaceNodes(prev, next, concat));
        }
        // Neither condition holds, so no correction is proposed and this alternative does not
        // match.
        return null;
      }).andOr(
        NodePattern.N.noSpaceAround().message("Невірний символ апострофа?"),
        NodePattern.N.message("Видалити пропуск?")
      ),
      NodePattern.N.form(".+[`´‘ъ].+").correct(NodeCorrector.regexReplace("(.*)[ъ`‘´](.*)", "$1'$2"))
        .message("Невірний символ апострофа?")
    );
  }
  
  /**
   * Joins many FormattingIssues checks, each with its own messages and local exceptions. Colons
   * and commas next to Latin letters or digits, as in "10:30" or "1,5", are exempt from the
   * punctuation-whitespace check. Marks next to strange quotes are left to the strange-quote
   * check. Clauses ending in a comma are not called unfinished when they contain number-like forms
   * or the listed greeting and thanks verbs. Word-splitting hyphens are spared when the word is
   * wrapped in quotes.
   */
  private static NodePattern formattingIssues() {
    // Matches a hyphen between two proper-name tokens; it is passed to singleHyphenWhitespace as
    // one of its pattern arguments.
    NodePattern hyphenPattern = NodePattern.N.directlyAfter(NodePattern.N.pos(".*prop.*")).directlyBefore(NodePattern.N.pos(".*prop.*"));
    return NodePattern.or(
      FormattingIssues.unpairedParentheses.message("Ви мали на увазі закриту дужку?"),
      FormattingIssues.doublePunctuation.message(DOUBLE_PUNCTUATION).andNot(FormattingIssues.strangeQuotes).andNot(NodePattern.N.directlyBefore(NodePattern.N.directlyBefore(FormattingIssues.strangeQuotes))),
      FormattingIssues.strangeQuotes.message("Ви хотіли використовувати лапки?"),
      FormattingIssues.punctWhitespace(m -> FIX_SPACES)
        .andNot(CommonPatterns.colon.directlyAfter(CommonPatterns.latinOrNumber))
        .andNot(CommonPatterns.colon.directlyBefore(CommonPatterns.latinOrNumber))
        .andNot(CommonPatterns.comma.directlyAfter(CommonPatterns.latinOrNumber).directlyBefore(CommonPatterns.latinOrNumber))
        .andNot(NodePattern.N.directlyBefore(FormattingIssues.strangeQuotes)),
      FormattingIssues.endWhitespace(m -> "Зайвий пропуск перед " + (m.anchor().form().equals(".") ? "крапкою" : "'" + m.anchor().form() + "'")),
      FormattingIssues.quoteWhitespace("Немає пропуску?", "Зайвий пропуск?").andOr(
        NodePattern.N.directlyAfter(NodePattern.N.pos(".*")),
        NodePattern.N.directlyBefore(NodePattern.N.pos(".*"))
      ),
      UkrainianTreePatterns.quotes.asymmetricalRule().message("Невірна лапка?"),
      FormattingIssues.openingQuoteSpaceMismatch("Виправити лапки?", NodePattern.or()),
      FormattingIssues.joinAdjacentFixes(
        NodePattern.or(
          CommonPatterns.openingParen,
          UkrainianTreePatterns.definitelyOpeningQuotations.directlyBefore(NodePattern.not(UkrainianTreePatterns.anyQuotation))
        ).and(
          PairedPunctuation.Opening.checkSpace("Немає пропуску", "Зайвий пропуск")
        ),
        NodePattern.or(
          CommonPatterns.closingParen,
          UkrainianTreePatterns.definitelyClosingQuotations.directlyAfter(NodePattern.not(UkrainianTreePatterns.anyQuotation))
        ).andNot(NodePattern.N.directlyBefore(NodePattern.N.form("\\*")))
          .and(PairedPunctuation.Closing.checkSpace("Немає пропуску", "Зайвий пропуск"))),
      FormattingIssues.multiWhiteSpace("Повтор пропуску"),
      FormattingIssues.trailingComma(UkrainianTreePatterns.clause
                                       .andNot(CommonPatterns.withNumberLikeForm).noLemma(
          "вітати|бажати|дякувати|бути|чекати"), "Незакінчене речення?"),
      FormattingIssues.wordSplittingHyphen(EXTRA_HYPHEN)
        .andNot(NodePattern.N.directlyAfter(NodePattern.N.directlyAfter(UkrainianTreePatterns.openingQuotations)).directlyBefore(NodePattern.N.directlyBefore(UkrainianTreePatterns.closingQuotations))),
      FormattingIssues.leadingHyphen(EXTRA_HYPHEN),
      FormattingIssues.singleHyphenWhitespace("Зайвий пропуск?", "Немає пропуску?", NodePattern.or(), NodePattern.or(), hyphenPattern, NodePattern.or()).directlyBefore(NodePattern.not(NodePattern.N.pos("conj.*"))).andNot(
        NodePattern.N.withNeighbor(-2, NodePattern.N.lemma("префікс"))),
      FormattingIssues.sentenceStartingPunctuation("Зайвий розділовий знак на початку речення?")
        .andNot(NodePattern.N.directlyBefore(FormattingIssues.strangeQuotes)),
      FormattingIssues.wordInternalPunctuation("Немає пропуску?", "")
        .andNot(FormattingIssues.capitalizedDotCapitalized),
      FormattingIssues.joinedNumberWord("Немає пропуску?", "noun:.*prop.*",
                                        word -> word.form().length() >= 4 || (word.form().length() >= 2 && word.hasPos("conj.*|prep"))),
      FormattingIssues.noSpaceWithBrackets("Немає пропуску?"),
      FormattingIssues.excessiveEllipsis("Занадто багато крапок")
    );
  }

  /**
   * Forwards to CommaLicense with this class's boundary sets. When allowDashAfter is true, a dash
   * also counts as the closing boundary. A null result means the span is already properly
   * delimited, so no match is produced.
   */
  @Nullable
  private static NodeMatch surroundWithCommas(NodeMatch match, Node start, Node end, boolean allowDashAfter, String missingBeforeMsg, String missingAfterMsg, String missingBothMsg) {
    return CommaLicense.surroundWithCommas(match, start, end, missingBeforeMsg, missingAfterMsg, missingBothMsg, commaOrOpening,
                                  allowDashAfter ? NodePattern.or(commaOrClosing, UkrainianTreePatterns.dashes) : commaOrClosing);
  }

}
