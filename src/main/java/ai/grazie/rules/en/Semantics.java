package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Lexical-semantic classes of English words (people, groups, time, places, units...), as small hand-written lists,
 * and the judgements built on them (animacy, countability, number of quantity words).
 */
@NullMarked
final class Semantics {
  private Semantics() {}

  // Compile-time constants, so that Animacy can use them without initializing this class.
  private static final String TIME_UNITS =
    "second|minute|hour|day|week|weekend|fortnight|month|quarter|semester|year|decade|century|millennium|morning|afternoon|evening|night";
  /**
   * "office" is in both BUILDINGS and BUILDING_PARTS, so it matches typesOfBuildings and
   * partsOfBuilding alike.
   */
  private static final String BUILDINGS =
    "house|building|school|hospital|church|store|shop|hotel|restaurant|cafe|café|bar|pub|museum|library|bank|station|airport|" +
    "theater|theatre|cinema|factory|warehouse|mall|supermarket|gym|apartment|castle|palace|temple|mosque|stadium|prison|jail|" +
    "hostel|clinic|pharmacy|bakery|cafeteria|office";
  private static final String BUILDING_PARTS =
    "room|kitchen|hall|hallway|office|basement|lobby|attic|bathroom|bedroom|garage|corridor|cellar|balcony|lounge|classroom|" +
    "toilet|elevator|lift|staircase|studio|closet|pantry";
  private static final String TRANSPORT =
    "car|bus|train|plane|airplane|aeroplane|bike|bicycle|taxi|cab|boat|ship|ferry|subway|metro|tram|motorbike|motorcycle|" +
    "truck|helicopter|scooter";
  /**
   * These lemmas are also subtracted from Animacy.inanimate, so a noun listed here is never
   * inanimate.
   */
  private static final String HUMAN_NOUNS =
    "person|man|woman|boy|girl|child|kid|baby|infant|toddler|adult|teenager|guy|lady|gentleman|human|individual|someone|" +
    "friend|colleague|neighbor|neighbour|parent|mother|father|mom|mum|dad|son|daughter|brother|sister|sibling|husband|wife|" +
    "spouse|partner|uncle|aunt|cousin|nephew|niece|grandmother|grandfather|grandparent|boyfriend|girlfriend|bride|groom|" +
    "user|customer|client|employee|employer|worker|manager|boss|owner|member|developer|engineer|programmer|designer|" +
    "teacher|student|pupil|professor|doctor|nurse|patient|lawyer|judge|officer|soldier|author|writer|reader|speaker|" +
    "player|leader|founder|ceo|president|director|chairman|minister|king|queen|prince|princess|actor|actress|singer|" +
    "driver|pilot|passenger|guest|host|visitor|stranger|candidate|applicant|winner|hero|victim|expert|volunteer|citizen|" +
    "resident|assistant|secretary|treasurer|editor|reporter|chef|cook|waiter|waitress|farmer|clerk|buyer|tenant|" +
    "landlord|contractor|consultant|intern|mentor|coach|fan|enemy|opponent|rival|maintainer|contributor|administrator|" +
    "admin|moderator|subscriber|follower|viewer|recipient|tester|reviewer|researcher|surgeon|priest|monk|nun|god";
  private static final String ANIMALS =
    "animal|pet|dog|puppy|cat|kitten|bird|horse|cow|pig|sheep|goat|deer|fish|mouse|rat|rabbit|lion|tiger|bear|wolf|fox|" +
    "snake|insect|bee|ant|spider|monkey|elephant|chicken|duck|whale|dolphin|shark|creature";
  /**
   * The lists are joined with "|" into one alternation, so none may begin or end with a bar; time
   * units, buildings, rooms and vehicles all count as inanimate.
   */
  private static final String INANIMATE_NOUNS =
    "thing|object|item|file|folder|document|book|page|text|word|sentence|letter|email|message|code|function|method|" +
    "variable|value|parameter|bug|error|issue|problem|feature|tool|app|application|program|software|system|server|" +
    "database|framework|module|package|plugin|project|repository|branch|commit|version|release|button|window|screen|" +
    "menu|link|site|website|device|computer|laptop|phone|machine|engine|table|chair|door|box|bag|key|card|picture|photo|" +
    "image|video|song|movie|film|product|idea|question|answer|reason|way|process|result|change|rule|law|plan|policy|" +
    "data|list|report|article|paper|post|blog|field|form|line|step|part|piece|place|area|city|country|world|street|" +
    "road|water|food|money|price|cost|job|task|work|tree|plant|flower|stone|rock|river|lake|mountain|island|" +
    TIME_UNITS + "|" + BUILDINGS + "|" + BUILDING_PARTS + "|" + TRANSPORT;

  /** Animacy classes of nouns and pronouns; {@link #pattern} matches the words surely of that class. */
  enum Animacy {
    /**
     * Declaration order matters: animacy() takes the first class found, so humanLike wins over
     * animal and animal over inanimate. The suffix guess takes "pianist" or "librarians" as
     * persons, except look-alikes such as "list" or "wrist"; "(some|any|every|no)(one|body)"
     * covers "someone" and "nobody".
     */
    humanLike(or(
      N.form("I|me|you|he|him|she|her|we|us|they|them|myself|yourself|himself|herself|ourselves|yourselves|themselves|" +
             "who|whom|(some|any|every|no)(one|body)"),
      N.lemma(HUMAN_NOUNS),
      N.pos("NNS?").form(".{2,}(ist|ian)s?").noForm(".*(list|mist|wrist|fist|twist|median|meridian)s?"),
      N.label("PERSON|NICKNAME"))),
    /**
     * Animals are recognized by lemma only, with no suffix guess.
     */
    animal(N.lemma(ANIMALS)),
    /**
     * The lemma exclusion applies to the whole alternative list, so a human or animal lemma is
     * never inanimate, even with a PRODUCT label. The suffix guess needs three letters before the
     * ending: "configuration" matches, while "celebrity" and "authority" are excluded since they
     * may name people.
     */
    inanimate(or(
      N.form("it|its|itself|(some|any|every|no)thing"),
      N.pos("NNS?").lemma(INANIMATE_NOUNS),
      N.pos("NNS?").form(".{3,}(tion|sion|ment|ness|ity|ism|ance|ence|ship|hood)s?")
        .noForm("(celebrity|authority|minority|majority|community|personality|audience|ship)s?"),
      N.label("PRODUCT|LOCATION|GEO_POLITICAL_ENTITY|FACILITY|EVENT")).noLemma(HUMAN_NOUNS + "|" + ANIMALS));

    final NodePattern pattern;

    Animacy(NodePattern pattern) {
      this.pattern = pattern;
    }
  }

  /** All the animacy classes the noun may belong to; empty if it's unknown, several if it's ambiguous */
  static Set<Animacy> animacies(Node noun) {
    // EnumSet iterates in declaration order, whatever the order of insertion.
    Set<Animacy> result = EnumSet.noneOf(Animacy.class);
    for (Animacy animacy : Animacy.values()) {
      if (animacy.pattern.matches(noun)) result.add(animacy);
    }
    return result;
  }

  /** The most likely animacy: human-like or animal when possible, else inanimate (most nouns are) */
  static Animacy animacy(Node noun) {
    Set<Animacy> set = animacies(noun);
    // An ambiguous noun resolves to its earliest declared class; an unknown one to inanimate.
    return set.isEmpty() ? Animacy.inanimate : set.iterator().next();
  }

  static final NodePattern humanLikePattern = Animacy.humanLike.pattern;

  /** Human collective nouns taking plural agreement: "people are", "the police have" */
  static final NodePattern people = N.form("people|folks?|police|cattle|livestock|clergy|staff|personnel|gentry");

  /** Those of {@link #people} that can also be singular: "the staff is" */
  static final NodePattern ambiguousPeople = N.form("folk|staff|personnel|clergy");

  /** Plain group nouns: "family", "team" */
  static final NodePattern plainGroup = N.lemma("family|group|team|band|crew|class|company|community|club|gang|couple");

  /** Group or collective nouns, whose number agreement varies: "the team is/are" */
  static final NodePattern anyGroup = or(plainGroup,
    N.lemma("set|committee|council|board|audience|army|government|jury|panel|party|public|crowd|department|majority|" +
            "minority|pair|bunch|collection|series|orchestra|choir|faculty|management|firm|organization|organisation"));

  /** Adjectives used as a plural noun for a group: "the rich", "the elderly" */
  static final NodePattern adjectivesPossiblyDenotingGroups =
    N.form("rich|poor|elderly|young|old|sick|dead|wealthy|homeless|unemployed|disabled|blind|deaf|injured|wounded|living|" +
           "needy|privileged|underprivileged|accused|deceased|English|French|Dutch|Irish|Welsh|British|Chinese|Japanese|Swiss")
      .pos("JJ.*").withDependent("det", N.form("the"));

  /** Time words used as adverbials without a preposition */
  static final NodePattern adverbialTimePoints = N.form("today|tomorrow|yesterday|tonight");

  /** Time-point adverbs and nouns: "now", "later", "yesterday" */
  static final NodePattern timePoints = N.form("now|then|before|later|earlier|today|tomorrow|yesterday|tonight|nowadays|afterwards");

  /** Nouns of time units: "second", "week", "decade", "evening" */
  static final NodePattern timeUnits = or(N.lemma(TIME_UNITS).pos("NN.*"), N.form("mins?|hrs?|secs?|yrs?"));

  /**
   * Matched by form, so "fall" counts in any of its senses.
   */
  static final NodePattern season = N.form("spring|summer|autumn|fall|winter");

  /**
   * EnglishValences keeps these out of its "adv" slot, so "always" in "always live" is not an
   * argument of "live".
   */
  static final NodePattern frequencyAdverb =
    N.form("always|often|usually|sometimes|never|rarely|seldom|frequently|occasionally|generally|normally|constantly|regularly|typically|ever");

  /** Adjectives used only before a noun, not as predicates: "the main reason", "a mere formality" */
  static final NodePattern attributiveOnlyAdj = N.form(
    "main|mere|sheer|utter|former|chief|principal|sole|lone|upper|inner|outer|outdoor|indoor|latter|elder|eldest|erstwhile|" +
    "utmost|foremost|maiden|very");

  /** JJ-tagged words that are rarely predicative adjectives: "he own", "it last" are verbs with a typo, not missing "is" */
  static final NodePattern unlikelyToBeAdj = N.form("own|even|further|last|double|total|average|counter|forward|back|fake|mass|top|bottom|present|live|sound");

  /** Always-uncountable nouns: "information", "advice" */
  static final NodePattern definitelyUncountableNoun = N.lemma(
    "information|advice|furniture|equipment|luggage|baggage|homework|housework|knowledge|news|evidence|feedback|software|" +
    "hardware|traffic|progress|machinery|jewelry|jewellery|clothing|scenery|garbage|rubbish|electricity|wildlife|vocabulary|" +
    "research|work|damage|documentation|malware|spam|weather|music|health|wealth|pollution");

  /** Nouns uncountable in the singular with a countable plural sense: "work/works", "paper/papers", "time/times" */
  static final NodePattern uncountableOnlyWhenSingular = N.lemma(
    "work|damage|research|paper|time|experience|hair|glass|iron|light|room|space|business|content|art|language|life|noise|success|failure");

  /** Singular noun forms that may be mass nouns: "water", "money", "kindness" */
  static final NodePattern possiblyUncountableForm = N.pos("NN").andOr(
    definitelyUncountableNoun,
    uncountableOnlyWhenSingular,
    N.lemma("water|money|food|milk|rice|sugar|salt|bread|coffee|tea|air|oil|gas|energy|power|wood|sand|snow|rain|ice|fire|" +
            "love|fun|help|support|code|text|stuff|material|data|access|safety|security|quality|cash|mail|meat|cheese"),
    N.form(".{3,}(ness|ism|ing)"));

  /** Predicates of difference or similarity: "differ", "the same", "similar" */
  static final NodePattern differOrSame = N.lemma(
    "differ|different|differently|difference|same|similar|similarly|vary|distinct|distinguish|identical|alike|unlike|compare|" +
    "comparable|equal|equivalent|contrast");

  /** Verbs introducing quoted speech: "she said", "he asked" */
  static final NodePattern directSpeech = N.pos("VB.*").lemma(
    "say|ask|tell|reply|answer|shout|whisper|exclaim|cry|yell|scream|add|explain|respond|continue|write|murmur|mutter|" +
    "announce|declare|insist|remark|repeat|note|mention");

  /** Verbs of saying or claiming that take a that-clause: "say", "claim", "note" */
  static final NodePattern saySynonym = N.pos("VB.*").lemma(
    "say|tell|state|claim|note|mention|report|announce|explain|add|reply|answer|argue|assert|insist|suggest|write|declare|" +
    "admit|confirm|deny|remark|comment|stress|emphasize|emphasise");

  /** Opinion verbs: "think", "believe" */
  static final NodePattern toHaveOpinion = N.pos("VB.*").lemma("think|believe|guess|suppose|feel|reckon|assume|imagine|expect|consider|suspect|doubt");

  static final NodePattern educationalInstitution = N.lemma("school|university|college|academy|institute|kindergarten|uni|conservatory|polytechnic");

  /** Games and sports that one plays: "play chess" */
  static final NodePattern game = N.lemma(
    "chess|football|soccer|tennis|basketball|baseball|volleyball|hockey|golf|cricket|rugby|badminton|poker|card|checkers|" +
    "billiards|darts|game|videogame");

  /** A class of words recognized by the lemma */
  static final class WordClass {
    /**
     * Built once per class from the "|" list of lemmas.
     */
    final NodePattern lemmaPattern;

    WordClass(String lemmas) {
      lemmaPattern = N.lemma(lemmas);
    }
  }

  /** Means of transport: "car", "bus" */
  static final WordClass isTransport = new WordClass(TRANSPORT);

  static final NodePattern partsOfBuilding = N.lemma(BUILDING_PARTS);

  static final NodePattern typesOfBuildings = N.lemma(BUILDINGS);

  /** Places one can be in: "the guy who is in the audience" */
  static final NodePattern physicalPlace = or(partsOfBuilding, typesOfBuildings, isTransport.lemmaPattern,
    N.lemma("audience|queue|line|crowd|street|park|garden|city|town|village|country|picture|photo|video|meeting|group|" +
            "team|class|area|world|room|place|yard|field|forest|sea|water|pool|bed"));

  /** Units of measure: "metres", "kg" */
  static final NodePattern uomPattern = or(
    N.lemma("metre|meter|kilometre|kilometer|centimetre|centimeter|millimetre|millimeter|mile|yard|foot|inch|kilogram|" +
            "kilo|gram|pound|ounce|ton|tonne|litre|liter|gallon|pint|byte|kilobyte|megabyte|gigabyte|terabyte|degree|watt|volt"),
    N.form("feet|km|cm|mm|kg|g|lbs?|oz|ml|l|gb|mb|kb|tb|mph|kph|kmh"));

  /** Currencies: "dollars", "€", "USD" */
  static final NodePattern currencyPattern = or(
    N.lemma("dollar|euro|pound|cent|penny|yen|yuan|rupee|ruble|rouble|franc|peso|dinar|krona|krone|buck"),
    N.form("[$£€¥₽]"),
    N.formCaseSensitive("USD|EUR|GBP|JPY|CNY|CHF|RUB|INR"));

  /** Quantity words taking their number from the of-phrase: "many of them are", "a lot of water is" */
  static final NodePattern numberDelegatingGroup = or(
    N.form("many|few|plenty|lots?|majority|minority|rest|half|remainder|most|some|all|couple|percentage|proportion|" +
           "portion|part|total|heaps?|loads?|tons"),
    N.form("number").withDependent("det", N.form("an?")));

  /** Words that may take the number of their of-phrase: singular with a singular one, else ambiguous: "a group of them is/are" */
  static final NodePattern possiblyNumberDelegatingGroup = N.form(
    "group|set|bunch|kind|sort|type|little|series|pair|collection|list|variety|range|none|either|neither|team|class|family");

  /** Numeral-like heads that may take "who": "one who", "the majority who" */
  static final NodePattern numberLike = or(N.pos("CD"),
    N.form("ones?|many|majority|minority|numbers?|few|most|some|all|rest|half|percent|dozens|hundreds|thousands|millions"));

  /** "lot" of "a lot" with no of-phrase: "a lot has changed" */
  static final NodePattern loneALot = N.form("lot").withDependent("det", N.form("a"))
    .noDependents("nmod", N.withDependent("case", N.form("of")));

  /** NN-tagged forms that may be plural: "data", "sheep", "series" */
  static final NodePattern possiblePluralNN = N.form(
    "data|media|criteria|phenomena|bacteria|staff|personnel|sheep|deer|fish|moose|swine|bison|salmon|trout|aircraft|" +
    "spacecraft|offspring|series|species|means|headquarters|crossroads|barracks|corps|chassis|cattle");

  /** NNS-tagged forms that may be singular: "news", "physics", "species" */
  static final NodePattern possiblySingularNNS = N.form(
    "news|physics|mathematics|maths|economics|politics|statistics|ethics|linguistics|athletics|gymnastics|electronics|" +
    "genetics|means|species|series|headquarters|crossroads|barracks|measles|diabetes|billiards|darts|checkers|analytics|" +
    "graphics|dynamics|mechanics|logistics|acoustics|semantics|robotics|whereabouts|odds|kudos");

  /**
   * Matched case-sensitively in reallySingularProperName, so a lowercase "english" is not taken
   * for a name; the noForm(".*s") there rejects "Americans", and "Swiss" as well.
   */
  private static final String LANGUAGES_AND_NATIONALITIES =
    "English|French|German|Spanish|Italian|Portuguese|Dutch|Russian|Ukrainian|Polish|Czech|Greek|Turkish|Arabic|Hebrew|" +
    "Chinese|Japanese|Korean|Hindi|American|British|European|African|Asian|Canadian|Australian|Indian|Irish|Scottish|Welsh|" +
    "Christian|Muslim|Jewish|Buddhist|Hindu|Catholic|Protestant|Latin|Swedish|Norwegian|Danish|Finnish";

  /** A proper name that is surely singular: a person, a place, a month (other proper names may be plural: "Google are") */
  static final NodePattern reallySingularProperName = or(
    N.label("PERSON|NICKNAME"),
    or(N.label("GEO_POLITICAL_ENTITY|LOCATION"), EnglishDateChecker.INSTANCE.month, EnglishDateChecker.INSTANCE.dayOfWeek,
       N.formCaseSensitive(LANGUAGES_AND_NATIONALITIES)).noForm(".*s"));

  /** Words always written capitalized: "I", weekdays, months, languages and nationalities, names */
  static final NodePattern needsCapitalization = or(
    N.formCaseSensitive("I|I['’](m|ve|ll|d)"),
    N.form(String.join("|", EnglishDateChecker.INSTANCE.monthNames) +
           "|Monday|Tuesday|Wednesday|Thursday|Friday|Saturday|Sunday|" + LANGUAGES_AND_NATIONALITIES).noPos("MD|VB.*"),
    N.onlyPos("NNPS?"),
    N.label("PERSON|NICKNAME|ORGANIZATION|LOCATION|GEO_POLITICAL_ENTITY|PRODUCT|NATIONALITY_OR_GROUP|EVENT|FACILITY"),
    N.formCaseSensitive("\\p{L}*\\p{Ll}\\p{Lu}\\p{L}*|\\p{Lu}{2,}"));

  /** A compound modifier that is probably part of a product or organization name: "Google Cloud Computing" */
  static final NodePattern potentiallyNamedCompound = or(
    N.label("ORGANIZATION|PRODUCT|FACILITY|EVENT"),
    N.pos("NNPS?").capitalized(),
    N.formCaseSensitive("\\p{L}*\\p{Ll}\\p{Lu}\\p{L}*|\\p{Lu}{2,}"));

  /** Verbs never used as imperatives: "seem", "belong", "cost" */
  static final NodePattern neverImperative = N.lemma(
    "seem|belong|cost|consist|contain|depend|deserve|equal|exist|matter|mean|owe|own|possess|resemble|weigh|happen|occur|" +
    "lack|involve|require|comprise|constitute|entail");

  /** Past verbs of single punctual events, which interrupt an ongoing action: "while I was walking, it started raining" */
  static final NodePattern singleActionInThePast = N.pos("VBD").lemma(
    "call|arrive|come|break|fall|drop|find|hit|knock|notice|ring|see|hear|start|stop|enter|leave|open|close|die|crash|" +
    "explode|happen|appear|meet|jump|realize|realise|lose|spill|trip|slip|wake|shout|text|email|send|receive|catch|burst|faint");

  /** "thanks", "thank you", "sorry", "apologies" as a clause of their own */
  static final NodePattern thanksApologies = or(
    N.form("thanks|thx|sorry|apologies|cheers"),
    N.form("thank").directlyBefore(N.form("you")));

  /**
   * A present clause stating a timeless fact, which keeps its tense after a past main verb:
   * "he knew that the earth is round", "she said that water boils at 100 degrees"
   */
  static final NodePattern generalTruth = or(
    N.withDependent("nsubj(:pass)?", N.form("earth|sun|moon|world|water|light|sound|time|life|history|nature|everyone|" +
                                            "everybody|nobody|people|humans|animals|math|mathematics|science")
      .noDependents("nmod:poss|amod")),
    N.withDependent("nsubj(:pass)?", N.pos("NNS").noDependents("det|nmod:poss|nummod|amod")),
    N.lemma("boil|freeze|melt|orbit|revolve|consist|equal"));

  /** "compose" of "Docker Compose" */
  static final NodePattern dockerCompose = N.inFormSequence(1, "docker", "compose");

  /** "Compose" of framework names such as "Compose for Desktop", or of "Jetpack Compose" */
  static final NodePattern composeForX = or(
    N.formCaseSensitive("Compose").directlyBefore(N.form("for").directlyBefore(N.capitalized())),
    N.inFormSequence(1, "jetpack", "compose"));

  /** The first word of "Customs and Border Protection", a single agency */
  static final NodePattern customsAndBorderProtection = N.inFormSequence(0, "customs", "and", "border", "protection");

  /** Predicates that can describe an abstract concept such as a fact: "that it works is true", "which means that" */
  static boolean canDescribeAbstractConcept(Node predicate) {
    // Any predicate expecting an inanimate subject ("contain", "cost") also counts.
    return predicate.hasLemma(
      "true|false|clear|unclear|obvious|evident|apparent|important|possible|impossible|likely|unlikely|certain|interesting|" +
      "surprising|strange|sad|funny|ironic|known|unknown|questionable|doubtful|irrelevant|relevant|necessary|essential|" +
      "crucial|correct|wrong|right|fair|unfair|bad|good|great|fine|ok|okay|ironclad|mean|imply|suggest|show|indicate|" +
      "prove|matter|happen|occur|remain|follow|seem|appear|help|explain|surprise|worry|bother|concern|cause|make") ||
      SemCompatibility.needsInanimateSubject.matches(predicate);
  }

  private static final NodePattern noDeterminer = N.noDependents("det|nmod:poss|nummod");

  /** Coordinated singular role nouns that may name one person: "my friend and colleague", "the founder and CEO" */
  static boolean canDescribeSameEntity(List<Node> conjuncts) {
    // All conjuncts must be human singular nouns with no NNS reading, and only the first may have
    // a determiner, possessive or numeral: "my friend and colleague" fits, "my friend and my
    // colleague" does not. Fewer than two conjuncts never fit.
    return conjuncts.size() >= 2 &&
           StreamEx.of(conjuncts).allMatch(n -> n.hasPos("NN") && !n.hasPos("NNS") && humanLikePattern.matches(n)) &&
           StreamEx.of(conjuncts).skip(1).allMatch(noDeterminer::matches);
  }

  /**
   * Each pair becomes an unordered set, so "night and day" matches as well as "day and night";
   * plural pairs such as "ups downs" match only in those forms.
   */
  private static final List<Set<String>> similarOpposites = StreamEx.of(
    "day night", "black white", "trial error", "give take", "rise fall", "supply demand", "cause effect", "question answer",
    "input output", "import export", "read write", "push pull", "hit miss", "ebb flow", "wear tear", "ups downs",
    "pros cons", "back forth", "life death", "war peace", "right wrong"
  ).map(pair -> Set.of(pair.split(" "))).toList();

  /** Two conjuncts forming an antonym pair that may name one notion: "day and night", "black and white" */
  static boolean areSimilarOpposites(Node a, Node b) {
    // Equal forms are ruled out first, because Set.of throws IllegalArgumentException on duplicate
    // elements; without this check "day and day" would throw instead of returning false.
    return !a.lowForm().equals(b.lowForm()) && similarOpposites.contains(Set.of(a.lowForm(), b.lowForm()));
  }
}
