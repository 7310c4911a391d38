/*
 * Keeps a list of commands with a position index that splits it into an undo part before the index
 * and a redo part after it. backward and forward only move the index and hand the command back;
 * they never call execute, undo or redo on it. push truncates the redo part, and trim enforces the
 * size bound after push and after setMaximumSize.
 */
package y.base;

import java.util.ArrayList;

/**
 * A bounded stack of commands with a position: backward steps back over the command before the
 * position, forward over the one after it.
 */
public class CommandStream {
  private final ArrayList commands = new ArrayList();
  private int position;
  private int maximumSize = Integer.MAX_VALUE;

  /**
   * Creates an empty stream.
   */
  public CommandStream() {
  }

  /**
   * Adds a command at the position, dropping the commands after it and, past the maximum size,
   * the oldest ones.
   */
  public void push(Command command) {
    // Pushing after backward steps discards the commands that forward could still have returned.
    while (commands.size() > position) {
      commands.remove(commands.size() - 1);
    }
    commands.add(command);
    position++;
    trim();
  }

  /**
   * Steps back and returns the command stepped over, or null at the start.
   */
  public Object backward() {
    // Because of the pre-decrement, the returned command is now just after the position, so
    // forward would return it again.
    return position > 0 ? commands.get(--position) : null;
  }

  /**
   * Steps forward and returns the command stepped over, or null at the end.
   */
  public Object forward() {
    return position < commands.size() ? commands.get(position++) : null;
  }

  /** Whether backward returns a command. */
  public boolean backwardPossible() {
    return position > 0;
  }

  /** Whether forward returns a command. */
  public boolean forwardPossible() {
    return position < commands.size();
  }

  /**
   * Sets the maximum number of commands kept; the oldest ones are dropped, all of them at 0.
   */
  public void setMaximumSize(int maximumSize) {
    this.maximumSize = maximumSize;
    trim();
  }

  /** Returns the maximum number of commands kept. */
  public int getMaximumSize() {
    return maximumSize;
  }

  /**
   * Returns the command before the position, or null if there is none.
   */
  public Object getActiveToken() {
    return position > 0 ? commands.get(position - 1) : null;
  }

  /**
   * Whether the token is the command before the position.
   */
  public boolean isActiveToken(Object token) {
    return token == getActiveToken();
  }

  private void trim() {
    // Drops from the front. With maximum 2 and A, B at position 2, pushing C gives A, B, C at 3,
    // and trimming leaves B, C at 2. A negative maximum counts as 0 and empties the list at
    // position 0.
    while (commands.size() > Math.max(0, maximumSize)) {
      commands.remove(0);
      if (position > 0) {
        position--;
      }
    }
  }
}
