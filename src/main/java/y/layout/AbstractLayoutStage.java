/*
 * Holds the core layouter that a stage wraps. Subclasses run their own steps and call doLayoutCore
 * at the point where the wrapped layouter should run.
 */
package y.layout;

/**
 * Base class of layout stages.
 */
public abstract class AbstractLayoutStage implements LayoutStage {
  private Layouter coreLayouter;

  /** Creates a stage without a core layouter. */
  protected AbstractLayoutStage() {
  }

  /** Creates a stage with the given core layouter. */
  protected AbstractLayoutStage(Layouter coreLayouter) {
    this.coreLayouter = coreLayouter;
  }

  public Layouter getCoreLayouter() {
    return coreLayouter;
  }

  public void setCoreLayouter(Layouter coreLayouter) {
    this.coreLayouter = coreLayouter;
  }

  /**
   * Runs the core layouter on the graph, if there is one.
   */
  protected void doLayoutCore(LayoutGraph graph) {
    // Without a core layouter the stage does only its own work and raises no error.
    if (coreLayouter != null) {
      coreLayouter.doLayout(graph);
    }
  }
}
