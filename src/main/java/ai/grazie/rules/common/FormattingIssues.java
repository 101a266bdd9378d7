package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.colon;
import static ai.grazie.rules.common.CommonPatterns.dot;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.tree.NodePattern.N;

/**
 * Spacing and punctuation typos that look the same in every language. The patterns carry their fixes (sentence
 * offsets); most leave the message to the caller, those taking message arguments set it themselves.
 */
@NullMarked
public final class FormattingIssues {
  private FormattingIssues() {}

  /**
   * What the fixes put between numbers and units, within IBANs and after initials.
   */
  private static final String NBSP = "\u00A0";
  private static final NodePattern notPunct = NodePattern.not(NodePattern.PUNCT);
  /**
   * One or more sentence-ending marks, or a single comma, semicolon or colon.
   */
  private static final NodePattern mark = N.form("[.!?…]+|[,;:]");
  private static final NodePattern closingQuote = Quotes.ANY.and(Quotes.closingPosition);
  /** a quoted text and the mark closing it */
  private static final Pattern STRANGELY_QUOTED = Pattern.compile("([^\\s,'`<>\"“”]([^,'`<>\"“”\\n]*[^\\s,'`<>\"“”])?)(''|``|>>|[“”\"])");

  /** The text between two nodes. */
  static String gap(Node a, Node b) {
    // Either argument order gives the same text.
    Node first = a.isBefore(b) ? a : b, second = first == a ? b : a;
    return first.tree().text().substring(first.endOffset(), second.startOffset());
  }

  /** Non-empty whitespace within a line. */
  static boolean isLineSpace(String gap) {
    // A non-breaking space counts as line space; a line break never does.
    return !gap.isEmpty() && gap.chars().allMatch(c -> c == ' ' || c == '\t' || c == '\u00A0');
  }

  private static String text(Node from, Node to) {
    return from.tree().text().substring(from.startOffset(), to.endOffset());
  }

  /** Reports {@code prev}, the anchor and {@code next} and replaces the text between the two by {@code replacement}. */
  private static NodeMatch replaceBetween(NodeMatch match, Node prev, Node next, String replacement, String message) {
    // Only the gap between prev and next is replaced; the tokens themselves are kept.
    return match.withReportedNodes(prev, next).withMessage(message)
      .withCorrector(NodeCorrector.rawReplace(prev.endOffset(), next.startOffset(), replacement));
  }

  // ---------------- dots, commas and other marks

  /**
   * A dot that ends an abbreviation or an initial: "J.", "e.g.", "etc.", "г.": after a letter, letters with dots, a
   * word tagged as an abbreviation, a common Latin one, or a short word that the tagger or the spellchecker doesn't know.
   */
  public static final NodePattern abbrOrNameDot = dot.noSpaceBefore().directlyAfter(NodePattern.or(
    N.formCaseSensitive("\\p{L}"),
    N.formCaseSensitive("(\\p{L}\\.)+\\p{L}"),
    N.pos(".*(ABK|abbr).*"),
    N.form("etc|vs|cf|ca|approx|incl|ibid"),
    N.formCaseSensitive("\\p{L}{2,4}").and(n -> n.posReadings().isEmpty() || !n.tree().treeSupport().isAcceptedBySpellchecker(n.form()))));

  /** The first of two capitalized words glued by a dot, as in "ASP.NET" or "Node.Js". */
  public static final NodePattern capitalizedDotCapitalized =
    capitalized.noSpaceAfter().directlyBefore(dot.noSpaceAfter().directlyBefore(capitalized));

  /**
   * The second of two marks glued together that don't go together, as in "word,," or "word;.", except dots
   * (ellipses) and the dot of an abbreviation before another mark ("etc.,"); the fix keeps either mark.
   */
  public static final NodePattern doublePunctuation = N.form("[,;:.]").noSpaceBefore().directlyAfter(N.form("[,;:.]"))
    .andNot(dot.directlyAfter(dot)).andNot(N.directlyAfter(abbrOrNameDot))
    .and((node, match) -> {
      Node prev = node.prevNode();
      int start = prev.startOffset(), end = node.endOffset();
      // The first suggestion keeps the earlier mark: "word,;" gives "word," and, second, "word;".
      match = match.withCorrector(NodeCorrector.rawReplace(start, end, prev.rawForm()));
      // Two equal marks, as in "word,,", would give the same suggestion twice, so only one is
      // made.
      return prev.form().equals(node.form()) ? match : match.withCorrector(NodeCorrector.rawReplace(start, end, node.rawForm()));
    })
    .and(CommonPatterns.reportWithPrevWord);

  /**
   * Marks typed to look like quotes: a pair of commas, apostrophes, backquotes or angle brackets opening a quotation
   * that the same kind of makeshift pair (or a real closing quote) closes, as in ",,Hallo''". The anchor is the
   * second mark of the opening pair; the fix puts the language's quotes around the quoted text.
   */
  public static final NodePattern strangeQuotes = N.form("[,'`<]|,,|''|``|<<").and((node, match) -> {
    String text = node.tree().text();
    // The opening pair ends at the anchor. For a one-character anchor, start also takes the
    // character before it, so ",," written as two tokens still matches.
    int start = node.endOffset() - 2;
    // The pair must begin the text or follow whitespace or one of "([:—–-", so a pair inside a
    // word opens no quotation.
    if (start < 0 || !text.substring(start, node.endOffset()).matches(",,|''|``|<<") ||
        start > 0 && !Character.isWhitespace(text.charAt(start - 1)) && "([:—–-".indexOf(text.charAt(start - 1)) < 0) return null;
    // The quoted text starts right after the pair. It has no line break, commas or quote marks,
    // and neither begins nor ends with a space.
    Matcher m = STRANGELY_QUOTED.matcher(text).region(node.endOffset(), text.length());
    if (!m.lookingAt()) return null;
    // Reported and replaced from the opening pair through the closing mark.
    return match.withReportedRange(start, m.end(), node.tree())
      .withCorrector(NodeCorrector.rawReplace(start, m.end(), node.tree().treeSupport().quote(m.group(1))));
  });

  /**
   * A comma, colon, semicolon, or a question or exclamation mark before a capital, glued to the word after it:
   * "word,word", "word ,word", "What?Yes". The fix leaves no space before the mark and one after it.
   */
  public static NodePattern punctWhitespace(Function<NodeMatch, String> message) {
    return N.form("[,;:]|[!?]+").noSpaceAfter().and((node, match) -> {
      Node prev = node.prevNode(), next = node.nextNode();
      // After a comma, semicolon or colon any letter counts; after ! or ? only a capital, so
      // "What?yes" is left alone.
      if (prev == null || next == null || !Character.isLetter(next.form().codePointAt(0)) ||
          !node.form().matches("[,;:]") && !Character.isUpperCase(next.form().codePointAt(0))) return null;
      // The whole gap from prev to next is replaced: "word ,word" gives "word, word".
      return replaceBetween(match, prev, next, node.rawForm() + " ", message.apply(match));
    });
  }

  /** Space between a word and the mark after it: "word ,", "word ." (not before an ellipsis). */
  public static NodePattern endWhitespace(Function<NodeMatch, String> message) {
    return N.form("[.!?]+|[,;:]").spaceBefore().and((node, match) -> {
      Node prev = node.prevNode(), next = node.nextNode();
      // Left alone: a mark after a dash, an opening bracket, a slash or another mark; a gap with a
      // line break; runs of dots; and a mark glued to the next word or to a dot.
      if (prev == null || prev.form().matches("[-–—(\\[{/]|[.!?,;:…]+") || !isLineSpace(gap(prev, node)) ||
          node.form().matches("\\.{2,}") || next != null && gap(node, next).isEmpty() && (notPunct.matches(next) || dot.matches(next))) return null;
      // The whole gap before the mark is removed; the word before it is reported.
      return match.withReportedNode(prev).withMessage(message.apply(match))
        .withCorrector(NodeCorrector.rawReplace(prev.endOffset(), node.startOffset(), ""));
    });
  }

  /**
   * The last token of the sentence is a comma after a clause (the sentence root matching {@code clause}), so the
   * sentence seems unfinished; the fix ends it with a dot.
   */
  public static NodePattern trailingComma(NodePattern clause, String message) {
    return CommonPatterns.comma.and(CommonPatterns.lastToken).and((comma, match) -> {
      // The last node of the comma's hierarchy is taken as the root, or the comma itself if there
      // is none.
      Node root = comma.hierarchy().reduce((a, b) -> b).orElse(comma);
      Node prev = comma.prevNode();
      // Only the comma is replaced; the previous word is reported.
      return prev == null || !clause.matches(root) ? null :
             match.withReportedNode(prev).withMessage(message).withCorrector(NodeCorrector.rawReplace(comma.textRange(), "."));
    });
  }

  /** A mark at the very start of the sentence: ", and then", "; no". Ellipses and ".NET"-like words are left alone. */
  public static NodePattern sentenceStartingPunctuation(String message) {
    // Excluded: ellipses, a dot glued to the next token (".NET") and a mark glued to a
    // parenthesis.
    return N.form("[.!?]+|[,;:]").and(CommonPatterns.firstToken).andNot(N.form("\\.{2,}"))
      .andNot(dot.noSpaceAfter()).andNot(N.noSpaceAfter().directlyBefore(CommonPatterns.parenthesis))
      .and((node, match) -> {
        Node next = node.nextNode();
        // The mark and the space after it are removed, so the next word starts the sentence.
        return next == null ? null : match.withReportedNode(next).withMessage(message)
          .withCorrector(NodeCorrector.rawReplace(node.startOffset(), next.startOffset(), ""));
      });
  }

  /**
   * A word followed by a sentence mark glued to the next word, as in "done.Then" or "What?really": the space after
   * the mark is missing. The anchor is the word before the mark. After a dot, only a capital or a word of
   * {@code conjRegex} ("" for none) counts, so that "file.txt" passes; these matches, which look like two sentences
   * run together, have the kind {@link NodeMatch.SuppressableKind#UNDECORATED_SENTENCE_SEPARATION}.
   */
  public static NodePattern wordInternalPunctuation(String message, String conjRegex) {
    // Case-insensitive for all scripts; an empty regex lets no word count as a conjunction.
    Predicate<String> conj = conjRegex.isEmpty() ? w -> false : Pattern.compile(conjRegex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).asMatchPredicate();
    // First branch: word, mark and next word are three tokens; markEnd is the mark token's end,
    // and the next word is neighbor(2).
    return NodePattern.or(
      N.formCaseSensitive(".*\\p{L}\\p{L}").directlyBefore(N.form("[.!?]+").noSpaceAround().directlyBefore(letterWord))
        .and((word, match) -> missingSpaceAfterMark(match, word, word.nextNode().endOffset(), word.neighbor(2).form(), conj, message)),
      N.formCaseSensitive("\\p{L}{2,}[.!?]+\\p{L}+").and((word, match) -> {
        // Second branch: a single token, split at its first run of marks. "done.Then" gives
        // markEnd at the word's start plus 5 and next "Then".
        Matcher m = Pattern.compile("[.!?]+").matcher(word.form());
        return m.find() ? missingSpaceAfterMark(match, word, word.startOffset() + m.end(), word.form().substring(m.end()), conj, message) : null;
      }));
  }

  private static @Nullable NodeMatch missingSpaceAfterMark(NodeMatch match, Node word, int markEnd, String next, Predicate<String> conj, String message) {
    // A capital or a listed conjunction after the mark counts as a sentence boundary.
    boolean boundary = Character.isUpperCase(next.codePointAt(0)) || conj.test(next);
    // Only the mark's last character is looked at: "What?!really" is reported though lowercase,
    // "file.txt" is not.
    String markText = word.tree().text().substring(markEnd - 1, markEnd);
    if (!boundary && markText.equals(".")) return null;
    // The report ends at the token holding the next word's last character, or at the mark if no
    // token does.
    Node last = word.tree().findNodeAt(markEnd + next.length() - 1);
    match = match.withReportedRange(word.startOffset(), last == null ? markEnd : last.endOffset(), word.tree())
      .withMessage(message).withCorrector(NodeCorrector.rawReplace(markEnd, markEnd, " "));
    return boundary ? match.withSuppressableKind(NodeMatch.SuppressableKind.UNDECORATED_SENTENCE_SEPARATION) : match;
  }

  /** The first token of a reference like "Type.member", three tokens glued by a dot. */
  public static final NodePattern possiblyChainedReference3 = N.formCaseSensitive("[\\p{L}_][\\p{L}\\d_]*").noSpaceAfter()
    .directlyBefore(dot.noSpaceAfter().directlyBefore(N.formCaseSensitive("[\\p{L}_][\\p{L}\\d_]*")));

  /**
   * A number glued to a word before or after it, as in "5apples" or "in2019" (one token or two), when {@code wordOk}
   * accepts the word (long enough to be a word of its own) and it has no tag of {@code properNounPos} (names like
   * "Windows10"); the fix inserts a space.
   */
  public static NodePattern joinedNumberWord(String message, String properNounPos, Predicate<Node> wordOk) {
    // The glued word must be all letters, accepted by wordOk, and not a proper noun.
    Predicate<Node> isWord = w -> w.form().matches("\\p{L}+") && wordOk.test(w) && !w.hasPos(properNounPos);
    return NodePattern.or(
      N.form("\\d+([.,]\\d+)?").and((number, match) -> {
        // The word after the number is tried first; the first glued word that passes is reported.
        for (Node word : StreamEx.of(number.nextNode(), number.prevNode()).nonNull()) {
          if (gap(number, word).isEmpty() && isWord.test(word)) {
            // The space goes on the side of the number that faces the word.
            int at = word.isAfter(number) ? number.endOffset() : number.startOffset();
            return match.withReportedNode(word).withMessage(message).withCorrector(NodeCorrector.rawReplace(at, at, " "));
          }
        }
        return null;
      }),
      N.form("\\d+\\p{L}{2,}|\\p{L}{2,}\\d+").and((token, match) -> {
        Matcher m = Pattern.compile("\\d+|\\p{L}+").matcher(token.form());
        // The first run of digits or letters splits the token, and word is its letter part either
        // way: "5apples" gives "apples", "in2019" gives "in".
        String first = m.find() ? m.group() : "", word = Character.isDigit(first.charAt(0)) ? token.form().substring(first.length()) : first;
        // A one-word flat tree gives the letter part its own tags for the checks of isWord.
        if (!isWord.test(Tree.createFlatTree(token.tree().treeSupport(), word).nodes().getFirst())) return null;
        // The space goes right after the first run: "5apples" becomes "5 apples".
        int at = token.startOffset() + first.length();
        return match.withMessage(message).withCorrector(NodeCorrector.rawReplace(at, at, " "));
      }));
  }

  /** More than three dots in a row, as in "wait....", in one token or several; the fix leaves three (or "…"). */
  public static NodePattern excessiveEllipsis(String message) {
    NodePattern dots = N.form("[.…]+");
    // Starts only at the first token of a run, not at dots glued to earlier dots.
    return dots.andNot(N.noSpaceBefore().directlyAfter(dots)).and((first, match) -> {
      // The run goes on while tokens are dots with no gap between them.
      List<Node> run = first.forward().takeWhile(n -> dots.matches(n) && (n == first || gap(n.prevNode(), n).isEmpty())).toList();
      String written = text(first, run.getLast());
      // "…" counts as three dots: "...." and "…." (4) are reported, "..." and "…" are not.
      if (written.replace("…", "...").length() <= 3) return null;
      // The fix is "…" if any was written, else three dots.
      return match.withMessage(message).withReportedNodes(run)
        .withCorrector(NodeCorrector.rawReplace(first.startOffset(), run.getLast().endOffset(), written.contains("…") ? "…" : "..."));
    }).and(CommonPatterns.reportWithPrevWord);
  }

  // ---------------- spaces

  /** Several spaces between two tokens on one line; the fix leaves one. The anchor is the token before them. */
  public static NodePattern multiWhiteSpace(String message) {
    return N.and((node, match) -> {
      Node next = node.nextNode();
      String gap = next == null ? "" : gap(node, next);
      // Needs at least two characters of line space; a last token, or a gap with a line break,
      // passes.
      return gap.length() < 2 || !isLineSpace(gap) ? null : replaceBetween(match, node, next, " ", message);
    });
  }

  /**
   * A bracket glued to the word outside it while the bracketed text has several words, as in "word(more words)" or
   * "(more words)word"; the fix inserts the space. Brackets around one word ("word(s)", "f(x)") are left alone.
   */
  public static NodePattern noSpaceWithBrackets(String message) {
    return NodePattern.or(
      N.form("[(\\[{]").noSpaceBefore().directlyAfter(N.formCaseSensitive(".*\\p{L}\\p{L}")).and((bracket, match) -> {
        // Looks forward for the matching bracket; a space between the two means several words.
        Node partner = partner(bracket, 1);
        return partner == null || !text(bracket, partner).contains(" ") ? null :
               replaceBetween(match, bracket.prevNode(), bracket, " ", message);
      }),
      N.form("[)\\]}]").noSpaceAfter().directlyBefore(letterWord).and((bracket, match) -> {
        Node partner = partner(bracket, -1);
        return partner == null || !text(partner, bracket).contains(" ") ? null :
               replaceBetween(match, bracket, bracket.nextNode(), " ", message);
      }));
  }

  /** The bracket that closes (direction 1) or opens (-1) the given one. */
  private static @Nullable Node partner(Node bracket, int direction) {
    String pair = "()[]{}";
    // Works only for an opening bracket with direction 1 or a closing one with -1: "(" at 0 pairs
    // with ")" at 1, and ")" at 1 with "(" at 0.
    int i = pair.indexOf(bracket.form());
    String self = bracket.form(), other = pair.substring(i + direction, i + direction + 1);
    int depth = 0;
    // Counts nesting from the bracket itself: in "((a) b)" the first "(" pairs with the last ")".
    for (Node n = bracket; n != null; n = n.neighbor(direction)) {
      if (n.form().equals(self)) depth++;
      else if (n.form().equals(other) && --depth == 0) return n;
    }
    // Null when the bracket is never closed, or opened, within the sentence.
    return null;
  }

  /** A colon with the usual spacing: glued to the word before it, a space after it. */
  public static final NodePattern properlySpacedColon = colon.noSpaceBefore().spaceAfter();

  /** A hyphen right after a properly spaced colon on the same line, as in "Items: - apples"; the fix starts a new line. */
  public static NodePattern colonDash(String message) {
    return HYPHEN_NODE.spaceAfter().directlyAfter(properlySpacedColon).and((hyphen, match) -> {
      Node colon = hyphen.prevNode();
      // Only spacing on one line is reported; a line break after the colon is already right.
      return !isLineSpace(gap(colon, hyphen)) ? null : replaceBetween(match, colon, hyphen, "\n", message);
    });
  }

  /**
   * An IBAN not grouped by four characters with non-breaking spaces, in one token or in groups with other spaces,
   * as in "DE89370400440532013000"; the fix groups it.
   */
  public static NodePattern ibanFormatting(String message) {
    NodePattern group = N.formCaseSensitive("[A-Z\\d]{1,4}");
    // Starts at a country code and check digits, not at a group glued to the token before it.
    return N.formCaseSensitive("[A-Z]{2}\\d{2}[A-Z\\d]{0,30}").andNot(N.noSpaceBefore().directlyAfter(group)).and((start, match) -> {
      StringBuilder iban = new StringBuilder(start.form());
      Node end = start;
      // Groups are joined while each is one line-space character away and the IBAN is under 34
      // characters. The last group may carry it past 34, which the length check then rejects.
      for (Node n = start.nextNode(); n != null && group.matches(n) && gap(end, n).length() == 1 && isLineSpace(gap(end, n)) && iban.length() < 34; n = n.nextNode()) {
        iban.append(n.form());
        end = n;
      }
      // Inserts NBSP after every four characters but the last: "DE89370400440532013000" gives
      // "DE89 3704 0044 0532 0130 00" with non-breaking spaces, and none at the end for a multiple
      // of four.
      String grouped = iban.toString().replaceAll("(.{4})(?!$)", "$1" + NBSP);
      // Only lengths from 15 to 34; text that is already grouped this way is left alone.
      if (iban.length() < 15 || iban.length() > 34 || text(start, end).equals(grouped)) return null;
      return match.withMessage(message).withReportedRange(start.startOffset(), end.endOffset(), start.tree())
        .withCorrector(NodeCorrector.rawReplace(start.startOffset(), end.endOffset(), grouped));
    });
  }

  /**
   * A number and a unit after it (matching one of {@code unitRegexes}, case-sensitively) without a non-breaking
   * space between them: glued together, or, if {@code alsoOtherSpaces}, separated by another space ("25€", "25 %").
   * The anchor is the number, or the token that starts with it.
   */
  public static NodePattern spacesAfterNumbers(List<String> unitRegexes, String message, boolean alsoOtherSpaces) {
    // Group 1 takes the space before the unit; the lookahead stops a unit from matching the start
    // of a longer word or number.
    Pattern unit = Pattern.compile("(\\s*)(?:" + String.join("|", unitRegexes) + ")(?![\\p{L}\\d])");
    // Skips tokens glued after a token ending in a digit, so a number split into tokens is checked
    // once, from its start.
    return N.form("\\d+([.,]\\d+)*\\D*").andNot(N.noSpaceBefore().directlyAfter(N.form(".*\\d"))).and((number, match) -> {
      Tree tree = number.tree();
      Matcher digits = Pattern.compile("\\d+([.,]\\d+)*").matcher(number.form());
      // The unit may share the number's token, as in "25€", so the number ends after its digits,
      // not at the token's end.
      int numberEnd = number.startOffset() + (digits.lookingAt() ? digits.end() : 0);
      Matcher m = unit.matcher(tree.text()).region(numberEnd, tree.text().length());
      if (!m.lookingAt()) return null;
      String gap = m.group(1);
      // A single NBSP is fine. Other spaces are reported only with alsoOtherSpaces, and only
      // within one line.
      if (gap.equals(NBSP) || !gap.isEmpty() && !(alsoOtherSpaces && isLineSpace(gap))) return null;
      // The gap, possibly empty, becomes one NBSP.
      return match.withMessage(message).withReportedRange(number.startOffset(), m.end(), tree)
        .withCorrector(NodeCorrector.rawReplace(numberEnd, numberEnd + gap.length(), NBSP));
    });
  }

  /**
   * Initials of first names before a last name ({@code lastName}, or any capitalized word if null) want
   * non-breaking spaces after their dots ("J.Lennon", "J. R. Tolkien"); a non-breaking space after the last name
   * gets the other message. The anchor is the first initial; {@code exception} marks sequences that aren't initials.
   */
  public static NodePattern spacesWithNameInitials(@Nullable NodePattern lastName, String msgAfterInitial,
                                                   String msgOnlyBetweenInitialsAndName, NodePattern exception) {
    NodePattern initial = N.formCaseSensitive("\\p{Lu}").directlyBefore(dot.noSpaceBefore());
    NodePattern name = lastName != null ? lastName : N.formCaseSensitive("\\p{Lu}\\p{Ll}+");
    // Only the first initial: no initial two tokens back.
    return initial.andNot(N.withNeighbor(-2, initial)).andNot(exception).and((first, match) -> {
      List<NodeCorrector> fixes = new ArrayList<>();
      Node n = first;
      while (initial.matches(n)) {
        // neighbor(2) skips the initial's dot.
        Node afterDot = n.neighbor(2);
        if (afterDot == null) return null;
        // endOffset + 1 is the end of the dot glued to the initial; in "J.Lennon" the NBSP is
        // inserted there.
        if (!gap(n.nextNode(), afterDot).equals(NBSP)) fixes.add(NodeCorrector.rawReplace(n.endOffset() + 1, afterDot.startOffset(), NBSP));
        n = afterDot;
      }
      // The chain must end at a last name, or nothing is reported.
      if (!name.matches(n)) return null;
      Tree tree = first.tree();
      // Missing spaces after initials are reported first; the space after the name is judged only
      // when those are right.
      if (!fixes.isEmpty()) {
        return match.withMessage(msgAfterInitial).withReportedRange(first.startOffset(), n.endOffset(), tree).withCorrector(NodeCorrector.joinAll(fixes));
      }
      Node next = n.nextNode();
      // The NBSP after the last name becomes a plain space.
      return next == null || !gap(n, next).equals(NBSP) ? null : match.withMessage(msgOnlyBetweenInitialsAndName)
        .withReportedRange(n.startOffset(), next.endOffset(), tree).withCorrector(NodeCorrector.rawReplace(n.endOffset(), next.startOffset(), " "));
    });
  }

  // ---------------- hyphens

  /**
   * A hyphen glued to the word before it with a line break or space after it, where the two parts written together
   * make a word the spellchecker knows: "ge- macht" gives "gemacht".
   */
  public static NodePattern wordSplittingHyphen(String message) {
    return HYPHEN_NODE.noSpaceBefore().spaceAfter().directlyAfter(letterWord).directlyBefore(CommonPatterns.lowerCase).and((hyphen, match) -> {
      Node prev = hyphen.prevNode(), next = hyphen.nextNode();
      // Reported only when the spellchecker knows the joined word; replacing from prev through
      // next drops both the hyphen and the space.
      String joined = prev.form() + next.form();
      return !hyphen.tree().treeSupport().isAcceptedBySpellchecker(joined) ? null :
             match.withReportedNodes(prev, next).withMessage(message).withCorrector(NodeCorrector.replaceNodes(prev, next, joined));
    });
  }

  /** A hyphen after a space, glued to the word after it, as in "the -word"; the fix removes it. */
  public static NodePattern leadingHyphen(String message) {
    // Only the hyphen is removed; the space before it stays.
    return HYPHEN_NODE.spaceBefore().noSpaceAfter().directlyBefore(letterWord).and((hyphen, match) ->
      match.withReportedNode(hyphen.nextNode()).withMessage(message).withCorrector(NodeCorrector.rawReplace(hyphen.textRange(), "")));
  }

  /**
   * A hyphen between two words with a space on one side only, as in "start- up" or "start -up". By default the fix
   * removes the space ({@code extraSpaceMsg}). Contexts, tested at the hyphen:
   * {@code dashContexts}, where the hyphen separates and the fix adds the missing space ({@code missingSpaceMsg});
   * {@code fineContexts}, which are left alone;
   * {@code joinContexts}, where the spaces go however the hyphen is spaced, on one side or both;
   * {@code ownFixes}, patterns for hyphens spaced on one side or both that bring their own fix and message.
   */
  public static NodePattern singleHyphenWhitespace(String extraSpaceMsg, String missingSpaceMsg, NodePattern dashContexts,
                                                   NodePattern fineContexts, NodePattern joinContexts, NodePattern ownFixes) {
    NodePattern hyphen = HYPHEN_NODE.directlyAfter(notPunct).directlyBefore(notPunct);
    // At least one side spaced, with no line break on either side.
    NodePattern spaced = hyphen.and(n -> isLineSpace(gap(n.prevNode(), n) + gap(n, n.nextNode())));
    // Exactly one side spaced.
    NodePattern oneSided = spaced.and(n -> gap(n.prevNode(), n).isEmpty() != gap(n, n.nextNode()).isEmpty());
    return NodePattern.or(
      spaced.and(ownFixes),
      spaced.and(joinContexts).and(spacing("-", extraSpaceMsg)),
      oneSided.and(dashContexts).andNot(fineContexts).and(spacing(" - ", missingSpaceMsg)),
      oneSided.andNot(fineContexts).and(spacing("-", extraSpaceMsg)));
  }

  private static NodePattern spacing(String hyphenWithSpaces, String message) {
    // Replaces the hyphen and the gaps around it: "start- up" gives "start-up" with "-" and "start
    // - up" with " - ".
    return NodePattern.custom((hyphen, match) -> replaceBetween(match, hyphen.prevNode(), hyphen.nextNode(), hyphenWithSpaces, message));
  }

  /** A spaced hyphen between two named entities or capitalized words, as in "James Bond - Agent 007". */
  public static final NodePattern twoEntities = HYPHEN_NODE
    .directlyAfter(NodePattern.or(N.label(".+"), CommonPatterns.capitalizedMiddle))
    .directlyBefore(NodePattern.or(N.label(".+"), capitalized))
    .and(n -> !gap(n.prevNode(), n).isEmpty() || !gap(n, n.nextNode()).isEmpty());

  /** A hyphen that opens text set off by hyphens, as in "a -very- good idea": spaced before, glued after, closed later. */
  public static final NodePattern hyphenTextHighlightingStart = HYPHEN_NODE.spaceBefore().noSpaceAfter()
    .and(n -> n.forward().skip(2).anyMatch(h -> HYPHEN_NODE.matches(h) && gap(h.prevNode(), h).isEmpty() && (h.nextNode() == null || !gap(h, h.nextNode()).isEmpty())));

  // ---------------- brackets and quotes

  /**
   * An opening parenthesis in the place of a closing one: glued to the word before it, after an unclosed "(" and with
   * no ")" after it, as in "one (two( three"; the fix turns it into ")".
   */
  public static final NodePattern unpairedParentheses = CommonPatterns.openingParen.and(Quotes.closingPosition)
    .and(n -> n.back().skip(1).mapToInt(b -> b.form().equals("(") ? 1 : b.form().equals(")") ? -1 : 0).sum() > 0 &&
              n.forward().skip(1).noneMatch(CommonPatterns.closingParen::matches))
    .correct(NodeCorrector.replace(")"))
    .and(CommonPatterns.reportWithPrevWord);

  /**
   * A straight double quote with wrong spacing, its role told by its place among the straight quotes of the sentence
   * (first, third... open): glued to the word outside it ({@code missingMsg}) or spaced from the quoted text
   * ({@code extraMsg}).
   */
  public static NodePattern quoteWhitespace(String missingMsg, String extraMsg) {
    return N.form("\"").and((quote, match) -> {
      List<Node> quotes = StreamEx.of(quote.tree().nodes()).filter(n -> n.form().equals("\"")).toList();
      // With an odd number of straight quotes their roles cannot be told apart, so none is
      // reported.
      if (quotes.size() % 2 != 0) return null;
      // Even positions (0, 2...) open, odd ones close.
      boolean opening = quotes.indexOf(quote) % 2 == 0;
      Node outer = quote.neighbor(opening ? -1 : 1), inner = quote.neighbor(opening ? 1 : -1);
      if (inner == null) return null;
      // A quote glued to the word outside it is reported first; the inner spacing is checked only
      // otherwise.
      if (outer != null && gap(quote, outer).isEmpty() && notPunct.matches(outer)) {
        return opening ? replaceBetween(match, outer, quote, " ", missingMsg) : replaceBetween(match, quote, outer, " ", missingMsg);
      }
      // Only a gap of spaces on the same line is removed; no gap, or a line break, is left alone.
      if (!isLineSpace(gap(quote, inner))) return null;
      return opening ? replaceBetween(match, quote, inner, "", extraMsg) : replaceBetween(match, inner, quote, "", extraMsg);
    });
  }

  /**
   * A quote of the language spaced like its opposite: an opening-only mark in closing position or the reverse, as
   * in "a “word“ here"; the fix puts the right mark. {@code apostropheExceptions} are marks used as apostrophes.
   */
  public static NodePattern openingQuoteSpaceMismatch(String message, NodePattern apostropheExceptions) {
    return Quotes.ANY.andNot(apostropheExceptions).and((quote, match) -> {
      Quotes quotes = quote.tree().treeSupport().getAllQuotes();
      String form = quote.form(), right = null;
      boolean opener = quotes.canBeOpeningQuote(form), closer = quotes.canBeClosingQuote(form);
      boolean openingPlace = Quotes.openingPosition.matches(quote), closingPlace = Quotes.closingPosition.matches(quote);
      // Only a mark that can serve one role, in a place that allows only the other, is swapped.
      if (opener && !closer && closingPlace && !openingPlace) right = quotes.openingToClosing(form);
      if (closer && !opener && openingPlace && !closingPlace) right = quotes.closingToOpening(form);
      return right == null ? null : match.withMessage(message).withCorrector(NodeCorrector.rawReplace(quote.textRange(), right));
    });
  }

  /**
   * Both spacing checks of paired marks; when a closing mark and an opening one right after it both need fixing
   * (as in "a)(b"), they are reported once, at the closing mark, with one fix doing both.
   */
  public static NodePattern joinAdjacentFixes(NodePattern opening, NodePattern closing) {
    // The second branch reports an opening mark only if the mark before it does not match closing,
    // so a pair is reported once.
    return NodePattern.or(
      NodePattern.custom((node, match) -> {
        // closing runs on the incoming match, so its correctors extend match's; the subList below
        // drops the ones match already had.
        NodeMatch closed = closing.match(node, match);
        Node next = node.nextNode();
        NodeMatch opened = closed == null || next == null ? null : opening.match(next);
        if (opened == null) return closed;
        List<NodeCorrector> fixes = new ArrayList<>(closed.correctors().subList(match.correctors().size(), closed.correctors().size()));
        fixes.addAll(opened.correctors());
        // Each corrector gives its first suggestion; those changes, deduplicated, are joined into
        // one fix.
        NodeCorrector fix = NodeCorrector.joinAll(StreamEx.of(fixes).flatMap(c -> c.suggestions().stream().limit(1)).flatMap(List::stream)
          .distinct().map(c -> NodeCorrector.rawReplace(c.range(), c.text())).toList());
        // One range over both marks, plus each mark's own ranges.
        match = match.withCorrector(fix).withReportedRange(new TextRange(node.startOffset(), next.endOffset()), node.tree());
        for (TextRange range : StreamEx.of(closed.reportedRanges()).append(opened.reportedRanges())) {
          match = match.withReportedRange(range, node.tree());
        }
        String message = closed.message();
        return message == null ? match : match.withMessage(message);
      }),
      opening.andNot(NodePattern.custom(n -> closing.matches(n.prevNode()))));
  }

  /** A mark glued before a closing quote ({@code neighbor(2)} is the token after the quote): "word.»". */
  public static final NodePattern punctBeforeQuote = mark.noSpaceAfter().directlyBefore(closingQuote);

  /** A mark, a closing quote and another mark ending the sentence: "word.»." (the anchor is the first mark). */
  public static final NodePattern punctQuoteSentenceEnd = punctBeforeQuote.withNeighbor(2, mark.noSpaceBefore().and(CommonPatterns.lastWord));

  /** The dot of an abbreviation before a closing quote that ends the sentence, with no sentence dot: "н. э.»"; the fix adds it. */
  public static final NodePattern missingSentenceDotAfterQuotedAbbreviation = abbrOrNameDot.directlyBefore(closingQuote.and(CommonPatterns.lastToken))
    .and((dot, match) -> match.withReportedRange(CommonPatterns.withPrevWord(dot.nextNode()), dot.tree())
      .withCorrector(NodeCorrector.insertAfter(dot.nextNode(), ".")));

  /** A mark glued after a closing quote that follows a word, as in "word»?"; the fix moves the mark inside the quotes. */
  public static final NodePattern movePunctBeforeQuote = mark.noSpaceBefore().directlyAfter(closingQuote.directlyAfter(NodePattern.not(mark)))
    .and((p, match) -> {
      Node quote = p.prevNode();
      // The mark and the quote swap places: "word»?" becomes "word?»".
      return match.withReportedNode(quote).withCorrector(NodeCorrector.rawReplace(quote.startOffset(), p.endOffset(), p.rawForm() + quote.rawForm()));
    });

  /** A mark glued before a closing quote with no mark after it, as in "word.»"; the fix moves the mark after the quotes. */
  public static NodePattern movePunctAfterQuote() {
    // Skipped when a mark is glued after the quote, as in "word.».".
    return punctBeforeQuote.andNot(N.directlyBefore(N.directlyBefore(mark.noSpaceBefore()))).and((p, match) -> {
      Node quote = p.nextNode();
      // "word.»" becomes "word».".
      return match.withReportedNode(quote).withCorrector(NodeCorrector.rawReplace(p.startOffset(), quote.endOffset(), quote.rawForm() + p.rawForm()));
    });
  }

  /** A colon of an emoji shortcode such as ":smile:". */
  public static final NodePattern namedEmojiInColons = NodePattern.or(
    colon.noSpaceAfter().directlyBefore(N.form("[\\w+-]+").noSpaceAfter().directlyBefore(colon)),
    colon.noSpaceBefore().directlyAfter(N.form("[\\w+-]+").noSpaceBefore().directlyAfter(colon)));
}
