/*
 * Tests BackboneRouter, here built with an OrthogonalEdgeRouter and a bend cost of 20. Connectors
 * are nodes wrapped in BusRouter.BusConnector, and candidate backbones are BusNodes built from
 * line segments. route passes a fresh RoutingContext plus the busNodes list, which the router
 * prunes in place, and returns the end nodes it placed on the kept backbones. joins finds the end
 * nodes linked to a connector through the connector's in-edges. The tests cover dropping backbones
 * chosen by too few connectors, reassigning their connectors, routes between separate backbones,
 * joins at crossings and distinct port points.
 */
package y.layout.router;

import static org.junit.Assert.*;

import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.PortCandidate;

public class BackboneRouterTest {
  LayoutGraph graph;
  List connectors;
  List busNodes;
  BackboneRouter router;

  @Before
  public void setUp() {
    graph = new LayoutGraph();
    connectors = new ArrayList();
    busNodes = new ArrayList();
    router = new BackboneRouter(new OrthogonalEdgeRouter());
    router.setBendCost(20);
  }

  Node connector(double x, double y) {
    Node n = graph.createNode();
    graph.setLocation(n, new YPoint(x, y));
    // Every connector is wrapped and added to the list that route hands to the router.
    connectors.add(new BusRouter.BusConnector(n));
    return n;
  }

  BusNode bus(double x1, double y1, double x2, double y2) {
    BusNode b = new BusNode(graph, new Line2D.Double(x1, y1, x2, y2), true);
    busNodes.add(b);
    return b;
  }

  NodeList route() {
    // Each call uses a new node map and the current connectors and backbones.
    return router.route(new BusRouter.RoutingContext(graph, graph.createNodeMap(), connectors), busNodes);
  }

  /** The end nodes on the backbone that are joined to the connector. */
  static List joins(Node connector, NodeList ends) {
    List result = new ArrayList();
    for (EdgeCursor ec = connector.inEdges(); ec.ok(); ec.next()) {
      // Only in-edges whose source is one of the returned end nodes count as joins.
      if (ends.contains(ec.edge().source())) {
        result.add(ec.edge().source());
      }
    }
    return result;
  }

  @Test
  public void keepsTheCheapestBackboneAndDropsOnesBestForTooFewConnectors() {
    // With a minimum of 2, the vertical at x 420 is nearest only to c3 and is dropped, its node
    // leaving the graph. c3 then joins the horizontal at y 100, and c0 joins its left end at (15,
    // 100).
    router.setMinCandidates(2);
    Node c0 = connector(0, 0), c1 = connector(100, 0), c3 = connector(500, 250);
    connector(200, 0);
    BusNode horizontal = bus(15, 100, 215, 100);
    BusNode vertical = bus(420, 0, 420, 300);
    NodeList ends = route();
    assertEquals(1, busNodes.size());
    assertSame(horizontal, busNodes.get(0));
    assertNull(vertical.getNode().getGraph());
    Node join = (Node) joins(c0, ends).get(0);
    assertEquals(new YPoint(15, 100), graph.getCenter(join));
    assertEquals(100, graph.getCenterY((Node) joins(c1, ends).get(0)), 0);
    assertEquals(100, graph.getCenterY((Node) joins(c3, ends).get(0)), 0);
  }

  @Test
  public void aConnectorOfADroppedBackboneCountsForItsNewBestOne() {
    // b is preferred by too few connectors, and once it is dropped its connector counts for a, so
    // a and c both reach the minimum of 2.
    router.setMinCandidates(2);
    connector(35, 0);
    connector(195, 0);
    connector(1100, 50);
    connector(1100, 150);
    BusNode a = bus(0, 100, 100, 100);
    BusNode b = bus(300, 100, 400, 100);
    BusNode c = bus(1000, 0, 1000, 200);
    route();
    assertEquals(2, busNodes.size());
    assertTrue(busNodes.contains(a) && busNodes.contains(c));
    assertNull(b.getNode().getGraph());
  }

  Node block(double x, double y, double w, double h) {
    Node n = graph.createNode();
    graph.setLocation(n, new YPoint(x, y));
    graph.setSize(n, w, h);
    return n;
  }

  @Test
  public void backbonesThatDoNotCrossAreJoinedByAnOrthogonalRoute() {
    // The three blocks lie between and around the two backbones, and every edge leaving an end
    // node must pass each of them orthogonally.
    router.setMinCandidates(1);
    connector(20, -150);
    connector(60, -150);
    connector(320, 350);
    connector(360, 350);
    Node[] blocks = {block(-50, 50, 200, 100), block(200, 150, 90, 100), block(200, -50, 250, 100)};
    bus(0, 0, 100, 0);
    bus(300, 200, 400, 200);
    NodeList ends = route();
    assertEquals(2, busNodes.size());
    for (NodeCursor nc = ends.nodes(); nc.ok(); nc.next()) {
      for (EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next()) {
        for (int i = 0; i < blocks.length; i++) {
          OrthogonalEdgeRouterTest.assertOrthogonalAround(graph, ec.edge(), graph.getRectangle(blocks[i]));
        }
      }
    }
  }

  @Test
  public void crossingBackbonesAreJoinedAtTheirIntersection() {
    // The horizontal at y 100 and the vertical at x 200 cross at (200, 100); one end node per
    // backbone is expected there, and the two must share an edge.
    router.setMinCandidates(1);
    connector(0, 0);
    connector(350, 0);
    connector(250, 250);
    connector(250, 350);
    bus(0, 100, 400, 100);
    bus(200, -100, 200, 400);
    NodeList ends = route();
    assertEquals(2, busNodes.size());
    List atCrossing = new ArrayList();
    for (NodeCursor nc = ends.nodes(); nc.ok(); nc.next()) {
      if (graph.getCenter(nc.node()).equals(new YPoint(200, 100))) {
        atCrossing.add(nc.node());
      }
    }
    assertEquals(2, atCrossing.size());
    Node a = (Node) atCrossing.get(0);
    Node b = (Node) atCrossing.get(1);
    boolean joined = false;
    for (EdgeCursor ec = a.edges(); ec.ok(); ec.next()) {
      joined |= ec.edge().opposite(a) == b;
    }
    assertTrue(joined);
  }

  /** Adds a connector whose port candidates are the given fixed ones. */
  Node connector(double x, double y, final PortCandidate[] ports) {
    Node n = graph.createNode();
    graph.setLocation(n, new YPoint(x, y));
    connectors.add(new BusRouter.BusConnector(n) {
      Collection getPortCandidates() {
        return Arrays.asList(ports);
      }
    });
    return n;
  }

  @Test
  public void twoConnectorsNeverShareAPoint() {
    router.setMinCandidates(1);
    // c0's only candidate and c1's first candidate both lie at (30, 45) from the node's location,
    // so c1 must take its other candidate. c0 then joins the horizontal at y 100 and c1 the
    // vertical at x 300.
    Node c0 = connector(0, 0, new PortCandidate[]{PortCandidate.createCandidate(30, 45, 2)});
    Node c1 = connector(60, 0, new PortCandidate[]{PortCandidate.createCandidate(-30, 45, 2),
                                                   PortCandidate.createCandidate(0, 15, 2)});
    connector(400, 50);
    bus(-100, 100, 200, 100);
    bus(300, -50, 300, 150);
    NodeList ends = route();
    assertEquals(1, joins(c0, ends).size());
    assertEquals(1, joins(c1, ends).size());
    assertEquals(100, graph.getCenterY((Node) joins(c0, ends).get(0)), 0);
    assertEquals(300, graph.getCenterX((Node) joins(c1, ends).get(0)), 0);
  }
}
