/*
 * Routes the backbone of a bus. For each connector, it routes a trial edge from every backbone
 * node using the orthogonal router found in the stage's chain, and keeps each connector's cheapest
 * edge. It then drops backbone nodes that serve too few connectors and tries to give every
 * connector its own attachment point. The surviving backbone nodes are joined by a minimum
 * spanning tree over pairwise edges that are either routed or placed at an intersection. Their
 * edge ends are aligned to the bus and finally moved to fresh nodes. route drives these steps in
 * that order and swaps the graph's node ID and port candidate providers for the duration;
 * dataByNode is filled there and read by edgeCost.
 */
package y.layout.router;

import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import y.algo.SpanningTrees;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.Layouter;
import y.layout.PortCandidate;
import y.layout.PortCandidateSet;
import y.layout.grouping.GroupingKeys;
import y.util.DataProviderAdapter;
import y.util.GraphHider;

/**
 * Routes the backbone edges of a bus with the {@link OrthogonalEdgeRouter}
 * that is found in the core layouter chain of the given layout stage.
 */
class BackboneRouter
{
	/**
	 * Key under which a boolean edge map marks the edges to route; the router is pointed at this
	 * key before each routing run.
	 */
	private static final String SUBGRAPH_KEY =
		"y.layout.router.SingleBusRouter.BACKBONE_SUBGRAPH_DPKEY";

	private double bendCost;
	private double penaltyCost;
	/**
	 * These default to zero; with minCandidates 0 only backbone nodes that are best for no
	 * connector are dropped, because s.size() < 0 never holds.
	 */
	private int minCandidates;

	/**
	 * Found in stage's chain of core layouters; its selection and sphere-of-action settings are
	 * changed before each stage.doLayout call.
	 */
	private final OrthogonalEdgeRouter router;
	private final LayoutStage stage;

	/**
	 * Creates a new backbone router instance with a specific core layouter.
	 */
	BackboneRouter(LayoutStage stage)
	{
		this.stage = stage;
		// The stage itself counts if it is an OrthogonalEdgeRouter.
		router = findOrthogonalRouter(stage);
		if (router == null)
		{
			throw new IllegalArgumentException("No OrthogonalEdgeRouter set as core layouter.");
		}
	}

	/**
	 * Returns the cost added for each bend of a backbone edge.
	 */
	double getBendCost()
	{
		return bendCost;
	}

	void setBendCost(double bendCost)
	{
		this.bendCost = bendCost;
	}

	/**
	 * Returns the number of connectors a backbone node must be best for
	 * so that it is kept.
	 */
	int getMinCandidates()
	{
		return minCandidates;
	}

	void setMinCandidates(int minCandidates)
	{
		this.minCandidates = minCandidates;
	}

	/**
	 * Returns the extra cost of a backbone edge that starts at a virtual bus node.
	 */
	double getPenaltyCost()
	{
		return penaltyCost;
	}

	void setPenaltyCost(double penaltyCost)
	{
		this.penaltyCost = penaltyCost;
	}

	/**
	 * Maps each backbone graph node to its BusNode; route fills it, layoutBackbone removes dropped
	 * nodes, and edgeCost reads it to find virtual sources.
	 */
	private Map dataByNode;

	/**
	 * Routes and optimizes the given bus route.
	 * @param ctx the context of the laid-out graph
	 * @param list the list of backbone nodes. Must not be <code>null</code>.
	 * @return the nodes that were created at the ends of the backbone edges.
	 */
	NodeList route(final BusRouter.RoutingContext ctx, final List list)
	{
		router.setLocalCrossingMinimizationEnabled(false);
		LayoutGraph graph = ctx.getGraph();
		dataByNode = new HashMap();
		// An existing ID provider is wrapped so that nodes without an ID report themselves; the
		// original is put back after the spanning tree step.
		DataProvider oldNodeID = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
		if (oldNodeID != null)
		{
			DataProviderAdapter nodeIdProvider = new DataProviderAdapter()
			{
				public Object get(Object key) {
					Object id = oldNodeID.get(key);
					return id != null ? id : key;
				}
			};
			graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, nodeIdProvider);
		}
		// Kept for reinstalling at the end, since ctx's node candidate map takes this key while
		// routing.
		DataProvider previousNodeProvider = graph.getDataProvider(
				PortCandidateSet.NODE_DP_KEY);

		NodeMap nodeCandidates = ctx.getNodePortCandidates();
		graph.addDataProvider(PortCandidateSet.NODE_DP_KEY, nodeCandidates);
		// Passed with every candidate. It is the connector count plus the backbone node count,
		// e.g. 5 connectors and 3 nodes give 8, one more than the 5 + 2 edges a backbone node can
		// hold here.
		int candidateOffset = ctx.getConnectors().size() + list.size();
		for (Iterator iterator = list.iterator(); iterator.hasNext(); )
		{
			final BusNode busNode = (BusNode) iterator.next();
			// Registered so edgeCost can tell whether an edge's source is virtual.
			dataByNode.put(busNode.getNode(), busNode);

			PortCandidateSet candidates = createPortCandidates(busNode, candidateOffset);
			nodeCandidates.set(busNode.getNode(), candidates);
		}

		// layoutBackbone removes unused backbone nodes from list, so the spanning tree only joins
		// nodes that kept connector edges.
		layoutBackbone(ctx, list);
		reduceToSpanningTree(graph, list);

		if (oldNodeID != null) {
			graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, oldNodeID);
		}
		// The map belongs to ctx, so the sets are cleared to keep later users of the map from
		// seeing them.
		for (Iterator iterator = list.iterator(); iterator.hasNext(); )
		{
			final BusNode busNode = (BusNode) iterator.next();
			nodeCandidates.set(busNode.getNode(), null);
		}
		graph.removeDataProvider(PortCandidateSet.NODE_DP_KEY);

		if (previousNodeProvider != null) {
			graph.addDataProvider(PortCandidateSet.NODE_DP_KEY, previousNodeProvider);
		}
		// Runs after all routing, since it edits the final paths of tree and connector edges.
		alignEdgeEnds(graph, list);

		return createEndNodes(graph, list);
	}


	/**
	 * Connects every backbone node to every bus connector, routes these edges,
	 * keeps the cheapest candidate of each connector and removes backbone nodes
	 * that are no longer connected.
	 */
	private void layoutBackbone(final BusRouter.RoutingContext ctx, final List list)
	{
		// With no backbone nodes, no candidate edges are created and the connectors are left
		// untouched.
		if (list.size() == 0)
		{
			return;
		}

		LayoutGraph graph = ctx.getGraph();

		// Saved for restoring at the end; during routing, target port candidates come from
		// delegateEdgeMap.
		DataProvider delegatePortDp = graph.getDataProvider(PortCandidate.TARGET_PCLIST_DPKEY);
		EdgeMap delegateEdgeMap = graph.createEdgeMap();
		graph.addDataProvider(PortCandidate.TARGET_PCLIST_DPKEY, delegateEdgeMap);

		// backboneRank breaks cost ties, edgeDataMap maps each candidate edge to its BackboneEdge,
		// and selectedEdges marks what the router may route.
		NodeMap backboneRank = graph.createNodeMap();
		EdgeMap edgeDataMap = graph.createEdgeMap();
		EdgeMap selectedEdges = graph.createEdgeMap();
		EdgeList backboneEdges = new EdgeList();
		NodeList nodes = new NodeList();
		{
			int index = 0;
			for (Iterator iterator = list.iterator(); iterator.hasNext(); index++)
			{
				Node node = ((BusNode) iterator.next()).getNode();
				// The first node in list gets the highest rank; with 3 nodes the ranks are 3, 2,
				// 1.
				backboneRank.setInt(node, list.size() - index);
				nodes.add(node);
			}
		}

		for (Iterator iterator = ctx.getConnectors().iterator(); iterator.hasNext(); )
		{
			BusRouter.BusConnector bus = (BusRouter.BusConnector) iterator.next();
			for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next())
			{
				Node n = nc.node();
				// The source is the backbone node, so a candidate's source tells which backbone
				// node it comes from.
				Edge se = graph.createEdge(n, bus.getNode());
				backboneEdges.add(se);
				// The constructor also appends the edge to the connector's candidate list.
				BackboneEdge data = new BackboneEdge(se, bus, backboneRank.getInt(n));
				edgeDataMap.set(se, data);
				selectedEdges.setBool(se, true);
				// The edge has to end at one of the connector's own port candidates.
				delegateEdgeMap.set(se, bus.getPortCandidates());
			}
		}

		// route only the selected edges
		router.setSphereOfAction((byte) 2);
		router.setSelectedEdgesDpKey(SUBGRAPH_KEY);
		graph.addDataProvider(SUBGRAPH_KEY, selectedEdges);

		// route the edges of one backbone node at a time
		GraphHider hider = new GraphHider(graph);
		// Each pass unhides a single backbone node and hides it again afterwards, so every
		// stage.doLayout run routes only that node's candidate edges.
		hider.hide(nodes.nodes());
		for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next())
		{
			Node n = nc.node();
			hider.unhideNode(n, true);
			stage.doLayout(graph);
			hider.hide(n);
		}
		// Everything must be visible again before costs are measured and before later steps delete
		// edges.
		hider.unhideAll();
		graph.disposeEdgeMap(selectedEdges);
		graph.disposeEdgeMap(delegateEdgeMap);
		graph.removeDataProvider(SUBGRAPH_KEY);
		graph.removeDataProvider(PortCandidate.TARGET_PCLIST_DPKEY);
		if (delegatePortDp != null) {
			graph.addDataProvider(PortCandidate.TARGET_PCLIST_DPKEY, delegatePortDp);
		}
		for (EdgeCursor ec = backboneEdges.edges(); ec.ok(); ec.next())
		{
			Edge e = ec.edge();
			BackboneEdge data = (BackboneEdge) edgeDataMap.get(e);
			// false makes edgeCost add penaltyCost for virtual backbone nodes, so a virtual node
			// wins only when it is cheaper by more than the penalty.
			data.cost = edgeCost(graph, e, false);
		}
		for (Iterator iterator = ctx.getConnectors().iterator(); iterator.hasNext(); )
		{
			BusRouter.BusConnector busEdge = (BusRouter.BusConnector) iterator.next();
			// Sorts by cost; ties go to the higher rank, i.e. the node earlier in list. For
			// example, two edges costing 40 from ranks 3 and 1 put the rank-3 edge first. The head
			// then serves as the connector's best edge.
			busEdge.getCandidateEdges().sort(new Comparator()
			{
				public int compare(Object o3, Object o4)
				{
					BackboneEdge data3 = (BackboneEdge) edgeDataMap.get(o3);
					BackboneEdge data4 = (BackboneEdge) edgeDataMap.get(o4);
					int res = Double.compare(data3.cost, data4.cost);
					if (res != 0)
					{
						return res;
					}
					return data4.rank - data3.rank;
				}
			});
			// The sort may change which cell holds an edge, so every BackboneEdge stores its cell
			// again; remove() depends on it.
			for (ListCell cell = busEdge.getCandidateEdges().firstCell();
					cell != null; cell = cell.succ())
			{
				BackboneEdge data = (BackboneEdge) edgeDataMap.get(cell.getInfo());
				data.cell = cell;
			}
		}


		// For each backbone node, the set of connector nodes whose best edge starts there.
		final NodeMap backboneBestNode = graph.createNodeMap();
		for (Iterator iterator = ctx.getConnectors().iterator(); iterator.hasNext(); )
		{
			BusRouter.BusConnector e = (BusRouter.BusConnector) iterator.next();
			Edge bestEdge = e.getBestEdge();
			final Node n = bestEdge.source();
			Set s = (Set) backboneBestNode.get(n);
			if (s == null)
			{
				s = new HashSet();
				backboneBestNode.set(n, s);
			}
			s.add(e.getNode());
		}
		// Puts nodes that are best for no connector first, then those best for fewer connectors,
		// then those of lower rank, so the node least worth keeping leads.
		final Comparator nonExtensionOrder = new Comparator()
		{
			public int compare(Object o3, Object o4)
			{
				Set s3 = (Set) backboneBestNode.get(o3);
				Set s4 = (Set) backboneBestNode.get(o4);

				int res = 0;
				if (s3 == null && s4 == null)
				{
					res = 0;
				}
				else if (s3 == null || s4 == null)
				{
					return s3 == null ? -1 : 1;
				}
				else
				{
					res = s3.size() - s4.size();
				}
				if (res != 0)
				{
					return res;
				}

				return backboneRank.getInt(o3) - backboneRank.getInt(o4);
			}
		};
		// Example with minCandidates 2: A is best for c1 and c2, B only for c3. B comes first and
		// is dropped, c3's best moves to A's edge, and A's set grows to three. The loop then
		// stops, since it never removes the last remaining node.
		nodes.sort(nonExtensionOrder);
		// drop backbone nodes that are best for too few connectors
		while (nodes.size() > 1)
		{
			Node n = nodes.firstNode();
			Set s = (Set) backboneBestNode.get(n);
			if (s == null || s.size() < minCandidates)
			{
				nodes.popNode();
				if (s != null)
				{
					s.clear();
				}


				for (EdgeCursor out = n.outEdges(); out.ok(); out.next())
				{
					Edge e = out.edge();
					BackboneEdge be = (BackboneEdge) edgeDataMap.get(e);
					// Checked before removal, because removing the edge changes the connector's
					// best edge.
					boolean isBestExt = e == be.bus.getBestEdge();
					// The edge leaves both the graph and the connector's candidate list.
					graph.removeEdge(e);
					be.remove();
					if (isBestExt)
					{
						// The connector now counts for the backbone node of its new best edge.
						Edge newBestEdge = be.bus.getBestEdge();
						s = (Set) backboneBestNode.get(newBestEdge.source());
						if (s == null)
						{
							s = new HashSet();
							backboneBestNode.set(newBestEdge.source(), s);
						}
						s.add(be.bus.getNode());
					}

				}
				// Set sizes have changed, so the order is rebuilt before the next node is
				// examined.
				nodes.sort(nonExtensionOrder);
			}
			else
			{
				break;
			}
		}

		// Maps a normalized connection point to the connector whose best edge ends there, so that
		// each point is claimed once where fixed connectors allow.
		Map pointOwners = new HashMap();
		boolean resolveShared;
		for (Iterator iterator = ctx.getConnectors().iterator(); iterator.hasNext(); )
		{
			BusRouter.BusConnector busEdge = (BusRouter.BusConnector) iterator.next();
			YPoint extensionTarget = BusRouter.normalizePoint(
					graph.getTargetPointAbs(busEdge.getBestEdge()));
			resolveShared = pointOwners.containsKey(extensionTarget);
			if (resolveShared)
			{
				resolveSharedPoint(graph, new BusRouter.BusConnector[]
				{
				(BusRouter.BusConnector) pointOwners.get(extensionTarget),
						busEdge
				}, pointOwners, edgeDataMap);
			}
			else
			{
				pointOwners.put(extensionTarget, busEdge);
			}
		}
		graph.disposeEdgeMap(edgeDataMap);
		graph.disposeNodeMap(backboneRank);
		graph.disposeNodeMap(backboneBestNode);

		// keep only the best candidate edge of each connector
		for (Iterator iterator = ctx.getConnectors().iterator(); iterator.hasNext(); )
		{
			BusRouter.BusConnector busEdge = (BusRouter.BusConnector) iterator.next();
			// popEdge takes the head, the best edge, off the list; its end becomes the connection
			// point and the edge stays in the graph, while the remaining candidates are deleted.
			busEdge.setConnectionPoint(BusRouter.normalizePoint(
					graph.getTargetPointAbs(busEdge.getCandidateEdges().popEdge())));

			for (EdgeCursor ec = busEdge.getCandidateEdges().edges(); ec.ok(); ec.next())
			{
				graph.removeEdge(ec.edge());
			}
		}
		for (Iterator iterator2 = list.iterator(); iterator2.hasNext(); )
		{
			BusNode node = (BusNode) iterator2.next();
			// A node of degree zero kept no connector edge. It is removed from the graph, from
			// dataByNode and from list itself, so list must support removal through its iterator.
			if (node.getNode().degree() == 0)
			{
				dataByNode.remove(node.getNode());
				graph.removeNode(node.getNode());
				iterator2.remove();
			}
		}
	}

	/**
	 * connectors[0] already owns the point and connectors[1] has just reached it. A fixed
	 * connector keeps the point; if both can move, the one with the smaller cost gap gives way.
	 * For example, gaps of 30 and 10 make connectors[1] move. If both are fixed, nothing changes
	 * and connectors[0] stays the owner.
	 */
	private void resolveSharedPoint(LayoutGraph graph, BusRouter.BusConnector[] connectors,
			Map pointOwners, EdgeMap edgeDataMap)
	{
		boolean[] movable = new boolean[2];
		movable[0] = !connectors[0].isFixed();
		movable[1] = !connectors[1].isFixed();
		if (movable[0] && movable[1])
		{
			double delta0 = getCostGap(connectors[0], edgeDataMap);
			double delta1 = getCostGap(connectors[1], edgeDataMap);
			if (delta0 < delta1)
			{
				pointOwners.put(
						BusRouter.normalizePoint(graph.getTargetPointAbs(connectors[1].getBestEdge())), connectors[1]);
				registerPoint(graph, connectors[0], pointOwners);
			}
			else
			{
				pointOwners.put(
						BusRouter.normalizePoint(graph.getTargetPointAbs(connectors[0].getBestEdge())), connectors[0]);
				registerPoint(graph, connectors[1], pointOwners);
			}
		}
		else if (movable[0] || movable[1])
		{
			if (movable[0])
			{
				pointOwners.put(
						BusRouter.normalizePoint(graph.getTargetPointAbs(connectors[1].getBestEdge())), connectors[1]);
				registerPoint(graph, connectors[0], pointOwners);
			}
			else
			{
				pointOwners.put(
						BusRouter.normalizePoint(graph.getTargetPointAbs(connectors[0].getBestEdge())), connectors[0]);
				registerPoint(graph, connectors[1], pointOwners);
			}
		}
	}

	/**
	 * Cost of the second candidate minus the best one, i.e. what moving to the next candidate
	 * would add; costs of 100 and 130 give 30. It needs at least two candidates in the list.
	 */
	private double getCostGap(BusRouter.BusConnector connector, EdgeMap edgeDataMap)
	{
		Edge backboneEdge = connector.getBestEdge();
		BackboneEdge be1 = (BackboneEdge) edgeDataMap.get(connector.getCandidateEdges().firstCell().succ().getInfo());
		BackboneEdge be2 = (BackboneEdge) edgeDataMap.get(backboneEdge);
		return be1.cost - be2.cost;
	}

	/**
	 * Called for the connector that gives up its point, p1 being that lost point; once candidates
	 * are dropped, the new best edge's point is claimed for it.
	 */
	private void registerPoint(LayoutGraph graph, BusRouter.BusConnector bus, Map pointOwners)
	{
		YPoint p1 = BusRouter.normalizePoint(
				graph.getTargetPointAbs(bus.getBestEdge()));
		for (Iterator candidates = bus.getCandidateEdges().iterator(); candidates.hasNext(); )
		{
			Edge other = (Edge) candidates.next();
			YPoint p2 = BusRouter.normalizePoint(
					graph.getTargetPointAbs(other));
			// Drops candidates from the front of the list, and from the graph, while their target
			// is the point just lost or one already owned. It stops at the first free one, which
			// becomes the best edge.
			if (p1.equals(p2) || pointOwners.containsKey(p2))
			{
				candidates.remove();
				graph.removeEdge(other);
			}
			else
			{
				break;
			}
		}
		pointOwners.put(BusRouter.normalizePoint(graph.getTargetPointAbs(bus.getBestEdge())), bus);
	}

	/**
	 * Every pair of backbone nodes gets an edge, mirrored in a helper graph so the spanning tree
	 * is computed apart from the layout graph; pair edges left out of the tree are then deleted.
	 */
	private void reduceToSpanningTree(LayoutGraph graph, Collection coll)
	{
		// Fewer than two nodes need no connection.
		if (coll.size() < 2)
		{
			return;
		}
		EdgeMap isEnd = graph.createEdgeMap();
		Graph helper = new Graph();
		Map edgeMap = new HashMap();
		BusNode[] nodes = new BusNode[coll.size()];
		coll.toArray(nodes);
		Node[] newNodes = new Node[nodes.length];
		for (int i = 0; i < nodes.length; i++)
		{
			newNodes[i] = helper.createNode();
			for (int j = 0; j < i; j++)
			{
				// Edges run from the earlier node j to the later node i, n(n-1)/2 in all; 4 nodes
				// give 6.
				Edge e = graph.createEdge(nodes[j].getNode(), nodes[i].getNode());
				Point2D inpoint =
						BusRouter.getIntersection(nodes[i].getSegment(),
								nodes[j].getSegment(),
								true);
				// crossing buses are joined at their intersection, all others get routed
				if (inpoint != null)
				{
					// Both ends sit on one point and the new edge has no bends, so edgeCost gives
					// this pair zero length and zero bend cost.
					YPoint p = new YPoint(inpoint.getX(), inpoint.getY());
					graph.setSourcePointAbs(e, p);
					graph.setTargetPointAbs(e, p);
				}
				else
				{
					isEnd.setBool(e, true);
				}
				Edge he = helper.createEdge(newNodes[j], newNodes[i]);
				edgeMap.put(he, e);
			}
		}
		// route only the selected edges
		router.setSphereOfAction((byte) 2);
		router.setSelectedEdgesDpKey(SUBGRAPH_KEY);
		// Only pairs whose segments don't intersect are marked for the router.
		graph.addDataProvider(SUBGRAPH_KEY, isEnd);
		stage.doLayout(graph);
		graph.removeDataProvider(SUBGRAPH_KEY);
		graph.disposeEdgeMap(isEnd);

		EdgeMap edgeCostMap = helper.createEdgeMap();
		for (EdgeCursor ec = helper.edges(); ec.ok(); ec.next())
		{
			Edge e = ec.edge();
			// true leaves out the virtual-node penalty, so only length and bends count here.
			double d = edgeCost(graph, (Edge) edgeMap.get(e), true);
			edgeCostMap.setDouble(e, d);
		}
		// Picks the n-1 pairs of least total cost that still connect all backbone nodes.
		EdgeList treeEdges = SpanningTrees.minimum(helper, edgeCostMap);


		EdgeMap isInTree = helper.createEdgeMap();
		BusRouter.markEdges(isInTree, treeEdges);
		// Tree edges stay with their routes; the other pair edges are removed from the layout
		// graph.
		for (EdgeCursor ec = helper.edges(); ec.ok(); ec.next())
		{
			Edge e = ec.edge();
			if (!isInTree.getBool(e))
			{
				graph.removeEdge((Edge) edgeMap.get(e));
			}
		}
		helper.disposeEdgeMap(edgeCostMap);
		helper.disposeEdgeMap(isInTree);
	}

	/**
	 * Moves the end segments of backbone edges that leave the range of the bus
	 * onto the bus line, otherwise centers their ports across the bus.
	 */
	private void alignEdgeEnds(LayoutGraph graph, Collection coll)
	{
		for (Iterator it = coll.iterator(); it.hasNext(); )
		{
			final BusNode node = (BusNode) it.next();
			final double buspos = node.getBusPosition();
			for (EdgeCursor ec = node.getNode().outEdges(); ec.ok(); ec.next())
			{
				Edge e = ec.edge();
				// The path lists the source port, the bends and the target port, so points[1]
				// follows the source. Example: for a horizontal bus spanning x 0 to 100 at buspos
				// 50, a path starting at (60, 48) and then (130, 48) has 130 beyond 100, so both
				// points move to y 50.
				YPoint[] points = graph.getPath(e).toArray();
				if (node.isHorizontal() &&
						(points[1].x < node.getSegment().getX1() ||
						points[1].x > node.getSegment().getX2()))
				{
					points[0] = new YPoint(points[0].x, buspos);
					points[1] = new YPoint(points[1].x, buspos);
					graph.setPath(e, new YPointPath(points));
				}
				else if (!node.isHorizontal() &&
						(points[1].y < node.getSegment().getY1() ||
						points[1].y > node.getSegment().getY2()))
				{
					points[0] = new YPoint(buspos, points[0].y);
					points[1] = new YPoint(buspos, points[1].y);
					graph.setPath(e, new YPointPath(points));
				}
				else if (node.isHorizontal())
				{
					// Within the bus range, only the port's offset across the bus is zeroed,
					// keeping its offset along the bus.
					YPoint srcPort = graph.getSourcePointRel(e);
					graph.setSourcePointRel(e, new YPoint(srcPort.x, 0d));
				}
				else
				{
					YPoint srcPort = graph.getSourcePointRel(e);
					graph.setSourcePointRel(e, new YPoint(0d, srcPort.y));
				}
			}
			for (EdgeCursor ec = node.getNode().inEdges(); ec.ok(); ec.next())
			{
				Edge e = ec.edge();
				YPoint[] points = graph.getPath(e).toArray();
				int lastIndex = points.length - 1;
				// For an incoming edge the point next to the bus is the one before the target point.
				if (node.isHorizontal() &&
						(points[lastIndex - 1].x < node.getSegment().getX1() ||
						points[lastIndex - 1].x > node.getSegment().getX2()))
				{
					points[lastIndex] = new YPoint(points[lastIndex].x, buspos);
					points[lastIndex - 1] = new YPoint(points[lastIndex - 1].x, buspos);
					graph.setPath(e, new YPointPath(points));
				}
				else if (!node.isHorizontal() &&
						(points[lastIndex - 1].y < node.getSegment().getY1() ||
						points[lastIndex - 1].y > node.getSegment().getY2()))
				{
					points[lastIndex] = new YPoint(buspos, points[lastIndex].y);
					points[lastIndex - 1] = new YPoint(buspos, points[lastIndex - 1].y);
					graph.setPath(e, new YPointPath(points));
				}
				else if (node.isHorizontal())
				{
					YPoint tgtPort = graph.getTargetPointRel(e);
					graph.setTargetPointRel(e, new YPoint(tgtPort.x, 0d));
				}
				else
				{
					YPoint tgtPort = graph.getTargetPointRel(e);
					graph.setTargetPointRel(e, new YPoint(0d, tgtPort.y));
				}
			}
		}
	}

	/**
	 * Moves each edge end at a bus node to a new node and connects the two
	 * outermost of these new nodes.
	 */
	private NodeList createEndNodes(LayoutGraph graph, Collection c)
	{
		NodeList newNodes = new NodeList();
		for (Iterator it = c.iterator(); it.hasNext(); )
		{
			BusNode end = (BusNode) it.next();
			Node busNode = end.getNode();
			// A bus node with no outgoing edges gets no end nodes, even if it has incoming ones.
			if (busNode.outDegree() == 0)
			{
				continue;
			}
			YPoint min = new YPoint(Double.MAX_VALUE,
					Double.MAX_VALUE);
			YPoint max = new YPoint(-Double.MAX_VALUE,
					-Double.MAX_VALUE);
			Node minNode = null;
			Node maxNode = null;
			// Edges are copied first because changeEdge moves them off busNode while the loop
			// runs.
			for (EdgeCursor edgeCursor = new EdgeList(busNode.edges()).edges();
					edgeCursor.ok(); edgeCursor.next())
			{
				Edge e = edgeCursor.edge();
				Node target = e.opposite(busNode);
				Node source = e.source();
				// The normalized end at the bus node becomes the new node's center.
				YPoint location = source == busNode ?
						BusRouter.normalizePoint(
								graph.getSourcePointAbs(e)) :
						BusRouter.normalizePoint(
								graph.getTargetPointAbs(e));
				Node newNode = graph.createNode();
				newNodes.add(newNode);
				graph.setCenter(newNode, location);

				// The end at busNode moves to newNode, with its port at the new node's center.
				if (e.source() == busNode)
				{
					graph.changeEdge(e, newNode, target);
					graph.setSourcePointRel(e, new YPoint(0d, 0d));
				}
				else
				{
					graph.changeEdge(e, target, newNode);
					graph.setTargetPointRel(e, new YPoint(0d, 0d));
				}
				// min and max track the extreme positions along the bus axis; the first edge sets
				// both, and the strict comparisons keep the earlier node on ties.
				double coordinate = BusRouter.getCoordinate(location, end.isHorizontal());
				if (coordinate
						< BusRouter.getCoordinate(min, end.isHorizontal()))
				{
					min = location;
					minNode = newNode;
				}
				if (coordinate
						> BusRouter.getCoordinate(max, end.isHorizontal()))
				{
					max = location;
					maxNode = newNode;
				}
			}
			// With a single edge, minNode equals maxNode and no connecting edge is made.
			if (minNode != maxNode)
				graph.createEdge(minNode, maxNode);
		}
		return newNodes;
	}


	/**
	 * Route length plus bendCost per bend, plus penaltyCost when indicateVirtualNodeDegreeCost is
	 * false and the source BusNode is virtual. Example: length 120, 2 bends, bendCost 10 and
	 * penalty 50 give 120 + 20 + 50 = 190. With false, the source must be in dataByNode.
	 */
	private double edgeCost(LayoutGraph graph, Edge backboneEdge,
			boolean indicateVirtualNodeDegreeCost)
	{
		double virtualCost = !indicateVirtualNodeDegreeCost &&
				((BusNode) dataByNode.get(backboneEdge.source())).isVirtual() ? penaltyCost : 0d;
		double bendsCost = graph.getEdgeLayout(backboneEdge).pointCount() * bendCost;
		return graph.getPath(backboneEdge).calculateLength() + bendsCost + virtualCost;
	}


	/**
	 * Creates port candidates at both ends of the bus segment and at its two sides.
	 */
	static PortCandidateSet createPortCandidates(final BusNode node, final int orderId)
	{
		PortCandidateSet candidates = new PortCandidateSet();
		if (node.isHorizontal())
		{
			// Two candidates sit at the segment ends, half the length on either side of the
			// center, and two are built from a direction alone; the vertical case does the same
			// along y, and each is added with orderId.
			candidates.add(PortCandidate.createCandidate(
					0.5 * node.getLength(), 0.0, 4), orderId);
			candidates.add(PortCandidate.createCandidate(2), orderId);
			candidates.add(PortCandidate.createCandidate(
					-0.5 * node.getLength(), 0.0, 8), orderId);
			candidates.add(PortCandidate.createCandidate(1), orderId);
			return candidates;
		}
		candidates.add(PortCandidate.createCandidate(4), orderId);
		candidates.add(PortCandidate.createCandidate(
				0.0, 0.5 * node.getLength(), 2), orderId);
		candidates.add(PortCandidate.createCandidate(8), orderId);
		candidates.add(PortCandidate.createCandidate(
				0.0, -0.5 * node.getLength(), 1), orderId);
		return candidates;
	}

	/**
	 * Walks from layouter through each core layouter while the current one is a LayoutStage and
	 * returns the first OrthogonalEdgeRouter, or null when the chain ends without one.
	 */
	static OrthogonalEdgeRouter findOrthogonalRouter(Layouter layouter)
	{
		while (layouter instanceof LayoutStage)
		{
			if (layouter instanceof OrthogonalEdgeRouter)
			{
				return (OrthogonalEdgeRouter) layouter;
			}
			layouter = ((LayoutStage) layouter).getCoreLayouter();
		}
		return null;
	}

	/**
	 * Per-candidate data: the connector, the rank of the backbone node, the routed cost and the
	 * cell holding the edge, so remove() drops it from the connector's candidates without a
	 * search.
	 */
	private static class BackboneEdge
	{
		private final BusRouter.BusConnector bus;
		private final int rank;
		private double cost;
		private ListCell cell;

		private BackboneEdge(Edge e, BusRouter.BusConnector bus, int rank)
		{
			this.bus = bus;
			this.rank = rank;
			cell = bus.getCandidateEdges().addLast(e);
		}

		private void remove()
		{
			bus.getCandidateEdges().removeCell(cell);
		}
	}
}
