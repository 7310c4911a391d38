/*
 * Picks one of three configurable gaps for two layer neighbours from whether each one has type 0
 * in the layout data. The setters store any value without checks, and initialize and dispose keep
 * no state.
 */
package y.layout.hierarchic.incremental;

import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Chooses the distance by the types of the two neighbours: node to node, node to edge, or edge
 * to edge (see {@link NodeData#getType()}); 0 at the border of a layer.
 */
public class TypeBasedDrawingDistanceCalculator implements DrawingDistanceCalculator {
  private double node2NodeDistance = 30;
  private double node2EdgeDistance = 15;
  private double edge2EdgeDistance = 20;

  /** Creates a calculator with the distances 30, 15 and 20. */
  public TypeBasedDrawingDistanceCalculator() {
  }

  /** Sets the distance between two normal nodes. */
  public void setNode2NodeDistance(double distance) {
    node2NodeDistance = distance;
  }

  /** Sets the distance between a normal node and an edge. */
  public void setNode2EdgeDistance(double distance) {
    node2EdgeDistance = distance;
  }

  /** Sets the distance between two edges. */
  public void setEdge2EdgeDistance(double distance) {
    edge2EdgeDistance = distance;
  }

  public void initialize(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
  }

  public void dispose(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
  }

  public double getMinDistance(LayoutGraph graph, Layer layer, LayoutDataProvider ldp, Node from, Node to) {
    // A missing neighbour marks a layer border, where no gap is needed.
    if (from == null || to == null) {
      return 0;
    }
    boolean fromNode = ldp.getNodeData(from).getType() == 0;
    boolean toNode = ldp.getNodeData(to).getType() == 0;
    if (fromNode && toNode) {
      return node2NodeDistance;
    }
    // Exactly one type-0 side gives node2EdgeDistance, and none gives edge2EdgeDistance; with the
    // defaults, a node beside an edge gets 15 and two edges get 20.
    return fromNode || toNode ? node2EdgeDistance : edge2EdgeDistance;
  }
}
