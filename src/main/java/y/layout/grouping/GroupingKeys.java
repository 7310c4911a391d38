package y.layout.grouping;

/**
 * Keys of the node data providers that describe the grouping of a graph: whether a node is a
 * group, the id of each node, and the id of each node's parent (null for top-level nodes).
 */
public interface GroupingKeys {
  /** Key of the boolean provider that marks group nodes. */
  Object GROUP_DPKEY = "y.layout.grouping.GroupingKeys.GROUP_DPKEY";
  /** Key of the provider that gives each node its id. */
  Object NODE_ID_DPKEY = "y.layout.grouping.GroupingKeys.NODE_ID_DPKEY";
  /** Key of the provider that gives each node the id of its parent group. */
  Object PARENT_NODE_ID_DPKEY = "y.layout.grouping.GroupingKeys.PARENT_NODE_ID_DPKEY";
}
