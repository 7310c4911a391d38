package y.base;

/**
 * An undoable command.
 */
public interface Command {
  /** Executes the command. */
  void execute();

  /** Undoes the command. */
  void undo();

  /** Redoes the command after an undo. */
  void redo();
}
