package y.view.hierarchy;

/**
 * Receives the changes of a hierarchy.
 */
public interface HierarchyListener {
  /** Invoked for each change of the hierarchy. */
  void hierarchyChange(HierarchyEvent e);
}
