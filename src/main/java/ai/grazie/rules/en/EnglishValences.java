/*
 * Builds three static lexicons (verbs, nouns, adjectives) from compact strings, where each lemma
 * maps to valences and each valence is a list of slots fetched by name from a shared cache.
 * potentialValences consults every lexicon whose part-of-speech pattern the word matches and
 * collects the valences of all its lemma readings. needsObject, definitelyIntransitive and
 * mayHaveArgument judge a head by the slot names in those valences. isArgument and adjunct judge a
 * dependent by its relation and by whether a valence of its head recognizes it.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.Argument;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.common.Valence;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * A small valency lexicon of English verbs, nouns and adjectives: which objects, prepositional phrases and clauses
 * they take. A valence is a list of slots: "obj", "iobj", a preposition ("on"), "ccomp" (that-clause),
 * "xcomp", "if" (if/whether clause) or "adv" (adverb: "live there").
 */
@NullMarked
final class EnglishValences {
  private EnglishValences() {}

  /** A slot of a valence, with its name in the lexicon */
  static class Slot extends Argument {
    /**
     * Key under which the slot is cached and the string that hasObject and mayHaveArgument compare
     * against.
     */
    final String name;

    Slot(String name, String relations, NodePattern filler) {
      super(relations, filler);
      this.name = name;
    }
  }

  /** A nominal slot: the object ({@code preposition} null) or a phrase with a preposition: "rely on X", "interest in X" */
  static final class NominalArgument extends Slot {
    /**
     * Null for "obj" and "iobj"; for every other nominal slot it equals the name, since the
     * default branch of slot passes the name twice.
     */
    final @Nullable String preposition;

    NominalArgument(String name, @Nullable String preposition, String relations, NodePattern filler) {
      super(name, relations, filler);
      this.preposition = preposition;
    }
  }

  /**
   * Declared before the lexicon fields on purpose, because static initializers run in textual
   * order and lexicon() needs this map to exist already.
   */
  private static final Map<String, Slot> slots = new HashMap<>();

  private static Slot slot(String name) {
    // computeIfAbsent builds each name once, so every valence mentioning "on" shares one Slot
    // instance.
    return slots.computeIfAbsent(name, s -> switch (s) {
      // The relation string equals the slot name, and the filler must have no "case" dependent, so
      // "on it" cannot fill an object slot.
      case "obj", "iobj" -> new NominalArgument(s, null, s, N.noDependents("case"));
      // Accepts a ccomp, or an acl marked by "that", so a noun complement like "the fact that it
      // works" also fills this slot.
      case "ccomp" -> new Slot(s, "ccomp|acl", or(N.withHeadRelation("ccomp"), N.withDependent("mark", N.form("that"))));
      case "xcomp" -> new Slot(s, "xcomp", N);
      // Same clause relations as ccomp plus advcl, but the clause must be introduced by "if" or
      // "whether".
      case "if" -> new Slot(s, "ccomp|advcl|acl", N.withDependent("mark", N.form("if|whether")));
      // Only RB-tagged adverbs count, minus negation, focus and degree words and frequency
      // adverbs: "live there" fills the slot, "live always" does not.
      case "adv" -> new Slot(s, "advmod", N.pos("RB.*").noLemma("not|never|also|too|just|even|only|still|already|really|very")
        .andNot(Semantics.frequencyAdverb));
      // Any other name is taken to be a preposition or subordinator: "on" yields a slot over
      // obl/nmod/advcl/acl phrases that have a case or mark dependent whose form is "on".
      default -> new NominalArgument(s, s, "obl.*|nmod.*|advcl.*|acl", N.withDependent("case|mark", N.form(s)));
    });
  }

  /** Lemma groups and their valences: valences are separated by ";", slots by spaces */
  private static Map<String, List<Valence>> lexicon(String... groupsAndSpecs) {
    Map<String, List<Valence>> result = new HashMap<>();
    // Arguments come in pairs (lemma group, spec), so an odd count would fail at i + 1.
    for (int i = 0; i < groupsAndSpecs.length; i += 2) {
      // The spec is split into valences at ";" and each valence into slots at spaces; empty tokens
      // left by extra spaces are dropped before resolving slot names.
      List<Valence> valences = StreamEx.split(groupsAndSpecs[i + 1], ';')
        .map(v -> new Valence(StreamEx.split(v, ' ').remove(String::isEmpty).<Argument>map(EnglishValences::slot).toList()))
        .toList();
      for (String lemma : groupsAndSpecs[i].split("\\|")) {
        // A lemma listed in several groups gets the concatenation of its valence lists, earlier
        // ones first, passed through distinct(). For example, "apply" collects "for;to;obj to" and
        // later "for" again.
        result.merge(lemma, valences, (old, more) -> StreamEx.of(old).append(more).distinct().toList());
      }
    }
    return result;
  }

  /**
   * Looked up for V.* tags. "give" ends up with three valences: a plain object, iobj plus object
   * ("give him a book"), and object plus "to".
   */
  private static final Map<String, List<Valence>> verbs = lexicon(
    "affect|avoid|bring|carry|cause|contain|create|deserve|destroy|discuss|enhance|enjoy|handle|involve|lack|obtain|own|" +
    "possess|raise|reach|remove|resemble|use|fix|build|describe|mention|visit|attend|enter|marry|approach|inform", "obj",
    "include|put|place|store|keep", "obj;obj in;obj on;obj adv",
    "give|send|offer|show|hand|lend|pass|sell|pay", "obj;iobj obj;obj to",
    "provide|supply", "obj;obj with;obj to;obj for;for",
    "tell", "iobj obj;iobj ccomp;iobj about;iobj if;obj to",
    "thank|blame|praise|punish|forgive", "obj for",
    "ask", "obj;iobj obj;obj about;for;about;if;ccomp",
    "like|love|hate|prefer|want|need", "obj;xcomp",
    "help", "obj;obj with;with;xcomp;obj xcomp",
    "commit", "obj;to",
    "compare|associate|replace|fill|equip|share|connect|combine|mix", "obj with;obj to",
    "translate|convert|divide|split|turn|change", "obj;obj into",
    "arrive", "at;in",
    "sleep|die|exist|happen|occur|disappear|vanish|sneeze|cough|smile|cry", "",
    "laugh", "at;about",
    "go|come|get|move|travel|return|walk|run|fly|drive", "to;from;adv;into",
    "live|stay|behave|act|remain|sit|stand|lie", "adv;in;at",
    "listen|belong|refer|respond|reply|react|contribute|adapt|object|subscribe|turn|switch|lead|happen", "to",
    "talk|speak|chat", "to;with;about",
    "look", "at;for;adv;like",
    "consist", "of;in",
    "depend|rely|insist|concentrate|focus|comment|elaborate|count|dwell|reflect|embark|spend", "on",
    "agree", "with;on;to;ccomp;xcomp",
    "decide", "on;ccomp;xcomp;if",
    "believe", "in;obj;ccomp",
    "participate|succeed|specialize|specialise|engage|invest|result|persist|indulge", "in",
    "apply", "for;to;obj to",
    "work", "on;with;for;at;in;as",
    "deal|cope|interfere|collaborate|cooperate|comply|struggle|agree|argue|meet", "with",
    "search|wait|vote|account|prepare|care|hope|pray|apologize|apologise|compensate|apply", "for",
    "worry|complain|think|dream|know|hear|learn|care|forget|talk|joke|write|read", "about;of",
    "graduate|differ|suffer|recover|benefit|escape|resign|abstain|refrain", "from",
    "say|claim|state|note|report|announce|argue|assume|suppose|guess|realize|realise|notice|suggest|ensure|mean|feel|" +
    "think|believe|understand|admit|deny|confirm|prove|show|indicate|imply|doubt|expect|promise|explain|mention|" +
    "remember|forget|learn|find|see|hear|insist|recommend|demand|request|propose|hope|know|wonder", "ccomp",
    "ask|wonder|know|see|check|decide|determine|doubt|care|mind|verify|test|investigate|confirm|find|figure|remember|" +
    "forget|understand|learn|show|explain|guess|consider|discover|clarify|examine|evaluate|question|matter|depend", "if");

  /**
   * Looked up for NN.* tags; most groups give one prepositional valence, and nouns in several
   * groups accumulate them, e.g. "agreement" gets on, with and between.
   */
  private static final Map<String, List<Valence>> nouns = lexicon(
    "access|answer|reply|response|solution|key|approach|introduction|reference|attention|contribution|addition|" +
    "alternative|exception|invitation|threat|visit|trip|commitment|attitude|damage", "to",
    "need|demand|reason|request|respect|search|support|room|responsibility|desire|cure|recipe|preparation|application|" +
    "candidate|substitute|excuse|payment|price|requirement", "for",
    "interest|increase|decrease|rise|fall|growth|change|decline|difference|experience|belief|confidence|participation|" +
    "investment|role|success|expert|delay", "in",
    "influence|impact|effect|focus|emphasis|research|ban|attack|tax|limit|restriction|comment|opinion|advice|" +
    "information|book|lecture|report|article|paper|study|agreement|decision|dependence|talk|seminar|session|conference|" +
    "meeting", "on",
    "problem|issue|trouble|relationship|contact|connection|meeting|agreement|experience|help|deal|difficulty|familiarity|" +
    "comparison|collaboration|cooperation|conversation|discussion|fight|war|link|acquaintance", "with",
    "information|question|discussion|doubt|concern|idea|story|book|article|news|worry|joke|complaint|conversation|" +
    "argument|debate|talk|lecture|knowledge|thought|decision", "about",
    "number|lot|part|kind|type|sort|lack|list|member|example|use|cause|result|source|amount|copy|version|piece|series|" +
    "set|group|collection|variety|range|majority|rest|percentage|half|deal|analysis|curator|abuse", "of",
    "difference|relationship|connection|distinction|gap|choice|link|agreement|conflict|balance", "between",
    "protection|escape|freedom|release|break|distance|departure", "from",
    "look|glance|attempt|try|shot|go", "at",
    "fact|idea|belief|hope|news|claim|assumption|feeling|impression|possibility|chance|sense|proof|evidence|notion|" +
    "rumor|rumour|argument|promise|theory|view|opinion|thought|suggestion|reminder|guarantee|probability", "ccomp");

  /**
   * Looked up for JJ.* and VBN, so participles such as "interested" or "based" find their
   * prepositions here too.
   */
  private static final Map<String, List<Valence>> adjectives = lexicon(
    "good|bad|great|skilled|excellent|terrible|brilliant|expert", "at",
    "interested|involved|engaged|rich|experienced|successful|deficient", "in",
    "afraid|aware|proud|tired|fond|capable|full|ashamed|jealous|independent|guilty|short|scared|sick|certain|sure", "of",
    "responsible|ready|famous|known|grateful|thankful|suitable|eligible|sorry|necessary|useful|available|late|" +
    "prepared|qualified", "for",
    "similar|related|close|equal|next|used|accustomed|open|subject|relevant|important|opposed|married|kind|nice|polite|" +
    "rude|addicted|allergic|attached|committed|dedicated|devoted|entitled|exposed|new|vulnerable|sensitive|superior|" +
    "inferior|comparable|identical|due|contrary|according|thanks", "to",
    "familiar|happy|satisfied|pleased|angry|annoyed|busy|careful|compatible|consistent|content|disappointed|bored|" +
    "comfortable|concerned|fine|ok|okay|wrong|friendly|patient|associated|connected|equipped|filled|covered|crowded|" +
    "impressed|obsessed|popular|done", "with",
    "dependent|based|keen|intent|reliant|focused|hooked|hard|strict", "on",
    "different|free|absent|distinct|safe|far|separate|immune|exempt|missing|away", "from",
    "angry|upset|worried|excited|happy|sad|nervous|concerned|curious|serious|sure|crazy|mad|confused|enthusiastic|" +
    "optimistic|passionate|sorry", "about",
    "sure|aware|certain|confident|clear|glad|happy|sorry|afraid|possible|likely|important|true|obvious|evident|convinced", "ccomp",
    "sure|unsure|certain|uncertain|unclear|curious|aware", "if");

  /** The valences the word may have, by its parts of speech and lemmas; empty if it's not in the lexicon */
  static List<Valence> potentialValences(Node word) {
    // Each lexicon is paired with a tag pattern and kept only if the word has a matching tag. A
    // VBN word like "based" matches both "V.*" and "JJ.*|VBN", so both the verb and adjective
    // lexicons are searched and the results are merged without duplicates.
    return EntryStream.of(verbs, "V.*", nouns, "NN.*", adjectives, "JJ.*|VBN").filterValues(word::hasPos).keys()
      .flatCollection(lexicon -> lookup(lexicon, word)).distinct().toList();
  }

  private static List<Valence> lookup(Map<String, List<Valence>> lexicon, Node word) {
    // Every lemma reading is tried, lowercased with Locale.ROOT to match the lowercase keys;
    // readings missing from the lexicon add nothing.
    return StreamEx.of(word.lemmaReadings()).flatCollection(l -> lexicon.getOrDefault(l.toLowerCase(Locale.ROOT), List.of())).toList();
  }

  private static List<Valence> verbValences(Node word) {
    // Only the verb lexicon is used, so noun or adjective readings never affect transitivity
    // judgements.
    return word.hasPos("V.*") ? lookup(verbs, word) : List.of();
  }

  private static boolean hasObject(Valence valence) {
    // Only a slot named "obj" counts; "iobj" alone does not, but "iobj obj" contains one.
    return valence.any(a -> a instanceof Slot s && s.name.equals("obj"));
  }

  /** A verb that needs a direct object in each of its valences: "enhance", "include" */
  static boolean needsObject(Node verb) {
    List<Valence> valences = verbValences(verb);
    // The empty check matters because allMatch is true on an empty list, which would make every
    // unknown verb need an object. "include" qualifies (all four valences have obj), while
    // "provide" does not, because of its bare "for".
    return !valences.isEmpty() && valences.stream().allMatch(EnglishValences::hasObject);
  }

  /** A verb that takes no direct object in any of its valences: "arrive", "sleep", "depend" */
  static final NodePattern definitelyIntransitive = NodePattern.custom(n -> {
    List<Valence> valences = verbValences(n);
    // Same guard here, since noneMatch is also true on an empty list. "arrive" (at; in) matches,
    // while "ask" does not because it has "obj".
    return !valences.isEmpty() && valences.stream().noneMatch(EnglishValences::hasObject);
  });

  /** A head whose valency allows an argument with that preposition or of that kind ("ccomp"): "rely" for "on" */
  static NodePattern mayHaveArgument(String prepOrRelation) {
    // Compares slot names across the valences of every lexicon the head's tags allow, so the
    // argument can be a preposition or a slot kind such as "ccomp", "if" or "adv".
    return NodePattern.custom(head -> StreamEx.of(potentialValences(head)).anyMatch(v -> v.any(a -> a instanceof Slot s && s.name.equals(prepOrRelation))));
  }

  /**
   * A dependent filling a slot of its head: a core argument (object, subject, clausal complement) or a phrase the head's
   * valency asks for: "on it" in "rely on it". A preposition or subordinator stands for its phrase: "if" in "check if".
   */
  static final NodePattern isArgument = NodePattern.custom(node -> {
    // A preposition or subordinator is judged by the phrase it introduces: for "if" in "check if
    // it works", the dependent becomes "works".
    Node dependent = node.hasHeadRelation("case|mark") ? node.head() : node;
    Node head = dependent == null ? null : dependent.head();
    // A node without a head, or a marker whose head is the root, is never an argument.
    if (head == null) return false;
    // Core relations count without any lexicon lookup; other relations count only if some valence
    // of the head recognizes this dependent.
    return dependent.hasHeadRelation("obj|iobj|ccomp|xcomp|nsubj.*|csubj.*|expl") ||
           StreamEx.of(potentialValences(head)).anyMatch(v -> v.recognizesArgument(dependent));
  });

  /**
   * A POS tag of CD alone suffices, so a bare number like "in 2020" is taken as time.
   */
  private static final NodePattern timeAdjunct = or(
    Semantics.timeUnits, Semantics.timePoints, Semantics.season, DateChecker.year, N.pos("CD"),
    EnglishDateChecker.INSTANCE.month, EnglishDateChecker.INSTANCE.dayOfWeek,
    N.lemma("time|moment|period|while|holiday|vacation|birthday|christmas|occasion"));

  /**
   * Requires both a locative preposition and a place-like noun or named entity, so "on the server"
   * matches but "on the topic" does not.
   */
  private static final NodePattern placeAdjunct = N.withDependent("case", N.form("in|at|on|inside|outside|near|behind|under|above|across|around|throughout"))
    .andOr(Semantics.physicalPlace,
           N.label("LOCATION|GEO_POLITICAL_ENTITY|FACILITY|ORGANIZATION|PRODUCT"),
           N.lemma("server|machine|computer|device|branch|repository|repo|folder|directory|page|site|website|screen|window|" +
                   "system|platform|cloud|network|console|terminal|channel|project|side|level|way|case"));

  /**
   * An oblique phrase of time, place or circumstance that isn't an argument of its head:
   * "on Monday", "on the server", "during the meeting"
   */
  static final NodePattern adjunct = N.withHeadRelation("obl(:.*)?")
    .andNot(isArgument)
    .andOr(timeAdjunct, placeAdjunct,
           N.withDependent("case", N.form("during|despite|throughout|until|till|via|per|amid|amidst|within|beyond|because|" +
                                          "due|besides|except|unlike|after|before|since")));
}
