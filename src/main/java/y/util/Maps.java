package y.util;

import java.util.HashMap;

import y.base.EdgeMap;
import y.base.NodeMap;

/**
 * Creates data maps backed by hash maps. Values stay for removed nodes and edges.
 */
public class Maps {
  private Maps() {
  }

  /** Creates a node map backed by a hash map. */
  public static NodeMap createHashedNodeMap() {
    return new HashedMap();
  }

  /** Creates an edge map backed by a hash map. */
  public static EdgeMap createHashedEdgeMap() {
    return new HashedMap();
  }

  /**
   * A data map over a hash map; a missing value reads as null, false or 0.
   */
  private static class HashedMap implements NodeMap, EdgeMap {
    private final HashMap values = new HashMap();

    public Object get(Object dataHolder) {
      return values.get(dataHolder);
    }

    public boolean getBool(Object dataHolder) {
      Object value = values.get(dataHolder);
      return value instanceof Boolean && ((Boolean) value).booleanValue();
    }

    public double getDouble(Object dataHolder) {
      Object value = values.get(dataHolder);
      return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    public int getInt(Object dataHolder) {
      Object value = values.get(dataHolder);
      return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public void set(Object dataHolder, Object value) {
      values.put(dataHolder, value);
    }

    public void setBool(Object dataHolder, boolean value) {
      values.put(dataHolder, Boolean.valueOf(value));
    }

    public void setDouble(Object dataHolder, double value) {
      values.put(dataHolder, new Double(value));
    }

    public void setInt(Object dataHolder, int value) {
      values.put(dataHolder, new Integer(value));
    }
  }
}
