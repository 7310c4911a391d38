/*
 * Holds its graph, the cell in the graph's node list, and two YLists of outgoing and incoming
 * edges that Graph fills and empties through Edge's outCell and inCell. The cursor methods copy
 * these lists, so callers can change the graph while iterating.
 */
package y.base;

/**
 * A node of a {@link Graph}. A removed node keeps its identity and can be reinserted.
 */
public class Node {
  Graph graph;
  ListCell cell;
  final YList outEdges = new YList();
  final YList inEdges = new YList();

  Node(Graph graph) {
    this.graph = graph;
  }

  /**
   * Returns the graph that holds this node, or null if the node has been removed.
   */
  public Graph getGraph() {
    return graph;
  }

  /**
   * Returns the number of edges at this node.
   */
  public int degree() {
    // A self-loop sits in both lists and counts twice.
    return outEdges.size() + inEdges.size();
  }

  /**
   * Returns the number of outgoing edges.
   */
  public int outDegree() {
    return outEdges.size();
  }

  /**
   * Returns a cursor over a snapshot of all edges at this node, outgoing first.
   */
  public EdgeCursor edges() {
    // Outgoing edges come first, then incoming ones; a self-loop appears in both parts.
    EdgeList list = new EdgeList();
    list.addAll(outEdges);
    list.addAll(inEdges);
    return list.edges();
  }

  /**
   * Returns a cursor over a snapshot of the outgoing edges.
   */
  public EdgeCursor outEdges() {
    EdgeList list = new EdgeList();
    list.addAll(outEdges);
    return list.edges();
  }

  /**
   * Returns a cursor over a snapshot of the incoming edges.
   */
  public EdgeCursor inEdges() {
    EdgeList list = new EdgeList();
    list.addAll(inEdges);
    return list.edges();
  }
}
