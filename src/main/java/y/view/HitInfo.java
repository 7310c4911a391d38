package y.view;

import y.base.Node;
import y.base.NodeCursor;

/**
 * What lies at a point of a graph: the last node whose box holds the point.
 */
public class HitInfo {
  private Node hitNode;

  /**
   * Finds what lies at the point.
   */
  public HitInfo(Graph2D graph, double x, double y) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (graph.getRealizer(nc.node()).contains(x, y)) {
        hitNode = nc.node();
      }
    }
  }

  /** Returns the node at the point, or null. */
  public Node getHitNode() {
    return hitNode;
  }
}
