package ai.grazie.rules.tree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jspecify.annotations.NullMarked;

/**
 * Draws the dependency arcs of a tree with box-drawing characters, one row per node, to be printed next to the tokens.
 * Each arc runs vertically in its own column between the head's and the dependent's rows;
 * shorter arcs are closer to the tokens, and '◄' marks the dependent end of an arc.
 */
@NullMarked
final class TreePainter {
  /**
   * These are bit flags, and their sum indexes BOX. For example, LEFT | DOWN = 6 gives '┐' and UP
   * | DOWN = 3 gives '│'.
   */
  private static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8;
  /** box characters by the directions they connect */
  private static final char[] BOX = " ╵╷│╴┘┐┤╶└┌├─┴┬┼".toCharArray();

  private TreePainter() {}

  static char[][] drawTree(List<Node> nodes) {
    List<int[]> arcs = new ArrayList<>(); // {top row, bottom row, dependent row}
    for (Node node : nodes) {
      if (node.headIndex >= 0) {
        arcs.add(new int[]{Math.min(node.index, node.headIndex), Math.max(node.index, node.headIndex), node.index});
      }
    }
    // Shortest arcs come first, so they take the lowest columns, nearest the tokens. Ties go by
    // top row.
    arcs.sort(Comparator.<int[]>comparingInt(a -> a[1] - a[0]).thenComparingInt(a -> a[0]));

    // columns[c] lists the arcs placed in column c + 1; column 0 holds the arrows
    List<List<int[]>> columns = new ArrayList<>();
    int[] arcColumns = new int[arcs.size()];
    for (int i = 0; i < arcs.size(); i++) {
      int[] arc = arcs.get(i);
      // Take the first column where no placed arc overlaps this arc's row span, ends included.
      // Arcs 0–2 and 2–4 share row 2, so they can't share a column.
      int c = 0;
      while (c < columns.size() && columns.get(c).stream().anyMatch(o -> o[0] <= arc[1] && arc[0] <= o[1])) c++;
      if (c == columns.size()) columns.add(new ArrayList<>());
      columns.get(c).add(arc);
      arcColumns[i] = c + 1;
    }

    // One mask per node for column 0 (the arrows) plus one per arc column.
    int[][] masks = new int[nodes.size()][columns.size() + 1];
    for (int i = 0; i < arcs.size(); i++) {
      int[] arc = arcs.get(i);
      int column = arcColumns[i];
      // Both end rows get a horizontal line from column 0 up to the arc's own column.
      for (int row : new int[]{arc[0], arc[1]}) {
        masks[row][0] |= RIGHT;
        for (int c = 1; c < column; c++) masks[row][c] |= LEFT | RIGHT;
      }
      masks[arc[0]][column] |= LEFT | DOWN;
      masks[arc[1]][column] |= LEFT | UP;
      for (int row = arc[0] + 1; row < arc[1]; row++) masks[row][column] |= UP | DOWN;
    }

    char[][] result = new char[nodes.size()][];
    for (int row = 0; row < nodes.size(); row++) {
      result[row] = new char[columns.size() + 1];
      for (int c = 0; c < result[row].length; c++) result[row][c] = BOX[masks[row][c]];
    }
    // Arrows are drawn last so they overwrite the box character in column 0.
    for (int[] arc : arcs) {
      result[arc[2]][0] = '◄';
    }
    return result;
  }
}
