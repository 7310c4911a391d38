/*
 * Keeps nodes and edges in YLists and stores, in each node and edge, the cells that hold it, so
 * removal and reinsertion unlink and relink in constant time. Every mutation ends in fire, which
 * builds a GraphEvent only when listeners exist. Compound operations bracket their events with
 * types 12 and 13. Removed elements keep their ends and cells and lose only the graph reference,
 * so reInsertNode and reInsertEdge can put the same objects back. Data providers sit in a plain
 * key map with no link to the structure.
 */
package y.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import y.util.Maps;

/**
 * A directed graph. It fires a {@link GraphEvent} for each structural change; a removed node or
 * edge keeps its identity and its map values, so it can be reinserted.
 */
public class Graph {
  /** A static guard flag; holds no logic. */
  public static boolean z;

  /**
   * Creation and reinsertion order here is the order nodes() and edges() report.
   */
  private final NodeList nodeList = new NodeList();
  private final EdgeList edgeList = new EdgeList();
  private final Map dataProviders = new HashMap();
  private final ArrayList listeners = new ArrayList();

  /**
   * Creates an empty graph.
   */
  public Graph() {
  }

  /** Returns a cursor over the nodes. */
  public NodeCursor nodes() {
    return nodeList.nodes();
  }

  /** Returns a cursor over the edges. */
  public EdgeCursor edges() {
    return edgeList.edges();
  }

  /** Returns the number of nodes. */
  public int nodeCount() {
    return nodeList.size();
  }

  /**
   * Creates a node and fires event 0.
   */
  public Node createNode() {
    Node node = new Node(this);
    node.cell = nodeList.addLast(node);
    fire(0, node);
    return node;
  }

  /**
   * Creates an edge from source to target and fires event 1.
   */
  public Edge createEdge(Node source, Node target) {
    Edge edge = new Edge(this, source, target);
    link(edge);
    fire(1, edge);
    return edge;
  }

  /**
   * Removes a node with its edges, inside a pre/post block: event 5 for each edge, then event 3.
   */
  public void removeNode(Node node) {
    firePreEvent();
    // node.edges() is a snapshot, so removing edges inside the loop does not disturb the
    // iteration. A self-loop appears twice in it, and the graph check skips the second copy, which
    // the first removal already detached.
    for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
      if (ec.edge().graph == this) {
        removeEdge(ec.edge());
      }
    }
    nodeList.removeCell(node.cell);
    node.graph = null;
    fire(3, node);
    firePostEvent();
  }

  /**
   * Removes an edge and fires event 5.
   */
  public void removeEdge(Edge edge) {
    unlink(edge);
    // The edge's cells are left as they are; the null graph is the removal mark that removeNode
    // and getGraph read.
    edge.graph = null;
    fire(5, edge);
  }

  /**
   * Inserts a removed node again and fires event 6.
   */
  public void reInsertNode(Node node) {
    // The node's edges were removed with it and are not restored here; each needs reInsertEdge
    // once both of its ends are back.
    node.graph = this;
    node.cell = nodeList.addLast(node);
    fire(6, node);
  }

  /**
   * Inserts a removed edge again, between its ends, and fires event 7.
   */
  public void reInsertEdge(Edge edge) {
    edge.graph = this;
    // The edge is appended at the end of all three lists, so its earlier place in edges() and in
    // its ends' lists is not restored.
    link(edge);
    fire(7, edge);
  }

  /**
   * Gives an edge new ends; event 8 fires before the ends change.
   */
  public void changeEdge(Edge edge, Node source, Node target) {
    // Listeners of event 8 still see the old ends; listeners of event 9 see the swapped ones.
    fire(8, edge);
    unlink(edge);
    edge.source = source;
    edge.target = target;
    link(edge);
  }

  /**
   * Swaps the ends of an edge; event 9 fires after the ends change.
   */
  public void reverseEdge(Edge edge) {
    unlink(edge);
    Node source = edge.source;
    edge.source = edge.target;
    edge.target = source;
    link(edge);
    fire(9, edge);
  }

  /**
   * Moves the given nodes with the edges among them into another graph, inside a pre/post block;
   * edges to the nodes that stay are removed. Event 11, with the moved nodes, comes from this
   * graph.
   */
  public void moveSubGraph(NodeList nodes, Graph target) {
    firePreEvent();
    // The input is copied, so the caller's list is left unchanged and the contains checks run
    // against the copy.
    NodeList moved = new NodeList();
    moved.addAll(nodes);
    EdgeList inner = new EdgeList();
    for (NodeCursor nc = moved.nodes(); nc.ok(); nc.next()) {
      for (EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        // Taking only out-edges whose target also moves picks each inner edge once, self-loops
        // included.
        if (moved.contains(e.target)) {
          inner.add(e);
        }
      }
      for (EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next()) {
        // Edges to nodes that stay are removed here, each with its own event 5, before anything
        // moves.
        if (!moved.contains(ec.edge().opposite(nc.node()))) {
          removeEdge(ec.edge());
        }
      }
    }
    for (EdgeCursor ec = inner.edges(); ec.ok(); ec.next()) {
      // Only the graph-wide cell moves; the out and in lists of the moved nodes stay intact
      // because both ends of an inner edge travel together.
      edgeList.removeCell(ec.edge().cell);
      ec.edge().graph = target;
      ec.edge().cell = target.edgeList.addLast(ec.edge());
    }
    for (NodeCursor nc = moved.nodes(); nc.ok(); nc.next()) {
      nodeList.removeCell(nc.node().cell);
      nc.node().graph = target;
      nc.node().cell = target.nodeList.addLast(nc.node());
    }
    // The target graph fires nothing for the move, so its listeners do not learn of the new
    // elements.
    fire(11, moved);
    firePostEvent();
  }

  /** Creates a node map. */
  public NodeMap createNodeMap() {
    return Maps.createHashedNodeMap();
  }

  /** Creates an edge map. */
  public EdgeMap createEdgeMap() {
    return Maps.createHashedEdgeMap();
  }

  /** Releases a node map. */
  public void disposeNodeMap(NodeMap map) {
  }

  /** Releases an edge map. */
  public void disposeEdgeMap(EdgeMap map) {
  }

  /** Returns the data provider registered under the key, or null. */
  public DataProvider getDataProvider(Object key) {
    return (DataProvider) dataProviders.get(key);
  }

  /** Registers a data provider under the key, replacing an earlier one. */
  public void addDataProvider(Object key, DataProvider provider) {
    dataProviders.put(key, provider);
  }

  /** Removes the data provider registered under the key. */
  public void removeDataProvider(Object key) {
    dataProviders.remove(key);
  }

  /** Adds a listener for the events of this graph. */
  public void addGraphListener(GraphListener listener) {
    listeners.add(listener);
  }

  /** Removes a listener. */
  public void removeGraphListener(GraphListener listener) {
    listeners.remove(listener);
  }

  /** Fires event 12, which opens a block of changes. */
  public void firePreEvent() {
    fire(12, null);
  }

  /** Fires event 13, which closes a block of changes. */
  public void firePostEvent() {
    fire(13, null);
  }

  /**
   * Without listeners no event object is built. The listener array is a snapshot, so a listener
   * that adds or removes listeners during dispatch does not change who gets the current event.
   */
  private void fire(int type, Object data) {
    if (!listeners.isEmpty()) {
      GraphEvent event = new GraphEvent(this, (byte) type, data);
      Object[] all = listeners.toArray();
      for (int i = 0; i < all.length; i++) {
        ((GraphListener) all[i]).onGraphEvent(event);
      }
    }
  }

  /**
   * Stores the three cells that addLast returns; unlink relies on them, so link and unlink must
   * alternate for an edge.
   */
  private void link(Edge edge) {
    edge.cell = edgeList.addLast(edge);
    edge.outCell = edge.source.outEdges.addLast(edge);
    edge.inCell = edge.target.inEdges.addLast(edge);
  }

  private void unlink(Edge edge) {
    edgeList.removeCell(edge.cell);
    edge.source.outEdges.removeCell(edge.outCell);
    edge.target.inEdges.removeCell(edge.inCell);
  }
}
