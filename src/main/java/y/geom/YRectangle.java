/*
 * Holds a mutable rectangle in public fields and answers three questions about it: whether a point
 * lies in it, whether another rectangle lies in it, and whether two rectangles overlap. In all
 * three, points on the border count as inside.
 */
package y.geom;

/**
 * An axis-parallel rectangle given by its upper left corner and its size.
 */
public class YRectangle {
  /** The x coordinate of the upper left corner. */
  public double x;
  /** The y coordinate of the upper left corner. */
  public double y;
  /** The width. */
  public double width;
  /** The height. */
  public double height;

  /**
   * Creates a rectangle.
   */
  public YRectangle(double x, double y, double width, double height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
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

  /** Whether the point lies inside or on the border. */
  public boolean contains(double px, double py) {
    return px >= x && py >= y && px <= x + width && py <= y + height;
  }

  /** Whether the other rectangle lies inside this one, borders included. */
  public boolean contains(YRectangle r) {
    // Testing only the upper left and lower right corners is enough for an axis-parallel rectangle
    // of non-negative size, because every other point of it lies between those two corners.
    return contains(r.x, r.y) && contains(r.x + r.width, r.y + r.height);
  }

  /** Whether the two rectangles share a point. */
  public static boolean intersects(YRectangle r1, YRectangle r2) {
    // Touching borders count as sharing a point. For example, (0,0,10,10) and (10,0,5,5) meet
    // along x = 10, so both x tests hold with equality and the result is true.
    return r1.x <= r2.x + r2.width && r2.x <= r1.x + r1.width
        && r1.y <= r2.y + r2.height && r2.y <= r1.y + r1.height;
  }
}
