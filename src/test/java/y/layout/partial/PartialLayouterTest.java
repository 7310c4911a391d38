/*
 * Tests PartialLayouter, which keeps fixed nodes in place and places nodes flagged in the partial
 * map into free space near their neighbours. It also tests CandidateSegmentFinder directly. setUp
 * creates fixed nodes f0, f1 and f2 of default size, joined by edges f0-f1 and f0-f2. partialNode
 * stacks a new partial node on a fixed node and joins it to two others, so the layouter has to
 * move it off.
 */
package y.layout.partial;

import static org.junit.Assert.*;

import java.awt.geom.Rectangle2D;

import java.util.Iterator;
import java.util.SortedSet;

import org.junit.Before;
import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.EdgeLabelLayout;
import y.layout.LayoutGraph;

public class PartialLayouterTest {
  LayoutGraph graph;
  Node f0, f1, f2;
  NodeMap partial;

  @Before
  public void setUp() {
    graph = new LayoutGraph();
    f0 = node(0, 0);
    f1 = node(200, 100);
    f2 = node(0, 300);
    graph.createEdge(f0, f1);
    graph.createEdge(f0, f2);
    partial = graph.createNodeMap();
    graph.addDataProvider(PartialLayouter.PARTIAL_NODES_DPKEY, partial);
  }

  Node node(double x, double y) {
    Node n = graph.createNode();
    graph.setLocation(n, new YPoint(x, y));
    return n;
  }

  Node partialNode(Node on, Node n1, Node n2) {
    Node p = node(graph.getX(on), graph.getY(on));
    graph.createEdge(p, n1);
    graph.createEdge(p, n2);
    partial.setBool(p, true);
    return p;
  }

  void assertFree(Node p) {
    Node[] fixed = {f0, f1, f2};
    for (int i = 0; i < fixed.length; i++) {
      assertFalse(graph.getRectangle(p).intersects(graph.getRectangle(fixed[i])));
    }
  }

  @Test
  public void partialNodeIsPlacedFreeNearItsNeighboursAndAligned() {
    Node p = partialNode(f0, f0, f1);
    new PartialLayouter().doLayout(graph);
    assertEquals(new YPoint(0, 0), graph.getLocation(f0));
    assertEquals(new YPoint(200, 100), graph.getLocation(f1));
    assertFree(p);
    YPoint c = graph.getCenter(p);
    // (115, 65) is the midpoint of the centres of f0 at (15, 15) and f1 at (215, 115).
    assertTrue(c + " is far from its neighbours", YPoint.distance(c, new YPoint(115, 65)) < 120);
    // The centre has to share an x or y with one of the fixed centres.
    assertTrue(c + " is not aligned", c.y == 15 || c.y == 115 || c.y == 315 || c.x == 15 || c.x == 215);
    // Rejects a centre lying on the straight f0-f1 edge, whose points in that box satisfy (x - 15)
    // / 2 = y - 15.
    assertFalse(new Rectangle2D.Double(15, 15, 200, 100).contains(c.x, c.y) && Math.abs((c.x - 15) / 2 - (c.y - 15)) < 1);
  }

  @Test
  public void separateComponentsArePlacedApart() {
    // Each partial node is stacked on a different fixed node, and the two must not overlap each
    // other either.
    Node p = partialNode(f0, f0, f1);
    Node q = partialNode(f1, f0, f1);
    new PartialLayouter().doLayout(graph);
    assertFree(p);
    assertFree(q);
    assertFalse(graph.getRectangle(p).intersects(graph.getRectangle(q)));
  }

  @Test
  public void anEdgeLabelMovesWithItsComponentOnce() {
    // Builds its own graph: four 40 by 40 fixed nodes on a 200 square, joined along the top, the
    // bottom and the left side, plus partial nodes r and s joined to each other, with r also
    // joined to fixed[0].
    graph = new LayoutGraph();
    partial = graph.createNodeMap();
    graph.addDataProvider(PartialLayouter.PARTIAL_NODES_DPKEY, partial);
    Node[] fixed = {node(0, 0), node(200, 0), node(0, 200), node(200, 200)};
    for (int i = 0; i < fixed.length; i++) {
      graph.setSize(fixed[i], 40, 40);
    }
    graph.createEdge(fixed[0], fixed[1]);
    graph.createEdge(fixed[2], fixed[3]);
    graph.createEdge(fixed[0], fixed[2]);
    Node r = node(0, 0), s = node(60, 0);
    graph.setSize(r, 20, 20);
    graph.setSize(s, 20, 20);
    partial.setBool(r, true);
    partial.setBool(s, true);
    graph.createEdge(r, fixed[0]);
    Edge rs = graph.createEdge(r, s);
    EdgeLabelLayout label = new EdgeLabelLayout(10, 6);
    // The label box sits (5, -10) from the source port, and the test expects the same offset after
    // layout, so moving the component must not move the label twice.
    label.setModelParameter(new YPoint(5, -10));
    graph.setEdgeLabelLayout(rs, new EdgeLabelLayout[]{label});
    new PartialLayouter().doLayout(graph);
    YRectangle box = label.getBox();
    YPoint port = graph.getSourcePointAbs(rs);
    assertEquals(new YPoint(5, -10), new YPoint(box.x - port.x, box.y - port.y));
    assertEquals(220, graph.getCenterX(s), 0);
  }

  @Test
  public void candidateSegmentsAlignWithFixedCentersAndSpanTheFixedNodes() {
    // tall shares f0's x, so both fixed centres lie at x 15 and give a single vertical candidate.
    Node tall = node(0, 600);
    Node m = node(300, 300);
    NodeList fixed = new NodeList();
    fixed.add(f0);
    fixed.add(tall);
    NodeList moved = new NodeList();
    moved.add(m);
    SortedSet segments = new CandidateSegmentFinder().findCandidateSegments(graph, fixed, moved,
        new Layerfinder.RectangleWithPreferredPoint(-500, -500, 2000, 2000, new YPoint(0, 0)), new YPoint(0, 0), false);
    int vertical = 0;
    for (Iterator it = segments.iterator(); it.hasNext();) {
      CandidateSegment segment = (CandidateSegment) it.next();
      YPoint p1 = segment.getFirstEndPoint(), p2 = segment.getSecondEndPoint();
      // A vertical segment must lie at x 15 and reach from at or above y 0 down to at least 630,
      // the bottom of tall. Horizontal segments must pass through one of the fixed centres at y 15
      // or 615.
      if (p1.x == p2.x) {
        vertical++;
        assertEquals(15, p1.x, 0);
        assertTrue(p1.y <= 0 && p2.y >= 630);
      } else {
        assertTrue(p1.y == 15 || p1.y == 615);
        assertTrue(segment.isHorizontal());
      }
    }
    assertEquals(1, vertical);
    assertEquals(21, ((CandidateSegment) segments.first()).getCost());
  }
}
