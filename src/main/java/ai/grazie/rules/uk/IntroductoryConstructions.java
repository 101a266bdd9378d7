package ai.grazie.rules.uk;

import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * Introductory (parenthetical) words and expressions («мабуть», «на жаль», «так би мовити»), which are set off by
 * commas. An expression is recognized by its text ending at the analyzed word, and counts as introductory only if the
 * parse keeps it out of the clause: it governs nothing outside itself and isn't attached as a subject, an object, a
 * modifier or the root. Unparsed (flat) sentences give no licenses.
 */
@NullMarked
class IntroductoryConstructions {
  /** Expressions that are introductory whenever they stand apart from the clause structure. */
  private static final Pattern obligatory = Pattern.compile(
    "мабуть|наприклад|по-перше|по-друге|по-третє|на жаль|на щастя|до речі|між іншим|так би мовити|крім того|" +
    "як відомо|як на мене|на мою думку|іншими словами|з одного боку|з іншого боку|безперечно|щоправда|чесно кажучи");
  /** Attachments of a clause member, which an introductory expression doesn't have. */
  private static final String memberRelations = "root|nsubj.*|csubj.*|obj|iobj|nmod.*|amod|det|nummod.*|case|ccomp|xcomp.*|cop|aux.*|acl.*|fixed|flat.*|appos|conj";
  /** «а» before an introductory expression takes no comma after it: «А крім того, …». */
  private static final NodePattern leadingConjunction = N.form("а").withHeadRelation("cc");
  /** «наприклад» right after a comma may open a clarifying phrase, which takes no comma after it: «птахи, наприклад горобці, …». */
  private static final NodePattern clarifyingExample = N.form("наприклад").directlyAfter(CommonPatterns.comma);

  /**
   * Comma licenses for the introductory expressions ending at this word: obligatory for the unambiguous ones, optional
   * for the other words and multiword expressions that LanguageTool's tagger marks as introductory
   * (a POS with ":insert", or the reading {@code <insert>} that its chunker gives each word of a known expression).
   */
  static List<CommaLicense> analyze(Node node) {
    List<CommaLicense> result = new ArrayList<>();
    // A flat tree has no attachments, so detachment can't be judged.
    if (node.tree().isFlat()) return result;
    String text = node.tree().text();
    // The node itself and up to three words before it are tried as phrase starts. One node can
    // thus get several licenses of different lengths.
    for (Node start : node.back().limit(4)) {
      // The phrase is lowercased, its whitespace runs become one space and its apostrophes become
      // ASCII, so that both the regex and the tagger lemmas compare against one spelling.
      String phrase = text.substring(start.startOffset(), node.endOffset()).toLowerCase(Locale.ROOT)
        .replaceAll("\\s+", " ").replaceAll("[’ʼ]", "'");
      // The whole phrase must match. A «наприклад» after a comma opens a clarifying phrase and is
      // not obligatory.
      boolean must = obligatory.matcher(phrase).matches() && !clarifyingExample.matches(start);
      // A single word needs an :insert POS. In a multiword phrase every word from start to node
      // needs an <insert> reading whose lemma is the whole phrase.
      boolean tagged = start == node ? node.hasPos(".*:insert.*") :
                       start.nextUntil(node).append(node).allMatch(w -> w.tokenReadings().stream().anyMatch(r -> "<insert>".equals(r.pos()) && phrase.equals(r.lemma())));
      if ((must || tagged) && CommaLicense.isDetached(start, node, memberRelations)) {
        Node prev = start.prevNode();
        // A leading «а» is taken into the phrase, so the opening comma goes before «а», not after
        // it. The license is obligatory only when must is true.
        result.add(new CommaLicense(leadingConjunction.matches(prev) ? prev : start, node, CommaLicense.NeedCommas.around, must));
      }
    }
    return result;
  }
}
