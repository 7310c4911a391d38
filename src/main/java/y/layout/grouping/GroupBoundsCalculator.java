package y.layout.grouping;

import java.awt.geom.Rectangle2D;

import y.base.Node;
import y.base.NodeList;
import y.layout.LayoutGraph;

/**
 * Computes the bounds of a group node from its children.
 */
public interface GroupBoundsCalculator {
  /** Returns the bounds of the group node that holds the given children. */
  Rectangle2D calculateBounds(LayoutGraph graph, Node groupNode, NodeList children);
}
