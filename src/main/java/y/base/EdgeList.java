/*
 * Typed view of YList for edges; the cast holds because cursor returns YList.ListCursor, which is
 * also an EdgeCursor.
 */
package y.base;

/**
 * A list of edges.
 */
public class EdgeList extends YList {
  /**
   * Creates an empty edge list.
   */
  public EdgeList() {
  }

  /**
   * Creates a list with the edges of the cursor.
   */
  public EdgeList(EdgeCursor ec) {
    for (; ec.ok(); ec.next()) {
      add(ec.edge());
    }
  }

  /**
   * Returns a cursor over the edges.
   */
  public EdgeCursor edges() {
    return (EdgeCursor) cursor();
  }

  /**
   * Removes the first edge and returns it.
   */
  public Edge popEdge() {
    return (Edge) pop();
  }
}
