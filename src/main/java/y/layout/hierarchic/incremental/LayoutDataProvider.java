package y.layout.hierarchic.incremental;

import y.base.Node;

/**
 * Gives the layout data of each node.
 */
public interface LayoutDataProvider {
  /** Returns the data of a node. */
  NodeData getNodeData(Node node);
}
