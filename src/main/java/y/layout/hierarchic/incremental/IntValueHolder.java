package y.layout.hierarchic.incremental;

/**
 * Holds an int value.
 */
public interface IntValueHolder {
  /** Returns the value. */
  int getValue();

  /** Whether there is a value to get. */
  boolean providesValue();

  /** Sets the value. */
  void setValue(int value);
}
