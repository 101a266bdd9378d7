package ai.grazie.rules.tree;

import ai.grazie.rules.common.Quotes;

import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.languagetool.Languages;

/** A minimal tree support over LanguageTool's English for the engine's tests: no crazy parses, English quotes. */
@NullMarked
final class EnglishTestSupport extends TreeSupport {
  static final EnglishTestSupport INSTANCE = new EnglishTestSupport();
  private static final Quotes quotes = new Quotes("“” ‘’ \"\"");
  private static final CrazyParseDetector noCrazyParses = new CrazyParseDetector() {
    @Override
    protected List<NodePattern> crazyRelations() {
      return List.of();
    }
  };

  private EnglishTestSupport() {
    super(Languages.getLanguageForShortCode("en-US"));
  }

  @Override
  public CrazyParseDetector crazyParseDetector() {
    return noCrazyParses;
  }

  @Override
  public String quote(String text) {
    return "“" + text + "”";
  }

  @Override
  public Quotes getAllQuotes() {
    return quotes;
  }
}
