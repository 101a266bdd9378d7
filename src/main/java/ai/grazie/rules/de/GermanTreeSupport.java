package ai.grazie.rules.de;

import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.CrazyParseDetector;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.spell.lists.WordListWithFrequency;

import com.google.common.base.Suppliers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.function.Supplier;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.languagetool.Language;
import org.languagetool.rules.spelling.morfologik.MorfologikSpeller;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * German tree support over LanguageTool's German tagger: „…“ quotes, the German quotation marks and the typical
 * misparses of German sentences.
 */
@NullMarked
public class GermanTreeSupport extends TreeSupport {
  /** The German pairs, the Swiss and French guillemets, and the English and straight quotes seen in German text. */
  static final Quotes quotes = new Quotes("„“ ‚‘ »« ›‹ «» ‹› “” ‘’ \"\"");

  /** Nouns are capitalized in German, so only words with a reading and no noun reading should be lower-case. */
  private static final NodePattern lowerCase = N.anyPos().noPos("(SUB|EIG).*");

  /**
   * LanguageTool's German spelling rule needs a native Hunspell library, which some platforms lack (Linux on Arm);
   * its dictionary in Morfologik's form needs none. Its speller isn't thread-safe, hence the synchronization below.
   */
  private static final Supplier<MorfologikSpeller> speller = Suppliers.memoize(() -> {
    try {
      // The memoizing supplier loads the dictionary on first use, and every instance shares that
      // one speller.
      return new MorfologikSpeller("/de/hunspell/de_DE.dict");
    } catch (IOException e) {
      // A missing or unreadable dictionary shows up as an unchecked exception from speller.get(),
      // not when the class loads.
      throw new UncheckedIOException(e);
    }
  });

  public GermanTreeSupport(Language language) {
    // With no word list the supplier gives null, so the spelling checks below fall back to the
    // Morfologik dictionary.
    this(language, () -> null);
  }

  public GermanTreeSupport(Language language, Supplier<@Nullable WordListWithFrequency> hunspell) {
    super(language, hunspell);
    // This is only checked when assertions are enabled; otherwise a non-German language goes
    // through without complaint.
    assert language.getShortCode().equals("de");
  }

  /** The German rules read named-entity labels (PERSON, ORGANIZATION, PRODUCT...). */
  @Override
  public boolean needsNer() {
    return true;
  }

  /** Without a word list, asks LanguageTool's German dictionary. */
  @Override
  public boolean isAcceptedBySpellchecker(String word) {
    // The word list is asked for on every call, so whether the fallback is used is decided per
    // query.
    if (hunspell.get() != null) return super.isAcceptedBySpellchecker(word);
    MorfologikSpeller s = speller.get();
    // One lock on the shared speller serializes lookups from all instances and threads.
    synchronized (s) {
      return !s.isMisspelled(word);
    }
  }

  /** Without a word list, the same as {@link #isAcceptedBySpellchecker}. */
  @Override
  public boolean isSuggestedBySpellchecker(String word) {
    // Without a word list, a word counts as suggested exactly when the dictionary accepts it.
    return hunspell.get() != null ? super.isSuggestedBySpellchecker(word) : isAcceptedBySpellchecker(word);
  }

  @Override
  public boolean isTrulyLowerCase(Node node) {
    // A token with no reading fails anyPos(), so unknown words are never treated as truly
    // lower-case.
    return lowerCase.matches(node);
  }

  @Override
  public CrazyParseDetector crazyParseDetector() {
    return GermanCrazyParseDetector.INSTANCE;
  }

  @Override
  public String quote(String text) {
    // Always the German „…“ pair, whatever quotes the text itself uses.
    return "„" + text + "“";
  }

  @Override
  public Quotes getAllQuotes() {
    return quotes;
  }

  /** Attachments a parser of German gets wrong; the comma rules that honor crazy parses ignore these nodes. */
  static final class GermanCrazyParseDetector extends CrazyParseDetector {
    /**
     * There is a single shared instance; the pattern list it returns is static and never changes.
     */
    static final GermanCrazyParseDetector INSTANCE = new GermanCrazyParseDetector();

    /**
     * A node matching any one of these patterns is taken as misattached to its head.
     */
    private static final List<NodePattern> relations = List.of(
      // a prepositional phrase taken for the subject: "Mit dem Auto fährt er"
      N.withHeadRelation("nsubj(:pass)?").withDependent("case"),
      // one of two subjects of the same predicate
      N.withHeadRelation("nsubj(:pass)?").and(n -> n.head() != null && n.head().findDependents("nsubj(:pass)?").size() > 1),
      // a function word with arguments of its own
      N.withHeadRelation("aux(:pass)?|cop|mark|case|det|cc|punct")
        .withDependent("nsubj(:pass)?|csubj(:pass)?|i?obj|obl|nmod|advcl|acl(:relcl)?|[xc]comp|parataxis"),
      // a relative clause with neither a verb nor a copula
      N.withHeadRelation("acl:relcl").noPos("VER.*").noDependents("cop|aux(:pass)?"),
      // a finite verb taken for a noun modifier
      N.withHeadRelation("amod|det|nummod|case").anyPos().onlyPos("VER:[123]:.*")
    );

    private GermanCrazyParseDetector() {}

    @Override
    protected List<NodePattern> crazyRelations() {
      return relations;
    }
  }
}
