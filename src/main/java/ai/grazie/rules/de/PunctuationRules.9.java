package ai.grazie.rules.de;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

class PunctuationRules {

    /**
     * Returns a pattern over the dependency tree that matches a comma not required by German
     * punctuation. Rejections are expressed through andNot/noDependents chains, so adding an
     * alternative widens the matches while adding an exclusion narrows them. Markers such as
     * "Comma", "Head", "Advmod", "NPHead", "Conj", "Aux", "NomDep" and "ReportAnchor" are set by
     * markAs and read back later by alreadyMarkedAs, before, directlyBefore(String) or
     * getMarkedNode. A marker therefore has to be set earlier in the same match before anything
     * reads it.
     */
    private static NodePattern excessiveComma() {
        // Matches any node attached as a clausal complement, adverbial or adnominal clause, or
        // clausal subject. The regex "a(dv)?cl" covers both acl and advcl.
        var anyVerbalArgument = NodePattern.N.withHeadRelation("ccomp|a(dv)?cl|csubj");
        // An oblique or nominal modifier that has a comma after its head. This is used to
        // recognise an inserted phrase framed by commas, where the commas are legitimate.
        var parenthesisSurroundedByCommas = NodePattern.N.withHeadRelation("obl|nmod").withDependent("punct", CommonPatterns.comma.afterHead());
        // Matches a comma directly before "dass"/"daß"/"weil" when that conjunction marks a clause
        // hanging off a verbal argument, a conjunct of one, or a predicative adjective with a
        // copula. Several cases are excluded: a preceding clause of the head's own, an inserted
        // phrase right after the conjunction, a following subordinating conjunction such as "weil
        // wenn", and the comma that opens an inserted phrase.
        var commaBeforeDaWeilVerb = NodePattern.N.directlyAfter(
                NodePattern.N.form("da(ss|ß)|weil").
                        and(CommonPatterns.reportWithPrevWord).
                        withHead("mark", NodePattern.or(
                                anyVerbalArgument,
                                NodePattern.N.withHead("conj", anyVerbalArgument),
                                NodePattern.N.onlyPos("ADJ:PRD:GRU").withDependent("cop")
                        )).
                        andNot(NodePattern.N.withHead(NodePattern.N.withDependent("csubj|a(dv)?cl", NodePattern.N.beforeHead()))).
                        andNot(NodePattern.N.withNextSibling(parenthesisSurroundedByCommas))).
                andNot(NodePattern.N.directlyBefore(NodePattern.N.pos("KON:UNT"))).
                // Excluding the comma that opens a parenthesis
                andNot(NodePattern.N.beforeHead().withHead(parenthesisSurroundedByCommas));

        // Verbs that behave like auxiliaries together with "zu" plus infinitive. No comma
        // separates them from the infinitive group.
        var auxLikeVerb = NodePattern.N.lemma("brauchen|scheinen|pflegen");
        // A phrase counts as detached when it is not a conjunct, or when it is introduced by
        // "insbesondere", and in either case it has no coordinator and starts at a comma or
        // opening mark. A comma before a coordinator that follows such a phrase is treated as
        // possibly legitimate. Note that commaOrOpening is a field referenced from outside this
        // method.
        var detached = NodePattern.or(
                NodePattern.not(NodePattern.N.withHeadRelation("conj")),
                NodePattern.N.withDependent("advmod", NodePattern.N.form("insbesondere"))
        ).noDependents("cc").withPhraseStart(commaOrOpening);

        // Matches a "zu" infinitive. It is either an infinitive directly after a "zu" marker, or a
        // form whose tag already contains EIZ, meaning "zu" is built into the word.
        var zuInf = NodePattern.N.pos(".*INF.*").andOr(
                NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("mark").form("zu")), // Leute zu fragen
                NodePattern.N.pos(".*EIZ.*") // Leute fragen zu dürfen
        );

        // Direct word order is met in two ways. Either every dependent except punctuation and
        // coordinators comes after the head and there is no auxiliary or copula, or the auxiliary
        // or copula is the first element of its phrase after commas or conjunctions.
        var directWO = NodePattern.or(
                NodePattern.N.withOnlyDependents(NodePattern.or(NodePattern.N.afterHead(), NodePattern.N.withHeadRelation("punct|cc"))).
                        noDependents("aux(:pass)?|cop"),
                NodePattern.N.withDependent("aux(:pass)?|cop", GermanTreePatterns.firstInPhraseAfterCommasOrConj)
        );

        // A singular imperative whose other dependents all follow it. It must hang off a clause
        // whose subject or expletive is not "ich". Such conjuncts are excluded from the
        // coordinator rule.
        var imperative = NodePattern.N.pos(".*IMP:SIN.*").
                withOnlyDependents(
                        NodePattern.or(NodePattern.N.withHeadRelation("punct|cc"), NodePattern.N.afterHead())
                ).
                withHead(NodePattern.N.withDependent("nsubj(:pass)?|expl", NodePattern.N.noForm("ich")));

        // Succeeds unless a clausal dependent opened by a comma exists that is not the node marked
        // "Head". includeIntoReport widens the report to this phrase, so the comparative case does
        // not fire after a real subordinate clause.
        var phraseWithoutClauses = NodePattern.not(
                NodePattern.N
                        .withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
                        .withPhraseStart(CommonPatterns.comma)
                        .andNot(NodePattern.N.alreadyMarkedAs("Head"))
        ).includeIntoReport();

        // Comparison with "als" not followed by a subordinate clause
        var comparativeComma = CommonPatterns.firstChildPhrase.withHead("punct",
                NodePattern.N
                        .noDependents("nsubj(:pass)?|expl")
                        .noDependents("mark", NodePattern.N.form("zu"))
                        .andOr(
                                NodePattern.N.withHead("advcl", NodePattern.N.withHeadRelation("advmod").pos("ADJ:PRD:KOM").directlyBefore("Comma")),
                                NodePattern.N.withHead("nmod|obl",
                                                NodePattern.or(
                                                        NodePattern.N.pos("ADJ:PRD:KOM"),
                                                        NodePattern.N.withDependent("advmod",
                                                                NodePattern.or(NodePattern.N.form("eher"), NodePattern.N.pos("ADJ:PRD:KOM"))
                                                        ),
                                                        NodePattern.N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound",
                                                                NodePattern.N.withDependent("amod", NodePattern.N.pos("ADJ.*KOM.*")))
                                                ).markAs("Head")
                                        )
                                        .withDependent("case", NodePattern.N.form("als"))
                                        .andNot(
                                                NodePattern.N.withPrevSibling(
                                                        NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
                                                )
                                        )
                        )
        ).directlyAfter(phraseWithoutClauses);

        // Matches a comma directly before a sentence-final "auch", unless a verbal clause precedes
        // "auch" among its siblings. The preceding word is included in the report.
        var commaBeforeAuch = NodePattern.N.directlyBeforeHead()
                .withHead(
                        NodePattern.N
                                .form("auch")
                                .directlyBefore(CommonPatterns.dot)
                                .andNot(NodePattern.N.withPrevSibling(GermanTreePatterns.verbalClause))
                )
                .directlyAfter(NodePattern.N.includeIntoReport());

        // Matches a comma directly after a coordinator that opens a conjunct. It is kept when the
        // next sibling has its own punctuation, is a subordinating marker, or is a wh-word,
        // because those can start an inserted or subordinate clause.
        var commaAfterConj = NodePattern.N.directlyAfterHead().withHead("punct",
                CommonPatterns.firstChildPhrase
                        .withHead("cc", NodePattern.N.withHeadRelation("conj"))
                        .andNot(NodePattern.N.withNextSibling(
                                NodePattern.or(NodePattern.N.withDependent("punct"), NodePattern.N.withHeadRelation("mark"), GermanTreePatterns.whWord)
                        ))
                        .includeIntoReport()
        );

        // A comma inside a phrase, neither first nor last, that comes directly after a
        // subordinating marker. An example is "dass, er", where the word after the comma has an
        // earlier sibling that is the comma itself.
        var middlePhraseComma = NodePattern.not(CommonPatterns.firstChildPhrase)
                .andNot(CommonPatterns.lastChildPhrase)
                .directlyBefore(NodePattern.N.withPrevSibling(NodePattern.N.alreadyMarkedAs("Comma")))
                .directlyAfter(NodePattern.N.withHeadRelation("mark").includeIntoReport());

        // Comma between a determiner or modifier and its noun
        var commaInsideNP = NodePattern.N.directlyAfterHead().withHead(
                NodePattern.N
                        .withHead("det(:poss)?|[an]mod", NodePattern.N.markAs("NPHead").noDependents("punct", GermanTreePatterns.anyQuotation))
                        .withOnlyDependents(NodePattern.N.alreadyMarkedAs("Comma"))
                        .includeIntoReport()
        ).directlyBefore("NPHead");

        // A statement that ends with punctuation of its own (closing quotations aside)
        var withDot = NodePattern.N.withDependent("punct", CommonPatterns.dot);
        // The head of a full statement carrying the marked adverb. The statement must end in a
        // dot-like mark, either itself or through its head, unless a closing quotation follows
        // that is not the phrase's last element.
        var withAdvmodFullStatement = NodePattern.N.withDependent("advmod", NodePattern.N.alreadyMarkedAs("Advmod"))
                .andOr(withDot, NodePattern.N.withHead(withDot))
                .andNot(NodePattern.N.withDependent("punct",
                        GermanTreePatterns.closingQuotation.afterHead().andNot(CommonPatterns.lastChildPhrase)
                ));

        // Matches a comma after a phrase-initial adverb or adjective, followed two tokens later by
        // a finite verb or an auxiliary/copula/conjunct of a full statement. An example is
        // "Leider, ist er krank." Fixed phrases such as "falls möglich", "wie besprochen" and
        // "also" are excluded, as are adverbs with their own marker. "sogar da" is accepted even
        // when it is not phrase-initial.
        var commaAfterAdvmod = NodePattern.N.directlyAfterHead().withHead(
                NodePattern.N
                        .withHeadRelation("advmod")
                        .andOr(
                                CommonPatterns.firstChildPhrase
                                        .andOr(
                                                NodePattern.N.pos("ADV:MOD").noPos("KON.*"),
                                                NodePattern.N.onlyPos("ADJ:PRD:GRU").noDependents("advmod"),
                                                NodePattern.N.pos("ADV")
                                        )
                                        .andNot(NodePattern.N.inFormSequence(1, "falls|wenn", "möglich|erforderlich"))
                                        .andNot(NodePattern.N.inFormSequence(1, "wie", "besprochen|abgemacht")),
                                NodePattern.N.inFormSequence(1, "sogar", "da")
                        ).markAs("Advmod")
                        .withNeighbor(2,
                                NodePattern.or(
                                        NodePattern.N.pos("VER.*")
                                                .andNot(NodePattern.N.pos(".*IMP.*").noDependents("nsubj"))
                                                .and(withAdvmodFullStatement),
                                        NodePattern.N.withHead("cop|aux(:pass)?|conj", withAdvmodFullStatement)
                                )
                        ).noForm("also").noDependents("mark").includeIntoReport()
        );

        // Matches a comma directly before "zu" plus an infinitive that is an xcomp of brauchen,
        // scheinen or pflegen, for example "scheint, zu kommen".
        var brauchenScheinenPflegenZuInf = NodePattern.N.directlyBefore(
                NodePattern.N.form("zu").directlyBefore(
                        NodePattern.N.pos("VER.*INF.*").withHead("xcomp", auxLikeVerb)
                )
        ).directlyAfter(NodePattern.N.includeIntoReport());

        var nextSiblingIsConj = NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("conj"));

        // Matches a comma that ends a phrase and is directly followed by a coordinating word. The
        // conjunction case covers "und", "noch", "als" and "sowie". It requires both sides to be
        // clauses, with the second lacking its own subject and not being a standalone imperative
        // or inverted clause, or else both sides to be non-clausal conjuncts. Among the exclusions
        // are "und zwar", "und nicht", "und auch", and conjunctions followed by adverbs other than
        // auch/sogar. Other accepted cases are "ebenso ... wie", "und so weiter/fort", "und
        // dergleichen" and "et cetera". Before the comma, after skipping punctuation, the rule
        // rejects several contexts: detached phrases, unless they are coordinated zu-infinitives;
        // "einschließlich" phrases; arguments after an adverb with a comma; and clause conjunct
        // chains. The reported range extends back to that element and up to the comma.
        var commaWithCoordinatingConj = CommonPatterns.firstChildPhrase.directlyBefore(
                NodePattern.or(
                        NodePattern.N.form("und|noch|als|sowie")
                                .andNot(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("advmod|mark").noForm("auch|sogar")))
                                .andNot(NodePattern.N.inFormSequence(0, "und", "zwar|nicht|auch"))
                                .withHead("cc", NodePattern.not(NodePattern.N.withPrevSibling(detached)).
                                        andNot(NodePattern.N.withPrevSiblingIncludingOtherSide(NodePattern.N.withHeadRelation("dep"))).
                                        andOr(
                                                GermanTreePatterns.clause.withHead("conj|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis",
                                                                GermanTreePatterns.clause
                                                                        .withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
                                                                        .markAs("Head")
                                                        ).noDependents("[nc]subj(:pass)?|expl")
                                                        .andNot(imperative)
                                                        .noDependents("parataxis", CommonPatterns.insideQuotes)
                                                        .noDependents("ccomp", NodePattern.N.withDependent("ccomp", NodePattern.N.beforeHead()))
                                                        .andNot(NodePattern.N.noDependents("mark").
                                                                withPrevSibling(NodePattern.N.withHeadRelation("conj")).
                                                                withHead(NodePattern.N.withHeadRelation("acl"))
                                                        )
                                                        .andOr(
                                                                NodePattern.N.withHead(NodePattern.N.withHeadRelation("parataxis|root")),
                                                                NodePattern.not(directWO.withHead(NodePattern.N.afterHead()))
                                                        ),
                                                NodePattern.not(GermanTreePatterns.clause).withHead("conj", NodePattern.not(GermanTreePatterns.clause)
                                                                .noDependents("nsubj(:pass)?|expl")
                                                                .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|advmod|root")
                                                                .markAs("Head")
                                                        )
                                                        .noPos("ART.*")
                                                        .noDependents("advmod", NodePattern.N.form("nur|allein"))
                                                        .withPhraseStart(
                                                                NodePattern.N.directlyAfter(
                                                                        NodePattern.not(CommonPatterns.skipUp("aux(:pass)?", CommonPatterns.skipConjUp(
                                                                                NodePattern
                                                                                        .N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
                                                                                        .andNot(NodePattern.N.withOnlyDependents(NodePattern.N.withHeadRelation("punct|mark")))
                                                                        )))
                                                                )
                                                        )
                                        )
                                ).andNot(
                                        NodePattern.N.withHead(
                                                        NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("conj").withDependent("cc"))
                                                )
                                                .noForm("sowie")
                                ),

                        // "ebenso ... wie"
                        NodePattern.N
                                .markAs("Conj").form("wie")
                                .withHead("case",
                                        NodePattern.not(GermanTreePatterns.clause).
                                                withHead("nsubj(:pass)?|i?obj|obl|nmod|compound",
                                                        NodePattern.N.withDependent("advmod", NodePattern.N.form("ebenso").before("Conj"))
                                                )
                                ),

                        NodePattern.N
                                .inFormSequence(0, "und", "so", "weiter|fort")
                                .withNeighbor(2, NodePattern.N.noDependents(NodePattern.N.afterHead()).noHeadRelation("advmod")),

                        NodePattern.N
                                .inFormSequence(0, "und", "dergleichen")
                                .withNeighbor(1, NodePattern.N.withHead(NodePattern.N.withHeadRelation("conj"))),

                        NodePattern.N
                                .inFormSequence(0, "et", "cetera")
                )
        ).directlyAfter(
                CommonPatterns.skipBack(NodePattern.PUNCT,
                        NodePattern.not(detached.andNot(zuInf.withHeadRelation("xcomp").withDependent("conj", zuInf))).
                                andNot(NodePattern.N.inPhrase(NodePattern.N.withHeadRelation("nmod").withDependent("case", NodePattern.N.form("einschließlich")))).
                                andNot(NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").withPrevSibling(NodePattern.N.withHeadRelation("advmod").withDependent("punct", CommonPatterns.comma))).
                                andNot(NodePattern.N.withHead(detached.andNot(NodePattern.N.alreadyMarkedAs("Head")))).
                                andNot(NodePattern.N.withHead("aux(:pass)?|cop",
                                        NodePattern.N.withHeadRelation("a(dv)?cl|csubj|ccomp").and(nextSiblingIsConj).before("Comma")
                                ))
                                .andNot(NodePattern.N.withHead(
                                        "acl",
                                        NodePattern.N
                                ).noDependents("conj").andNot(nextSiblingIsConj))
                                .reportRangeTo("Comma")
                )
        );

        // Matches a comma directly before "usw", "etc" or their dotted abbreviations inside a
        // conjunct list. The case of following an adverbial clause is excluded. The report starts
        // with the previous word. Plain "usw" and "etc" get the English-contrast message, and the
        // other forms get the list-end message.
        var commaBeforeEtcAndSimilar = unmandatedComma.directlyBefore(
                NodePattern.or(
                        NodePattern.N.form("usw|etc").message("Anders als im Englischen wird im Deutschen vor \u201eetc.\u201c und \u201eusw.\u201c kein Komma gesetzt"),
                        NodePattern.or(
                                NodePattern.N.form("uvm|usf"),
                                NodePattern.N.inFormSequence(0, "o", "\\.", "Ä", "\\."),
                                NodePattern.N.inFormSequence(0, "u", "\\.", "([aä]|dgl)", "\\."),
                                NodePattern.N.inFormSequence(0, "u", "\\.", "(v|dgl)", "\\.", "m"),
                                NodePattern.N.inFormSequence(0, "u", "\\.", "s", "\\.", "f"),
                                NodePattern.N.inFormSequence(0, "u", "\\.", "v", "\\.", "a", "\\.", "m")
                        ).message("Setzen Sie kein Komma am Ende einer Aufzählung")
                ).andNot(
                        NodePattern.N.withPrevSibling(CommonPatterns.skipUp("punct", NodePattern.N.withHeadRelation("advcl")))
                )
        ).withHead(NodePattern.N.withHead("conj", CommonPatterns.possiblySkipUp("appos", NodePattern.N.anyPos()))).
                and(CommonPatterns.reportWithPrevWord);

        // Matches a comma before "aber" that is used as a coordinator or adverb inside a clause,
        // not between clauses. "aber" must follow its head, or follow an auxiliary, copula or
        // non-clausal subject. Its head must end in punctuation and must not itself be a conjunct.
        var commaBeforeAber = NodePattern.N.directlyBeforeHead().withHead(NodePattern.N.form("aber")
                        .withHead("cc|advmod", CommonPatterns.possiblySkipUp("parataxis",
                                        NodePattern.N.withDependent("punct", CommonPatterns.lastChildPhrase))
                                .noHeadRelation("conj"))
                        .andOr(
                                NodePattern.N.afterHead().andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("a(dv)?cl"))),
                                NodePattern.N.withPrevSibling(NodePattern.or(
                                        NodePattern.N.withHeadRelation("(aux.*|cop)"),
                                        NodePattern.N.withHeadRelation("nsubj.*").andNot(GermanTreePatterns.clause)
                                ))
                        ))
                .directlyAfter(NodePattern.N.includeIntoReport());

        // A comma inside a single clause between elements that belong together. The cases are: a
        // subject or object separated from its verb; a leading temporal or causal adverb; a modal
        // adverb after the subject; an auxiliary separated from its verb; a participle or "vor
        // allem, wenn"; a predicative adjective before "wie"; and the only comma in the sentence
        // between two arguments. Each case piles up exclusions for appositions, inserted phrases,
        // person names, quotations and fixed phrases, where the comma may be correct.
        var commaBetweenClauseElements = NodePattern.or(
                CommonPatterns.lastChildPhrase.withHead("punct", NodePattern
                                .or(
                                        // Subject or object separated from its verb
                                        CommonPatterns.capitalized.markAs("NomDep").withHead(
                                                "nsubj(:pass)?|ob[lj]|iobj", NodePattern
                                                        .not(SemanticRules.directSpeechVerb
                                                                .andNot(NodePattern.N
                                                                        .withDependent("nsubj", NodePattern.N.directlyAfterHead()
                                                                                .directlyBefore(CommonPatterns.skipForward(NodePattern.PUNCT, NodePattern.N.withHeadRelation("mark")))))
                                                                .and(NodePattern.markedNodeMatches("NomDep", CommonPatterns.closestDepToHead))
                                                        )
                                                        .andNot(NodePattern.N.withPhraseEnd(NodePattern.N.alreadyMarkedAs("Comma")))
                                        ).andNot(NodePattern.N.withDependent("cc", NodePattern.N.form("ob"))),
                                        NodePattern.N.withHead("nmod",
                                                GermanTreePatterns.clause.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root").
                                                        noDependents("parataxis", SemanticRules.directSpeechVerb)
                                        ),
                                        // Leading temporal or causal adverb
                                        CommonPatterns.firstChildPhrase
                                                .withHeadRelation("advmod")
                                                .andOr(NodePattern.N.pos("ADV:(TMP|CAU)"), NodePattern.N.form("andere?nfalls"))
                                                .withOnlyDependents(NodePattern.N.withHeadRelation("advmod|punct"))
                                                .withPhraseEnd(NodePattern.N
                                                        .directlyBefore(NodePattern.N.withHeadRelation("aux(:pass)?|cop|root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
                                                                .noDependents("aux(:pass)?|cop")
                                                                .andNot(NodePattern.N.withNeighbor(-2, NodePattern.N.pos("ADV:CAU"))
                                                                        .withPhraseEnd(NodePattern.N.form("\\?+.*|\\?!")
                                                                                .andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("parataxis"))))))),
                                        NodePattern
                                                .N.pos("ADV:MOD").markAs("Advmod")
                                                .withHead(NodePattern.N.withHeadRelation("root|parataxis"))
                                                .withPrevSibling(NodePattern.N.withHeadRelation("nsubj|ob[jl]|cop|aux.*"))
                                                .andNot(NodePattern.N.withNextSibling(NodePattern.N.sameWordAs("Advmod"))),
                                        // Auxiliary verb separated from its verb
                                        NodePattern.N.markAs("Aux")
                                                .withHead("aux.*", NodePattern.or(
                                                        NodePattern.N.onlyPos("SUB.*").withDependent("cop"),
                                                        NodePattern.N.noDependents("aux.*", NodePattern.not(NodePattern.N.alreadyMarkedAs("Aux")))))
                                )
                                .andNot(
                                        NodePattern.or(NodePattern.N.label("PERSON").directlyBefore("Comma"),
                                                NodePattern.N.withDependent("appos", NodePattern.N.label("PERSON"))).noDependents("case")
                                )
                                .noDependents("mark|a(dv)?cl|ccomp|cop|nsubj(:pass)?|aux(:pass)?|xcomp")
                                .noDependents("nmod", NodePattern.N.afterHead().withDependent("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"))
                                .noDependents("conj",
                                        NodePattern.N.withDependent("mark|nsubj(:pass)?|aux(:pass)?|cop")
                                )
                                .noDependents("det", NodePattern.N.withDependent("punct", CommonPatterns.comma))
                                .noDependents("punct", NodePattern.not(NodePattern.N.alreadyMarkedAs("Comma")).andNot(CommonPatterns.comma))
                                .noDependents("appos|[na]mod|conj|parataxis|det(:poss)?|case|advmod",
                                        NodePattern.or(
                                                NodePattern.N.withPhraseStart(CommonPatterns.comma),
                                                NodePattern.N.withDependent("appos|[na]mod|conj", NodePattern.N.withPhraseStart(CommonPatterns.comma))
                                        )
                                )
                                .andNot(CommonPatterns.phraseStartsWithComma.noHeadRelation("advmod"))
                                .andNot(NodePattern.N.withNextSibling(NodePattern.or(
                                        CommonPatterns.phraseEndsWithComma,
                                        NodePattern.N.withPhraseEnd(CommonPatterns.dot)
                                )))
                                .andNot(NodePattern.N.withHeadRelation("obj")
                                        .withDependent("nmod", NodePattern.N.withDependent("case").afterHead()))
                                .andNot(NodePattern.N.inFormSequence(1, "im", "gegenteil"))
                                .andNot(NodePattern.N.inFormSequence(1, "zur", "erinnerung"))
                                .andNot(NodePattern.N.inFormSequence(2, "mit|in", "anderen", "worten"))
                                .andNot(NodePattern.N.withHeadRelation("obl").withNextSibling(NodePattern.N.withHeadRelation("obl")))
                                .andNot(NodePattern.N.withHeadRelation("nmod").withNextSibling(NodePattern.N.withHeadRelation("nmod")))
                                .andNot(NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("det")).noHeadRelation("advmod"))
                                .andNot(GermanTreePatterns.firstInPhraseAfterCommasOrConj.withHeadRelation("obj").noDependents("det"))

                        ).andNot(
                                NodePattern.N.directlyAfter(
                                        NodePattern.or(
                                                CommonPatterns.phraseStartsWithComma,
                                                NodePattern.N.withHead(
                                                        CommonPatterns.phraseStartsWithComma.noDependents(NodePattern.N.alreadyMarkedAs("Comma"))
                                                )
                                        )
                                ).andNot(NodePattern.N.directlyAfterHead())
                        ).andNot(
                                NodePattern.N
                                        .withPrevSibling(NodePattern.N.withHeadRelation("nmod").withPhraseStart(NodePattern.N.form("wie")))
                        ).andNot(
                                NodePattern.N.withPrevSibling(
                                        NodePattern.N
                                                .withHeadRelation("appos")
                                                .withPhraseStart(NodePattern.PUNCT.andNot(CommonPatterns.HYPHEN_LIKE_NODE.noSpaceBefore()))
                                                .withPhraseEnd(NodePattern.not(NodePattern.PUNCT))
                                )
                        ).andNot(
                                NodePattern.N.withPrevSibling(
                                        NodePattern.N
                                                .withHeadRelation("appos")
                                                .withPhraseStart(NodePattern.N.directlyAfter(
                                                        NodePattern.N.withHead(NodePattern.N.withHeadRelation("acl|xcomp"))
                                                ))
                                )
                        ).andNot(
                                NodePattern.N.withPrevSibling(
                                        NodePattern.N
                                                .withHeadRelation("appos")
                                                .withPrevSibling(
                                                        NodePattern.or(
                                                                NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"),
                                                                NodePattern.N.withDependent("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
                                                        )
                                                )
                                )
                        ).andNot(
                                NodePattern.N.directlyAfter(NodePattern.N.withHead(NodePattern.N
                                        .withHead("appos|parataxis", NodePattern.N.withHeadRelation("acl|xcomp"))
                                ))
                        ).andNot(
                                NodePattern.N.directlyAfter(NodePattern.not(NodePattern.PUNCT).withHead(
                                        NodePattern.N.withHeadRelation("appos")
                                                .withPhraseStart(NodePattern.PUNCT.andNot(CommonPatterns.HYPHEN_LIKE_NODE.noSpaceBefore()))
                                ))
                        )
                        .andNot(NodePattern.N.directlyBefore(NodePattern.or(
                                NodePattern.N.withHeadRelation("mark"),
                                NodePattern.N.form("zeitgleich|da(nn)?|dort")
                        )))
                        .andNot(CommonPatterns.insideQuotes)
                        .directlyAfter(CommonPatterns.skipBack(NodePattern.PUNCT, NodePattern.N.markAs("ReportAnchor")))
                        // Report from the preceding word up to the comma
                        .and(
                                NodePattern.custom((node, match) -> {
                                    // The report runs from the token before the comma, found after
                                    // skipping punctuation, to the end of the comma. An example is
                                    // "Peter," in "Peter, kommt".
                                    return match.withReportedRange(
                                            new ai.grazie.rules.tree.TextRange(
                                                    match.getMarkedNode("ReportAnchor").startOffset(),
                                                    match.getMarkedNode("Comma").endOffset()
                                            ), node.tree()
                                    );
                                })
                        ),

                CommonPatterns.firstChildPhrase.withHead("punct",
                        NodePattern.or(
                                NodePattern.N.withHead(
                                                "acl", NodePattern.N
                                                        .withHead("ob[jl]|iobj", NodePattern.N.lemma("sein|haben"))
                                        ).onlyPos(".*PA2.*")
                                        .pos(".*PA2:PRD.*")
                                        .noDependents("aux(:pass)?|cop"),

                                // "vor allem, wenn ..."
                                NodePattern.N.withHeadRelation("advcl")
                                        .withDependent("mark", CommonPatterns.firstChildPhrase.form("wenn"))
                                        .withPrevSibling(
                                                NodePattern.N.withHeadRelation("nmod")
                                                        .inFormSequence(1, "vor", "allem")
                                                        .and(CommonPatterns.phraseStartsWithComma)
                                        )
                        )
                ).directlyAfter(NodePattern.N.includeIntoReport()),

                NodePattern.N.directlyAfter(NodePattern.N.pos("ADJ:PRD:GRU").includeIntoReport()).directlyBefore(
                        NodePattern.N.form("wie").withHead("case",
                                NodePattern.N.withHeadRelation("advcl")
                        ).directlyBeforeHead()
                ),

                // The only comma of the sentence, between two clause elements
                NodePattern.N.withHead(
                                "punct", NodePattern.ROOT
                                        .noMatchUntil("Comma", CommonPatterns.comma)
                                        .noDependents("punct", CommonPatterns.comma.andNot(NodePattern.N.alreadyMarkedAs("Comma")))
                        )
                        .withPrevSibling(NodePattern.N.withHeadRelation("cop|nsubj(:pass)?|obl|i?obj|nmod"))
                        .withNextSibling(NodePattern.N.withHeadRelation("cop|nsubj(:pass)?|obl|i?obj|nmod"))
                        .directlyAfter(
                                NodePattern.not(GermanTreePatterns.anyQuotation).includeIntoReport()
                        )
        );

        // Builds the single pattern for a comma that should be removed. Every alternative starts
        // from a comma followed by a space, marked "Comma", and the match is corrected by
        // replacing it with an empty string. So each sub-pattern below refers to that comma as the
        // node it is positioned against. The seven general cases share one message, while the
        // specific cases carry their own. commaBeforeEtcAndSimilar supplies its messages
        // internally.
        return CommonPatterns.comma.spaceAfter().markAs("Comma").includeIntoReport().andOr(
                NodePattern.or(middlePhraseComma, commaInsideNP, commaAfterConj, commaBetweenClauseElements,
                                commaBeforeDaWeilVerb, commaAfterAdvmod, commaBeforeAber)
                        .message("Ein Komma wird in der Regel nur zwischen Haupt- und Nebensätzen oder bei Zusätzen und Einschüben gesetzt"),
                brauchenScheinenPflegenZuInf.message("In Verbindung mit einem Infinitiv mit \u201ezu\u201c wird dieses Verb nicht durch Komma von der Infinitivgruppe abgetrennt"),
                commaWithCoordinatingConj.message("Bei Konjunktionen, die gleichgeordnete Satzteile verbinden, darf kein Komma gesetzt werden"),
                comparativeComma.message("Bei Vergleich mit \u201eals\u201c, wenn kein Nebensatz folgt, darf kein Komma gesetzt werden"),
                commaBeforeEtcAndSimilar,
                commaBeforeAuch.message("Anders als im Englischen wird \u201eauch\u201c im Deutschen nicht durch Komma abgetrennt")
        ).correct(NodeCorrector.replace(""));
    }
}
