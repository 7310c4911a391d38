package y.geom;

/**
 * A cursor over line segments.
 */
public interface YLineSegmentCursor {
  /** Whether the cursor points to a segment. */
  boolean ok();

  /** Moves to the next segment. */
  void next();

  /** Returns the current segment. */
  LineSegment lineSegment();
}
