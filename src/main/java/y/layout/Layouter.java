package y.layout;

/**
 * Computes a layout for a layout graph.
 */
public interface Layouter {
  /** Whether this layouter can lay out the graph. */
  boolean canLayout(LayoutGraph graph);

  /** Lays out the graph. */
  void doLayout(LayoutGraph graph);
}
