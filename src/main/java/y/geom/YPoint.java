/*
 * Value type for coordinates with final fields, equality by exact coordinate comparison, a hash
 * that agrees with it, and an "(x, y)" text form.
 */
package y.geom;

/**
 * An immutable point.
 */
public class YPoint {
  /** The point (0, 0). */
  public static final YPoint ORIGIN = new YPoint(0, 0);

  /** The x coordinate. */
  public final double x;
  /** The y coordinate. */
  public final double y;

  /**
   * Creates a point.
   */
  public YPoint(double x, double y) {
    this.x = x;
    this.y = y;
  }

  /** Returns the x coordinate. */
  public double getX() {
    return x;
  }

  /** Returns the y coordinate. */
  public double getY() {
    return y;
  }

  /** Returns the distance between two points. */
  public static double distance(YPoint p1, YPoint p2) {
    return distance(p1.x, p1.y, p2.x, p2.y);
  }

  /** Returns the distance between two points given by their coordinates. */
  public static double distance(double x1, double y1, double x2, double y2) {
    return Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
  }

  public boolean equals(Object o) {
    // Exact == comparison makes 0.0 equal to -0.0 and a NaN point unequal to itself.
    return o instanceof YPoint && ((YPoint) o).x == x && ((YPoint) o).y == y;
  }

  public int hashCode() {
    // Adding 0.0 turns -0.0 into 0.0, so points that equals treats as equal get the same hash.
    long bits = Double.doubleToLongBits(x + 0.0) * 31 + Double.doubleToLongBits(y + 0.0);
    return (int) (bits ^ (bits >>> 32));
  }

  public String toString() {
    return "(" + x + ", " + y + ")";
  }
}
