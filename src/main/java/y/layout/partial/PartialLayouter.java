/*
 * Places marked nodes into an existing drawing. doLayout splits the graph into fixed nodes and
 * connected components of marked nodes, then moves each component's box center to the point
 * preferredPoint gives. For each component it builds a search area, a PartialSpace with that area
 * as its free region and, when fixed nodes exist, a set of candidate segments. Maps keyed by
 * component list carry this per-component state to PartialPlacer.
 */
package y.layout.partial;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import y.base.DataProvider;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.util.DataProviderAdapter;

/**
 * Places the nodes marked under {@link #PARTIAL_NODES_DPKEY} into the drawing of the other, fixed
 * nodes. Each connected component of partial nodes starts at the middle of its fixed neighbours
 * and is moved to the nearest free place, aligned with the center of a fixed node where it can
 * be, inside the box of the drawing grown by its own size. Fixed nodes do not move.
 */
public class PartialLayouter implements Layouter {
  /** A static guard counter; holds no logic. */
  public static int z;

  /** Key of the boolean node provider that marks the nodes to place. */
  public static final Object PARTIAL_NODES_DPKEY = "y.layout.partial.PartialLayouter.PARTIAL_NODES_DPKEY";

  /** Creates a partial layouter. */
  public PartialLayouter() {
  }

  public boolean canLayout(LayoutGraph graph) {
    // Every graph is accepted; doLayout returns without change when no provider or no marked node
    // exists.
    return true;
  }

  /**
   * Places the partial nodes: one component with {@link PartialPlacer#layoutPartial}, several
   * with {@link PartialPlacer#layoutFixedComponents}, each with its candidate segments and its
   * space.
   */
  public void doLayout(LayoutGraph graph) {
    final DataProvider partial = graph.getDataProvider(PARTIAL_NODES_DPKEY);
    if (partial == null) {
      return;
    }
    NodeList fixedNodes = new NodeList();
    List components = new ArrayList();
    Map componentOf = new HashMap();
    // Unmarked nodes become fixed. A marked node not yet in a component starts a new one, which
    // grows along edges to marked neighbours only, so fixed nodes split components.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      if (!partial.getBool(node)) {
        fixedNodes.add(node);
      } else if (!componentOf.containsKey(node)) {
        NodeList component = new NodeList();
        component.add(node);
        componentOf.put(node, component);
        // The cursor walks the list while it grows, which is how nodes several edges away are
        // reached; componentOf keeps each node in a single list.
        for (NodeCursor cc = component.nodes(); cc.ok(); cc.next()) {
          for (EdgeCursor ec = cc.node().edges(); ec.ok(); ec.next()) {
            Node other = ec.edge().opposite(cc.node());
            if (partial.getBool(other) && !componentOf.containsKey(other)) {
              componentOf.put(other, component);
              component.add(other);
            }
          }
        }
        components.add(component);
      }
    }
    if (components.isEmpty()) {
      return;
    }
    // With no fixed node the box of all nodes is used instead, so the area still has a size.
    Rectangle2D drawing = LayoutTool.getBoundingBox(graph, (fixedNodes.isEmpty() ? graph.nodes() : fixedNodes.nodes()));
    NodeList[] lists = new NodeList[components.size()];
    Map spaces = new HashMap();
    Map segments = new HashMap();
    for (int i = 0; i < lists.length; i++) {
      lists[i] = (NodeList) components.get(i);
      YPoint preferred = preferredPoint(graph, lists[i], partial, drawing);
      Rectangle2D box = LayoutTool.getBoundingBox(graph, lists[i].nodes());
      // Centers the component on its preferred point before the area and segments are built, so
      // findCandidateSegments sees the component already centered there.
      LayoutTool.moveSubgraph(graph, lists[i].nodes(), preferred.x - box.getCenterX(), preferred.y - box.getCenterY());
      // The area is the drawing grown by the component's size on each side. Example: drawing
      // (0,0,200,100) and component 40x20 give (-40,-20,280,140).
      Layerfinder.RectangleWithPreferredPoint area = new Layerfinder.RectangleWithPreferredPoint(
          drawing.getX() - box.getWidth(), drawing.getY() - box.getHeight(),
          drawing.getWidth() + 2 * box.getWidth(), drawing.getHeight() + 2 * box.getHeight(), preferred);
      PartialSpace space = new PartialSpace();
      space.freeRegion = new YRectangle(area.getX(), area.getY(), area.getWidth(), area.getHeight());
      spaces.put(lists[i], space);
      // Without fixed nodes no segment set is stored, so the lookup below yields null for that
      // component.
      if (!fixedNodes.isEmpty()) {
        segments.put(lists[i], new CandidateSegmentFinder().findCandidateSegments(graph, fixedNodes, lists[i], area, preferred, false));
      }
    }
    PartialPlacer placer = new PartialPlacer();
    if (lists.length == 1) {
      // The placer gets the inverse of the partial mark as its selection of fixed nodes.
      DataProvider fixedSelection = new DataProviderAdapter() {
        public boolean getBool(Object node) {
          return !partial.getBool(node);
        }
      };
      placer.layoutPartial(graph, fixedSelection, null, lists[0], (PartialSpace) spaces.get(lists[0]),
                           (SortedSet) segments.get(lists[0]), false);
    } else {
      placer.layoutFixedComponents(graph, lists, spaces, segments);
    }
  }

  /** The middle of the fixed neighbours of a component, or the middle of the drawing. */
  private static YPoint preferredPoint(LayoutGraph graph, NodeList component, DataProvider partial,
                                       Rectangle2D drawing) {
    // Averages the centers of the fixed ends over all edges of the component, so a neighbour
    // joined by two edges counts twice. Example: fixed neighbours at (0,0) and (100,50) give
    // (50,25); with none, the result is the center of the drawing.
    double x = 0, y = 0;
    int count = 0;
    for (NodeCursor nc = component.nodes(); nc.ok(); nc.next()) {
      for (EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next()) {
        Node other = ec.edge().opposite(nc.node());
        if (!partial.getBool(other)) {
          x += graph.getCenterX(other);
          y += graph.getCenterY(other);
          count++;
        }
      }
    }
    return count > 0 ? new YPoint(x / count, y / count) : new YPoint(drawing.getCenterX(), drawing.getCenterY());
  }
}
