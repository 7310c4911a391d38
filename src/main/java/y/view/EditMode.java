package y.view;

import java.awt.event.MouseEvent;

import y.base.Node;
import y.base.NodeCursor;

/**
 * The editing mode of a view. Over a node whose {@link GenericNodeRealizer} has an editor
 * provider, it asks the provider for an editor at the mouse position and hands the gesture to
 * its {@link MouseInputMode} child until the editor stops. Otherwise a press selects the node
 * under the mouse and a drag moves it.
 */
public class EditMode extends ViewMode {
  private final MouseInputMode mouseInputMode = new MouseInputMode();
  private Node dragNode;
  private double lastX;
  private double lastY;

  /** Creates an edit mode. */
  public EditMode() {
    mouseInputMode.setParent(this);
  }

  void setView(Graph2DView view) {
    super.setView(view);
    mouseInputMode.setView(view);
  }

  public void mouseMoved(MouseEvent e) {
    if (handOver(e)) {
      mouseInputMode.mouseMoved(e);
    }
  }

  public void mousePressed(MouseEvent e) {
    if (handOver(e)) {
      mouseInputMode.mousePressed(e);
      return;
    }
    Graph2D graph = view.getGraph2D();
    dragNode = new HitInfo(graph, e.getX(), e.getY()).getHitNode();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      graph.getRealizer(nc.node()).setSelected(nc.node() == dragNode);
    }
    lastX = e.getX();
    lastY = e.getY();
    graph.updateViews();
  }

  public void mouseDragged(MouseEvent e) {
    if (mouseInputMode.isActive()) {
      mouseInputMode.mouseDragged(e);
    } else if (dragNode != null) {
      NodeRealizer r = view.getGraph2D().getRealizer(dragNode);
      r.setLocation(r.getX() + e.getX() - lastX, r.getY() + e.getY() - lastY);
      lastX = e.getX();
      lastY = e.getY();
      view.getGraph2D().updateViews();
    }
  }

  public void mouseReleased(MouseEvent e) {
    if (mouseInputMode.isActive()) {
      mouseInputMode.mouseReleased(e);
    }
    dragNode = null;
  }

  public void mouseClicked(MouseEvent e) {
    if (mouseInputMode.isActive()) {
      mouseInputMode.mouseClicked(e);
    }
  }

  /**
   * Whether the child runs an editor for the event: one already running, or one the editor
   * provider of the node under the mouse gives for the position.
   */
  private boolean handOver(MouseEvent e) {
    if (mouseInputMode.isActive()) {
      return true;
    }
    Graph2D graph = view.getGraph2D();
    HitInfo hit = new HitInfo(graph, e.getX(), e.getY());
    Node node = hit.getHitNode();
    if (node != null && graph.getRealizer(node) instanceof GenericNodeRealizer) {
      GenericNodeRealizer realizer = (GenericNodeRealizer) graph.getRealizer(node);
      if (realizer.getMouseInputEditorProvider() != null) {
        MouseInputEditor editor = realizer.getMouseInputEditorProvider().findMouseInputEditor(
            realizer, view, e.getX(), e.getY(), hit);
        if (editor != null) {
          mouseInputMode.startEditor(editor);
          return true;
        }
      }
    }
    return false;
  }
}
