package ai.grazie.rules.tree;

import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Morphology for building trees: tags tokens with {@link Tree.Reading}s and synthesizes word forms.
 */
@NullMarked
public abstract class Tagger {
  /**
   * Tags the tokens of one sentence in context, whitespace strings included.
   * @return one token per input string, in order, with its {@code rawForm} equal to that string
   *         and offsets adding up the lengths of the strings before it
   */
  public abstract List<Tree.Token> tagTokens(List<String> tokens, @Nullable Runnable checkCancelled);

  /** Tags one word out of context. */
  public abstract Tree.Token tagSingleToken(String token);

  /**
   * Forms of {@code lemma} with the POS tag {@code targetPos} (a regular expression).
   * @return a new mutable list, so that callers may filter it in place
   */
  public abstract List<String> synthesize(String form, String lemma, String srcPos, String targetPos);

  /** The canonical form of a raw token, used as the token's form and for tagging; the raw token by default. */
  public String normalizeToken(String token) {
    // Offsets come from the lengths of the raw strings, so a normalized form may differ in length
    // without moving any token's offsets.
    return token;
  }
}
