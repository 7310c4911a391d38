/*
 * Marks a column of a partition grid; only this package can create one.
 */
package y.layout.hierarchic.incremental;

/**
 * A column of a {@link PartitionGrid}.
 */
public class ColumnDescriptor {
  ColumnDescriptor() {
  }
}
