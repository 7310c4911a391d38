/*
 * Carries one flag per edge end. A strong constraint asks that the port stay where it is, while a
 * weak one leaves it open.
 */
package y.layout;

/**
 * A constraint on the port of an edge end, handed in under the keys of
 * {@link PortConstraintKeys}. A strong constraint keeps the port where it is.
 */
public class PortConstraint {
  private final boolean strong;

  /**
   * Creates a constraint; a strong one keeps the port where it is.
   */
  public PortConstraint(boolean strong) {
    this.strong = strong;
  }

  /** Whether the port must stay where it is. */
  public boolean isStrong() {
    return strong;
  }
}
