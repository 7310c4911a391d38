/*
 * Tests PartialPlacer: its OccupancyGrid raster, the candidate checks of PartialSpace, and
 * layoutPartial on a small graph. In that graph, fixed f at (0, 0) and f2 at (200, 0) are joined
 * by an edge, and the moved node p starts at (100, 0), on that edge. place runs layoutPartial with
 * p as the only moved node and an optional space. Each later test switches one placer option and
 * checks whether p has to move.
 */
package y.layout.partial;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import y.base.Node;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.EdgeLabelLayout;
import y.layout.LayoutGraph;

public class PartialPlacerTest {
  PartialPlacer placer = new PartialPlacer();
  LayoutGraph graph;
  Node f, f2, p;
  NodeMap fixed;

  @Before
  public void setUp() {
    graph = new LayoutGraph();
    fixed = graph.createNodeMap();
    f = node(0, 0, true);
    f2 = node(200, 0, true);
    graph.createEdge(f, f2);
    p = node(100, 0, false);
  }

  Node node(double x, double y, boolean isFixed) {
    Node n = graph.createNode();
    graph.setLocation(n, new YPoint(x, y));
    fixed.setBool(n, isFixed);
    return n;
  }

  void place(PartialSpace space) {
    NodeList moved = new NodeList();
    moved.add(p);
    placer.layoutPartial(graph, fixed, null, moved, space, null, false);
  }

  @Test
  public void gridRasterizesLinesAndFindsOverlapsAndMerges() {
    // The arguments are the origin and the size in cells; with cell size 10, the line from (5, 5)
    // to (95, 45) covers cells (0, 0) to (9, 4), one or two cells per column.
    PartialPlacer.OccupancyGrid grid = placer.new OccupancyGrid(0, 0, 10, 10);
    PartialPlacer.rasterizeLine(grid, 5, 5, 95, 45, 10);
    assertTrue(grid.isOccupied(0, 0) && grid.isOccupied(9, 4));
    assertFalse(grid.isOccupied(0, 4) || grid.isOccupied(9, 0));
    for (int x = 0; x < 10; x++) {
      int count = 0;
      for (int y = 0; y < 10; y++) {
        count += grid.isOccupied(x, y) ? 1 : 0;
      }
      assertTrue(count >= 1 && count <= 2);
    }
    PartialPlacer.OccupancyGrid row = placer.new OccupancyGrid(0, 0, 10, 10);
    // The horizontal line at y 75 from x 5 to 85 fills row 7 for columns 0 to 8 and leaves column
    // 9 empty.
    PartialPlacer.rasterizeLine(row, 5, 75, 85, 75, 10);
    for (int x = 0; x < 9; x++) {
      assertTrue(row.isOccupied(x, 7));
    }
    assertFalse(row.isOccupied(9, 7));
    PartialPlacer.OccupancyGrid a = placer.new OccupancyGrid(0, 0, 5, 5);
    PartialPlacer.OccupancyGrid b = placer.new OccupancyGrid(2, 2, 5, 5);
    // Cells are addressed in shared coordinates, so both grids mark (2, 2) and overlap; shifting b
    // by 1 moves its cell to (3, 2).
    a.setCell(2, 2, true);
    b.setCell(2, 2, true);
    assertTrue(a.overlaps(b));
    b.translate(1, 0);
    assertFalse(a.overlaps(b));
    // a covers columns 0 to 4 and b now covers 3 to 7, so the merged grid is 8 wide and keeps both
    // marked cells.
    a.merge(b);
    assertEquals(8, a.width);
    assertTrue(a.isOccupied(3, 2) && a.isOccupied(2, 2));
  }

  @Test
  public void spaceTestsCandidatesInGridCells() {
    PartialSpace space = new PartialSpace();
    // Expects 9 candidates for a 20 by 10 box stepped by 10 in a 100 by 60 region with one 10 by
    // 10 obstacle; setAvailable(false) then lets (9, 9) count as free.
    space.freeRegion = new YRectangle(0, 0, 100, 60);
    space.rectangles.add(new YRectangle(15, 15, 10, 10));
    space.updateCandidate(new YRectangle(0, 0, 20, 10), 10);
    assertFalse(space.isExhausted());
    assertEquals(9, space.getCandidateSize());
    assertTrue(space.isPointFree(new YPoint(6, 3)));
    assertFalse(space.isPointFree(new YPoint(9, 9)));
    assertFalse(space.isPointFree(new YPoint(2, 2)));
    space.setAvailable(false);
    assertTrue(space.isPointFree(new YPoint(9, 9)));
    PartialSpace small = new PartialSpace();
    small.freeRegion = new YRectangle(0, 0, 10, 10);
    // A 20 by 20 candidate cannot fit in a 10 by 10 region, so the space is exhausted at once.
    small.updateCandidate(new YRectangle(0, 0, 20, 20), 10);
    assertTrue(small.isExhausted());
  }

  @Test
  public void edgesAreObstaclesUnlessSkipped() {
    // The f-f2 edge runs along y 15, so p's 30 high box must end fully above or below it unless
    // edges are skipped.
    place(null);
    double y = graph.getY(p);
    assertTrue(y > 15 || y + 30 < 15);
    graph.setLocation(p, new YPoint(100, 0));
    placer.setSkipEdges(true);
    place(null);
    assertEquals(new YPoint(100, 0), graph.getLocation(p));
  }

  @Test
  public void nodesAreObstaclesUnlessDense() {
    placer.setSkipEdges(true);
    graph.setLocation(p, new YPoint(10, 10));
    // In dense mode p may stay on top of f at (10, 10); otherwise it must be moved off f.
    placer.setDense(true);
    place(null);
    assertEquals(new YPoint(10, 10), graph.getLocation(p));
    placer.setDense(false);
    place(null);
    assertFalse(graph.getRectangle(p).intersects(graph.getRectangle(f)));
  }

  @Test
  public void edgeLabelsAreObstaclesWhenNotSkipped() {
    placer.setSkipEdges(true);
    EdgeLabelLayout label = new EdgeLabelLayout(40, 40);
    // The label sits 55 right of the source port at f's centre x 15, so its box starts at x 70.
    label.setModelParameter(new YPoint(55, 45));
    graph.setEdgeLabelLayout(f.outEdges().edge(), new EdgeLabelLayout[]{label});
    graph.setLocation(p, new YPoint(90, 65));
    // Labels are skipped by default, so p stays on the label until setSkipLabels(false) is called.
    place(null);
    assertEquals(new YPoint(90, 65), graph.getLocation(p));
    placer.setSkipLabels(false);
    place(null);
    YRectangle box = label.getBox();
    assertEquals(70, box.x, 0);
    assertFalse(graph.getRectangle(p).intersects(box.x, box.y, box.width, box.height));
  }

  @Test
  public void nothingMovesWithoutTime() {
    // With no time allowed, p keeps its start position even though it lies on the edge.
    placer.setTimeLimit(0);
    place(null);
    assertEquals(new YPoint(100, 0), graph.getLocation(p));
  }

  @Test
  public void movedNodesAreClampedIntoTheFreeRegion() {
    PartialSpace space = new PartialSpace();
    // The free region (300, 300, 100, 100) is far from p, so p must be moved into it with its
    // whole 30 by 30 box.
    space.freeRegion = new YRectangle(300, 300, 100, 100);
    place(space);
    assertTrue(space.freeRegion.contains(new YRectangle(graph.getX(p), graph.getY(p), 30, 30)));
  }
}
