/*
 * Segment from p1 to p2 with three tests sharing one absolute tolerance EPS: rectangle overlap by
 * parametric clipping, point-on-segment by cross product and bounds, and segment intersection by
 * solving for both parameters.
 */
package y.geom;

/**
 * A line segment between two points.
 */
public class LineSegment {
  private static final double EPS = 1e-9;
  private final YPoint p1;
  private final YPoint p2;

  /**
   * Creates a segment.
   */
  public LineSegment(YPoint p1, YPoint p2) {
    this.p1 = p1;
    this.p2 = p2;
  }

  /** Returns the first end point. */
  public YPoint getFirstEndPoint() {
    return p1;
  }

  /** Returns the second end point. */
  public YPoint getSecondEndPoint() {
    return p2;
  }

  /**
   * Whether the segment shares a point with the rectangle (clipping of the segment's parameter
   * range against the four borders).
   */
  public boolean intersects(YRectangle r) {
    double t0 = 0, t1 = 1;
    double dx = p2.x - p1.x, dy = p2.y - p1.y;
    // p and q cover the left, right, top and bottom borders in that order. The segment
    // (0,0)-(10,0) against x 5, y -1, 2 by 2 gives t0 0.5 and t1 0.7, so the two meet.
    double[] p = {-dx, dx, -dy, dy};
    double[] q = {p1.x - r.x, r.x + r.width - p1.x, p1.y - r.y, r.y + r.height - p1.y};
    for (int i = 0; i < 4; i++) {
      // A zero p means the segment runs parallel to that border, and a negative q then puts it
      // wholly outside. A zero-length segment reduces to a point-in-rectangle test.
      if (p[i] == 0) {
        if (q[i] < 0) {
          return false;
        }
      } else {
        double t = q[i] / p[i];
        if (p[i] < 0) {
          t0 = Math.max(t0, t);
        } else {
          t1 = Math.min(t1, t);
        }
      }
    }
    // Equality counts, so touching a border is an intersection.
    return t0 <= t1;
  }

  /**
   * Whether the point lies on the segment, within a small tolerance.
   */
  public boolean contains(YPoint p) {
    // The cross product equals the length times the distance from the line, so the test below
    // allows a distance of about EPS for segments at least 1 long.
    double cross = (p2.x - p1.x) * (p.y - p1.y) - (p2.y - p1.y) * (p.x - p1.x);
    double length = YPoint.distance(p1, p2);
    if (Math.abs(cross) > EPS * Math.max(1, length)) {
      return false;
    }
    // The EPS-widened bounds exclude points on the line beyond the ends: for (0,0)-(10,0), the
    // point (11,0) passes the cross test but fails here.
    return p.x >= Math.min(p1.x, p2.x) - EPS && p.x <= Math.max(p1.x, p2.x) + EPS
        && p.y >= Math.min(p1.y, p2.y) - EPS && p.y <= Math.max(p1.y, p2.y) + EPS;
  }

  /**
   * Returns the point where the two segments meet, or null when they do not meet or are parallel.
   */
  public static YPoint getIntersection(LineSegment s1, LineSegment s2) {
    double d1x = s1.p2.x - s1.p1.x, d1y = s1.p2.y - s1.p1.y;
    double d2x = s2.p2.x - s2.p1.x, d2y = s2.p2.y - s2.p1.y;
    double denominator = d1x * d2y - d1y * d2x;
    // Zero covers parallel and collinear segments alike, and also zero-length segments.
    if (denominator == 0) {
      return null;
    }
    double ex = s2.p1.x - s1.p1.x, ey = s2.p1.y - s1.p1.y;
    // t is the parameter along s1 and u along s2. (0,0)-(2,2) and (0,2)-(2,0) give denominator -8,
    // t = u = 0.5 and the point (1,1). The EPS margin lets touching end points count.
    double t = (ex * d2y - ey * d2x) / denominator;
    double u = (ex * d1y - ey * d1x) / denominator;
    if (t < -EPS || t > 1 + EPS || u < -EPS || u > 1 + EPS) {
      return null;
    }
    return new YPoint(s1.p1.x + t * d1x, s1.p1.y + t * d1y);
  }
}
