/*
 * Keeps a label's size and offset parameter and turns them into a box anchored at the edge's
 * source port. The box is computed only by place, which needs the graph and edge that
 * setEdgeLabelLayout assigns.
 */
package y.layout;

import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * The layout of an edge label: its size and its model parameter, an offset from the source port
 * (see {@link EdgeLabelModel}). The box stays where the parameter placed it until the parameter is
 * set again, so a moved edge carries its labels only when it sets their parameters anew.
 */
public class EdgeLabelLayout {
  private static final EdgeLabelModel MODEL = new EdgeLabelModel();
  private final double width;
  private final double height;
  /**
   * Defaults to a zero offset, so a label handed to an edge without a parameter sits with its
   * corner on the source port.
   */
  private Object parameter = YPoint.ORIGIN;
  private YRectangle box;
  LayoutGraph graph;
  y.base.Edge edge;

  /**
   * Creates a label of the given size; {@link LayoutGraph#setEdgeLabelLayout} gives it its edge.
   */
  public EdgeLabelLayout(double width, double height) {
    this.width = width;
    this.height = height;
  }

  /** Returns the box of the label, where its model parameter last placed it. */
  public YRectangle getBox() {
    return box;
  }

  /** Returns the box of the label as an oriented rectangle. */
  public OrientedRectangle getOrientedBox() {
    YRectangle box = getBox();
    return new OrientedRectangle(box.x, box.y, width, height);
  }

  /** Returns the label model. */
  public EdgeLabelModel getLabelModel() {
    return MODEL;
  }

  /** Sets the model parameter, as created by the label model. */
  public void setModelParameter(Object parameter) {
    this.parameter = parameter;
    // Before the label belongs to an edge there is no port to measure from, so only the parameter
    // is stored; setEdgeLabelLayout places the label later.
    if (graph != null) {
      place();
    }
  }

  /** Places the box at the parameter's offset from the edge's current source port. */
  void place() {
    // Reads the current node box and port on every call, so calling place after moving the source
    // node brings the box along.
    YPoint port = EdgeLabelModel.sourcePort(graph.getEdgeLayout(edge), graph.getLayout(edge.source()));
    YPoint offset = (YPoint) parameter;
    box = new YRectangle(port.x + offset.x, port.y + offset.y, width, height);
  }
}
