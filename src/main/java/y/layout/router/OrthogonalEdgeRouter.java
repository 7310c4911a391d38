/*
 * Routes edges one at a time as cheapest axis-parallel paths, after the core layouter has run.
 * doLayout keeps two pieces of state across edges. One is the list of segments of all unrouted and
 * already routed edges, against which crossings are charged. The other is the per-node usage
 * counts of port candidate sets. Because of this, earlier edges shape later ones and edge order
 * matters. For each edge a Route builds a grid from lines around the grown node boxes, the two end
 * centers and the port starts. It then runs a shortest-path search over grid point and direction,
 * writes the path and books the ports it used.
 */
package y.layout.router;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeSet;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.LineSegment;
import y.geom.YLineSegmentCursor;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;
import y.layout.PortCandidate;
import y.layout.PortCandidateSet;

/**
 * A layout stage that, after its core layouter, routes edges as axis-parallel paths from a port
 * at the source to a port at the target that do not pass through any other node. The route is a
 * shortest path with a cost for each bend over the lines through the ports and beside the node
 * borders. Port candidates are honoured: a {@link PortCandidateSet} of a node under
 * {@link PortCandidateSet#NODE_DP_KEY} (each candidate takes as many edge ends as its capacity),
 * and a collection of {@link PortCandidate}s for an edge's target under
 * {@link PortCandidate#TARGET_PCLIST_DPKEY}. A candidate with an offset fixes the port; one
 * without fixes only the side. Edges that are not routed keep their paths.
 */
public class OrthogonalEdgeRouter extends AbstractLayoutStage {
  /**
   * Added for each change of direction: a route of 100 units with one bend costs 140.
   */
  private static final double BEND_COST = 40;
  /**
   * Added once per crossing with a segment of another edge, only while crossing minimization is
   * enabled.
   */
  private static final double CROSSING_COST = 60;
  /** Steps of the four directions: north, south, east, west. */
  private static final int[] DX = {0, 0, 1, -1};
  /**
   * A direction index XOR 1 gives its opposite (0 with 1, 2 with 3); search uses this to forbid
   * reversals and to turn a target side into an arrival direction.
   */
  private static final int[] DY = {-1, 1, 0, 0};

  private Object selectedEdgesDpKey = "y.layout.router.OrthogonalEdgeRouter.SELECTED_EDGES";
  private byte sphereOfAction;
  private boolean localCrossingMinimizationEnabled = true;
  private double minimumDistance = 4;
  private double minimumDistanceToNode = 10;
  private double centerToSpaceRatio;
  private boolean innerPortsEnabled;

  /** Creates a router that routes all edges. */
  public OrthogonalEdgeRouter() {
  }

  /** Sets the key of the edge provider that marks the edges routed with sphere of action 2. */
  public void setSelectedEdgesDpKey(Object key) {
    selectedEdgesDpKey = key;
  }

  /** Sets which edges are routed: 2 routes only the selected edges, any other value all edges. */
  public void setSphereOfAction(byte sphereOfAction) {
    this.sphereOfAction = sphereOfAction;
  }

  /** When enabled, each crossing with an edge routed before adds a cost to a route. */
  public void setLocalCrossingMinimizationEnabled(boolean enabled) {
    localCrossingMinimizationEnabled = enabled;
  }

  /** Routes run on lines that lie this far outside the grown node borders. */
  public void setMinimumDistance(double distance) {
    minimumDistance = distance;
  }

  /** Nodes other than the edge's ends are grown by this distance into obstacles. */
  public void setMinimumDistanceToNode(double distance) {
    minimumDistanceToNode = distance;
  }

  /** Above 0, lines midway between neighbouring lines are added and cost (1 - ratio / 2) per unit. */
  public void setCenterToSpaceRatio(double ratio) {
    centerToSpaceRatio = ratio;
  }

  /** When enabled, an edge end without port candidates gets its port at the node center. */
  public void setInnerPortsEnabled(boolean enabled) {
    innerPortsEnabled = enabled;
  }

  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  /**
   * Runs the core layouter, if any, and then routes the edges in scope one after another.
   */
  public void doLayout(LayoutGraph graph) {
    doLayoutCore(graph);
    DataProvider selected = graph.getDataProvider(selectedEdgesDpKey);
    EdgeList edges = new EdgeList();
    List segments = new ArrayList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // With sphere 2 and no provider, nothing is routed and every path serves only as crossing
      // segments.
      if (sphereOfAction != 2 || (selected != null && selected.getBool(e))) {
        edges.add(e);
      } else {
        // Paths of edges left alone are known up front, so they count for crossings from the first
        // route on.
        addSegments(graph, e, segments);
      }
    }
    Map usage = new HashMap();
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      // Self-loops are neither routed nor added as segments.
      if (ec.edge().source() != ec.edge().target()) {
        new Route(graph, ec.edge(), segments, usage).run();
        // Each path is added only after it is routed, so only later routes pay for crossing it.
        addSegments(graph, ec.edge(), segments);
      }
    }
  }

  private static void addSegments(LayoutGraph graph, Edge e, List segments) {
    for (YLineSegmentCursor c = graph.getPath(e).lineSegments(); c.ok(); c.next()) {
      segments.add(c.lineSegment());
    }
  }

  /** A possible port: the port point, where the route leaves the node, and the direction. */
  private static class Port {
    /**
     * port is the point on or in the node where the path begins or ends. start is the grid point
     * where the search begins or ends, which is on the border for a port inside the node. usage
     * and index name the counter that book() raises; usage is null when no capacity applies.
     */
    final YPoint port;
    final YPoint start;
    final int dir;
    final int[] usage;
    final int index;

    Port(YPoint port, YPoint start, int dir, int[] usage, int index) {
      this.port = port;
      this.start = start;
      this.dir = dir;
      this.usage = usage;
      this.index = index;
    }
  }

  /** The routing of one edge. */
  private class Route {
    private final LayoutGraph graph;
    private final Edge edge;
    private final List segments;
    private final Map usage;
    private final List obstacles = new ArrayList();
    /**
     * Sorted, duplicate-free grid coordinates; middleX and middleY record which of them addMiddles
     * created.
     */
    private final TreeSet xSet = new TreeSet();
    private final TreeSet ySet = new TreeSet();
    private final TreeSet middleX = new TreeSet();
    private final TreeSet middleY = new TreeSet();
    private double[] xs;
    private double[] ys;

    Route(LayoutGraph graph, Edge edge, List segments, Map usage) {
      this.graph = graph;
      this.edge = edge;
      this.segments = segments;
      this.usage = usage;
    }

    void run() {
      Node s = edge.source();
      Node t = edge.target();
      double grow = minimumDistanceToNode;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
        // Every node is an obstacle, but only the edge's own ends keep their exact box, so the
        // route can start on their borders.
        double[] box = box(n, n == s || n == t ? 0 : grow);
        obstacles.add(box);
        // Lines lie grow + minimumDistance beyond every real border either way. With 10 and 4, a
        // node spanning x 100..150 gives lines at 86 and 164, whether it is an end (0 + 14) or
        // another node (grown 10, then 4).
        double out = (n == s || n == t ? grow : 0) + minimumDistance;
        xSet.add(new Double(box[0] - out));
        xSet.add(new Double(box[2] + out));
        ySet.add(new Double(box[1] - out));
        ySet.add(new Double(box[3] + out));
      }
      xSet.add(new Double(graph.getCenterX(s)));
      xSet.add(new Double(graph.getCenterX(t)));
      ySet.add(new Double(graph.getCenterY(s)));
      ySet.add(new Double(graph.getCenterY(t)));
      DataProvider targetLists = graph.getDataProvider(PortCandidate.TARGET_PCLIST_DPKEY);
      Object targetList = targetLists != null ? targetLists.get(edge) : null;
      List sourceCandidates = candidates(s, null);
      List targetCandidates = candidates(t, (Collection) targetList);
      List sourcePorts = new ArrayList();
      List targetPorts = new ArrayList();
      // fixed ports first, so that their lines are there for the ports along the sides
      for (int pass = 0; pass < 2; pass++) {
        ports(s, sourceCandidates, sourcePorts, pass == 0);
        ports(t, targetCandidates, targetPorts, pass == 0);
        // A side port starts on the node border, so this also adds the border coordinate, letting
        // the search reach that start.
        addCoordinates(sourcePorts);
        addCoordinates(targetPorts);
      }
      // The arrays are built only after every port start is in the sets, since state() finds
      // coordinates by exact binary search; middles come after the ports so they add no side
      // ports.
      xs = toArray(xSet);
      ys = toArray(ySet);
      if (centerToSpaceRatio > 0) {
        addMiddles(xs, xSet, middleX);
        addMiddles(ys, ySet, middleY);
        xs = toArray(xSet);
        ys = toArray(ySet);
      }
      search(sourcePorts, targetPorts);
    }

    private void search(List sourcePorts, List targetPorts) {
      // One state per grid point and direction of arrival, with index (i * ys.length + j) * 4 +
      // dir. With 3 y lines, point i=2, j=1 moving west (3) is state 31.
      int states = xs.length * ys.length * 4;
      final double[] cost = new double[states];
      int[] previous = new int[states];
      boolean[] start = new boolean[states];
      Arrays.fill(cost, Double.POSITIVE_INFINITY);
      Arrays.fill(previous, -1);
      // Entries are {cost, state}; a state can be queued several times, and the cost check below
      // skips stale entries.
      PriorityQueue queue = new PriorityQueue(64, new Comparator() {
        public int compare(Object o1, Object o2) {
          return Double.compare(((double[]) o1)[0], ((double[]) o2)[0]);
        }
      });
      for (Iterator it = sourcePorts.iterator(); it.hasNext();) {
        Port p = (Port) it.next();
        // All source ports start at cost 0, so the search itself chooses among them.
        int state = state(p.start, p.dir);
        start[state] = true;
        cost[state] = 0;
        queue.add(new double[]{0, state});
      }
      Map goals = new HashMap();
      for (Iterator it = targetPorts.iterator(); it.hasNext();) {
        Port p = (Port) it.next();
        // A target side is reached moving against its direction: a north port (0) is entered
        // moving south (1). Of two target ports with the same start and direction, the later one
        // is kept.
        goals.put(new Integer(state(p.start, p.dir ^ 1)), p);
      }
      // If the queue runs empty without reaching a goal, for example when an end has no ports
      // left, the edge keeps its old path and nothing is booked.
      while (!queue.isEmpty()) {
        double[] entry = (double[]) queue.poll();
        int state = (int) entry[1];
        if (entry[0] > cost[state]) {
          continue;
        }
        Port goal = (Port) goals.get(new Integer(state));
        if (goal != null) {
          finish(state, previous, sourcePorts, goal);
          return;
        }
        int point = state / 4;
        int dir = state % 4;
        int i = point / ys.length;
        int j = point % ys.length;
        for (int d = 0; d < 4; d++) {
          // Reversals are never allowed, and a start state may only go straight ahead, so a route
          // leaves the node at right angles to its side.
          if (d == (dir ^ 1) || (start[state] && d != dir)) {
            continue;
          }
          int ni = i + DX[d];
          int nj = j + DY[d];
          if (ni < 0 || nj < 0 || ni >= xs.length || nj >= ys.length) {
            continue;
          }
          double c = moveCost(xs[i], ys[j], xs[ni], ys[nj]);
          if (c == Double.POSITIVE_INFINITY) {
            continue;
          }
          int next = (ni * ys.length + nj) * 4 + d;
          // The next state records the direction of this move, so a turn from east (2) to north
          // (0) costs the move plus 40.
          double total = cost[state] + c + (d != dir ? BEND_COST : 0);
          if (total < cost[next]) {
            cost[next] = total;
            previous[next] = state;
            queue.add(new double[]{total, next});
          }
        }
      }
    }

    /** Writes the found path into the graph and books the ports used. */
    private void finish(int goalState, int[] previous, List sourcePorts, Port goal) {
      ArrayList points = new ArrayList();
      int state = goalState;
      int first = state;
      // Following previous back to -1 prepends the grid points, and first ends as the start state.
      for (; state >= 0; state = previous[state]) {
        int point = state / 4;
        points.add(0, new YPoint(xs[point / ys.length], ys[point % ys.length]));
        first = state;
      }
      Port source = null;
      for (Iterator it = sourcePorts.iterator(); it.hasNext();) {
        Port p = (Port) it.next();
        // first is a start state, so a matching source port exists; if several ports share that
        // state, the last one wins.
        if (state(p.start, p.dir) == first) {
          source = p;
        }
      }
      // For side ports, port equals start, so a point is doubled; the pass below drops it,
      // together with every inner point of a straight run.
      points.add(0, source.port);
      points.add(goal.port);
      for (int k = 1; k < points.size() - 1; k++) {
        YPoint a = (YPoint) points.get(k - 1);
        YPoint b = (YPoint) points.get(k);
        YPoint c = (YPoint) points.get(k + 1);
        if ((a.x == b.x && b.x == c.x) || (a.y == b.y && b.y == c.y)) {
          // Stepping back rechecks the same position against its new neighbour.
          points.remove(k--);
        }
      }
      graph.setPath(edge, new YPointPath((YPoint[]) points.toArray(new YPoint[points.size()])));
      book(source);
      book(goal);
    }

    private void book(Port port) {
      // Only candidates from a PortCandidateSet carry usage, so only they count toward a capacity.
      if (port.usage != null) {
        port.usage[port.index]++;
      }
    }

    /** The cost of a move between neighbouring grid points; infinite when it enters a node. */
    private double moveCost(double x1, double y1, double x2, double y2) {
      double minX = Math.min(x1, x2), maxX = Math.max(x1, x2);
      double minY = Math.min(y1, y2), maxY = Math.max(y1, y2);
      for (Iterator it = obstacles.iterator(); it.hasNext();) {
        double[] b = (double[]) it.next();
        // The test is strict, so moves along or touching a box border pass. Source and target
        // boxes stay ungrown, so routes may run along their borders but never through them.
        if (minX < b[2] && maxX > b[0] && minY < b[3] && maxY > b[1]) {
          return Double.POSITIVE_INFINITY;
        }
      }
      boolean horizontal = y1 == y2;
      double length = horizontal ? maxX - minX : maxY - minY;
      // Moves on middle lines are cheaper: a ratio of 1 halves the cost, and 0.5 gives 0.75 per
      // unit, so a move of 20 costs 15.
      boolean middle = horizontal ? middleY.contains(new Double(y1)) : middleX.contains(new Double(x1));
      double c = middle ? length * (1 - centerToSpaceRatio / 2) : length;
      if (localCrossingMinimizationEnabled) {
        LineSegment move = new LineSegment(new YPoint(x1, y1), new YPoint(x2, y2));
        for (Iterator it = segments.iterator(); it.hasNext();) {
          LineSegment other = (LineSegment) it.next();
          YPoint p = LineSegment.getIntersection(move, other);
          // Meeting another segment at its end, or this move at its start, does not count. Because
          // the move's own end point does count, a crossing at a grid point is paid once, by the
          // move that reaches it.
          if (p != null && !p.equals(other.getFirstEndPoint()) && !p.equals(other.getSecondEndPoint())
              && !p.equals(move.getFirstEndPoint())) {
            c += CROSSING_COST;
          }
        }
      }
      return c;
    }

    /**
     * The candidates of one end: the edge's list if given, else the node's set, else one free
     * candidate for each side. Each entry is {candidate, usage counts or null, index}; the index
     * of a free candidate is -1.
     */
    private List candidates(Node node, Collection edgeList) {
      List result = new ArrayList();
      DataProvider sets = graph.getDataProvider(PortCandidateSet.NODE_DP_KEY);
      Object set = sets != null ? sets.get(node) : null;
      // The edge's own list wins over the node's set. Its entries carry no usage, so capacity
      // never limits them, and their index of 0 keeps them from becoming inner ports.
      if (edgeList != null) {
        for (Iterator it = edgeList.iterator(); it.hasNext();) {
          result.add(new Object[]{it.next(), null, new Integer(0)});
        }
      } else if (set instanceof PortCandidateSet) {
        PortCandidateSet pcs = (PortCandidateSet) set;
        // One array per node, shared through the usage map by every Route of the same doLayout.
        int[] used = (int[]) usage.get(node);
        if (used == null) {
          used = new int[pcs.getCandidates().size()];
          usage.put(node, used);
        }
        for (int i = 0; i < used.length; i++) {
          // Full candidates are left out; when all of a node's candidates are full, it gives no
          // ports and the edge keeps its path.
          if (used[i] < pcs.getCapacity(i)) {
            result.add(new Object[]{pcs.getCandidates().get(i), used, new Integer(i)});
          }
        }
      } else {
        for (int side = 1; side <= 8; side *= 2) {
          result.add(new Object[]{PortCandidate.createCandidate(side), null, new Integer(-1)});
        }
      }
      return result;
    }

    /**
     * Adds the ports of the fixed candidates, or of the side candidates: a fixed one gives one
     * port, a side one a port on each line that meets the side.
     */
    private void ports(Node node, List candidates, List result, boolean fixedOnes) {
      NodeLayout nl = graph.getLayout(node);
      double[] b = box(node, 0);
      double cx = nl.getX() + nl.getWidth() / 2, cy = nl.getY() + nl.getHeight() / 2;
      for (Iterator it = candidates.iterator(); it.hasNext();) {
        Object[] entry = (Object[]) it.next();
        PortCandidate pc = (PortCandidate) entry[0];
        // Side bits 1, 2 and 4 become directions 0, 1 and 2; any other value becomes west (3).
        int dir = pc.getDirection() == 1 ? 0 : pc.getDirection() == 2 ? 1 : pc.getDirection() == 4 ? 2 : 3;
        int[] used = (int[]) entry[1];
        int index = ((Integer) entry[2]).intValue();
        // With inner ports enabled, a free candidate (index -1) is fixed at the node center
        // shifted by its offset.
        boolean fixed = pc.isFixed() || innerPortsEnabled && index < 0;
        if (fixed != fixedOnes) {
          continue;
        }
        if (fixed) {
          YPoint port = new YPoint(cx + pc.getXOffset(), cy + pc.getYOffset());
          // A port inside the node starts the search at the point where it leaves the box in its
          // direction.
          result.add(new Port(port, leave(port, dir, b), dir, used, index));
          continue;
        }
        boolean vertical = dir < 2;
        // North is the top border, south the bottom, east the right and west the left.
        double sidePos = dir == 0 ? b[1] : dir == 1 ? b[3] : dir == 2 ? b[2] : b[0];
        double low = vertical ? b[0] : b[1], high = vertical ? b[2] : b[3];
        TreeSet along = vertical ? xSet : ySet;
        for (Iterator ai = along.subSet(new Double(low), true, new Double(high), true).iterator(); ai.hasNext();) {
          double v = ((Double) ai.next()).doubleValue();
          YPoint port = vertical ? new YPoint(v, sidePos) : new YPoint(sidePos, v);
          result.add(new Port(port, port, dir, used, index));
        }
      }
    }

    /** The point where a route from a port inside the node leaves it in the given direction. */
    private YPoint leave(YPoint p, int dir, double[] b) {
      // Strictly inside only; a point on the border or outside is its own start.
      if (p.x > b[0] && p.x < b[2] && p.y > b[1] && p.y < b[3]) {
        return dir == 0 ? new YPoint(p.x, b[1]) : dir == 1 ? new YPoint(p.x, b[3])
            : dir == 2 ? new YPoint(b[2], p.y) : new YPoint(b[0], p.y);
      }
      return p;
    }

    private void addCoordinates(List ports) {
      for (Iterator it = ports.iterator(); it.hasNext();) {
        YPoint p = ((Port) it.next()).start;
        xSet.add(new Double(p.x));
        ySet.add(new Double(p.y));
      }
    }

    private int state(YPoint p, int dir) {
      // Both coordinates must already be in the arrays, which addCoordinates ensures before the
      // arrays are built.
      int i = Arrays.binarySearch(xs, p.x);
      int j = Arrays.binarySearch(ys, p.y);
      return (i * ys.length + j) * 4 + dir;
    }

    private double[] box(Node n, double grow) {
      NodeLayout nl = graph.getLayout(n);
      // Ordered {minX, minY, maxX, maxY}, grown by the same amount on every side.
      return new double[]{nl.getX() - grow, nl.getY() - grow,
                          nl.getX() + nl.getWidth() + grow, nl.getY() + nl.getHeight() + grow};
    }
  }

  private static double[] toArray(TreeSet set) {
    double[] result = new double[set.size()];
    int i = 0;
    for (Iterator it = set.iterator(); it.hasNext();) {
      result[i++] = ((Double) it.next()).doubleValue();
    }
    return result;
  }

  private static void addMiddles(double[] values, TreeSet set, TreeSet middles) {
    for (int i = 0; i + 1 < values.length; i++) {
      Double middle = new Double((values[i] + values[i + 1]) / 2);
      // A middle that is already a line is not marked, so only new lines get the lower cost:
      // values 0, 10 and 30 add 5 and 20.
      if (set.add(middle)) {
        middles.add(middle);
      }
    }
  }
}
