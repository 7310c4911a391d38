/*
 * One link of YList's doubly linked chain; pred and succ are null at the list's ends, and
 * YList.sort may rewrite info.
 */
package y.base;

/**
 * A cell of a {@link YList}: holds one element and links to its neighbours.
 */
public final class ListCell {
  ListCell pred;
  ListCell succ;
  Object info;

  ListCell(Object info) {
    this.info = info;
  }

  /**
   * Returns the next cell, or null at the end of the list.
   */
  public ListCell succ() {
    return succ;
  }

  /**
   * Returns the element held by this cell.
   */
  public Object getInfo() {
    return info;
  }
}
