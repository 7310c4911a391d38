/*
 * Builds a parent map and child lists once, in the constructor, by matching each node's parent id
 * against the ids of all nodes. Later queries walk these maps: descendants by recursion over the
 * child lists, and crossing edges by climbing each end's parent chain to see whether it reaches
 * the group. The hierarchy is a snapshot and does not follow later changes to the graph or its
 * providers.
 */
package y.layout.grouping;

import java.util.HashMap;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * The group hierarchy of a graph, read from the providers under {@link GroupingKeys}. Nodes
 * without a parent are children of a virtual root node that is not part of the graph.
 */
public class Grouping {
  private final Graph graph;
  private final DataProvider groupDp;
  /**
   * The root is created in a separate throwaway graph, so it is never one of this graph's nodes
   * and no edge touches it.
   */
  private final Node root = new Graph().createNode();
  private final Map parents = new HashMap();
  private final Map children = new HashMap();

  /**
   * Reads the hierarchy of the graph's current nodes.
   */
  public Grouping(Graph graph) {
    this.graph = graph;
    groupDp = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    DataProvider idDp = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
    DataProvider parentIdDp = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
    Map nodeById = new HashMap();
    if (idDp != null) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        // Maps ids to nodes; if two nodes share an id, the one later in node order wins.
        nodeById.put(idDp.get(nc.node()), nc.node());
      }
    }
    children.put(root, new NodeList());
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      Object parentId = parentIdDp != null ? parentIdDp.get(node) : null;
      Node parent = parentId != null ? (Node) nodeById.get(parentId) : null;
      // A missing or unknown parent id, or a node naming itself as parent, makes the node
      // top-level under the root.
      if (parent == null || parent == node) {
        parent = root;
      }
      parents.put(node, parent);
      getChildren(parent).add(node);
    }
  }

  /** Returns the virtual root node. */
  public Node getRoot() {
    return root;
  }

  /** Returns the parent of a node; the root for top-level nodes. */
  private Node getParent(Node node) {
    // The root has no entry, so its parent is null, which ends the climb in isInside.
    return (Node) parents.get(node);
  }

  /** Returns the direct children of a node. */
  public NodeList getChildren(Node node) {
    NodeList list = (NodeList) children.get(node);
    // Lists are created on demand, so asking for the children of a leaf, or of any other node,
    // returns an empty list and stores it.
    if (list == null) {
      list = new NodeList();
      children.put(node, list);
    }
    return list;
  }

  /** Returns all nodes nested in a node, parents before their children. */
  public NodeList getDescendants(Node node) {
    NodeList result = new NodeList();
    for (NodeCursor nc = getChildren(node).nodes(); nc.ok(); nc.next()) {
      result.add(nc.node());
      // Pre-order: each child is added before its own descendants. For example, group A holding B,
      // which holds C, gives B then C.
      result.addAll(getDescendants(nc.node()));
    }
    return result;
  }

  /** Whether the node is marked as group node. */
  public boolean isGroupNode(Node node) {
    return groupDp != null && groupDp.getBool(node);
  }

  /** Returns the edges from outside the group to the group or a node nested in it. */
  public EdgeList getEdgesGoingIn(Node group) {
    return crossingEdges(group, true);
  }

  /** Returns the edges from the group or a node nested in it to a node outside. */
  public EdgeList getEdgesGoingOut(Node group) {
    return crossingEdges(group, false);
  }

  /** Releases this grouping. */
  public void dispose() {
    parents.clear();
    children.clear();
  }

  private EdgeList crossingEdges(Node group, boolean in) {
    EdgeList result = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      boolean sourceInside = isInside(e.source(), group);
      boolean targetInside = isInside(e.target(), group);
      // An edge with both ends inside, or both ends outside, appears in neither result. An edge
      // ending at the group node itself counts as inside, since isInside starts with the node.
      if (in ? targetInside && !sourceInside : sourceInside && !targetInside) {
        result.add(e);
      }
    }
    return result;
  }

  private boolean isInside(Node node, Node group) {
    for (Node n = node; n != null; n = getParent(n)) {
      if (n == group) {
        return true;
      }
    }
    return false;
  }
}
