package ai.grazie.rules.ru;

import ai.grazie.rules.tree.NodePattern;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;

/** Word classes by meaning that the Russian rules need. */
@NullMarked
class SemanticRules {
  /** Nouns of a time span, which may stand in the accusative without a preposition: «всю ночь», «целый год». */
  static final NodePattern durable = N.lemma(
    "секунда|минута|час|сутки|день|ночь|утро|вечер|неделя|месяц|год|век|лето|зима|весна|осень|время|жизнь|период|срок");
}
