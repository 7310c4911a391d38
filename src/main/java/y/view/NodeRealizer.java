package y.view;

import y.base.Node;

/**
 * How a node is shown: its box and its selected state.
 */
public class NodeRealizer {
  private double x;
  private double y;
  private double width = 30;
  private double height = 30;
  private boolean selected;
  Node node;

  /** Creates a 30 by 30 realizer at the origin. */
  public NodeRealizer() {
  }

  /** Returns a copy with the same box and selected state, not bound to a node. */
  public NodeRealizer createCopy() {
    NodeRealizer copy = new NodeRealizer();
    copy.copyFrom(this);
    return copy;
  }

  void copyFrom(NodeRealizer other) {
    x = other.x;
    y = other.y;
    width = other.width;
    height = other.height;
    selected = other.selected;
  }

  /** Returns the node this realizer belongs to. */
  public Node getNode() {
    return node;
  }

  /** Sets the selected state. */
  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  /** Returns the selected state. */
  public boolean isSelected() {
    return selected;
  }

  /** Returns the x coordinate of the upper left corner. */
  public double getX() {
    return x;
  }

  /** Returns the y coordinate of the upper left corner. */
  public double getY() {
    return y;
  }

  /** Returns the width. */
  public double getWidth() {
    return width;
  }

  /** Returns the height. */
  public double getHeight() {
    return height;
  }

  /** Moves the upper left corner to the point. */
  public void setLocation(double x, double y) {
    this.x = x;
    this.y = y;
  }

  /** Sets the size. */
  public void setSize(double width, double height) {
    this.width = width;
    this.height = height;
  }

  /** Whether the point lies in the box, borders included. */
  public boolean contains(double px, double py) {
    return px >= x && py >= y && px <= x + width && py <= y + height;
  }
}
