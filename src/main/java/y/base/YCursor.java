package y.base;

/**
 * A cursor over a sequence of elements.
 */
public interface YCursor {
  /** Whether the cursor points to an element. */
  boolean ok();

  /** Moves to the next element. */
  void next();

  /** Moves to the previous element. */
  void prev();

  /** Moves to the first element. */
  void toFirst();

  /** Moves to the last element. */
  void toLast();

  /** Returns the current element. */
  Object current();

  /** Returns the number of elements in the sequence. */
  int size();
}
