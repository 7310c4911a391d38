/*
 * Gives the minimum gap between two layer neighbours from their edges alone. It keeps no state
 * between calls, so initialize and dispose do nothing.
 */
package y.layout.hierarchic.incremental;

import java.util.HashSet;
import java.util.Set;

import y.base.EdgeCursor;
import y.base.Node;
import y.layout.LayoutGraph;

/**
 * The adaptive edge distance: two edge dummies whose edges meet at a common neighbour may run at
 * half the bound set with {@link #setBound(double)}, other pairs of edge dummies at the bound; for
 * a normal node or a layer border it has no value (Double.MAX_VALUE).
 */
class AdaptiveEdgeDistanceCalculator implements DrawingDistanceCalculator {
  private double bound = 20;

  AdaptiveEdgeDistanceCalculator() {
  }

  /** Sets the bound of the distance. */
  void setBound(double bound) {
    this.bound = bound;
  }

  public void initialize(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
  }

  public void dispose(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
  }

  public double getMinDistance(LayoutGraph graph, Layer layer, LayoutDataProvider ldp, Node from, Node to) {
    // A null side marks the layer border and type 0 marks a normal node; in both cases this
    // calculator reports no spacing of its own.
    if (from == null || to == null || ldp.getNodeData(from).getType() == 0
        || ldp.getNodeData(to).getType() == 0) {
      return Double.MAX_VALUE;
    }
    // Collects the far ends of the edges of from. With bound 20, two dummies that share any such
    // node get 10, and all other pairs get 20.
    Set neighbours = new HashSet();
    for (EdgeCursor ec = from.edges(); ec.ok(); ec.next()) {
      neighbours.add(ec.edge().opposite(from));
    }
    for (EdgeCursor ec = to.edges(); ec.ok(); ec.next()) {
      if (neighbours.contains(ec.edge().opposite(to))) {
        return bound / 2;
      }
    }
    return bound;
  }
}
