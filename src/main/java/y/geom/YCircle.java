/*
 * Immutable circle that answers where a horizontal or vertical line cuts it, using Pythagoras on
 * the offset from the centre.
 */
package y.geom;

/**
 * A circle.
 */
public class YCircle {
  private final YPoint center;
  private final double radius;

  /**
   * Creates a circle.
   */
  public YCircle(YPoint center, double radius) {
    this.center = center;
    this.radius = radius;
  }

  /**
   * Returns the points where the horizontal line at y meets the circle, or null if it misses.
   */
  public YPoint[] getXCut(double y) {
    double dy = y - center.y;
    if (Math.abs(dy) > radius) {
      return null;
    }
    // Centre (0,0), radius 5 and y 3 give dx 4 and the points (-4,3) then (4,3), smaller
    // coordinate first. When the offset equals the radius, both points coincide.
    double dx = Math.sqrt(radius * radius - dy * dy);
    return new YPoint[]{new YPoint(center.x - dx, y), new YPoint(center.x + dx, y)};
  }

  /**
   * Returns the points where the vertical line at x meets the circle, or null if it misses.
   */
  public YPoint[] getYCut(double x) {
    double dx = x - center.x;
    if (Math.abs(dx) > radius) {
      return null;
    }
    double dy = Math.sqrt(radius * radius - dx * dx);
    return new YPoint[]{new YPoint(x, center.y - dy), new YPoint(x, center.y + dy)};
  }
}
