package y.base;

/**
 * Receives the structural events of a graph.
 */
public interface GraphListener {
  /** Invoked for each event of the graph. */
  void onGraphEvent(GraphEvent e);
}
