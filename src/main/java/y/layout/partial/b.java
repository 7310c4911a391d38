package y.layout.partial;

import y.geom.YPoint;

/**
 * Holds the candidate segment type of the partial layout.
 */
class b {
  private b() {
  }

  /**
   * A candidate segment with its cost: the placer's obstacle segment, whose priority is the cost.
   */
  static class _f extends PartialPlacer.Obstacle {
    _f(YPoint p1, YPoint p2, int cost) {
      super(p1, p2, cost);
    }

    /** Whether the segment is horizontal. */
    boolean ab() {
      return isHorizontal();
    }

    /** Returns the cost. */
    int bb() {
      return getPriority();
    }
  }
}
