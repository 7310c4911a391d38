/*
 * Holds the two ends and the three cells through which Graph links and unlinks the edge in
 * constant time; removal sets graph to null.
 */
package y.base;

/**
 * A directed edge of a {@link Graph}. A removed edge keeps its identity and can be reinserted.
 */
public class Edge {
  Graph graph;
  Node source;
  Node target;
  ListCell cell;
  ListCell outCell;
  ListCell inCell;

  Edge(Graph graph, Node source, Node target) {
    this.graph = graph;
    this.source = source;
    this.target = target;
  }

  /**
   * Returns the source node.
   */
  public Node source() {
    return source;
  }

  /**
   * Returns the target node.
   */
  public Node target() {
    return target;
  }

  /**
   * Returns the end of this edge that is not the given one.
   */
  public Node opposite(Node node) {
    // A self-loop yields its own node; any node other than the source yields the source.
    return node == source ? target : source;
  }

  /**
   * Returns the graph that holds this edge, or null if the edge has been removed.
   */
  public Graph getGraph() {
    return graph;
  }
}
