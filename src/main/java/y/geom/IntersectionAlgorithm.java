/*
 * Brute-force pair test: every pair of list elements is cast to LineSegment and passed to
 * LineSegment.getIntersection.
 */
package y.geom;

import y.base.YList;

/**
 * Finds the pairs of crossing segments.
 */
public class IntersectionAlgorithm {
  private IntersectionAlgorithm() {
  }

  /**
   * Calls the handler for each pair of segments of the list (LineSegments) that meet.
   */
  public static void intersect(YList segments, IntersectionHandler handler) {
    Object[] all = segments.toArray();
    for (int i = 0; i < all.length; i++) {
      // j starts after i, so each unordered pair is reported once, earlier element first, at
      // n(n-1)/2 tests. Parallel pairs, even overlapping collinear ones, never reach the handler
      // because getIntersection returns null for them.
      for (int j = i + 1; j < all.length; j++) {
        if (LineSegment.getIntersection((LineSegment) all[i], (LineSegment) all[j]) != null) {
          handler.checkIntersection(all[i], all[j]);
        }
      }
    }
  }

  /**
   * Receives the pairs of crossing segments.
   */
  public interface IntersectionHandler {
    /** Invoked for a pair of segments that meet. */
    void checkIntersection(Object first, Object second);
  }
}
