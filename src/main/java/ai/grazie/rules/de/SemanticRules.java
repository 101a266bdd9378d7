package ai.grazie.rules.de;

import ai.grazie.rules.tree.NodePattern;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;

/** Word classes by meaning: days of the week, currencies, verbs introducing direct speech. */
@NullMarked
class SemanticRules {
  /** A weekday noun: "Sonntag" in "Bild am Sonntag", "Montag" in "Montag, 3.5.2021". */
  static final NodePattern dayOfWeek =
    N.pos("SUB.*").lemma("Montag|Dienstag|Mittwoch|Donnerstag|Freitag|Samstag|Sonnabend|Sonntag");

  /** A weekday abbreviation ("Mo", "Di"); a dot after it is not a boundary. */
  static final NodePattern daysOfWeekAbbr = N.formCaseSensitive("Mo|Di|Mi|Do|Fr|Sa|So");

  /** A currency noun, also in compounds: "34,23 Euro", "US-Dollar". */
  static final NodePattern currencyName =
    N.form("(\\p{L}+-)?(euro|cent|dollar|franken|rappen|pfund|yen|yuan|rubel|kronen?|zloty)s?");

  /** A verb of saying or thinking that introduces direct speech: "sagte", "meinte er", "glaubte". */
  static final NodePattern directSpeechVerb = N.pos("VER.*").lemma(
    "sagen|meinen|fragen|antworten|rufen|erklären|erzählen|erwidern|entgegnen|behaupten|betonen|flüstern|schreien|" +
    "murmeln|berichten|glauben|denken|schreiben");
}
