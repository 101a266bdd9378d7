package ai.grazie.rules.example;

import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.code.CodeDetector;
import ai.grazie.rules.de.GermanRules;
import ai.grazie.rules.de.GermanTreeSupport;
import ai.grazie.rules.en.EnglishRules;
import ai.grazie.rules.en.EnglishTreeSupport;
import ai.grazie.rules.ru.RussianRules;
import ai.grazie.rules.ru.RussianTreeSupport;
import ai.grazie.rules.tree.TextChange;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.rules.uk.UkrainianRules;
import ai.grazie.rules.uk.UkrainianTreeSupport;
import ai.grazie.spell.lists.WordListWithFrequency;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;
import org.languagetool.Languages;
import org.languagetool.language.English;

/** The example program: {@code Check MODE FILE}, where MODE is a job ({@code code}) or a language. */
@NullMarked
public final class Check {
  private static final String USAGE = "usage: Check LANG|code FILE, LANG one of en, de, ru, uk";

  /** A mistake of the user's (arguments, input file); main prints its message on one line and exits with 1. */
  static final class UserError extends RuntimeException {
    UserError(String message) {
      super(message);
    }
  }

  public static void main(String[] args) {
    try {
      // Exactly a mode and a file; anything else prints the usage line and exits with 1.
      if (args.length != 2) throw new UserError(USAGE);
      String mode = args[0];
      String content = read(Path.of(args[1]));
      switch (mode) {
        case "code" -> code(content);
        case "en" -> sentences(englishSupport(), EnglishRules.rules(), content);
        // Priority rules go first in each list: the sort in check is stable, so among matches
        // starting at the same offset theirs are printed first.
        case "de" -> sentences(new GermanTreeSupport(Languages.getLanguageForShortCode("de-DE")),
                               StreamEx.of(GermanRules.priorityRules()).append(GermanRules.rules()).toList(), content);
        case "ru" -> sentences(new RussianTreeSupport(Languages.getLanguageForShortCode("ru-RU")),
                               StreamEx.of(RussianRules.highestPriorityRules()).append(RussianRules.priorityRules()).append(RussianRules.rules()).toList(), content);
        case "uk" -> sentences(new UkrainianTreeSupport(Languages.getLanguageForShortCode("uk-UA")),
                               StreamEx.of(UkrainianRules.priorityRules()).append(UkrainianRules.rules()).toList(), content);
        default -> throw new UserError("unknown mode '" + mode + "'; " + USAGE);
      }
    } catch (UserError e) {
      // Only UserError is caught; any other exception ends the program with a stack trace.
      System.err.println(e.getMessage());
      System.exit(1);
    }
  }

  static String read(Path file) {
    try {
      return Files.readString(file);
    } catch (NoSuchFileException e) {
      throw new UserError("no such file: " + file);
    } catch (IOException e) {
      throw new UserError("cannot read " + file + ": " + e);
    }
  }

  /** English's tree support, with LanguageTool's English speller dictionary as its word list. */
  public static EnglishTreeSupport englishSupport() {
    // The dictionary is loaded once here; the supplier hands out the same list each time.
    WordListWithFrequency words = new WordListWithFrequency(English.class.getResource("/org/languagetool/resource/en/hunspell/en_US.dict"));
    return new EnglishTreeSupport((English) Languages.getLanguageForShortCode("en-US"), () -> words);
  }

  /** The example's client: it applies no fixes automatically. */
  private static final RuleClient client = () -> false;

  /**
   * The caller's part: builds the tree of each CoNLL-U sentence (a flat tree where it has no parse) at its place in the
   * text (the sentences joined by single spaces), and runs every rule enabled by default for the client on the trees.
   */
  public static List<Rule.Match> check(TreeSupport support, List<Rule> rules, List<Conllu.Sentence> sentences) {
    List<Tree> trees = new ArrayList<>();
    int offset = 0;
    for (Conllu.Sentence s : sentences) {
      // A block without token lines has no parse and gets a flat tree.
      Tree tree = s.tree() == null ? Tree.createFlatTree(support, s.text()) : support.buildTree(s.tree(), s.ner());
      trees.add(tree.withStartOffset(offset));
      // The +1 is the space that joins the sentences, matching joining(" ") in sentences: "Hi."
      // and "Bye." start at 0 and 4.
      offset += s.text().length() + 1;
    }
    // Matches are ordered by their first range's start, so each match needs at least one range.
    return StreamEx.of(rules).filter(r -> r.isEnabledByDefault(client)).flatCollection(r -> r.check(trees))
      .sorted(Comparator.comparingInt(m -> m.ranges().getFirst().start())).toList();
  }

  /** Prints each sentence, then a line per match in it: {@code RULE.ID start-end "text": message => corrected | ...}. */
  private static void sentences(TreeSupport support, List<Rule> rules, String content) {
    List<Conllu.Sentence> sentences = Conllu.parse(content);
    List<Rule.Match> matches = check(support, rules, sentences);
    String text = StreamEx.of(sentences).map(Conllu.Sentence::text).joining(" ");
    int next = 0;
    for (Conllu.Sentence s : sentences) {
      int start = next, end = start + s.text().length();
      System.out.println(s.text());
      for (Rule.Match m : matches) {
        // The printed span runs from the first range's start to the last range's end, with any
        // gaps between ranges.
        int from = m.ranges().getFirst().start(), to = m.ranges().getLast().end();
        // A match belongs to the sentence its first range starts in; a start equal to end still
        // counts for this sentence.
        if (from < start || from > end) continue;
        // Each suggestion is applied to the whole text and the sentence cut out, widened by the
        // suggestion's net length change. This holds only when its changes lie within the
        // sentence: inserting one comma into 0-10 gives 0-11.
        List<String> corrected = StreamEx.of(m.suggestions()).map(c -> apply(text, c).substring(start, end + delta(c))).toList();
        System.out.println("  " + m.rule().id() + " " + from + "-" + to + " \"" + text.substring(from, to) + "\": " + m.message() +
                           (corrected.isEmpty() ? "" : " => " + String.join(" | ", corrected)));
      }
      next = end + 1;
    }
  }

  /** The text with the changes (text offsets, sorted, non-overlapping) made. */
  public static String apply(String text, List<TextChange> changes) {
    StringBuilder sb = new StringBuilder(text);
    // Changes are applied from the last to the first, so one replacement never shifts the offsets
    // of those still to come. They must be sorted and non-overlapping.
    for (TextChange c : changes.reversed()) {
      sb.replace(c.range().start(), c.range().end(), c.text());
    }
    return sb.toString();
  }

  private static int delta(List<TextChange> changes) {
    // Net length change: replacing "teh" by "the" adds 0, and inserting "," at an empty range adds
    // 1.
    return changes.stream().mapToInt(c -> c.text().length() - c.range().length()).sum();
  }

  /** Prints whether the text looks like code, then each code fragment as {@code start-end "text"}. */
  private static void code(String text) {
    System.out.println(CodeDetector.looksLikeCode(text) ? "looks like code" : "does not look like code");
    for (TextRange r : CodeDetector.findCodeFragments(text)) {
      // Line breaks are escaped so that each fragment stays on one output line.
      System.out.println(r.start() + "-" + r.end() + " \"" + text.substring(r.start(), r.end()).replace("\n", "\\n") + "\"");
    }
  }
}
