/*
 * Wraps a private copy of a point array and exposes it as a copied array, a point cursor, a
 * segment cursor and a total length. The array never changes after construction and YPoint is
 * immutable, so the path is too.
 */
package y.geom;

/**
 * An immutable sequence of points.
 */
public class YPointPath {
  private final YPoint[] points;

  /**
   * Creates a path through the given points.
   */
  public YPointPath(YPoint[] points) {
    this.points = (YPoint[]) points.clone();
  }

  /** Returns a copy of the points. */
  public YPoint[] toArray() {
    return (YPoint[]) points.clone();
  }

  /** Returns a cursor over the points. */
  public YPointCursor points() {
    return new YPointCursor() {
      private int i;

      public boolean ok() {
        return i < points.length;
      }

      public void next() {
        i++;
      }

      public YPoint point() {
        // Reading past the end throws ArrayIndexOutOfBoundsException.
        return points[i];
      }
    };
  }

  /** Returns a cursor over the segments between consecutive points. */
  public YLineSegmentCursor lineSegments() {
    return new YLineSegmentCursor() {
      private int i;

      public boolean ok() {
        // A path of fewer than two points has no segments.
        return i + 1 < points.length;
      }

      public void next() {
        i++;
      }

      public LineSegment lineSegment() {
        // Builds a new LineSegment on each call.
        return new LineSegment(points[i], points[i + 1]);
      }
    };
  }

  /** Returns the summed length of the segments. */
  public double calculateLength() {
    double length = 0;
    // (0,0), (3,4), (3,10) give 5 + 6 = 11; empty and single-point paths give 0.
    for (int i = 0; i + 1 < points.length; i++) {
      length += YPoint.distance(points[i], points[i + 1]);
    }
    return length;
  }
}
