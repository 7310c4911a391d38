package y.view;

import java.util.ArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base class of mouse input editors: an enabled flag, the editing state, and a change event
 * whenever editing starts or stops.
 */
public abstract class AbstractMouseInputEditor implements MouseInputEditor {
  private final ArrayList listeners = new ArrayList();
  private boolean enabled = true;
  private boolean editing;

  /** Creates an enabled editor that is not editing. */
  protected AbstractMouseInputEditor() {
  }

  /** Whether the editor is enabled. */
  public boolean isEnabled() {
    return enabled;
  }

  /** Sets whether the editor is enabled. */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void startEditing() {
    if (!editing) {
      editing = true;
      fireStateChanged();
    }
  }

  public void stopEditing() {
    if (editing) {
      editing = false;
      fireStateChanged();
    }
  }

  public boolean isEditing() {
    return editing;
  }

  public void addChangeListener(ChangeListener listener) {
    listeners.add(listener);
  }

  public void removeChangeListener(ChangeListener listener) {
    listeners.remove(listener);
  }

  private void fireStateChanged() {
    ChangeEvent event = new ChangeEvent(this);
    Object[] all = listeners.toArray();
    for (int i = 0; i < all.length; i++) {
      ((ChangeListener) all[i]).stateChanged(event);
    }
  }
}
