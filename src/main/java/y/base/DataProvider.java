package y.base;

/**
 * Provides data for data holders such as nodes and edges.
 */
public interface DataProvider {
  /** Returns the object for the data holder. */
  Object get(Object dataHolder);

  /** Returns the boolean value for the data holder. */
  boolean getBool(Object dataHolder);

  /** Returns the double value for the data holder. */
  double getDouble(Object dataHolder);

  /** Returns the int value for the data holder. */
  int getInt(Object dataHolder);
}
