/*
 * Identifies one grid row; only code in this package can create one.
 */
package y.layout.hierarchic.incremental;

/**
 * A row of a {@link PartitionGrid}.
 */
public class RowDescriptor {
  RowDescriptor() {
  }
}
