/*
 * Builds English rule patterns over a dependency tree and attaches a message and replacement
 * suggestions to each match. Some patterns flag a preposition that does not fit the word it
 * attaches to; others flag a word that is likely a mistyped preposition. grammarRule joins the
 * verb-specific patterns from verbArgumentPrepositions, the noun- and phrase-specific ones from
 * nounAdjunctPrepositions (which also pulls in transport), the typo detectors from typo and a
 * block of inline patterns, then removes matches inside quotes. styleRule is a separate single
 * pattern. Patterns name nodes with markAs, and later steps read those marks through message
 * placeholders such as $Prep or through lambdas that join NodeCorrectors, so a mark has to be set
 * earlier in the chain than the step that reads it.
 */
package ai.grazie.rules.en;

import ai.grazie.nlp.similarity.Levenshtein;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.languagetool.tools.StringTools;

/**
 * Holds only static members. The fields are built once when the class is initialised and are
 * shared by every pattern that refers to them. The factory methods build a new pattern tree on
 * each call.
 */
class PrepositionIssues {
  /**
   * Message template shared by several patterns. $_ and $Prep are filled in from the match, and
   * $Prep names the node that the pattern using this message marked as "Prep".
   */
  private static final String PREPOSITION_AFTER_MSG = "The preposition '$Prep' does not seem to fit after '$_'";

  /**
   * Lists words that likelyPrepositionTypo must not treat as misspelt prepositions. The first is
   * the start of the token sequence vis, "-", any single character, "-", vis; the middle entry is
   * a regular expression, like the other form strings here. The second is the form "al" whose head
   * carries no part-of-speech tag.
   */
  private static final NodePattern foreignWord =
    NodePattern.or(NodePattern.N.inFormSequence(0, "vis", "-", ".", "-", "vis"), NodePattern.N.form("al").withHead(NodePattern.N.noPos()));

  /**
   * Finds a token that the parser attached with the case relation, as it does prepositions, yet
   * that is tagged as a noun or not tagged at all and cannot be an adverb, preposition or
   * adjective. Such a token is likely an unknown word typed where a preposition belongs. It must
   * stand before its head with spaces on both sides and have no punctuation dependents. The andNot
   * steps drop known non-prepositions: a lone "o" unless it sits between two numbers (so "5 o 6"
   * stays a candidate and typo later offers "or"), "co-" prefixes, "y u no", programming uses of
   * "if" such as "if statement" or "if else", "on board", words before a slash or parenthesis,
   * capitalised words mid-sentence, and words glued to a following quotation mark.
   */
  static final NodePattern likelyPrepositionTypo = NodePattern.N
    .withHeadRelation("case")
    .spaceAround().beforeHead()
    .andOr(NodePattern.N.pos("NN"), NodePattern.N.noPos())
    .noPotentialPos("RB|IN|JJ")
    .noDependents("punct")
    .noForm("en|post|ref|given|courtesy|wich|vs?\\.|x|\\\\.+")
    .noFormCaseSensitive("AI")
    .andNot(NodePattern.N.form("o").andNot(NodePattern.N.directlyBefore(NodePattern.N.pos("CD"))
                                                        .directlyAfter(NodePattern.N.pos("CD"))))
    .andNot(NodePattern.N.inFormSequence(0, "y", "u", "no")) // y u no!
    .andNot(NodePattern.N.inFormSequence(0, "co", "-").noSpaceAfter())  // co-workers
    .andNot(foreignWord)
    .andNot(NodePattern.N.form("if").andOr(
      NodePattern.N.withHead("case", NodePattern.N.lemma("statement|operator|expression|condition|keyword|what")),
      NodePattern.N.directlyAfter(NodePattern.or(NodePattern.N.withHeadRelation("case"), NodePattern.N.form("nested|sequential"), NodePattern.N.potentialPos("VB.?"))),
      NodePattern.N.directlyBefore(NodePattern.or(NodePattern.N.withHeadRelation("case"), NodePattern.N.form("else|-")))
    ))
    .andNot(NodePattern.N.form("board").directlyAfter(NodePattern.N.form("on"))) // on board
    .andNot(CommonPatterns.beforeSlashOrParenth)
    .andNot(CommonPatterns.capitalizedMiddle) // avoid false positives for names
    .andNot(NodePattern.N.directlyBefore(EnglishTreePatterns.quotations).noSpaceAfter())
    .trace("likely preposition typo");

  /**
   * Matches a predicate that has "have" or "has", tagged VB, VBP or VBZ, as its auxiliary. It must
   * also be either a past participle with no "be" auxiliary, as in "has lived", or a predicate
   * joined by "been" as copula or auxiliary, as in "has been here". The "since" rule in
   * grammarRule requires a year's head to match this, so a year attached by "from" to such a verb,
   * as in "has lived here from 2010", can be rewritten to "since 2010".
   */
  private static final NodePattern presentPerfect =
    NodePattern.N.withDependent("aux", NodePattern.N.pos("VB|VBP|VBZ").form("have|has"))
      .and(NodePattern.or(NodePattern.N.pos("VBN").noDependents("aux.*", NodePattern.N.lemma("be")),
                          NodePattern.N.withDependent("cop|aux", NodePattern.N.form("been"))));

  /**
   * Matches "couple" when it stands directly before its head and is attached to it as a compound,
   * and that head has a determiner matching EnglishTreePatterns.sgRequiringDet. grammarRule then
   * inserts " of" right after "couple", so a phrase such as "a couple days" becomes "a couple of
   * days".
   */
  static final NodePattern missingCoupleOf =
    NodePattern.N.form("couple").directlyBeforeHead().withHead("compound", NodePattern.N.withDependent("det", EnglishTreePatterns.sgRequiringDet));

  /**
   * Matches sea, air, road or rail when its only dependents are case words and it is attached,
   * possibly through xcomp links, to a motion verb. noLemma then removes ride, drive, jump, hop
   * and fly from the allowed lemmas, so only get, go, travel, arrive, move, leave, come, ship,
   * transport and send qualify. "air" under "get" or "arrive" with the case word "on" is excluded.
   * transport uses this pattern to replace "in" or "on" with "by", so "travel on sea" becomes
   * "travel by sea".
   */
  public static final NodePattern byTransportPattern =
    NodePattern.N.lemma("sea|air|road|rail")
    .withHead(CommonPatterns.skipUp("xcomp", NodePattern.N.lemma("get|go|ride|drive|jump|travel|hop|arrive|move|leave|come|fly|ship|transport|send").noLemma("ride|drive|jump|hop|fly")))
    .andNot(NodePattern.N.lemma("air").withHead(NodePattern.N.lemma("get|arrive")).withDependent("case", NodePattern.N.lemma("on")))
    .withOnlyDependents(NodePattern.N.withHeadRelation("case"));

  /**
   * Combines all grammar-category preposition patterns into one. The trailing andNot with
   * insideQuotes is applied to the whole or, so it filters matches from every alternative,
   * including those produced by the three helper methods.
   */
  static NodePattern grammarRule() {
    // The inline alternatives after the helper methods cover these cases: "between" with a number
    // or year followed by a preposition ("and" expected), "alongside" followed by a preposition,
    // "in nowadays", "near from", "close from", "obvious for", "worry for", "from" versus "since"
    // with present perfect, "since" before present or future times and before a bare number of
    // time units ("for" expected), "before" or "for" in place of "ago", "angry against", "blind
    // for", "crazy on", "superior/inferior than" and "anxious of".
    return NodePattern.or(
        verbArgumentPrepositions(),
        nounAdjunctPrepositions(),
        typo(),
        missingCoupleOf.message("The noun '$_' is typically used with 'of'").correct(NodeCorrector.insertAfter(" of")),
        NodePattern.N.form("between")
          .directlyBefore(NodePattern.or(EnglishTreePatterns.singleYearCD, NodePattern.N.form("two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|thirteen|fourteen|fifteen|" +
                                                                                              "sixteen|seventeen|eighteen|nineteen|twenty|thirty|forty|fifty|sixty|seventy|" +
                                                                                              "eighty|ninety|dozen|hundred|thousand|million|billion|(ga)?zillion"))
            .directlyBefore(NodePattern.N.pos("IN").markAs("PREP").includeIntoReport()))
          .andOptionally(NodePattern.N.withNeighbor(4, NodePattern.N.form("years?").markAs("YEAR")))
          .message("The preposition '$_' is typically used with 'and' for describing time intervals")
          .and((node, match) -> {
            // PREP is set by the directlyBefore chain that every match of this branch passes
            // through, so getMarkedNode is used for it. YEAR comes from andOptionally and may be
            // absent.
            Node prep = match.getMarkedNode("PREP");
            Node year = match.findMarkedNode("YEAR");
            // In "between 2010 till 2015 years", "till" is the IN-tagged word after the number and
            // is marked PREP. "years" is the fourth token after "between" and is marked YEAR. The
            // joined corrector turns the phrase into "between 2010 and 2015".
            NodeCorrector prepToAnd = NodeCorrector.replace(prep, "and");
            // When no year word was marked, removeYear stays null and is passed to join unchanged.
            NodeCorrector removeYear = year == null ? null : NodeCorrector.replace(year, "");
            return match.withCorrector(prepToAnd.join(removeYear));
          }),
        NodePattern.N.form("alongside").directlyBefore(NodePattern.N.withHead("case", NodePattern.N.withHeadRelation("obl")).beforeHead()
                                                                    .correct(NodeCorrector.replace("")))
          .message("The word 'alongside' is typically used without a preposition"),
        NodePattern.N.inFormSequence(0, "in", "nowadays")
          .correct(NodeCorrector.replace(""))
          .message("The word 'nowadays' does not require the preposition 'in'"),
        NodePattern.N.form("near").directlyBefore(NodePattern.N.form("from")
          .withHead("case", NodePattern.N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound"))
          .markAs("Prep"))
          .andOr(
            NodePattern.N.withDependent("case", NodePattern.N.form("in").markAs("In"))
              .correct(NodeCorrector.replaceNodes(NodePointer.marked("In"), NodePointer.neighbor(-1), "").join(NodeCorrector.replace(NodePointer.marked("Prep"), "")))
              .message("The word 'near' does not need prepositions or determiners"),
            NodePattern.N.directlyAfter(NodePattern.N.form("very"))
              .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "to"))
              .message(PREPOSITION_AFTER_MSG),
            NodePattern.N.correct(NodeCorrector.replace(NodePointer.marked("Prep"), ""))
                .message(PREPOSITION_AFTER_MSG)
          ),
        NodePattern.N.lemma("close").markAs("Target").withDependent("cop")
          .and(EnglishTreePatterns.replacePrepInComplement("from", "to"))
          .andOptionally(NodePattern.N.correct(NodeCorrector.replace("further")))
          .message(PREPOSITION_AFTER_MSG),
        NodePattern.N.lemma("obvious").noDependents("obl", NodePattern.N.withDependent("case", NodePattern.N.form("to")))
          .withDependent("obl", NodePattern.N.afterHead().and(EnglishTreePatterns.replacePreposition("for", "to")))
          .message("The word 'obvious' typically goes with the preposition 'to'"),
        NodePattern.N.lemma("worry").noDependents("obl", NodePattern.N.withDependent("case", NodePattern.N.form("about")))
          .withDependent("obl", NodePattern.not(Semantics.timeUnits).noForm("time|now").onlyPos("NN.*").and(EnglishTreePatterns.replacePreposition("for", "about")))
          .message("The verb 'worry' typically goes with the preposition 'about'"),
        EnglishTreePatterns.singleYearCD
          .noDependents("nmod")
          .withHead(presentPerfect.noDependents(NodePattern.N.form("more")))
          .and(EnglishTreePatterns.replacePreposition("from", "since"))
          .andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound").withDependent("nmod", NodePattern.N.afterHead())))
          .andNot(NodePattern.N.withNextSibling(NodePattern.N.pos("CD")))
          .message("Use 'since' instead of 'from' with Present Perfect"),
        NodePattern.or(
          NodePattern.N.withHead("obl", NodePattern.N.withDependent("aux", NodePattern.N.noLemma("can").onlyPos("MD")))
            .noDependents("acl|advcl")
            .andNot(NodePattern.N.withPhraseEnd(CommonPatterns.lastToken))
            .noDependents("nummod", NodePattern.N.afterHead()),
          CommonPatterns.skipUp("nmod", Semantics.timeUnits.withHead("obl", NodePattern.N.form("longer").withHead("advmod", NodePattern.N.pos("VB").and(EnglishTreePatterns.withModal)))),
          // since now = starting now
          // since next week/month/year = starting next week/month/year
          NodePattern.or(NodePattern.N.form("now"), Semantics.timeUnits.withDependent("amod", NodePattern.N.form("next")))
            .and(EnglishTreePatterns.replacePreposition("since", ""))
        ).and(EnglishTreePatterns.replacePreposition("since", "from"))
          .message("Use 'from' instead of 'since' when referring to present or future events"),
        Semantics.timeUnits
          .withDependent("nummod", NodePattern.N.beforeHead().noDependents())
          .and(EnglishTreePatterns.replacePreposition("since", "for"))
          .message("Use 'for' instead of 'since' to express duration"),
        Semantics.timeUnits
          .withHead("obl", NodePattern.N.pos("VBD").noDependents("cop|aux|aux:pass"))
          .withDependent("case",
            CommonPatterns.firstChildPhrase.andOr(
              NodePattern.N.form("before").markAs("Prep"),
              NodePattern.N.form("for").markAs("Prep").and(CommonPatterns.skipUp("case", NodePattern.N.withHead(NodePattern.N.lemma("move|come|arrive").markAs("SinglePastEvent"))))
            ))
          .noDependents(NodePattern.N.afterHead())
          .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "").join(NodeCorrector.insertAfter(" ago")))
          .andOptionally(NodePattern.N.withHead(NodePattern.N.alreadyMarkedAs("SinglePastEvent").correct(EnglishTreePatterns.changeVerbLemma("live"))))
          .message("Use 'ago' instead of '$Prep' for talking about events in the past"),
        NodePattern.N.lemma("angry")
          .withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("against|with").markAs("Prep"))
            .andOr(NodePattern.or(Semantics.Animacy.humanLike.pattern, Semantics.Animacy.animal.pattern)
                     .withDependent("case", NodePattern.N.form("against"))
                     .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "with", "at"))
                     .message("The word 'angry' is typically used with the preposition 'with' or 'at'"),
                   Semantics.Animacy.inanimate.pattern
                     .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "at", "about"))
                     .message("The word 'angry' is typically used with the prepositions 'at' or 'about' for inanimate objects")
            )),
        NodePattern.N.lemma("blind")
          .withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("for").markAs("Prep"))
            .andNot(NodePattern.or(Semantics.timeUnits, NodePattern.N.lemma("instant|time"))))
          .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "from"))
          .message("The word 'blind' is typically used with the preposition 'from'"),
        NodePattern.N.lemma("crazy")
          .withHead("advmod|xcomp", NodePattern.N.lemma("make|drive"))
          .directlyBefore(NodePattern.N.form("on").markAs("Prep")
            .withHead("case", NodePattern.N.withDependent("det").noLemma("drug|medicine|narcotic|hallucinogen")))
          .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "with"))
          .message("Use 'crazy with' for causing strong negative emotions"),
        NodePattern.N.lemma("superior|inferior")
          .andNot(NodePattern.N.inFormSequence(2, "even", "more|less", ".*"))
          .andOr(NodePattern.N.withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("than").markAs("Than"))
              .andOptionally(NodePattern.N.withDependent("case", NodePattern.N.form("in|during"))
                               .withHead("obl", NodePattern.N.markAs("NoPrep")))),
                 NodePattern.N.withDependent("advcl",
                                             NodePattern.N.withDependent("mark", NodePattern.N.form("than").markAs("Than"))
                 ).markAs("ToWhat")
          ).andOptionally(NodePattern.N.withDependent("advmod",
                                                      NodePattern.N.form("more").markAs("More")
                                                        .andOptionally(NodePattern.N.withDependent("advmod",
                                                                                                   NodePattern.N.form("much").markAs("Much"))))
          )
          .and((node, match) -> {
            // Than is marked in both andOr branches, so it is present in every match. More and
            // Much come from andOptionally and may be missing; their correctors then stay null.
            Node than = match.getMarkedNode("Than");
            Node more = match.findMarkedNode("More");
            Node much = match.findMarkedNode("Much");
            NodeCorrector thanCorrector;
            NodeCorrector removeMore = more == null ? null : NodeCorrector.replace(more, "");
            NodeCorrector muchFar = much == null ? null : NodeCorrector.replace(much, "far");
            String msg;
            // Marks are compared with the anchor by identity. NoPrep is set on the head of an obl
            // that carries both "than" and "in" or "during", and that head is the anchor itself.
            // So "superior than in previous years" only loses "than" and becomes "superior in
            // previous years".
            if (match.findMarkedNode("NoPrep") == node) {
              msg = "The word 'than' is not required after " + node.quotedPresentableText() + " before prepositional phrases";
              thanCorrector = NodeCorrector.replace(than, "");
            } else if (match.findMarkedNode("ToWhat") == node) {
              msg = "Use 'to what' after " + node.quotedPresentableText() + " with a dependent clause";
              thanCorrector = NodeCorrector.replace(than, "to what");
            } else {
              // This is the remaining case, a plain obl introduced by "than": "inferior than
              // others" becomes "inferior to others".
              msg = "Use 'to' after " + node.quotedPresentableText();
              thanCorrector = NodeCorrector.replace(than, "to");
            }
            // The "than" replacement comes first, then "much" to "far", then the removal of
            // "more". With both optional marks set, "much more superior than others" becomes "far
            // superior to others".
            return match.withMessage(msg).withCorrector(thanCorrector.join(muchFar).join(removeMore));
          }),
        NodePattern.N.lemma("anxious").withDependent("obl", NodePattern.N.withDependent("case",
                                                                                        NodePattern.N.form("of").markAs("Prep")
                                                                                          .andNot(NodePattern.N.form("course").noDependents("det|nmod:poss|amod|obl|nmod|acl(:relcl)?"))
        ))
          .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "about", "for"))
          .message("Use 'anxious about' to express the cause of anxiety and 'anxious for' to express anticipation")
      )
      .andNot(CommonPatterns.insideQuotes);
  }

  /**
   * Flags "of" on an obl or nmod of "advertisement", as in "an advertisement of the product", and
   * replaces it with "for". The dependent noun must not be a time unit, a type synonym or one of
   * the listed nouns of kind or quality, so "an advertisement of high quality" is left alone.
   */
  static NodePattern styleRule() {
    return NodePattern.N.lemma("advertisement")
      .withDependent("obl|nmod", NodePattern.N.withDependent("case", NodePattern.N.form("of").correct(NodeCorrector.replace("for")))
        .andNot(Semantics.timeUnits).noForm("duration|standing|sorts|quality|character|nature").andNot(EnglishTreePatterns.typeSynonyms)
      ).message("The verb 'advertisement' is more commonly used with the preposition 'for'");
  }

  /**
   * Collects patterns for words that look like mistyped prepositions or prepositions typed in
   * place of another word. "upto" is split into "up to". "en" is offered as "in" or "on" unless it
   * belongs to "en route", "en suite" or "en masse", precedes an uppercase word, or precedes a
   * hyphen followed by two capital letters. Any likelyPrepositionTypo gets speller suggestions.
   * After the speller step, a form matching "o.?" can also get "or", and a "." form is highlighted
   * together with its trailing space.
   */
  private static NodePattern typo() {
    // These prepositions are never offered as replacements for a typo, even when the speller
    // proposes them and they pass the distance check below.
    var exclude = Set.of("up", "atop", "ago", "re");
    // The first two alternatives both start from "in not". Followed by a comma or a sentence
    // boundary it reads as "if not" (this also covers "in so"). Before a possible adjective other
    // than "only" it reads as "is not", so "it in not possible" becomes "it is not possible". The
    // second rewrite is skipped when "in" is the case word of an obl or the mark of a gerund.
    return NodePattern.or(
      NodePattern.N.inFormSequence(0, "in", "not|so").withNeighbor(2, NodePattern.or(CommonPatterns.comma, EnglishTreePatterns.sentenceBoundary))
        .and(EnglishTreePatterns.typoReplacement("if")),
      NodePattern.N.inFormSequence(0, "in", "not").withNeighbor(2, NodePattern.N.potentialPos("JJ").noForm("only"))
        .andNot(NodePattern.N.withHead("case", NodePattern.N.withHeadRelation("obl")))
        .andNot(NodePattern.N.withHead("mark", NodePattern.N.pos("VBG")))  // "what about not having fun during moderation?"
        .and(EnglishTreePatterns.typoReplacement("is")),
      NodePattern.N.form("upto").correct(NodeCorrector.replace("up to")).message("The phrase 'up to' is spelled separately"),
      NodePattern.N.form("en")
        .andOr(NodePattern.N.withHead("case", NodePattern.N.noForm("route|suite|masse")),
               NodePattern.N.withHeadRelation("advmod")
                 .directlyBefore(CommonPatterns.HYPHEN_NODE.noSpaceAround().directlyBefore(NodePattern.N.pos("NN.*"))))
        .andNot(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_NODE.noSpaceAround()).withNeighbor(2, NodePattern.N.formCaseSensitive("[A-Z]{2}")))
        .andNot(NodePattern.N.directlyBefore(CommonPatterns.upperCase))
        .correct(NodeCorrector.replace("in", "on"))
        .message("Did you mean another word?"),
      likelyPrepositionTypo
        .and((node, match) -> {
          // Builds at most three replacement prepositions. The form "form" gets only "from". Any
          // other word takes the speller's preposition candidates, maps "abaft" to "about",
          // lower-cases the rest, drops the excluded set and keeps candidates within
          // Damerau-Levenshtein distance 2 of the lower-cased word. For "fro", "from" costs one
          // insertion and is kept, while a candidate three edits away is dropped. distinct runs
          // before limit, so candidates that become equal after mapping or lower-casing count only
          // once toward the cap of three.
          List<String> fromSpeller = node.hasForm("form") ? List.of("from") : node.similarWordsOfPos("IN")
            .map(prep -> prep.equalsIgnoreCase("abaft") ? "about" : prep.toLowerCase(Locale.ROOT))
            .filter(prep -> !exclude.contains(prep))
            .filter(prep -> Levenshtein.WithDamerau.distance(prep, node.lowForm()) <= 2)
            .distinct().limit(3).toList();
          // Only a single surviving candidate yields a concrete "Did you mean" question. Zero or
          // several candidates fall back to the generic message.
          boolean singleSuggestion = fromSpeller.size() == 1;
          String msg = singleSuggestion ? "Did you mean '" + fromSpeller.getFirst() + "'?" : "Did you mean another word?";
          if (!singleSuggestion) {
            // The result is assigned back to match so that the withMessage and withCorrector calls
            // below build on the conceding version.
            match = match.concedingToOtherGrammarCheckers();
          }
          // Every kept candidate becomes a replacement for the whole word. An empty list is passed
          // as well, and onlyWithSuggestions comes right after this step in the chain.
          return match.withMessage(msg).withCorrector(NodeCorrector.replace(node, fromSpeller));
        })
        .onlyWithSuggestions()
        .andOptionally(NodePattern.N.form("o.?").correct(NodeCorrector.replace("or")))
        .andOptionally(NodePattern.N.form(".").and(CommonPatterns.highlightWithTrailingSpace()))
    );
  }

  /**
   * Collects patterns keyed on a noun or fixed phrase that takes a particular preposition.
   * Examples are "at first sight", "in a ... way", "at the end of", "at/in the beginning", "from
   * my point of view", "on the island", "on the job", "part of the", "on the contrary", and the
   * transport patterns added as the last alternative. Each alternative attaches its own message
   * and correctors. Some, such as job, party and contrary, attach more than one corrector chain.
   */
  private static NodePattern nounAdjunctPrepositions() {
    // The first alternative takes any case word of "first sight" other than an "at" placed before
    // it and replaces it with "at", so "on first sight" becomes "at first sight".
    return NodePattern.or(
        NodePattern.N.form("sight").directlyAfter(NodePattern.N.form("first")).withDependent("case",
          NodePattern.not(NodePattern.N.form("at").beforeHead()).includeIntoReport().correct(NodeCorrector.replace("at")))
        .message("The phrase 'first sight' is typically used with the preposition 'at'"),
        NodePattern.N.form("way")
          .withDependent("det", NodePattern.N.form("an?|the"))
          .withDependent("amod", NodePattern.N.pos("JJ.*"))
          .noDependents(NodePattern.N.afterHead())
          .noHeadRelation("nmod")
          .andNot(EnglishValences.isArgument)
          .andNot(NodePattern.N.withHead(NodePattern.N.withDependent("compound:prt")))
          .andNot(NodePattern.N.withPrevSibling(EnglishValences.mayHaveArgument("with")))
          .andOptionally(NodePattern.N.directlyBefore(NodePattern.N))
          .and(EnglishTreePatterns.replacePreposition("with|at", "in"))
          .message("The word 'way' is typically used with the preposition 'in'"),
        NodePattern.N.form("end")
          .inFormSequence(0, "end", "of")
          .withDependent("case", NodePattern.N.beforeHead().form("in")
          .andNot(NodePattern.N.directlyAfter(NodePattern.N.lemma("believe|result").pos("V.*")))
          .includeIntoReport().correct(NodeCorrector.replace("at")))
          .withDependent("det", NodePattern.N.form("the").beforeHead())
          .message("The phrase 'the end of' is typically used with the preposition 'at' unless it means 'finally'"),
        NodePattern.N.form("beginning").withDependent("det", NodePattern.N.form("the").beforeHead())
          .andOr(
            NodePattern.N.inFormSequence(0, "beginning", "of")
              .andNot(NodePattern.N.withHead("obl", NodePattern.N.lemma("usher")))
              .withDependent("case", NodePattern.N.beforeHead().form("in").correct(NodeCorrector.replace("at")))
              .message("The phrase 'the beginning of' is typically used with the preposition 'at'"),
            CommonPatterns.firstPhrase.noDependents("nmod").withDependent("case", NodePattern.N.beforeHead().form("at").correct(NodeCorrector.replace("in")))
              .andNot(NodePattern.N.withHead(NodePattern.N.withDependent("obl", NodePattern.or(NodePattern.N.form("[123][0-9]{3}"), Semantics.timeUnits).beforeHead())))
              .message("Use 'in the beginning' if you mean 'at first'")
          ),
        Semantics.adverbialTimePoints.andOr(
          NodePattern.N.withHeadRelation("obl:tmod").directlyAfter(NodePattern.N.form("to").correct(NodeCorrector.replace(""))),
          NodePattern.N.withHead("obl",
            NodePattern.not(CommonPatterns.possiblySkipDown("obl", NodePattern.N.withDependent("case", NodePattern.N.form("from")))))
            .withDependent("case", NodePattern.N.form("to").markAs("To").correct(NodeCorrector.replace("")))
            .noDependents(NodePattern.N.before("To"))
        ).withHead(NodePattern.N.noLemma("similar").noHeadRelation("acl(:relcl)?").andNot(EnglishValences.mayHaveArgument("to")))
          .andNot(NodePattern.N.withNeighbor(-2, NodePattern.N.form("back|forward")))
          .message("Excessive preposition?"),
        NodePattern.N.form("corner")
          .withDependent("case", NodePattern.N.form("at").beforeHead().correct(NodeCorrector.replace("in")))
          .noDependents("amod|compound", NodePattern.N.form("top|bottom|lower|upper").beforeHead())
          // The Old Curiosity Shop is located on Portsmouth Street, at the corner of Clare Street in Portsmouth, England.
          .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("of").directlyBefore(NodePattern.N.label("FACILITY|LOCATION"))))
          .message("The word '$_' is typically used with the preposition 'in' unless it refers to a crossroads"),
        NodePattern.N.inFormSequence(0, "point", "of", "view")
          .withDependent("case", NodePattern.N.form("in|to").markAs("Prep").includeIntoReport().correct(NodeCorrector.replace("from")))
          .andNot(NodePattern.N.withHead(NodePattern.or(Semantics.differOrSame, EnglishTreePatterns.withToMark.pos("VB"))))
          .noHeadRelation("nmod")
          .withPhraseEnd(CommonPatterns.skipBack(NodePattern.PUNCT, NodePattern.N.markAs("PhraseEnd")))
          .andOr(
            NodePattern.N.withDependent("nmod:poss").withHead("obl", NodePattern.N.noPos("VBN"))
              .correct(NodeCorrector.removeNodes(NodePointer.anchor(), NodePointer.neighbor(1))
                         .join(NodeCorrector.replace(NodePointer.marked("Prep"), "in")))
              .and(NodePattern.markedNodeMatches("PhraseEnd", NodePattern.N.reportRangeTo("Prep"))),
            NodePattern.markedNodeMatches("PhraseEnd", NodePattern.N.reportRangeTo("Prep", ReportingKind.Hover))
          )
          .message("The phrase 'point of view' typically goes with the preposition 'from'"),
        NodePattern.N.form("home")
          .withHead("obl", NodePattern.N.noPos("NN").noLemma("close").and(CommonPatterns.skipUp("advmod", NodePattern.N.pos("VB.*")
                  // do not flag 'to' in 'moving away from home' where 'from home' is a prepositional phrase
                  .noDependents("obl", NodePattern.N.withDependent("case", NodePattern.N.form("from")))
              )
          ))
          .withDependent("case", NodePattern.N.form("to").directlyBeforeHead().correct(NodeCorrector.replace("")))
          .message("The word 'home' typically goes without the preposition 'to'"),
        NodePattern.N.lemma("meeting")
          .andNot(NodePattern.N.withHead("obl", EnglishValences.mayHaveArgument("on")))
          .withDependent("case", NodePattern.N.form("on")
            .correct(NodeCorrector.replace("in", "at")))
          .message("Use 'in' for being in the meeting process and 'at' for presence at the meeting location"),
        NodePattern.N.lemma("island")
          .withDependent("case", NodePattern.N.form("in")
            .correct(NodeCorrector.replace("on")))
          .andNot(NodePattern.N.withHead("obl", EnglishValences.mayHaveArgument("in")))
          .noLabel("LOCATION")
          .message("The word 'island' typically goes with the preposition 'on'"),
        NodePattern.N.form("birthday")
          .withDependent("case", NodePattern.N.form("in")
            .correct(NodeCorrector.replace("on")))
          .message("The word 'birthday' typically goes with the preposition 'on'"),
        NodePattern.N.withDependent("case", NodePattern.N.form("until|till").correct(NodeCorrector.replace("by")))
          .withHead("obl", NodePattern.N.lemma("send|receive|finish|begin|publish|release|launch|create|form|establish|build|develop|renovate" +
                                               "|construct|design|elect|select|appoint").andOr(EnglishTreePatterns.imperativeVB, EnglishTreePatterns.withModal)
                            .andNot(EnglishTreePatterns.negated))
          .andOptionally(
            NodePattern.N.inFormSequence(2, "until", "the", "time").withDependent("acl:relcl")
              .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.anchor(), "before"))
          )
          .message("Use 'by' if you’re referring to deadlines"),
        NodePattern.N.lemma("analysis")
          .withDependent("obl|nmod", NodePattern.N.withDependent("case", NodePattern.N.form("about").correct(NodeCorrector.replace("of"))))
          .message("The word 'analysis' is typically used with the preposition 'of'"),
        NodePattern.N.lemma("job").markAs("Job")
          .andNot(NodePattern.N.withHead("obl|nmod", NodePattern.or(EnglishValences.mayHaveArgument("at"), NodePattern.N.pos("JJR"))))
          .withDependent("case", NodePattern.N.form("at").markAs("Prep"))
          .noDependents("compound", NodePattern.N.form("time").withDependent("compound|amod", NodePattern.N.form("part|full")))
          .noDependents("amod")
          .andOr(
            NodePattern.N.withDependent("det", NodePattern.N.form("the|an?").correct(NodeCorrector.replace(NodePointer.marked("Prep"), "on"))),
            NodePattern.N.noDependents("det|nmod:poss")
              .correct(NodeCorrector.insertBefore("the ").join(NodeCorrector.replace(NodePointer.marked("Prep"), "on")))
          )
          .andOr(
            NodePattern.N.withDependent("det", NodePattern.N.form("the|an?").markAs("Det"))
              .correct(NodeCorrector.replace(NodePointer.marked("Det"), "").join(NodeCorrector.replace(NodePointer.marked("Job"), "work"))),
            NodePattern.N.noDependents("det|nmod:poss")
              .correct(NodeCorrector.replace(NodePointer.marked("Job"), "work"))
          )
          .message("Did you mean 'on the job' or 'at work'?"),
        NodePattern.N.lemma("invoice")
          .withDependent("nmod", NodePattern.N.withDependent("case", NodePattern.N.form("of").markAs("Prep")).andNot(EnglishTreePatterns.typeSynonyms))
          .andOr(
            NodePattern.N.withDependent("det|nmod:poss"),
            NodePattern.N.withHead(NodePattern.N.pos("VB."))
          )
          .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "for"))
          .message("The word 'invoice' is typically used with the preposition 'for'"),
        NodePattern.N.lemma("pressure")
          .andOr(
            NodePattern.N.withDependent("case", NodePattern.N.form("in").correct(NodeCorrector.replace("under")))
              .andNot(NodePattern.N.withHead("obl|nmod", EnglishValences.mayHaveArgument("in")))
              .message("The word 'pressure' is typically used with the preposition 'under'"),
            NodePattern.N.withDependent("nmod", NodePattern.N.withDependent("case", NodePattern.N.form("by").correct(NodeCorrector.replace("from"))))
              .message("The word 'pressure' is typically used with the preposition 'from'")
          ),
        NodePattern.N.lemma("curator")
          .withDependent("nmod",
                         NodePattern.N.withDependent("det", NodePattern.N.form("the"))
                           .withDependent("case", NodePattern.N.form("on").correct(NodeCorrector.replace("of")))
                           .noForm("spot|team|ground|edge|panel"))
          .message("The word 'curator' is typically used with the preposition 'of'"),
        NodePattern.N.lemma("album").withDependent("det|nmod:poss")
          .withDependent("case", NodePattern.N.form("in").markAs("Prep")).noDependents("compound", NodePattern.N.form("photo"))
          .andNot(NodePattern.N.withHead("obl", EnglishValences.mayHaveArgument("in")))
          .andNot(NodePattern.N.inSentenceWith(NodePattern.N.lemma("photo|picture|image")))
          .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "on"))
          .message("Use 'on' with music albums and 'in' with photo albums"),
        NodePattern.N.lemma("cover").withDependent("det|nmod:poss")
          .withDependent("case", NodePattern.N.form("in").markAs("Prep"))
          .andNot(NodePattern.N.withHead("obl", EnglishValences.mayHaveArgument("in")))
          .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "on"))
          .message("The verb 'cover' typically goes with the preposition 'on'"),
        Semantics.game.withHead("obj|xcomp", NodePattern.N.lemma("do|go").correct(EnglishTreePatterns.changeVerbLemma("play")))
          .noDependents("conj", NodePattern.not(Semantics.game))
          .message("Use the verb 'play' with games"),
        NodePattern.N.lemma("contribution").withDependent("nmod",
                                                          NodePattern.N.withDependent("case", NodePattern.N.form("on").markAs("Prep"))
                                                            .noLemma("behalf|account|part|basis|topic|subject|theme|aspect|issue|question|matter|range|variety|github" +
                                                                     "|wiki(pedia)?|(web)?site|forum|front" +
                                                                     "|night|day|time|level" +
                                                                     "|earning|return|salary|wage|tax|deposit|pay" +
                                                                     "|(of|de)fen[sc]e"))
          .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "to"))
          .message("The word 'contribution' is typically used with the preposition 'to'"),
        NodePattern.N.lemma("exception")
          .andOr(
            NodePattern.N.withDependent("nmod", NodePattern.N.withDependent("case", NodePattern.N.form("of").markAs("Prep"))
              .andNot(NodePattern.or(EnglishTreePatterns.typeSynonyms, NodePattern.N.form("nature|character|essence|quality|type|sort|description|aspect|kind|tone|caliber|course"))))
              .noDependents("case", NodePattern.N.form("with"))
              .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "to"))
              .message("Use 'to' after 'exception' for the general rule"),
            NodePattern.N.withHead("obj", NodePattern.N.lemma("make")
              .withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("to").correct(NodeCorrector.replace("for"))
                .message("Use 'for' after 'make an exception' for the beneficiary")))
            )
          ),
        NodePattern.N.lemma("party").markAs("Party")
          .withHead("obj", NodePattern.N.lemma("make|do").andOr(
            CommonPatterns.possiblySkipDown("obj", NodePattern.N.withDependent("obl|nmod", NodePattern.N.withDependent("case", NodePattern.N.form("for"))))
              .correct(EnglishTreePatterns.changeVerbLemma("throw"))
              .message("Use 'throw' for organizing a party for someone"),
            NodePattern.N.form("making|doing")
              .correct(EnglishTreePatterns.changeVerbLemma("throw"))
              .correct(EnglishTreePatterns.changeVerbLemma("have"))
              .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("Party"), "partying"))
              .message("Use 'throw' or 'have' for organizing a party and 'partying' for participating in it"),
            NodePattern.N.correct(EnglishTreePatterns.changeVerbLemma("throw"))
              .correct(EnglishTreePatterns.changeVerbLemma("have"))
              .message("Use 'throw' or 'have' for organizing a party")
          ).andNot(NodePattern.N.form("make").withDependent("xcomp"))),
        NodePattern.N
          .inFormSequence(3, "at", "the", "first", "time").reportEverythingTouched()
          // "at the first time he was there"
          .withDependent("acl:relcl")
          .withDependent("case", NodePattern.N.form("at")
            .correct(NodeCorrector.replace("")).message("The phrase 'the first time' does not require a preposition")),
        NodePattern.N.form("time").withDependent("case", NodePattern.N.form("in").markAs("Prep"))
          .withHead("obl", NodePattern.N.lemma("be"))
          // the time <of the vehicle's arrival> in Idaho
          .noDependents(NodePattern.not(NodePattern.N.withHeadRelation("case")))
          .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "on"))
          .message("Being punctual is usually expressed as 'being on time'"),
        NodePattern.N.form("part").includeIntoReport()
          .withHead("compound|nmod", NodePattern.N.pos("NNS?").markAs("Head")).includeIntoReport()
          .andOr(
            NodePattern.N.withDependent("det|nmod:poss"),
            NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("det|nmod:poss"))
          )
          .directlyBefore(NodePattern.or(
            NodePattern.N.withHead("amod|compound", NodePattern.N.alreadyMarkedAs("Head")),
            NodePattern.N.alreadyMarkedAs("Head")))
          .andNot(
            CommonPatterns.afterSkipping(
              CommonPatterns.HYPHEN_NODE,
              NodePattern.or(
                // two part series, four part series
                NodePattern.N.pos("CD").trace("two part series"),
                // modifiers related to autos
                // auto(mobile|motive) part exports, auto(mobile|motive) part sector, aircraft part exports, forged body part manufacturer
                NodePattern.N.form("auto(mobile|motive)?|aircraft|body").trace("auto part exports"))
            )
          )
          .correct(NodeCorrector.insertAfter(" of the"))
          .message("Did you mean 'part of the $Head'?"),
        NodePattern.N.form("team").withDependent("case", NodePattern.N.form("in").markAs("Prep"))
          .andOr(
            NodePattern.N
              .withHead(NodePattern.or(NodePattern.N.form("every(one|body)"), NodePattern.N.withDependent("det", NodePattern.N.form("every|each"))))
              .and(EnglishParameters.VARIANT.withValue("US"))
              .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "on")).message("Use 'on' for members of a team"),
            NodePattern.N.withHead(
              NodePattern.N.lemma("member").andNot(CommonPatterns.possiblySkipUp("conj", CommonPatterns.possiblySkipUp("nmod", NodePattern.N.withHead(NodePattern.N.lemma("number|list"))))))
              .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "of")).message("Use 'of' for members comprising a team")
          ),
        NodePattern.N.form("moment").withDependent("case", NodePattern.N.form("in").markAs("Prep"))
          .withDependent("det", NodePattern.N.form("th(at|is)"))
          .noDependents("amod")
          .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "at"))
          .message("The word 'moment' is typically used with the preposition 'at'"),
        NodePattern.N.form("contrary").andOr(
          NodePattern.N.withDependent("case", NodePattern.N.form("on").markAs("On"))
            .withDependent("nmod|obl", NodePattern.N.withDependent("case", NodePattern.N.form("of").markAs("Of")))
            .andOptionally(NodePattern.N.withDependent("det", NodePattern.N.form("the").markAs("The")))
            .message("The usual phrase is 'contrary to'")
            .and((node, match) -> {
              // On and Of are required by this branch, so getMarkedNode is used for them; The is
              // optional. For example, "on the contrary of popular belief" loses "on" and "the"
              // and has "of" changed to "to", giving "contrary to popular belief".
              Node on = match.getMarkedNode("On");
              Node of = match.getMarkedNode("Of");
              Node the = match.findMarkedNode("The");
              NodeCorrector removeThe = the == null ? null : NodeCorrector.replace(the, "");
              return match.withCorrector(NodeCorrector.replace(of, "to").join(NodeCorrector.replace(on, "")).join(removeThe));
            }).trace("on the contrary of"),
          NodePattern.N.withDependent("case", NodePattern.N.form("in|at").markAs("Prep"))
            .andNot(NodePattern.N.withHead("obl", EnglishValences.mayHaveArgument("in")))
            .andOr(
              NodePattern.N.noDependents("nmod|obl")
                .andOptionally(NodePattern.N.noDependents("det").markAs("NeedsDet"))
                .message("The usual phrase is 'on the contrary'")
                .and((node, match) -> {
                  // NeedsDet marks the anchor only when "contrary" has no determiner. So "in
                  // contrary" gets "the " inserted before "contrary" and "in" replaced with "on",
                  // giving "on the contrary". "at the contrary" only has "at" replaced.
                  Node prep = match.getMarkedNode("Prep");
                  Node needsDet = match.findMarkedNode("NeedsDet");
                  NodeCorrector addThe = needsDet == null ? null : NodeCorrector.insertBefore(node, "the ");
                  return match.withCorrector(NodeCorrector.replace(prep, "on").join(addThe));
                }).trace("$Prep the contrary"),
              NodePattern.N.withDependent("nmod", NodePattern.N.withDependent("case", NodePattern.N.form("to|from").markAs("InnerPrep")))
                .andOptionally(NodePattern.N.withDependent("det", NodePattern.N.form("the").markAs("The")))
                .message("Did you mean another phrase?")
                .and((node, match) -> {
                  // Here "contrary" has an nmod introduced by "to" or "from". Two corrector chains
                  // are attached. Both change the inner preposition to "to" and remove a marked
                  // "the". The first also removes the outer preposition, so "in the contrary from
                  // this" becomes "contrary to this". The second keeps it and turns "contrary"
                  // into "contrast", giving "in contrast to this". prepTo and removeThe are built
                  // once and joined into both chains.
                  Node prep = match.getMarkedNode("Prep");
                  Node innerPrep = match.getMarkedNode("InnerPrep");
                  Node the = match.findMarkedNode("The");
                  NodeCorrector prepTo = NodeCorrector.replace(innerPrep, "to");
                  NodeCorrector removeThe = the == null ? null : NodeCorrector.replace(the, "");
                  return match.withCorrector(NodeCorrector.replace(prep, "").join(prepTo).join(removeThe))
                    .withCorrector(NodeCorrector.replace(node, "contrast").join(prepTo).join(removeThe));
                }).trace("$Prep the contrary $InnerPrep")
          )
        ),
      transport()
    );
  }

  /**
   * Collects patterns keyed on a verb or predicate adjective and the preposition of its argument.
   * Examples are "include in", "listen to", "call" without "to", "suggest that", "married to",
   * "depend on", "apply for/to", "arrive in/at", "ask" without "to" and "commit to", ending with
   * beenInTo. The correctors, messages and XtoY pattern declared first are shared by several
   * alternatives below.
   */
  private static NodePattern verbArgumentPrepositions() {
    // Deletes the node marked "To". The suggest branch marks its infinitive "to" with that name in
    // the same match that uses this corrector.
    NodeCorrector.Relative removeTo = NodeCorrector.replace(NodePointer.marked("To"), "");
    // Inserts "that " before the phrase of the node the corrector is attached to. Here that node
    // is the object of "suggest", so "suggest him to go" gains "that" before "him".
    NodeCorrector.Relative insertThat = NodeCorrector.insertBeforePhrase("that ");
    // Rewrites a tag of the form PRP_O plus any suffix into PRP_S with the same suffix, which is
    // carried over by $1. Together with removeTo and insertThat, this turns "suggest him to go"
    // into "suggest that he go".
    NodeCorrector.Relative pronounObjToSubj = NodeCorrector.inflect("PRP_O(.+)", "PRP_S$1");

    // Shared by the "in" and "at" branches of the arrive pattern.
    String arriveInAtMsg = "Use 'in' for geographical entities and 'at' for specific points";
    String concentrateOnMsg = "use 'on' when focusing on something";
    String concentrateInMsg = "use 'in' for broad areas or periods of concentration";
    String concentrateAtMsg = "use 'at' for specific places or times of concentration";
    // The sub-messages are kept in lower case so they can be chained after commas; only the first
    // piece of each combination is capitalised. For example, concentrateAtInOnMsg reads "Use 'at'
    // for specific places or times of concentration, use 'in' for broad areas or periods of
    // concentration, use 'on' when focusing on something".
    String concentrateInOnMsg = StringTools.uppercaseFirstChar(concentrateInMsg) + ", " + concentrateOnMsg;
    String concentrateAtOnMsg = StringTools.uppercaseFirstChar(concentrateAtMsg) + ", " + concentrateOnMsg;
    String concentrateAtInOnMsg = StringTools.uppercaseFirstChar(concentrateAtMsg) + ", " + concentrateInMsg + ", " + concentrateOnMsg;

    // Matches a word with an infinitival "to" mark in either of two shapes. In the first, its head
    // is a noun or "much" in root, nsubj or nmod position and it has a nominal obl. In the second,
    // it has a gerund adverbial clause. The discuss and consider patterns exclude verbs of this
    // shape, so their "about" is not flagged there.
    NodePattern XtoY = EnglishTreePatterns.withToMark.andOr(
      // X to Y becomes more Y
      NodePattern.N.withHead(NodePattern.or(NodePattern.N.pos("NN.*"), NodePattern.N.form("much"))
        .withHeadRelation("root|nsubj|nmod"))
        .and(NodePattern.N.withDependent("obl", NodePattern.N.pos("N.*"))),
      NodePattern.N.withDependent("advcl", NodePattern.N.pos("VBG"))
    );

    // Alternatives are independent, and several verbs (bring, cover, come) appear in more than one
    // branch, each with its own conditions and message.
    return NodePattern.or(
      NodePattern.N.lemma("include").and(EnglishTreePatterns.replacePrepInComplement("into", "in"))
        .message("The verb 'include' is typically used with the preposition 'in'"),
      NodePattern.N.lemma("listen|reply")
        .noDependents("obl", CommonPatterns.possiblySkipDown("case", NodePattern.N.form("to|for")))
        .andNot(NodePattern.N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_NODE))
        .andOr(
          NodePattern.N.withDependent("obj", NodePattern.N.pos("NN.*|PRP.*|WP").andNot(CommonPatterns.insideQuotes))
            .and(EnglishTreePatterns.insertPrepBeforeObject("to").includeIntoReport(ReportingKind.Hover))
            .noDependents("conj", NodePattern.N.before("Obj"))
          ,
          NodePattern.N.withHeadRelation("acl:relcl").correct(NodeCorrector.insertAfter(" to"))
            .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.N.pos("WP"))
        ).message("The verb '$_' requires the preposition 'to'"),
      NodePattern.N.lemma("call").noHeadRelation("acl(:relcl)?").noDependents("obj|aux:pass|compound:prt")
        .and(EnglishTreePatterns.replacePrepInComplement("to", ""))
        .andNot(NodePattern.N.withDependent("obl", Semantics.humanLikePattern)
                  .andOr(NodePattern.N.withDependent("advcl|xcomp", EnglishTreePatterns.withToMark),
                         NodePattern.N.withDependent("obl", NodePattern.N.potentialPos("VB").withDependent("case", NodePattern.N.form("for")))))
        .noDependents("advmod", NodePattern.N.pos("RB").directlyAfterHead().before("Prep"))
        .andNot(NodePattern.N.withHeadRelation("advcl").withDependent(".*", NodePattern.N.beforeHead().noPos()))
        .andNot(CommonPatterns.possiblyConj(NodePattern.N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")))
        .message("The verb 'call' is typically used without a preposition"),
      NodePattern.N
        .lemma("provide").andNot(NodePattern.N.withHeadRelation("acl:relcl|xcomp"))
        .noDependents("aux:pass|i?obj")
        .withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("with").markAs("With")))
        .andNot(NodePattern.N.pos("VBN").noDependents("nsubj(:pass|:outer)?|csubj(:pass)?"))
        .andOr(
          EnglishTreePatterns.replacePrepInComplement("to", "").message("The object of 'provide' typically goes without the preposition"),
          NodePattern.N.correct(NodeCorrector.replace(NodePointer.marked("With"), ""))
            .message("Remove 'with' or add an object after 'provide'")
        ),
      // 'suggest him to go' -> 'suggest that he go'
      NodePattern.N.lemma("suggest").andOr(
        NodePattern.N.withDependent("xcomp", NodePattern.N.noDependents("cop|aux|aux:pass|xcomp").markAs("Subordinate")
          .withDependent("mark", NodePattern.N.form("to").markAs("To")))
          .withDependent("i?obj", NodePattern.not(Questions.whPhrase)
            .andOr(
              NodePattern.N.pos("NN.*")
                .andOptionally(NodePattern.N.pos("NNP?").correct(removeTo.join(insertThat).join(NodeCorrector.inflect(NodePointer.marked("Subordinate"), "VB", "VBZ"))))
                .correct(removeTo.join(insertThat))
                .message("The verb 'suggest' is not typically used with a base verb form"),
              NodePattern.N.andOptionally(NodePattern.N.pos("PRP_.3S.*")
                                            .correct(removeTo.join(pronounObjToSubj).join(insertThat).join(NodeCorrector.inflect(NodePointer.marked("Subordinate"), "VB", "VBZ"))))
                .correct(removeTo.join(insertThat).join(pronounObjToSubj)).message("The verb 'suggest' typically goes without an indirect object")
            )),
        // 'suggest him the plan' -> 'suggest the plan to him'
        NodePattern.N.withDependent("obj", NodePattern.N.markAs("Obj"))
          .withDependent("iobj", NodePattern.N.markAs("IObj").andOr(
            NodePattern.N.withNextSibling(NodePattern.N.alreadyMarkedAs("Obj").withDependent("acl.*|advcl|[xc]comp"))
              .correct(NodeCorrector.insertBeforePhrase("to ")),
            iobjToObl()).andOptionally(NodePattern.N.pos("PRP.*").correct(NodeCorrector.replace("")))
          )
          .message("Use the preposition 'to' for the addressee of the suggestion")
      ),
    NodePattern.N.form("married").andOr(
      NodePattern.N.withDependent("cop", NodePattern.N.lemma("be")),
      NodePattern.N.withDependent("aux:pass", NodePattern.N.lemma("get"))
    ).withDependent("obl",
                    EnglishTreePatterns.replacePreposition("with", "to")
                      .noPos("NNS").noLemma("son|daughter|kid|child|toddler|newborn|teenager").andNot(Semantics.plainGroup)
    ).message("The word 'married' is typically used with the preposition 'to'"),
    NodePattern.N.lemma("discuss").includeIntoReport().noDependents("aux:pass")
      .and(EnglishTreePatterns.replacePrepInComplement("about", ""))
      .andOptionally(NodePattern.N.correct(EnglishTreePatterns.changeVerbLemma("talk")))
      .andNot(XtoY)
      .message(PREPOSITION_AFTER_MSG),
    NodePattern.N.lemma("consider").withDependent("advcl|obl", NodePattern.N.withDependent("mark|case", NodePattern.N.form("about").markAs("Prep").correct(NodeCorrector.replace(""))))
      .andNot(XtoY)
      .message(PREPOSITION_AFTER_MSG),
    NodePattern.N.lemma("mention").noDependents("aux:pass").andOr(
      NodePattern.N.withDependent("advcl", NodePattern.N.withDependent("mark", NodePattern.N.form("about").markAs("Prep").correct(NodeCorrector.replace("that")))),
      EnglishTreePatterns.replacePrepInComplement("about", "")
    ).message(PREPOSITION_AFTER_MSG),
    NodePattern.N.lemma("watch").noDependents("obj")
      .andOr(
        NodePattern.N.withDependent("obl", NodePattern.N.pos("IN")),
        NodePattern.N.noHeadRelation("acl:relcl")
      ).and(EnglishTreePatterns.replacePrepInComplement("at", ""))
      .correct(EnglishTreePatterns.changeVerbLemma("look"))
      .message(PREPOSITION_AFTER_MSG),
    NodePattern.N.lemma("travel")
      .withDependent("obl:tmod", Semantics.timeUnits.afterHead().noDependents("det|nmod:npmod").noDependents("case", NodePattern.N.form("for"))
        .correct(NodeCorrector.insertBeforePhrase("for ")))
      .message("Use 'for' to indicate the duration of the trip"),
    NodePattern.N.lemma("leave").withDependent("obl", NodePattern.N.pos("NNP")
                                                 .label("GEO_POLITICAL_ENTITY|LOCATION")
                                                 .and(EnglishTreePatterns.replacePreposition("to", "for"))
                                                 .and(EnglishTreePatterns.replacePreposition("to", "")))
      .message("Use 'for' if you mean the destination"),
    NodePattern.N.lemma("graduate")
      .withDependent("obj", NodePattern.or(Semantics.educationalInstitution,
                                           NodePattern.N.pos("NNP").label("ORGANIZATION|LOCATION")))
      .andNot(EnglishParameters.VARIANT.withValue("US|CA"))
      .and(EnglishTreePatterns.insertPrepBeforeObject("from"))
      .message("The word 'graduate' typically goes with the preposition 'from'"),
    NodePattern.N.lemma("knock").withDependent("obj", NodePattern.N.lemma("door|window|wall|wood"))
      .noDependents("compound:prt", NodePattern.N.afterHead())
      .noDependents("advmod|xcomp", NodePattern.N.afterHead().pos("JJ"))  // knock softly on the door
      .noDependents("obl", NodePattern.N.afterHead().withDependent("case"))
      .and(EnglishTreePatterns.insertPrepBeforeObject("on"))
      .message("The preposition 'on' after 'knock' might be missing"),
    NodePattern.N.lemma("congratulate|congratulation")
      .withDependent("obl|nmod", EnglishTreePatterns.replacePreposition("with|for", "on").noForm("heart"))
      .message("The word 'congratulate' typically goes with the preposition 'on'"),
    NodePattern.N.lemma("work").noDependents("obl", NodePattern.N.withDependent("case", NodePattern.N.form("at|for|with")))
      .withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("by").markAs("Prep"))
        .andOr(
          NodePattern.N.label("ORGANIZATION|PRODUCT").correct(NodeCorrector.replace(NodePointer.marked("Prep"), "at", "for")),
          NodePattern.N.label("PERSON").correct(NodeCorrector.replace(NodePointer.marked("Prep"), "at", "for", "with"))
        ))
      .andNot(CommonPatterns.possiblyConj(NodePattern.or(NodePattern.N.withDependent("(aux|nsubj):pass|cop|compound:prt"),
                                                         NodePattern.N.withHeadRelation("acl|csubj"))))
      .message("The preposition 'by' doesn’t seem to fit after '$_'"),
    NodePattern.N.lemma("depend").andOr(
        // dangling preposition: "it depends on."
        NodePattern.N.withDependent("advmod|obl", NodePattern.N.form("(up)?on").markAs("Prep")
          .directlyAfterHead().noDependents().andNot(CommonPatterns.lastToken).correct(NodeCorrector.replace("")))
          .noDependents("cop|aux|aux:pass")
          .noDependents("conj|obj")
          .andNot(CommonPatterns.skipUp("[xc]comp", NodePattern.N.withHeadRelation("acl:relcl")))
          .andNot(NodePattern.N.inPhrase(Questions.question))
          .andNot(NodePattern.N.inPhrase(NodePattern.N.withHeadRelation("advcl|[xc]comp|parataxis").withDependent("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", Questions.whPhrase)))
          .andNot(NodePattern.N.withHeadRelation("parataxis").withPhraseStart(NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("acl:relcl"))))
          .andNot(CommonPatterns.insideQuotes)
          .message("Remove the preposition '$Prep' or add a noun after it"),
        // wrong or missing preposition: "depends of/from", "depends how ..."
        NodePattern.N.noDependents("advmod|obl", CommonPatterns.possiblySkipDown("case", NodePattern.N.form("(up)?on")))
          .andOr(
            EnglishTreePatterns.replacePrepInComplement("of|from", "on"),
            NodePattern.or(NodePattern.N.withDependent("ccomp|acl", NodePattern.N.afterHead().withDependent("mark|advmod", Questions.whWord.markAs("InsertPrep"))),
                           NodePattern.N.withDependent("obj", NodePattern.N.markAs("InsertPrep"))
            ).directlyBefore("InsertPrep").correct(NodeCorrector.insertAfter(" on"))
          )
          .message("The verb 'depend' is typically used with the preposition 'on'")
    ),
    NodePattern.N.lemma("accompany").noDependents("obj").withDependent("obl", EnglishTreePatterns.replacePreposition("with", "by"))
      .message("The verb 'accompany' is typically used with the preposition 'by'"),
    NodePattern.N.lemma("admit").noDependents("obj")
      .withDependent("obl", NodePattern.or(Semantics.educationalInstitution,
                                           NodePattern.N.lemma("hospital|clinic|program(me)?"),
                                           NodePattern.N.pos("NNP").label("ORGANIZATION|LOCATION|GEO_POLITICAL_ENTITY")
                            )
                              .and(EnglishTreePatterns.replacePreposition("at", "to"))
      ).message("The verb 'admit' is typically used with the preposition 'to' for educational and medical institutions"),
    NodePattern.N.lemma("apply")
      .withDependent("obl",
                     NodePattern.or(NodePattern.or(Semantics.educationalInstitution,
                                                   NodePattern.N.lemma("company"),
                                                   NodePattern.N.pos("NNP").label("ORGANIZATION|LOCATION|GEO_POLITICAL_ENTITY")
                                    ).and(EnglishTreePatterns.replacePreposition("for", "to")),
                                    NodePattern.N.lemma("benefit|fund(s|ing)?|grant|(citizen|fellow|scholar|member|intern)ship|loan" +
                                                        "|status|position|post|visa|permit|passport|card|license|admission" +
                                                        "|asylum|aid|assistance|welfare")
                                      .and(EnglishTreePatterns.replacePreposition("to", "for"))
                                      .andNot(NodePattern.N.withDependent("case", NodePattern.N.form("to")).after(NodePattern.N.form("up")))
                                      .andNot(NodePattern.N.withHead("obl", NodePattern.or(NodePattern.N.withDependent("nsubj", NodePattern.N.lemma("same")),
                                                                                           NodePattern.N.withDependent("obj"))))))
      .and(CommonPatterns.possiblyConj(NodePattern.N.withDependent("nsubj", Semantics.Animacy.humanLike.pattern)))
      .message("You can apply 'for' a position or benefit, but you apply 'to' an educational institution or company"),
    NodePattern.N.lemma("arrive")
      .withDependent("obl",
                     NodePattern.or(
                       NodePattern.N.withDependent("case", NodePattern.N.form("in").markAs("Prep"))
                         .andOr(
                           NodePattern.N.lemma("downtown|uptown").markAs("$_")
                             .andOr(
                               NodePattern.N.withDependent("det", NodePattern.N.form("the|an?").markAs("Det"))
                                 .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "").join(NodeCorrector.replace(NodePointer.marked("Det"), ""))),
                               NodePattern.N.noDependents("det").correct(NodeCorrector.replace(NodePointer.marked("Prep"), ""))
                             ).message("The word '$_' does not require a preposition"),
                           NodePattern.N.lemma("park|restaurant|caf[e|é]").correct(NodeCorrector.replace(NodePointer.marked("Prep"), "at"))
                             .message(arriveInAtMsg)
                         ),
                       NodePattern.N.withDependent("case", NodePattern.N.form("at").markAs("Prep")).andOr(
                           NodePattern.N.lemma("village|town|city|country|state|province"),
                           NodePattern.N.pos("NNP").label("GEO_POLITICAL_ENTITY|LOCATION"))
                         .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "in"))
                         .message(arriveInAtMsg)
                     )
      ),
    NodePattern.N.lemma("associate").withDependent("obl", NodePattern.N.noForm("extent|degree|close")
      .and(EnglishTreePatterns.replacePreposition("to", "with"))
    ).message("The verb 'associate' typically goes with the preposition 'with'"),
    // believe can be used without a preposition to express acceptance of someone's statements, with 'in' for faith in someone or something
    NodePattern.N.lemma("believe")
      .andOr(
        NodePattern.N.withDependent("obl",
                                    NodePattern.N.afterHead().withDependent("case", NodePattern.N.beforeHead().form("to").markAs("Prep")).noForm("best")
                                      .andOptionally(NodePattern.or(Semantics.Animacy.humanLike.pattern, NodePattern.N.form("that|this|it|what"))
                                                       .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "")))
                                      .andOptionally(NodePattern.N.noForm("that|this")
                                                       .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "in")))
                                      .message("Use 'believe' without a preposition for acceptance of someone’s statements; use 'believe in' for faith in someone or something"))
          .noDependents("obl", NodePattern.N.withDependent("case", NodePattern.N.form("in"))),
        NodePattern.N.withDependent("advcl", NodePattern.N.pos("VBG").noDependents("aux")
          .withDependent("mark", NodePattern.N.form("to").correct(NodeCorrector.replace("in")))
        ).message("Use 'believe in' to express faith in something")
      ),
    NodePattern.N.lemma("bring").withDependent("obj", NodePattern.N.pos("PRP"))
      .withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("at|in").markAs("Prep"))
        .noForm("loop|cash|money|case|line").noPos("CD")
        .andOr(
          Semantics.partsOfBuilding.correct(NodeCorrector.replace(NodePointer.marked("Prep"), "to", "into"))
            .message("The verb 'bring' typically goes with the preposition 'to' or 'into'"),
          NodePattern.N.correct(NodeCorrector.replace(NodePointer.marked("Prep"), "to"))
            .message("The verb 'bring' typically goes with the preposition 'to'")
        )
      ).noDependents("obl", NodePattern.N.withDependent("case", NodePattern.N.form("to|into"))),
    NodePattern.N.lemma("bring").markAs("Verb").withDependent("obl", NodePattern.N.form("agenda").withDependent("case", NodePattern.N.form("to").markAs("Prep")))
      .correct(EnglishTreePatterns.changeVerbLemma("put").join(NodeCorrector.replace(NodePointer.marked("Prep"), "on")))
      .message("Use 'put on' for adding something to an agenda"),
    NodePattern.N.lemma("bring").withDependent("obl", NodePattern.N.form("party").withDependent("case", NodePattern.N.form("at").correct(NodeCorrector.replace("to")))).withDependent("obj")
      .message("The verb 'bring' typically goes with the preposition 'to'"),
    NodePattern.N.lemma("come").andOr(
      NodePattern.N.withDependent("obl", NodePattern.or(Semantics.partsOfBuilding, Semantics.typesOfBuildings)
                                   .withDependent("case", NodePattern.N.form("in").andNot(NodePattern.N.directlyAfter(
                                                     NodePattern.N.lemma("once")))
                                                     .correct(NodeCorrector.replace("into", "to")))).message("The verb 'come' typically goes with the preposition 'into' or 'to'"),
      NodePattern.N.lemma("come").andNot(NodePattern.N.withDependent("mark|advmod", NodePattern.N.form("when")).withDependent("nsubj", NodePattern.N.form("it")).pos("VBZ"))
        .withDependent("obl|xcomp|advcl", Semantics.isTransport.lemmaPattern.withDependent("case|mark", NodePattern.N.form("to").correct(NodeCorrector.replace("by")))
      ).message("Use 'by' for means of transportation")
    ),
    NodePattern.N.lemma("concentrate").withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("with").markAs("Prep")).andOr(
      NodePattern.or(Semantics.typesOfBuildings, Semantics.partsOfBuilding,
                     NodePattern.N.label("GEO_POLITICAL_ENTITY|LOCATION"),
                     NodePattern.N.lemma("region|area"))
        .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "in")).message(concentrateInOnMsg),
      NodePattern.N.form("school|work|moment").correct(NodeCorrector.replace(NodePointer.marked("Prep"), "at", "on")).message(concentrateAtOnMsg),
      Semantics.educationalInstitution.andOr(
        NodePattern.N.pos("NN").correct(NodeCorrector.replace(NodePointer.marked("Prep"), "at", "in", "on")).message(concentrateAtInOnMsg),
        NodePattern.N.pos("NNS").correct(NodeCorrector.replace(NodePointer.marked("Prep"), "in", "on")).message(concentrateInOnMsg)
      ),
      NodePattern.N.lemma("end|beginning|start|time|night")
        .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "at")).message(concentrateAtOnMsg),
      Semantics.timeUnits.correct(NodeCorrector.replace(NodePointer.marked("Prep"), "in")).message(concentrateInOnMsg),
      NodePattern.N.correct(NodeCorrector.replace(NodePointer.marked("Prep"), "on"))
        .message(StringTools.uppercaseFirstChar(concentrateOnMsg))
    )).noDependents("obl", NodePattern.N.withDependent("case", NodePattern.N.form("on"))
      .before(NodePattern.N.alreadyMarkedAs("Prep"))),
    NodePattern.N.lemma("cover").noDependents("compound:prt", NodePattern.N.form("up"))
      // covered by dust -> covered in/with dust
      .withDependent("obl.*", NodePattern.N.lemma("snow|dust|dirt|mud|blood|sweat|paint|fur|hair|oil|graffiti|sand|sauce")
                       .withDependent("case", NodePattern.N.form("by")
                         .correct(NodeCorrector.replace("in", "with")))).message("Use 'in' or 'with' when referring to a substance that sticks to another or forms a layer"),
    NodePattern.N.lemma("crave").pos("VB.*").withDependent("obl",
                                                           NodePattern.N.withDependent("case", NodePattern.N.form("for").markAs("Prep"))
                                                             .andNot(NodePattern.or(Semantics.timeUnits, NodePattern.N.lemma("time|ages|while|sake|long")))
    ).andNot(NodePattern.N.withHead("obj", NodePattern.N.pos("VBZ")))
      .noDependents("conj", NodePattern.N.pos("JJ"))
      .correct(NodeCorrector.replace(NodePointer.marked("Prep"), ""))
      .message("The verb 'crave' is typically used without preposition before its object"),
    NodePattern.N.lemma("thank").andOr(CommonPatterns.firstWord, NodePattern.N.directlyAfter(EnglishTreePatterns.quotations))
      .withDependent("obj", NodePattern.N.withDependent("det", NodePattern.N.form("the")).pos("NN.*").andNot(Semantics.humanLikePattern))
      .noDependents("obl", NodePattern.N.withDependent("case", NodePattern.N.form("for")))
      .andOr(
        NodePattern.N.withDependent("parataxis", NodePattern.not(Semantics.toHaveOpinion))
          .correct(NodeCorrector.replace("Thanks to")).message("Use 'Thanks to' to express cause of something positive"),
        NodePattern.N.correct(NodeCorrector.replace("Thanks for", "Thanks to"))
          .message("Use 'Thanks for' to express gratitude, use 'Thanks to' to express cause of something positive")
      ),
    NodePattern.N.lemma("look").withDependent("advmod|obl", NodePattern.N.form("outside|inside")
                                                .andOr(NodePattern.N.withDependent("case", NodePattern.N.form("at").markAs("Prep")),
                                                       NodePattern.N.withPrevSibling(NodePattern.N.form("on").withHead("advmod|compound:prt", NodePattern.N.noHeadRelation("acl|acl:relcl")).markAs("Prep")))
                                                .noDependents("obl").message("The adverb '$_' requires no preposition")
    ).andNot(NodePattern.or(NodePattern.N.withHead("advcl", NodePattern.N.form("worth")),
                            NodePattern.N.withPrevSibling(NodePattern.N.form("worth"))
    )).correct(NodeCorrector.replace(NodePointer.marked("Prep"), "")),
    NodePattern.N.lemma("open").withDependent("obj", NodePattern.N.lemma("(text|work)?book")).and(
      CommonPatterns.possiblySkipDown("obj",
                                      NodePattern.N.withDependent("obl|nmod", NodePattern.N.lemma("page").withDependent("case",
                                                                                                                        NodePattern
                                                                                                                            .or(
                                                                                                                              NodePattern.N.form("for|on|to")
                                                                                                                                .and(EnglishParameters.VARIANT
                                                                                                                                       .withValue("GB.*")).correct(
                                                                                                                                  NodeCorrector.replace("at")).message("British English uses 'open at page'"),
                                                                                                                              NodePattern.N.form("for|on|at")
                                                                                                                                .andNot(
                                                                                                                                  EnglishParameters.VARIANT.withValue("GB.*")).correct(NodeCorrector.replace("to")).message(
                                                                                                                                  "The usual collocation is 'open to page'"))))
      )
    ),
    NodePattern.N.lemma("ask").withDependent("iobj|obl",
                                             CommonPatterns.possiblySkipDown("conj", NodePattern.N.withDependent("case", NodePattern.N.form("to").markAs("To")
                                                                                                                   .andNot(NodePattern.N.withPrevSibling(
                                                                                                                     NodePattern.N.withHeadRelation("acl:relcl"))))
                                                                                                               .noLemma("party|dance|prom|meeting").and(
                                               NodePattern.custom((obl, match) -> {
                                                 // The obl's head is the verb; requireNonNull fails
                                                 // at once if the obl has none. findSingleDependent
                                                 // supplies the direct object that decides which
                                                 // rewrite applies.
                                                 Node predicate = Objects.requireNonNull(obl.head());
                                                 Node obj = predicate.findSingleDependent("obj");
                                                 Node to = match.getMarkedNode("To");
                                                 // With no object, or with the object after the obl,
                                                 // removing "to" is enough: "ask to him a question"
                                                 // becomes "ask him a question".
                                                 if (obj == null || obj.isAfter(obl)) {
                                                   return match.withCorrector(NodeCorrector.replace(to, ""));
                                                 }
                                                 // move the addressee right after the verb, before its object
                                                 String addressee = obl.tree().text().substring(to.endOffset(), obl.phraseEnd().endOffset()).trim();
                                                 // Otherwise the object comes before the addressee.
                                                 // The addressee text is cut from the tree text
                                                 // between the end of "to" and the end of the obl
                                                 // phrase, then trimmed of the space after "to". It
                                                 // is inserted after the verb, and the whole obl
                                                 // phrase, "to" included, is removed. So "asked a
                                                 // question to the teacher" becomes "asked the
                                                 // teacher a question".
                                                 return match.withCorrector(NodeCorrector.insertAfter(predicate, " " + addressee)
                                                                              .join(NodeCorrector.replaceNodes(obl.phraseStart(), obl.phraseEnd(), "")));
                                               })
                                             ))
    )
      .message("The verb 'ask' requires no preposition"),
    NodePattern.N.lemma("influence").pos("VB.*").withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("on")
                                                                                                    .correct(NodeCorrector.replace("")).message("The verb 'influence' requires no preposition")))
      .noDependents("obj"),
    NodePattern.N.lemma("commit").pos("V.*").withDependent("obl",
                                                            NodePattern.N.withDependent("case", NodePattern.N.form("on").markAs("Prep").correct(NodeCorrector.replace("to")))
                                                              // version control hosts and services: "commit on GitHub"
                                                              .noForm(
                                                                "[0-9]+|git(hub|lab(host)?|ea|web|kraken)|cgit|bit(bucket|rise)|devops|deploy|cloudformation|code(commit|berg)|source(hut|forge)|forgejo").noLemma(".*day|weekend")
                                                              .andNot(NodePattern.N.directlyAfter(NodePattern.or(EnglishTreePatterns.quotations, NodePattern.N.form("\\{\\["))))
                                                              .andNot(NodePattern.N.after(NodePattern.N.form("work").afterHead().directlyBefore(NodePattern.N.alreadyMarkedAs("Prep"))))
                                                              .andNot(EnglishValences.adjunct)
                                                              .message("The verb 'commit' requires preposition 'to'")
    )
      .noDependents("obl", NodePattern.N.withDependent("case", NodePattern.N.form("to"))),
    beenInTo()
  );
  }

  /**
   * Chooses between "been to" (visited) and "been in" (stayed) for a place labelled as a
   * geopolitical entity or location. place must be matched before clause runs, so that the "Place"
   * mark exists when clause applies its replacement to that node through markedNodeMatches.
   */
  private static NodePattern beenInTo() {
    // The mark lets clause reach the place node even when clause itself is evaluated on "been".
    NodePattern place = NodePattern.N.label("GEO_POLITICAL_ENTITY|LOCATION").markAs("Place");
    // A count such as "three times", or an adverb such as "never", "once" or "twice", signals a
    // visit, so "in" becomes "to": "been in Hungary twice" becomes "been to Hungary twice". A
    // "for" plus a time unit signals a stay, so "to" becomes "in": "been to Hungary for two years"
    // becomes "been in Hungary for two years". Negated clauses are excluded from both.
    NodePattern clause = NodePattern.or(
      NodePattern.or(
        // you've been to Hungary three times
        NodePattern.N.withDependent("obl:tmod", NodePattern.N.form("times?")),
        // you've never been to Hungary
        NodePattern.N.withDependent("advmod", NodePattern.N.form("once|twice|never|ever|just|recently|even|before"))
      ).and(NodePattern.markedNodeMatches("Place", EnglishTreePatterns.replacePreposition("in", "to")))
        .message("Use 'been to' if you mean 'visited'"),
      // you've been in Hungary for two years
      NodePattern.N.withDependent("obl", Semantics.timeUnits.withDependent("case", NodePattern.N.form("for")))
        .and(NodePattern.markedNodeMatches("Place", EnglishTreePatterns.replacePreposition("to", "in")))
        .message("Use 'been in' if you mean 'stayed'")
    ).andNot(EnglishTreePatterns.negated);
    // Covers two parse shapes. In the first, "been" is the copula of the place noun and clause is
    // checked on the place itself as predicate. In the second, the place is an obl of "been" and
    // clause is checked on "been".
    return NodePattern.N.form("been").andOr(
      // you've been in/to Hungary
      NodePattern.N.withHead("cop", place.and(clause)),
      NodePattern.N.withDependent("obl", place).and(clause)
    );
  }

  /**
   * Chooses the preposition for a vehicle noun. The first list (bus, train, ferry, bike and
   * similar) takes "on" with a determiner or possessive ("in the bus" becomes "on the bus",
   * "travel with the new bike" becomes "travel on the new bike"). It takes "by" when bare under a
   * motion verb ("go on train" becomes "go by train"). The second list (car, taxi, van and
   * similar) takes "in" with a determiner ("on the car" becomes "in the car") and "by" when bare.
   * byTransportPattern covers sea, air, road and rail.
   */
  private static NodePattern transport() {
    // noPos("VB.*") skips verbal uses of these words. A head standing directly before "at" is also
    // skipped, as the note on "at sea level/airport/bus stop" shows. For a bare first-list noun
    // with an "on" case and no conj, Articles.forceA is added alongside the "by" suggestion.
    return NodePattern.or(
      NodePattern.N.lemma("bus|train|boat|ferry|ship|(aero|air)?plane|tram|(bi|tri|mono|motor)cycle|skateboard|(motor)?bike|horse")
        // by train; on the ferry
        .noPos("VB.*").withHead(EnglishTreePatterns.verbalClause.andNot(NodePattern.N.directlyBefore(NodePattern.N.form("at")))) // at sea level/airport/bus stop
        .andOr(
          NodePattern.N
            .withDependent("det|nmod:poss")
            .andOr(
              EnglishTreePatterns.replacePreposition("in|at", "on"),
              // travel with the new bike
              NodePattern.N.withHead(NodePattern.N.lemma("get|go|ride|drive|jump|travel|hop|arrive|move|leave|come|fly"))
                .and(EnglishTreePatterns.replacePreposition("with", "on"))
            )
            .message("Use the preposition 'on' with '$_'"),
          NodePattern.N.pos("NN")
            .noDependents("det|nmod:poss|amod")
            .and(NodePattern.N.withHead(NodePattern.N.lemma("get|go|ride|drive|jump|travel|hop|arrive|move|leave|come|fly|ship|transport|send"))
                   .and(EnglishTreePatterns.replacePreposition("in|at|on|with", "by")).message("Use the preposition 'by' with '$_'"))
            .andOptionally(NodePattern.N.withDependent("case", NodePattern.N.form("on")).noDependents("conj")
                             .and(Articles.forceA()))
        ),
      NodePattern.N.lemma("car|taxi|truck|(mini)?van|stroller|canoe|kayak")
        // I go by car; I rode in the car
        .andOr(
          NodePattern.N.withHead(CommonPatterns.skipUp("xcomp", NodePattern.N.lemma("get|go|ride|drive|jump|travel|hop|arrive|move|leave|come|fly|sit|sleep|wait|trap|stay|smoke")))
          ,
          NodePattern.N.withDependent("cop", NodePattern.N.lemma("be"))
        )
        .andOr(
          NodePattern.N.withDependent("det|nmod:poss")  // in a car; in Rosa's car
            .and(EnglishTreePatterns.replacePreposition("on|at", "in")).message("Use the preposition 'in' with '$_'"),
          NodePattern.N.withHead(CommonPatterns.skipUp("xcomp", NodePattern.N.lemma("get|go|ride|drive|jump|travel|hop|arrive|move|leave|come|fly|ship|transport|send")))
            .withOnlyDependents(NodePattern.N.withHeadRelation("case"))
            .and(EnglishTreePatterns.replacePreposition("in|on", "by"))
            .message("Use the preposition 'by' with '$_'")
        ),
      byTransportPattern.and(EnglishTreePatterns.replacePreposition("in|on", "by"))
        .message("Use the preposition 'by' with '$_'")
    );
  }

  /**
   * Moves an indirect object behind the direct object and adds "to": "suggest him the plan"
   * becomes "suggest the plan to him". When the verb has no single direct object, the matcher
   * returns null instead of a match.
   */
  private static NodePattern iobjToObl() {
    return NodePattern.custom((iobj, match) -> {
      Node predicate = Objects.requireNonNull(iobj.head());
      Node object = predicate.findSingleDependent("obj");
      if (object == null) return null;

      // Removes the whole indirect-object phrase, from its first to its last token.
      var remove = NodeCorrector.replaceNodes(iobj.phraseStart(), iobj.phraseEnd(), "");
      // Inserts " to " plus the indirect object's phrase text right after the end of the direct
      // object's phrase, so any modifiers of the object stay ahead of the moved words.
      var insert = NodeCorrector.insertAfter(object.phraseEnd(), " to " + iobj.phraseText());
      // The insertion and the removal are joined into one corrector, so both edits belong to a
      // single suggestion.
      return match.withCorrector(insert.join(remove));
    });
  }
}
