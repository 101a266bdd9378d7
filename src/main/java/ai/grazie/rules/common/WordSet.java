package ai.grazie.rules.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jspecify.annotations.NullMarked;

/** Word lists bundled with the library. */
@NullMarked
public final class WordSet {
  private WordSet() {}

  /** The lines of the UTF-8 resource at {@code path} from the classpath root ("en/words.txt"), blank ones included. */
  public static List<String> loadLines(String path) {
    // The class loader takes the path relative to the classpath root, without a leading slash.
    InputStream stream = WordSet.class.getClassLoader().getResourceAsStream(path);
    if (stream == null) throw new IllegalStateException("Missing resource " + path);
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      // All lines are collected before the reader is closed, and closing the reader also closes
      // the resource stream.
      return reader.lines().toList();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
