package y.layout.grouping;

import y.base.Node;

/**
 * Answers questions about the grouping of nodes.
 */
public interface NodeGroupQuery {
  /** Whether the node is a group node. */
  boolean isGroupNode(Node node);

  /** Whether the group node has children. */
  boolean hasChildren(Node node);
}
