/*
 * Tests FixedGroupLayoutStage around a core layouter that shifts every node it sees by (100, 50).
 * setUp builds a group marked fixed that holds a and b, a free group that holds f, and two
 * top-level nodes, outside and other. Its edges are inner inside the fixed group, into and outOf
 * crossing the fixed group's border, and plain between the two top-level nodes. Each test runs the
 * stage with one inter-edge routing style, then checks node positions, ports, bends and the
 * restored data providers. One test makes the core throw and checks that the graph is still intact
 * afterwards.
 */
package y.layout.grouping;

import static org.junit.Assert.*;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.layout.router.OrthogonalEdgeRouterTest;

public class FixedGroupLayoutStageTest {
  LayoutGraph graph;
  Node fixed, a, b, free, f, outside, other;
  Edge inner, into, outOf, plain;
  NodeMap groupMap, idMap, parentMap, fixedMap;
  /**
   * Read by the core at the start of every doLayout; when true the core throws before moving any
   * node, so the failure test can check that nothing moved.
   */
  boolean fail;

  /** Moves every node it sees by (100, 50), or throws when asked. */
  Layouter core = new Layouter() {
    public boolean canLayout(LayoutGraph graph) {
      return true;
    }

    public void doLayout(LayoutGraph graph) {
      if (fail) {
        throw new IllegalStateException("core failed");
      }
      // Only nodes present in the graph during the core run are moved, so a child that ends up
      // exactly (100, 50) away along with its group shows the group was moved as one block.
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        YPoint p = graph.getLocation(nc.node());
        graph.setLocation(nc.node(), new YPoint(p.x + 100, p.y + 50));
      }
    }
  };

  /**
   * Ids come from the node count after creation, so parents must be created before their children
   * for the parent id lookup to find a value.
   */
  Node node(double x, double y, double w, double h, Node parent, boolean group) {
    Node n = graph.createNode();
    graph.setSize(n, w, h);
    graph.setLocation(n, new YPoint(x, y));
    // Gives fixed id 1, a id 2, and so on up to other with id 7.
    idMap.set(n, new Integer(graph.nodeCount()));
    parentMap.set(n, parent == null ? null : idMap.get(parent));
    groupMap.setBool(n, group);
    return n;
  }

  @Before
  public void setUp() {
    graph = new LayoutGraph();
    groupMap = graph.createNodeMap();
    idMap = graph.createNodeMap();
    parentMap = graph.createNodeMap();
    fixedMap = graph.createNodeMap();
    fixed = node(0, 0, 120, 60, null, true);
    a = node(10, 20, 30, 30, fixed, false);
    b = node(80, 20, 30, 30, fixed, false);
    free = node(0, 300, 60, 60, null, true);
    f = node(10, 310, 30, 30, free, false);
    outside = node(300, 200, 30, 30, null, false);
    other = node(500, 200, 30, 30, null, false);
    // Only this group is flagged, so the free group and its child f are laid out by the core like
    // ordinary nodes.
    fixedMap.setBool(fixed, true);
    inner = graph.createEdge(a, b);
    into = graph.createEdge(outside, a);
    // The single bend at (25, 215) lets the adopt test check that bends of an edge crossing the
    // fixed border survive unchanged.
    YList bend = new YList();
    bend.add(new YPoint(25, 215));
    graph.setPoints(into, bend);
    outOf = graph.createEdge(b, outside);
    // A non-centred source port on b, checked against strong and weak port constraints.
    graph.setSourcePointRel(outOf, new YPoint(15, 0));
    plain = graph.createEdge(outside, other);
    // plain joins two top-level nodes, so no inter-edge style is expected to change its two bends.
    YList bends = new YList();
    bends.add(new YPoint(315, 100));
    bends.add(new YPoint(515, 100));
    graph.setPoints(plain, bends);
    graph.addDataProvider(GroupingKeys.GROUP_DPKEY, groupMap);
    graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, idMap);
    graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parentMap);
    graph.addDataProvider(FixedGroupLayoutStage.FIXED_GROUP_NODES_DPKEY, fixedMap);
  }

  FixedGroupLayoutStage stage(byte style) {
    FixedGroupLayoutStage stage = new FixedGroupLayoutStage(core);
    stage.setInterEdgeRoutingStyle(style);
    return stage;
  }

  @Test
  public void fixedGroupMovesAsOneBlockAndEdgesAreAdopted() {
    // A strong source constraint (true) on outOf is expected to keep its (15, 0) port offset.
    EdgeMap constraints = graph.createEdgeMap();
    constraints.set(outOf, new PortConstraint(true));
    graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, constraints);
    stage(FixedGroupLayoutStage.ROUTING_STYLE_ADOPT).doLayout(graph);
    // fixed moves from (0, 0) to (100, 50) and keeps its 120 by 60 size; a goes from (10, 20) to
    // (110, 70) and b from (80, 20) to (180, 70), so the children keep their places inside the
    // group.
    assertEquals(new Rectangle2D.Double(100, 50, 120, 60), graph.getRectangle(fixed));
    assertEquals(new YPoint(110, 70), graph.getLocation(a));
    assertEquals(new YPoint(180, 70), graph.getLocation(b));
    assertEquals(new YPoint(110, 360), graph.getLocation(f));
    // Edges that crossed the border must end on their real endpoints again, with the centred
    // target port and the absolute bend unchanged.
    assertSame(a, into.target());
    assertSame(b, outOf.source());
    assertEquals(YPoint.ORIGIN, graph.getTargetPointRel(into));
    assertEquals(Arrays.asList(new YPoint[]{new YPoint(25, 215)}), Arrays.asList(graph.getPoints(into).toArray()));
    assertEquals(new YPoint(15, 0), graph.getSourcePointRel(outOf));
    // The very same map instance must be registered again after the run.
    assertSame(groupMap, graph.getDataProvider(GroupingKeys.GROUP_DPKEY));
  }

  @Test
  public void weakPortConstraintsMoveToTheCenter() {
    EdgeMap constraints = graph.createEdgeMap();
    // A weak constraint (false) lets the source port fall back to b's centre.
    constraints.set(outOf, new PortConstraint(false));
    graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, constraints);
    stage(FixedGroupLayoutStage.ROUTING_STYLE_ADOPT).doLayout(graph);
    assertEquals(YPoint.ORIGIN, graph.getSourcePointRel(outOf));
  }

  @Test
  public void straightLineStyleRemovesTheBendsOfInterGroupEdges() {
    // into crosses the fixed group's border and loses its bend; plain does not cross it and keeps
    // both bends.
    stage(FixedGroupLayoutStage.ROUTING_STYLE_STRAIGHTLINE).doLayout(graph);
    assertEquals(0, graph.getEdgeLayout(into).pointCount());
    assertEquals(2, graph.getEdgeLayout(plain).pointCount());
  }

  @Test
  public void orthogonalStyleRoutesOnlyInterGroupEdges() {
    // Copied before the run so the later comparison shows plain was not rerouted.
    YPoint[] plainBends = graph.getPoints(plain).toArray();
    stage(FixedGroupLayoutStage.ROUTING_STYLE_ORTHOGONAL).doLayout(graph);
    // a and fixed are left out because into ends at a inside fixed; outOf starts at b, so it is
    // checked only against a.
    Node[] nodes = {b, free, f, outside, other};
    for (int i = 0; i < nodes.length; i++) {
      OrthogonalEdgeRouterTest.assertOrthogonalAround(graph, into, graph.getRectangle(nodes[i]));
    }
    OrthogonalEdgeRouterTest.assertOrthogonalAround(graph, outOf, graph.getRectangle(a));
    assertEquals(Arrays.asList(plainBends), Arrays.asList(graph.getPoints(plain).toArray()));
    // outside moved from (300, 200) to (400, 250), and with its 30 by 30 size its centre is (415,
    // 265).
    assertEquals(new YPoint(415, 265), graph.getSourcePointAbs(plain));
    assertNull(graph.getDataProvider(FixedGroupLayoutStage.INTER_EDGES_DPKEY));
  }

  @Test
  public void contentsAreRestoredWhenTheCoreThrows() {
    // Makes the core throw on its first call.
    fail = true;
    try {
      stage(FixedGroupLayoutStage.ROUTING_STYLE_ADOPT).doLayout(graph);
      fail("expected the core's exception");
    } catch (IllegalStateException expected) {
    }
    // All seven nodes are back, edges are reattached, a still sits at its start (10, 20) and the
    // id map is registered again.
    assertEquals(7, graph.nodeCount());
    assertSame(a, into.target());
    assertSame(b, outOf.source());
    assertEquals(new YPoint(10, 20), graph.getLocation(a));
    assertSame(idMap, graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY));
  }

  @Test
  public void fixedGroupsNestedInFreeGroupsAreFound() {
    // A fixed group nested inside the free group must still be found; nested moves from (20, 400)
    // to (120, 450) and its child n by the same offset.
    Node nested = node(20, 400, 50, 50, free, true);
    Node n = node(30, 410, 20, 20, nested, false);
    fixedMap.setBool(nested, true);
    stage(FixedGroupLayoutStage.ROUTING_STYLE_ADOPT).doLayout(graph);
    assertEquals(new YPoint(120, 450), graph.getLocation(nested));
    assertEquals(new YPoint(130, 460), graph.getLocation(n));
    assertEquals(new YPoint(110, 70), graph.getLocation(a));
  }
}
