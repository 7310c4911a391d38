package y.layout.grouping;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.CompositeLayouter;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.layout.router.OrthogonalEdgeRouter;
import y.util.DataProviderAdapter;
import y.util.GraphHider;

public class FixedGroupLayoutStage extends AbstractLayoutStage {
  /**
   * Node data provider key for a bool or boolean DataProvider that determines
   * whether a group node is considered fixed or not (free). The default says that
   * all group nodes are considered fixed.
   */
  public static final Object FIXED_GROUP_NODES_DPKEY =
      "y.layout.grouping.FixedGroupLayoutStage.FIXED_GROUP_NODES_DPKEY";

  /**
   * Edge data provider key for a bool or boolean DataProvider that is used
   * to select intergroup edges. Needed when a {@link
   * y.layout.router.OrthogonalEdgeRouter layouter that routes only "selected"
   * edges} is used for orthogonal routing of inter-group edges. Setting the
   * {@link y.layout.grouping.FixedGroupLayoutStage#setInterEdgeRoutingStyle(byte) inter-edge routing style}
   * to {@link #ROUTING_STYLE_ORTHOGONAL} will cause this data provider to be set.
   */
  public static final Object INTER_EDGES_DPKEY =
      "y.layout.grouping.FixedGroupLayoutStage.INTER_EDGES_DPKEY";

  private GraphHider hider; // hides all nodes nested inside fixed group nodes
  private Map sourceEdgeOriginals;
  private Map targetEdgeOriginals;
  private Map groupOffsets; // maps fixed group nodes to the offset of their contents
  private DataProvider savedNodeIdProvider;
  private DataProvider savedParentNodeIdProvider;
  private DataProvider savedGroupProvider;
  
  /**
   * Decides how edges that go into the fixed groups are routed.
   * @see #setInterEdgeRoutingStyle(byte)
   */
  public static final byte ROUTING_STYLE_ADOPT = 0;
  /**
   * Decides how edges that go into the fixed groups are routed.
   * @see #setInterEdgeRoutingStyle(byte)
   */
  public static final byte ROUTING_STYLE_ORTHOGONAL = 3;
  /**
   * Decides how edges that go into the fixed groups are routed.
   * @see #setInterEdgeRoutingStyle(byte)
   */
  public static final byte ROUTING_STYLE_STRAIGHTLINE = 4;
  
  private byte interEdgeRoutingStyle = ROUTING_STYLE_ADOPT;
  private Layouter orthogonalEdgeRouter;

  /**
   * Creates a new instance of FixedGroupLayoutStage. The instance will not
   * have a core layouter. Hence, {@link
   * #setCoreLayouter(y.layout.Layouter)} must be used to set one before calling
   * {@link #doLayout(y.layout.LayoutGraph)}.
   */
  public FixedGroupLayoutStage() {
  }

  /**
   * Creates a fixed group layout stage with the specified core layouter.
   * @param coreLayouter the core layouter
   */
  public FixedGroupLayoutStage( Layouter coreLayouter ) {
    super(coreLayouter);
  }
  
  /**
   * This style decides how edges that go into the fixed groups are routed.
   * <ul>
   * <li>{@link #ROUTING_STYLE_ADOPT}:<br> Their bend points are preserved
   * and only source point and target point are adjusted to the new location
   * of their endpoints.
   * </li>
   * <li>{@link #ROUTING_STYLE_ORTHOGONAL}:
   * <br> The paths of these edges are routed
   * {@link y.layout.router.OrthogonalEdgeRouter orthogonally}.
   * </li>
   * <li>{@link #ROUTING_STYLE_STRAIGHTLINE}:
   *  <br> all their bend points are removed so that they will clearly show the
   *  connections to the new locations of their endpoints.
   * </li>
   * </ul>
   * 
   * By default, this setting is set to {@link #ROUTING_STYLE_ADOPT}.
   * 
   * @param style  the style.
   */
  public void setInterEdgeRoutingStyle(byte style) {
    this.interEdgeRoutingStyle = style;
  }
  
  /**
   * Returns the edge routing style for inter-group edges.
   * @return <code>ROUTING_STYLE</code> constant.
   * @see #setInterEdgeRoutingStyle(byte)
   */
  public byte getInterEdgeroutingStyle() {
    return interEdgeRoutingStyle;
  }
  
  /**
   * Sets the edge router that is used for orthogonal routing of inter-group edges.
   * Defaults to an orthogonal edge router with sensible settings.
   * 
   * This router is only used if {@link #ROUTING_STYLE_ORTHOGONAL} is set with
   * {@link #setInterEdgeRoutingStyle(byte)}.
   * 
   * @param orthogonalRouter a Layouter that performs an orthogonal routing of pre-selected edges 
   * in a graph context, or <code>null</code> to use the default router
   */
  public void setOrthogonalEdgeRouter(final Layouter orthogonalRouter) {
    orthogonalEdgeRouter = orthogonalRouter;
  }
  
  /**
   * Gets the edge router that is used for orthogonal routing of inter-group edges.
   * @return the edge router. Defaults to an {@link y.layout.router.OrthogonalEdgeRouter}
   * combined with a {@link GroupNodeHider}.
   */
  public Layouter getOrthogonalEdgeRouter() {
    // A null router, whether never set or reset with setOrthogonalEdgeRouter(null), is replaced by
    // the default on first access and then kept.
    if(orthogonalEdgeRouter == null) {
      orthogonalEdgeRouter = createOrthogonalEdgeRouter();
    }
    return orthogonalEdgeRouter;
  }


  /**
   * Default router: only edges flagged under INTER_EDGES_DPKEY are routed. It is wrapped in a
   * GroupNodeHider that keeps empty group nodes, so those stay visible while routing.
   */
  private Layouter createOrthogonalEdgeRouter() {
    final OrthogonalEdgeRouter oer = new OrthogonalEdgeRouter();
    oer.setSelectedEdgesDpKey(INTER_EDGES_DPKEY);
    oer.setSphereOfAction((byte) 2);
    oer.setLocalCrossingMinimizationEnabled(true);
    oer.setMinimumDistance(4);
    oer.setMinimumDistanceToNode(0);
    oer.setCenterToSpaceRatio(0.8);
    oer.setInnerPortsEnabled(false);
    
    GroupNodeHider hider = new GroupNodeHider();
    hider.setHidingEmptyGroupNodes(false); // empty group nodes are not hidden
    return new CompositeLayouter(hider, oer);
    
  }

  /**
   * Returns whether the core layouter can lay out the graph while the contents
   * of the fixed group nodes are hidden. Returns true if there is no core layouter.
   * @return true if the core layouter can process the graph; otherwise, false
   */
  public boolean canLayout( LayoutGraph graph ) {
    // restoreGraph runs fully here, including re-attaching edges and applying the inter-edge
    // routing style, not only undoing the hiding.
    if( getCoreLayouter() != null ) {
      prepareGraph(graph);
      boolean canLayout = getCoreLayouter().canLayout(graph);
      restoreGraph(graph);
      return canLayout;
    } else {
      return true;
    }
  }

  /**
   * Invokes the core layouter. All nested nodes of fixed groups will be hidden
   * during the execution of the core layouter.
   */
  public void doLayout( LayoutGraph graph ) {
    // The finally block re-attaches edges, unhides nested nodes and puts back the grouping
    // providers even when the core layouter throws.
    if( getCoreLayouter() != null ) {
      prepareGraph(graph);
      try {
        doLayoutCore(graph);
      } finally {
        restoreGraph(graph);
      }
    }
  }

  /**
   * Builds per-run state (hider, edge maps, offsets). restoreGraph must follow every call, because
   * it reads and then clears these fields.
   */
  void prepareGraph( final LayoutGraph graph ) {
    hider = new GraphHider(graph);
    sourceEdgeOriginals = new HashMap();
    targetEdgeOriginals = new HashMap();
    groupOffsets = new HashMap();
    final Grouping grouping = new Grouping(graph);
    final DataProvider dp = graph.getDataProvider(FIXED_GROUP_NODES_DPKEY);
    // With no FIXED_GROUP_NODES_DPKEY provider, every group counts as fixed.
    final DataProvider isFixed = dp != null ? dp : new DataProviderAdapter() {
      public Object get(Object dataHolder) {
        return Boolean.TRUE;
      }
      public boolean getBool(Object dataHolder) {
        return true;
      }
    };
    // One-element array so the anonymous visitor can clear the flag. It stays true when there are
    // no group nodes at all.
    final boolean[] hasFixedGroupsOnly = {true};
    final NodeList fixedGroups = new NodeList();

    traverseGroupNodes(grouping, new GroupVisitor() {
      // Accepted (fixed) groups are processed and their subtrees are not visited further. Free
      // groups are descended into, so fixed groups nested in free ones are still found.
      public boolean accept(Node groupNode) {
        if(isFixed.getBool(groupNode)) {
          fixedGroups.add(groupNode);
          return true;
        } else {
          hasFixedGroupsOnly[0] = false;
          return false;
        }
      }
  
      public void processGroup(Node groupNode) {
        // 1. Redirect all edges that enter or leave the group to the group node
        // itself and remember their original endpoints.
        for(EdgeCursor ec = grouping.getEdgesGoingIn(groupNode).edges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          // Edges already ending at the group node itself are not recorded, so restoreGraph leaves
          // them attached to the group.
          if(e.target() != groupNode) {
            targetEdgeOriginals.put(e, e.target());
            // The absolute end point is read before changeEdge and written back after, so the edge
            // keeps ending at the same spot although its end node changed.
            final YPoint targetPoint = graph.getTargetPointAbs(e);
            graph.changeEdge(e, e.source(), groupNode);
            graph.setTargetPointAbs(e, targetPoint);
          }
        }
        for(EdgeCursor ec = grouping.getEdgesGoingOut(groupNode).edges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          if(e.source() != groupNode) {
            sourceEdgeOriginals.put(e, e.source());
            final YPoint sourcePoint = graph.getSourcePointAbs(e);
            graph.changeEdge(e, groupNode, e.target());
            graph.setSourcePointAbs(e, sourcePoint);
          }
        }
        
        // 2. calculate bounds (including all decendants) of the group node
        final NodeList descendants = grouping.getDescendants(groupNode);
        final Rectangle2D boundingBox = LayoutTool.getBoundingBox(graph, descendants.nodes());
        // Offset of the contents' box from the group's corner. Example: group at (100,50),
        // contents' box at (110,70) gives offset (10,20).
        final YPoint offset = new YPoint(boundingBox.getX() - graph.getX(groupNode),
                                  boundingBox.getY() - graph.getY(groupNode));
        groupOffsets.put(groupNode, offset);
      }
    });
    
    // hide all nested nodes that are contained by fixed groups
    final NodeList nestedNodes = new NodeList();
    // Descendants are hidden only after the traversal, because processGroup needs them visible to
    // measure their bounding box.
    for(NodeCursor nc = fixedGroups.nodes(); nc.ok(); nc.next()) {
      nestedNodes.addAll(grouping.getDescendants(nc.node()));
    }
    
    for(NodeCursor nc = nestedNodes.nodes(); nc.ok(); nc.next()) {
      hider.hide(nc.node());
    }

    // save data providers
    grouping.dispose();
    // Saved after dispose(). restoreGraph puts back only the non-null ones.
    savedGroupProvider = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    savedNodeIdProvider = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
    savedParentNodeIdProvider = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
    
    // All groups fixed, or none present: the grouping keys are removed entirely, so the core
    // layouter sees fixed groups as plain nodes.
    if(hasFixedGroupsOnly[0]) {
      // trivial case: all group nodes are fixed.
      // remove grouping structure from graph to make sure group nodes are not affected.
      graph.removeDataProvider(GroupingKeys.GROUP_DPKEY);
      graph.removeDataProvider(GroupingKeys.NODE_ID_DPKEY);
      graph.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
    } else if(savedGroupProvider != null) { // else no grouping structure has to be removed
      // mixture of free and fixed group nodes:
      // remove only the fixed group nodes from the grouping structure.
      graph.addDataProvider(GroupingKeys.GROUP_DPKEY, new DataProviderAdapter() {
        // Captured here because restoreGraph sets savedGroupProvider to null.
        private final DataProvider savedGroups = savedGroupProvider;
        public Object get(Object dataHolder) {
          return getBool(dataHolder) ? Boolean.TRUE : Boolean.FALSE;
        }

        public boolean getBool(Object dataHolder) {
          return savedGroups.getBool(dataHolder) && !isFixed.getBool(dataHolder);
        }
      });
    }
  }

  /**
   * The providers are restored before the Grouping is built, so it sees the full hierarchy, fixed
   * groups included.
   */
  void restoreGraph( final LayoutGraph graph ) {
    // 1. restore original data providers of graph
    if(savedGroupProvider != null)
    {
      graph.addDataProvider(GroupingKeys.GROUP_DPKEY, savedGroupProvider);
      savedGroupProvider = null;
    }
    if(savedNodeIdProvider != null)
    {
      graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, savedNodeIdProvider);
      savedNodeIdProvider = null;
    }
    if(savedParentNodeIdProvider != null)
    {
      graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, savedParentNodeIdProvider);
      savedParentNodeIdProvider = null;
    }
    
    // 2. restore graph
    hider.unhideAll();
    final Grouping grouping = new Grouping(graph);

    // 3. traverse tree and move stored bounding box of each group node to the position of group.
    traverseGroupNodes(grouping, new GroupVisitor() {
      // Must answer as it did in prepareGraph. Offsets exist only for groups accepted there, so
      // the lookup below depends on the same groups being accepted.
      private final DataProvider isFixed;

      {
        final DataProvider dp = graph.getDataProvider(FIXED_GROUP_NODES_DPKEY);
        isFixed = dp != null ? dp : new DataProviderAdapter() {
          public Object get(Object dataHolder) {
            return Boolean.TRUE;
          }
          public boolean getBool(Object dataHolder) {
            return true;
          }
        };
      }

      public boolean accept(Node group) { return isFixed.getBool(group); }
      public void processGroup(Node groupNode) {
        final NodeList descendants = grouping.getDescendants(groupNode);
        final YPoint offset = (YPoint)groupOffsets.get(groupNode);
        final Rectangle2D boundingBox =
            LayoutTool.getBoundingBox(graph, descendants.nodes());
        // Hidden contents did not move during the core layout, so this shifts them to keep the
        // stored offset from the group's new corner. Example: offset (10,20), box at (110,70),
        // group now at (300,200) gives a shift of (200,150), placing the box at (310,220).
        final double offsetX = graph.getX(groupNode) + offset.x - boundingBox.getX();
        final double offsetY = graph.getY(groupNode)+ offset.y - boundingBox.getY();
        LayoutTool.moveSubgraph(graph, descendants.nodes(), offsetX, offsetY);
      }
    });

    // Marks every edge that was re-attached to its original end node; only these are affected by
    // the routing style below.
    final EdgeMap delayedEdges = graph.createEdgeMap();

    for(Iterator it = sourceEdgeOriginals.keySet().iterator(); it.hasNext();) {
      Edge e = (Edge)it.next();
      final YPoint sourcePoint = graph.getSourcePointAbs(e);
      // Edges are re-attached after the contents have moved. The end point kept here is where the
      // group-level layout left it.
      graph.changeEdge(e, (Node)sourceEdgeOriginals.get(e), e.target());
      graph.setSourcePointAbs(e, sourcePoint);
      delayedEdges.setBool(e, true);
    }
    for(Iterator it = targetEdgeOriginals.keySet().iterator(); it.hasNext();) {
      Edge e = (Edge)it.next();
      final YPoint targetPoint = graph.getTargetPointAbs(e);
      graph.changeEdge(e, e.source(), (Node)targetEdgeOriginals.get(e));
      graph.setTargetPointAbs(e, targetPoint);
      delayedEdges.setBool(e, true);
    }
    
    if (interEdgeRoutingStyle == ROUTING_STYLE_STRAIGHTLINE) {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        if(delayedEdges.getBool(edge)) {
          // remove bends
          LayoutTool.resetPath(graph, edge);
        }
      }

    } else if (interEdgeRoutingStyle == ROUTING_STYLE_ORTHOGONAL) {
      // route only the edges whose endpoints were redirected to fixed groups.
      // The marked edges are installed temporarily under the key the router selects by. Any
      // earlier provider is put back afterwards, or the key is removed.
      final DataProvider previous = graph.getDataProvider(INTER_EDGES_DPKEY);
      graph.addDataProvider(INTER_EDGES_DPKEY, delayedEdges);
      // A custom router set with setOrthogonalEdgeRouter must honour INTER_EDGES_DPKEY to restrict
      // itself to these edges.
      getOrthogonalEdgeRouter().doLayout(graph);
      if (previous != null) {
        graph.addDataProvider(INTER_EDGES_DPKEY, previous);
      } else {
        graph.removeDataProvider(INTER_EDGES_DPKEY);
      }

    } else if (interEdgeRoutingStyle == ROUTING_STYLE_ADOPT) {
      DataProvider sourcePortConstraints = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
      for (Iterator it = sourceEdgeOriginals.keySet().iterator(); it.hasNext();) {
        Edge e = (Edge) it.next();

        // Let strong port constraints survive.
        if (isStrongPortConstraint(e, sourcePortConstraints)) {
          continue;
        }

        // Bends are kept and the port moves to the centre of the original end node, since the edge
        // is already re-attached to it.
        graph.setSourcePointRel(e, YPoint.ORIGIN);
      }
      
      DataProvider targetPortConstraints = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
      for(Iterator it = targetEdgeOriginals.keySet().iterator(); it.hasNext();) {
        Edge e = (Edge)it.next();

        // Let strong port constraints survive.
        if (isStrongPortConstraint(e, targetPortConstraints)) {
          continue;
        }
        
        graph.setTargetPointRel(e, YPoint.ORIGIN);
      }
    }
    
    // 4. clean up
    grouping.dispose();
    graph.disposeEdgeMap(delayedEdges);
    hider = null;
    sourceEdgeOriginals = null;
    targetEdgeOriginals = null;
    groupOffsets = null;
  }

  /**
   * False when there is no provider or the edge's value is not a PortConstraint, null included.
   */
  boolean isStrongPortConstraint(Edge edge, DataProvider portConstraints) {
    if(portConstraints == null) {
      return false;
    } else if(!(portConstraints.get(edge) instanceof PortConstraint)) {
      return false;
    } else {
      return ((PortConstraint)portConstraints.get(edge)).isStrong();
    }
  }

  /**
   * Depth-first over group nodes. Non-group children never enter the stack.
   */
  private void traverseGroupNodes(Grouping grouping, GroupVisitor visitor) {
    // Depth-first traversal of the group nodes. Groups accepted by the visitor
    // are processed and their contents are skipped; the child groups of all
    // other groups are visited.
    final NodeList stack = new NodeList();
    final Node root = grouping.getRoot();
    for(NodeCursor nc = grouping.getChildren(root).nodes();
        nc.ok() || !stack.isEmpty();) {
      Node childNode;
      // The current child list is exhausted, so the next pending group is taken.
      if(!nc.ok()) {
        childNode = stack.popNode();
        if(visitor.accept(childNode)) {
          visitor.processGroup(childNode);
        } else {
          nc = grouping.getChildren(childNode).nodes();
          // Children are pushed last to first, so they come off the stack in child order. This
          // loop also exhausts nc, so the next round pops again.
          for(nc.toLast(); nc.ok(); nc.prev()) {
            childNode = nc.node();
            if(grouping.isGroupNode(childNode)) {
              stack.push(childNode);
            }
          }
        }
      } else {
        childNode = nc.node();
        if(grouping.isGroupNode(childNode)) {
          stack.add(childNode);
        }
        nc.next();
      }
    }
  }

  private interface GroupVisitor {
    boolean accept(Node group);
    void processGroup(Node group);
  }
}
