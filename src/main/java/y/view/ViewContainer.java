package y.view;

/**
 * Holds views, one of which is the current one.
 */
public interface ViewContainer {
  /** Returns the current view. */
  Graph2DView getCurrentView();
}
