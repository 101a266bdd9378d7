package ai.grazie.rules.tree;

import ai.grazie.nlp.langs.Language;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.NullMarked;

/**
 * Gives each POS tag of a language a small number, so that a token's tag set can be kept as a sorted
 * {@code short[]} (see {@code Tree.Token.sortedPosIds}). Numbers are handed out in order of first sight.
 */
@NullMarked
final class PosEnumerator {
  /**
   * One numbering per language, shared by every tree of that language, so their ids are
   * comparable.
   */
  private static final Map<Language, PosEnumerator> byLanguage = new ConcurrentHashMap<>();
  private final Map<String, Short> ids = new ConcurrentHashMap<>();
  private final AtomicInteger count = new AtomicInteger();

  private PosEnumerator() {}

  static PosEnumerator forLanguage(Language language) {
    return byLanguage.computeIfAbsent(language, __ -> new PosEnumerator());
  }

  /** A new array with the ids of the given tags, in the same order */
  short[] enumerate(List<String> posTags) {
    short[] result = new short[posTags.size()];
    for (int i = 0; i < result.length; i++) {
      // ConcurrentHashMap.computeIfAbsent assigns atomically, so concurrent callers always get the
      // same id for the same tag.
      result[i] = ids.computeIfAbsent(posTags.get(i), this::nextId);
    }
    return result;
  }

  private Short nextId(String tag) {
    int id = count.getAndIncrement();
    // Ids run from 0 to 32767. The counter still rises when this throws, so past the limit every
    // new tag fails.
    if (id > Short.MAX_VALUE) throw new IllegalStateException("Too many POS tags, can't add " + tag);
    return (short) id;
  }
}
