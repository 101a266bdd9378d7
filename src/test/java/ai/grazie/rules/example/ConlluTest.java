package ai.grazie.rules.example;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ConlluTest {
  @Test
  void inputMistakesAreOneLineUserErrors() {
    assertEquals("line 2: token 'Ho' not found in the text after offset 0", assertThrows(Check.UserError.class, () -> Conllu.parse("""
      # text = Hi there.
      1\tHo\t_\t_\t_\t_\t0\troot\t_\t_
      """)).getMessage());
    // Token 2 points at head 5, which does not exist in a two-token sentence, and the error is
    // reported on token 2's line, 3.
    assertEquals("line 3: HEAD 5 of token 2 names no other token", assertThrows(Check.UserError.class, () -> Conllu.parse("""
      # text = Hi there.
      1\tHi\t_\t_\t_\t_\t0\troot\t_\t_
      2\tthere\t_\t_\t_\t_\t5\tadvmod\t_\t_
      """)).getMessage());
  }
}
