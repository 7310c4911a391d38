/*
 * Checks an orthogonal edge router on small graphs of nodes that keep their default size, which
 * the asserted coordinates show to be 30 by 30. The cases are: detouring around a blocking node,
 * minimum distance to nodes, straight routes with border or centre ports, routing only marked
 * edges, port candidate capacity, side-only target candidates, local crossing minimization, and
 * where a detour lies within a free channel. The static assertOrthogonalAround is also used by
 * BusRouterTest.
 */
package y.layout.router;

import static org.junit.Assert.*;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeMap;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.PortCandidate;
import y.layout.PortCandidateSet;

public class OrthogonalEdgeRouterTest {
  LayoutGraph graph;
  OrthogonalEdgeRouter router;

  @Before
  public void setUp() {
    graph = new LayoutGraph();
    router = new OrthogonalEdgeRouter();
  }

  Node node(double x, double y) {
    Node n = graph.createNode();
    // (x, y) is the top-left corner. For example, node(0, 0) has its right border at x = 30 and
    // its centre at (15, 15).
    graph.setLocation(n, new YPoint(x, y));
    return n;
  }

  /** Makes the router route only the given edge, marked under its selected-edges key. */
  void routeOnly(Edge e) {
    EdgeMap selected = graph.createEdgeMap();
    selected.setBool(e, true);
    // The key "selected" must match the one passed to setSelectedEdgesDpKey on the next line.
    graph.addDataProvider("selected", selected);
    router.setSelectedEdgesDpKey("selected");
    // This sphere-of-action value, together with the key, is what
    // routesOnlySelectedEdgesWithSphereOfAction2 relies on to leave unmarked edges untouched.
    router.setSphereOfAction((byte) 2);
  }

  /** Asserts that the path is axis-parallel and does not enter the given box. */
  public static void assertOrthogonalAround(LayoutGraph graph, Edge e, Rectangle2D box) {
    YPoint[] p = graph.getPath(e).toArray();
    for (int i = 0; i + 1 < p.length; i++) {
      // Each consecutive pair of points must share x or y.
      assertTrue(Arrays.asList(p) + " is not axis-parallel", p[i].x == p[i + 1].x || p[i].y == p[i + 1].y);
      // The box is shrunk by 0.01 on every side, so segments that run along a border or end on it
      // do not count as entering it.
      Rectangle2D inner = new Rectangle2D.Double(box.getX() + 0.01, box.getY() + 0.01,
          box.getWidth() - 0.02, box.getHeight() - 0.02);
      assertFalse(Arrays.asList(p) + " enters " + box, inner.intersectsLine(p[i].x, p[i].y, p[i + 1].x, p[i + 1].y));
    }
  }

  @Test
  public void routesAroundANodeInTheWay() {
    // The block spans y from -20 to 50, so it covers the straight line y = 15 from s to t and
    // forces a bend.
    Node s = node(0, 0), block = node(100, -20), t = node(200, 0);
    graph.setSize(block, 30, 70);
    Edge e = graph.createEdge(s, t);
    router.doLayout(graph);
    assertOrthogonalAround(graph, e, graph.getRectangle(block));
    YPoint[] p = graph.getPath(e).toArray();
    // More than two points means at least one bend.
    assertTrue(p.length > 2);
    assertTrue(new Rectangle2D.Double(-0.5, -0.5, 31, 31).contains(p[0].x, p[0].y));
    assertTrue(new Rectangle2D.Double(199.5, -0.5, 31, 31).contains(p[p.length - 1].x, p[p.length - 1].y));
  }

  @Test
  public void keepsTheMinimumDistanceToNodes() {
    Node s = node(0, 0), block = node(100, -20), t = node(200, 0);
    graph.setSize(block, 30, 70);
    Edge e = graph.createEdge(s, t);
    router.setMinimumDistanceToNode(25);
    router.doLayout(graph);
    // This is the block (100, -20, 30, 70) grown by 25 on every side: 100 - 25 = 75, 30 + 50 = 80,
    // -20 - 25 = -45, 70 + 50 = 120.
    assertOrthogonalAround(graph, e, new Rectangle2D.Double(75, -45, 80, 120));
  }

  @Test
  public void straightWhenNothingIsInTheWayAndInnerPortsAtTheCenter() {
    Node s = node(0, 0), t = node(200, 0);
    Edge e = graph.createEdge(s, t);
    router.doLayout(graph);
    // Without inner ports the path ends on the facing borders: s's right border at x = 30 and t's
    // left border at x = 200, both at centre height 15.
    assertEquals(Arrays.asList(new YPoint(30, 15), new YPoint(200, 15)), Arrays.asList(graph.getPath(e).toArray()));
    router.setInnerPortsEnabled(true);
    router.doLayout(graph);
    // With inner ports enabled the ends move to the node centres (15, 15) and (215, 15).
    assertEquals(Arrays.asList(new YPoint(15, 15), new YPoint(215, 15)), Arrays.asList(graph.getPath(e).toArray()));
  }

  @Test
  public void routesOnlySelectedEdgesWithSphereOfAction2() {
    Node s = node(0, 0), t = node(200, 100);
    Edge routed = graph.createEdge(s, t);
    // The kept edge runs the opposite way, t to s, and is not marked.
    Edge kept = graph.createEdge(t, s);
    routeOnly(routed);
    router.doLayout(graph);
    assertEquals(2, graph.getPath(kept).toArray().length);
    // The unrouted edge still starts at t's centre, (200 + 15, 100 + 15).
    assertEquals(new YPoint(215, 115), graph.getSourcePointAbs(kept));
    // The routed edge gets exactly one control point, a single bend between its ends.
    assertEquals(1, graph.getEdgeLayout(routed).pointCount());
  }

  @Test
  public void honoursTheCapacityOfNodePortCandidates() {
    Node t = node(100, 100), s1 = node(0, 0), s2 = node(40, 0);
    PortCandidateSet set = new PortCandidateSet();
    // Two candidates at the top-centre and bottom-centre offsets of t, each with capacity 1, so
    // each can take only one edge.
    set.add(PortCandidate.createCandidate(0, -15, 1), 1);
    set.add(PortCandidate.createCandidate(0, 15, 2), 1);
    NodeMap sets = graph.createNodeMap();
    sets.set(t, set);
    graph.addDataProvider(PortCandidateSet.NODE_DP_KEY, sets);
    Edge e1 = graph.createEdge(s1, t);
    Edge e2 = graph.createEdge(s2, t);
    router.doLayout(graph);
    assertEquals(new YPoint(0, -15), graph.getTargetPointRel(e1));
    assertEquals(new YPoint(0, 15), graph.getTargetPointRel(e2));
    // e2 is pushed to the second candidate, so its path must get around t itself without crossing
    // it.
    assertOrthogonalAround(graph, e2, graph.getRectangle(t));
  }

  @Test
  public void aTargetListCandidateWithoutOffsetFixesOnlyTheSide() {
    Node s = node(0, 0), t = node(200, 200);
    Edge e = graph.createEdge(s, t);
    EdgeMap lists = graph.createEdgeMap();
    // The candidate names only a direction and has no offset.
    lists.set(e, Arrays.asList(new Object[]{PortCandidate.createCandidate(1)}));
    graph.addDataProvider(PortCandidate.TARGET_PCLIST_DPKEY, lists);
    router.doLayout(graph);
    YPoint[] p = graph.getPath(e).toArray();
    // The asserts require the last point to lie on t's top border (y = 200) and to be reached by a
    // vertical segment coming down from above.
    assertEquals(200, p[p.length - 1].y, 0);
    assertEquals(p[p.length - 2].x, p[p.length - 1].x, 0);
    assertTrue(p[p.length - 2].y < 200);
  }

  @Test
  public void crossingMinimizationAvoidsEdgesThatAreNotRouted() {
    Node s = node(0, 0), t = node(200, 200), u = node(100, -100), v = node(100, 300);
    // The edge from u to v stays unrouted but lies between s and t, so it is an obstacle for
    // crossing minimization.
    graph.createEdge(u, v);
    Edge e = graph.createEdge(s, t);
    routeOnly(e);
    router.setLocalCrossingMinimizationEnabled(false);
    router.doLayout(graph);
    // Without crossing minimization, e leaves s from its right border at (30, 15).
    assertEquals(new YPoint(30, 15), graph.getSourcePointAbs(e));
    router.setLocalCrossingMinimizationEnabled(true);
    router.doLayout(graph);
    // With it, e leaves s's bottom border, runs down to y = 215 and enters t's left border.
    assertEquals(Arrays.asList(new YPoint(15, 30), new YPoint(15, 215), new YPoint(200, 215)),
                 Arrays.asList(graph.getPath(e).toArray()));
  }

  @Test
  public void distanceAndCenterToSpaceRatioPlaceTheDetour() {
    // upper spans y from -40 to 60 and blocks the straight line y = 15. lower spans 160 to 190,
    // leaving a free channel from 60 to 160.
    Node s = node(0, 0), t = node(300, 0), upper = node(140, -40), lower = node(140, 160);
    graph.setSize(upper, 30, 100);
    Edge e = graph.createEdge(s, t);
    router.doLayout(graph);
    // Index 1 is the second control point, which lies on the horizontal detour segment.
    assertEquals(74, graph.getPoints(e).toArray()[1].y, 0);
    router.setCenterToSpaceRatio(1);
    router.doLayout(graph);
    // A centre-to-space ratio of 1 puts the detour in the middle of the channel: (60 + 160) / 2 =
    // 110.
    assertEquals(110, graph.getPoints(e).toArray()[1].y, 0);
    router.setCenterToSpaceRatio(0);
    router.setMinimumDistance(20);
    router.doLayout(graph);
    assertEquals(90, graph.getPoints(e).toArray()[1].y, 0);
  }
}
