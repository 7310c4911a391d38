package y.view;

import java.awt.event.MouseEvent;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The child mode of an {@link EditMode} that runs a mouse input editor: it records the last
 * press, drag, release and click, sends each event as a {@link Mouse2DEvent} with itself as
 * dispatcher to the editor while it edits, and gives control back when the editor stops.
 */
public class MouseInputMode extends ViewMode {
  private MouseInputEditor editor;
  private MouseEvent lastPress;
  private MouseEvent lastDrag;
  private MouseEvent lastRelease;
  private MouseEvent lastClick;
  private final ChangeListener stopListener = new ChangeListener() {
    public void stateChanged(ChangeEvent e) {
      MouseInputEditor source = (MouseInputEditor) e.getSource();
      if (!source.isEditing()) {
        source.removeChangeListener(this);
        if (source == editor) {
          editor = null;
          setActive(false);
        }
      }
    }
  };

  /** Creates a mode without an editor. */
  public MouseInputMode() {
  }

  /** Starts the editor and makes this mode active until the editor stops. */
  public void startEditor(MouseInputEditor editor) {
    this.editor = editor;
    setActive(true);
    editor.addChangeListener(stopListener);
    editor.startEditing();
  }

  /** Returns the last press. */
  public MouseEvent getLastPressEvent() {
    return lastPress;
  }

  /** Returns the last drag. */
  public MouseEvent getLastDragEvent() {
    return lastDrag;
  }

  /** Returns the last release. */
  public MouseEvent getLastReleaseEvent() {
    return lastRelease;
  }

  /** Returns the last click. */
  public MouseEvent getLastClickEvent() {
    return lastClick;
  }

  public void mousePressed(MouseEvent e) {
    lastPress = e;
    dispatch(e);
  }

  public void mouseDragged(MouseEvent e) {
    lastDrag = e;
    dispatch(e);
  }

  public void mouseReleased(MouseEvent e) {
    lastRelease = e;
    dispatch(e);
  }

  public void mouseClicked(MouseEvent e) {
    lastClick = e;
    dispatch(e);
  }

  public void mouseMoved(MouseEvent e) {
    dispatch(e);
  }

  private void dispatch(MouseEvent e) {
    if (editor != null && editor.isEditing()) {
      editor.mouse2DEventHappened(new Mouse2DEvent(this, e.getID(), e.getButton(),
          e.getX(), e.getY()));
    }
  }
}
