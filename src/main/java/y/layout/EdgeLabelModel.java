/*
 * Converts between a label box and its offset from the source port. createModelParameter and
 * EdgeLabelLayout.place undo each other.
 */
package y.layout;

import y.geom.OrientedRectangle;
import y.geom.YPoint;

/**
 * The plainest edge label model: the parameter is the offset of the label box's upper left corner
 * from the edge's source port.
 */
public class EdgeLabelModel {
  /** Creates the model. */
  public EdgeLabelModel() {
  }

  /**
   * Returns the parameter that places a label at the given box for the given edge and end nodes.
   */
  public Object createModelParameter(OrientedRectangle box, EdgeLayout edgeLayout,
                                     NodeLayout source, NodeLayout target) {
    YPoint port = sourcePort(edgeLayout, source);
    return new YPoint(box.getX() - port.x, box.getY() - port.y);
  }

  /**
   * Example: a source box (0,0,30,30) with port offset (0,0) gives port (15,15). A box at (40,20)
   * then yields parameter (25,5), and placing adds it back to reach (40,20).
   */
  static YPoint sourcePort(EdgeLayout edgeLayout, NodeLayout source) {
    return new YPoint(source.x + source.width / 2 + edgeLayout.sourcePoint.x,
                      source.y + source.height / 2 + edgeLayout.sourcePoint.y);
  }
}
