package y.view.hierarchy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.view.Graph2D;

/**
 * The hierarchy over a root graph: group nodes, folder nodes that own an inner graph, the parent
 * of each grouped node, and inter edges that stand for an edge between other, real ends.
 */
public class HierarchyManager {
  private static final Integer FOLDER = new Integer(1);
  private static final Integer GROUP = new Integer(2);

  private final Map kinds = new HashMap();
  private final Map innerGraphs = new HashMap();
  private final Map folderOfGraph = new HashMap();
  private final Map parents = new HashMap();
  private final Map realEnds = new HashMap();
  private final ArrayList listeners = new ArrayList();

  /**
   * Creates the hierarchy over the root graph and makes it the graph's hierarchy manager.
   */
  public HierarchyManager(Graph2D root) {
    root.setHierarchyManager(this);
  }

  /** Adds a listener for the changes. */
  public void addHierarchyListener(HierarchyListener listener) {
    listeners.add(listener);
  }

  /** Removes a listener. */
  public void removeHierarchyListener(HierarchyListener listener) {
    listeners.remove(listener);
  }

  /** Whether the node is a folder node. */
  public boolean isFolderNode(Node node) {
    return FOLDER.equals(kinds.get(node));
  }

  /** Whether the node is a group node. */
  public boolean isGroupNode(Node node) {
    return GROUP.equals(kinds.get(node));
  }

  /** Returns the inner graph of a folder node, or null. */
  public Graph getInnerGraph(Node folder) {
    return (Graph) innerGraphs.get(folder);
  }

  /**
   * Makes the node a folder node that owns the given inner graph, or a new one if it is null.
   */
  public void convertToFolderNode(Node node, Graph innerGraph) {
    fire(6, node.getGraph(), node, null);
    if (innerGraph == null) {
      innerGraph = new Graph2D();
    }
    if (innerGraph instanceof Graph2D) {
      ((Graph2D) innerGraph).setHierarchyManager(this);
    }
    kinds.put(node, FOLDER);
    innerGraphs.put(node, innerGraph);
    folderOfGraph.put(innerGraph, node);
  }

  /** Makes the node a normal node. */
  public void convertToNormalNode(Node node) {
    fire(6, node.getGraph(), node, null);
    kinds.remove(node);
    innerGraphs.remove(node);
  }

  /** Makes the node a group node. */
  public void convertToGroupNode(Node node) {
    fire(6, node.getGraph(), node, null);
    kinds.put(node, GROUP);
    innerGraphs.remove(node);
  }

  /**
   * Makes the group the parent of the nodes; null makes them top-level nodes.
   */
  public void groupSubgraph(NodeList nodes, Node group) {
    NodeList grouped = new NodeList();
    grouped.addAll(nodes);
    Node before = grouped.isEmpty() ? null : getParentNode(grouped.firstNode());
    fire(8, grouped.isEmpty() ? null : grouped.firstNode().getGraph(), grouped, before);
    for (NodeCursor nc = grouped.nodes(); nc.ok(); nc.next()) {
      parents.put(nc.node(), group);
    }
  }

  /** Returns the group that holds the node, or null for a top-level node. */
  public Node getParentNode(Node node) {
    return (Node) parents.get(node);
  }

  /** Whether the edge is an inter edge. */
  public boolean isInterEdge(Edge edge) {
    return realEnds.containsKey(edge);
  }

  /** Returns the real source of an inter edge, or the source of any other edge. */
  public Node getRealSource(Edge edge) {
    Node[] ends = (Node[]) realEnds.get(edge);
    return ends != null ? ends[0] : edge.source();
  }

  /** Returns the real target of an inter edge, or the target of any other edge. */
  public Node getRealTarget(Edge edge) {
    Node[] ends = (Node[]) realEnds.get(edge);
    return ends != null ? ends[1] : edge.target();
  }

  /** Makes the edge an inter edge that stands for an edge between the real ends. */
  public void convertToInterEdge(Edge edge, Node realSource, Node realTarget) {
    fire(7, edge.getGraph(), edge, null);
    realEnds.put(edge, new Node[]{realSource, realTarget});
  }

  /** Makes an inter edge a normal edge. */
  public void convertToNormalEdge(Edge edge) {
    fire(7, edge.getGraph(), edge, null);
    realEnds.remove(edge);
  }

  /**
   * Returns the nearest graph that holds both graphs, through the folder nodes that own inner
   * graphs; null if there is none.
   */
  public Graph getNearestCommonAncestor(Graph graph1, Graph graph2) {
    Set ancestors = new HashSet();
    for (Graph g = graph1; g != null; g = parentGraph(g)) {
      ancestors.add(g);
    }
    for (Graph g = graph2; g != null; g = parentGraph(g)) {
      if (ancestors.contains(g)) {
        return g;
      }
    }
    return null;
  }

  private Graph parentGraph(Graph graph) {
    Node folder = (Node) folderOfGraph.get(graph);
    return folder != null ? folder.getGraph() : null;
  }

  private void fire(int type, Graph graph, Object data, Object context) {
    HierarchyEvent event = new HierarchyEvent(this, type, graph, data, context);
    Object[] all = listeners.toArray();
    for (int i = 0; i < all.length; i++) {
      ((HierarchyListener) all[i]).hierarchyChange(event);
    }
  }
}
