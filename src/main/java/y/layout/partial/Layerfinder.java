/*
 * Groups the area type of the partial layout; Layerfinder itself cannot be created.
 * RectangleWithPreferredPoint is a box with final fields, x and y being its top-left corner, that
 * carries the point a placement should come nearest to.
 */
package y.layout.partial;

import y.geom.YPoint;

/**
 * Holds the area types of the partial layout.
 */
class Layerfinder {
  private Layerfinder() {
  }

  /**
   * A rectangle in which nodes are placed, with the point they should come closest to.
   */
  static class RectangleWithPreferredPoint {
    private final double x;
    private final double y;
    private final double width;
    private final double height;
    private final YPoint preferredPoint;

    /**
     * Values are stored as given, so with a negative width or height no x or y passes the range
     * tests in CandidateSegmentFinder.
     */
    RectangleWithPreferredPoint(double x, double y, double width, double height, YPoint preferredPoint) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.preferredPoint = preferredPoint;
    }

    double getX() {
      return x;
    }

    double getY() {
      return y;
    }

    double getWidth() {
      return width;
    }

    double getHeight() {
      return height;
    }

    YPoint getPreferredPoint() {
      return preferredPoint;
    }
  }
}
