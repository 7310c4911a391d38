/*
 * Computes a group's bounds as the union of its direct children's boxes, falling back to the
 * group's current box when it has no children.
 */
package y.layout.grouping;

import java.awt.geom.Rectangle2D;

import y.base.Node;
import y.base.NodeList;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;

/**
 * Gives a group the smallest box that holds its children; a group without children keeps its
 * box.
 */
public class MinimumSizeGroupBoundsCalculator implements GroupBoundsCalculator {
  /** Creates a new calculator. */
  public MinimumSizeGroupBoundsCalculator() {
  }

  public Rectangle2D calculateBounds(LayoutGraph graph, Node groupNode, NodeList children) {
    // An empty child list would yield an empty box at the origin, so the group's own box is
    // returned instead.
    if (children.isEmpty()) {
      return graph.getRectangle(groupNode);
    }
    return LayoutTool.getBoundingBox(graph, children.nodes());
  }
}
