package ai.grazie.rules;

/** What a style rule improves */
public enum StyleFlavor { Readability, Formality }
