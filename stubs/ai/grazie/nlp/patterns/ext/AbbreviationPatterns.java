// Replacement for ai.grazie.nlp.patterns.ext.AbbreviationPatterns, written from this project's calls: finds a language's dotted abbreviations; lists German ones that take no dot.
package ai.grazie.nlp.patterns.ext;

import ai.grazie.nlp.langs.Language;
import ai.grazie.nlp.patterns.Pattern;
import ai.grazie.nlp.patterns.RegexPattern;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.NullMarked;

@NullMarked
public final class AbbreviationPatterns {
  private AbbreviationPatterns() {}

  /** German units and names that are written without a dot, each with the dot wrongly added. */
  public static final Collection<String> germanMistakenlyDotted =
    List.of("cm.", "dl.", "kg.", "km.", "kWh.", "mg.", "ml.", "mm.", "EUR.", "GmbH.");

  /** Abbreviations written with dots, by language; the parts of "z.B." may also stand apart ("z. B.", "z.\u00A0B."). */
  private static final Map<Language, List<String>> dotted = Map.of(Language.GERMAN, List.of(
    "z.B.", "d.h.", "u.a.", "o.Ä.", "u.Ä.", "u.U.", "i.d.R.", "z.T.", "v.a.", "s.o.", "s.u.", "o.g.", "m.E.", "u.v.m.",
    "usw.", "bzw.", "ca.", "vgl.", "ggf.", "evtl.", "inkl.", "zzgl.", "etc.", "bspw.", "sog.", "geb.", "gem.",
    "Nr.", "Dr.", "Prof.", "Str.", "Tel.", "Abs.", "Abb.", "Bd.", "Jh.", "Mio.", "Mrd."));

  /**
   * Case-sensitively finds the language's dotted abbreviations with their dots, not inside a longer word,
   * allowing one space or no-break space after each inner dot.
   */
  public static Pattern withPunctCaseSensitive(Language language) {
    List<String> abbreviations = dotted.get(language);
    if (abbreviations == null) throw new IllegalArgumentException("No abbreviations are listed for " + language);
    return new RegexPattern("(?<![\\p{L}\\d])(?:" + abbreviations.stream()
      .sorted(Comparator.comparingInt(String::length).reversed())
      .map(a -> a.substring(0, a.length() - 1).replace(".", "\\.[ \\u00A0]?") + "\\.")
      .collect(Collectors.joining("|")) + ")");
  }
}
