/*
 * Tests PartitionCellId on a PartitionGrid with 2 rows and 3 columns. Single cells built
 * separately are equal and share a hash code only when both row and column match. A span over rows
 * 0 and 1 and columns 1 and 2 holds 4 pairs and reports its first row and column. Its last pair is
 * row 1, column 2. The span is equal to, and hashes like, the single cell (0, 1), so either one
 * finds the other in a HashSet.
 */
package y.layout.hierarchic.incremental;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class PartitionCellIdTest {
  @Test
  public void cellsAndSpansFromTheGrid() {
    PartitionGrid grid = new PartitionGrid(2, 3);
    PartitionCellId cell = grid.createCellId(grid.getRow(0), grid.getColumn(1));
    assertFalse(cell.isSpanning());
    assertEquals(1, cell.getCells().size());
    assertEquals(cell, grid.createCellId(grid.getRow(0), grid.getColumn(1)));
    assertEquals(cell.hashCode(), grid.createCellId(grid.getRow(0), grid.getColumn(1)).hashCode());
    assertFalse(cell.equals(grid.createCellId(grid.getRow(1), grid.getColumn(1))));
    assertFalse(cell.equals(grid.createCellId(grid.getRow(0), grid.getColumn(2))));

    PartitionCellId span = grid.createCellSpanId(Arrays.asList(new Object[]{grid.getRow(0), grid.getRow(1)}),
        Arrays.asList(new Object[]{grid.getColumn(1), grid.getColumn(2)}));
    assertTrue(span.isSpanning());
    assertEquals(4, span.getCells().size());
    assertSame(grid.getRow(0), span.getRow());
    assertSame(grid.getColumn(1), span.getColumn());
    // Pairs are listed with the last row and last column in fourth place.
    PartitionCellId.Pair last = (PartitionCellId.Pair) span.getCells().toArray()[3];
    assertSame(grid.getRow(1), last.getRow());
    assertSame(grid.getColumn(2), last.getColumn());
    // Span and single cell compare equal because they share row 0 and column 1, although the span
    // covers three more cells.
    assertEquals(cell, span);
    assertEquals(cell.hashCode(), span.hashCode());
    assertTrue(new HashSet(Arrays.asList(new Object[]{cell})).contains(span));
    assertTrue(new HashSet(Arrays.asList(new Object[]{span})).contains(cell));
  }
}
