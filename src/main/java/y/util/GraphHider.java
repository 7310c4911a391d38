package y.util;

import java.util.ArrayList;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;

/**
 * Hides nodes, with their edges, from a graph and brings them back.
 */
public class GraphHider {
  private final Graph graph;
  private final ArrayList hiddenNodes = new ArrayList();
  private final ArrayList hiddenEdges = new ArrayList();

  /**
   * Creates a hider for the graph.
   */
  public GraphHider(Graph graph) {
    this.graph = graph;
  }

  /** Returns the graph of this hider. */
  public Graph getGraph() {
    return graph;
  }

  /**
   * Hides a node and its edges.
   */
  public void hide(Node node) {
    if (node.getGraph() != graph) {
      return;
    }
    for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
      hiddenEdges.add(ec.edge());
    }
    hiddenNodes.add(node);
    graph.removeNode(node);
  }

  /**
   * Hides the nodes of the cursor and their edges.
   */
  public void hide(NodeCursor nc) {
    for (nc.toFirst(); nc.ok(); nc.next()) {
      hide(nc.node());
    }
  }

  /**
   * Brings back a hidden node and, if asked, its hidden edges whose other end is in the graph.
   */
  public void unhideNode(Node node, boolean withEdges) {
    if (node.getGraph() == null && hiddenNodes.remove(node)) {
      graph.reInsertNode(node);
      if (withEdges) {
        for (int i = 0; i < hiddenEdges.size(); i++) {
          Edge e = (Edge) hiddenEdges.get(i);
          if ((e.source() == node || e.target() == node) && unhide(e)) {
            hiddenEdges.remove(i--);
          }
        }
      }
    }
  }

  /**
   * Brings back all hidden nodes and edges.
   */
  public void unhideAll() {
    for (int i = 0; i < hiddenNodes.size(); i++) {
      Node node = (Node) hiddenNodes.get(i);
      if (node.getGraph() == null) {
        graph.reInsertNode(node);
      }
    }
    for (int i = 0; i < hiddenEdges.size(); i++) {
      unhide((Edge) hiddenEdges.get(i));
    }
    hiddenNodes.clear();
    hiddenEdges.clear();
  }

  private boolean unhide(Edge e) {
    if (e.getGraph() == null && e.source().getGraph() == graph && e.target().getGraph() == graph) {
      graph.reInsertEdge(e);
      return true;
    }
    return false;
  }
}
