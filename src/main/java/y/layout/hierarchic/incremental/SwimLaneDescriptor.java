package y.layout.hierarchic.incremental;

/**
 * A swim lane of a hierarchic layout.
 */
public interface SwimLaneDescriptor {
  /** Returns the index the layout computed for the lane. */
  int getComputedLaneIndex();
}
