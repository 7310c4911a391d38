package y.layout.hierarchic.incremental;

import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Answers the minimum distance between two neighbours of a layer.
 */
public interface DrawingDistanceCalculator {
  /** Prepares the calculator for a graph and its layers. */
  void initialize(LayoutGraph graph, Layers layers, LayoutDataProvider ldp);

  /** Releases what initialize prepared. */
  void dispose(LayoutGraph graph, Layers layers, LayoutDataProvider ldp);

  /**
   * Returns the minimum distance between two neighbours of the layer; one of them is null at
   * the border of the layer.
   */
  double getMinDistance(LayoutGraph graph, Layer layer, LayoutDataProvider ldp, Node from, Node to);
}
