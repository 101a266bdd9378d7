package ai.grazie.rules.tree;

import org.jspecify.annotations.NullMarked;

/** The nodes from {@code start} to {@code end}, both inclusive */
@NullMarked
public record NodeRange(Node start, Node end) {}
