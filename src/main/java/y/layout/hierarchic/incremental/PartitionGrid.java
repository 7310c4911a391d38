/*
 * Holds the rows and columns of a partition grid, created up front from the two counts and found
 * later by zero-based index. Cell ids are built from these descriptors: one row and one column for
 * a single cell, or collections of them for a span.
 */
package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A grid of rows and columns that partitions a hierarchic layout; it creates the ids of its
 * cells.
 */
public class PartitionGrid {
  private final ArrayList rows = new ArrayList();
  private final ArrayList columns = new ArrayList();

  /**
   * Creates a grid with the given numbers of rows and columns.
   */
  public PartitionGrid(int rowCount, int columnCount) {
    // A count of zero or less leaves the list empty, and an index outside 0 to count - 1 makes
    // getRow or getColumn throw IndexOutOfBoundsException.
    for (int i = 0; i < rowCount; i++) {
      rows.add(new RowDescriptor());
    }
    for (int i = 0; i < columnCount; i++) {
      columns.add(new ColumnDescriptor());
    }
  }

  /** Returns the row at the index. */
  public RowDescriptor getRow(int index) {
    return (RowDescriptor) rows.get(index);
  }

  /** Returns the column at the index. */
  public ColumnDescriptor getColumn(int index) {
    return (ColumnDescriptor) columns.get(index);
  }

  /** Creates the id of the cell in the row and column. */
  public PartitionCellId createCellId(RowDescriptor row, ColumnDescriptor column) {
    return new PartitionCellId(row, column);
  }

  /** Creates the id of the cells that the rows and columns span. */
  public PartitionCellId createCellSpanId(Collection rows, Collection columns) {
    // The parameters hide the fields of the same names, so the id gets the passed collections and
    // not the grid's own lists.
    return new PartitionCellId(rows, columns);
  }
}
