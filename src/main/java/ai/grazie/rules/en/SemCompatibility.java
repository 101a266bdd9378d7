package ai.grazie.rules.en;

import ai.grazie.rules.en.Semantics.Animacy;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.Set;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

import static ai.grazie.rules.tree.NodePattern.N;

/** How plausible a word is in a role of a predicate, judged by the animacy the predicate expects of it. */
@NullMarked
enum SemCompatibility {
  Likely, Unlikely, Unknown;

  /** The role of the argument */
  enum Relation { Subject }

  /** Verbs whose subject is normally a thing: "the file contains", "it costs" */
  static final NodePattern needsInanimateSubject = N.lemma(
    "contain|include|comprise|consist|cost|mean|imply|indicate|entail|involve|require|cause|result|occur|happen|last|" +
    "expire|crash|compile|matter|suffice|amount|equal|correspond|constitute");

  /** Predicates whose subject is normally a person: "he decided", "she is married" */
  private static final NodePattern needsHumanSubject = N.lemma(
    "say|think|believe|decide|claim|write|read|speak|talk|tell|promise|hope|wish|plan|vote|marry|married|argue|apologize|" +
    "apologise|study|agree|ask|pray|invent|complain|smile|laugh|doubt|realize|realise|imagine|pretend|admit|deny|insist|" +
    "recommend|graduate|divorce|hire|employ");

  /** Predicates whose subject is normally a living being: "the dog sleeps" */
  private static final NodePattern needsAnimateSubject = N.lemma(
    "eat|drink|sleep|breathe|walk|swim|bite|feel|fear|love|hate|enjoy|want|wake|cry|hungry|thirsty|tired|happy|sad|angry|afraid");

  /** A clause whose predicate is a noun with a copula: "which is a person" */
  static final NodePattern nominalPredicate = N.pos("NN.*").withDependent("cop").noDependents("case");

  /** How plausible {@code subject} is as the subject of {@code predicate} */
  static SemCompatibility forSubject(Node predicate, Node subject) {
    Set<Animacy> animacies = Semantics.animacies(subject);
    // With no known animacy there is no verdict, whatever the predicate.
    if (animacies.isEmpty()) return Unknown;
    boolean human = animacies.contains(Animacy.humanLike);
    // Human-like subjects count as animate too.
    boolean animate = human || animacies.contains(Animacy.animal);
    // The lists are checked in this order, so a predicate in several is judged by the first; an
    // ambiguous subject is Likely if any of its classes fits.
    if (needsInanimateSubject.matches(predicate)) return animacies.contains(Animacy.inanimate) ? Likely : Unlikely;
    if (needsHumanSubject.matches(predicate)) return human ? Likely : Unlikely;
    if (needsAnimateSubject.matches(predicate)) return animate ? Likely : Unlikely;
    return Unknown;
  }

  /**
   * Matches when the pointed predicate and argument have this plausibility in the relation;
   * {@link NodePointer#anchor()} stands for the node where this pattern is evaluated.
   */
  NodePattern between(Relation relation, NodePointer predicate, NodePointer argument) {
    return NodePattern.custom((node, match) -> {
      Node p = resolve(predicate, node, match), a = resolve(argument, node, match);
      // A pointer that resolves to nothing means no match.
      if (p == null || a == null) return null;
      SemCompatibility verdict = switch (relation) {
        case Subject -> forSubject(p, a);
      };
      // Each constant matches only its own verdict, so Unknown.between matches the pairs nothing
      // can be said about.
      return verdict == this ? match : null;
    });
  }

  private static @Nullable Node resolve(NodePointer pointer, Node node, NodeMatch match) {
    return pointer.resolve(match.anchoredAt(node));
  }

  /** Whether the noun can follow the preposition: not a subject pronoun ("to they"), and "between" needs several */
  static boolean isPrepositionApplicable(String preposition, Node noun) {
    if (noun.hasForm("I|he|she|we|they|who|whoever")) return false;
    // "you" is allowed because it may be plural; a coordination such as "between Tom and Jerry"
    // also counts.
    if (preposition.equals("between") || preposition.equals("among")) return noun.hasPos("NNP?S|CD") || noun.hasForm("us|them|you") || noun.hasDependent("conj");
    // Anything else needs a noun, a personal pronoun, a numeral or a gerund: "to them", "for
    // swimming".
    return noun.hasPos("NN.*|PRP|CD|VBG");
  }
}
