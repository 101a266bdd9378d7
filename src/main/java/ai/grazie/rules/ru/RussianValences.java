package ai.grazie.rules.ru;

import ai.grazie.rules.common.Argument;
import ai.grazie.rules.common.Valence;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * A small valence lexicon of Russian verbs: which cases, bare or after which preposition, their nominal
 * arguments take, plus the prepositional adjuncts any verb may have.
 */
@NullMarked
class RussianValences {
  /**
   * Valences by lemma group, as {@code lemmas=valences}: valences are separated by ";", slots by spaces; a slot is
   * {@code [preposition forms+]case names}, e.g. «на+V» or «R/V».
   */
  private static final Map<String, List<Valence>> lexicon = StreamEx.of(
      "любить|видеть|знать|читать|писать|делать|сделать|взять|брать|получить|купить|найти|искать|понимать=V",
      "ждать|ожидать|хотеть|просить|требовать=R/V",
      "бояться|достигать|достичь|избегать|добиваться|добиться|желать|лишиться=R",
      "помогать|помочь|верить|звонить|позвонить|мешать|советовать|нравиться|принадлежать=D",
      "заниматься|интересоваться|руководить|управлять|владеть|гордиться|пользоваться|являться=T",
      "думать|мечтать|заботиться=о/об/обо+P",
      "говорить|рассказывать|рассказать|спрашивать|спросить=о/об/обо+P;V D",
      "зависеть=от+R", "участвовать=в+P", "отвечать|ответить=D на+V;D за+V", "благодарить|поблагодарить=V за+V")
    .mapToEntry(line -> line.substring(0, line.indexOf('=')), line -> line.substring(line.indexOf('=') + 1))
    .flatMapKeys(lemmas -> StreamEx.split(lemmas, '|'))
    .mapValues(spec -> StreamEx.split(spec, ';').map(v -> new Valence(StreamEx.split(v, ' ').<Argument>map(Slot::parse).toList())).toList())
    .toImmutableMap();

  /** Prepositional phrases of place, time, company, purpose etc. that any verb may take. */
  static final Collection<Argument> adjuncts = StreamEx.of(
      "в/во/на/при+P", "у/без/для/до/после/около/возле/вокруг/из/от/кроме+R", "с/со/за/под/над/перед+T", "через+V", "по+D")
    .<Argument>map(Slot::parse).toList();

  /** Quantity adverbs governing a genitive: «много людей». */
  static final NodePattern genAdverb = N.form("много|мало|немного|немало|несколько|сколько|столько|нисколько|множество");

  /** POS tags of passive participles (the tagger marks them STR, active ones DST). */
  static final Pattern passiveParticiple = Pattern.compile("PT(_Short)?:.*:STR:.*");

  /** Light adverbs that don't give a participle or gerund phrase arguments of its own. */
  static final NodePattern auxAdverb =
    N.form("не|уже|ещё|еще|тоже|также|только|даже|лишь|всё|все|вновь|снова|опять|всегда|никогда|так|очень|сразу|почти|совсем|вот|уж");

  /** The valences known for the lemmas of the head; empty if none are. */
  static List<Valence> get(Node head) {
    // Lemmas are lowercased before lookup. Readings that share a lemma get the same list from the
    // map, and distinct() drops the repeats.
    return StreamEx.of(head.lemmaReadings()).map(String::toLowerCase).flatCollection(l -> lexicon.getOrDefault(l, List.of())).distinct().toList();
  }

  /**
   * The cases the slot accepts with this preposition ({@code null}: without one); empty if it accepts no such
   * phrase.
   */
  static Collection<Case> prepositionCases(@Nullable Node prep, Argument argument) {
    // Only Slot arguments carry cases; for any other Argument this returns an empty set.
    if (!(argument instanceof Slot slot)) return Set.of();
    // A bare slot fits only when there is no preposition. A prepositional slot fits only a
    // preposition whose form matches its alternatives case-insensitively, so "о|об|обо" also fits
    // «Об».
    boolean fits = slot.preposition == null ? prep == null : prep != null && prep.hasForm(slot.preposition);
    return fits ? slot.cases : Set.of();
  }

  /** A nominal slot: a noun phrase in one of the cases, without a preposition or after one of the given ones. */
  static final class Slot extends Argument {
    /**
     * A regex of alternative forms, such as "о|об|обо", or null for a bare noun phrase.
     */
    final @Nullable String preposition;
    final Set<Case> cases;

    private Slot(@Nullable String preposition, Set<Case> cases) {
      // Every slot accepts the same relations; only the filler separates bare phrases from
      // prepositional ones.
      super("obj|iobj|obl.*|nmod", filler(preposition));
      this.preposition = preposition;
      this.cases = cases;
    }

    private static Slot parse(String spec) {
      // Without '+', plus is -1, so the whole spec is read as cases: "R/V" gives {R, V} with no
      // preposition.
      int plus = spec.indexOf('+');
      // An unknown case name makes valueOf throw, which fails the class initialization of the
      // lexicon.
      Set<Case> cases = StreamEx.split(spec.substring(plus + 1), '/').map(Case::valueOf).toCollection(() -> EnumSet.noneOf(Case.class));
      // "о/об/обо+P" gives the preposition "о|об|обо" and the cases {P}. Slashes become '|' so the
      // form can be used as a regex by hasForm and N.form.
      return new Slot(plus < 0 ? null : spec.substring(0, plus).replace('/', '|'), cases);
    }

    @Override
    public boolean equals(Object o) {
      // Equality looks only at the preposition and the cases; the relation is the same for every
      // slot, and the filler follows from the preposition.
      return o instanceof Slot s && Objects.equals(preposition, s.preposition) && cases.equals(s.cases);
    }

    @Override
    public int hashCode() {
      return Objects.hash(preposition, cases);
    }

    /**
     * A bare filler has no case dependent. A prepositional filler needs a case dependent with one
     * of the preposition's forms.
     */
    private static NodePattern filler(@Nullable String preposition) {
      // A subject is never a bare object, whatever its case readings.
      return preposition == null
             ? N.noDependents("case").noHeadRelation("nsubj.*|csubj.*")
             : N.withDependent("case", N.form(preposition));
    }
  }
}
