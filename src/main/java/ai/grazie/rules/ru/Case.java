package ai.grazie.rules.ru;

import ai.grazie.rules.common.Valence;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.noSpaceHyphen;
import static ai.grazie.rules.tree.NodePattern.N;

/**
 * Russian grammatical cases, in the order of messages. {@link #toString()} is the case code of the Russian
 * tagger's POS tags ({@code NN:Inanim:Fem:Sin:R}), so that it can be spliced into POS regexes.
 */
@NullMarked
enum Case {
  /**
   * The first argument is the code used in POS tags, the second the genitive name used in
   * messages.
   */
  Nom("Nom", "именительного"),
  R("R", "родительного"),
  D("D", "дательного"),
  V("V", "винительного"),
  T("T", "творительного"),
  /**
   * P and P2 share the name «предложного», so messages don't tell the locative apart.
   */
  P("P", "предложного"),
  /** the second prepositional (locative), as in «в лесу» */
  P2("2P", "предложного");

  /** «из» of «из-за»/«из-под»; the second part is two tokens on. */
  static final NodePattern izZa = N.form("из").directlyBefore(noSpaceHyphen.directlyBefore(N.form("за|под")));

  /** A transitive verb, or a predicate governing one as its xcomp («должен взять»). */
  static final NodePattern hasTransitiveVerbAround = NodePattern.or(
    N.pos("VB:.*:TRANS.*"), N.withDependent("xcomp", N.pos("VB:.*:TRANS.*")));

  /** The cases governed by prepositions (by form), including the rarer spellings «во», «ко», «изо»... */
  private static final Map<String, Set<Case>> prepositionCases = EntryStream.<String, Set<Case>>of(
    "в|во|на", EnumSet.of(V, P, P2),
    "о|об|обо", EnumSet.of(V, P),
    "при", EnumSet.of(P),
    "по", EnumSet.of(D, V, P),
    "к|ко|благодаря|согласно|вопреки|навстречу|подобно", EnumSet.of(D),
    "с|со", EnumSet.of(R, V, T),
    "за|под|подо", EnumSet.of(V, T),
    "над|надо|перед|передо|между", EnumSet.of(T),
    "через|сквозь|про|спустя", EnumSet.of(V),
    "из|изо|из-за|из-под|от|ото|у|без|безо|для|до|около|после|вокруг|кроме|против|среди|ради|вместо|возле|мимо|вследствие|ввиду|помимо|насчёт|насчет|вдоль|внутри|вне|сверх|посреди",
    EnumSet.of(R)
  ).flatMapKeys(forms -> StreamEx.split(forms, '|')).toImmutableMap();

  /**
   * Kept separate from the name because it is spliced into POS regexes through toString.
   */
  private final String code;
  /** the case name in genitive, for «…требует X падежа» */
  final String presentableGen;
  /** a node with some reading in this case */
  final NodePattern posPattern;

  Case(String code, String presentableGen) {
    this.code = code;
    this.presentableGen = presentableGen;
    // The code must be a whole colon-separated field. For «NN:Inanim:Fem:Sin:R», R's ":R($|:.*)"
    // matches. P's ":P" doesn't match ":2P", because "2" comes before "P".
    this.posPattern = N.pos(".*:" + code + "($|:.*)");
  }

  boolean isPresentOn(Node node) {
    return posPattern.matches(node);
  }

  /** Whether the case is among the given ones or is a variant of one of them (the second prepositional of the prepositional). */
  boolean isCoveredBy(Collection<Case> cases) {
    // A locative form satisfies a requirement of P («в лесу»), but a plain P never satisfies a
    // requirement of P2.
    return cases.contains(this) || this == P2 && cases.contains(P);
  }

  @Override
  public String toString() {
    return code;
  }

  /** The union of the cases the slots of the valences accept, with or without a preposition. */
  static Collection<Case> getArgumentCases(List<Valence> valences) {
    // Only Slot arguments contribute. An EnumSet merges duplicates and keeps declaration order; an
    // empty list gives an empty set, not null.
    return StreamEx.of(valences).flatCollection(v -> v.arguments).select(RussianValences.Slot.class)
      .flatCollection(s -> s.cases).toCollection(() -> EnumSet.noneOf(Case.class));
  }

  /** The cases the predicate governs without a preposition by its known valences (those a subject could be mistaken for), or null if none are known. */
  static @Nullable Set<Case> getArgumentCases(Node predicate) {
    // Null means no valences are known; an empty set means the valences take no case without a
    // preposition.
    List<Valence> valences = RussianValences.get(predicate);
    return valences.isEmpty() ? null : StreamEx.of(valences).flatCollection(v -> v.arguments)
      .flatCollection(a -> RussianValences.prepositionCases(null, a)).toCollection(() -> EnumSet.noneOf(Case.class));
  }

  /** The cases a head with no known valences may govern without a preposition: a nominal head takes no subject or object. */
  static Collection<Case> maxArgumentCases(Node head) {
    // A nominal head takes neither Nom nor V. No head gets P or P2, which always need a
    // preposition.
    return head.hasPos("NN.*|PNN.*") ? EnumSet.of(R, D, T) : EnumSet.of(Nom, R, D, V, T);
  }

  /** The cases the preposition governs, or null if the node is no known preposition. */
  static @Nullable Set<Case> getPrepositionCases(Node prep) {
    // The map's keys are single lower-case forms split from the "|" lists, so the form is lowered
    // first. «из-за» is found only as one hyphenated token; unknown forms give null.
    return prepositionCases.get(prep.lowForm());
  }
}
