/*
 * Static helpers over a layout graph. They compute the union of node boxes, shift a set of nodes
 * together with the edges inside it, and remove an edge's bends.
 */
package y.layout;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YPointCursor;

/**
 * Helpers for layout graphs.
 */
public class LayoutTool {
  private LayoutTool() {
  }

  /**
   * Returns the box that holds the nodes of the cursor; an empty box at the origin when there are
   * none.
   */
  public static Rectangle2D getBoundingBox(LayoutGraph graph, NodeCursor nc) {
    Rectangle2D box = null;
    for (nc.toFirst(); nc.ok(); nc.next()) {
      Rectangle2D r = graph.getRectangle(nc.node());
      // The first box is a fresh copy from getRectangle, so growing it with add leaves the node
      // untouched. For example, nodes (0,0,30,30) and (50,10,30,30) give (0,0,80,40).
      if (box == null) {
        box = r;
      } else {
        box.add(r);
      }
    }
    return box != null ? box : new Rectangle2D.Double();
  }

  /**
   * Moves the nodes of the cursor, and the bends and labels of the edges between them, by the
   * offset.
   */
  public static void moveSubgraph(LayoutGraph graph, NodeCursor nc, double dx, double dy) {
    // The set is collected first so that each edge can be checked for whether its target belongs
    // to the moved set, whatever the cursor order.
    HashSet nodes = new HashSet();
    for (nc.toFirst(); nc.ok(); nc.next()) {
      nodes.add(nc.node());
    }
    for (nc.toFirst(); nc.ok(); nc.next()) {
      Node node = nc.node();
      YPoint location = graph.getLocation(node);
      graph.setLocation(node, new YPoint(location.x + dx, location.y + dy));
      for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        // Only edges with both ends in the set get their bends shifted. An edge leaving the set
        // keeps its bends, while its moved end still drags the port along because ports are stored
        // relative to the node center.
        if (nodes.contains(edge.target())) {
          YList bends = new YList();
          for (YPointCursor pc = graph.getPoints(edge).points(); pc.ok(); pc.next()) {
            bends.add(new YPoint(pc.point().x + dx, pc.point().y + dy));
          }
          graph.setPoints(edge, bends);
          EdgeLabelLayout[] labels = graph.getEdgeLabelLayout(edge);
          for (int i = 0; i < labels.length; i++) {
            // Labels are placed again after the move, because their boxes stay fixed until place
            // reads the moved source port.
            labels[i].place();
          }
        }
      }
    }
  }

  /**
   * Removes the bends of an edge; its ports stay.
   */
  public static void resetPath(LayoutGraph graph, Edge edge) {
    graph.setPoints(edge, new YList());
  }
}
