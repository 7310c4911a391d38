/*
 * Tests the minimum distance DefaultDrawingDistanceCalculator returns between two neighbours, or
 * between a node and an empty side given as null. Node data comes from a LayoutDataProvider backed
 * by a map of anonymous NodeData objects, each returning a fixed type byte and an optional swim
 * lane. distance wraps every query in initialize and dispose, so setting changes, size changes,
 * new edges and new providers made between calls take effect.
 */
package y.layout.hierarchic.incremental;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeMap;
import y.geom.YPoint;
import y.layout.LayoutGraph;

public class DefaultDrawingDistanceCalculatorTest {
  LayoutGraph graph;
  Map data = new HashMap();
  DefaultDrawingDistanceCalculator calculator;
  LayoutDataProvider ldp = new LayoutDataProvider() {
    public NodeData getNodeData(Node node) {
      return (NodeData) data.get(node);
    }
  };

  /**
   * A negative lane means no swim lane descriptor at all; any other value becomes the computed
   * lane index.
   */
  Node node(final int type, final int lane) {
    Node n = graph.createNode();
    data.put(n, new NodeData() {
      public byte getType() {
        return (byte) type;
      }

      public SwimLaneDescriptor getSwimLaneDescriptor() {
        return lane < 0 ? null : new SwimLaneDescriptor() {
          public int getComputedLaneIndex() {
            return lane;
          }
        };
      }
    });
    return n;
  }

  double distance(Node from, Node to) {
    calculator.initialize(graph, null, ldp);
    double result = calculator.getMinDistance(graph, null, ldp, from, to);
    calculator.dispose(graph, null, ldp);
    return result;
  }

  @Before
  public void setUp() {
    graph = new LayoutGraph();
    calculator = new DefaultDrawingDistanceCalculator();
  }

  @Test
  public void typeBasedDistancesBordersAndSwimLanes() {
    // With default settings, two type-0 nodes need 30, type 0 next to type 1 needs 15 and two
    // type-1 nodes need 20. A type-15 node against an empty side needs 20 on either side, and an
    // empty side before a type-0 node needs 0.
    Node a = node(0, 0), b = node(0, 1), e1 = node(1, -1), e2 = node(1, -1), border = node(15, -1);
    assertEquals(30, distance(a, b), 0);
    assertEquals(15, distance(a, e1), 0);
    assertEquals(20, distance(e1, e2), 0);
    assertEquals(20, distance(border, null), 0);
    assertEquals(20, distance(null, border), 0);
    assertEquals(0, distance(null, a), 0);
    // a is in lane 0 and b in lane 1, so with the optimization on their distance drops to 0, and
    // turning it off restores 30.
    calculator.setSwimLaneDistanceOptimizationEnabled(true);
    assertEquals(0, distance(a, b), 0);
    calculator.setSwimLaneDistanceOptimizationEnabled(false);
    assertEquals(30, distance(a, b), 0);
  }

  @Test
  public void adaptiveEdgeDistanceIsBoundedAndCanBeTurnedOff() {
    // e1 and e2 are both attached to s, which brings the adaptive distance to 10 instead of the
    // plain 20.
    Node s = node(0, -1), e1 = node(1, -1), e2 = node(1, -1);
    graph.createEdge(s, e1);
    graph.createEdge(s, e2);
    assertEquals(10, distance(e1, e2), 0);
    calculator.setAdaptiveMinEdgeDistanceEnabled(false);
    assertEquals(20, distance(e1, e2), 0);
    calculator.setAdaptiveMinEdgeDistanceEnabled(true);
    // The expected value rises to 20 with a node-to-edge distance of 50, then to 25 once the
    // edge-to-edge distance is 40.
    calculator.setNode2EdgeDistance(50);
    assertEquals(20, distance(e1, e2), 0);
    calculator.setEdge2EdgeDistance(40);
    assertEquals(25, distance(e1, e2), 0);
  }

  @Test
  public void nodeSizePortAndExtraTermsRaiseTheDistance() {
    Node a = node(0, -1), b = node(0, -1);
    // Widening a to 40 raises the distance to 25, and width 24 gives the plain 20 again.
    calculator.setNode2NodeDistance(20);
    graph.setSize(a, 40, 30);
    assertEquals(25, distance(a, b), 0);
    graph.setSize(a, 24, 30);
    assertEquals(20, distance(a, b), 0);
    Node c = node(0, -1);
    Edge e = graph.createEdge(a, c);
    // A source port 62 right of a's centre raises the distance to 50.
    graph.setSourcePointRel(e, new YPoint(62, 0));
    assertEquals(50, distance(a, b), 0);
    NodeMap extra = graph.createNodeMap();
    // A per-node value of 80 for b, registered as a data provider, raises the distance to 80.
    extra.setDouble(b, 80);
    graph.addDataProvider(h.NODE_DISTANCE_DPKEY, extra);
    assertEquals(80, distance(a, b), 0);
  }
}
