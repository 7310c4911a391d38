/*
 * Gives a spacing term for two layer neighbours from node widths alone: getMinDistance maps each
 * neighbour to its layout width when it is a non-null node of type 0, or to -1 otherwise, then
 * scales the larger value, and initialize and dispose keep no state.
 */
package y.layout.hierarchic.incremental;

import y.base.Node;
import y.layout.LayoutGraph;

/**
 * The node size term: half the amount by which the wider normal neighbour is wider than 30; it
 * is negative for narrower nodes and 0 when neither neighbour is a normal node.
 */
class NodeSizeDistanceCalculator implements DrawingDistanceCalculator {
  private static final double STANDARD_WIDTH = 30;

  NodeSizeDistanceCalculator() {
  }

  public void initialize(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
  }

  public void dispose(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
  }

  public double getMinDistance(LayoutGraph graph, Layer layer, LayoutDataProvider ldp, Node from, Node to) {
    double width = Math.max(width(graph, ldp, from), width(graph, ldp, to));
    // A width of exactly 30 gives 0, and widths 50 and 20 give (50 - 30) / 2 = 10. A type-0 node
    // of width 0 passes the < 0 test and gives -15.
    return width < 0 ? 0 : (width - STANDARD_WIDTH) / 2;
  }

  private static double width(LayoutGraph graph, LayoutDataProvider ldp, Node node) {
    return node != null && ldp.getNodeData(node).getType() == 0 ? graph.getLayout(node).getWidth() : -1;
  }
}
