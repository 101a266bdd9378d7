package ai.grazie.rules.en;

import ai.grazie.rules.tree.NodePattern;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NullMarked;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * Clauses lacking their verb, and nouns that a verb could replace.
 */
@NullMarked
class MissingVerb {

  /**
   * A clause predicate with a subject but no finite verb: a noun or adjective without a copula ("she a teacher",
   * "the weather nice"), or a participle without an auxiliary ("he going home")
   */
  static final NodePattern pattern = N.withHeadRelation("root|conj|parataxis|ccomp")
    .withDependent("nsubj(:pass)?", N.noForm("there"))
    .noDependents("cop|aux|aux:pass|expl")
    .andOr(
      N.noPos("VB.*|MD"),
      N.pos("VBG|VBN").noPos("VB[DPZ]?|MD")
    );

  /** Nominalizations and the verbs that say the same: "for the creation of" -> "to create" */
  static final Map<String, List<String>> nounsToVerbs = Map.ofEntries(
    Map.entry("assessment", List.of("assess", "evaluate")),
    Map.entry("calculation", List.of("calculate")),
    Map.entry("comparison", List.of("compare")),
    Map.entry("creation", List.of("create")),
    Map.entry("description", List.of("describe")),
    Map.entry("determination", List.of("determine")),
    Map.entry("development", List.of("develop")),
    Map.entry("evaluation", List.of("evaluate")),
    Map.entry("generation", List.of("generate")),
    Map.entry("implementation", List.of("implement")),
    Map.entry("improvement", List.of("improve")),
    Map.entry("installation", List.of("install")),
    Map.entry("management", List.of("manage")),
    Map.entry("measurement", List.of("measure")),
    Map.entry("preparation", List.of("prepare")),
    Map.entry("production", List.of("produce")),
    Map.entry("removal", List.of("remove")),
    Map.entry("validation", List.of("validate")),
    Map.entry("verification", List.of("verify"))
  );
}
