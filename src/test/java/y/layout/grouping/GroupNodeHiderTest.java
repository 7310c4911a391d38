/*
 * Tests GroupNodeHider around a RecordingCore that shifts every node it sees 100 to the right. The
 * core records which nodes it saw and whether grouping keys were registered during its run. setUp
 * builds outer holding a, b and a nested group inner holding c, an empty group and a top-level
 * node plain. The tests check that the core sees only non-group nodes and that group bounds are
 * recomputed around the moved children. They also check that grouping keys are removed during the
 * core run and restored afterwards, that empty groups can be kept, and that nothing is hidden
 * without a group key.
 */
package y.layout.grouping;

import static org.junit.Assert.*;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.Layouter;

public class GroupNodeHiderTest {
  LayoutGraph graph;
  Node outer, inner, empty, a, b, c, plain;
  NodeMap groupMap, idMap, parentMap;
  RecordingCore core = new RecordingCore();

  /** A core that moves every node it sees 100 to the right and records what it saw. */
  static class RecordingCore implements Layouter {
    /**
     * Collects every node visible during a core run; tests check membership to see which nodes
     * were hidden.
     */
    Set seen = new HashSet();
    boolean groupKeysPresent;
    boolean answer = true;

    public boolean canLayout(LayoutGraph graph) {
      return answer;
    }

    public void doLayout(LayoutGraph graph) {
      // True if either the group key or the id key was registered while the core ran.
      groupKeysPresent = graph.getDataProvider(GroupingKeys.GROUP_DPKEY) != null
          || graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY) != null;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        seen.add(nc.node());
        YPoint p = graph.getLocation(nc.node());
        graph.setLocation(nc.node(), new YPoint(p.x + 100, p.y));
      }
    }
  }

  Node node(double x, double y, double w, double h, Node parent, boolean group) {
    Node n = graph.createNode();
    graph.setSize(n, w, h);
    graph.setLocation(n, new YPoint(x, y));
    // String ids "n1" to "n7" in creation order.
    idMap.set(n, "n" + graph.nodeCount());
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
    outer = node(0, 0, 10, 10, null, true);
    inner = node(0, 0, 10, 10, outer, true);
    empty = node(500, 500, 40, 20, null, true);
    a = node(0, 0, 30, 30, outer, false);
    b = node(50, 60, 30, 30, outer, false);
    c = node(200, 0, 20, 20, inner, false);
    plain = node(300, 300, 30, 30, null, false);
    graph.addDataProvider(GroupingKeys.GROUP_DPKEY, groupMap);
    graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, idMap);
    graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parentMap);
  }

  Rectangle2D box(Node n) {
    return graph.getRectangle(n);
  }

  @Test
  public void groupsEncloseTheirMovedChildren() {
    new GroupNodeHider(core).doLayout(graph);
    // c moves from (200, 0) to (300, 0), and inner becomes exactly c's 20 by 20 box with no
    // padding. outer spans a at x 100, b to x 180 and y 90, and inner to x 320, giving (100, 0,
    // 220, 90). empty keeps its box because it was hidden and has no children.
    assertEquals(new Rectangle2D.Double(300, 0, 20, 20), box(inner));
    assertEquals(new Rectangle2D.Double(100, 0, 220, 90), box(outer));
    assertEquals(new Rectangle2D.Double(500, 500, 40, 20), box(empty));
    assertFalse(core.seen.contains(outer) || core.seen.contains(inner) || core.seen.contains(empty));
    assertTrue(core.seen.contains(plain));
    assertEquals(7, graph.nodeCount());
  }

  @Test
  public void groupingKeysAreRemovedDuringTheCoreAndRestoredAfter() {
    new GroupNodeHider(core).doLayout(graph);
    assertFalse(core.groupKeysPresent);
    assertSame(groupMap, graph.getDataProvider(GroupingKeys.GROUP_DPKEY));
    assertSame(idMap, graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY));
    assertSame(parentMap, graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY));
  }

  @Test
  public void emptyGroupsAreKeptWhenAsked() {
    GroupNodeHider hider = new GroupNodeHider(core);
    // With empty groups kept, the core sees and moves empty from x 500 to 600, while outer is
    // still hidden and recomputed.
    hider.setHidingEmptyGroupNodes(false);
    hider.doLayout(graph);
    assertTrue(core.seen.contains(empty));
    assertFalse(core.seen.contains(outer));
    assertEquals(new Rectangle2D.Double(600, 500, 40, 20), box(empty));
    assertEquals(new Rectangle2D.Double(100, 0, 220, 90), box(outer));
  }

  @Test
  public void withoutGroupKeyNothingIsHidden() {
    // Without a group key every node counts as ordinary, so all 7 are seen and outer just shifts
    // while keeping its 10 by 10 size.
    graph.removeDataProvider(GroupingKeys.GROUP_DPKEY);
    new GroupNodeHider(core).doLayout(graph);
    assertEquals(7, core.seen.size());
    assertEquals(new Rectangle2D.Double(100, 0, 10, 10), box(outer));
  }

  @Test
  public void canLayoutAsksTheCoreAndHideUnhideRestoreTheGraph() {
    GroupNodeHider hider = new GroupNodeHider(core);
    // canLayout passes the core's answer straight through.
    core.answer = false;
    assertFalse(hider.canLayout(graph));
    core.answer = true;
    assertTrue(hider.canLayout(graph));
    assertEquals(7, graph.nodeCount());
    // Hiding removes outer, inner and empty and unregisters the group key. Unhiding restores them
    // and recomputes outer from the unmoved children: a at (0, 0), b ending at (80, 90) and c
    // ending at x 220.
    hider.hideGroupNodes(graph);
    assertEquals(4, graph.nodeCount());
    assertNull(graph.getDataProvider(GroupingKeys.GROUP_DPKEY));
    hider.unhideGroupNodes(graph);
    assertEquals(7, graph.nodeCount());
    assertSame(groupMap, graph.getDataProvider(GroupingKeys.GROUP_DPKEY));
    assertEquals(new Rectangle2D.Double(0, 0, 220, 90), box(outer));
  }
}
