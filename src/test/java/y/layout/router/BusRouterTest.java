/*
 * Checks a bus router that picks its bus edges from an edge map registered under the router's
 * edge-subset key. setUp builds six nodes in two rows of three, and busEdge creates an edge and
 * marks it in that map. Each test adds its edges and runs doLayout. The assertions then check that
 * bus paths are orthogonal, run from border to border and enter no node, that two bus paths share
 * a segment, and that an unmarked edge stays straight. The last test checks that a core layouter
 * of the wrong type is refused.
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
import y.base.NodeCursor;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.grouping.GroupNodeHider;

public class BusRouterTest {
  LayoutGraph graph;
  Node[] n = new Node[6];
  EdgeMap bus;

  @Before
  public void setUp() {
    graph = new LayoutGraph();
    for (int i = 0; i < 6; i++) {
      n[i] = graph.createNode();
      // Places the top-left corners at x = 0, 200, 400 and y = 0 for the first three nodes, 300
      // for the rest. For example, n[4] is at (200, 300). The asserted centres, such as (15, 15),
      // show that the nodes are 30 by 30.
      graph.setLocation(n[i], new YPoint(200 * (i % 3), i < 3 ? 0 : 300));
    }
    bus = graph.createEdgeMap();
    // Every edge set true here counts as a bus edge for the router, and busEdge is the only
    // writer.
    graph.addDataProvider(BusRouter.EDGE_SUBSET_DPKEY, bus);
  }

  Edge busEdge(Node s, Node t) {
    Edge e = graph.createEdge(s, t);
    bus.setBool(e, true);
    return e;
  }

  /**
   * Returns true when a segment of p and a segment of q lie on the same horizontal or vertical
   * line and their intervals overlap in positive length. For example, (0,0)-(10,0) against
   * (5,0)-(20,0) gives min(10, 20) = 10 > max(0, 5) = 5, so true. Segments that only touch, such
   * as (0,0)-(5,0) and (5,0)-(9,0), give 5 > 5, so false.
   */
  static boolean overlap(YPoint[] p, YPoint[] q) {
    for (int i = 0; i + 1 < p.length; i++) {
      for (int j = 0; j + 1 < q.length; j++) {
        boolean horizontal = p[i].y == p[i + 1].y && q[j].y == q[j + 1].y && p[i].y == q[j].y;
        boolean vertical = p[i].x == p[i + 1].x && q[j].x == q[j + 1].x && p[i].x == q[j].x;
        if (horizontal && Math.min(Math.max(p[i].x, p[i + 1].x), Math.max(q[j].x, q[j + 1].x))
            > Math.max(Math.min(p[i].x, p[i + 1].x), Math.min(q[j].x, q[j + 1].x))
            || vertical && Math.min(Math.max(p[i].y, p[i + 1].y), Math.max(q[j].y, q[j + 1].y))
            > Math.max(Math.min(p[i].y, p[i + 1].y), Math.min(q[j].y, q[j + 1].y))) {
          return true;
        }
      }
    }
    return false;
  }

  @Test
  public void busEdgesShareAnOrthogonalBackbone() {
    Edge e1 = busEdge(n[0], n[5]);
    Edge e2 = busEdge(n[2], n[3]);
    Edge e3 = busEdge(n[1], n[4]);
    Edge plain = graph.createEdge(n[0], n[1]);
    new BusRouter().doLayout(graph);
    // Routing must not add helper nodes or edges to the graph.
    assertEquals(6, graph.nodeCount());
    assertEquals(4, graph.edges().size());
    // The unmarked edge keeps its straight path from centre (15,15) to centre (215,15).
    assertEquals(Arrays.asList(new YPoint(15, 15), new YPoint(215, 15)), Arrays.asList(graph.getPath(plain).toArray()));
    Edge[] edges = {e1, e2, e3};
    for (int k = 0; k < 3; k++) {
      assertBusPath(edges[k]);
    }
    // e1 and e2 connect opposite corners of the two rows, so they are expected to share at least
    // one collinear backbone stretch.
    assertTrue(overlap(graph.getPath(e1).toArray(), graph.getPath(e2).toArray()));
  }

  /** The path is axis-parallel, runs from border to border and enters no node. */
  void assertBusPath(Edge e) {
    YPoint[] p = graph.getPath(e).toArray();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // Every node is checked, including the edge's own ends. The 0.01 inset in
      // assertOrthogonalAround lets the path touch a border.
      OrthogonalEdgeRouterTest.assertOrthogonalAround(graph, e, graph.getRectangle(nc.node()));
    }
    Rectangle2D s = graph.getRectangle(e.source()), t = graph.getRectangle(e.target());
    // The 31-wide box starts half a unit before the 30-wide node, so an endpoint lying exactly on
    // the border still counts as inside. The failure message shows the whole path.
    assertTrue(Arrays.asList(p).toString(), new Rectangle2D.Double(s.getX() - 0.5, s.getY() - 0.5, 31, 31).contains(p[0].x, p[0].y));
    assertTrue(new Rectangle2D.Double(t.getX() - 0.5, t.getY() - 0.5, 31, 31).contains(p[p.length - 1].x, p[p.length - 1].y));
  }

  @Test
  public void aBackboneForConnectorsInARowPassesBesideIt() {
    // Removes the bottom row, leaving n[0], n[1] and n[2] in one line at y = 0, so e1 must get
    // past n[1].
    for (int i = 3; i < 6; i++) {
      graph.removeNode(n[i]);
    }
    Edge e1 = busEdge(n[0], n[2]);
    Edge e2 = busEdge(n[1], n[2]);
    new BusRouter().doLayout(graph);
    assertBusPath(e1);
    assertBusPath(e2);
  }

  /**
   * The test passes only if an IllegalArgumentException escapes, because GroupNodeHider is given
   * as the core instead of an orthogonal router.
   */
  @Test(expected = IllegalArgumentException.class)
  public void aCoreWithoutOrthogonalRouterIsRefused() {
    busEdge(n[0], n[5]);
    BusRouter router = new BusRouter();
    router.setCoreLayouter(new GroupNodeHider());
    router.doLayout(graph);
  }
}
