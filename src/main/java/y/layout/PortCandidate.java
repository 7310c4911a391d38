/*
 * Describes one allowed port for an edge end. A free candidate fixes only the side, while a fixed
 * one also fixes the exact offset from the node center. Instances are immutable and are built only
 * through the two factories.
 */
package y.layout;

/**
 * A possible port of an edge end: a side of the node (1 north, 2 south, 4 east, 8 west) and,
 * for a fixed candidate, the offset of the port from the node center.
 */
public class PortCandidate {
  /** Key of the edge data provider that gives a collection of candidates for the target port. */
  public static final Object TARGET_PCLIST_DPKEY = "y.layout.PortCandidate.TARGET_PCLIST_DPKEY";

  private final double xOffset;
  private final double yOffset;
  private final int direction;
  private final boolean fixed;

  private PortCandidate(double xOffset, double yOffset, int direction, boolean fixed) {
    this.xOffset = xOffset;
    this.yOffset = yOffset;
    this.direction = direction;
    this.fixed = fixed;
  }

  /** Creates a candidate that fixes only the side. */
  public static PortCandidate createCandidate(int direction) {
    // The offset is stored as zero and isFixed reports false, marking that only the side is given.
    return new PortCandidate(0, 0, direction, false);
  }

  /** Creates a candidate at the given offset from the node center, leaving to the given side. */
  public static PortCandidate createCandidate(double xOffset, double yOffset, int direction) {
    // Offsets are measured from the center. For example, the top middle of a 30 by 30 node is
    // offset (0,-15) with direction 1.
    return new PortCandidate(xOffset, yOffset, direction, true);
  }

  /** Returns the side: 1 north, 2 south, 4 east, 8 west. */
  public int getDirection() {
    return direction;
  }

  /** Whether the offset is fixed. */
  public boolean isFixed() {
    return fixed;
  }

  /** Returns the x offset from the node center. */
  public double getXOffset() {
    return xOffset;
  }

  /** Returns the y offset from the node center. */
  public double getYOffset() {
    return yOffset;
  }
}
