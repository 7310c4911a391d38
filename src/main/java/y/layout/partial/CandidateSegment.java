/*
 * Stores a candidate segment's integer cost as the priority of a PartialPlacer.Obstacle, and
 * getCost reads it back.
 */
package y.layout.partial;

import y.geom.YPoint;

/**
 * A candidate segment with its cost: the placer's obstacle segment, whose priority is the cost.
 */
class CandidateSegment extends PartialPlacer.Obstacle {
  CandidateSegment(YPoint p1, YPoint p2, int cost) {
    super(p1, p2, cost);
  }

  /** Returns the cost. */
  int getCost() {
    return getPriority();
  }
}
