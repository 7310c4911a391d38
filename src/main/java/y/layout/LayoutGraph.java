/*
 * Attaches geometry to graph elements through three maps that are filled on first access, so every
 * node and edge has a layout as soon as it is asked for. Ports are kept relative to node centers
 * while bends are absolute, so moving a node drags its ports along but leaves bends in place. The
 * path accessors convert between the two by adding or subtracting the current centers. Edge labels
 * are placed from the source port whenever the graph hands them to an edge.
 */
package y.layout;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YPointPath;

/**
 * A graph with geometry: a box for each node, a path for each edge (ports relative to the
 * centers of its end nodes, and bends), and edge labels. New nodes are 30 by 30 at the origin.
 */
public class LayoutGraph extends Graph {
  private static final EdgeLabelLayout[] NO_LABELS = new EdgeLabelLayout[0];
  private final Map nodeLayouts = new HashMap();
  private final Map edgeLayouts = new HashMap();
  private final Map edgeLabels = new HashMap();

  /** Creates an empty layout graph. */
  public LayoutGraph() {
  }

  /** Returns the layout of a node. */
  public NodeLayout getLayout(Node node) {
    return getNodeLayout(node);
  }

  /** Returns the layout of a node. */
  public NodeLayout getNodeLayout(Object node) {
    // Any key gets a layout on first lookup, even one that is not a node of this graph. The new
    // entry is 30 by 30 at the origin and stays in the map.
    NodeLayout layout = (NodeLayout) nodeLayouts.get(node);
    if (layout == null) {
      layout = new NodeLayout();
      nodeLayouts.put(node, layout);
    }
    return layout;
  }

  /** Returns the layout of an edge. */
  public EdgeLayout getEdgeLayout(Edge edge) {
    // As with nodes, a missing edge layout is created and kept, with both ports at the node
    // centers and no bends.
    EdgeLayout layout = (EdgeLayout) edgeLayouts.get(edge);
    if (layout == null) {
      layout = new EdgeLayout();
      edgeLayouts.put(edge, layout);
    }
    return layout;
  }

  /** Returns the label layouts of an edge. */
  public EdgeLabelLayout[] getEdgeLabelLayout(Edge edge) {
    EdgeLabelLayout[] labels = (EdgeLabelLayout[]) edgeLabels.get(edge);
    // Edges without labels get a shared empty array, so callers can loop over the result without a
    // null check.
    return labels != null ? labels : NO_LABELS;
  }

  /** Gives an edge its labels. */
  public void setEdgeLabelLayout(Edge edge, EdgeLabelLayout[] labels) {
    // Each label learns its graph and edge and is placed at once, so its box is valid as soon as
    // this method returns. The map keeps a copy of the array, but the label objects themselves
    // stay shared with the caller.
    for (int i = 0; i < labels.length; i++) {
      labels[i].graph = this;
      labels[i].edge = edge;
      labels[i].place();
    }
    edgeLabels.put(edge, labels.clone());
  }

  /** Returns the x coordinate of the upper left corner of a node. */
  public double getX(Node node) {
    return getLayout(node).x;
  }

  /** Returns the y coordinate of the upper left corner of a node. */
  public double getY(Node node) {
    return getLayout(node).y;
  }

  /** Returns the center of a node. */
  public YPoint getCenter(Node node) {
    return new YPoint(getCenterX(node), getCenterY(node));
  }

  /** Returns the x coordinate of the center of a node. */
  public double getCenterX(Node node) {
    NodeLayout nl = getLayout(node);
    // The center comes from the corner and size: a box at (10,20) of size 30 by 40 has its center
    // at (25,40).
    return nl.x + nl.width / 2;
  }

  /** Returns the y coordinate of the center of a node. */
  public double getCenterY(Node node) {
    NodeLayout nl = getLayout(node);
    return nl.y + nl.height / 2;
  }

  /** Moves a node so that its center lies at the point. */
  public void setCenter(Node node, YPoint center) {
    NodeLayout nl = getLayout(node);
    // The size stays the same. For example, a 30 by 30 node centered at (100,50) gets its corner
    // at (85,35).
    nl.x = center.x - nl.width / 2;
    nl.y = center.y - nl.height / 2;
  }

  /** Returns the upper left corner of a node. */
  public YPoint getLocation(Node node) {
    return new YPoint(getX(node), getY(node));
  }

  /** Moves a node so that its upper left corner lies at the point. */
  public void setLocation(Node node, YPoint location) {
    NodeLayout nl = getLayout(node);
    nl.x = location.x;
    nl.y = location.y;
  }

  /** Sets the size of a node, keeping its upper left corner. */
  public void setSize(Node node, double width, double height) {
    // Only the size changes, so the center shifts by half the change in size.
    NodeLayout nl = getLayout(node);
    nl.width = width;
    nl.height = height;
  }

  /** Returns the box of a node. */
  public Rectangle2D getRectangle(Node node) {
    NodeLayout nl = getLayout(node);
    // Builds a new rectangle on each call, so changing the returned rectangle does not move the
    // node.
    return new Rectangle2D.Double(nl.x, nl.y, nl.width, nl.height);
  }

  /** Returns the source port relative to the source center. */
  public YPoint getSourcePointRel(Edge edge) {
    return getEdgeLayout(edge).sourcePoint;
  }

  /** Sets the source port relative to the source center. */
  public void setSourcePointRel(Edge edge, YPoint point) {
    getEdgeLayout(edge).sourcePoint = point;
  }

  /** Returns the target port relative to the target center. */
  public YPoint getTargetPointRel(Edge edge) {
    return getEdgeLayout(edge).targetPoint;
  }

  /** Sets the target port relative to the target center. */
  public void setTargetPointRel(Edge edge, YPoint point) {
    getEdgeLayout(edge).targetPoint = point;
  }

  /** Returns the source port in absolute coordinates. */
  public YPoint getSourcePointAbs(Edge edge) {
    YPoint rel = getSourcePointRel(edge);
    // Example: with the source centered at (15,15) and a relative port (5,-15), the absolute port
    // is (20,0), on the top border.
    return new YPoint(getCenterX(edge.source()) + rel.x, getCenterY(edge.source()) + rel.y);
  }

  /** Sets the source port in absolute coordinates. */
  public void setSourcePointAbs(Edge edge, YPoint point) {
    // Uses the source's current center, so the stored offset matches only where the node is now;
    // moving the node later moves the port with it.
    setSourcePointRel(edge, new YPoint(point.x - getCenterX(edge.source()),
                                       point.y - getCenterY(edge.source())));
  }

  /** Returns the target port in absolute coordinates. */
  public YPoint getTargetPointAbs(Edge edge) {
    YPoint rel = getTargetPointRel(edge);
    return new YPoint(getCenterX(edge.target()) + rel.x, getCenterY(edge.target()) + rel.y);
  }

  /** Sets the target port in absolute coordinates. */
  public void setTargetPointAbs(Edge edge, YPoint point) {
    setTargetPointRel(edge, new YPoint(point.x - getCenterX(edge.target()),
                                       point.y - getCenterY(edge.target())));
  }

  /** Returns the path of an edge: source port, bends, target port. */
  public YPointPath getPath(Edge edge) {
    EdgeLayout el = getEdgeLayout(edge);
    // The array has two slots more than there are bends: the source port goes first and the target
    // port last. With no bends the path holds just the two ports.
    YPoint[] points = new YPoint[el.bends.size() + 2];
    points[0] = getSourcePointAbs(edge);
    for (int i = 0; i < el.bends.size(); i++) {
      points[i + 1] = (YPoint) el.bends.get(i);
    }
    points[points.length - 1] = getTargetPointAbs(edge);
    return new YPointPath(points);
  }

  /** Sets the path of an edge: its first point is the source port, its last the target port. */
  public void setPath(Edge edge, YPointPath path) {
    // The path needs at least one point; an empty path has no first point and fails here. With a
    // single point, both ports are set to it.
    YPoint[] points = path.toArray();
    // Ports are converted using the nodes' current centers, so the nodes should be in their final
    // place before the path is set.
    setSourcePointAbs(edge, points[0]);
    setTargetPointAbs(edge, points[points.length - 1]);
    EdgeLayout el = getEdgeLayout(edge);
    el.bends.clear();
    for (int i = 1; i < points.length - 1; i++) {
      el.bends.add(points[i]);
    }
  }

  /** Returns the bends of an edge. */
  public YPointPath getPoints(Edge edge) {
    // Returns only the bends, without the ports, unlike getPath.
    return new YPointPath((YPoint[]) getEdgeLayout(edge).bends.toArray(new YPoint[0]));
  }

  /** Sets the bends of an edge from a list of points. */
  public void setPoints(Edge edge, YList points) {
    EdgeLayout el = getEdgeLayout(edge);
    el.bends.clear();
    for (YCursor c = points.cursor(); c.ok(); c.next()) {
      // Elements are stored as they come, and getPath casts them to YPoint, so the list must hold
      // only YPoints.
      el.bends.add(c.current());
    }
  }
}
