/*
 * Wraps one axis-parallel segment as a new graph node whose box is the segment itself, so a
 * horizontal segment gives a node of zero height. The constructor adds the node to the graph at
 * once. The other methods read the segment again, and any segment with equal y values, a
 * zero-length one included, counts as horizontal.
 */
package y.layout.router;

import java.awt.geom.Line2D;

import y.base.Node;
import y.geom.YPoint;
import y.layout.LayoutGraph;

/**
 * A node added to the graph for a candidate backbone segment of a bus. Its box is the segment,
 * so edges can attach anywhere along it.
 */
class BusNode {
  private final Node node;
  private final Line2D segment;
  private final boolean virtual;

  /**
   * Creates the node of an axis-parallel segment whose first point is the upper or left one.
   */
  BusNode(LayoutGraph graph, Line2D segment, boolean virtual) {
    this.segment = segment;
    this.virtual = virtual;
    node = graph.createNode();
    // Width x2 - x1 and height y2 - y1 are non-negative only when the first point is the upper or
    // left one: (0,5)-(40,5) gives a node 40 by 0 at (0,5).
    graph.setSize(node, segment.getX2() - segment.getX1(), segment.getY2() - segment.getY1());
    graph.setLocation(node, new YPoint(segment.getX1(), segment.getY1()));
  }

  Node getNode() {
    return node;
  }

  Line2D getSegment() {
    return segment;
  }

  /** Returns the y coordinate of a horizontal bus, the x coordinate of a vertical one. */
  double getBusPosition() {
    return isHorizontal() ? segment.getY1() : segment.getX1();
  }

  boolean isHorizontal() {
    return segment.getY1() == segment.getY2();
  }

  double getLength() {
    return isHorizontal() ? segment.getX2() - segment.getX1() : segment.getY2() - segment.getY1();
  }

  /** Whether the segment is a candidate made up by the router rather than given by the user. */
  boolean isVirtual() {
    return virtual;
  }
}
