/*
 * Decides, for one noun-phrase head, whether its attached adjectives, relative-clause words and
 * subject predicates agree in inflection with it, and whether its case fits the preposition or
 * argument structure governing it. create turns away heads and contexts that look like ambiguous
 * parses, then gathers the candidate adjectives, relative words and predicates, including
 * conjoined predicates. The constructor records each node's possible InflectedForm set in
 * node2Features, drops nodes with no forms, and then derives the allowed cases. check runs the
 * agreement check first and falls back to the government check. Both intersect form sets through
 * InflectedForm.unify and, on a mismatch, enumerate candidate inflections, turn each into
 * correctors with imposeFeatures and attach them to the incoming NodeMatch; a null result means
 * nothing is reported.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.common.Argument;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FeatureRestriction;
import ai.grazie.rules.common.MessageUtil;
import ai.grazie.rules.common.Valence;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.ReportingKind;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;

/**
 * Represents a main word of a noun phrase, its adjectives, relative clauses and predicates (verbs, copulas) for agreement check.
 * Adverbial clauses or tricky coordinations are not covered here
 */
class AgreementSet {
  /** Noun phrase positions where agreement checks are meaningful. */
  static final NodePattern checksMakeSense = NodePattern.or(
    CommonPatterns.possiblyConj(NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl(:agent)?|nmod|compound|root|vocative")),
    N.withDependent("amod|det").andNot(CommonPatterns.possiblyConj(N.withHeadRelation("advmod|det|amod"))),
    CommonPatterns.possiblyConj(N.withDependent("case")),
    N.pos("NN.*|ADJ.*").and(CommonPatterns.possiblyConj(N.withDependent("nsubj(:pass)?")))
  );

  /**
   * When the subject's predicate matches any of these shapes, create returns null, so the
   * adjectives and relatives of that head are not checked either.
   */
  private static final NodePattern isCopulaPredicate = NodePattern.or(
    N.lemma("мочь|должен").withDependent("obl|xcomp", N.withDependent("cop")),
    N.pos("NN:.*"),
    N.lemma("тот"),
    N.withDependent("expl").withDependent("nsubj.*"),
    N.pos("ADJ:(MPR|Posit).*|Ord.*").noDependents("cop").withDependent("nsubj", N.form("э?то")),
    N.withDependent("cop", N.form("есть")).withDependent("nsubj.*", N.pos("PNN.*"))
  );

  /**
   * An adverb with a subject or clausal subject after it and no copula or auxiliary; create then
   * drops only the predicate and still checks adjectives and relatives.
   */
  private static final NodePattern advMisparsedAsCopula =
    N.pos("ADV").withDependent("nsubj.*|csubj.*", N.afterHead()).noDependents("cop|aux.*");

  /**
   * A subject matching this does not contribute its head as a predicate, because the head carries
   * a mark or copula of its own, or has a verbal auxiliary, or is a bare introductory first-person
   * verb.
   */
  private static final NodePattern nonSubject = NodePattern.or(
    N.withDependent("mark|cop"),
    N.withHead("nsubj.*", NodePattern.or(
      RussianTreePatterns.finiteVerb.andNot(RussianTreePatterns.infinitive).withDependent("aux.*", N.pos("VB.*")),
      IntroductoryConstructions.firstPersonSgVerbIntro.noDependents("xcomp|ccomp|obj|obl")
    ))
  );

  /**
   * If any collected adjective has a participle as its previous sibling, create gives up on the
   * whole set, because the adjective may be that participle's argument rather than a modifier of
   * the head.
   */
  private static final NodePattern possibleParticipleArgument =
    N.withPrevSiblingIncludingOtherSide(N.pos("PT.*"));

  /**
   * Matches a Case.T form that depends on a copula-like node, marked "CopLike". In create such a
   * predicate is passed as null, so only its finite part is checked. In calcPossibleCases the
   * marked node becomes the source of a restriction that allows only Case.T.
   */
  private static final NodePattern instrPredicate = Case.T.posPattern.andOr(
    N.pos("(ADJ|PT).*").and(CommonPatterns.possiblyConj(N.withDependent("cop|aux:pass", N.markAs("CopLike")))),
    N.withHead("xcomp", N.markAs("CopLike")).andNot(RussianTreePatterns.clause)
  );

  /**
   * Lets «плохо»/«хорошо» disagree only when their subject is a personal pronoun and there is no
   * copula.
   */
  private static final NodePattern goodBadAllowedToDisagree =
    N.withDependent("nsubj", N.pos("PNN.*:P[123]")).noDependents("cop");

  /**
   * In ComplexPredicate.from a match removes the lexical predicate from the pair, so only the
   * finite verb is checked against the subject. The finite verb is also removed when it matches
   * impersonalCopula.
   */
  private static final NodePattern predicateAllowedToDisagree = NodePattern.or(
    N.withDependent("case|mark", N.pos("PREP")),
    N.form("э?то"),
    N.pos("ADV|ADJ:Short:Neut|ADJ:Comp")
          .noForm("согласно|жалко")
          .andOr(N.noForm("плохо|хорошо"), goodBadAllowedToDisagree)
          .andNot(N.pos("PT_Short:.*")),
    N.withDependent("cop", N.form("это|есть")),
    NodePattern.not(N.pos("ADJ:Short.*")).withDependent("cop", N.form("будет")),
    N.pos("ADJ:Short.*").pos("ADV").withDependent("obl", RussianTreePatterns.whPhrase),
    N.pos("Num.*"), N.withDependent("nummod.*"),
    N.form("святое|важное|главное|необходимое|нужное").trace("predicative neuter adjectives: сон — святое"),
    N.pos("ADJ:.*:Neut.*").withDependent("det", N.form("самое")).trace("сон — самое приятное")
  );

  /**
   * A match in ComplexPredicate.from discards the whole predicate pair, both the head and the
   * finite part.
   */
  private static final NodePattern complexPredicateAllowedToDisagree =
    N.noPos("PNN.*").andOr(N.form("раз"), N.noPos("ADV"))
                  .withDependent("cop", N.lemma("быть")).withDependent("nsubj.*", N.form("э?то"));

  /**
   * Used only inside nonMain: a word directly after an nmod noun is not treated as a phrase head.
   */
  private static final NodePattern compoundAmbiguity =
    N.directlyAfter(N.pos("NN.*").withHeadRelation("nmod"));

  /**
   * A bare «всё»/«все» with no dependents; takeAdjective and nonMain each combine it with position
   * checks.
   */
  private static final NodePattern loneAll = N.form("вс[её]").noDependents();
  /**
   * A transitive participle placed before its head and attached as amod to a Case.V noun. It is
   * excluded as an adjective, and its head skips the government check.
   */
  private static final NodePattern misparsedParticipleObject =
    N.beforeHead().pos("PT:.*:TRANS.*").withHead("amod", Case.V.posPattern);
  /**
   * Rejected both as an adjective, in takeAdjective, and as a head, in nonMain.
   */
  private static final NodePattern misparsedElaborativeAppos = N
    .pos("PNN.*|ADJ:MPR.*").afterHead()
    .withHead("det|conj", N.withDependent("nsubj.*|csubj.*", RussianTreePatterns.whWord))
    .trace("что в X, то же самое или нет");

  /**
   * The form «тех». Written directly before a dot it is not taken as an adjective; as the only
   * adjective it triggers the «тех.» replacement in specializedFixes.
   */
  private static final NodePattern tech = N.form("тех");
  /**
   * Decides which dependents count as adjectives. create applies it twice: first to the head's
   * det/amod/acl dependents, then again after adding their own det/amod/conj dependents. A nested
   * dependent is kept only if its parent passed and it passes itself. Each andNot clause rejects a
   * tree shape in which the dependent may not really modify the head.
   */
  private static final NodePattern takeAdjective = N.pos("ADJ:(Short|Posit|MPR).*|PT.*")
    .noDependents("acl:relcl|mark|cop|nsubj.*|case|aux:pass").noDependents("obl", N.inFormSequence(2, "в", "том", "числе"))
    .andNot(misparsedParticipleObject)
    .andNot(N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_NODE).withDependent("conj"))
    .andNot(N.form("ко[йе]").withDependent("fixed"))
    .andNot(N.afterHead().directlyAfter(RussianTreePatterns.openingQuotations))
    .andNot(N.markAs("Det").withHead("det", N.withDependent("case", N.beforeHead().after("Det"))))
    .andNot(N.withHead("det", N.pos("ADJ:Short.*")))
    .andNot(N.withHead("det", N.pos("ADJ:Posit.*").withHeadRelation("acl.*")))
    .andNot(misparsedElaborativeAppos)
    .andNot(tech.noSpaceAfter().beforeHead().directlyBefore(CommonPatterns.dot))
    .andNot(N.lemma("сам").andOr(
      N.directlyBefore(N.lemma("быть")),
      N.inFormSequence(0, ".*", "по", "себе").withHead("amod", N.withDependent("nsubj")),
      N.directlyAfter(N.pos("NN.*")).directlyBefore(N.pos("NN.*"))
    ))
    .andNot(N.pos("ADV").withHead("amod", N.pos("ADJ.*")))
    .andNot(N.directlyBefore(CommonPatterns.latinOrNumber))
    .andNot(loneAll.andOr(N.afterHead(), N.markAs("All").withHead(N.withDependent("det", N.after("All")))))
    .andNot(NodePattern.custom(AgreementSet::isAmbiguousAdjLike))
    .andNot(N.form("кое").directlyBefore(CommonPatterns.noSpaceHyphen))
    .andNot(N.pos(".*PL:Nom").markAs("Acl").withHead("acl", N.withHead(
      "obl", N.withDependent("nsubj", N.pos(".*PL:Nom").before("Acl"))))
              .trace("misattached subj acl"));

  /**
   * A prepositional nmod/obl under a positive adjective. Together with the first adjective, this
   * lets seemsAmodNmodAmbiguity tell that the adjective may be the real head.
   */
  private static final NodePattern possibleAmodNmodAmbiguity =
    N.withDependent("case").withHead("nmod|obl", N.pos("ADJ:Posit.*"));

  private final Node main;
  private final List<Node> adjectives = new ArrayList<>();
  private final Set<Node> relatives = new LinkedHashSet<>();
  private final List<ComplexPredicate> predicates = new ArrayList<>();
  /**
   * Ordered map from every node of the set, with main first, to its candidate forms. Apart from
   * main, only nodes with at least one form become keys. The key set is what gets reported as
   * touched, scanned for quotes and inflected, and the insertion order fixes the order in which
   * correctors are built.
   */
  private final Map<Node, LinkedHashSet<InflectedForm>> node2Features = new LinkedHashMap<>();
  /**
   * Computed last in the constructor, because calcPossibleCases reads node2Features and relatives.
   */
  private final FeatureRestriction<Case> possibleCases;

  /**
   * Every node goes through initForms, so a word whose tags give no InflectedForm silently leaves
   * the set. create has already made sure that onMain is non-empty.
   */
  private AgreementSet(Node main, List<Node> adjectives, List<Node> relatives, List<ComplexPredicate> predicates, List<InflectedForm> onMain) {
    this.main = main;
    node2Features.put(main, new LinkedHashSet<>(onMain));
    for (Node adj : adjectives) {
      adj = initForms(adj);
      if (adj != null) {
        this.adjectives.add(adj);
      }
    }
    for (Node rel : relatives) {
      rel = initForms(rel);
      if (rel != null) {
        this.relatives.add(rel);
      }
    }
    //noinspection DataFlowIssue
    for (ComplexPredicate predicate : predicates) {
      // A predicate end that is null, or whose tags give no forms, becomes null. The pair is kept
      // while at least one end remains, which keeps the record's invariant.
      Node finite = predicate.finite == null ? null : initForms(predicate.finite);
      Node head = predicate.head == null ? null : initForms(predicate.head);
      if (finite == null && head == null) {
        continue;
      }
      this.predicates.add(new ComplexPredicate(head, finite));
    }
    // Must stay after all the loops, since the result depends on the registered relatives and
    // forms.
    this.possibleCases = calcPossibleCases(main);
  }

  @Nullable
  private Node initForms(Node node) {
    List<InflectedForm> forms = InflectedForm.fromPosTags(node);
    if (forms.isEmpty()) {
      return null;
    }
    this.node2Features.put(node, new LinkedHashSet<>(forms));
    return node;
  }

  /**
   * Create a checker for the phrase governed by the given head (main word).  
   */
  @Nullable
  static AgreementSet create(Node main) {
    // Heads matching nonMain are never checked at all, neither for agreement nor for government.
    if (nonMain.matches(main)) {
      return null;
    }
    
    // Forms are taken from the head as an NP head. With none of them there is nothing to unify, so
    // no set is built.
    List<InflectedForm> onMain = InflectedForm.fromNPHead(main);
    if (onMain.isEmpty()) {
      return null;
    }

    // Only a subject contributes a predicate, namely its syntactic head. Objects and obliques are
    // checked through adjectives, relatives and government only.
    Node predicate = main.hasHeadRelation("nsubj.*") && !nonSubject.matches(main) ? main.head() : null;
    if (advMisparsedAsCopula.matches(predicate)) {
      predicate = null;
    }

    List<Node> allPredicates = new ArrayList<>();
    // Each early return below abandons the whole set, adjectives included, because the
    // subject–predicate link is judged too uncertain to report anything around this head.
    if (predicate != null) {
      if (predicate.hasHeadRelation("conj")) {
        return null;
      }
      if (predicate.hasHeadRelation("acl:relcl") && findRelWh(predicate) != null) {
        return null;
      }
      if (predicate.hasPos("ADJ:Short:.*") && predicate.hasDependent("aux:pass")) {
        // short passive participles are too hard to parse
        return null;
      }
      if (!predicate.hasPos("VB:.*") && main.hasForm("вы")){
        // too many ambiguities
        return null;
      }

      if (hasSubjectArgumentAmbiguity(main, predicate)) {
        return null;
      }
      if (main.hasLemma("что") && predicate.hasHeadRelation("acl:relcl")) {
        // как это он, что мол-именитый учёный, встал рано, оседлал лошадь
        return null;
      }
      if (isCopulaPredicate.matches(predicate)) {
        return null;
      }
      if (RussianTreePatterns.openingQuotations.matches(predicate.prevNode())) {
        return null;
      }

      // The first predicate is always kept. Its part of speech decides which conjoined predicates
      // may join it: verbs only with verbs, short adjectives or participles only with the same
      // family.
      allPredicates.add(predicate);
      boolean vb = predicate.hasPos("VB.*");
      boolean adj = predicate.hasPos("ADJ:Short.*|PT_Short.*");
      // The loop stops at the first conjunct that fails a test, so later conjuncts are never
      // added. For example, in «стоял и думал» both words are verbs with no own subject, so
      // «думал» joins the list.
      if (!predicate.hasHeadRelation("conj|ccomp|acl")) { // ccomp - dubious cases only like «стоял и думал»
        for (Node conj : predicate.findDependents("conj")) {
          if (unrelatedClauseConj.matches(conj)) break;
          if (conj.hasPos("PT_Short:Past:.*") && !predicate.hasPos("PT_Short:Past:.*")) break;
          if (conj.hasPos("VB:.*:PL") && !predicate.hasPos("VB:.*:PL")) break;
          boolean matchingPos = (vb && conj.hasPos("VB.*")) || (adj && conj.hasPos("ADJ:Short.*|PT_Short.*"));
          if (!matchingPos) break;
          allPredicates.add(conj);
        }
      }
    }

    // A head with a copula and a «полный» amod is skipped entirely.
    if (isFullOfX.matches(main)) return null;

    List<ComplexPredicate> predicates = new ArrayList<>();
    for (Node each : allPredicates) {
      // For an instrumental predicate only the finite candidate is kept, because the Case.T word
      // itself does not inflect for the subject. from may return null for impersonal or exempt
      // pairs, and those are skipped.
      ComplexPredicate complex = ComplexPredicate.from(instrPredicate.matches(each) ? null : each, findFiniteCandidate(each), main);
      if (complex == null) continue;
      predicates.add(complex);
    }

    // The same filter runs before and after expanding each adjective's own det/amod/conj
    // dependents, so a dependent is taken only if its parent and it both pass.
    List<Node> adjectives = StreamEx.of(main.findDependents("det|amod|acl"))
                                    .filter(takeAdjective::matches)
                                    .flatMap(n -> StreamEx.of(n).append(n.findDependents("det|amod|conj")))
                                    .filter(takeAdjective::matches).toList();
    
    if (adjectives.stream().anyMatch(n -> possibleParticipleArgument.matches(n))) {
      // До скакани, возомнив себя тигром
      return null;
    }

    // Relative clauses whose attachment looks ambiguous are dropped. Each remaining one
    // contributes its relative word and, where that word is the subject, its predicate nodes.
    List<Node> relatives = StreamEx.of(main.findDependents("acl:relcl"))
                                   .filter(relcl -> !isAmbiguousAdjLike(relcl)).toFlatList(AgreementSet::scanRelativeClause);
    
    return new AgreementSet(main, adjectives, relatives, predicates, onMain);
  }

  private static List<Node> scanRelativeClause(Node relcl) {
    // Clauses with no «который»/«что»-type relative word contribute nothing.
    Node mainWh = findRelWh(relcl);
    if (mainWh == null) return List.of();

    List<Node> toCheck = new ArrayList<>();
    toCheck.add(mainWh);
    
    List<ComplexPredicate> predicates = new ArrayList<>();
    Node mainSubj = relcl.findSingleDependent("nsubj.*");
    // For «книга, которая лежала» the relative word is the clause's subject, so the pair built
    // from «лежала» is checked too.
    if (mainSubj == mainWh) {
      predicates.add(ComplexPredicate.from(relcl, mainWh));
    }
    // Conjoined clauses add their own relative word if they have one. A conjunct with neither its
    // own relative word nor its own subject (both null) inherits the subject role only when the
    // main clause's relative word was its subject.
    for (Node conj : relcl.findDependents("conj")) {
      Node wh = findRelWh(conj);
      if (wh != null) toCheck.add(wh);
      Node subj = conj.findSingleDependent("nsubj.*");
      if (subj == wh && (subj != null || mainWh == mainSubj)) {
        predicates.add(ComplexPredicate.from(conj, subj != null ? subj : mainSubj));
      }
    }

    // Pairs that from rejected are removed, predicate nodes come before the relative words, and
    // duplicates are dropped.
    return StreamEx.of(predicates)
                   .nonNull()
                   .flatCollection(ComplexPredicate::nodes)
                   .append(toCheck)
                   .distinct()
                   .toList();
  }

  static Node findRelWh(Node relcl) {
    // Only relative words of the «котор-» family or «что» count; other wh-words give null.
    Node wh = RussianTreePatterns.findWh(relcl);
    return wh != null && wh.hasForm("котор.*|что") ? wh : null;
  }

  @NotNull
  private static Node findFiniteCandidate(Node predicate) {
    // Picks the first copula or auxiliary that is not the particle «бы»/«б», because that word
    // carries the person and number. Without one the predicate itself is used, so the result is
    // never null.
    Optional<Node> copAux = StreamEx.of(predicate.findDependents("cop|aux.*")).findFirst(n -> !n.hasForm("бы?"));
    return copAux.orElse(predicate);
  }

  private static boolean isAmbiguousAdjLike(Node node) {
    // Returns true when the word may attach elsewhere than its parsed head. It is used both as an
    // exclusion in takeAdjective and as a filter on relative clauses.
    Node head = node.head();
    if (head != null) {
      // The following tests apply only to a word placed after its head, where a preceding nmod or
      // a conjunct could be the real head.
      if (head.isBefore(node)) {
        if (CommonPatterns.possiblyConj(N.withHeadRelation("nmod")).matches(head)) {
          return true;
        }
        if (misparsedAppos.matches(head)) {
          return true;
        }
        if (relclAttachmentAmbiguity.matches(head)) {
          return true;
        }
        if (N.withPrevSibling(N.afterHead().withHeadRelation("nmod")).matches(node)) {
          // «процедуре составления чернового варианта недвижимого имущества»
          return true;
        }
        if (head.hasHeadRelation("root") && head.hasDependent("case") && head.hasDependent("nsubj")) {
          // Город в Коста-Рике под названием Игуала
          return true;
        }
      }
      // A closing quotation mark between a preposed word and its head suggests that the head is
      // inside a quoted name.
      if (head.isAfter(node) && node.nextUntil(head).anyMatch(RussianTreePatterns.closingQuotations::matches)) {
        // «У нас есть еще и так называемый „мокароль“ — часть носки, которая должна прилегать к руке и продолжать ее».
        return true;
      }
    }
    // For participles and acl words, punctuation siblings are skipped going back. If the nearest
    // real previous sibling is an nmod, the participle may modify that nmod instead.
    if (node.hasPos("PT.*") || node.hasHeadRelation("acl.*")) {
      Node prev = node.prevSibling();
      while (prev != null && prev.hasHeadRelation("punct")) {
        prev = prev.prevSibling();
      }
      return prev != null && prev.hasHeadRelation("nmod");
    }
    return false;
  }

  /**
   * Heads matching this skip checkGovernment entirely: adverbs, comparatives and verbs, possessive
   * pronouns, quoted words and fixed prepositional idioms.
   */
  private static final NodePattern noGovernmentCheck = NodePattern.or(
    N.pos("ADV|ADJ:Comp|VB.*"),
    N.form("их|его|е[её]"),
    N.withDependent("amod", misparsedParticipleObject),
    N.directlyAfter(RussianTreePatterns.openingQuotations),
    N.inFormSequence(1, "без|с", "глазу"),
    N.inFormSequence(1, "на", "дню|поводу"),
    N.inFormSequence(1, "от", "роду"),
    N.inFormSequence(1, "по", "окончании")
  );

  /**
   * Checking that case of the main noun agrees with the preposition governing the whole noun phrase.
   */
  @Nullable
  private NodeMatch checkGovernment(NodeMatch match) {
    // Each early null means no government report for this head.
    if (noGovernmentCheck.matches(main)) return null;
    if (seems_adjMain_vs_mainGen_ambiguity()) return null;

    Node prep = findPreposition(main);
    // This branch requires all of the following: the cases are restricted, none of the head's
    // forms fits them, the head is not a non-final conjunct (or is a last conjunct joined only by
    // «и»), and the first adjective does not point to an amod/nmod swap. Only then is the case
    // corrected.
    if (possibleCases.isRestricted() && filterCase(node2Features.get(main)).isEmpty() && noConjAmbiguities.matches(main)
        && !seemsAmodNmodAmbiguity()) {
      return fixCase(match, prep);
    }
    // A bare prepositional-only phrase with no preposition anywhere near. A subject or root gets
    // Case.Nom suggestions and an nmod gets Case.R suggestions, while other relations get only
    // preposition insertions.
    if (prep == null && !hasPrepAround.matches(main) && hasOnlyPCase() && !main.hasHeadRelation("amod|det|nummod.*|appos|parataxis|flat.*")) {
      // при яркие зеленя
      // при послушные шашни
      // при многие мелочи
      if (main.hasHeadRelation("nsubj.*|root")) {
        match = suggestCases(match, List.of(Case.Nom));
      } else if (main.hasHeadRelation("nmod")) {
        match = suggestCases(match, List.of(Case.R));
      }
      return addPreposition(match);
    }
    return null;
  }

  private boolean hasOnlyPCase() {
    // Looks at the forms of the head and its adjectives only, and also accepts Case.P2.
    return toMatchCase().allMatch(f -> f.caze == Case.P || f.caze == Case.P2);
  }

  private boolean seemsAmodNmodAmbiguity() {
    // takeWhile followed by findAny is non-empty exactly when the first adjective has a
    // case-compatible form, so only that first adjective matters here.
    return adjectives.stream().takeWhile(a -> !filterCase(node2Features.get(a)).isEmpty()).findAny().isPresent() &&
      possibleAmodNmodAmbiguity.matches(main);
  }

  /**          👇                  👇             👇                              👇
   * «Оттуда он переулками пробрался на Сандуновскую и снова зашагал к Неглинной».
   * «Стоит отметить те достижения, которые были сделаны с принятия новой Конституции».
   */
  private boolean seems_adjMain_vs_mainGen_ambiguity() {
    // Applies only when the previous token depends directly on the head and the head can be
    // Case.R. The previous token is re-tagged without context. With a preposition the allowed
    // cases are joined into the pattern, for example "V|P" gives "NN:[^F].*:(V|P)($|:.*)"; without
    // one only "R" is used. A match means the head may really be a genitive dependent of that
    // word.
    Node prev = main.prevNode();
    if (prev != null && prev.head() == main && Case.R.posPattern.matches(main)) {
      String caseRegexp = findPreposition(main) != null ? StreamEx.of(possibleCases.allowed()).joining("|") : "R"; 
      return prev.tagIndependently().hasPos("NN:[^F].*:("+ caseRegexp + ")($|:.*)");
    }
    return false;
  }

  private NodeMatch addPreposition(NodeMatch match) {
    // The preposition goes before a det dependent when the head has a single one, otherwise before
    // the head itself.
    Node anchor = Objects.requireNonNullElse(main.findSingleDependent("det"), main);
    Node phraseStart = anchor.phraseStart();
    // избегая об эту тему
    // специально на ночь ворот запирают
    if (phraseStart.hasForm("не")) {
      match = match.withCorrector(NodeCorrector.replace(phraseStart, "на")).withReportedNode(phraseStart);
    }
    // If one of the four candidate prepositions is already right before the anchor, nothing is
    // reported, and this also drops the «не» replacement added above.
    if (anchor.prevNode() != null && anchor.prevNode().hasForm("в|на|о|при")) {
      return null;
    }
    // Adds one alternative corrector per preposition, in the fixed order в, на, о, при.
    for (String s : new String[]{"в", "на", "о", "при"}) {
      match = match.withCorrector(NodeCorrector.insertBefore(anchor, s + " "));
    }
    return match.withTouchedNodes(node2Features.keySet())
                .withMessage("Предложный падеж требует предлога")
                .withReportedNode(main);
  }

  private NodeMatch fixCase(NodeMatch match, @Nullable Node prep) {
    // «за» governing a «что за» phrase is left alone.
    if (prep != null && prep.hasForm("за") && chtoZa.matches(main)) {
      return null;
    }

    if (N.inFormSequence(0, "из", "за").matches(prep)) {
      return null;
    }

    // A preposition directly before the head may really be a prefix written apart, for example «в»
    // before «низу» giving «внизу». The merge is offered when the tagger reads the joined string
    // as a non-F noun or an adverb, except for the three listed strings.
    if (prep != null && main.prevNode() == prep) {
      String joined = prep.form() + main.form();
      if (main.tree().treeSupport().tagToken(joined).hasPos("NN:[^F].*|ADV") &&
          !joined.equalsIgnoreCase("увам") && !joined.equalsIgnoreCase("снам") && !joined.equalsIgnoreCase("сточки")) {
        match = match.withCorrector(NodeCorrector.replaceNodes(prep, main, joined));
      }
    }
    // Case.Nom is never offered as a government correction.
    match = suggestCases(match, StreamEx.of(possibleCases.allowed()).filter(c -> c != Case.Nom).toList());
    // The message lists the allowed cases by their presentableGen names, sorted by the enum order
    // and with duplicates removed.
    List<String> caseNames = StreamEx.of(possibleCases.allowed()).sorted().map(c -> c.presentableGen).distinct().toList();
    if (prep != null) {
      // For «из-за» the highlighted range runs from «из» to the end of the token two places later,
      // so the hyphen and «за» are included.
      TextRange prepRange = Case.izZa.matches(prep) 
                            ? new TextRange(prep.startOffset(), prep.neighbor(2).endOffset()) 
                            : prep.textRange();
      match = match.withReportedRange(prepRange, prep.tree(), ReportingKind.Hover);
    }
    return match.withTouchedNodes(node2Features.keySet())
                .withMessage("Слово " + possibleCases.reason() + " требует " +
                             MessageUtil.coordinate(caseNames, " или ", " или ") +
                             " падежа");
  }

  private NodeMatch suggestCases(NodeMatch match, List<Case> possibleCases) {
    // Each candidate form adds one corrector combining the changes to every set node that does not
    // already fit the form.
    List<InflectedForm> toTry = possibleInflections(possibleCases);
    for (InflectedForm form : toTry) {
      Map<Node, NodeCorrector> correctors = imposeFeatures(form);
      match = match.withCorrector(NodeCorrector.joinAll(correctors.values())).withReportedNodes(correctors.keySet());
    }
    // A one-letter head is highlighted together with one more character, so the report is not a
    // single-letter range.
    if (main.form().length() == 1) {
      return CommonPatterns.highlightPlusOneChar.match(main, match);
    }
    return match;
  }

  @Nullable
  NodeMatch check(NodeMatch match) {
    // Agreement takes priority; government is checked only when the agreement check reports
    // nothing.
    NodeMatch result = checkAgreement(match);
    return result != null ? result : checkGovernment(match);
  }

  @Nullable
  private NodeMatch checkAgreement(NodeMatch match) {
    // A bare head with no dependents or predicates can only be checked for government.
    if (adjectives.isEmpty() && predicates.isEmpty() && relatives.isEmpty()) {
      return null;
    }

    if (hasUnpairedQuotesBetweenSetNodes()) {
      // " — Я буду первый, кто сядет в эту "другую" машину
      return null;
    }
    // augmentMainFeatures adds the extra gender variants to main's stored set itself, so later
    // reads of node2Features for main also see them. Forms outside the allowed cases are dropped
    // before unifying.
    Set<InflectedForm> mainForms = filterCase(augmentMainFeatures(main, node2Features.get(main)));
    if (mainForms.isEmpty() && seemsAmodNmodAmbiguity()) {
      // «в услугах здравоохранения и образования», 🚧 «праздник курсантов и офицеров»
      return null;
    }
    if (seems_adjMain_vs_mainGen_ambiguity()) {
      return null;
    }
    boolean adjMismatch = !checkAdjectiveAgreement(mainForms);
    boolean relMismatch = !checkRelativeAgreement(mainForms);
    // Possible misparsed siblings are looked for only when an adjective disagrees.
    List<Node> possiblyMisparsedSiblings = adjMismatch ? possiblyMisparsedSiblings() : List.of();

    boolean svMismatch = false;
    // svMismatch stays true once any pair fails. Only while handling the first pair, and only if
    // some form of the head lies outside the allowed cases, can a disagreeing adjective that
    // agrees with the predicate as a subject silence the whole report.
    for (ComplexPredicate pair : predicates) {
      svMismatch = svMismatch || !checkSubjectVerbAgreement(mainForms, pair);
      if (pair == predicates.getFirst() && svMismatch && node2Features.get(main).stream().anyMatch(f -> !f.matchesCase(possibleCases.allowed()))) {
        // «Новые демократы переехали в Ричмонд, штат Виргиния, сформировав правящее меньшинство»
        for (Node sibling : possiblyMisparsedSiblings) {
          if (checkSubjectVerbAgreement(augmentMainFeatures(sibling, node2Features.get(sibling)), pair)) {
            return null;
          }
        }
      }
    }

    // The adjective mismatch is explained by a likely misparse rather than by a wrong inflection.
    if (!svMismatch && !possiblyMisparsedSiblings.isEmpty()) {
      return null;
    }

    if (!svMismatch && !adjMismatch && !relMismatch) {
      return null;
    }

    // With no predicates, and with no form of the head or its adjectives in an allowed case, the
    // problem is left to checkGovernment, which check calls after this null.
    if (predicates.isEmpty() && isGovernmentIssue()) {
      return null;
    }

    // Special replacements come first, so they appear before the generic inflection correctors.
    match = match.withCorrectors(specializedFixes());

    List<InflectedForm> availableFeatures = Lists.newArrayList(Iterables.concat(node2Features.values()));
    List<InflectedForm> possibleInflections = possibleInflections(possibleCases.allowed());
    // Candidates that unify with no form of any set node would require changing every word. They
    // are tried only when no candidate unifies with anything.
    List<InflectedForm> toTry = StreamEx.of(possibleInflections).filter(f1 -> availableFeatures.stream().anyMatch(f2 -> f1.unify(f2) != null)).toList();
    if (toTry.isEmpty()) {
      toTry = possibleInflections;
    }
    for (InflectedForm form : toTry) {
      Map<Node, NodeCorrector> correctors = imposeFeatures(form);
      match = match.withCorrector(NodeCorrector.joinAll(correctors.values())).withReportedNodes(correctors.keySet());
    }

    return match.withTouchedNodes(node2Features.keySet()).withMessage(AGREEMENT_MESSAGE);
  }

  private List<NodeCorrector> specializedFixes() {
    // Only one special replacement is ever returned: the preposition fix wins over the «тех.» fix.
    Node prep = findPreposition(main);
    String prepReplacement = prep == null ? null : fixPrep(prep);
    if (prepReplacement != null) {
      return List.of(NodeCorrector.replace(prep, prepReplacement));
    }
    
    // A lone «тех» with no relatives, whose head fits an allowed case, is read as an abbreviation
    // missing its dot.
    if (adjectives.size() == 1 && tech.matches(adjectives.getFirst()) &&
        relatives.isEmpty() && !filterCase(node2Features.get(main)).isEmpty()) {
      return List.of(NodeCorrector.replace(adjectives.getFirst(), "тех."));
    }
    return List.of();
  }

  @Nullable
  private static String fixPrep(Node prep) {
    // The sequence «во всего» gets «со» as its replacement.
    if (N.inFormSequence(0, "во", "всего").matches(prep)) {
      return "со";
    }
    return null;
  }

  private boolean hasUnpairedQuotesBetweenSetNodes() {
    // Walks the whole tree in order and counts quotation marks between consecutive set nodes,
    // starting at the first one. An odd count between two set nodes means one of them is quoted,
    // for example node, quote, node gives 1. Quotes after the last set node are never examined.
    boolean seenSetElement = false;
    int quoteCount = 0;
    for (Node node : main.tree().nodes()) {
      if (node2Features.containsKey(node)) {
        seenSetElement = true;
        if (quoteCount % 2 == 1) {
          return true;
        }
        quoteCount = 0;
      }
      else if (seenSetElement && RussianTreePatterns.anyQuotation.matches(node)) {
        quoteCount++;
      }
    }
    return false;
  }

  private boolean isGovernmentIssue() {
    // True when no form of the head or its adjectives lies in an allowed case.
    return toMatchCase().noneMatch(f -> f.matchesCase(possibleCases.allowed()));
  }

  private StreamEx<InflectedForm> toMatchCase() {
    // Only the head and its adjectives take part; relatives and predicates have their own case
    // logic.
    return StreamEx.of(main).append(adjectives).map(node2Features::get).flatCollection(Function.identity()).distinct();
  }

  private List<InflectedForm> possibleInflections(Collection<Case> possibleCases) {
    // Builds every combination of animacy × person × case × number, where each singular gets one
    // form per gender and the plural gets one form with null gender. For one animacy, P3 only,
    // cases {Nom, R}, both numbers and two genders, each case gives 2 singular + 1 plural, so 6
    // forms in all.
    boolean pronoun = main.hasPos("PNN.*");
    LinkedHashSet<InflectedForm> onMain = node2Features.get(main);
    ArrayList<InflectedForm> availableFeatures = Lists.newArrayList(Iterables.concat(node2Features.values()));
    
    List<InflectedForm.Animacy> animacies = possibleFeatures(onMain, f -> f.animacy);
    // Feature values missing from the forms mean the feature is unconstrained, so every value is
    // tried.
    if (animacies.isEmpty()) {
      Collections.addAll(animacies, InflectedForm.Animacy.values());
    }
    
    // A pronoun head takes gender from all set nodes, while a noun head takes it only from its own
    // forms.
    List<InflectedForm.Gender> genders = possibleFeatures(pronoun ? availableFeatures : onMain, f -> f.gender);
    if (genders.isEmpty()) {
      Collections.addAll(genders, InflectedForm.Gender.values());
    } 
    if (main.hasPos("PNN:.*:P[12]")) {
      genders.addAll(InflectedForm.P12Genders);
    }

    // Third person is always included; pronoun heads add any person found on set nodes.
    LinkedHashSet<InflectedForm.Person> persons = new LinkedHashSet<>(List.of(InflectedForm.Person.P3));
    if (pronoun) {
      persons.addAll(possibleFeatures(availableFeatures, f -> f.person));
    }
    List<InflectedForm.Number> numbers = possibleFeatures(availableFeatures, f -> f.number);
    // A head ending in «ий» also gets singular candidates even when no set node is singular.
    if (!numbers.contains(InflectedForm.Number.Sin) && main.lowForm().endsWith("ий")) {
      numbers.add(InflectedForm.Number.Sin);
    }

    List<InflectedForm> result = new ArrayList<>();
    for (InflectedForm.Animacy animacy : animacies) {
      for (InflectedForm.Person person : persons) {
        for (Case caze : possibleCases) {
          if (numbers.contains(InflectedForm.Number.Sin)) {
            for (InflectedForm.Gender gender : genders) {
              result.add(new InflectedForm(gender, InflectedForm.Number.Sin, person, caze, animacy));
            }
          }
          InflectedForm plural = new InflectedForm(null, InflectedForm.Number.PL, person, caze, animacy);
          // The plural is also offered when the head noun has a plural in this case that differs
          // from it by one character.
          if (numbers.contains(InflectedForm.Number.PL) || hasSimilarNounPlural(caze)) {
            result.add(plural);
          }
        }
      }
    }
    return result;
  }

  private boolean hasSimilarNounPlural(Case caze) {
    // Only noun heads qualify; the head is inflected to its plural in the given case and compared
    // with its current form.
    return main.hasPos("NN.*") && 
      main.tree().treeSupport().inflectNode(main, "NN.*", "NN:.*:PL:" + caze)
          .stream().anyMatch(s -> differByOneChar(s, main.form()));
  }

  private static boolean differByOneChar(String s1, String s2) {
    // True for one substituted character, for example «стол» and «стул», where the prefix «ст» (2)
    // plus the suffix «л» (1) equals 4 − 1. It is also true when s1 is s2 plus one trailing
    // character, for example «столы» and «стол».
    return s1.length() == s2.length() && Strings.commonPrefix(s1, s2).length() + Strings.commonSuffix(s1, s2).length() == s1.length() - 1
           || s1.substring(0, s1.length() - 1).equals(s2);
  }

  private static <T> List<T> possibleFeatures(Collection<InflectedForm> forms, Function<InflectedForm, T> extractor) {
    // Returns a mutable list because callers add fallback values to it.
    return StreamEx.of(forms).map(extractor).nonNull().distinct().toMutableList();
  }

  /**
   * Check that all adjectives agree with the given set of possible features for the main noun.
   * Expand the set if some adjectives don't care about the value of some of these features.
   */
  private boolean checkAdjectiveAgreement(Set<InflectedForm> mainForms) {
    // The running intersection starts from the head's forms. If it is already empty the loop
    // breaks at once and the method returns false. An adjective after the head that empties the
    // intersection counts as agreeing when it could be a genitive nmod or is an «а не» adjective.
    Set<InflectedForm> unified = mainForms;
    for (Node adj : adjectives) {
      if (unified.isEmpty()) break;
      
      LinkedHashSet<InflectedForm> allForms = node2Features.get(adj);
      Set<InflectedForm> forms = filterCase(allForms);
      // Adjectives in conjunctions or similar constructions may legitimately differ in number from
      // the head, so the other number is added to their forms before unifying.
      if (allowedSgAdjWithPluralMain.matches(adj)) {
        forms = InflectedForm.addNumber(forms, InflectedForm.Number.PL).toSet();
      } else if (allowedPluralAdjWithSgNoun.matches(adj)) {
        forms = InflectedForm.addNumber(forms, InflectedForm.Number.Sin).toSet();
      }
      
      unified = unifyFeatures(unified, forms);
      if (unified.isEmpty() && adj.isAfter(main) && (couldBeGenitiveNMod(adj, allForms) || aNeAdj.matches(adj))) {
        return true;
      }
    }
    return !unified.isEmpty();
  }

  private static final NodePattern allowedSgAdjWithPluralMain = NodePattern.or(
    N.withHeadRelation("conj"),
    N.withDependent("conj"),
    N.withHead("amod", N.withHead("conj", N.pos("ADJ.*"))),
    N.lemma("каждый").afterHead().withHeadRelation("det"),
    N.withHead("det", N.lemma("вы"))
  );

  private boolean couldBeGenitiveNMod(Node adj, LinkedHashSet<InflectedForm> allForms) {
    // && binds tighter than ||: the head must be a noun, or an adjective with this word as its
    // det. Unfiltered forms are used, so a Case.R reading counts even outside the allowed cases.
    return (main.hasPos("NN:.*") || main.hasPos("ADJ.*") && adj.hasHeadRelation("det")) &&
      allForms.stream().anyMatch(f -> f.caze == Case.R);
  }

  private boolean checkRelativeAgreement(Set<InflectedForm> mainForms) {
    // Case and person are removed from a relative word's forms, since its own clause decides its
    // case. Unlike adjectives, an empty result ends the loop, with relMainClauseConjAmbiguity
    // deciding whether it still counts as agreement. With no relatives the result is true.
    Set<InflectedForm> unified = mainForms;
    for (Node rel : relatives) {
      Set<InflectedForm> forms = StreamEx.of(node2Features.get(rel)).map(f -> f.removeCasePerson()).nonNull().toSet();
      if (rel.isAfter(main) && allowedSgRelative.matches(main)) {
        forms = InflectedForm.addNumber(forms, InflectedForm.Number.Sin).toSet();
      }
      unified = unifyFeatures(unified, forms);
      if (unified.isEmpty()) {
        return relMainClauseConjAmbiguity.matches(rel);
      }
    }
    return true;
  }

  private static final NodePattern allowedSgRelative = NodePattern.or(
    N.withHeadRelation("conj"),
    N.withHead("obj", N.withHead("conj", N.withDependent("obj")))
  );
  
  private boolean checkSubjectVerbAgreement(Set<InflectedForm> subjectForms, ComplexPredicate predicate) {
    Set<InflectedForm> unified = subjectForms;
    // A head that may be singular is also matched in the singular.
    if (InflectedForm.isPossiblySingular.matches(main)) {
      unified = InflectedForm.addNumber(unified, InflectedForm.Number.Sin).toSet();
    }
    // Missing ends of the pair, or nodes without registered forms, give null here and are skipped.
    LinkedHashSet<InflectedForm> onFinite = node2Features.get(predicate.finite);
    if (onFinite != null) {
      unified = unifyFeatures(unified, onFinite);
    }

    LinkedHashSet<InflectedForm> onPredicate = node2Features.get(predicate.head);
    // When head and finite are the same node its forms are not unified twice.
    if (predicate.finite != predicate.head && onPredicate != null) {
      unified = unifyFeatures(unified, onPredicate);
    }
    return !unified.isEmpty();
  }

  private static boolean isImpersonalClause(@Nullable Node subject, @NotNull Node finite) {
    // A neuter or third-person-singular predicate with no subject, or with a Case.R or Case.D
    // subject, is treated as impersonal, and no pair is built.
    return impersonalPredicate.matches(finite) && (subject == null || Case.R.isPresentOn(subject) || Case.D.isPresentOn(subject));
  }

  /**
   * Also one of the alternatives of unrelatedClauseConj, so an impersonal conjunct ends the
   * predicate list.
   */
  private static final NodePattern impersonalPredicate = N.pos(".*:Neut.*|VB:(Past|Real|Fut):.*:Sin:P3");

  private List<Node> possiblyMisparsedSiblings() {
    // Only adjectives of heads in argument-like relations are considered.
    if (adjectives.isEmpty()) return List.of();
    if (!main.hasHeadRelation("nsubj.*|i?obj|obl|nmod|root")) return List.of();
    
    LinkedHashSet<InflectedForm> onMain = node2Features.get(main);
    List<Node> adjectivesBefore = StreamEx.of(adjectives).filter(a -> a.isBefore(main)).toList();
    // Preposed adjectives are scanned from the nearest to the head outwards. The first one that
    // does not unify with the head ends the whole search, so postposed adjectives are not examined
    // after that.
    for (int i = adjectivesBefore.size() - 1; i >= 0; i--) {
      Node adj = adjectivesBefore.get(i);
      if (unifyFeatures(node2Features.get(adj), onMain).isEmpty()) {
        // When that adjective is the leftmost one and matches the copula/participle shape, it
        // alone is returned.
        if (i == 0 && mainClauseCopula_participle_ambiguity.matches(adj)) {
          return List.of(adj);
        }
        // Every preposed adjective from the start up to the disagreeing one is a candidate group.
        List<Node> nonMatching = adjectivesBefore.subList(0, i + 1);
        Node prep = findPreposition(main);
        boolean couldBeMisparsed = prep != null ? couldBeMisparsedPrepositionArguments(nonMatching, prep) : couldBeBareMisparsedArguments(nonMatching);
        return couldBeMisparsed ? nonMatching : List.of();
      }
    }

    // Postposed adjectives are considered only up to the first participle set off by punctuation.
    // From the first disagreeing one, the rest of the list forms the group.
    List<Node> adjectivesAfter = StreamEx.of(adjectives).filter(a -> a.isAfter(main)).takeWhile(a -> !separatedParticiplePhrase.matches(a)).toList();
    for (int i = 0; i < adjectivesAfter.size(); i++) {
      Node adj = adjectivesAfter.get(i);
      if (unifyFeatures(node2Features.get(adj), onMain).isEmpty()) {
        List<Node> nonMatching = adjectivesAfter.subList(i, adjectivesAfter.size());
        return couldBeBareMisparsedArguments(nonMatching) ? nonMatching : List.of();
      }
    }
    
    return List.of();
  }

  private boolean couldBeMisparsedPrepositionArguments(List<Node> nonMatching, Node prep) {
    // A root head has no governor, so only Case.Nom counts as an argument case.
    Set<Case> argumentCases = main.head() == null ? EnumSet.of(Case.Nom) : getArgumentCases(prep);

    Predicate<Node> hasRequiredCase = a -> node2Features.get(a).stream()
      .anyMatch(f -> f.caze != null && f.caze.isCoveredBy(possibleCases.allowed()));
    Predicate<Node> canBeArgument = a -> node2Features.get(a).stream()
      .anyMatch(f -> f.caze != null && f.caze.isCoveredBy(argumentCases));

    // The leading words that fit the preposition's cases could be its real object. The rest of the
    // phrase must then be able to fill an argument slot of the head's governor.
    List<Node> ppCandidates = StreamEx.of(nonMatching).takeWhile(hasRequiredCase).toList();
    return !ppCandidates.isEmpty() && 
           StreamEx.of(adjectives).filter(a -> a.isBefore(main)).append(main).append(adjectives).distinct().skip(ppCandidates.size())
      .allMatch(canBeArgument);
  }

  private boolean couldBeBareMisparsedArguments(List<Node> nonMatching) {
    Node prev = nonMatching.getFirst().prevSibling();
    // A preceding iobj sibling suggests a list of separate arguments.
    if (prev != null && prev.hasHeadRelation("iobj")) {
      // кого ударить, кого за руку схватить
      return true;
    }
    
    if (main.head() == null) return false; // стулья детские 
    
    Set<Case> argumentCases = getArgumentCases(null);
    Set<Case> mainCases = StreamEx.of(filterCase(node2Features.get(main))).map(f -> f.caze).nonNull().toSet();
    // A word fails when every one of its cases is either one of the head's cases or not an
    // argument case. The group counts as misparsed only if no word fails, that is, each has some
    // argument case that the head lacks.
    Predicate<Node> hasOnlyMainCase =
      a -> node2Features.get(a).stream().allMatch(f -> f.caze != null && (f.caze.isCoveredBy(mainCases) || !f.caze.isCoveredBy(argumentCases)));
    return nonMatching.stream().noneMatch(hasOnlyMainCase);
  }

  private Set<Case> getArgumentCases(@Nullable Node prep) {
    // Callers make sure the head exists; both call sites check for a root first.
    Node head = Objects.requireNonNull(main.head());
    List<Valence> valences = RussianValences.get(head);
    if (!valences.isEmpty()) {
      // Valence frames are narrowed to those that accept this preposition, unless that would leave
      // none.
      if (prep != null) {
        List<Valence> filtered = StreamEx.of(valences)
          .filter(s -> s.any(a -> !RussianValences.prepositionCases(prep, a).isEmpty()))
          .toList();
        if (!filtered.isEmpty()) {
          valences = filtered;
        }
      }
    }

    Set<Case> argumentCases = new HashSet<>(!valences.isEmpty() ? Case.getArgumentCases(valences) : Case.maxArgumentCases(head));
    // Once the governor already has another subject, Case.Nom is no longer available to this word.
    if (head.hasDependent("[nc]subj.*") && !main.hasHeadRelation("nsubj.*")) {
      argumentCases.remove(Case.Nom);
    }
    return argumentCases;
  }

  private static Set<InflectedForm> augmentMainFeatures(Node node, Set<InflectedForm> forms) {
    // Modifies the set passed in and returns it, or a new set with plural variants added when the
    // word may be plural.
    InflectedForm.Gender gender = InflectedForm.additionalGender(node);
    if (gender != null) {
      forms.addAll(StreamEx.of(forms).map(f -> f.withGender(gender)).toSet());
    }
    if (InflectedForm.isPossiblyPlural.matches(node)) {
      return InflectedForm.addNumber(forms, InflectedForm.Number.PL).toSet();
    }
    return forms;
  }

  private Set<InflectedForm> filterCase(Collection<InflectedForm> forms) {
    // Keeps only the forms whose case is allowed by possibleCases.
    return StreamEx.of(forms).filter(f -> f.matchesCase(possibleCases.allowed())).toSet();
  }

  private static Set<InflectedForm> unifyFeatures(Collection<InflectedForm> forms1, Collection<InflectedForm> forms2) {
    // Returns every non-null pairwise unification, so it is empty whenever either side is empty.
    return StreamEx.of(forms1).flatMap(f1 -> StreamEx.of(forms2).map(f2 -> f1.unify(f2)).nonNull()).toSet();
  }

  /**
   * A conjunct matching any of these has its own subject, an object before it, a
   * first/second-person auxiliary, a different verb number or a non-«и» construction, so it starts
   * an unrelated clause and ends the predicate list.
   */
  private static final NodePattern unrelatedClauseConj = NodePattern.or(
    N.withDependent("[cn]subj.*|flat:foreign"),
    N.withDependent("i?obj|obl", N.beforeHead()),
    CommonPatterns.possiblySkipDown("aux", N.pos(".*:P[12].*")),
    N.pos("VB:.*PL:P3").withHead("conj", N.noPos("VB:.*PL:P3")),
    N.pos("VB:Past:.*").noDependents("cc"),
    N.withDependent("cc", N.form("и").directlyAfter(CommonPatterns.comma.beforeHead())),
    impersonalPredicate,
    N.withDependent("cop", N.pos("VB:IMP.*")).trace("imperative clause with its own implied subject")
  );

  /**
   * A conjoined noun with no det or amod of its own, so a plural adjective may be shared with it.
   */
  private static final NodePattern npAllowingDetachablePluralAdjs =
    N.pos("NN.*").withHeadRelation("conj").noDependents("det|amod");
  private static final NodePattern allowedPluralAdjWithSgNoun = NodePattern.or(
    N.beforeHead().withHead("det|amod", NodePattern.or(
      N.withDependent("conj", npAllowingDetachablePluralAdjs),
      N.withHeadRelation("conj").withNextSibling(npAllowingDetachablePluralAdjs)
    )),
    N.afterHead().withHeadRelation("det|amod|acl.*").andOr(
      N.withHead(N.withHeadRelation("conj")),
      N.withPrevSibling(N.withHeadRelation("conj")))
  );
  /**
   * A conjunct whose phrase starts with «не», possibly after a comma; isAmbiguousAdjLike treats a
   * word after such a head as possibly attached elsewhere.
   */
  private static final NodePattern misparsedAppos =
    N.withHeadRelation("conj").withPhraseStart(NodePattern.or(
      N.form("не"),
      CommonPatterns.comma.directlyBefore(N.form("не"))));

  /**
   * Government is corrected only for a head that is not a conjunct, or is the last word with no
   * coordinator other than «и».
   */
  private static final NodePattern noConjAmbiguities = NodePattern.or(
    NodePattern.not(N.withHeadRelation("conj")),
    CommonPatterns.lastWord.noDependents("cc", NodePattern.not(N.form("и")))
  );
  /**
   * An nmod set off by punctuation, a mark or a dashed dependent, so its case is not governed by
   * its head.
   */
  private static final NodePattern nonGovernableNmod = N.withHeadRelation("nmod")
    .andOr(
      N.withPhraseStart(NodePattern.or(PUNCT, N.directlyAfter(PUNCT))),
      N.withDependent("mark"),
      N.withDependent("nmod", N.withDependent("punct", RussianTreePatterns.dashes))
    );
  private static final NodePattern postfixNmod = N.afterHead().withHeadRelation("nmod").andNot(nonGovernableNmod);
  /**
   * Used to keep Case.P and to avoid demanding a preposition when one is probably present nearby
   * but attached elsewhere.
   */
  private static final NodePattern hasPrepAround = NodePattern.or(
    N.inPhrase(N.withDependent("case")).andNot(postfixNmod),
    N.markAs("Head")
     .withDependent("amod|nmod", Case.P.posPattern.pos("(ADJ|Ord).*").afterHead().withDependent("case", N.directlyAfter("Head")))
     .noDependents(N.beforeHead()).trace("классе в третьем"),
    N.directlyAfter(CommonPatterns.latin.and(CommonPatterns.possiblySkipUp("flat.*", N.withDependent("case")))),
    N.afterHead().withPrevSibling(N.afterHead().andOr(N.withHeadRelation("conj|appos"), N.noPos()).andOr(N.withDependent("case"), N.directlyAfter(N.withHeadRelation("case")))),
    NodePattern.custom(n -> n.back().anyMatch(RussianTreePatterns.wordInternalPunctuation::matches))
  );

  /**
   * A word attached under an acl subject or obl, or an obl after an obj, where relative clauses or
   * adjectives could belong to either noun.
   */
  private static final NodePattern relclAttachmentAmbiguity = NodePattern.or(
    N.withHead("nsubj.*|obl", N.withHeadRelation("acl.*")),
    N.withHeadRelation("obl").withPrevSibling(N.withHeadRelation("obj").afterHead())
  );

  @Nullable
  static FeatureRestriction<Case> calcStructureOrPrepositionCases(@Nullable Node prep, Node node) {
    // Valence-based cases are preferred when the tree shape allows it. Otherwise the preposition's
    // cases are used, and null means no restriction could be derived.
    Node head = node.head();
    if (mayUseStructureCases.matches(node)) {
      FeatureRestriction<Case> fromStructure = getKnownStructureCases(node, head, prep);
      if (fromStructure != null) {
        return fromStructure;
      }
    }

    if (prep != null) {
      Set<Case> result = Case.getPrepositionCases(prep);
      if (result != null) {
        // A preposition not directly before the word excludes Case.Nom.
        if (prep.nextNode() != node) {
          result = StreamEx.of(result).filter(c -> c != Case.Nom).toCollection(LinkedHashSet::new);
        }
        // The reason text names the preposition, joining «из-» with the token two places later for
        // «из-за».
        String prepText = Case.izZa.matches(prep) ? "из-" + prep.neighbor(2).presentableText() : prep.presentableText();
        return new FeatureRestriction<>(prep.tree().treeSupport().quote(prepText), result);
      }
    }
    return null;
  }

  @Nullable
  private static FeatureRestriction<Case> getKnownStructureCases(Node node, @Nullable Node head, @Nullable Node prep) {
    // A root word has no valences, and then the result is null.
    List<Valence> valences = head == null ? List.of() : getNeighborhoodValences(head);
    if (!valences.isEmpty()) {
      // An argument counts if it is not yet filled on the head and matches the word lexically, or
      // if it matches the word fully. Matching adjunct patterns are added, and all their case sets
      // are collected in order.
      StreamEx<Argument> args = StreamEx.of(valences).flatCollection(s -> s.arguments).distinct()
        .filter(a -> a.findOn(head) == null && a.matchesLexically(node) || a.matchesFully(node));
      StreamEx<Argument> adjuncts = StreamEx.of(RussianValences.adjuncts)
        .flatMap(a -> a.destructure()).filter(a -> a.matchesLexically(node));
      LinkedHashSet<Case> fromStructure = args.append(adjuncts)
        .flatCollection(a -> RussianValences.prepositionCases(prep, a)).toCollection(LinkedHashSet::new);
      if (!fromStructure.isEmpty()) {
        // The restriction is attributed to the preposition if there is one, otherwise to the head.
        return FeatureRestriction.restricted(prep != null ? prep : head, fromStructure.toArray(Case[]::new));
      }
    }
    return null;
  }

  /** Valences of the head, merged with those of its clausal subject if it has one. */
  private static List<Valence> getNeighborhoodValences(Node head) {
    List<Valence> valences = RussianValences.get(head);
    Node csubj = head.findSingleDependent("csubj");
    // A clausal subject with no known valences empties the list, which turns off structure-based
    // cases for the head.
    if (csubj != null && !valences.isEmpty()) {
      List<Valence> csubjValences = RussianValences.get(csubj);
      valences = csubjValences.isEmpty() ? List.of() : StreamEx.of(valences).append(csubjValences).distinct().toList();
    }
    return valences;
  }

  /**
   * A Case.R object of a verb whose subject is an adverb.
   */
  private static final NodePattern splitSubjectPart = Case.R.posPattern.withHead("i?obj", N.withDependent("nsubj", N.pos("ADV")));
  /**
   * A second argument of the same head placed after another one, or a dependent of a head with an
   * xcomp, whose attachment may be wrong.
   */
  private static final NodePattern npAttachmentAmbiguity = N.withHeadRelation("nsubj(:pass)?|i?obj|obl(:agent)?|nmod|compound")
    .andOr(
      N.withPrevSibling(N.withHeadRelation("nsubj(:pass)?|i?obj|obl(:agent)?|nmod|compound").afterHead()),
      N.withHead(N.withDependent("xcomp"))
    );
  /**
   * Structure cases apply only to arguments of heads without a foreign flat or copula role, in
   * phrases with no copula, no «чем» mark and none of the ambiguities above.
   */
  private static final NodePattern mayUseStructureCases = N
    .withHead("nsubj(:pass)?|i?obj|obl(:agent)?|nmod|compound", N.noDependents("flat:foreign").noHeadRelation("cop"))
    .noDependents("cop")
    .noDependents("mark", N.form("чем"))
    .andNot(nonGovernableNmod)
    .andNot(npAttachmentAmbiguity)
    .andNot(splitSubjectPart);

  /**
   * Package-visible, so other code can compare against this message.
   */
  static final String AGREEMENT_MESSAGE = "Нарушено согласование?";
  /**
   * Conjuncts matching any of these do not inherit the preposition of the first conjunct.
   */
  private static final NodePattern ignoreHeadPrep = NodePattern.or(
    RussianTreePatterns.clause,
    N.withDependent("ccomp"),
    N.withDependent("det", N.lemma("никакой")), // «не было шансов ни на какой прогресс»
    hasPreviousConjunct(NodePattern.or(RussianTreePatterns.clause, N.withDependent("case"))),
    N.withHead("conj", N.withDependent("nmod", N.noPos())),
    N.withDependent("punct", N.form("/")),
    N.withPrevSibling(N.withHeadRelation("acl:relcl")),
    Case.T.posPattern.and(N.pos("ADJ.*")).trace("predicative adjective: остаться в тонусе, крепкими, сильными"),
    Case.T.posPattern.withHead("conj", N.withDependent("case", N.form("для|ко?|по"))).trace("instrumental alternative to preposition-governed conjunct: жил для семьи и работой")
  );

  private static NodePattern hasPreviousConjunct(NodePattern matching) {
    // Matches a conjunct with an earlier conjunct of the same head that satisfies the pattern.
    return N.markAs("Conjunct").withHead("conj", N.withDependent("conj", matching.before("Conjunct")));
  }

  @Nullable
  static Node findPreposition(Node node) {
    // Own preposition first. A conjunct may then borrow its head conjunct's own preposition, one
    // level only.
    Node own = RussianTreePatterns.findOwnPreposition(node);
    if (own != null) {
      return own;
    }
    Node head = node.head();
    return head != null && node.hasHeadRelation("conj") && !ignoreHeadPrep.matches(node)
           ? RussianTreePatterns.findOwnPreposition(head) : null;
  }

  private static boolean hasSubjectArgumentAmbiguity(Node subject, Node predicate) {
    // Around a transitive verb with no object, or with an object that may be nominative, a subject
    // that may be Case.V or Case.R could really be the object.
    if (Case.hasTransitiveVerbAround.matches(predicate)) {
      Node obj = predicate.findSingleDependent("obj");
      if (obj == null || mayHavePos(obj, ".*:Nom.*")) {
        if (mayHavePos(subject, ".*:[VR]($|:.*)")) {
          // подверглись повальному изучению со стороны секретных спецслужб, организаций и конкретных лиц
          // Я должен взять это на себя выполнение
          return true;
        }
      }
    }
    // The predicate's valence may also allow a non-nominative case that the subject shows. A null
    // valence set means no such ambiguity.
    Set<Case> argStructure = Case.getArgumentCases(predicate);
    return argStructure != null && argStructure.stream().anyMatch(c -> c != Case.Nom && c.isPresentOn(subject));
  }
  
  private static boolean mayHavePos(Node node, String regexp) {
    Tree.Token token = node.tagIndependently();
    // A token with no part of speech at all counts as possibly having any.
    return token.hasPos(regexp) || !token.hasPos(".*");
  }

  /**
   * A relative word in a conjunct that may instead continue the main clause;
   * checkRelativeAgreement then accepts the mismatch.
   */
  private static final NodePattern relMainClauseConjAmbiguity = N.afterHead().withHead(
    "conj", N.afterHead().withHead(
      "acl:relcl", N.afterHead().withHead(
        "nsubj(:pass)?|i?obj|obl(:agent)?|nmod|compound", RussianTreePatterns.clause)));
  /**
   * A participle acl of a subject with a postposed advmod, which may really be a main-clause
   * predicate.
   */
  private static final NodePattern mainClauseCopula_participle_ambiguity = N.pos("PT.*")
    .withHead("acl", N.withHeadRelation("nsubj")).withDependent("advmod", N.afterHead());
  /**
   * A participle phrase with punctuation and at least one non-punctuation dependent; adjectives
   * from here on are not treated as misparsed siblings.
   */
  private static final NodePattern separatedParticiplePhrase = N.pos("PT.*")
    .withDependent("punct").withDependent(".*", NodePattern.not(PUNCT));

  private static final NodePattern chtoZa = N.withDependent("amod", N.form("что").beforeHead());
  private static final NodePattern aNeAdj = N.withDependent("cc", N.form("а")).withHead("det|amod", N.withDependent("advmod", N.form("не").beforeHead()));
  private static final NodePattern ktoAsHead = N.withHead("root|nsubj", N.form("кто"));
  private static final NodePattern byl = N.form("был");
  private static final NodePattern kurazhu = N.pos("NN:Inanim:Masc:Sin:D").form(".*[ую]").withDependent("case", N.form("для"));
  private static final NodePattern prepMisparsedAsAdvmod =
    N.noDependents("case").and(CommonPatterns.possiblyConj(N.withHeadRelation("nsubj(:pass)?|i?obj|obl(:agent)?|nmod|compound|root")))
      .withDependent("advmod", N.beforeHead().pos("PREP").noDependents());
  private static final NodePattern possiblyForeign = N.form("коже").withDependent("compound", N.noPos());
  
  private static final NodePattern possiblyMisparsedParataxis = 
    N.withHeadRelation("nsubj(:pass)?|i?obj|obl(:agent)?|nmod|compound").withPhraseStart(CommonPatterns.colon);

  /**
   * Exactly one comma between the word and its head; requireNonNull throws for a word with no
   * head.
   */
  private static final NodePattern singleCommaBeforeHead =
    NodePattern.custom(n -> n.nextUntil(Objects.requireNonNull(n.head())).filter(CommonPatterns.comma::matches).count() == 1);

  /**
   * Handle cases when the main noun is misparsed and for instance actually belongs to some preposition further.
   */
  private static final NodePattern nonMain = NodePattern.or(
    N.directlyBefore(CommonPatterns.HYPHEN_NODE),
    N.directlyAfter(CommonPatterns.HYPHEN_NODE),
    misparsedElaborativeAppos,
    N.withHeadRelation("nmod").andOr(
      N.directlyBefore(RussianTreePatterns.closingQuotations),
      N.directlyAfter(RussianTreePatterns.openingQuotations)
    ),
    N.pos("INTERJECTION"),
    N.form("раз").withDependent("det"),
    N.pos("PRDC").andNot(N.withHead("nsubj.*|csubj.*", N.pos("VB.*"))),
    IntroductoryConstructions.pravda,
    compoundAmbiguity,
    N.form("одному|одной|одним").noDependents().withHeadRelation("obl"),
    N.form("один|одна|одни").noDependents().withHead("obl", CommonPatterns.skipUp("xcomp", CommonPatterns.possiblySkipDown("aux", RussianTreePatterns.finiteVerb))),
    N.inFormSequence(0, "святая", "святых"),
    N.form("друг").and(CommonPatterns.beforeSkipping(N.pos("PREP"), N.lemma("друг"))),
    ktoAsHead.withNextSibling(byl),
    Case.Nom.posPattern.beforeHead().withHead(N.directlyAfter(RussianTreePatterns.dashes).directlyBefore(CommonPatterns.colon)),
    Case.Nom.posPattern.afterHead().markAs("Nom").withHead("nsubj", ROOT.before(RussianTreePatterns.dashes.andNot(CommonPatterns.noSpaceHyphen).before("Nom"))),
    Case.D.posPattern.withHead("iobj", RussianTreePatterns.infinitive),
    loneAll.withHead("nsubj", ROOT),
    ROOT.and(Case.Nom.posPattern).withDependent("case", N.form("о")),
    NodePattern.or(ROOT, CommonPatterns.firstChildPhrase.withHead(RussianTreePatterns.clause).noDependents("case")).withDependent("det", N.form("это")),
    N.withHead("conj", NodePattern.or(N.withHead("i?obj|obl", N.withHeadRelation("acl.*")), N.withHeadRelation("nmod|det"))),
    possiblyMisparsedParataxis.trace("a colon-separated NP, possibly misparsed parataxis"),
    // Павлу скорейшего выздоровления, тебе отличного дня
    Case.D.posPattern.withHead("iobj", Case.R.posPattern.and(CommonPatterns.possiblyConj(NodePattern.or(
      possiblyMisparsedParataxis,
      N.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
    )))).trace("отличного дня тебе"),
    prepMisparsedAsAdvmod,
    N.withDependent("nmod", N.withDependent("case").beforeHead().markAs("NMod")).withDependent("case", N.before("NMod")),
    N.withDependent("amod", N.withDependent("conj")).withHeadRelation("nmod").beforeHead(),
    N.withHeadRelation("obl").withDependent("mark", N.form("как")),
    N.inFormSequence(0, "кровь", "из", "носу"),
    N.inFormSequence(1, "в", "дополнение|отсутствие"),
    N.inFormSequence(1, "со", "товарищи"),
    N.inFormSequence(1, "с", "голоду"),
    N.inFormSequence(2, "на", "каждом", "шагу"),
    N.inFormSequence(2, "раз", "от", "разу"),
    N.form("авто").directlyBefore(N.lemma("тест")),
    N.form("сам[аои]?").noDependents(),
    N.inFormSequence(0, "тем", "самым"),
    N.form("веки").withDependent("case", N.inFormSequence(0, "в", "кои")),
    N.withHeadRelation("conj").form("прочая"),
    N.withDependent("case", N.directlyBefore(CommonPatterns.colon)),
    CommonPatterns.possiblyConj(NodePattern.or(
      N.withDependent("obl", N.beforeHead().lemma("кажущийся")),
      N.withDependent("appos|nummod.*|flat:(foreign|name)|orphan"),
      N.withDependent("advmod", RussianValences.genAdverb))),
    N.onlyPos("NN:Fam:.*").withDependent("amod").andNot(CommonPatterns.capitalized).trace("wrong inflection mistagged as a surname (честных рыцарей)"),
    possiblyForeign,
    N.pos("</NN.*").trace("end of a nominal MWE like «до минор»"),
    kurazhu,
    N.beforeHead().withHeadRelation("nsubj").and(singleCommaBeforeHead),
    N.pos("PNN:.*:Nom.*").withHead(N.form("есть").noDependents("aux|obj", N.noPos(".*:Nom.*"))),
    // мерси как мы с тобой 
    N.pos("PNN:.*:Nom.*").and(CommonPatterns.lastWord).directlyAfter(N.form("как")),
    N.inFormSequence(1, "на", "[вт]ы"),
    N.form("дубль").withDependent("advmod", N.noPos()),
    N.withDependent("case", N.pos("PREP").afterHead()),
    N.form("э?то").withHeadRelation("nsubj").andOr(
      N.directlyBefore(ROOT.noPos(".*:Short:.*")),
      N.withHead(N.pos("PNN.*P[123]|ADJ:MPR.*").withDependent("cop", N.lemma("быть")))),
    N.pos(".*:PL:R").withOnlyDependents(N.pos(".*:R")).withHead("obj", N.pos("VB:.*:TRANS:PFV:.*")), // закрывали цены на бензин и дизельное топливо 
    N.withHead("obj", N.pos(RussianValences.passiveParticiple.pattern())).trace("unlikely to suggest anything useful in a passive participle object"),
    N.formCaseSensitive("Лес[ьюя]|Русс[аеы]|Мир[аеы]").trace("unknown proper name"),
    N.form("переводчик|референты?|гиды?").noPos(".*:V.*").trace("inanimate переводчик|референт|гид"),
    N.form("что").withDependent("amod", N.pos("ADJ:.*:R")), // что высшего пилотажа
    N.withHeadRelation("nsubj").pos("NN:.*:Fem:Sin:R").withDependent("amod", N.pos(".*Fem:R"))
  );

  /**
   * Allows every case under the reason «Контекст».
   */
  private static final FeatureRestriction<Case> allCases =
    new FeatureRestriction<>("Контекст", EnumSet.allOf(Case.class));
  private static final NodePattern clauseNom =
    N.form("кто|что").directlyBefore(N.lemma("такой")).and(RussianTreePatterns.clause);
  private static final NodePattern isFullOfX =
    N.withDependent("cop").withDependent("amod", N.lemma("полный"));

  /** Computes possible cases based on the structure and finite verb around the main noun group */ 
  private FeatureRestriction<Case> calcPossibleCases(Node node) {
    // Several case/mark dependents make the governing case unclear, so every case is allowed.
    if (severalPrepositions.matches(node)) {
      return allCases;
    }
    NodeMatch match = instrPredicate.match(node);
    if (match != null) {
      return FeatureRestriction.restricted(match.getMarkedNode("CopLike"), Case.T);
    }
    Node head = node.head();
    // A subject whose head or finite word is in the set must be nominative.
    if (isSubject.matches(node) && head != null) {
      if (node2Features.containsKey(head)) {
        return FeatureRestriction.restricted(head, Case.Nom);
      }
      Node finite = findFiniteCandidate(head);
      if (node2Features.containsKey(finite)) {
        return FeatureRestriction.restricted(finite, Case.Nom);
      }
    }
    Node prep = findPreposition(node);
    FeatureRestriction<Case> fromStructure = calcStructureOrPrepositionCases(prep, node);
    if (fromStructure != null) {
      return fromStructure;
    }
    
    // A postfix nmod without preposition or mark keeps only Case.R when it can have it.
    if (postfixNoPrepNmod.matches(node) && Case.R.isPresentOn(node)) {
      return FeatureRestriction.restricted(Objects.requireNonNull(node.head()), Case.R);
    }
    
    if (clauseNom.matches(node)) {
      return FeatureRestriction.restricted("Контекст", Case.Nom);
    }
    
    Set<Case> result;
    // A relative word's own forms supply its cases; for other nodes the cases come from the forms
    // of the non-relative set nodes.
    if (relatives.contains(node)) {
      result = StreamEx.of(node2Features.get(node)).map(f -> f.caze).nonNull().toCollection(LinkedHashSet::new);
    } else {
      // Collects the union of cases on every non-relative node. A form with no case makes the set
      // unconstrained, so all cases are kept.
      Set<Case> existing = EntryStream.of(node2Features).filter(e -> !relatives.contains(e.getKey()))
        .flatMapKeyValue((__, forms) -> forms.stream().map(f -> f.caze)).toSet();
      result = EnumSet.allOf(Case.class);
      if (!existing.contains(null)) {
        result.retainAll(existing);
      }
    }
    if (result.isEmpty()) result = EnumSet.allOf(Case.class);

    // Without a preposition: Case.P needs a preposition nearby, a non-durable nmod loses Case.V,
    // and an object with a Case.R or Case.V reading keeps only those two. For example, object
    // cases {Nom, V, R} narrow to {V, R}.
    if (prep == null) {
      if (!hasPrepAround.matches(node)) {
        result.remove(Case.P);
      }
      if (node.hasHeadRelation("nmod") && !SemanticRules.durable.matches(node)) {
        result.remove(Case.V);
      } else if (isObject.matches(node) && (Case.R.isPresentOn(node) || Case.V.isPresentOn(node))) {
        result.retainAll(List.of(Case.R, Case.V));
      }
    }
    return result.isEmpty() ? allCases : FeatureRestriction.restricted("Контекст", result.toArray(Case[]::new));
  }

  private Map<Node, NodeCorrector> imposeFeatures(@NotNull InflectedForm form) {
    // Only nodes whose forms do not already unify with the target form get a corrector.
    Map<Node, NodeCorrector> result = new LinkedHashMap<>();
    for (Map.Entry<Node, LinkedHashSet<InflectedForm>> entry : node2Features.entrySet()) {
      Node target = entry.getKey();
      // Relative words get the form without case and person, and their cases come from their own
      // context; removeCasePerson returning null skips the node.
      InflectedForm effective = relatives.contains(target) ? form.removeCasePerson() : form;
      if (effective != null && entry.getValue().stream().noneMatch(f -> f.unify(effective) != null)) {
        // This calls calcPossibleCases again for relative nodes, which reads the already populated
        // relatives and node2Features.
        Set<Case> cases = relatives.contains(target) ? calcPossibleCases(target).allowed() : EnumSet.of(form.caze);
        NodeCorrector corrector = effective.inflect(target, main, cases);
        if (corrector == null) {
          // one node can't be inflected, so the whole combination is unusable
          return Collections.emptyMap();
        }
        result.put(target, corrector);
      }
    }
    return result;
  }

  /**
   * More than one case/mark dependent.
   */
  private static final NodePattern severalPrepositions = CommonPatterns.severalDependents("case|mark");
  /**
   * Subjects, possibly reached through a conjunct.
   */
  private static final NodePattern isSubject = CommonPatterns.possiblyConj(N.withHeadRelation("nsubj.*"));
  /**
   * Objects, possibly reached through a conjunct.
   */
  private static final NodePattern isObject = CommonPatterns.possiblyConj(N.withHeadRelation("obj"));
  /**
   * A postfix governable nmod with no preposition or mark.
   */
  private static final NodePattern postfixNoPrepNmod = postfixNmod.noDependents("case|mark");

  @Override
  public String toString() {
    return "AgreementSet{main=" + main + ", possibleCases=" + possibleCases + "}";
  }

  /**
   * A predicate pair: head is the lexical predicate and finite the word carrying person and
   * number, where either may be null. When both are set, subject–verb checks unify the subject
   * with both.
   */
  private record ComplexPredicate(@Nullable Node head, @Nullable Node finite) {
    /**
     * A neuter word under an adverb or a neuter short adjective; such a finite word is dropped
     * when the predicate is exempt.
     */
    private static final NodePattern impersonalCopula = N.pos(".*:Neut.*").withHead(N.pos("ADV").pos("ADJ:Short:Neut"));

    private ComplexPredicate {
      // The assert runs only when assertions are enabled; from never builds a pair with both ends
      // null.
      assert head != null || finite != null;
    }

    @Nullable
    static ComplexPredicate from(@NotNull Node predicate, @Nullable Node subj) {
      // Uses the first non-«бы» copula or auxiliary, or the predicate itself, as the finite
      // candidate.
      return from(predicate, findFiniteCandidate(predicate), subj);
    }

    @Nullable
    static ComplexPredicate from(@Nullable Node predicate, @NotNull Node finite, @Nullable Node subj) {
      // Impersonal clauses and fully exempt predicates give no pair at all.
      if (isImpersonalClause(subj, finite)) return null;
      if (complexPredicateAllowedToDisagree.matches(predicate)) return null;
      // A candidate that is not a finite verb, such as the predicate itself when there is no
      // auxiliary, carries no agreement features and is dropped.
      if (!RussianTreePatterns.finiteVerb.matches(finite)) {
        finite = null;
      }
      // An exempt predicate keeps only its finite part, and loses that too when it is an
      // impersonal copula.
      if (predicateAllowedToDisagree.matches(predicate)) {
        if (impersonalCopula.matches(finite)) {
          finite = null;
        }
        predicate = null;
      }
      if (predicate == null && finite == null) return null;
      return new ComplexPredicate(predicate, finite);
    }

    List<Node> nodes() {
      // Returns the non-null ends, head first; scanRelativeClause adds these nodes to the relative
      // set.
      return StreamEx.of(head, finite).nonNull().toList();
    }

    public @Nullable Node head() {
      return head;
    }

    public @Nullable Node finite() {
      return finite;
    }
  }
}
