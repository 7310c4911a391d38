package y.util;

import y.base.DataProvider;

/**
 * A data provider whose methods throw UnsupportedOperationException until a subclass overrides
 * them.
 */
public class DataProviderAdapter implements DataProvider {
  /** Creates a new adapter. */
  public DataProviderAdapter() {
  }

  public Object get(Object dataHolder) {
    throw new UnsupportedOperationException();
  }

  public boolean getBool(Object dataHolder) {
    throw new UnsupportedOperationException();
  }

  public double getDouble(Object dataHolder) {
    throw new UnsupportedOperationException();
  }

  public int getInt(Object dataHolder) {
    throw new UnsupportedOperationException();
  }
}
