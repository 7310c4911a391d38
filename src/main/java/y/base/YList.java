/*
 * Doubly linked list of ListCell objects with first, last and size. addFirst and addLast hand back
 * the new cell, which callers keep so removeCell can later unlink it without searching. Removal
 * relinks the neighbours but leaves the removed cell's own links, so a cursor or iterator standing
 * on it still reaches the rest. As an AbstractCollection, it gets contains, addAll and toArray by
 * iterating over the cells.
 */
package y.base;

import java.util.AbstractCollection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A doubly linked list whose cells can be removed in constant time. A cursor or iterator that
 * stands on a removed cell still moves on to the cell that followed it.
 */
public class YList extends AbstractCollection {
  private ListCell first;
  private ListCell last;
  /**
   * Kept only by the add and remove methods and never recounted, so removeCell must only receive
   * cells of this list.
   */
  private int size;

  /**
   * Creates an empty list.
   */
  public YList() {
  }

  /**
   * Appends an element to the list.
   */
  public boolean add(Object o) {
    addLast(o);
    return true;
  }

  /**
   * Inserts an element at the front and returns its cell.
   */
  public ListCell addFirst(Object o) {
    ListCell cell = new ListCell(o);
    cell.succ = first;
    // In an empty list the new cell also becomes last.
    if (first != null) {
      first.pred = cell;
    } else {
      last = cell;
    }
    first = cell;
    size++;
    return cell;
  }

  /**
   * Appends an element at the end and returns its cell.
   */
  public ListCell addLast(Object o) {
    ListCell cell = new ListCell(o);
    cell.pred = last;
    if (last != null) {
      last.succ = cell;
    } else {
      first = cell;
    }
    last = cell;
    size++;
    return cell;
  }

  /**
   * Removes the first element and returns it.
   */
  public Object pop() {
    if (first == null) {
      throw new NoSuchElementException();
    }
    Object o = first.info;
    removeCell(first);
    return o;
  }

  /**
   * Returns the first cell, or null if the list is empty.
   */
  public ListCell firstCell() {
    return first;
  }

  /**
   * Removes the given cell of this list. The cell keeps its links, so a cursor on it can move on.
   */
  public Object removeCell(ListCell cell) {
    // The cell must be in this list and not already removed, since size drops unconditionally.
    // Removing B from A, B, C links A to C, while B still points to both.
    if (cell.pred != null) {
      cell.pred.succ = cell.succ;
    } else {
      first = cell.succ;
    }
    if (cell.succ != null) {
      cell.succ.pred = cell.pred;
    } else {
      last = cell.pred;
    }
    size--;
    return cell.info;
  }

  /**
   * Returns the number of elements.
   */
  public int size() {
    return size;
  }

  /**
   * Whether the list has no elements.
   */
  public boolean isEmpty() {
    return size == 0;
  }

  /**
   * Sorts the elements with the given comparator and writes them back into the cells in order.
   */
  public void sort(Comparator comparator) {
    // Arrays.sort on objects is stable, so equal elements keep their order. The values go back
    // into the existing cells, so a cell held elsewhere may afterwards hold a different element.
    Object[] values = toArray();
    java.util.Arrays.sort(values, comparator);
    int i = 0;
    for (ListCell cell = first; cell != null; cell = cell.succ) {
      cell.info = values[i++];
    }
  }

  /**
   * Returns a cursor over the elements.
   */
  public YCursor cursor() {
    return new ListCursor();
  }

  /**
   * Returns an iterator over the elements that supports remove.
   */
  public Iterator iterator() {
    return new Iterator() {
      private ListCell next = first;
      private ListCell current;

      public boolean hasNext() {
        return next != null;
      }

      public Object next() {
        if (next == null) {
          throw new NoSuchElementException();
        }
        current = next;
        // Advanced before returning, so remove on the current cell does not affect where iteration
        // continues.
        next = next.succ;
        return current.info;
      }

      public void remove() {
        if (current == null) {
          throw new IllegalStateException();
        }
        removeCell(current);
        // Cleared so that a second remove without next throws IllegalStateException.
        current = null;
      }
    };
  }

  /**
   * A cursor over the cells of this list; serves as node and edge cursor of the typed lists.
   */
  class ListCursor implements NodeCursor, EdgeCursor {
    /**
     * Starts at the first cell as of creation, even if elements are later added at the front.
     */
    private ListCell cell = first;

    public boolean ok() {
      return cell != null;
    }

    public void next() {
      // Calling next or prev once ok() is false throws a NullPointerException.
      cell = cell.succ;
    }

    public void prev() {
      cell = cell.pred;
    }

    public void toFirst() {
      cell = first;
    }

    public void toLast() {
      cell = last;
    }

    public Object current() {
      return cell.info;
    }

    public int size() {
      // Returns the list's size, not the number of elements still ahead.
      return size;
    }

    public Node node() {
      return (Node) cell.info;
    }

    public Edge edge() {
      return (Edge) cell.info;
    }
  }
}
