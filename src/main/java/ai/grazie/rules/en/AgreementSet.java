/*
 * Builds the corrections that make a nominal phrase agree with a target grammatical number,
 * together with the nodes to highlight. The nominal, the target number and the optional predicate
 * that has the nominal as subject are fixed at construction. changeNumber walks outward from the
 * nominal. It inflects the finite verbs of the predicate and of conjoined predicates that share
 * its subject, reflexive objects, the nominal itself, its determiners and any relative clause
 * attached to it. The nominal helpers share a contract: null means leave this node alone, an empty
 * list vetoes the whole change (NO_CHANGE), and otherwise the list holds alternative correctors.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextRange;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import one.util.streamex.IntStreamEx;
import one.util.streamex.StreamEx;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.en.EnglishTreePatterns.aFew;
import static ai.grazie.rules.en.EnglishTreePatterns.anyPercent;
import static ai.grazie.rules.en.EnglishTreePatterns.apostropheS;
import static ai.grazie.rules.en.EnglishTreePatterns.capitalizedUnknown;
import static ai.grazie.rules.en.EnglishTreePatterns.clause;
import static ai.grazie.rules.en.EnglishTreePatterns.copAuxDependents;
import static ai.grazie.rules.en.EnglishTreePatterns.findFiniteVerb;
import static ai.grazie.rules.en.EnglishTreePatterns.findSubject;
import static ai.grazie.rules.en.EnglishTreePatterns.startsWithApostrophe;
import static ai.grazie.rules.en.SubjectVerbAgreement.orInCompoundSubject;

class AgreementSet {
  /**
   * Matches a node whose form sequence starting at itself is "use to"; changeVerbNumber uses it to
   * also offer a past-tense alternative.
   */
  private static final NodePattern useTo = NodePattern.N.inFormSequence(0, "use", "to");

  /**
   * Predicate with an earlier adverbial clause introduced by "when" or "before" whose verb, or its
   * cop/aux, is tagged VBD but not VB/VBP; then changeVerbNumber offers only the past form.
   */
  static final NodePattern forcePast = NodePattern.N.withDependent("advcl",
    NodePattern.N.beforeHead()
      .and(possiblySkipDown("cop|aux|aux:pass", NodePattern.N.pos("VBD").noPos("VBP?")))
      .withDependent("mark|advmod", NodePattern.N.beforeHead().form("when|before")));

  /**
   * "one" preceded by "no", with an optional hyphen between them.
   */
  static final NodePattern noOne = NodePattern.N.form("one")
    .and(CommonPatterns.afterSkipping(CommonPatterns.HYPHEN_NODE, NodePattern.N.form("no")));

  /**
   * Nodes that changeNominalNumber skips without vetoing: some conjunction heads (capitalized
   * nouns, or subjects without copula, excluding expletive "be" and compound subjects joined by
   * the or-pattern), the forms you/all/no, and percentages.
   */
  private static final NodePattern plSgNominal = NodePattern.or(
    NodePattern.N.withDependent("conj").andOr(
      capitalized.pos("NN.*").label(".*"),
      NodePattern.N.withHeadRelation("nsubj.*").noDependents("cop")
        .andNot(NodePattern.N.afterHead().withHead("nsubj", NodePattern.N.lemma("be").withDependent("expl")))
        .andNot(NodePattern.N.withHeadRelation("nsubj").withDependent("conj", NodePattern.N.withDependent("cc", orInCompoundSubject)))
    ),
    NodePattern.N.form("you|all|no"),
    anyPercent
  );

  /**
   * "lots of" without its own determiner; it vetoes nominal inflection and blocks a singular
   * target in isNominalWithIncompatibleDependent.
   */
  private static final NodePattern lotsOf = NodePattern.N.inFormSequence(0, "lots", "of").noDependents("det");
  /**
   * Nominals whose number cannot be changed by inflection; a match makes changeNominalNumber veto
   * the whole change.
   */
  private static final NodePattern nonInflectableNominal = NodePattern.or(
    NodePattern.N.pos("NNP").andNot(NodePattern.N.pos("NNS?")),
    NodePattern.N.withDependent("appos"),
    NodePattern.N.form("(any|some|every|no)body|marketing|mother|father|algae|people|lot|peace|nature|.+fulness"),
    lotsOf
  );

  /**
   * Dependents that force a plural head, e.g. a numeric modifier other than one, "multiple", or
   * various/all/more/less/most on a countable-looking head. Used both for onlyPluralNominal and to
   * block a singular target.
   */
  private static final NodePattern pluralRequiringDependent = NodePattern.or(
    NodePattern.N.withHeadRelation("nummod").andNot(Number.one1),
    NodePattern.N.form("multiple"),
    possiblySkipDown("det:predet", NodePattern.N.form("various|all|more|less|most")).withHead(
      NodePattern.or(EnglishTreePatterns.typeSynonyms, NodePattern.not(QuantifierNounCompatibility.possiblyUncountable))),
    Number.pluralDeterminers.noForm("these|those")
  );

  /**
   * Nominals that cannot be made singular; with a singular target a match vetoes the change.
   */
  private static final NodePattern onlyPluralNominal = NodePattern.or(
    NodePattern.N.pos("NNS").noDependents(NodePattern.N.beforeHead()),
    NodePattern.N.pos("CD").andNot(noOne),
    NodePattern.N.withDependent("nummod|amod|det|nmod", pluralRequiringDependent),
    NodePattern.N.withDependent("det:predet", NodePattern.N.form("all")),
    NodePattern.N.pos("NNS").withDependent("nmod", NodePattern.N.pos("NNP?").withDependent("case", NodePattern.N.inFormSequence(0, "such", "as"))),
    NodePattern.N.withHeadRelation("nmod").withDependent("case", NodePattern.N.form("of"))
      .andOr(
        NodePattern.N.withHead(NodePattern.N.lemma("one|amount|number")),
        NodePattern.N.withHead(NodePattern.N.form("lot").withHead("nsubj", NodePattern.N.lemma("be").form("..?re"))),
        NodePattern.N.withHead(NodePattern.N.pos("CD")).andNot(NodePattern.N.inFormSequence(1, "a", "kinds?"))
      ),
    NodePattern.N.form("these|those").withDependent("acl:relcl"),
    NodePattern.N.form("we|they|you|jeans|trousers"),
    Number.numberDelegatingHead.noForm("lots")
  );

  static final NodePattern onlySgPronoun = NodePattern.N.form("I|s?he|it");

  /**
   * Nominals that cannot be made plural; with a plural target a match vetoes the change.
   */
  static final NodePattern onlySgNominal = NodePattern.or(
    Semantics.definitelyUncountableNoun.andNot(Semantics.uncountableOnlyWhenSingular),
    Semantics.possiblyUncountableForm.withDependent("amod", NodePattern.N.form("much")),
    onlySgPronoun,
    CommonPatterns.nerPerson,
    NodePattern.N.withDependent("det", EnglishTreePatterns.sgRequiringDet),
    NodePattern.N.form("one").andOr(NodePattern.N.withDependent("nsubj", onlySgPronoun), NodePattern.N.withDependent("det", NodePattern.N.form("any"))),
    Articles.suggestOnlySingular
  );

  private static final NodePattern withAn = NodePattern.N.withDependent("det", NodePattern.N.form("an?"));
  /**
   * Shared empty result returned whenever nothing should or may be changed.
   */
  private static final Pair<List<NodeCorrector>, List<Node>> NO_CHANGE = new ImmutablePair<>(List.of(), List.of());
  /**
   * Past-tense verb, reached directly or through its cop/aux head, whose clause has a subject
   * before it; an earlier such verb in the text makes changeVerbNumber also offer a past form.
   */
  private static final NodePattern pastFiniteVerb = NodePattern.N.pos("VBD").and(skipUp("cop|aux|aux:pass", NodePattern.N.withDependent("nsubj.*", NodePattern.N.beforeHead())));
  /**
   * Attached "'s" that is not a copula or auxiliary, so it is read as possessive.
   */
  private static final NodePattern caseApostropheS = apostropheS.noSpaceBefore().noHeadRelation("cop|aux|aux:pass");
  /**
   * Restrictive "which" (no comma directly before it), only under the US variant; it is rewritten
   * to "that".
   */
  private static final NodePattern whichToThat = NodePattern.N.form("which").directlyAfter(NodePattern.not(CommonPatterns.comma)).and(EnglishParameters.VARIANT.withValue("US"));
  /**
   * "one" modified by an adjective and without nmod, so it can switch between "one" and "ones".
   */
  private static final NodePattern inflectableOne = NodePattern.N.lemma("one").withDependent("amod").noDependents("nmod");
  /**
   * Conjoined predicate that shares the main subject: it has no subject of its own, is introduced
   * by a coordinator or a comma, and does not follow an adverbial clause that has its own subject.
   */
  private static final NodePattern sameSubjectConj = NodePattern.N
    .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl|clausal_comp")
    .andOr(NodePattern.N.withDependent("cc.*"), Commas.commaStartingPhrase)
    .andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("advcl").withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl")));
  private static final NodePattern sgNamed = capitalized.label("PRODUCT").onlyPos("NN");

  /**
   * The nominal whose number is being changed.
   */
  private final Node main;
  /**
   * Target number.
   */
  private final Number to;
  /**
   * Head of which main is the subject; null when main is not a subject.
   */
  @Nullable private final Node predicate;

  /**
   * Derives the predicate from main's own head relation.
   */
  AgreementSet(Node main, Number to) {
    this(main, to, subjectPredicate(main));
  }

  AgreementSet(Node main, Number to, @Nullable Node predicate) {
    this.main = main;
    this.to = to;
    this.predicate = predicate;
  }

  @Nullable
  static Node subjectPredicate(Node main) {
    // Only nsubj and nsubj:pass count; other subject relations yield no predicate.
    return main.hasHeadRelation("nsubj(:pass)?") ? main.head() : null;
  }

  /**
   * Returns the match untouched when no corrector was produced, so no empty fix is attached.
   */
  @NotNull NodeMatch changeNumber(NodeMatch match) {
    var pair = changeNumber();
    if (pair.getLeft().isEmpty()) return match;
    return match.withCorrectors(pair.getLeft()).withReportedNodes(pair.getRight());
  }

  @NotNull Pair<List<NodeCorrector>, List<Node>> changeNumber() {
    return changeNumber(Set.of());
  }

  /**
   * Nodes in skip are neither inflected nor used to veto; the result pairs the correctors with the
   * nodes to report.
   */
  @NotNull Pair<List<NodeCorrector>, List<Node>> changeNumber(Set<Node> skip) {
    // A copular nominal with a fixed number blocks the whole change.
    if (suppressCopulaChange(main)) {
      return NO_CHANGE;
    }

    List<NodeCorrector> result = null;
    List<Node> toHighlight = new ArrayList<>();
    Map<Node, List<NodeCorrector>> nominalSuggestions = new LinkedHashMap<>();

    if (predicate != null) {
      if (suppressCopulaChange(predicate)) return NO_CHANGE;

      // Collects the predicate and its following conjuncts. takeWhile stops at the first conjunct
      // that fails, so later conjuncts are dropped even if they would match.
      List<Node> allPredicates = StreamEx.of(predicate)
        .append(predicate.findDependents("conj").stream().takeWhile(c -> !suppressCopulaChange(c) && sameSubjectConj.matches(c)))
        .toList();
      List<Node> finiteVerbs = finiteVerbsToInflect(allPredicates);
      for (Node finite : finiteVerbs) {
        if (!skip.contains(finite)) {
          // Returns null when the verb is not of the opposite number, which includes ambiguous
          // verbs; only non-null results are highlighted.
          List<NodeCorrector> correctors = changeVerbNumber(finite, true);
          result = NodeCorrector.joinCorrectors(result, correctors);
          if (correctors != null) {
            toHighlight.addAll(reportVerb(finite));
          }
        }
      }

      // Reflexive objects of every collected predicate follow the subject, e.g. "itself" becomes
      // "themselves".
      for (Node each : allPredicates) {
        List<Node> dependents = each.findDependents("i?obj|obl.*");
        for (Node dependent : dependents) {
          if (!skip.contains(dependent) && dependent.hasForm("itself|themselves")) {
            List<NodeCorrector> suggestions = changeNominalNumber(dependent, to);
            if (suggestions != null) {
              if (suggestions.isEmpty()) return NO_CHANGE;
              nominalSuggestions.put(dependent, suggestions);
            }
          }
        }
      }
    }

    if (!skip.contains(main)) {
      // The nominal is inflected only when its group-aware number differs from the target. When it
      // already agrees, a singular target can still be vetoed by a plural-forcing dependent such
      // as "multiple".
      if (Number.npNumberGroupAware(main) != to) {
        List<NodeCorrector> suggestions = changeNominalNumber(main, to);
        if (suggestions != null) {
          if (suggestions.isEmpty()) return NO_CHANGE;
          nominalSuggestions.put(main, suggestions);
        }

      } else if (isNominalWithIncompatibleDependent(skip)) {
        return NO_CHANGE;
      }
    }

    // Determiners follow the target too, e.g. "this" becomes "these"; any veto aborts everything.
    for (Node det : main.findDependents("det")) {
      if (!skip.contains(det)) {
        List<NodeCorrector> suggestions = changeNominalNumber(det, to);
        if (suggestions != null) {
          if (suggestions.isEmpty()) return NO_CHANGE;
          nominalSuggestions.put(det, suggestions);
        }
      }
    }

    // Changed nodes are highlighted, except the articles a/an.
    toHighlight.addAll(nominalSuggestions.keySet().stream().filter(n -> !n.hasForm("an?")).toList());

    for (List<NodeCorrector> correctors : nominalSuggestions.values()) {
      for (NodeCorrector corrector : correctors) {
        // Every character offset of the change range maps to its best node, and those nodes are
        // highlighted too. IntStreamEx.of(start, end) excludes the end, so range 4..9 queries
        // offsets 4 to 8.
        TextRange range = corrector.calcChangeRange();
        StreamEx.of(IntStreamEx.of(range.start(), range.end()).mapToObj(main.tree()::findBestNodeAt))
          .filter(n -> n != null && !n.hasForm("an?"))
          .forEach(toHighlight::add);
      }

      result = NodeCorrector.joinCorrectors(result, correctors);
    }

    // Relative clauses attached to main, then the first later sibling that is a relative clause,
    // since the parser may attach it there.
    for (Node relcl : main.findDependents("acl:relcl")) {
      result = NodeCorrector.joinCorrectors(result, inflectRelativeClause(skip, toHighlight, relcl));
    }
    Node nextSibling = main.nextSibling();
    while (nextSibling != null && !nextSibling.hasHeadRelation("acl:relcl")) {
      nextSibling = nextSibling.nextSibling();
    }
    if (nextSibling != null && nextSibling.hasHeadRelation("acl:relcl")) {
      result = NodeCorrector.joinCorrectors(result, inflectRelativeClause(skip, toHighlight, nextSibling));
    }

    return result != null ? new ImmutablePair<>(result, toHighlight) : NO_CHANGE;
  }

  /**
   * Adjective, adverb or participle predicate without objects, likely to share the copula of the
   * previous conjunct.
   */
  private static final NodePattern likelySharedCopHead = NodePattern.N.pos("JJ.*|RB.*|VBN").noDependents("i?obj|obl.*|xcomp");
  /**
   * Picks the finite verb of each predicate and drops the ones borrowed from a previous copula.
   * For example, in "is old and tired", "tired" has no verb of its own, the previous conjunct's
   * last cop/aux is the copula "is", so no second verb is added. lastAux resets when a predicate
   * has no cop/aux of its own.
   */
  private static List<Node> finiteVerbsToInflect(List<Node> allPredicates) {
    List<Node> list = new ArrayList<>();
    Node lastAux = null;
    for (Node pred : allPredicates) {
      Node finite = findFiniteVerb(pred);
      boolean sharesAux = finite == pred &&
                          lastAux != null &&
                          lastAux.hasHeadRelation("cop") &&
                          likelySharedCopHead.matches(pred);
      if (!sharesAux) {
        list.add(finite);
      }

      lastAux = (finite == pred) ? null : copAuxDependents(pred).toList().getLast();
    }
    return list;
  }

  private boolean isNominalWithIncompatibleDependent(Set<Node> skip) {
    // Only a singular target can clash with such dependents.
    return to == Number.singular && (lotsOf.matches(main) || main.allDependents().stream().anyMatch(n -> !skip.contains(n) && pluralRequiringDependent.matches(n)));
  }

  static List<Node> reportVerb(Node finite) {
    // A contracted verb such as "'re" is highlighted together with the token before it.
    if (startsWithApostrophe.matches(finite) && finite.prevNode() != null) {
      return List.of(finite.prevNode(), finite);
    }
    return List.of(finite);
  }

  /**
   * Inflects the verb of a relative clause whose subject is who/which/that, and only when main is
   * its single possible host. It may also rewrite "which" to "that". Returns null when neither
   * change applies.
   */
  private @Nullable List<NodeCorrector> inflectRelativeClause(Set<Node> skip, List<Node> toHighlight, Node relcl) {
    Node relSubj = relcl.findSingleDependent("nsubj.*");
    Node relFinite = findFiniteVerb(relcl);
    if (relSubj == null || !relSubj.hasForm("who|which|that") || skip.contains(relFinite)) return null;

    List<Node> candidates = EnglishTreePatterns.findRelativeClauseHostCandidates(relSubj, relcl);
    if (candidates.size() != 1 || candidates.getFirst() != main) return null;

    NodeCorrector whChange = null;
    if (whichToThat.matches(relSubj)) {
      toHighlight.add(relSubj);
      whChange = NodeCorrector.replace(relSubj, "that");
    }

    List<NodeCorrector> numberChange = null;
    Number relclNumber = Number.verbNumber(relFinite);
    // Ambiguous verb number is left alone; no past alternative is offered here.
    if (to != relclNumber && relclNumber != Number.ambiguous) {
      toHighlight.addAll(reportVerb(relFinite));
      numberChange = changeVerbNumber(relFinite, false);
    }

    if (whChange != null && numberChange != null) {
      return NodeCorrector.joinCorrectors(List.of(whChange), numberChange);
    }
    return whChange != null ? List.of(whChange) : numberChange;
  }

  /**
   * "a" is kept when its head delegates number or when it directly precedes "a few"-style phrases.
   */
  private static final NodePattern isPluralAOk = NodePattern.or(
    NodePattern.N.withHead("det", Number.numberDelegatingHead),
    NodePattern.N.directlyBefore(aFew)
  );

  private static @Nullable List<NodeCorrector> changeNominalNumber(Node node, Number to) {
    boolean toPlural = to == Number.plural;
    // "advice" is pluralized by inserting "pieces of" before its leading modifiers; singular needs
    // nothing.
    if (node.hasForm("advice")) {
      return toPlural ? List.of(NodeCorrector.insertBefore(findPieceAnchor(node), "pieces of ")) : null;
    }

    if (NodePattern.N.form("transport").withDependent("cop", NodePattern.N.pos("VBP")).matches(node)) {
      return toPlural ? List.of(NodeCorrector.insertBefore(findPieceAnchor(node), "types of ")) : null;
    }

    if (plSgNominal.matches(node)) {
      return null;
    }

    if (nonInflectableNominal.matches(node)) {
      return List.of();
    }

    if (!toPlural && onlyPluralNominal.matches(node)) {
      return List.of();
    }

    if (toPlural && onlySgNominal.matches(node)) {
      return List.of();
    }

    if (noOne.matches(node)) {
      // "no one" cannot be pluralized (veto), and it is already singular.
      return toPlural ? List.of() : null;
    }

    // A CD node with a singular target yields an empty list here, which becomes a veto below.
    var replacements = inflectBareNominal(node, toPlural);
    if (replacements == null) return null;

    Node next = node.nextNode();
    boolean removeApos = caseApostropheS.matches(next);
    // When pluralizing to a form ending in "s" before a possessive "'s", one replacement spans
    // both nodes. For example, "company" with "'s" is replaced as a whole by the plural form.
    return replacements.stream()
      .map(s -> toPlural && removeApos && s.endsWith("s") ? NodeCorrector.replaceNodes(node, next, s) : NodeCorrector.replace(node, s))
      .toList();
  }

  /**
   * Inserts before the phrase start of the first preceding adjective or compound modifier other
   * than "many", e.g. before "legal" in "legal advice"; otherwise before the noun.
   */
  private static Node findPieceAnchor(Node noun) {
    return noun.findDependents("amod|compound").stream()
      .filter(n -> n.isBefore(noun) && !n.hasForm("many"))
      .map(Node::phraseStart)
      .findFirst().orElse(noun);
  }

  /**
   * Returns the surface replacements. An empty string deletes the article when pluralizing. Plural
   * nouns are singularized only when not also tagged NN/NNP, via the tree support inflection.
   */
  private static @Nullable List<String> inflectBareNominal(Node node, boolean toPlural) {
    if (inflectableOne.matches(node)) {
      return toPlural ? List.of("ones") : List.of("one");
    }

    if (node.hasPos("CD")) {
      return toPlural ? null : List.of();
    }

    if (node.hasLemma("an?")) {
      return toPlural && !isPluralAOk.matches(node) ? List.of("") : null;
    }

    if (node.hasLemma("this")) {
      return toPlural ? List.of("these") : null;
    }

    if (node.hasLemma("that")) {
      return toPlural && !isSubClauseThat.matches(node) ? List.of("those") : null;
    }

    if (node.hasLemma("these")) {
      return toPlural ? null : List.of("this");
    }

    if (node.hasLemma("those")) {
      return toPlural ? null : List.of("that");
    }

    if (node.hasForm("itself")) {
      return toPlural ? List.of("themselves") : null;
    }

    if (node.hasForm("themselves")) {
      return !toPlural ? List.of("itself") : null;
    }

    if (node.hasForm("person")) {
      return toPlural ? List.of("people") : null;
    }

    if (node.hasPos("NNP?S")) {
      return !toPlural && !node.hasPos("NNP?")
             ? node.tree().treeSupport().inflectNode(node, "NNP?S", node.hasPos("NNPS") ? "NNP" : "NN")
             : null;
    }

    if (node.hasPos("NN")) {
      return toPlural ? node.tree().treeSupport().inflectNode(node, "NN", "NNS") : null;
    }

    return null;
  }

  /**
   * "that" that is the determiner of a subject in a non-root clause that itself starts, after
   * punctuation, with this same "that"; it is then kept rather than turned into "those".
   */
  private static final NodePattern isSubClauseThat = NodePattern.N
    .form("that").markAs("That")
    .and(skipUp("det", skipUp("nsubj.*", clause.andNot(NodePattern.ROOT)
      .withPhraseStart(skipForward(NodePattern.PUNCT, NodePattern.N.alreadyMarkedAs("That"))))));

  private static final NodePattern copulaSubjectWithFixedNumber =
    NodePattern.or(possiblySkipDown("det", NodePattern.N.form("this|that")), capitalizedUnknown);

  /**
   * True when a copular nominal predicate fixes the number. A plural target is blocked for a
   * singular product name. A count noun predicate that mismatches the target is blocked when its
   * subject is this/that or a capitalized unknown, e.g. "This is problems" with a singular target.
   * Otherwise it is blocked when a proper noun is tagged with the opposite number.
   */
  private boolean suppressCopulaChange(Node predicate) {
    if (predicate.hasDependent("cop") && !predicate.hasDependent("case")) {
      if (to == Number.plural && sgNamed.matches(predicate)) return true;

      if ((to == Number.singular && predicate.hasPos("NNS") && !withAn.matches(predicate)) ||
          (to == Number.plural && predicate.hasPos("NN"))) {
        Node subj = findSubject(predicate);
        return copulaSubjectWithFixedNumber.matches(subj);
      }

      return predicate.hasPos(to == Number.singular ? "NNPS" : "NNP");
    }
    return false;
  }

  /**
   * Returns null when the verb is not of the opposite number. Otherwise the list holds the
   * present-tense form (unless past is forced) and, when suggested, a past form, so it is never
   * empty.
   */
  @Nullable List<NodeCorrector> changeVerbNumber(Node finite, boolean maySuggestPast) {
    List<NodeCorrector> result = new ArrayList<>();

    boolean forcePast = AgreementSet.forcePast.matches(predicate);
    boolean suggestPast = forcePast || maySuggestPast &&
                          (main.hasDependent("acl:relcl") && !main.hasDependent("nmod") && !finite.hasHeadRelation("cop") && finite.hasPos("VBP?")
                           || useTo.matches(finite) || finite.back().anyMatch(pastFiniteVerb::matches));

    if (to == Number.plural) {
      if (Number.verbNumber(finite) != Number.singular) {
        return null;
      }

      if (!forcePast) {
        result.add(decontract(finite, verbToPlural(finite)));
      }
      if (suggestPast) {
        result.add(toPast(finite, "were"));
      }
    } else {
      if (Number.verbNumber(finite) != Number.plural) {
        return null;
      }

      // "were" only becomes "was"; it is already past, so no other alternative is given.
      if (finite.hasForm("were")) {
        return List.of(decontract(finite, NodeCorrector.replace(finite, "was")));
      }

      if (!forcePast) {
        result.add(decontract(finite, NodeCorrector.inflect(finite, "VB.*", "VBZ")));
      }
      if (suggestPast) {
        result.add(toPast(finite, "was"));
      }
    }

    return result;
  }

  private static NodeCorrector toPast(Node verb, String beForm) {
    // "be" takes the given was/were form; other verbs are inflected to VBD.
    NodeCorrector past = verb.hasLemma("be")
                         ? NodeCorrector.replace(verb, beForm)
                         : NodeCorrector.inflect(verb, "VB.*", "VBD");
    return decontract(verb, past);
  }

  private static NodeCorrector verbToPlural(Node verb) {
    // "was" becomes "were", other forms of "be" become "are", "have" forms become "have", and
    // other verbs take the VBP form.
    return verb.hasForm("was") ? NodeCorrector.replace(verb, "were") :
           verb.hasLemma("be") ? NodeCorrector.replace(verb, "are") :
           verb.hasLemma("have") ? NodeCorrector.replace(verb, "have") : 
           NodeCorrector.inflect(verb, "VB.*", "VBP");
  }

  private static NodeCorrector decontract(Node verb, NodeCorrector corrector) {
    // A contracted verb gets a space inserted first, so its full replacement does not fuse with
    // the previous word.
    return startsWithApostrophe.matches(verb) ? NodeCorrector.insertBefore(verb, " ").join(corrector) : corrector;
  }

}
