package y.layout;

/**
 * Keys of the edge data providers that hold {@link PortConstraint}s.
 */
public interface PortConstraintKeys {
  /** Key for the constraints of the source ports. */
  Object SOURCE_PORT_CONSTRAINT_KEY = "y.layout.PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY";
  /** Key for the constraints of the target ports. */
  Object TARGET_PORT_CONSTRAINT_KEY = "y.layout.PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY";
}
