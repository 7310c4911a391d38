/*
 * Immutable record of one Graph change; Graph.fire creates it with itself as the graph. The data
 * is a Node or Edge for single changes, the moved NodeList for type 11, and null for types 12 and
 * 13.
 */
package y.base;

/**
 * A structural change of a graph. Types: 0 node created, 1 edge created, 3 node removed,
 * 5 edge removed, 6 node reinserted, 7 edge reinserted, 8 edge changed, 9 edge reversed,
 * 11 subgraph moved, 12 pre event, 13 post event.
 */
public class GraphEvent {
  private final Graph graph;
  private final byte type;
  private final Object data;

  /**
   * Creates an event of the given type for the graph, with the node, edge or node list it
   * concerns.
   */
  public GraphEvent(Graph graph, byte type, Object data) {
    this.graph = graph;
    this.type = type;
    this.data = data;
  }

  /** Returns the type of the event. */
  public byte getType() {
    return type;
  }

  /** Returns the graph that fired the event. */
  public Graph getGraph() {
    return graph;
  }

  /** Returns the node, edge or node list the event concerns. */
  public Object getData() {
    return data;
  }
}
