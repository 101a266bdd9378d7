// Replacement for ai.grazie.nlp.langs.Language, written from this project's calls: the languages the rules serve, found by ISO 639-1 code.
package ai.grazie.nlp.langs;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public enum Language {
  ENGLISH("en"), GERMAN("de"), RUSSIAN("ru"), UKRAINIAN("uk");

  private final String iso;

  Language(String iso) {
    this.iso = iso;
  }

  public static final class Companion {
    private Companion() {}

    /** The language with this two-letter code ({@code "en"}), or null for a language not listed here. */
    public static @Nullable Language parse(String shortCode) {
      for (Language language : values()) {
        if (language.iso.equals(shortCode)) return language;
      }
      return null;
    }
  }
}
