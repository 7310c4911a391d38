package y.view.hierarchy;

import y.base.Graph;

/**
 * A change of a hierarchy. Types: 6 a node changes its kind (fired before the change), 7 an
 * edge becomes or stops being an inter edge (fired before the change), 8 a subgraph is grouped
 * (the nodes as data, the parent they had before as context).
 */
public class HierarchyEvent {
  private final HierarchyManager hierarchy;
  private final int type;
  private final Graph graph;
  private final Object data;
  private final Object context;

  /**
   * Creates an event.
   */
  public HierarchyEvent(HierarchyManager hierarchy, int type, Graph graph, Object data, Object context) {
    this.hierarchy = hierarchy;
    this.type = type;
    this.graph = graph;
    this.data = data;
    this.context = context;
  }

  /** Returns the hierarchy that changed. */
  public HierarchyManager getHierarchy() {
    return hierarchy;
  }

  /** Returns the type of the change. */
  public int getType() {
    return type;
  }

  /** Returns the graph of the changed element. */
  public Graph getGraph() {
    return graph;
  }

  /** Returns the changed node, edge or node list. */
  public Object getData() {
    return data;
  }

  /** Returns the parent the grouped nodes had before. */
  public Object getContext() {
    return context;
  }
}
