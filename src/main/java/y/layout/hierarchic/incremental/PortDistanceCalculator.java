/*
 * Keeps room for ports that reach past a node's side. getMinDistance adds the right overhang of
 * the left neighbour to the left overhang of the right one, and each overhang comes from a scan
 * over that node's edges.
 */
package y.layout.hierarchic.incremental;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.layout.LayoutGraph;

/**
 * The port term: how far the edge ports of the left neighbour stick out of its right border,
 * plus how far those of the right neighbour stick out of its left border.
 */
class PortDistanceCalculator implements DrawingDistanceCalculator {
  PortDistanceCalculator() {
  }

  public void initialize(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
  }

  public void dispose(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
  }

  public double getMinDistance(LayoutGraph graph, Layer layer, LayoutDataProvider ldp, Node from, Node to) {
    return overhang(graph, from, 1) + overhang(graph, to, -1);
  }

  /** The largest distance of a port of the node beyond its border on the given side (1 right, -1 left). */
  private static double overhang(LayoutGraph graph, Node node, int side) {
    double result = 0;
    if (node != null) {
      // Port x values are offsets from the node center, so half the width marks the border.
      // Example: width 40 with a port at x 25 gives a right overhang of 5, and a port at x -30
      // with side -1 gives a left overhang of 10.
      double half = graph.getLayout(node).getWidth() / 2;
      for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        // A self-loop is read at its source end only, because the node is its source.
        double x = e.source() == node ? graph.getSourcePointRel(e).x : graph.getTargetPointRel(e).x;
        result = Math.max(result, side * x - half);
      }
    }
    return result;
  }
}
