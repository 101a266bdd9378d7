package ai.grazie.rules.ru;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.or;

/** Node patterns of Russian words, punctuation and clauses shared by the Russian rules. */
@NullMarked
class RussianTreePatterns {
  /** «ёлочки» first, then „лапки“, and the English-style and straight quotes also seen in Russian texts. */
  static final Quotes quotes = new Quotes("«» „“ “” ‘’ \"\"");

  /**
   * A single , . ; : ! or ? in any token, or a run of two or more of . ! ? … as punctuation, plus
   * ellipses and arrows.
   */
  static final NodePattern commaOrStronger =
    or(CommonPatterns.ellipsis, N.form("[,.;:!?]"), PUNCT.form("[.!?…]{2,}"), CommonPatterns.arrow);

  static final NodePattern definitelyOpeningQuotations = N.form("[«„‘]");
  /** Also ’, which may be an apostrophe too. */
  static final NodePattern definitelyClosingQuotations = N.form("[»’]");
  /**
   * “ ” and " may open or close, so their role comes from their position in the text.
   */
  private static final NodePattern ambiguousQuotation = N.form("[“”\"]");
  static final NodePattern anyQuotation = or(definitelyOpeningQuotations, definitelyClosingQuotations, ambiguousQuotation);
  /**
   * „ is always opening, while “ opens only when it stands in opening position.
   */
  static final NodePattern openingQuotations = or(definitelyOpeningQuotations, ambiguousQuotation.and(Quotes.openingPosition));
  /** Includes “, which closes „. */
  static final NodePattern closingQuotations = or(definitelyClosingQuotations, ambiguousQuotation.and(Quotes.closingPosition));

  /** Dashes and hyphens that may stand for them; callers exclude the unspaced hyphen of compounds where it matters. */
  static final NodePattern dashes = or(CommonPatterns.DASH_NODE, CommonPatterns.dashLikeHyphens);

  static final NodePattern infinitive = N.pos("VB:INF.*");
  /**
   * Covers present, past, future and imperative tags, but not VB:INF.
   */
  private static final String finitePos = "VB:(Real|Past|Fut|IMP).*";
  /** A finite verb, or a predicate with a finite copula or auxiliary («будет делать», «был рад»). */
  static final NodePattern finiteVerb = or(N.pos(finitePos), N.withDependent("cop|aux(:pass)?", N.pos(finitePos)));
  /** A clause head: a verb, a predicative word or short form, or a word with its own subject, copula or auxiliary. */
  static final NodePattern clause = or(N.pos("VB:.*|PRDC|ADJ:Short.*|PT_Short.*"), N.withDependent("nsubj.*|csubj.*|cop|aux.*"));

  /** An interrogative or relative word; «как» is added by the callers where they need it. */
  static final NodePattern whWord = N.form(
    "кто|кого|кому|кем|ком|что|чего|чему|чем|чём|котор.*|как(ой|ая|ое|ие|ого|ому|им|ом|ую|их|ими)|" +
    "чей|чья|чьё|чье|чьи|чь(его|ему|им|ей|ю|их|ими)|где|куда|откуда|когда|зачем|почему|отчего|сколько|насколько");
  /** A wh-word, or a phrase whose first dependent is one (or is built on one): «в каком городе», «куда ты идёшь». */
  static final NodePattern whPhrase = or(whWord, N.withDependent(".*",
    CommonPatterns.firstChildPhrase.andOr(whWord, N.withDependent("det|amod|nmod", whWord.beforeHead()))));

  /** A word of Latin letters. */
  static final NodePattern foreignWord = N.form("[a-z][a-z\\d'’.&-]*");
  /** Punctuation glued between letters, a sign of a missing space: «слово,слово». */
  static final NodePattern wordInternalPunctuation = N.form(".*\\p{L}[.,;:!?)]+\\p{L}.*");
  /** A token that hides a boundary: glued punctuation, a dash between words, or whitespace inside. */
  static final NodePattern tokenizerOvermerges = or(wordInternalPunctuation, N.form("\\p{L}+[–—]\\p{L}+"), N.form(".*\\s.*"));

  /**
   * Adversative conjunctions, matched by form.
   */
  static final NodePattern aNo = N.form("а|но");
  /** Intensifiers that may stand before «чтобы», «когда», «если»: «именно когда». */
  static final NodePattern emphasis = N.form("именно|только|лишь|особенно|даже|исключительно");
  static final NodePattern toLiboNibud = N.form("то|либо|нибудь");

  /** The wh-word that opens the clause: the first one before the clause head that belongs to no nested clause. */
  static @Nullable Node findWh(Node clause) {
    // Scans from the start of the clause's phrase up to and including the head, and stops at the
    // sentence end.
    for (Node n = clause.phraseStart(); n != null && !n.isAfter(clause); n = n.nextNode()) {
      // skip(1) leaves out n itself, so a wh-word that is itself a clause head still counts. The
      // takeWhile stops at the clause, so only clause heads strictly between the two rule n out.
      if (whWord.matches(n) && n.isInPhraseOf(clause) && n.hierarchy().takeWhile(h -> h != clause).skip(1).noneMatch(RussianTreePatterns.clause::matches)) {
        return n;
      }
    }
    // Null when no wh-word before the head belongs to this clause.
    return null;
  }

  /** The preposition of a nominal: its first case dependent before it. */
  static @Nullable Node findOwnPreposition(Node node) {
    // Case dependents after the node are ignored. Dependents are in sentence order, so when there
    // are several the leftmost one wins.
    return node.findDependents("case").stream().filter(p -> p.isBefore(node)).findFirst().orElse(null);
  }
}
