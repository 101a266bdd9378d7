package ai.grazie.rules.example;

import ai.grazie.rules.code.CodeDetector;
import ai.grazie.rules.tree.TextRange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import org.jspecify.annotations.NullMarked;

/** The example program: {@code Check MODE FILE}, where MODE is a job ({@code code}) or a language. */
@NullMarked
public final class Check {
  private static final String USAGE = "usage: Check code FILE";

  /** A mistake of the user's (arguments, input file); main prints its message on one line and exits with 1. */
  static final class UserError extends RuntimeException {
    UserError(String message) {
      super(message);
    }
  }

  public static void main(String[] args) {
    try {
      if (args.length != 2) throw new UserError(USAGE);
      String mode = args[0];
      Path file = Path.of(args[1]);
      switch (mode) {
        case "code" -> code(read(file));
        default -> throw new UserError("unknown mode '" + mode + "'; " + USAGE);
      }
    } catch (UserError e) {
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

  /** Prints whether the text looks like code, then each code fragment as {@code start-end "text"}. */
  private static void code(String text) {
    System.out.println(CodeDetector.looksLikeCode(text) ? "looks like code" : "does not look like code");
    for (TextRange r : CodeDetector.findCodeFragments(text)) {
      System.out.println(r.start() + "-" + r.end() + " \"" + text.substring(r.start(), r.end()).replace("\n", "\\n") + "\"");
    }
  }
}
