package ai.grazie.rules.example;

import ai.grazie.ner.model.SentenceWithNERAnnotations;
import ai.grazie.text.TextRange;
import ai.grazie.tree.model.SentenceWithTreeDependencies;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Reads CoNLL-U: sentence blocks separated by blank lines, each with a {@code # text = …} line and token lines
 * of 10 tab-separated columns, of which ID, FORM, HEAD, DEPREL and MISC ({@code NER=LABEL}) are used.
 * Multiword-token lines ({@code 1-2}) and empty nodes ({@code 1.1}) are skipped.
 * A mistake in the input throws {@link Check.UserError} with a one-line message.
 */
@NullMarked
public final class Conllu {
  /**
   * \s? takes at most one space after "=", so "# text =  Hi" keeps a leading space in the text.
   */
  private static final Pattern textComment = Pattern.compile("#\\s*text\\s*=\\s?(.*)");

  private Conllu() {}

  /**
   * One sentence block. {@code tree} is null when the block has no token lines: the sentence is unparsed.
   * {@code ner} is null when no token has an {@code NER=} label.
   */
  public record Sentence(String text, @Nullable SentenceWithTreeDependencies tree, @Nullable SentenceWithNERAnnotations ner) {}

  public static List<Sentence> parse(String content) {
    List<Sentence> result = new ArrayList<>();
    List<String> lines = content.lines().toList();
    int blockStart = 0;
    // The extra pass at i == size ends the last block when the file has no trailing blank line.
    for (int i = 0; i <= lines.size(); i++) {
      if (i == lines.size() || lines.get(i).isBlank()) {
        // blockStart + 1 turns the 0-based index into a 1-based line number for messages.
        Sentence sentence = parseBlock(lines.subList(blockStart, i), blockStart + 1);
        if (sentence != null) result.add(sentence);
        blockStart = i + 1;
      }
    }
    return result;
  }

  /** The block's sentence, or null for a block of other comments only; {@code firstLine} is its line number in the file. */
  private static @Nullable Sentence parseBlock(List<String> block, int firstLine) {
    String text = null;
    List<String[]> tokens = new ArrayList<>();
    List<Integer> tokenLines = new ArrayList<>();
    for (int i = 0; i < block.size(); i++) {
      String line = block.get(i);
      if (line.startsWith("#")) {
        Matcher m = textComment.matcher(line);
        if (m.matches()) text = m.group(1);
        continue;
      }
      // The limit -1 keeps trailing empty columns, so a line ending in empty fields still counts
      // 10.
      String[] columns = line.split("\t", -1);
      if (columns.length != 10) throw error(firstLine + i, "expected 10 tab-separated columns, found " + columns.length);
      // Only integer IDs are tokens; range and decimal IDs still need 10 columns but are dropped.
      if (columns[0].matches("\\d+")) {
        tokens.add(columns);
        tokenLines.add(firstLine + i);
      }
    }
    if (text == null) {
      // A block of other comments only, or an empty block, yields no sentence.
      if (tokens.isEmpty()) return null;
      throw error(firstLine, "the sentence has no '# text = ...' line");
    }
    if (tokens.isEmpty()) return new Sentence(text, null, null);

    // All IDs are collected first so that a HEAD may name a later token.
    Set<String> ids = new HashSet<>();
    for (String[] token : tokens) ids.add(token[0]);
    SentenceWithTreeDependencies.Node[] nodes = new SentenceWithTreeDependencies.Node[tokens.size()];
    List<SentenceWithNERAnnotations.Annotation> entities = new ArrayList<>();
    String prevLabel = null;
    int offset = 0;
    for (int i = 0; i < tokens.size(); i++) {
      String[] token = tokens.get(i);
      String id = token[0], form = token[1], head = token[6];
      // Forms are looked up in order, each after the previous token's end: for "a a" the two
      // tokens get 0-1 and 2-3.
      int start = text.indexOf(form, offset);
      if (start < 0) throw error(tokenLines.get(i), "token '" + form + "' not found in the text after offset " + offset);
      // HEAD "0" marks the root; any other HEAD must name another token of the block.
      if (!head.equals("0") && (head.equals(id) || !ids.contains(head))) {
        throw error(tokenLines.get(i), "HEAD " + head + " of token " + id + " names no other token");
      }
      TextRange range = new TextRange(start, start + form.length());
      nodes[i] = new SentenceWithTreeDependencies.Node(id, head, range, token[7]);
      offset = range.getEndExclusive();

      // consecutive tokens with the same label make one entity ("New York")
      String label = nerLabel(token[9]);
      // Adjacent tokens with the same label merge, so two neighboring entities of one label become
      // one.
      if (label != null && label.equals(prevLabel)) {
        TextRange entity = entities.removeLast().getRange();
        entities.add(new SentenceWithNERAnnotations.Annotation(new TextRange(entity.getStart(), range.getEndExclusive()), label));
      } else if (label != null) {
        entities.add(new SentenceWithNERAnnotations.Annotation(range, label));
      }
      prevLabel = label;
    }
    SentenceWithNERAnnotations ner = entities.isEmpty() ? null
      : new SentenceWithNERAnnotations(text, entities.toArray(SentenceWithNERAnnotations.Annotation[]::new));
    return new Sentence(text, new SentenceWithTreeDependencies(text, nodes, null), ner);
  }

  /** The label of an {@code NER=LABEL} entry in the MISC column, or null. */
  private static @Nullable String nerLabel(String misc) {
    for (String entry : misc.split("\\|")) {
      // An empty "NER=" entry is ignored; the first non-empty one wins.
      if (entry.startsWith("NER=") && entry.length() > 4) return entry.substring(4);
    }
    return null;
  }

  private static Check.UserError error(int line, String message) {
    return new Check.UserError("line " + line + ": " + message);
  }
}
