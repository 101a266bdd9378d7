package ai.grazie.rules.uk;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.TextChange;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;

import java.util.ArrayList;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Style.EUPHONY (милозвучність): the alternating forms у/в, і/й and з/із/зі, chosen by the sounds around the word.
 * The previous word's last letter (or a pause: the sentence start or punctuation) and the next word's first letters
 * decide; where the written form differs from the one they call for, it is reported. Where both forms are fine
 * (e.g. «в»/«у» after a consonant before a vowel), or a neighbour is no Cyrillic word (a number, a Latin word), nothing
 * is reported. It needs no parse, so unparsed sentences are checked too.
 */
@NullMarked
final class Euphony extends Rule {
  /**
   * The letters counted as vowels for both the word before and the word after.
   */
  private static final String VOWELS = "аеєиіїоуюя";
  private static final String CONSONANT = "[бвгґджзйклмнпрстфхцчшщ]";

  private enum Sound { PAUSE, VOWEL, CONSONANT }

  /** The form that the sounds call for, and why. */
  private record Choice(String form, String reason) {}

  private Euphony() {
    super("Style.EUPHONY", "Милозвучність", "Чергування <i>у/в</i>, <i>і/й</i>, <i>з/із/зі</i> залежно від звуків сусідніх слів.", null,
          List.of(new Example("Він живе <b>в</b> Вінниці.", "Він живе <b>у</b> Вінниці.")));
  }

  static Rule rule() {
    return new Euphony();
  }

  @Override
  public List<Match> check(List<Tree> sentences) {
    List<Match> result = new ArrayList<>();
    for (Tree tree : sentences) {
      // Node ranges are relative to the sentence. Shifting them by its start gives offsets in the
      // whole text.
      int shift = tree.startOffset();
      for (Node node : tree.nodes()) {
        Choice choice = choose(node);
        // Nothing is reported where no rule applies or the word already has the called-for form.
        if (choice == null || choice.form.equals(node.lowForm())) continue;
        List<List<TextChange>> suggestions = StreamEx.of(NodeCorrector.replace(node, choice.form).suggestions())
          .map(changes -> StreamEx.of(changes).<TextChange>map(c -> new TextChange.Replacement(shift(c.range(), shift), c.text())).toList())
          .toList();
        result.add(new Match(this, List.of(shift(node.textRange(), shift)), "Для милозвучності " + choice.reason + " вживайте «" + choice.form + "»", suggestions));
      }
    }
    return result;
  }

  private static TextRange shift(TextRange range, int shift) {
    return new TextRange(range.start() + shift, range.end() + shift);
  }

  private static @Nullable Choice choose(Node node) {
    String form = node.lowForm();
    // Only these exact forms take part. Other words never get a choice.
    if (!form.matches("[увій]|з|із|зі")) return null;
    // Quotes are skipped, so in «в "Вінниці"» the next word is «Вінниці».
    Node next = node.forward().skip(1).findFirst(n -> !Quotes.ANY.matches(n)).orElse(null);
    Sound before = soundBefore(node);
    // No choice is made before a non-Cyrillic word or the text end, or after a number, a Latin
    // word or a symbol.
    if (next == null || before == null || !next.form().matches("\\p{IsCyrillic}.*")) return null;
    String after = next.lowForm();
    boolean vowelAfter = VOWELS.indexOf(after.charAt(0)) >= 0;
    if (form.matches("[ув]") && node.hasPos("prep.*")) {
      // These beginnings call for «у» whatever sound comes before, so they are checked first.
      if (after.matches("[вф].*|(льв|св|тв|хв).*")) return new Choice("у", "перед «в», «ф», «льв», «св», «тв», «хв»");
      if (before == Sound.CONSONANT && !vowelAfter) return new Choice("у", "між приголосними");
      if (before == Sound.PAUSE) return vowelAfter ? new Choice("в", "на початку речення чи після паузи перед голосним")
                                                   : new Choice("у", "на початку речення чи після паузи перед приголосним");
      // After a consonant before a vowel both forms are fine, so nothing is chosen.
      return before == Sound.VOWEL ? new Choice("в", "після голосного") : null;
    }
    // The POS checks keep words of the same spelling but another part of speech out.
    if (form.matches("[ій]") && node.hasPos("conj.*|part.*")) {
      // A pause wins over the next word: the sentence start always gets «і».
      if (before == Sound.PAUSE) return new Choice("і", "на початку речення чи після паузи");
      if (after.matches("[йєїяю].*")) return new Choice("і", "перед «й», «є», «ї», «я», «ю»");
      if (before == Sound.CONSONANT && !vowelAfter) return new Choice("і", "між приголосними");
      return before == Sound.VOWEL ? new Choice("й", "після голосного") : null;
    }
    if (form.matches("з|із|зі") && node.hasPos("prep.*")) {
      // A sibilant followed by a consonant takes «зі». For example, «столу» starts with «ст».
      if (after.matches("[зсшщ]" + CONSONANT + ".*")) return new Choice("зі", "перед збігом приголосних");
      // «зі» also stands before other clusters («зі Львова»): only a vowel after it calls for «з»
      if (form.equals("зі")) return vowelAfter ? new Choice("з", "перед голосним") : null;
      // Only before these sounds does a consonant before the word call for «із».
      boolean sibilant = after.matches("[зсцчшщ].*");
      if (before == Sound.CONSONANT && sibilant) return new Choice("із", "між приголосними перед свистячим чи шиплячим");
      if (before == Sound.VOWEL && !sibilant) return new Choice("з", "після голосного");
      // The remaining cases keep the written form: a consonant before with no sibilant after, or a
      // pause before a consonant.
      if (before == Sound.PAUSE && vowelAfter) return new Choice("з", "на початку речення чи після паузи перед голосним");
    }
    return null;
  }

  /** The sound before the word: a pause at the sentence start or after punctuation, else by the previous word's last letter; null after a number, a Latin word or a symbol. */
  private static @Nullable Sound soundBefore(Node node) {
    Node prev = node.back().skip(1).findFirst(n -> !Quotes.ANY.matches(n)).orElse(null);
    // A token made only of punctuation counts as a pause, just like the sentence start.
    if (prev == null || prev.form().matches("\\p{P}+")) return Sound.PAUSE;
    // Trailing apostrophes are dropped so the last letter decides.
    String last = prev.lowForm().replaceAll("['’ʼ]+$", "");
    // A word made only of apostrophes, or ending in a non-Cyrillic character, gives no sound.
    if (last.isEmpty() || !last.substring(last.length() - 1).matches("\\p{IsCyrillic}")) return null;
    return VOWELS.indexOf(last.charAt(last.length() - 1)) >= 0 ? Sound.VOWEL : Sound.CONSONANT;
  }
}
