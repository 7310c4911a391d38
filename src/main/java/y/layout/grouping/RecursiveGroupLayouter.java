/*
 * Reads the grouping once, then walks the hierarchy from the virtual root in post-order, so each
 * group is sized only after all groups inside it have their final boxes. Each accepted group gets
 * the bounds its calculator returns, and the grouping is released at the end.
 */
package y.layout.grouping;

import java.awt.geom.Rectangle2D;

import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.Layouter;

/**
 * Places the group nodes of a graph around their contents, innermost groups first, with its
 * group bounds calculator.
 */
public class RecursiveGroupLayouter implements Layouter {
  private GroupBoundsCalculator groupBoundsCalculator = new MinimumSizeGroupBoundsCalculator();

  /** Creates a new instance. */
  public RecursiveGroupLayouter() {
  }

  /** Sets the calculator of the group bounds. */
  public void setGroupBoundsCalculator(GroupBoundsCalculator groupBoundsCalculator) {
    this.groupBoundsCalculator = groupBoundsCalculator;
  }

  /** Returns the calculator of the group bounds. */
  public GroupBoundsCalculator getGroupBoundsCalculator() {
    return groupBoundsCalculator;
  }

  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  /**
   * Sets the bounds of every group that {@link #isHidableGroup} accepts, innermost first. Without
   * grouping keys nothing changes.
   */
  public void doLayout(LayoutGraph graph) {
    // Without the group marker provider no node can be a group, so the graph is left unchanged.
    if (graph.getDataProvider(GroupingKeys.GROUP_DPKEY) == null) {
      return;
    }
    final Grouping grouping = new Grouping(graph);
    NodeGroupQuery query = new NodeGroupQuery() {
      public boolean isGroupNode(Node node) {
        return grouping.isGroupNode(node);
      }

      public boolean hasChildren(Node node) {
        return !grouping.getChildren(node).isEmpty();
      }
    };
    layoutGroup(graph, grouping, query, grouping.getRoot());
    grouping.dispose();
  }

  private void layoutGroup(LayoutGraph graph, Grouping grouping, NodeGroupQuery query, Node node) {
    NodeList children = grouping.getChildren(node);
    for (NodeCursor nc = children.nodes(); nc.ok(); nc.next()) {
      layoutGroup(graph, grouping, query, nc.node());
    }
    // The loop above finishes the children first, so a parent's bounds already include its resized
    // subgroups. The root is skipped because it is not a node of the graph.
    if (node != grouping.getRoot() && isHidableGroup(node, query)) {
      Rectangle2D bounds = groupBoundsCalculator.calculateBounds(graph, node, children);
      // Size and corner are set separately and neither call moves the other, so the node ends up
      // exactly at the returned rectangle.
      graph.setSize(node, bounds.getWidth(), bounds.getHeight());
      graph.setLocation(node, new YPoint(bounds.getX(), bounds.getY()));
    }
  }

  /**
   * Whether the group is placed around its contents; by default every group node is.
   */
  boolean isHidableGroup(Node group, NodeGroupQuery query) {
    return query.isGroupNode(group);
  }
}
