package y.view;

import java.awt.Cursor;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;

import y.base.NodeCursor;

/**
 * A Swing component that shows a {@link Graph2D} and hands its mouse events to its view modes.
 * View coordinates are world coordinates.
 */
public class Graph2DView extends JComponent {
  private final Graph2D graph;
  private final ArrayList viewModes = new ArrayList();

  /**
   * Creates a view of the graph.
   */
  public Graph2DView(Graph2D graph) {
    this.graph = graph;
    graph.addView(this);
  }

  /** Returns the graph shown. */
  public Graph2D getGraph2D() {
    return graph;
  }

  /** Sets the cursor shown over the view. */
  public void setViewCursor(Cursor cursor) {
    setCursor(cursor);
  }

  /** Adds a view mode: it becomes active and receives the mouse events of this view. */
  public void addViewMode(ViewMode mode) {
    viewModes.add(mode);
    mode.setView(this);
    mode.setActive(true);
    addMouseListener(mode);
    addMouseMotionListener(mode);
  }

  /** Returns an iterator over the view modes. */
  public Iterator getViewModes() {
    return viewModes.iterator();
  }

  /** Draws the boxes of the nodes. */
  protected void paintComponent(Graphics g) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      NodeRealizer r = graph.getRealizer(nc.node());
      g.drawRect((int) r.getX(), (int) r.getY(), (int) r.getWidth(), (int) r.getHeight());
    }
  }
}
