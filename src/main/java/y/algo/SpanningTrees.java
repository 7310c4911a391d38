/*
 * Computes a minimum spanning forest with Kruskal's method: the edges are copied and sorted by
 * cost, and each edge is kept only if its ends lie in different components, tracked by a
 * union-find map from node to parent.
 */
package y.algo;

import java.util.HashMap;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;

/**
 * Spanning tree algorithms.
 */
public class SpanningTrees {
  private SpanningTrees() {
  }

  /**
   * Returns the edges of a minimum spanning tree (a forest for a disconnected graph), by Kruskal's
   * algorithm over the double costs of the provider.
   */
  public static EdgeList minimum(Graph graph, final DataProvider edgeCosts) {
    // Copying into a new list lets the sort reorder the copy without touching the graph's own edge
    // order.
    EdgeList sorted = new EdgeList(graph.edges());
    sorted.sort(new java.util.Comparator() {
      public int compare(Object o1, Object o2) {
        return Double.compare(edgeCosts.getDouble(o1), edgeCosts.getDouble(o2));
      }
    });
    Map parent = new HashMap();
    EdgeList tree = new EdgeList();
    for (EdgeCursor ec = sorted.edges(); ec.ok(); ec.next()) {
      Node a = find(parent, ec.edge().source());
      Node b = find(parent, ec.edge().target());
      // Equal roots mean the edge would close a cycle, self-loops included; otherwise a's
      // component joins b's. Costs 1, 2, 3 on a triangle keep the first two edges and skip the
      // third.
      if (a != b) {
        parent.put(a, b);
        tree.add(ec.edge());
      }
    }
    return tree;
  }

  /**
   * A node without a map entry is its own root; the walk follows parent links without shortening
   * them.
   */
  private static Node find(Map parent, Node node) {
    Node p;
    while ((p = (Node) parent.get(node)) != null) {
      node = p;
    }
    return node;
  }
}
