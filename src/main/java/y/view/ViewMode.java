package y.view;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * A mode of a view that handles its mouse events; modes can have a parent mode.
 */
public abstract class ViewMode implements MouseListener, MouseMotionListener {
  /** The view this mode works on. */
  protected Graph2DView view;
  private ViewMode parent;
  private boolean active;

  /** Creates a mode. */
  protected ViewMode() {
  }

  void setView(Graph2DView view) {
    this.view = view;
  }

  /** Whether the mode is active. */
  public boolean isActive() {
    return active;
  }

  /** Sets whether the mode is active. */
  public void setActive(boolean active) {
    this.active = active;
  }

  /** Returns the parent mode, or null. */
  public ViewMode getParent() {
    return parent;
  }

  void setParent(ViewMode parent) {
    this.parent = parent;
  }

  public void mouseClicked(MouseEvent e) {
  }

  public void mousePressed(MouseEvent e) {
  }

  public void mouseReleased(MouseEvent e) {
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  public void mouseDragged(MouseEvent e) {
  }

  public void mouseMoved(MouseEvent e) {
  }
}
