package y.layout.grouping;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import y.base.DataProvider;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.util.GraphHider;

/**
 * A layouter that hides group nodes from the layout graph before it performs the core layout
 * and unhides them and places them appropriately afterwards. The default layout for the group
 * nodes is a bounding box around their contents.
 * <p>
 * By default, all group nodes, including empty ones, are hidden. Hiding empty group nodes
 * can be turned off.
 * </p>
 * @see #setHidingEmptyGroupNodes(boolean)
 */
public class GroupNodeHider extends AbstractLayoutStage {
  
  private GraphHider hider;
  private GroupBoundsCalculator minimumSizeBoundsCalculator =
      new MinimumSizeGroupBoundsCalculator();
  /**
   * Used when empty groups are not hidden: an empty group keeps its current box, any other gets
   * the usual minimum-size bounds.
   */
  private GroupBoundsCalculator emptyGroupBoundsCalculator = 
      new MinimumSizeGroupBoundsCalculator() {
    public Rectangle2D calculateBounds(LayoutGraph currentGraph, Node groupNode, NodeList childNodes) {
      if (childNodes.isEmpty()) {
        NodeLayout groupNodeLayout = currentGraph.getLayout(groupNode);
        return new Rectangle2D.Double(
          groupNodeLayout.getX(),
          groupNodeLayout.getY(),
          groupNodeLayout.getWidth(),
          groupNodeLayout.getHeight());
      } else {
        return super.calculateBounds(currentGraph, groupNode, childNodes);
      }
    }
  };
  
  private boolean hidingEmptyGroupNodes = true;

  private RecursiveGroupLayouter recursiveLayouter;

  private DataProvider savedGroupProvider;
  private DataProvider savedNodeIdProvider;
  private DataProvider savedParentNodeIdProvider;
  
  /**
   * Creates a new instance of GroupNodeHider. The instance will not
   * have a core layouter. Hence, {@link
   * #setCoreLayouter(y.layout.Layouter)} must be used to set one before calling
   * {@link #doLayout(y.layout.LayoutGraph)}.
   * @see Grouping
   * @see #getGroupBoundsCalculator()
   * @see #setGroupBoundsCalculator(GroupBoundsCalculator)
   */
  public GroupNodeHider() {
    // The recursive layouter uses the same test as the hiding step, so it places exactly the
    // groups that were hidden.
    recursiveLayouter = new RecursiveGroupLayouter() {
      boolean isHidableGroup(Node group, NodeGroupQuery ngq) {
        return isHidableGroupNode(group, ngq);
      }
    };
    recursiveLayouter.setGroupBoundsCalculator(minimumSizeBoundsCalculator);
  }

  /**
   * Creates a GroupNodeHider with the specified core layouter.
   * @param coreLayouter the core layouter
   */
  public GroupNodeHider(Layouter coreLayouter) {
    this();
    setCoreLayouter(coreLayouter);
  }
  
  /**
   * Specifies whether empty group nodes are hidden as well.
   * 
   * <p>
   * If disabled, only group nodes that have children are hidden, and
   * empty group nodes keep their bounds.
   * </p>
   * <p>
   * By default, this setting is set to true.
   * </p>
   * @param hidingEmptyGroupNodes  <code>true</code> if empty group nodes will be hidden
   * as well
   */
  public void setHidingEmptyGroupNodes(boolean hidingEmptyGroupNodes) {
    // Changing the value replaces the bounds calculator. A calculator set with
    // setGroupBoundsCalculator is lost, so set it after this call.
    if (hidingEmptyGroupNodes != this.hidingEmptyGroupNodes) {
      if (!hidingEmptyGroupNodes) {
        recursiveLayouter.setGroupBoundsCalculator(emptyGroupBoundsCalculator);
        this.hidingEmptyGroupNodes = false;
      } else {
        recursiveLayouter.setGroupBoundsCalculator(minimumSizeBoundsCalculator);
        this.hidingEmptyGroupNodes = true;
      }
    }
  }
  
  /**
   * Whether or not empty group nodes are hidden as well.
   * 
   * @return <code>true</code> if all group nodes, including empty ones, will be hidden;
   * otherwise, <code>false</code>.
   * @see #setHidingEmptyGroupNodes(boolean)
   */
  public boolean isHidingEmptyGroupNodes() {
    return hidingEmptyGroupNodes;
  }



  /**
   * Hides the group nodes according to the setting of {@link
   * #isHidingEmptyGroupNodes()} and removes the grouping data providers from the graph.
   */
  public void hideGroupNodes( LayoutGraph graph ) {
    hideGroupNodesIn(graph);
    removeGroupDataProviders(graph);
  }

  /**
   * Unhides all group nodes that have been hidden using the method {@link
   * #hideGroupNodes(y.layout.LayoutGraph)}.
   */
  public void unhideGroupNodes( LayoutGraph graph ) {
    restoreGroupDataProviders(graph);
    unhideAndLayout();
  }

  /**
   * Without GROUP_DPKEY nothing is hidden and hider stays null, so unhideAndLayout does nothing
   * afterwards.
   */
  void hideGroupNodesIn( Graph graph ) {
    if (graph.getDataProvider(GroupingKeys.GROUP_DPKEY) == null) {
      return;
    }
    GroupNodeHider.GroupStructure groupStructure = new GroupStructure(graph);
    hider = new GraphHider(graph);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      if (isHidableGroupNode(node, groupStructure)) {
        hider.hide(node);
      }
    }
  }

  /**
   * Asks the specified query whether a node is to be hidden as a group node.
   * @return true if the node is to be hidden as a group node; otherwise,
   *         false
   */
  public boolean isHidableGroupNode(Node node, NodeGroupQuery ngq) {
    // When empty groups are kept, only group nodes with at least one child are hidden.
    boolean result = ngq.isGroupNode(node);
    if (isHidingEmptyGroupNodes()) {
      return result;
    }
    return result && ngq.hasChildren(node);
  }

  void unhideAndLayout() {
    if (hider != null) {
      hider.unhideAll();
      // After unhiding, the group nodes are placed around their contents by the recursive layouter
      // using the current bounds calculator.
      recursiveLayouter.doLayout((LayoutGraph)hider.getGraph());
      hider = null;
    }
  }

  /**
   * Sets the bounds calculator that is used for layouting the displayed group nodes.
   * The default bounds calculator layouts all group nodes with a single bounding box
   * that encompasses their child nodes completely.
   * @param boundsCalculator the bounds calculator for group nodes
   */
  public void setGroupBoundsCalculator(GroupBoundsCalculator boundsCalculator) {
    recursiveLayouter.setGroupBoundsCalculator(boundsCalculator);
  }
  
  /**
   * The bounds calculator for the displayed group nodes.
   * The default bounds calculator layouts all group nodes with a single bounding box
   * that encompasses their child nodes completely. 
   * @return the bounds calculator for group nodes.
   */
  public GroupBoundsCalculator getGroupBoundsCalculator() {
    return recursiveLayouter.getGroupBoundsCalculator();
  }

  void removeGroupDataProviders( Graph graph ) {
    // Saved even when null. restoreGroupDataProviders adds back only the non-null ones and then
    // clears the saved references.
    savedGroupProvider = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    savedNodeIdProvider = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
    savedParentNodeIdProvider = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);

    if (savedGroupProvider != null) {
      graph.removeDataProvider(GroupingKeys.GROUP_DPKEY);
    }
    if (savedNodeIdProvider != null) {
      graph.removeDataProvider(GroupingKeys.NODE_ID_DPKEY);
    }
    if (savedParentNodeIdProvider != null) {
      graph.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
    }
  }

  void restoreGroupDataProviders( Graph graph ) {
    if (savedGroupProvider != null) {
      graph.addDataProvider(GroupingKeys.GROUP_DPKEY, savedGroupProvider);
    }
    if (savedNodeIdProvider != null) {
      graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, savedNodeIdProvider);
    }
    if (savedParentNodeIdProvider != null) {
      graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, savedParentNodeIdProvider);
    }
    savedGroupProvider = null;
    savedNodeIdProvider = null;
    savedParentNodeIdProvider = null;
  }

  /**
   * Returns true if the core layouter can process the resulting graph after
   * the group nodes have been hidden, or if there is no core layouter.
   * Otherwise, this method returns false.
   * @return true if the core layouter can process the specified graph;
   *         otherwise, false
   */
  public boolean canLayout( LayoutGraph graph ) {
    if( getCoreLayouter() != null ) {
      // Performs the full hide and unhide cycle, so the group nodes are laid out again as a side
      // effect.
      hideGroupNodesIn(graph);
      removeGroupDataProviders(graph);
      boolean canLayout = getCoreLayouter().canLayout(graph);
      restoreGroupDataProviders(graph);
      unhideAndLayout();
      return canLayout;
    } else {
      return true;
    }
  }

  /**
   * Invokes the core layouter. The group nodes (empty group nodes only if
   * {@link #setHidingEmptyGroupNodes(boolean)} is enabled) will be hidden
   * during the execution of the core layouter.
   */
  public void doLayout( LayoutGraph graph ) {
    if( getCoreLayouter() == null ) {
      return;
    }

    hideGroupNodesIn(graph);
    removeGroupDataProviders(graph);
    getCoreLayouter().doLayout(graph);
    // Providers are put back before unhiding, so the grouping keys are present when the group
    // nodes are laid out.
    restoreGroupDataProviders(graph);
    unhideAndLayout();
  }

  private static class GroupStructure implements NodeGroupQuery {
    private Graph graph;
    private Map hasChildrenByNode;

    public GroupStructure( Graph graph ) {
      this.graph = graph;
      // Children are counted only when GROUP_DPKEY exists. NODE_ID_DPKEY and PARENT_NODE_ID_DPKEY
      // must then be present too.
      if( graph.getDataProvider(GroupingKeys.GROUP_DPKEY) != null ) {
        hasChildrenByNode = new HashMap();
        DataProvider idDp = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
        HashMap nodeById = new HashMap();
        for( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() ) {
          Node node = nc.node();
          hasChildrenByNode.put(node, Boolean.FALSE);
          // If two nodes share an id, the later one wins.
          nodeById.put(idDp.get(node), node);
        }
        DataProvider parentIdDp = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
        for( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() ) {
          Object parentId = parentIdDp.get(nc.node());
          // A null parent id means the node is top-level and marks no parent.
          if( parentId != null ) {
            Node parentNode = (Node)nodeById.get(parentId);
            hasChildrenByNode.put(parentNode, Boolean.TRUE);
          }
        }
      }
    }

    public boolean isGroupNode( Node node ) {
      // Read on every call, so after the grouping keys are removed every node answers false.
      DataProvider grouping = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
      return grouping != null && grouping.getBool(node);
    }

    public boolean hasChildren( Node group ) {
      return hasChildrenByNode != null && (Boolean)hasChildrenByNode.get(group);
    }
  }
}
