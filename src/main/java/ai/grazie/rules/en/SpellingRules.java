/*
 * Builds English spelling checks as NodePattern trees over parsed sentences. They cover keyboard
 * and apostrophe typos, misspelled determiners and "or", wrong capitalization of product, language
 * and file-type names, ordinal suffixes, missing diacritics and known multi-word misspellings. The
 * package-visible factories (commonTypos, properNames, numberEnding, missingDiacritic, multiWord)
 * join private builders with NodePattern.or, narrow them with andNot exclusions and attach
 * correctors and messages. Static patterns such as softwareNameContext, flatDotName and the
 * multiWord speller are built once at class load and shared by several factories. Custom lambdas
 * get the anchor node and the current match, and return either an enriched match or null to reject
 * it.
 */
package ai.grazie.rules.en;

import ai.grazie.nlp.langs.Language;
import ai.grazie.nlp.similarity.Levenshtein;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.Diacritics;
import ai.grazie.rules.common.KnownPhrases;
import ai.grazie.rules.common.MultiWordSpelling;
import ai.grazie.rules.common.ProperNames;
import ai.grazie.rules.common.PunctuationTypos;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.IntStreamEx;
import one.util.streamex.StreamEx;

import org.languagetool.tools.MostlySingularMultiMap;
import org.languagetool.tools.StringTools;

class SpellingRules {
  private static final String PROPER_NAMES_SHOULD_BE_CAPITALIZED = "Proper names should be capitalized";
  /**
   * The %s is filled by diacriticRegex through String.format with the matched phrase's source.
   */
  private static final String GEO_MSG = "If it’s a city in %s, it’s usually written with diacritics";
  private static final String LOAN_MSG = "This %s-borrowed phrase usually has diacritics";

  /**
   * A regex alternation of NER labels, used alone in geoDiacritics and extended with ORGANIZATION
   * in diacriticRegex.
   */
  static final String NER_GEO_LABELS = "GEO_POLITICAL_ENTITY|LOCATION";
  /**
   * Digits without a leading zero: "21" qualifies but "05" does not.
   */
  private static final String suffixableOrdinal = "[1-9]+\\d*";

  /**
   * Matches a number that has a space after it and is followed by a separate two-letter token
   * equal to its expected suffix. The number is the anchor at sequence index 0. For "21 st",
   * expectedSuffix("21") is "st", so it matches; "21 th" does not.
   */
  static final NodePattern numberWithSeparateSuffix =
    NodePattern.N.inFormSequence(0, suffixableOrdinal, "[a-z]{2}").spaceAfter()
      .and(num -> expectedSuffix(num.form()).equals(num.neighbor(1).lowForm()));
  /**
   * A token glued to a preceding dot token, as in a dotted identifier; used to skip words that are
   * really parts of such names.
   */
  private static final NodePattern flatDotName = NodePattern.N.noSpaceBefore().directlyAfter(CommonPatterns.dot);
  /**
   * Phrase-level speller backed by the English known-phrase list, with an e/i typo pair and a list
   * of contexts where typo fixes are allowed. The static field is shadowed inside properNames by a
   * local of the same name.
   */
  private static final MultiWordSpelling multiWord = new MultiWordSpelling(KnownPhrases.forLanguage(Language.ENGLISH)) {
    // Matches a node that is neither an apostrophe-s token nor "is", or one that directly follows
    // "macdonald" when it has one of the listed head relations.
    final NodePattern allowSingleNodeExpansion = NodePattern.or(NodePattern.not(EnglishTreePatterns.apostropheS).noForm("is"),
            NodePattern.N.directlyAfter(NodePattern.N.form("macdonald").withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound|root")));
    @Override
    protected boolean allowExpansion(Node start, Node lastSuggestionEnd, Node expandedEnd) {
      // Only an expansion of exactly one node past the previous suggestion end is decided here;
      // longer expansions use the inherited rule.
      if (expandedEnd == lastSuggestionEnd.nextNode()) {
        return allowSingleNodeExpansion.matches(expandedEnd);
      }
      return super.allowExpansion(start, lastSuggestionEnd, expandedEnd);
    }
  }.popularTypo("e", "i")
        .allowTypoFixes(NodePattern.N.form("untied|state|ice|traveler|forest|gray|get|fed|som|unite|who|humans|barrack|regan|studios|macdonald|covid|devotion"),
                NodePattern.N.inFormSequence(1, 2, "whom?", "it", "ma?y"),
                EnglishTreePatterns.startsWithApostrophe.noSpaceBefore());

  /**
   * The map pairs a punctuation key with the letter it was typed in place of, for example ";" for
   * "l". The result matches if any one of the sub-patterns matches.
   */
  static NodePattern commonTypos() {
    return NodePattern.or(
      PunctuationTypos.findCommonTypos(
        "Did you mean '%s'?",
        Map.of(
          "[", "p",
          ";", "l",
          ",", "m"
        ),
        null),
      mistypedDet(),
      mistypedOr(),
      wrongAbbreviation(),
      wrongApostrophe(),
      missingContractionApostrophe()
    );
  }

  /**
   * Marks a word as a likely software name when it directly follows a verb or preposition such as
   * install, use or on, or directly precedes a noun such as plugin, browser or page.
   */
  private static final NodePattern softwareNameContext = NodePattern.or(
          NodePattern.N.directlyAfter(NodePattern.N.lemma("install|download|try|use|on|learn|study")),
          NodePattern.N.directlyBefore(NodePattern.N.lemma("skill|page|plugin|browser|doc|channel|program|bot|chat|password")));

  /**
   * Characters that get typed where an apostrophe belongs; package-visible so other rules can
   * reuse the class.
   */
  static final String aposTypos = "[´′`;<>4\"!@#$%^&*()+,]";

  /**
   * Two branches share one message. anotherPunct finds a contraction whose apostrophe was typed as
   * another character, either in one token or split into tokens. The space branch finds a
   * contraction broken by a space.
   */
  private static NodePattern wrongApostrophe() {
    // Stems that take "n't", including "wo", "ca" and "sha" for won't, can't and shan't; "do" plus
    // "n" gives "don".
    String negationContractions = "(is|are|were|was|had|has|have|did|does|do|could|must|should|would|need|wo|ca|sha)n";
    String contractedAux = "(ll|s|d|m|re|ve)";
    // The alternatives are a one-token negation like "don;t", the same split into three unspaced
    // tokens, a glued "n;t", and an auxiliary suffix like "it;s". The auxiliary forms need a
    // syntactic role and must not start the text with the typo character or be backtick-quoted
    // code. The combined pattern is rejected right after unspaced punctuation and for
    // apostrophe-free words the spellchecker accepts. The greedy regex swaps the last typo
    // character for ’, so "don;t" becomes "don’t".
    NodePattern anotherPunct = NodePattern.or(
      NodePattern.N.form(negationContractions + aposTypos + "t"),
      NodePattern.N.inFormSequence(1, negationContractions, aposTypos, "t").noSpaceAround(),
      NodePattern.N.form("n" + aposTypos + "t").noSpaceBefore(),
      NodePattern.N.form("[a-z]*" + aposTypos + contractedAux)
      .andOr(NodePattern.N.form(".s").withHeadRelation("cop|obj|case"),
             NodePattern.N.withHeadRelation("cop|aux|aux:pass|case|root|nsubj|nmod").noLabel(".*"))
      .noDependents("flat(:name)?")
      .andNot(CommonPatterns.firstToken.form(aposTypos + ".*"))
      .andNot(NodePattern.N.form("`s").after(NodePattern.N.form("`").spaceBefore()).trace("backtick-quoted code")),
      NodePattern.N.inFormSequence(1, "[a-z]*", aposTypos, contractedAux).noSpaceAround().andOr(
        NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("cop|aux|aux:pass")),
          NodePattern.N.directlyAfter(NodePattern.N.pos("PRP|WP")),
          NodePattern.N.directlyAfter(NodePattern.N.pos("NN.*")).noForm("[(,+]"))
              .andNot(NodePattern.N.inFormSequence(2, "\"", ".*", "\""))
    ).reportEverythingTouched()
        .andNot(NodePattern.N.directlyAfter(NodePattern.PUNCT.noSpaceAfter()))
        .andNot(NodePattern.N.noForm(".*['’`‘].*").and(n -> n.tree().treeSupport().isAcceptedBySpellchecker(n.form()))).noForm("r&d").andOptionally(NodePattern.N.noSpaceBefore().directlyAfter(NodePattern.N.includeIntoReport()))
        .correct(NodeCorrector.regexReplace("(.*)" + aposTypos + "(.*)", "$1’$2"));
    // "can t" matches because "ca" plus "n" is a negation stem; both nodes are replaced with
    // "can’t".
    NodePattern space = NodePattern.N.inFormSequence(0, negationContractions, "t").and((node, match) ->
      match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), node.form() + "’t")));
    return NodePattern.or(anotherPunct, space).message("Did you mean an apostrophe?");
  }

  /**
   * "5ltr" passes through the regex "(.*)l.*" and becomes "5 l"; a separate "ltr" after a number
   * becomes "l". The message spelling depends on the VARIANT parameter: when it matches "|US" the
   * wording is "liter", otherwise "litre".
   */
  private static NodePattern wrongAbbreviation() {
    return NodePattern.or(NodePattern.N.form("~?\\d+([,.]\\d+)*ltr?").correct(NodeCorrector.regexReplace("(.*)l.*", "$1 l")),
                          NodePattern.N.form("ltr?").directlyAfter(CommonPatterns.withNumberLikeForm).correct(NodeCorrector.replace("l")))
      .reportEverythingTouched().andOr(EnglishParameters.VARIANT.withValue("|US").message("The abbreviation for 'liter' is 'l'"),
                                       NodePattern.N.message("The abbreviation for 'litre' is 'l'"));
  }

  private static NodePattern missingContractionApostrophe() {
    String persPronoun = "I|you|we|they|he|she|it";
    return NodePattern.or(
      NodePattern.N.form("id").andOr(NodePattern.N.withHeadRelation("aux"),
                                     CommonPatterns.firstWord.directlyBefore(NodePattern.N.pos("VBN"))).and(EnglishTreePatterns.typoReplacement("I’d")),

      NodePattern.N.form("im").andOr(NodePattern.N.withHeadRelation("cop"),
                                     NodePattern.N.directlyBefore(NodePattern.or(NodePattern.N.pos("VBG|JJ|RB"), NodePattern.N.form("gonna"))))
        .and(EnglishTreePatterns.typoReplacement("I’m")),

      NodePattern.N.inFormSequence(1, persPronoun, "ve|s|d|m|re|ll")
        .andNot(NodePattern.N.directlyBefore(CommonPatterns.noSpaceHyphen))
        .andNot(NodePattern.N.form("re").directlyBefore(NodePattern.N.potentialPos("NN.*")).trace("you re self"))
        .and((verb, match) -> {
          // The anchor is the suffix token at sequence index 1, so the pronoun is the node before
          // it.
          Node subj = verb.neighbor(-1);
          String verbForm = verb.lowForm();
          String contraction = subj.form() + "’" + verbForm;
          match = match
            .withCorrector(NodeCorrector.replaceNodes(subj, verb, contraction)).withMessage("Did you mean '" + contraction + "'?");
          // withCorrector is called again with the expanded form: "it s" also gets "it is", and
          // "we re" gets "we are" because "a" is prefixed to "re".
          if (verbForm.equals("s")) {
            match = match.withCorrector(NodeCorrector.replaceNodes(subj, verb, subj.form() + " is"));
          } else if (verbForm.equals("m") || verbForm.equals("re")) {
            match = match.withCorrector(NodeCorrector.replaceNodes(subj, verb, subj.form() + " a" + verbForm));
          }
          return match;
        }),

      NodePattern.or(
        NodePattern.N.inFormSequence(1, persPronoun, "['’`‘][lvr]").directlyAfter(NodePattern.N.markAs("Subj")),
        NodePattern.N.inFormSequence(2, persPronoun, "['’`‘]", "[lvr]").withNeighbor(-2, NodePattern.N.markAs("Subj"))
      ).noSpaceBefore().and((verb, match) -> {
        Node subj = match.getMarkedNode("Subj");
        // The last letter picks the suffix: "l" gives "ll", "v" gives "ve", anything else ("r")
        // gives "re"; "they’v" becomes "they’ve".
        String fullSuffix = verb.lowForm().endsWith("l") ? "ll" : verb.lowForm().endsWith("v") ? "ve" : "re";
        String corrected = subj.form() + "’" + fullSuffix;
        return match.withCorrector(NodeCorrector.replaceNodes(subj, verb, corrected)).withMessage("Did you mean '" + corrected + "'?");
      })
    );
  }

  /**
   * Looks for a word before its head that either has no POS tag while modifying a tagged head
   * without a determiner, or is a non-DT determiner of a possible noun. Matches next to another
   * determiner, an ordinal suffix, an adjective or compound sibling, punctuation, a capitalized
   * middle word, or with any dependents are excluded.
   */
  private static NodePattern mistypedDet() {
    return NodePattern.N.beforeHead().andOr(
        NodePattern.N.noPos().withHead("amod|case|compound", NodePattern.N.noDependents("det|nmod:poss").pos(".*")),
        NodePattern.N.noPos("DT").noForm("none").withHead("det", NodePattern.N.potentialPos("NN.*").andNot(CommonPatterns.severalDependents("det"))))
        .andNot(NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("det")))
        .andNot(NodePattern.N.form("(st|nd|rd|th)").directlyAfter(CommonPatterns.withNumberLikeForm))
        .andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("amod|compound")))
        .andNot(NodePattern.N.withNextSibling(NodePattern.PUNCT))
        .andNot(CommonPatterns.capitalizedMiddle)
        .noDependents()
        .and((node, match) -> {
          // Words that are part of a known valid phrase are never treated as mistyped determiners.
          if (KnownPhrases.forLanguage(Language.ENGLISH).isPartOfValidPhrase(node)) {
            return null;
          }
          // Candidates are checked in order: "the", then "only" if the next word is a numeric
          // modifier, then "many" for a plural noun head or "one" otherwise. The first candidate
          // at Damerau-Levenshtein distance 1 wins, so "teh" becomes "the" through one
          // transposition.
          List<String> determiners = new ArrayList<>();
          determiners.add("the");
          if (node.neighbor(1).hasHeadRelation("nummod")) {
            determiners.add("only");
          }
          determiners.add(Objects.requireNonNull(node.head()).hasPos("NNP?S") ? "many" : "one");
          for (String det : determiners) {
            if (Levenshtein.WithDamerau.distance(node.lowForm(), det) == 1) {
              return match.withCorrector(NodeCorrector.replace(node, det)).withMessage("Did you mean '" + det + "'?");
            }
          }
          return null;
        });
  }

  /**
   * A coordinating "o" or "o" plus one non-r letter becomes "or". A following "." can be
   * highlighted with its trailing space, and between two numbers "of", "to" and "on" are offered
   * as corrections as well.
   */
  private static NodePattern mistypedOr() {
      return NodePattern.N.withHeadRelation("cc").form("o[^r]?").noDependents("fixed").and(EnglishTreePatterns.typoReplacement("or"))
              .andOptionally(NodePattern.N.form(".").and(CommonPatterns.highlightWithTrailingSpace()))
              .andOptionally(NodePattern.N.directlyBefore(NodePattern.N.pos("CD")).directlyAfter(NodePattern.N.pos("CD")).correct(NodeCorrector.replace("of", "to", "on")))
              .and((node, match) -> match.concedingToOtherGrammarCheckers());
  }

  /**
   * Joins multi-token name fixes (Chrome, .NET, Google products, Apple, Mac) with single-word case
   * fixes. The whole single-word group is then filtered against words glued to quotes, hyphens or
   * slashes, and against hashtags.
   */
  static NodePattern properNames() {
    // DotStart marks either a one-token ".net" or a "." directly before a glued "net". The second
    // form is excluded when a letter word is glued before the dot, as in "x.net".
    NodePattern dotNet = NodePattern.or(
        NodePattern.N.form("\\.net").markAs("DotStart"),
        NodePattern.N.form("net").and(flatDotName).directlyAfter(NodePattern.N.markAs("DotStart")).andNot(NodePattern.N.withNeighbor(-2, CommonPatterns.letterWord.noSpaceAfter()))
    );
    // This local multiWord shadows the static MultiWordSpelling field of the same name inside this
    // method.
    NodePattern multiWord = NodePattern.or(
        ensureCapitalized("Chrome|Chromium").directlyBefore(NodePattern.N.form("\\d+|browser")),

        NodePattern.or(
            dotNet.directlyBefore(NodePattern.N.form("framework"))
                .andNot(NodePattern.N.formCaseSensitive(".*NET").directlyBefore(NodePattern.N.formCaseSensitive("Framework")))
                .correct(NodeCorrector.replaceNodes(NodePointer.marked("DotStart"), NodePointer.neighbor(1), " .NET Framework")),
            dotNet.formCaseSensitive(".*Net").correct(NodeCorrector.replaceNodes(NodePointer.marked("DotStart"), NodePointer.anchor(), " .NET"))
        ).message("Did you mean .NET Framework?"),

        CommonPatterns.googleProducts("Did you mean '%s'?"),
        NodePattern.N.form("apple").directlyBefore(
            NodePattern.or(
                NodePattern.N.form("id").markAs("D"),
                NodePattern.N.form("i").directlyBefore(NodePattern.N.form("d").markAs("D"))
            )
        ).andNot(NodePattern.N.formCaseSensitive("Apple").directlyBefore(NodePattern.N.formCaseSensitive("ID")))
            .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("D"), "Apple ID"))
            .message("Did you mean Apple ID?"),
        NodePattern.N.formCaseSensitive("apple").and(CommonPatterns.beforeSkipping(NodePattern.N.lemma("'s"), 
              NodePattern.N.form("carplay|tv|products?|iphones?|ipads?|devices?|id|apps?|ceo|logo|revenues?|headquarters?|offices?|cloud|(mac)?os|computers?|silicon|fans?|stores?|hardware|developers?|stock|airpods|"+
                                 "founders?|chargers?|launch(ed|es|ing)?|users?|employees?|releas(es|ed|ing)|software|ecosystem|mobile|engineers?|customers?|tablets?|platforms?|accounts?|laptops?|brands?|(smart)?phones?|login|"+
                                 "profits?|(web)?site|mails?|germany|cell|technology|retail|app|system|mac|quicktime|safari|resellers?|repair|genius|upgrades?|macbooks?|icloud|jobs?|keyboard|news|nasdaq|newsroom|online|refurbished|"+
                                 "support|updates?|usb|screen|thunderbolt|lightning|dividends?|events?|emails?|education|siri|security"))
         ).correct(NodeCorrector.replace("Apple")).message("Did you mean the Apple corporation?"),
        NodePattern.N.form("macs?").noFormCaseSensitive("Macs?|MACs?").noLabel("PERSON")
          .andNot(NodePattern.N.directlyBefore(
                      NodePattern.or(
                        NodePattern.N.form("salad|cosmetics?|lipsticks?|address(es)?|spoof(ing|ers?|s|ed)?|os|books?|(sub)?layers?|protocols?"),
                        CommonPatterns.capitalized,
                        NodePattern.N.inFormSequence(0,"and|&|n", "cheese"),
                        CommonPatterns.HYPHEN_NODE.noSpaceBefore())))
          .andNot(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("big")))
          .correct(NodeCorrector.regexReplace("mac", "Mac")).message("Did you mean Mac computer?")
    );

    // Triggers for a word after a determiner, preposition, or present or past "be", used to spot
    // nominal use of a brand name.
    NodePattern caseDetOrCop = NodePattern.or(NodePattern.N.pos("DT|IN"), NodePattern.N.lemma("be").pos("VB[ZD]"));
    // Stops "markdown" from becoming "Markdown" when the sentence is about prices, sales or
    // inventory, or when it precedes words like item or offer.
    NodePattern markdownPricing = NodePattern.or(
        NodePattern.N.inSentenceWith(NodePattern.N.lemma("price|pricing|sale|apparel|furniture|inventory|strategy|tactic")),
        NodePattern.N.directlyBefore(NodePattern.N.lemma("item|product|service|offer|offering"))).trace("markdownPricing");
    // Each fixWordCase entry carries its own context: Grazie needs a nominal role or software
    // context, IT needs a determiner or possessive right before it, and Windows and Opera need a
    // following number or software context.
    NodePattern singleWord = NodePattern.or(
        fixWordCase("Grazie", "JetBrains Grazie").andOr(
            NodePattern.N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound"),
            NodePattern.N.directlyAfterHead().withHead("discourse", NodePattern.N.pos("V.*")), softwareNameContext
        ).andNot(NodePattern.N.directlyAfter(NodePattern.N.form("\\[").noSpaceAfter())),

        fixWordCase("IT", "the IT (Information Technology)")
            .withDependent("det|nmod:poss", NodePattern.N.directlyBeforeHead())
            .andOptionally(NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("det").correct(NodeCorrector.replace("")))),
        fixWordCase("Windows", "Microsoft Windows").andOr(NodePattern.N.directlyBefore(EnglishTreePatterns.number),
                                                           NodePattern.ROOT.withDependent("case").withDependent("cop"),
                                                           softwareNameContext),
        fixWordCase("Opera", "the Opera browser").andOr(NodePattern.N.directlyBefore(EnglishTreePatterns.number), softwareNameContext),
        languagesFileTypes(),
        ProperNames.fixFritzProducts.message("Fritz! products are spelled with an exclamation mark"),
        ProperNames.openAI.message("Did you mean the company OpenAI?"),
        ProperNames.linkedIn.message("Did you mean LinkedIn?"),

        NodePattern.N.formCaseSensitive("Googl(e[ds]?|ing)").pos("VB.*")
                 .and(CommonPatterns.possiblyConj(
                       NodePattern.or(
                         EnglishTreePatterns.withToMark,
                         NodePattern.N.withDependent("aux.*|obj|obl"),
                         NodePattern.N.directlyBefore(NodePattern.N.form("a|the"))
                       )
                 ))
                 .andNot(CommonPatterns.firstWord)
                 .andNot(CommonPatterns.inAllCapitalizedSentence)
                 .message("The verb 'to google' should be in lower case")
                 .and(CommonPatterns.toLowerCase),

        CommonPatterns.possiblyConj(NodePattern.or(
            NodePattern.N.withHeadRelation("i?obj|obl|nsubj.*|nmod").andNot(NodePattern.N.withHead("obj", CommonPatterns.severalDependents("obj"))),
            NodePattern.N.withHead("compound|amod", NodePattern.N.pos("NN.*").and(CommonPatterns.skipUp("compound", NodePattern.N.withDependent("det|case|nmod:poss")))),
            NodePattern.ROOT.withDependent("det|case|nmod:poss"),
            NodePattern.N.directlyAfter(NodePattern.or(caseDetOrCop, NodePattern.N.onlyPos("JJ.*|VB[DNG]").directlyAfter(caseDetOrCop))),
            softwareNameContext,
            NodePattern.N.withDependent("cop").noDependents("aux.*")
        ))
            .andNot(NodePattern.N.potentialPos("VB").directlyAfter(NodePattern.N.form("to")))
            .andNot(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_NODE))
            .andNot(NodePattern.N.directlyAfter(CommonPatterns.HYPHEN_NODE))
            .andOr(
                fixWordCase("Google", "the Google search or company"),
                fixWordCase("React", "the React JS framework")
                    .andOr(softwareNameContext, NodePattern.not(NodePattern.N.pos("VB").noHeadRelation("compound|amod"))),
                fixWordCase("Kindle", "Amazon Kindle"),
                fixWordCase("Excel", "Microsoft Excel"),
                fixWordCase("Snickers", "the Snickers chocolate bar"),
                fixWordCase("Twitter", "the social network").noPos("VB"),
                fixWordCase("Slack", "the Slack messenger").andOr(softwareNameContext, NodePattern.N.noDependents("det").andNot(NodePattern.N.after(NodePattern.N.pos("DT")))),
                fixWordCase("Chevy", "Chevrolet")),

        fixWordCase("Skype", "the Skype videoconferencing tool"),
        fixWordCase("Gradle", "the Gradle build tool").andNot(flatDotName),
        fixWordCase("Markdown", "the formatting language").andNot(markdownPricing),
        fixWordCase("TV", "television")
    ).andNot(NodePattern.N.directlyAfter(NodePattern.or(EnglishTreePatterns.quotations, CommonPatterns.HYPHEN_NODE, CommonPatterns.anySlash).noSpaceAfter()))
    .andNot(NodePattern.N.directlyBefore(NodePattern.or(EnglishTreePatterns.quotations, CommonPatterns.HYPHEN_NODE, CommonPatterns.anySlash).noSpaceBefore()))
    .andNot(CommonPatterns.hashtag);
    // Multi-word fixes are listed first, followed by single-word fixes.
    return NodePattern.or(multiWord, singleWord);
  }

  /**
   * Capitalizes lowercase file-type names and fixes the casing of programming language names when
   * they modify or precede words like file, code or library. A match is rejected if it has no
   * space on either side, is glued before a dot and a letter, or is glued after a dot.
   */
  private static NodePattern languagesFileTypes() {
    // Group 1 captures the extension and group 2 an optional plural "s", so the plural keeps its
    // case when the extension is upper-cased.
    Pattern fileTypeRegex = Pattern.compile("(pdf|html|xml|css|gif|php|jsonl?|sql|xsl|yaml)(s?)", Pattern.CASE_INSENSITIVE);
    NodePattern ftHead = NodePattern.N.lemma("file|source|inspection|analysis");
    NodePattern langHead = NodePattern.or(ftHead, NodePattern.N.lemma("language|program|code|script|codebase|library|framework|specification|ides?"));
    Set<String> popularLangs = Set.of(
        "ABAP", "ALGOL", "APL", "ActionScript", "Ada", "Agda", "Alice", "Apex", "Blockly", "C", "COBOL",
        "Chapel", "Clojure", "CoffeeScript", "Coq", "Crystal", "Curry", "D", "Dart", "Delphi", "Dylan", "Eiffel",
        "Elixir", "Elm", "Erlang", "F", "Fortran", "Go", "Groovy", "Haskell", "Haxe", "Idris", "Isabelle", "J", "Java",
        "JavaScript", "Julia", "K", "Kotlin", "LabVIEW", "Lean", "Lisp", "LiveScript", "Logo", "Lua", "MATLAB", "Maple",
        "Mathematica", "Nim", "OCaml", "Oberon", "PHP", "Pascal", "Perl", "PostScript", "PowerShell", "Prolog",
        "PureScript", "Python", "Q", "R", "Racket", "Reason", "Ruby", "Rust", "SQL", "Scala", "Scheme", "Simula",
        "Smalltalk", "Solidity", "Swift", "Tcl", "TeX", "TypeScript", "VHDL", "Verilog", "Wolfram", "Zig"
    );
    // All-caps forms of 3 or 4 letters with an optional s are skipped. Every file type except
    // "php" qualifies on its own; "php" needs a file-type head or a following file-type word.
    return NodePattern.or(
        NodePattern.N.form(fileTypeRegex.pattern())
                .noFormCaseSensitive("[A-Z]{3,4}[sS]?")
                .andOr(NodePattern.N.noForm("php"),
                       NodePattern.N.withHead("amod|compound", ftHead), NodePattern.N.directlyBefore(ftHead))
                .and((node, match) -> {
                    // The node already matched this regex through form(), so a failed match here
                    // breaks that invariant and raises an AssertionError instead of producing a
                    // wrong replacement. For "pdfs" the replacement is "PDF" plus "s", giving
                    // "PDFs".
                    Matcher matcher = fileTypeRegex.matcher(node.form());
                    if (!matcher.matches()) throw new AssertionError();
                    return match.withCorrector(NodeCorrector.rawReplace(node.textRange(), matcher.group(1).toUpperCase(Locale.ROOT) + matcher.group(2)));
                }).message("File types are usually capitalized"),
        NodePattern.N.form(StreamEx.of(popularLangs).joining("|"))
                .andOr(NodePattern.N.withHead("amod|compound", langHead), NodePattern.N.directlyBefore(langHead))
                .and((node, match) -> {
                    // Correctly cased names produce no report. Otherwise every known name equal
                    // ignoring case becomes a corrector, sorted, so "kotlin" gets the single
                    // suggestion "Kotlin".
                    if (popularLangs.contains(node.form())) return null;
                    return match.withCorrectors(popularLangs.stream().filter(w -> w.equalsIgnoreCase(node.lowForm())).sorted()
                                                    .map(w -> NodeCorrector.rawReplace(node.textRange(), w)).toList())
                            .withMessage("Did you mean the programming language?");
                })
    ).andNot(NodePattern.N.noSpaceAround())
        .andNot(NodePattern.N.noSpaceAfter().directlyBefore(CommonPatterns.dot.noSpaceAfter().directlyBefore(NodePattern.N.form("\\p{L}.*"))))
        .andNot(flatDotName);
  }

  /**
   * Matches the word in any casing except the ideal one and all-caps, then replaces it with the
   * ideal. For example "google" becomes "Google", while "GOOGLE" and "Google" are left alone.
   */
  private static NodePattern fixWordCase(String ideal, String whatWasMeant) {
    return NodePattern.N.form(ideal.toLowerCase(Locale.ROOT)).noFormCaseSensitive(ideal).andNot(CommonPatterns.upperCase)
      .correct(NodeCorrector.replace(ideal))
      .message("Did you mean " + whatWasMeant + "?");
  }

  private static NodePattern ensureCapitalized(String... patterns) {
    NodePattern alreadyCapitalized = NodePattern.N.formCaseSensitive(patterns[0]);
    for (int i = 1; i < patterns.length; i++) {
      alreadyCapitalized = alreadyCapitalized.and(NodePattern.N.withNeighbor(i, NodePattern.N.formCaseSensitive(patterns[i])));
    }
    // Each argument is one word of the sequence, given as a regex alternation and matched
    // lowercased from the anchor. Only words whose form differs from its first-letter-uppercased
    // version get a replace corrector, and these are joined. If every word is already capitalized,
    // the lambda returns null and nothing is reported.
    return NodePattern.N.inFormSequence(0, StreamEx.of(patterns).map(w -> w.toLowerCase(Locale.ROOT)).toArray(String.class)).and((node, match) -> {
      List<String> ideal = IntStreamEx.range(0, patterns.length).mapToObj(index -> StringTools.uppercaseFirstChar(node.neighbor(index).form())).toList();
      NodeCorrector corrector = null;
      for (int index = 0; index < patterns.length; index++) {
        if (!node.neighbor(index).form().equals(ideal.get(index))) {
          NodeCorrector replace = NodeCorrector.replace(node.neighbor(index), ideal.get(index));
          corrector = corrector == null ? replace : corrector.join(replace);
        }
      }
      if (corrector == null) return null;
      return match.withCorrector(corrector).withMessage(PROPER_NAMES_SHOULD_BE_CAPITALIZED);
    });
  }

  /**
   * Two checks on ordinals: a suffix glued to the number that does not fit it, and a correct
   * suffix written as a separate token.
   */
  static NodePattern numberEnding() {
    String regex = "([1-9]+\\d*)[a-z]{2}";
    Pattern pattern = Pattern.compile(regex);

    // Lowercase two-letter endings that are unit or other known abbreviations, like "5kg", "10pm"
    // or "3ms", are excluded, as are numbers modifying a location or following another number or a
    // currency sign.
    NodePattern wrongEnding = NodePattern.N.formCaseSensitive(regex).noFormCaseSensitive(
      "\\d+(bn|[ap]m|yo|((da|[QRYZEPTGMkhdcmμnf])?(s|m|g|A|K|mol|cd|rad|sr|Hz|N|Pa|J|W|V|F|Ω|S|Wb|T|lm|lx|Bq|Sv|kat|L|l|M)|MMBtu|lux|rad|grad|pt|mp[gh]|[ndkmgt](b|hz)|ms|px|[kdcm]m|[kmhc]g|[md]l|b?hp|cc|lb|ft|hr|min|sec|[symw]|[rf]p[smhdy])|xx)")
      .andNot(NodePattern.N.withHead(NodePattern.N.label("LOCATION")))
      .andNot(NodePattern.N.directlyAfter(NodePattern.or(CommonPatterns.withNumberLikeForm, NodePattern.N.form("[$£€¥₽]"))))
      .and((node, match) -> {
        Matcher m = pattern.matcher(node.form());
        if (!m.matches()) return null;
        String number = m.group(1);
        String replacement = number + expectedSuffix(number);
        // A number that already has the right suffix, such as "21st", produces no report.
        if (replacement.equalsIgnoreCase(node.form())) return null;
        if (KnownPhrases.forLanguage(Language.ENGLISH).isPartOfValidPhrase(node)) return null;
        match = match.withCorrector(NodeCorrector.replace(node, replacement));
        // Offers a split as well when the two letters tag as a preposition or conjunction: "5on"
        // gets "5th" and "5 on".
        String actualSuffix = node.form().substring(m.end(1));
        if (actualSuffix.length() == 2 && node.tree().treeSupport().tagToken(actualSuffix).hasPos("IN|CC")) {
          match = match.withCorrector(NodeCorrector.replace(node, number + " " + actualSuffix));
        }
        return match;
      }).message("Incorrect ordinal number ending");
    // Joins the separate suffix onto the number, so "21 st" becomes one word.
    NodePattern separateEnding = numberWithSeparateSuffix.directlyBefore(CommonPatterns.forceConcatWithPrev)
      .message("The ordinal suffix should go directly after the number");
    return NodePattern.or(wrongEnding, separateEnding);
  }

  /**
   * Only the last two digits are parsed, so long digit strings cannot overflow Integer.parseInt;
   * "1234567890123" is read as 23 and gives "rd".
   */
  static String expectedSuffix(String number) {
    return expectedSuffix(Integer.parseInt(number.length() > 2 ? number.substring(number.length() - 2) : number));
  }

  static String expectedSuffix(int number) {
    // Endings 4 through 20 all give "th", which covers 11, 12 and 13. Others go by the last digit:
    // 101 gives "st", 112 gives "th", 23 gives "rd".
    int lastTwoDigits = number % 100;
    if (lastTwoDigits > 3 && lastTwoDigits < 21) return "th";
    return switch (lastTwoDigits % 10) {
        case 1 -> "st";
        case 2 -> "nd";
        case 3 -> "rd";
        default -> "th";
    };
  }

  /**
   * Groups the phrases by their diacritic-free lowercase first word so that each node needs a
   * single lookup. Candidates are tried in list order, and the first that fits the text and is not
   * followed by a geo or organization entity is reported. The reported range covers every node of
   * the phrase.
   */
  private static NodePattern diacriticRegex(List<KnownPhrases.Phrase> phrases, String message) {
    NodePattern continuingNer = NodePattern.N.directlyBefore(NodePattern.N.label(NER_GEO_LABELS + "|ORGANIZATION"));
    MostlySingularMultiMap<String, KnownPhrases.Phrase> entries = new MostlySingularMultiMap<>(StreamEx.of(phrases).groupingBy(SpellingRules::diacriticKey));
    return NodePattern.custom((node, match) -> {
      // A missing key yields null, which means no phrase starts with this word.
      List<KnownPhrases.Phrase> candidates = entries.getList(Diacritics.removeDiacritics(node.lowForm()));
      if (candidates == null) return null;
      for (KnownPhrases.Phrase phrase : candidates) {
        if (shouldCorrectDiacritics(phrase, node)) {
          // A phrase of n words ends n-1 nodes after the anchor.
          Node last = node.neighbor(words(phrase).length - 1);
          if (!continuingNer.matches(last)) {
            return match.withReportedRange(node.startOffset(), last.endOffset(), node.tree())
              .withCorrector(NodeCorrector.replaceNodes(node, last, phrase.phrase()))
              .withMessage(String.format(message, phrase.source()));
          }
        }
      }
      return null;
    });
  }

  /**
   * Splits on spaces and around hyphens, keeping the hyphen as a separate word: "a-b c" gives "a",
   * "-", "b", "c".
   */
  private static final Pattern WORD_SPLIT_PATTERN = Pattern.compile(" |(?=-)|(?<=-)");

  private static String[] words(KnownPhrases.Phrase phrase) {
    return WORD_SPLIT_PATTERN.split(phrase.phrase());
  }

  private static String diacriticKey(KnownPhrases.Phrase phrase) {
    return Diacritics.removeDiacritics(words(phrase)[0].toLowerCase(Locale.ROOT));
  }

  /**
   * True only when the text words differ from the phrase but equal it once diacritics are removed.
   * "cafe" against "café" is corrected, while text that already reads "café" is not. Straight
   * apostrophes in the text are made curly before comparing. If fewer nodes are left than the
   * phrase has words, the list lengths differ and the check fails.
   */
  private static boolean shouldCorrectDiacritics(KnownPhrases.Phrase phrase, Node node) {
    String[] words = words(phrase);
    List<String> wordsInText = StreamEx.of(node.forward().limit(words.length)).map(n -> n.lowForm().replace('\'', '’')).toList();
    List<String> wordsLow = StreamEx.of(words).map(s -> s.toLowerCase(Locale.ROOT)).toList();
    List<String> bareExpected = StreamEx.of(wordsLow).map(Diacritics::removeDiacritics).toList();
    return !wordsLow.equals(wordsInText)
           && bareExpected.equals(StreamEx.of(wordsInText).map(Diacritics::removeDiacritics).toList());
  }

  /**
   * Geographic names, loan phrases, and known-phrase diacritics from the multi-word speller.
   */
  static NodePattern missingDiacritic() {
    return NodePattern.or(
      geoDiacritics(),
      foreignDiacriticExpressions(),
      multiWord.diacriticPattern(
        "This word usually has diacritics",
        "This phrase usually has diacritics")
    );
  }

  /**
   * Applies the loan-phrase list, but skips capitalized words in flat name trees, named entities,
   * all-caps text, and "a" before a name. It also skips "resume" in verb, compound or
   * determiner-less use, "eclair" in software context, "nee" not before a person, and a few partly
   * accented food phrases.
   */
  private static NodePattern foreignDiacriticExpressions() {
    KnownPhrases knownPhrases = KnownPhrases.forLanguage(Language.ENGLISH);
    return diacriticRegex(knownPhrases.phrasesFromFile(knownPhrases.diacriticsPath()), LOAN_MSG)
      .andNot(NodePattern.or(
        CommonPatterns.capitalized.inFlatTree().andOr(NodePattern.N.directlyBefore(CommonPatterns.capitalized), CommonPatterns.afterSkipping(EnglishTreePatterns.apostropheS, CommonPatterns.capitalized), CommonPatterns.capitalizedMiddle),
        NodePattern.N.label("ORGANIZATION|LOCATION|PERSON|PRODUCT"), NodePattern.N.form("a").directlyBefore(NodePattern.or(NodePattern.N.label("ORGANIZATION|LOCATION|PRODUCT|MISC"), CommonPatterns.capitalized.inFlatTree())),
        CommonPatterns.upperCase, 
        NodePattern.N.lemma("resume").andOr(
          Articles.nounWithoutDeterminer.andNot(CommonPatterns.lowerCase.directlyAfter(NodePattern.N.pos("DT|PRP\\$"))), NodePattern.N.noPos("NN"),
          EnglishTreePatterns.compound, NodePattern.N.directlyAfter(NodePattern.N.form("to"))),
        NodePattern.N.form("eclair").and(softwareNameContext),
        NodePattern.N.form("nee").andNot(NodePattern.N.directlyBefore(NodePattern.N.label("PERSON"))),
        NodePattern.N.inFormSequence(0, "cr[èe]me", "fraiche"), NodePattern.N.inFormSequence(0, "caf[èe]", "latte|cremes?")
      ));
  }

  /**
   * A candidate is a capitalized node that is either labeled geo and not right after another
   * entity, or unlabeled and untagged before another capitalized untagged word. Nodes with "et
   * al." dependents, numeric or dep heads, determiners, or forms of 2 to 4 capitals are excluded.
   */
  private static NodePattern geoDiacritics() {
    // Matches unlabeled nodes whose every corrector change ends within this node. Because it is
    // used with andNot, unlabeled words are only fixed by phrases that span more than one node.
    NodePattern singleWordUnlabeled = NodePattern.custom((node, match) -> node.nerLabel() == null &&
                                                                          match.correctors().stream().allMatch(c -> c.calcChangeRange().end() <= node.endOffset())
                                                                          ? match : null);
    return CommonPatterns.capitalized.andOr(NodePattern.N.label(NER_GEO_LABELS).andNot(NodePattern.N.directlyAfter(NodePattern.N.label("GEO_POLITICAL_ENTITY|LOCATION|ORGANIZATION"))),
                             NodePattern.N.noLabel(".*").noPos().directlyBefore(CommonPatterns.capitalized.noPos()).andNot(NodePattern.N.directlyAfter(CommonPatterns.capitalized)))
      .noDependents(".*", NodePattern.N.inFormSequence(1, "[ea]t", "al")).noHeadRelation("nummod|dep").noDependents("det")
      .andNot(NodePattern.N.inFormSequence(2, "kingdom", "of", "god"))
      .andNot(NodePattern.N.form("Que").inSentenceWith(NodePattern.N.form("canada|montr[ée]al")))
      .and(diacriticRegex(KnownPhrases.forLanguage(Language.ENGLISH).phrasesFromFile(KnownPhrases.forLanguage(Language.ENGLISH).geoDiacriticsPath()), GEO_MSG))
      .andNot(singleWordUnlabeled).andNot(NodePattern.N.formCaseSensitive("[A-Z]{2,4}"))
      ;
  }

  /**
   * Colloquial forms and lowercase honorifics, plus the known-phrase speller without its diacritic
   * part. The andNot chain removes contexts where the phrase speller would misfire, such as "in
   * the mean time" that is not an oblique, or "open office" used as a common noun.
   */
  static NodePattern multiWord() {
    return NodePattern.or(
      misspelledColloquial(),
      honorific(),
      multiWord.nonDiacriticPattern("Did you mean '%s'?", "The standard spelling is '%s'")
         .andNot(NodePattern.N.inFormSequence(0, "intellij", "ideal", "plugin"))
         .andNot(NodePattern.N.inFormSequence(0, "london", EnglishTreePatterns.apostropheS.getFormRegex(), "underground").withNeighbor(3, NodePattern.N.pos("NN.*")))
         .andNot(NodePattern.N.inFormSequence(0, "Google", "and"))
         .andNot(NodePattern.N.inFormSequence(0, "anda", "luc[ií]a"))
         .andNot(NodePattern.N.inFormSequence(0, "in", "the", "mean", "time").withNeighbor(3, NodePattern.N.noHeadRelation("obl")))
         .andNot(NodePattern.N.inFormSequence(0, "visual", "studios").directlyAfter(NodePattern.N.potentialPos("JJ.*|VBN")))
         .andNot(NodePattern.N.inFormSequence(0, "java", "script").withNeighbor(2, NodePattern.N.lemma("class")))
         .andNot(NodePattern.N.form("andalucia").noLabel("GEO_POLITICAL_ENTITY|LOCATION"))
         .noFormCaseSensitive("[Uu]s")
         .andNot(NodePattern.N.inFormSequence(0, "open", "office")
           .andOr(NodePattern.N.inFlatTree().after(NodePattern.N.pos("DT")),
                  NodePattern.N.withNeighbor(1, NodePattern.N.withDependent("det(:poss)?")),
                  NodePattern.N.withNeighbor(2, NodePattern.N.pos("NNS?").noLemma("program(me)?|software|tool|file|project|template|format|document|download|plugin|(present|install)ation|calc|draw|writer|online|portable|alternative|(spread)?sheet"))))
         .andNot(NodePattern.N.inFormSequence(0, ".*", "-", "Asian|American|European|African|Australian|Russian"))
         .noForm("macs|gota")
         .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("sea")
                    .andOr(NodePattern.N.directlyBefore(NodePattern.N.pos("NN.*")),
                           NodePattern.N.withNeighbor(-2, NodePattern.N.pos("DT|RB").noForm("the")))))
         .andNot(NodePattern.N.inFormSequence(0, "you", "track").andNot(CommonPatterns.capitalizedMiddle))
         .andNot(NodePattern.N.formCaseSensitive("Google").directlyBefore(EnglishTreePatterns.apostropheS))
    );
  }

  /**
   * A glued "gon’" or "wan’" is merged with its apostrophe into "gonna" or "wanna". The remaining
   * entries replace single misspelled tokens, and "gon na" is left to other rules.
   */
  private static NodePattern misspelledColloquial() {
    return NodePattern.or(
      NodePattern.N.form("gon|wan").noSpaceAfter().directlyBefore(NodePattern.N.form("['’`‘]")).and((node, match) -> {
        String replacement = node.hasForm("gon") ? "gonna" : "wanna";
        return match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), replacement)).withMessage("Did you mean '" + replacement + "'?");
      }),
      NodePattern.N.form("goann?a|gona?").andNot(NodePattern.N.inFormSequence(0, "gon", "na")).and(EnglishTreePatterns.typoReplacement("gonna")),
      NodePattern.N.form("duno").and(EnglishTreePatterns.typoReplacement("dunno")),
      NodePattern.N.form("goatta").and(EnglishTreePatterns.typoReplacement("gotta")),
      NodePattern.N.form("leme").and(EnglishTreePatterns.typoReplacement("lemme")),
      NodePattern.N.form("ott?a").and(EnglishTreePatterns.typoReplacement("outta")),
      NodePattern.N.form("w[ao]na|wonna").and(EnglishTreePatterns.typoReplacement("wanna")));
  }

  /**
   * A lowercase honorific followed by a capitalized, not all-caps word, with an optional dot
   * skipped in between, is capitalized: "dr. Jones" becomes "Dr. Jones".
   */
  private static NodePattern honorific() {
    return NodePattern.N.form("(mr|dr|lt|mr?s|mme|mlle|pres|prof|sen)").andNot(CommonPatterns.capitalized)
      .and(CommonPatterns.beforeSkipping(CommonPatterns.dot, CommonPatterns.capitalized.andNot(CommonPatterns.upperCase)))
      .and(CommonPatterns.capitalize).message("The honorific should be capitalized");
  }

}
