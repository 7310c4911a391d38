package y.view;

import javax.swing.event.ChangeListener;

/**
 * Edits with mouse gestures; it tells its listeners when it starts and stops editing.
 */
public interface MouseInputEditor {
  /** Whether the event starts an editing gesture. */
  boolean startsEditing(Mouse2DEvent event);

  /** Handles an event while editing. */
  void mouse2DEventHappened(Mouse2DEvent event);

  /** Starts editing. */
  void startEditing();

  /** Stops editing. */
  void stopEditing();

  /** Whether the editor is editing. */
  boolean isEditing();

  /** Adds a listener for the start and stop of editing. */
  void addChangeListener(ChangeListener listener);

  /** Removes a listener. */
  void removeChangeListener(ChangeListener listener);
}
