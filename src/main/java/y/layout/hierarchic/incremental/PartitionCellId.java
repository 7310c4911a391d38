/*
 * Identifies a partition cell, or a group of cells, as a list of row–column pairs. Only the first
 * pair defines the row, column, equality and hash code. Two ids that share that first pair are
 * therefore equal even if only one of them spans more cells.
 */
package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class PartitionCellId {
    private ArrayList cells;

    PartitionCellId(RowDescriptor row, ColumnDescriptor column) {
        this.cells = new ArrayList();
        this.cells.add(new Pair(row, column));
    }

    /**
     * Pairs are built column by column with rows inner: rows r1, r2 and column c1 yield (r1,c1)
     * and then (r2,c1). Empty rows or columns leave no cells, and the row and column getters then
     * throw IndexOutOfBoundsException.
     */
    PartitionCellId(Collection rows, Collection columns) {
        boolean z = HierarchicLayouter.z;
        this.cells = new ArrayList();
        for (ColumnDescriptor column : (Collection<ColumnDescriptor>) columns) {
            for (RowDescriptor row : (Collection<RowDescriptor>) rows) {
                this.cells.add(new Pair(row, column));
                if (z)
                    return;
            }
        }
    }

    public Collection getCells() {
        return Collections.unmodifiableCollection(this.cells);
    }

    /**
     * An id is spanning when it holds more than one pair.
     */
    public boolean isSpanning() {
        return (this.cells.size() > 1);
    }

    public RowDescriptor getRow() {
        return ((Pair)this.cells.get(0)).row;
    }

    public ColumnDescriptor getColumn() {
        return ((Pair)this.cells.get(0)).column;
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        PartitionCellId pci = (PartitionCellId)o;
        if (!getColumn().equals(pci.getColumn()))
            return false;
        if (!getRow().equals(pci.getRow()))
            return false;
        return true;
    }

    /**
     * Combines the first pair's row and column hashes with the usual factor 31, which keeps it
     * consistent with equals.
     */
    public int hashCode() {
        int result = getRow().hashCode();
        result = 31 * result + getColumn().hashCode();
        return result;
    }

    /**
     * Immutable row–column pair. Its private constructor means only PartitionCellId can create
     * instances.
     */
    public static final class Pair {
        final RowDescriptor row;

        final ColumnDescriptor column;

        private Pair(RowDescriptor row, ColumnDescriptor column) {
            this.row = row;
            this.column = column;
        }

        public RowDescriptor getRow() {
            return this.row;
        }

        public ColumnDescriptor getColumn() {
            return this.column;
        }
    }
}
