/*
 * Pairs a stage with a layouter and hands that layouter to the stage as its core before every
 * check or run.
 */
package y.layout;

/**
 * Runs a layout stage around a layouter.
 */
public class CompositeLayouter implements Layouter {
  private final LayoutStage stage;
  private final Layouter layouter;

  /**
   * Creates a layouter that runs the stage with the given layouter as its core.
   */
  public CompositeLayouter(LayoutStage stage, Layouter layouter) {
    this.stage = stage;
    this.layouter = layouter;
  }

  public boolean canLayout(LayoutGraph graph) {
    // The core is set again on each call because the stage object may have had its core replaced
    // by another user since the last call.
    stage.setCoreLayouter(layouter);
    return stage.canLayout(graph);
  }

  public void doLayout(LayoutGraph graph) {
    stage.setCoreLayouter(layouter);
    stage.doLayout(graph);
  }
}
