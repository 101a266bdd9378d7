package ai.grazie.rules.ru;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TreeSupport;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * The agreement features of one reading of a word: gender, number, person, case and animacy, read from the
 * Russian tagger's POS tags ({@code ADJ:Posit:Fem:Nom}, {@code NN:Anim:Masc:PL:R}, {@code VB:Real:INTR:IMPFV:Sin:P3}).
 * A null feature is unknown or irrelevant and unifies with any value. Plural forms have no gender.
 */
@NullMarked
final class InflectedForm {
  enum Gender { Masc, Fem, Neut }
  enum Number { Sin, PL }
  enum Person { P1, P2, P3 }
  enum Animacy { Inanim, Anim }

  /** The genders «я» and «ты» may agree in. */
  static final Collection<Gender> P12Genders = List.of(Gender.Masc, Gender.Fem);

  /** Main words that may take a plural predicate: coordinated ones, «я с другом», collective quantities. */
  static final NodePattern isPossiblyPlural = NodePattern.or(
    N.withDependent("conj"),
    N.withDependent("nmod", Case.T.posPattern.withDependent("case", N.form("с|со"))),
    N.lemma("большинство|меньшинство|ряд|часть|множество|половина|масса"));

  /** Main words that may take a singular predicate though tagged plural: a quoted title, as «Известия» сообщила. */
  static final NodePattern isPossiblySingular = N.directlyAfter(RussianTreePatterns.openingQuotations);

  /** Masculine nouns of profession that also take feminine agreement: «врач пришла». */
  private static final String professions =
    "врач|доктор|директор|профессор|инженер|бухгалтер|редактор|автор|секретарь|министр|юрист|программист|архитектор|адвокат";

  private static final String agreeingPos = "(ADJ:(Posit|MPR|Short)|PT|PT_Short|Ord|Num|VB:(Real|Past|Fut|IMP)):.*";
  private static final String nominalPos = "(NN|PNN|ADJ:(Posit|MPR)|PT|Ord):.*";
  private static final Pattern animateAccusative = Pattern.compile(".*(ого|его|ых|их)", Pattern.CASE_INSENSITIVE);

  final @Nullable Gender gender;
  final @Nullable Number number;
  final @Nullable Person person;
  final @Nullable Case caze;
  final @Nullable Animacy animacy;

  InflectedForm(@Nullable Gender gender, @Nullable Number number, @Nullable Person person, @Nullable Case caze, @Nullable Animacy animacy) {
    // Plural forms drop gender, so plural readings that differ only in gender are equal and get
    // deduplicated.
    this.gender = number == Number.PL ? null : gender;
    this.number = number;
    this.person = person;
    this.caze = caze;
    this.animacy = animacy;
  }

  /** The forms of the agreeing readings of an adjective, participle, pronoun-adjective, numeral or finite verb. */
  static List<InflectedForm> fromPosTags(Node node) {
    // nonNull drops readings with no agreement feature, and distinct merges readings that parse
    // alike.
    return StreamEx.of(node.posReadings()).filter(p -> p.matches(agreeingPos)).map(p -> parse(p, node.form(), null)).nonNull().distinct().toList();
  }

  /** The forms of the nominal readings of a noun phrase's main word, third person unless a pronoun says otherwise. */
  static List<InflectedForm> fromNPHead(Node node) {
    // Pronouns (PNN) take person from their own tag. Other nominals default to third person.
    return StreamEx.of(node.posReadings()).filter(p -> p.matches(nominalPos))
      .map(p -> parse(p, node.form(), p.startsWith("PNN") ? null : Person.P3)).nonNull().distinct().toList();
  }

  private static @Nullable InflectedForm parse(String pos, String form, @Nullable Person defaultPerson) {
    Gender gender = null;
    Number number = null;
    Person person = defaultPerson;
    Case caze = null;
    Animacy animacy = null;
    // A later segment overwrites an earlier one. A segment that is neither a listed feature nor a
    // Case name leaves the values as they are.
    for (String segment : pos.split(":")) {
      switch (segment) {
        case "Masc", "Fem", "Neut" -> gender = Gender.valueOf(segment);
        case "Sin", "PL" -> number = Number.valueOf(segment);
        case "P1", "P2", "P3" -> person = Person.valueOf(segment);
        // Name and Fam readings count as animate.
        case "Anim", "Name", "Fam" -> animacy = Animacy.Anim;
        case "Inanim" -> animacy = Animacy.Inanim;
        case "2R" -> caze = Case.R;
        default -> caze = StreamEx.of(Case.values()).findFirst(c -> c.toString().equals(segment)).orElse(caze);
      }
    }
    boolean nominal = pos.startsWith("NN") || pos.startsWith("PNN");
    // An agreeing word's tag has a gender only in the singular, so a gender implies Sin. For
    // example, ADJ:Posit:Fem:Nom parses as {Fem:Sin:Nom}.
    if (!nominal && gender != null) number = Number.Sin;
    // An adjective's masculine or plural accusative is the genitive form for animate nouns: «вижу красивого кота».
    if (pos.matches("(ADJ|PT|Ord):.*") && caze == Case.V && gender != Gender.Fem && gender != Gender.Neut) {
      // The ending decides: «красивого» gives Anim, «красивый» gives Inanim.
      animacy = animateAccusative.matcher(form).matches() ? Animacy.Anim : Animacy.Inanim;
    }
    // Animacy alone gives nothing to agree on, so such a reading yields null.
    if (gender == null && number == null && person == null && caze == null) return null;
    return new InflectedForm(gender, number, person, caze, animacy);
  }

  /** The forms plus their copies with the given number. */
  static StreamEx<InflectedForm> addNumber(Collection<InflectedForm> forms, Number number) {
    // The result has twice as many forms, with the originals first.
    return StreamEx.of(forms).append(StreamEx.of(forms).map(f -> new InflectedForm(f.gender, number, f.person, f.caze, f.animacy)));
  }

  /** The feminine gender of a masculine noun of profession, which may agree in either. */
  static @Nullable Gender additionalGender(Node noun) {
    return noun.hasPos("NN:Anim:Masc:Sin:.*") && noun.hasLemma(professions) ? Gender.Fem : null;
  }

  boolean matchesCase(Collection<Case> cases) {
    return caze == null || caze.isCoveredBy(cases);
  }

  /** The form with both forms' features, or null if some feature differs. */
  @Nullable InflectedForm unify(InflectedForm other) {
    // pick returns null both when the values differ and when both are null. The check below tells
    // these apart by comparing the inputs.
    Number n = pick(number, other.number);
    // Gender is ignored in the plural, so {Masc} unifies with {PL} into {PL}.
    Gender g = n == Number.PL ? null : pick(gender, other.gender);
    Person p = pick(person, other.person);
    Case c = pick(caze, other.caze);
    Animacy a = pick(animacy, other.animacy);
    // For example, {Fem:Sin} and {Sin:Nom} give {Fem:Sin:Nom}, and {Masc} and {Fem} give null.
    // {Masc:Sin} and {PL} also give null because their numbers differ.
    if (n == null && number != other.number || g == null && n != Number.PL && gender != other.gender ||
        p == null && person != other.person || c == null && caze != other.caze || a == null && animacy != other.animacy) {
      return null;
    }
    return new InflectedForm(g, n, p, c, a);
  }

  /** The common value, the only one given, or null if they differ or none is given. */
  private static <T> @Nullable T pick(@Nullable T v1, @Nullable T v2) {
    // Enum constants compare by identity.
    return v1 == null ? v2 : v2 == null || v1 == v2 ? v1 : null;
  }

  /** The form without case and person, or null if nothing is left. */
  @Nullable InflectedForm removeCasePerson() {
    return gender == null && number == null && animacy == null ? null : new InflectedForm(gender, number, null, null, animacy);
  }

  InflectedForm withGender(Gender gender) {
    return new InflectedForm(gender, number, person, caze, animacy);
  }

  /**
   * Re-inflects the target word to this form, in one of the given cases where this form has none. The main word of
   * the phrase keeps its inherent gender and animacy; an agreeing word takes the main word's animacy if this form has
   * none. Null if the tagger can synthesize no other form.
   */
  @Nullable NodeCorrector inflect(Node target, Node main, Set<Case> cases) {
    boolean isMain = target == main;
    // This form's own animacy comes first, then the main noun's tag. It stays null if neither
    // gives one.
    Animacy anim = animacy != null ? animacy : main.hasPos("NN:(Anim|Name|Fam):.*") ? Animacy.Anim : main.hasPos("NN:Inanim:.*") ? Animacy.Inanim : null;
    TreeSupport support = target.tree().treeSupport();
    List<String> forms = StreamEx.of(target.posReadings()).filter(p -> p.matches(isMain ? nominalPos : agreeingPos))
      .flatCollection(pos -> {
        // The reading's tag is quoted so it matches only itself. The wanted form is the regex
        // built by targetPos.
        List<String> result = support.inflectNode(target, Pattern.quote(pos), targetPos(pos, isMain, cases));
        // Only an adjective-like word that is masculine or plural and in the accusative alone has
        // two forms differing by animacy. The ending picks the one that matches anim.
        boolean byAnimacy = !isMain && anim != null && cases.equals(Set.of(Case.V)) && pos.matches("(ADJ|PT|Ord):.*") &&
                            (number == Number.PL || gender == Gender.Masc);
        return byAnimacy ? StreamEx.of(result).filter(s -> animateAccusative.matcher(s).matches() == (anim == Animacy.Anim)).toList() : result;
      })
      .remove(s -> s.equalsIgnoreCase(target.form())).distinct().toList();
    return forms.isEmpty() ? null : NodeCorrector.replace(target, forms);
  }

  /** The POS regex of the wanted form of a reading: its features replaced by this form's, the rest kept. */
  private String targetPos(String pos, boolean isMain, Set<Case> cases) {
    // Limit -1 keeps trailing empty segments, so joining restores the tag's shape.
    String[] segments = pos.split(":", -1);
    boolean nominal = isMain && (pos.startsWith("NN") || pos.startsWith("PNN"));
    // Nominals and tags containing Sin have their own number slot. Otherwise PL sits in the gender
    // slot, as in ADJ:Posit:PL:Nom next to ADJ:Posit:Fem:Nom.
    boolean separateNumber = nominal || List.of(segments).contains("Sin");
    // Segment 0, the part of speech, is never replaced.
    for (int i = 1; i < segments.length; i++) {
      String s = segments[i];
      // A main noun keeps its inherent gender, because this branch runs only for agreeing words.
      if (!nominal && (s.matches("Masc|Fem|Neut") || s.equals("PL") && !separateNumber)) {
        // For example, ADJ:Posit:Fem:Nom with this form {PL} and cases {V} becomes
        // ADJ:Posit:PL:(V). A singular form with unknown gender allows any gender.
        segments[i] = number == Number.PL ? "PL" : gender != null ? gender.name() : number == Number.Sin ? "(Masc|Fem|Neut)" : s;
      } else if (s.matches("Sin|PL") && number != null) {
        segments[i] = number.name();
      } else if (s.matches("P[123]") && person != null) {
        segments[i] = person.name();
      } else if (s.matches("Nom|2?[RP]|D|V|T")) {
        // Every case slot, including 2R and 2P, becomes an alternation of the allowed cases.
        segments[i] = StreamEx.of(cases).joining("|", "(", ")");
      }
    }
    return String.join(":", segments);
  }

  @Override
  public boolean equals(Object o) {
    // All five features count, so equal forms collapse under distinct().
    return o instanceof InflectedForm f && gender == f.gender && number == f.number && person == f.person && caze == f.caze && animacy == f.animacy;
  }

  @Override
  public int hashCode() {
    return Objects.hash(gender, number, person, caze, animacy);
  }

  @Override
  public String toString() {
    return StreamEx.of(gender, number, person, caze, animacy).nonNull().joining(":", "{", "}");
  }
}
