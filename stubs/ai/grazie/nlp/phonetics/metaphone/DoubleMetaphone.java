// Replacement for ai.grazie.nlp.phonetics.metaphone.DoubleMetaphone, written from this project's calls: the Double Metaphone phonetic code, from commons-codec.
package ai.grazie.nlp.phonetics.metaphone;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class DoubleMetaphone extends org.apache.commons.codec.language.DoubleMetaphone {
}
