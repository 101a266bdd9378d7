/*
 * Finds spans of source code inside text using regex heuristics. findCodeFragments first runs
 * foldExpressions, which keeps matching foldableExpression and marks each match in a shared
 * BitSet. An ExpressionFoldedSequence view then reads those characters as '$', so nested calls and
 * dotted chains collapse step by step while every position still lines up with the input. The
 * folded text is either accepted whole by a symbol-versus-word count, or scanned with the codeLike
 * patterns, whose ranges are sorted and merged. looksLikeCode calls it code when the merged ranges
 * cover more than 70% of the input.
 */
package ai.grazie.rules.code;

import ai.grazie.nlp.patterns.AggregatedPattern;
import ai.grazie.nlp.patterns.Pattern;
import ai.grazie.nlp.patterns.RegexPattern;
import ai.grazie.nlp.patterns.standard.LikelyPatterns;
import ai.grazie.text.TextRange;

import java.util.BitSet;
import java.util.List;
import java.util.Locale;

import kotlin.text.Regex;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;

/**
 * This class provides a naive approach to code detection.
 */
@NullMarked
public class CodeDetector {
    private static final String idTail = "[a-zA-Z0-9_$]{0,50}";
    /**
     * A word starting with a letter, '_' or '$' plus up to 50 identifier characters, or a run of 1
     * to 100 '$', which is how a folded expression reads.
     */
    private static final String id = "(?:\\b[a-zA-Z_$]" + idTail + "\\b|\\${1,100})";
    /**
     * A dotted identifier chain, a number with an optional word suffix such as 10L, or a quoted
     * run without whitespace.
     */
    private static final String atomicExpr = "(" + id + "(\\." + id + ")*|\\b[0-9]+\\w*|['\"]\\S*['\"])";
    private static final String anyOp = "[-+*/%]|[<>!]=?|&&?|\\|\\|?";
    /**
     * The possessive *+ never gives back operator-operand pairs, so "a + b - c" is consumed as one
     * expression.
     */
    private static final String possiblyExpr = "(- ?)?" + atomicExpr + "( ?(" + anyOp + ") ?(-? )?" + atomicExpr + ")*+";
    /**
     * Expressions with fewer than two spaced operators are dropped, so lone phrases like "a + b"
     * are not reported.
     */
    private static final Pattern likelyExpr = new RegexPattern(possiblyExpr) {
        // replaceAll strips '-' and '/' from anyOp, so "x - y - z" has no counting operator, while
        // "a + b * c" has two (" +" and " *") and is kept.
        private final RegexPattern spaceOp = new RegexPattern(" (?:" + anyOp.replaceAll("[-/]", "") + ")");

        @Override
        public List<TextRange> find(CharSequence text) {
            // keep only matches with at least two space-prefixed operators
            return super.find(text).stream().filter(r -> spaceOp.find(text.subSequence(r.getStart(), r.getEndExclusive())).size() >= 2).toList();
        }
    };
    /**
     * Also matches sized C integer names such as uint32_t or int8.
     */
    private static final String primitiveType = "u?(byte|short|int((8|16|32|64)(_t)?)?|long)|float|double|char|boolean|void";
    /**
     * Needs at least two comma-separated expressions in parentheses, and the exclusion drops
     * groups made only of letters, digits, commas, dots, spaces and quotes, so "(red, green,
     * blue)" is filtered while "(a + b, c)" stays.
     */
    private static final Pattern bareCallArgs = new RegexPattern(
        "\\(" + possiblyExpr + ", ?(" + possiblyExpr + "(, ?)?){0,100}\\)"
    ) {
        @Override
        public List<TextRange> find(CharSequence text) {
            return super.find(text);
        }
    }.exclude(new RegexPattern("\\([\\p{L}\\d,. '\"]*\\)")); // natural language

    /**
     * A half-open range such as [`a`..b).
     */
    private static final Pattern rangeWithBackticks = new RegexPattern("\\[`[^`]+`\\.\\.[^\\]]+\\)");
    /**
     * A call opening with a string or Python f-string argument, e.g. print(" or fmt(f'.
     */
    private static final Pattern callWithString = new RegexPattern(id + "\\(f?['\"]");
    private static final Pattern incompleteCall = new RegexPattern(id + "(\\." + id + ")+\\(") { // a.b.c(
        @Override
        public List<TextRange> find(CharSequence text) {
            return super.find(text);
        }
    };
    /**
     * Matches a declaration like "String string;": group 2 is the shared tail and \4 repeats it,
     * so only the first letters may differ.
     */
    private static final Pattern javaVariable = new RegexPattern("([A-Z])(" + idTail + ") ([a-z])(\\2) ?[;:,)=]") {
        @Override
        public List<TextRange> find(CharSequence text) {
            return super.find(text).stream().filter(r -> {
                // super.find returns only ranges, so the regex is re-run at each start to read
                // groups 1 and 3 and require the same letter in both cases, rejecting "Mark
                // bark,".
                var result = getRegex().matchAt(text, r.getStart());
                return result != null && result.getGroupValues().get(1).equals(result.getGroupValues().get(3).toUpperCase(Locale.ROOT));
            }).toList();
        }
    };

    /**
     * Matches a line opening a generic method, e.g. "public static void Get<T>(", with optional
     * in/out variance and tuple type arguments.
     */
    @SuppressWarnings("KotlinInternalInJava")
    private static RegexPattern cSharpGenericMethod() {
        String typeOrValueTuple = "(" + id + "|\\(" + id + "(, *" + id + ")+\\))";
        String typeParameter = "(((in|out) +)?" + typeOrValueTuple + ")";
        String modifier = "(public|private|protected|internal|static|virtual|override|abstract|sealed|async|extern|unsafe|partial|readonly) +";
        return new RegexPattern(
            "(^|\\n) *(" + modifier + ")*" + id + " +" + id + "<" + typeParameter + "(, *" + typeParameter + ")*>\\("
        ) {
            @Override
            public List<TextRange> find(CharSequence text) {
                return super.find(text);
            }
        };
    }
    /* identifier.identifier.identifier */
    private static final Pattern idChain = new RegexPattern(id + "(\\." + id + "){2,100}") {
        @Override
        public List<TextRange> find(CharSequence text) {
            return super.find(text);
        }
    };
    /**
     * The match is extended backwards over the word before it, optionally quoted, so name = "x" is
     * covered from the name.
     */
    private static final Pattern assignment = new RegexPattern("= ?['\"](.*['\"])?").expandBack(new Regex(" ?['\"]?\\w+[\"]?"));
    // f'... (python f-string)
    private static final Pattern pyFString = new RegexPattern("\\bf['\"]");
    private static final Pattern commonCharEscape = new RegexPattern("\\\\[ntbru]"); // \n \t etc.
    /**
     * Start of text or just after a newline, then any spaces.
     */
    private static final String atLineStart = "(^|\\n) *";
    // abc: defd9
    private static final Pattern keyColonValue = new RegexPattern(
        "(^|\\n) *[a-zA-Z0-9_$'\"-]+: *[a-zA-Z0-9_$'\"-]+[a-zA-Z]?($|[^%,!?;\\s\\w])"
    ) {
        // The value must end the text or be followed by a symbol that is not whitespace, a word
        // character or one of %,!?; so "Note: this is" fails on the space while a final "port:
        // 8080" matches.
        @Override
        public List<TextRange> find(CharSequence text) {
            return super.find(text);
        }
    };

    /**
     * A key ending in ':' with a key: value pair on a following line.
     */
    private static final Pattern multilineYaml = new RegexPattern("\\b[a-zA-Z0-9_$'\"-]+:\\s*\\n\\s*[a-zA-Z0-9_$'\"-]+: *[a-zA-Z0-9_$'\"-]+[a-zA-Z]");
    /**
     * Scala's "= ???" placeholder body.
     */
    private static final Pattern scalaTodo = new RegexPattern("= ?\\?\\?\\?");
    // placeholder in string formatting, like "value: {field:?}"
    private static final Pattern bracePlaceholder = new RegexPattern("\\{\\w+:\\?\\}");
    // "x", "y"
    private static final Pattern charList = new RegexPattern("['\"].['\"](, ['\"].['\"])+");
    /**
     * An empty call such as run(), optionally followed by '{', '=' or ';'.
     */
    private static final Pattern emptyParens = new RegexPattern(id + "\\(\\)( ?\\{|[=;])?") {
        @Override
        public List<TextRange> find(CharSequence text) {
            return super.find(text);
        }
    };
    /**
     * A line that starts with return and continues with an expression.
     */
    private static final Pattern returnExpr = new RegexPattern(atLineStart + "return " + possiblyExpr + ";?") {
        @Override
        public List<TextRange> find(CharSequence text) {
            return super.find(text);
        }
    };
    /**
     * Two or more modifiers, annotations or primitive types, then a capitalized type and a name,
     * e.g. "public static Foo bar".
     */
    private static final Pattern modifierList = new RegexPattern(
        atLineStart + "((public|private|internal|final|static|open|abstract|virtual|override|sealed|unsafe|extern|partial|@" + id + "|" + primitiveType + ") ){2,20}[A-Z]\\w+ \\w+"
    ) {
        @Override
        public List<TextRange> find(CharSequence text) {
            return super.find(text);
        }
    };

    /**
     * Read backwards from the closing quote and ')', the preceding text must reach an opening
     * quote, '(' and a name, as in print("hi").
     */
    private static final Pattern callStringClose = new RegexPattern("['\"]\\)") {
        @Override
        public List<TextRange> find(CharSequence text) {
            return super.find(text);
        }
    }.afterReversed(new Regex("[^'\"]*['\"]f?\\(" + "[a-zA-Z_][a-zA-Z0-9_]*")); // )'"...

    /**
     * Only the inner group is wrapped with word boundaries, and "\$\{5,\}" treats any folded
     * expression of five or more characters as code.
     */
    private static final Pattern codeLike = new AggregatedPattern(
        new Pattern[]{
            new AggregatedPattern(
                new Pattern[]{
                    new RegexPattern("\\${5,}"),
                    cSharpGenericMethod(),
                    bareCallArgs,
                    assignment,
                    pyFString,
                    keyColonValue,
                    scalaTodo,
                    javaVariable,
                    charList,
                    likelyExpr,
                    emptyParens,
                    returnExpr,
                    modifierList,
                    bracePlaceholder,
                    LikelyPatterns.IsExcelFormula
                }
            ).withWordBoundariesAround(),
            rangeWithBackticks,
            multilineYaml,
            commonCharEscape,
            incompleteCall,
            callWithString,
            callStringClose
        }
    );

    /**
     * A call whose arguments are empty, two or more typed parameters, or expressions; single-word
     * arguments like "word(s)" are excluded.
     */
    private static Pattern call() {
        String capitalizedDataType = "[A-Z][a-zA-Z_0-9]+";
        String optionalGenerics = "(<[^<>]+>)?";
        String typeName = "(" + capitalizedDataType + optionalGenerics + "|" + primitiveType + ") ";
        String parameter = typeName + id;
        String parameterChain = parameter + "(, " + parameter + "){1,100}";
        String argumentChain = possiblyExpr + "(, ?" + possiblyExpr + "){0,100}";
        return new RegexPattern(id + "\\((" + parameterChain + "|" + argumentChain + ")?\\)") {
            @Override
            public List<TextRange> find(CharSequence text) {
                return super.find(text);
            }
        }.exclude(new RegexPattern("\\w+\\(\\w+\\)"));
    }

    /**
     * Integer arithmetic sets the threshold: for 20 characters 20*7/10 = 14, so 15 covered
     * characters are needed; empty input is never code.
     */
    public static boolean looksLikeCode(CharSequence input) {
        List<ai.grazie.rules.tree.TextRange> codeLike = findCodeFragments(input);
        int coveredLength = codeLike.stream().mapToInt(ai.grazie.rules.tree.TextRange::length).sum();
        return coveredLength > input.length() * 7 / 10;
    }

    public static List<ai.grazie.rules.tree.TextRange> findCodeFragments(CharSequence input) {
        // Folding keeps the length, so the ranges below are positions in the caller's input.
        input = foldExpressions(input);

        // A mostly symbolic text is reported as a single range over the whole input.
        if (looksLikeCodeHeuristically(input)) {
            return List.of(new ai.grazie.rules.tree.TextRange(0, input.length()));
        }

        List<ai.grazie.rules.tree.TextRange> result = StreamEx.of(codeLike.find(input))
            .map(r -> new ai.grazie.rules.tree.TextRange(r.getStart(), r.getEndExclusive())).toList();
        // After sorting by start, ranges that touch are merged, so coverage is not counted twice.
        return ai.grazie.rules.tree.TextRange.mergeConditionally(StreamEx.of(result)
            .sortedByInt(ai.grazie.rules.tree.TextRange::start), ai.grazie.rules.tree.TextRange::touches);
    }

    /**
     * Each pass folds the matches into '$', so after "a.b.c" becomes "$$$$$" an enclosing f($$$$$,
     * x) can match call() on a later pass; it returns once a pass finds nothing.
     */
    private static CharSequence foldExpressions(CharSequence input) {
        ExpressionFoldedSequence folded = input instanceof ExpressionFoldedSequence e ? e
            : new ExpressionFoldedSequence(input, new BitSet(), 0);
        //noinspection InfiniteLoopStatement
        while (true) {
            List<TextRange> ranges = foldableExpression.find(folded);
            if (ranges.isEmpty()) {
                return folded;
            }
            for (TextRange range : ranges) {
                // The BitSet is indexed in the coordinates of the outermost sequence, so a
                // subsequence adds its offset.
                folded.exprIndices().set(range.getStart() + folded.offset, range.getEndExclusive() + folded.offset);
            }
        }
    }

    /**
     * Static fields initialize in textual order, so this must stay below idChain, which it reads.
     */
    private static final Pattern foldableExpression = new AggregatedPattern(
        new Pattern[]{
            call(),
            new AggregatedPattern(
                new Pattern[]{
                    idChain,
                    new RegexPattern("object ?: ?" + atomicExpr + "( ?\\{)?"), // object : fields
                    new RegexPattern("\\(\\$+\\)|(new|await) \\$+"), // ($)
                    new RegexPattern("\"[^\"]*\" \\+ " + id)
                }
            ).withWordBoundariesAround()
        }
    );

    /**
     * Counts letter-or-digit runs as text tokens and listed symbols as code characters, and wants
     * more symbols than tokens.
     */
    private static boolean looksLikeCodeHeuristically(CharSequence input) {
        for (int i = 0; i < input.length(); i++) {
            // Any character above 127 rejects the whole text.
            if (input.charAt(i) > 127) return false; // only ascii code symbols
        }

        int codeChars = 0;
        int textTokens = 0;

        boolean inToken = false;
        char prev = '\0';
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                if (!inToken) {
                    inToken = true;
                    textTokens++;
                }
            } else {
                inToken = false;
                // A '$' only counts when it starts a run, so one folded expression adds one.
                if ("{}[]<>=+-*/|&;,:\\@#^".indexOf(c) != -1 || c == '$' && prev != '$') {
                    codeChars++;
                }
            }
            prev = c;
        }

        // For "a[i]=b;" there are 3 tokens (a, i, b) and 4 symbols ([ ] = ;), so it looks like
        // code.
        return codeChars > 0 && textTokens < codeChars;
    }

    /**
     * A view of the input in which positions set in exprIndices (shifted by offset) read as '$'.
     */
    private record ExpressionFoldedSequence(CharSequence original, BitSet exprIndices, int offset) implements CharSequence {
        @Override
        public int length() {
            return original.length();
        }

        @Override
        public char charAt(int index) {
            // Length is unchanged, so folding never shifts positions.
            return exprIndices.get(index + offset) ? '$' : original.charAt(index);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // The view shares the same BitSet, so bits set through it are also seen by its parent.
            return new ExpressionFoldedSequence(original.subSequence(start, end), exprIndices, offset + start);
        }

        @Override
        public String toString() {
            // Builds the folded text, with '$' replacing each marked character.
            StringBuilder sb = new StringBuilder(length());
            for (int i = 0; i < length(); i++) {
                sb.append(charAt(i));
            }
            return sb.toString();
        }
    }
}
