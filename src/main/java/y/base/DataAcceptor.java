package y.base;

/**
 * Accepts data for data holders such as nodes and edges.
 */
public interface DataAcceptor {
  /** Sets the object for the data holder. */
  void set(Object dataHolder, Object value);

  /** Sets the boolean value for the data holder. */
  void setBool(Object dataHolder, boolean value);

  /** Sets the double value for the data holder. */
  void setDouble(Object dataHolder, double value);

  /** Sets the int value for the data holder. */
  void setInt(Object dataHolder, int value);
}
