package y.layout.hierarchic.incremental;

/**
 * The layout data of a node: its type (0 a normal node, any other type a dummy that carries an
 * edge) and its swim lane.
 */
public interface NodeData {
  /** Returns the type of the node: 0 for a normal node. */
  byte getType();

  /** Returns the swim lane of the node, or null. */
  SwimLaneDescriptor getSwimLaneDescriptor();
}
