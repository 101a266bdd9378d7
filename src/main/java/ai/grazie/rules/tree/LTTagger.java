package ai.grazie.rules.tree;

import com.google.common.base.Suppliers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.languagetool.AnalyzedSentence;
import org.languagetool.AnalyzedToken;
import org.languagetool.AnalyzedTokenReadings;
import org.languagetool.JLanguageTool;
import org.languagetool.Language;
import org.languagetool.chunking.Chunker;
import org.languagetool.synthesis.Synthesizer;
import org.languagetool.tagging.disambiguation.Disambiguator;

/**
 * A {@link Tagger} backed by a LanguageTool language: its tagger and chunkers, its disambiguator
 * for tagging in context, and its synthesizer.
 */
@NullMarked
public class LTTagger extends Tagger {
  /** Pseudo-tags that LanguageTool adds at sentence and paragraph edges; they are no readings of the word. */
  private static final Set<String> edgeTags =
    Set.of(JLanguageTool.SENTENCE_START_TAGNAME, JLanguageTool.SENTENCE_END_TAGNAME, JLanguageTool.PARAGRAPH_END_TAGNAME);

  private final Language language;
  private final Supplier<Disambiguator> disambiguator;

  public LTTagger(Language language) {
    this(language, language::getDisambiguator);
  }

  /** @param disambiguator asked once, on the first tagging in context */
  public LTTagger(Language language, Supplier<Disambiguator> disambiguator) {
    this.language = language;
    // The supplier is called at most once, when disambiguation is first needed, and its result is
    // reused afterwards.
    this.disambiguator = Suppliers.memoize(disambiguator::get);
  }

  /** Tags the tokens the way LanguageTool analyzes a sentence: tagging, chunking, disambiguation, post-disambiguation chunking. */
  @Override
  public List<Tree.Token> tagTokens(List<String> tokens, @Nullable Runnable checkCancelled) {
    // Empty input returns before tagging; otherwise the sentence-start pseudo-token would receive
    // the sentence-end mark.
    if (tokens.isEmpty()) return List.of();
    List<String> forms = StreamEx.of(tokens).map(this::normalizeToken).toList();
    // Cancellation is checked before each costly step: tagging, and then disambiguation.
    if (checkCancelled != null) checkCancelled.run();
    List<AnalyzedTokenReadings> tagged = tag(forms);

    // Slot 0 holds the sentence-start pseudo-token that LanguageTool's sentence analysis starts
    // with, so token i sits at i + 1, here and in analyzed.
    AnalyzedTokenReadings[] array = new AnalyzedTokenReadings[tagged.size() + 1];
    array[0] = new AnalyzedTokenReadings(new AnalyzedToken("", JLanguageTool.SENTENCE_START_TAGNAME, null), 0);
    int start = 0;
    for (int i = 0; i < tagged.size(); i++) {
      AnalyzedTokenReadings token = tagged.get(i);
      // Start positions add up the lengths of the tagged tokens: "Он", " ", "шёл" start at 0, 2
      // and 3.
      token.setStartPos(start);
      if (i > 0) token.setWhitespaceBefore(tagged.get(i - 1).getToken());
      start += token.getToken().length();
      array[i + 1] = token;
    }
    // the sentence ends at its last non-whitespace token
    int last = array.length - 1;
    while (last > 1 && array[last].isWhitespace()) last--;
    // If every token is whitespace, the first real token still gets the sentence-end mark.
    array[last].setSentEnd();

    if (checkCancelled != null) checkCancelled.run();
    AnalyzedTokenReadings[] analyzed;
    try {
      analyzed = disambiguator.get().disambiguate(new AnalyzedSentence(array)).getTokens();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    Chunker postChunker = language.getPostDisambiguationChunker();
    // The chunker tags the analyzed tokens in place, through a list view of the array.
    if (postChunker != null) postChunker.addChunkTags(Arrays.asList(analyzed));

    List<Tree.Token> result = new ArrayList<>(tokens.size());
    int offset = 0;
    for (int i = 0; i < tokens.size(); i++) {
      // Offsets add up the raw token lengths, so they index the original text even if
      // normalization changed a form.
      result.add(new Tree.Token(offset, forms.get(i), tokens.get(i), toReadings(analyzed[i + 1])));
      offset += tokens.get(i).length();
    }
    return result;
  }

  /** Tags the word alone, with no disambiguation. */
  @Override
  public Tree.Token tagSingleToken(String token) {
    String form = normalizeToken(token);
    // A single form yields a single token of readings, whose offset is 0.
    return new Tree.Token(0, form, token, toReadings(tag(List.of(form)).getFirst()));
  }

  private List<AnalyzedTokenReadings> tag(List<String> forms) {
    try {
      List<AnalyzedTokenReadings> tagged = language.getTagger().tag(forms);
      Chunker chunker = language.getChunker();
      if (chunker != null) chunker.addChunkTags(tagged);
      return tagged;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The readings of one analyzed token, without LanguageTool's sentence-edge pseudo-tags and empty readings. */
  public List<Tree.Reading> toReadings(AnalyzedTokenReadings token) {
    // Empty POS tags and lemmas become null, and a reading left with neither is dropped.
    // distinct() merges readings that become equal after this.
    return StreamEx.of(token.getReadings())
      .remove(t -> t.getPOSTag() != null && edgeTags.contains(t.getPOSTag()))
      .remove(t -> nonEmpty(t.getPOSTag()) == null && nonEmpty(t.getLemma()) == null)
      .map(t -> new Tree.Reading(nonEmpty(t.getPOSTag()), nonEmpty(t.getLemma())))
      .distinct()
      .toList();
  }

  private static @Nullable String nonEmpty(@Nullable String s) {
    return s == null || s.isEmpty() ? null : s;
  }

  /** The forms that LanguageTool's synthesizer gives for {@code lemma} with POS tags matching the regex {@code targetPos}. */
  @Override
  public List<String> synthesize(String form, String lemma, String srcPos, String targetPos) {
    Synthesizer synthesizer = language.getSynthesizer();
    // Returns a new mutable list even when there is no synthesizer, so callers may change either
    // result.
    if (synthesizer == null) return new ArrayList<>();
    try {
      // The true flag makes LanguageTool read targetPos as a regex rather than as an exact tag.
      return StreamEx.of(synthesizer.synthesize(new AnalyzedToken(form, srcPos, lemma), targetPos, true)).distinct().toMutableList();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
