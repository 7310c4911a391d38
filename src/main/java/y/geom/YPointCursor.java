package y.geom;

/**
 * A cursor over points.
 */
public interface YPointCursor {
  /** Whether the cursor points to a point. */
  boolean ok();

  /** Moves to the next point. */
  void next();

  /** Returns the current point. */
  YPoint point();
}
