/*
 * Supplies extra spacing per node, read from a data provider registered on the graph. forGraph
 * returns null when no provider is there, so callers must check for null before they call
 * getMinDistance.
 */
package y.layout.hierarchic.incremental;

import y.base.DataProvider;
import y.base.Graph;
import y.base.Node;
import y.layout.LayoutGraph;

/**
 * An extra distance per node, from the provider a graph holds under {@link #NODE_DISTANCE_DPKEY}:
 * two neighbours are at least the larger of their values apart.
 */
public class h {
  /** Key of the node data provider that gives the extra distance of each node. */
  public static final Object NODE_DISTANCE_DPKEY =
      "y.layout.hierarchic.incremental.h.NODE_DISTANCE_DPKEY";

  private final DataProvider distances;

  private h(DataProvider distances) {
    this.distances = distances;
  }

  /** Returns the extra distances of the graph, or null when the graph has none. */
  static h forGraph(Graph graph) {
    DataProvider dp = graph.getDataProvider(NODE_DISTANCE_DPKEY);
    return dp != null ? new h(dp) : null;
  }

  /** Returns the larger extra distance of the two neighbours; 0 for a layer border. */
  double getMinDistance(LayoutGraph graph, LayoutDataProvider ldp, Node from, Node to) {
    // Example: values 5 and 12 give 12. At a border, a node with value -3 gives 0, because the
    // missing side counts as 0.
    return Math.max(from != null ? distances.getDouble(from) : 0, to != null ? distances.getDouble(to) : 0);
  }
}
