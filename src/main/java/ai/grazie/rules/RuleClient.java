package ai.grazie.rules;

/** The program that runs the rules, e.g. an editor */
public interface RuleClient {
  /** Whether the client can apply fixes without asking the user */
  boolean supportsAutoFixes();
}
