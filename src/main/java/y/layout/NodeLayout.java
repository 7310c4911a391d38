/*
 * Holds a node's box in package-private fields that LayoutGraph writes directly. Code outside the
 * package can only read them.
 */
package y.layout;

/**
 * The box of a node: its upper left corner and its size.
 */
public class NodeLayout {
  double x;
  double y;
  /**
   * A new node is 30 by 30 until setSize changes it.
   */
  double width = 30;
  double height = 30;

  NodeLayout() {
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
}
