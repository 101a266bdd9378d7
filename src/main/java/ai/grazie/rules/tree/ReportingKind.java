package ai.grazie.rules.tree;

/** How a reported node or range is shown to the user */
public enum ReportingKind {
  /** The problem itself: the ranges a rule's match reports (the default) */
  Main,
  /** A secondary highlight that only shows related context, e.g. when hovering over the problem */
  Hover
}
