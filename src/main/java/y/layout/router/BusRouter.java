/*
 * Routes a marked set of edges over one shared orthogonal backbone. doLayout collects every end
 * node of the marked non-loop edges once as a BusConnector. It places a horizontal and a vertical
 * candidate BusNode segment through the mean of the connector centers, each moved to where it
 * crosses no node, and passes both with a RoutingContext to a BackboneRouter built on the core
 * layouter. The end nodes it returns must still be in the graph when PointGraph reads their
 * out-edge paths. Each bus edge then gets the shortest path between its two connection ports, and
 * only after that are all helper nodes removed.
 */
package y.layout.router;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.LineSegment;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.Layouter;
import y.layout.PortCandidate;

/**
 * Routes the edges marked under {@link #EDGE_SUBSET_DPKEY} as one bus: the edges share an
 * orthogonal backbone. The core layouter is the orthogonal router chain that routes the pieces (a
 * new {@link OrthogonalEdgeRouter} by default); other edges keep their paths.
 */
public class BusRouter extends AbstractLayoutStage {
  /** Key of the boolean edge provider that marks the edges of the bus. */
  public static final Object EDGE_SUBSET_DPKEY = "y.layout.router.BusRouter.EDGE_SUBSET_DPKEY";

  private static final double BEND_COST = 20;

  /** The distance from the outermost node borders at which a backbone may pass beside the nodes. */
  private static final double BORDER_DISTANCE = 10;

  /** Creates a bus router with a new orthogonal edge router as core layouter. */
  public BusRouter() {
    super(new OrthogonalEdgeRouter());
  }

  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  /**
   * Routes the marked edges as one bus. Every end node of these edges is a connector; a
   * horizontal and a vertical segment through the middle of the connectors are the candidate
   * backbone; the backbone router keeps the cheapest connections and joins the kept segments;
   * then each bus edge gets the path along this structure, and every helper node and edge is
   * removed again.
   * @throws IllegalArgumentException if the core layouter chain holds no orthogonal edge router
   */
  public void doLayout(LayoutGraph graph) {
    Layouter core = getCoreLayouter();
    // A core layouter that is not a LayoutStage reaches the backbone router as null.
    BackboneRouter router = new BackboneRouter(core instanceof LayoutStage ? (LayoutStage) core : null);
    router.setBendCost(BEND_COST);
    router.setMinCandidates(2);
    DataProvider marked = graph.getDataProvider(EDGE_SUBSET_DPKEY);
    EdgeList busEdges = new EdgeList();
    Map connectorByNode = new HashMap();
    List connectors = new ArrayList();
    // Bounds of the connector centers; the start values let the first center set all four, and the
    // bounds give the extent of both candidate segments.
    double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    double sumX = 0, sumY = 0;
    // Without the provider the loop does not run, busEdges stays empty and the method returns
    // below with the graph unchanged.
    for (EdgeCursor ec = graph.edges(); marked != null && ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // Self-loops have no second connector to join, so they stay out of the bus and keep their
      // paths.
      if (!marked.getBool(e) || e.source() == e.target()) {
        continue;
      }
      busEdges.add(e);
      Node[] ends = {e.source(), e.target()};
      for (int i = 0; i < 2; i++) {
        // Each node becomes one connector however many bus edges it ends, so the mean below
        // weights each node once: edges A-B and A-C give three connectors, not four.
        if (!connectorByNode.containsKey(ends[i])) {
          BusConnector connector = new BusConnector(ends[i]);
          connectorByNode.put(ends[i], connector);
          connectors.add(connector);
          YPoint c = graph.getCenter(ends[i]);
          minX = Math.min(minX, c.x);
          maxX = Math.max(maxX, c.x);
          minY = Math.min(minY, c.y);
          maxY = Math.max(maxY, c.y);
          sumX += c.x;
          sumY += c.y;
        }
      }
    }
    if (busEdges.isEmpty()) {
      return;
    }
    // cx is the x of the vertical segment, so that segment must cross no node between minY and
    // maxY; cy is the same for the horizontal one. With centers (0,0), (100,0) and (50,90) the
    // preferred values are x 50 and y 30.
    double cx = freePosition(graph, sumX / connectors.size(), minY, maxY, false);
    double cy = freePosition(graph, sumY / connectors.size(), minX, maxX, true);
    List busNodes = new ArrayList();
    // Both segments run from the smaller to the larger coordinate, as BusNode needs.
    busNodes.add(new BusNode(graph, new Line2D.Double(minX, cy, maxX, cy), true));
    busNodes.add(new BusNode(graph, new Line2D.Double(cx, minY, cx, maxY), true));
    NodeList helpers = new NodeList();
    for (int i = 0; i < busNodes.size(); i++) {
      helpers.add(((BusNode) busNodes.get(i)).getNode());
    }
    NodeMap nodeCandidates = graph.createNodeMap();
    // The returned end nodes must stay in the graph until their out-edge paths are read on the
    // next line.
    NodeList ends = router.route(new RoutingContext(graph, nodeCandidates, connectors), busNodes);
    helpers.addAll(ends);
    PointGraph structure = new PointGraph(graph, ends);
    for (EdgeCursor ec = busEdges.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // Both ports are normalized, matching how PointGraph keys its points; a missing port or a
      // gap in the structure gives null, and the edge then keeps its old path.
      YPoint[] path = structure.path(connectionPort(graph, e.source(), ends), connectionPort(graph, e.target(), ends));
      if (path != null) {
        graph.setPath(e, new YPointPath(path));
      }
    }
    for (NodeCursor nc = helpers.nodes(); nc.ok(); nc.next()) {
      // Only nodes still in the graph are removed, so a helper that is already gone is not removed
      // twice.
      if (nc.node().getGraph() == graph) {
        graph.removeNode(nc.node());
      }
    }
    graph.disposeNodeMap(nodeCandidates);
  }

  /**
   * Returns the position nearest to the preferred one, among it, the middles between neighbouring
   * node borders and the positions {@link #BORDER_DISTANCE} beyond the outermost borders, at which
   * a segment from one coordinate to another crosses no node.
   */
  private static double freePosition(LayoutGraph graph, double preferred, double from, double to,
                                     boolean horizontal) {
    // The sorted, duplicate-free borders of all nodes on the axis across the segment: y borders
    // for a horizontal segment, x for a vertical one. The connectors are nodes of the graph, so
    // first and last exist.
    java.util.TreeSet borders = new java.util.TreeSet();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Rectangle2D r = graph.getRectangle(nc.node());
      borders.add(new Double(horizontal ? r.getMinY() : r.getMinX()));
      borders.add(new Double(horizontal ? r.getMaxY() : r.getMaxX()));
    }
    List positions = new ArrayList();
    // The preferred position is tried first, and a later one is taken only if strictly nearer, so
    // a free preferred position is always kept and ties go to the earlier entry.
    positions.add(new Double(preferred));
    // These two lie beyond every node on this axis, so they cross nothing and some free position
    // is always found.
    positions.add(new Double(((Double) borders.first()).doubleValue() - BORDER_DISTANCE));
    positions.add(new Double(((Double) borders.last()).doubleValue() + BORDER_DISTANCE));
    Double last = null;
    for (java.util.Iterator it = borders.iterator(); it.hasNext(); ) {
      Double border = (Double) it.next();
      if (last != null) {
        // Middles of neighbouring borders: borders 0, 20, 60 and 80 give 10, 40 and 70.
        positions.add(new Double((last.doubleValue() + border.doubleValue()) / 2));
      }
      last = border;
    }
    double best = preferred;
    double bestDistance = Double.MAX_VALUE;
    for (int i = 0; i < positions.size(); i++) {
      double p = ((Double) positions.get(i)).doubleValue();
      Line2D line = horizontal ? new Line2D.Double(from, p, to, p) : new Line2D.Double(p, from, p, to);
      // Positions no nearer than the best so far skip the node test. Example: horizontal, nodes
      // spanning y 0..20 and 60..80 inside from..to, preferred 15. Positions 15 and 10 cross a
      // node, -10 is free at distance 25, 40 only ties it and is skipped, so -10 is returned.
      boolean free = Math.abs(p - preferred) < bestDistance;
      for (NodeCursor nc = graph.nodes(); free && nc.ok(); nc.next()) {
        free = !graph.getRectangle(nc.node()).intersectsLine(line);
      }
      if (free) {
        best = p;
        bestDistance = Math.abs(p - preferred);
      }
    }
    return best;
  }

  /** The port at the connector of the backbone edge that was kept for it. */
  private static YPoint connectionPort(LayoutGraph graph, Node connector, NodeList ends) {
    // The connection is taken from the first in-edge whose source is an end node; its target point
    // is where the bus edge meets the structure.
    for (EdgeCursor ec = connector.inEdges(); ec.ok(); ec.next()) {
      if (ends.contains(ec.edge().source())) {
        return normalizePoint(graph.getTargetPointAbs(ec.edge()));
      }
    }
    return null;
  }

  /**
   * Rounds a point to a thousandth, so that points computed in different ways compare equal.
   */
  static YPoint normalizePoint(YPoint p) {
    // Example: (12.34567, -0.0004) becomes (12.346, 0.0); adding 0.0 turns the negative zero from
    // rounding into a positive one.
    return new YPoint(Math.rint(p.x * 1000) / 1000 + 0.0, Math.rint(p.y * 1000) / 1000 + 0.0);
  }

  /**
   * Returns the point where the two segments meet, or null; end points count only if inclusive.
   */
  static Point2D getIntersection(Line2D s1, Line2D s2, boolean inclusive) {
    YPoint p = LineSegment.getIntersection(
        new LineSegment(new YPoint(s1.getX1(), s1.getY1()), new YPoint(s1.getX2(), s1.getY2())),
        new LineSegment(new YPoint(s2.getX1(), s2.getY1()), new YPoint(s2.getX2(), s2.getY2())));
    // When not inclusive, a meeting point equal to any of the four end points is rejected, so
    // segments that only touch at an end give null.
    if (p == null || !inclusive && (s1.getP1().distance(p.x, p.y) == 0 || s1.getP2().distance(p.x, p.y) == 0
        || s2.getP1().distance(p.x, p.y) == 0 || s2.getP2().distance(p.x, p.y) == 0)) {
      return null;
    }
    return new Point2D.Double(p.x, p.y);
  }

  /** Marks the edges of the list as true in the map. */
  static void markEdges(EdgeMap map, EdgeList edges) {
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      map.setBool(ec.edge(), true);
    }
  }

  /** Returns the coordinate along a horizontal bus (x) or a vertical one (y). */
  static double getCoordinate(YPoint p, boolean horizontal) {
    return horizontal ? p.x : p.y;
  }

  /**
   * The graph being routed, the port candidate sets of its nodes, and the bus connectors.
   */
  static class RoutingContext {
    private final LayoutGraph graph;
    private final NodeMap nodePortCandidates;
    private final Collection connectors;

    RoutingContext(LayoutGraph graph, NodeMap nodePortCandidates, Collection connectors) {
      this.graph = graph;
      this.nodePortCandidates = nodePortCandidates;
      this.connectors = connectors;
    }

    LayoutGraph getGraph() {
      return graph;
    }

    NodeMap getNodePortCandidates() {
      return nodePortCandidates;
    }

    Collection getConnectors() {
      return connectors;
    }
  }

  /**
   * An end node of the bus: a port candidate on each side, its candidate backbone edges (the
   * best first) and the point where it joins the backbone.
   */
  static class BusConnector {
    private final Node node;
    /**
     * Sides 1, 2, 4 and 8, which OrthogonalEdgeRouter treats as north, south, east and west.
     */
    private final List portCandidates = Arrays.asList(new Object[]{
        PortCandidate.createCandidate(1), PortCandidate.createCandidate(2),
        PortCandidate.createCandidate(4), PortCandidate.createCandidate(8)});
    private final EdgeList candidateEdges = new EdgeList();
    private YPoint connectionPoint;

    BusConnector(Node node) {
      this.node = node;
    }

    Node getNode() {
      return node;
    }

    Collection getPortCandidates() {
      return portCandidates;
    }

    EdgeList getCandidateEdges() {
      return candidateEdges;
    }

    /** Returns the first, cheapest candidate edge, or null. */
    Edge getBestEdge() {
      return candidateEdges.isEmpty() ? null : (Edge) candidateEdges.firstCell().getInfo();
    }

    /** A connector with fewer than two candidate edges cannot give up its best one. */
    boolean isFixed() {
      return candidateEdges.size() < 2;
    }

    void setConnectionPoint(YPoint connectionPoint) {
      this.connectionPoint = connectionPoint;
    }
  }

  /**
   * The routed structure as a graph of points: the paths of the edges leaving the end nodes,
   * split where another point lies on a segment.
   */
  private static class PointGraph {
    /**
     * points, indexOf and neighbours grow together in index(), so one index selects both a point
     * and its adjacency list.
     */
    private final List points = new ArrayList();
    private final Map indexOf = new HashMap();
    private final List neighbours = new ArrayList();

    PointGraph(LayoutGraph graph, NodeList ends) {
      List segments = new ArrayList();
      for (NodeCursor nc = ends.nodes(); nc.ok(); nc.next()) {
        for (EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next()) {
          YPoint[] path = graph.getPath(ec.edge()).toArray();
          for (int i = 0; i + 1 < path.length; i++) {
            segments.add(new int[]{index(path[i]), index(path[i + 1])});
          }
        }
      }
      // All points exist before this loop, so each segment is split at every known point lying on
      // it. For example, (0,0)-(100,0) with (40,0) from another path links (0,0)-(40,0) and
      // (40,0)-(100,0), which lets a path turn at the joint.
      for (int k = 0; k < segments.size(); k++) {
        int[] s = (int[]) segments.get(k);
        YPoint a = (YPoint) points.get(s[0]);
        LineSegment line = new LineSegment(a, (YPoint) points.get(s[1]));
        List on = new ArrayList();
        for (int v = 0; v < points.size(); v++) {
          if (v == s[0] || v == s[1] || line.contains((YPoint) points.get(v))) {
            on.add(new Integer(v));
          }
        }
        final YPoint from = a;
        // Sorting by distance from the first end puts the points in order along the segment.
        java.util.Collections.sort(on, new java.util.Comparator() {
          public int compare(Object o1, Object o2) {
            return Double.compare(YPoint.distance(from, (YPoint) points.get(((Integer) o1).intValue())),
                                  YPoint.distance(from, (YPoint) points.get(((Integer) o2).intValue())));
          }
        });
        for (int i = 0; i + 1 < on.size(); i++) {
          int u = ((Integer) on.get(i)).intValue(), w = ((Integer) on.get(i + 1)).intValue();
          ((List) neighbours.get(u)).add(new Integer(w));
          ((List) neighbours.get(w)).add(new Integer(u));
        }
      }
    }

    private int index(YPoint p) {
      p = normalizePoint(p);
      Integer i = (Integer) indexOf.get(p);
      if (i == null) {
        i = new Integer(points.size());
        indexOf.put(p, i);
        points.add(p);
        neighbours.add(new ArrayList());
      }
      return i.intValue();
    }

    /** Returns the shortest path between the two points without collinear inner points, or null. */
    YPoint[] path(YPoint from, YPoint to) {
      // Look-up is by exact key, so callers must pass normalized points; a null or unknown point
      // gives null.
      Integer start = from == null ? null : (Integer) indexOf.get(from);
      Integer goal = to == null ? null : (Integer) indexOf.get(to);
      if (start == null || goal == null) {
        return null;
      }
      double[] dist = new double[points.size()];
      int[] previous = new int[points.size()];
      boolean[] done = new boolean[points.size()];
      Arrays.fill(dist, Double.POSITIVE_INFINITY);
      Arrays.fill(previous, -1);
      dist[start.intValue()] = 0;
      // Dijkstra with a linear scan for the nearest unsettled point. It stops as soon as the goal
      // is nearest and returns null when the goal cannot be reached. A start equal to the goal
      // gives a one-point path.
      while (true) {
        int u = -1;
        for (int v = 0; v < dist.length; v++) {
          if (!done[v] && dist[v] < Double.POSITIVE_INFINITY && (u < 0 || dist[v] < dist[u])) {
            u = v;
          }
        }
        if (u < 0) {
          return null;
        }
        if (u == goal.intValue()) {
          break;
        }
        done[u] = true;
        List ns = (List) neighbours.get(u);
        for (int k = 0; k < ns.size(); k++) {
          int w = ((Integer) ns.get(k)).intValue();
          double d = dist[u] + YPoint.distance((YPoint) points.get(u), (YPoint) points.get(w));
          if (d < dist[w]) {
            dist[w] = d;
            previous[w] = u;
          }
        }
      }
      List result = new ArrayList();
      // Walking back from the goal to the start, whose previous is -1, each point is put in front,
      // and the old front is dropped if it lies on one line with its neighbours. For example,
      // (0,0), (40,0), (100,0), (100,50) becomes (0,0), (100,0), (100,50).
      for (int v = goal.intValue(); v >= 0; v = previous[v]) {
        YPoint p = (YPoint) points.get(v);
        int n = result.size();
        if (n >= 2 && isCollinear(p, (YPoint) result.get(0), (YPoint) result.get(1))) {
          result.remove(0);
        }
        result.add(0, p);
      }
      return (YPoint[]) result.toArray(new YPoint[result.size()]);
    }

    private static boolean isCollinear(YPoint a, YPoint b, YPoint c) {
      return (a.x == b.x && b.x == c.x) || (a.y == b.y && b.y == c.y);
    }
  }
}
