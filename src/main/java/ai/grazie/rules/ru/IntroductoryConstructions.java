package ai.grazie.rules.ru;

import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * Introductory (parenthetical) words and expressions («конечно», «кроме того», «во-первых»), which are set off by
 * commas. An expression is recognized by its text ending at the analyzed word, and it counts as introductory only if
 * the parse doesn't make it a part of the clause: it governs nothing outside itself and isn't attached as a subject,
 * an object, a modifier or the root.
 */
@NullMarked
class IntroductoryConstructions {
  /** Expressions that are introductory whenever they stand apart from the clause structure. */
  private static final Pattern obligatory = Pattern.compile(
    "конечно|например|наверное|наверно|кстати|безусловно|разумеется|вероятно|видимо|по-видимому|по-моему|по-твоему|" +
    "во-первых|во-вторых|в-третьих|к счастью|к сожалению|к примеру|кроме того|в частности|как правило|скорее всего|" +
    "по крайней мере|с одной стороны|с другой стороны|иными словами|другими словами|во всяком случае|без сомнения");
  /** Words and expressions that are introductory in some uses only: commas around them are allowed, not required. */
  private static final Pattern optional = Pattern.compile(
    "может|может быть|кажется|правда|однако|значит|впрочем|итак|наконец|таким образом|в конце концов|в общем|главное");
  /** Attachments of a clause member, which an introductory expression doesn't have. */
  private static final String memberRelations = "root|nsubj.*|csubj.*|obj|iobj|amod|det|nummod.*|case|ccomp|xcomp|cop|aux.*|acl.*|fixed";
  /** A conjunction before an introductory expression takes no comma after it: «а кроме того, …». */
  private static final NodePattern leadingConjunction = N.form("а|и|но|да|или|либо").withHeadRelation("cc");

  /** A «may be»-type word («может», «наверное»), which the callers find parenthetical as a parataxis or with a clausal subject. */
  static final NodePattern maybeLikeAdv = N.form("может|наверное|наверно|возможно|видимо|вероятно|пожалуй|кажется");

  /** A parenthetical verb in the first person singular: «думаю», «считаю», «надеюсь». */
  static final NodePattern firstPersonSgVerbIntro =
    N.pos("VB:(Real|Fut):.*:Sin:P1").lemma("думать|считать|полагать|надеяться|верить|помнить|знать|признаться|согласиться");

  /** «правда» as a parenthetical word, not as a noun phrase: with no modifiers and no core role. */
  static final NodePattern pravda = N.form("правда").noDependents("amod|det|nmod|case").noHeadRelation("nsubj.*|i?obj");

  /** Comma licenses for the introductory expressions ending at this word; obligatory for the unambiguous ones. */
  static Collection<CommaLicense> analyze(Node node) {
    List<CommaLicense> result = new ArrayList<>();
    String text = node.tree().text();
    // Tries phrases of one to four tokens ending at this word. Several of them may match, and each
    // gets its own license.
    for (Node start : node.back().limit(4)) {
      // The text is taken as written, lowercased, with runs of whitespace collapsed to one space,
      // so a line break inside «кроме того» still matches. matches() requires the whole phrase.
      String phrase = text.substring(start.startOffset(), node.endOffset()).toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
      boolean must = obligatory.matcher(phrase).matches();
      // A single word tagged PARENTHESIS counts even though no list names it, and its commas are
      // then optional.
      boolean single = start == node && node.hasPos("PARENTHESIS");
      if ((must || single || optional.matcher(phrase).matches()) && CommaLicense.isDetached(start, node, memberRelations)) {
        Node prev = start.prevNode();
        // A coordinating conjunction right before moves the start back to it, so the comma goes
        // before «а» and not between «а» and «кроме того». Commas are required only for the
        // obligatory list.
        result.add(new CommaLicense(leadingConjunction.matches(prev) ? prev : start, node, CommaLicense.NeedCommas.around, must));
      }
    }
    return result;
  }
}
