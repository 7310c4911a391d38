/*
 * Mutable position with a fixed size: only moveBy changes x and y. The copy constructor gives an
 * independent box, so moving the copy leaves the original in place.
 */
package y.geom;

/**
 * The box of a label, given by its upper left corner and its size.
 */
public class OrientedRectangle {
  private double x;
  private double y;
  private final double width;
  private final double height;

  /**
   * Creates a box.
   */
  public OrientedRectangle(double x, double y, double width, double height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  /**
   * Creates a copy of the given box.
   */
  public OrientedRectangle(OrientedRectangle other) {
    this(other.x, other.y, other.width, other.height);
  }

  /** Moves the box by the given offset. */
  public void moveBy(double dx, double dy) {
    x += dx;
    y += dy;
  }

  /** Returns the x coordinate of the upper left corner. */
  public double getX() {
    return x;
  }

  /** Returns the y coordinate of the upper left corner. */
  public double getY() {
    return y;
  }
}
