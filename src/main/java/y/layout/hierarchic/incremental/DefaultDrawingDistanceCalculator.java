/*
 * Computes the minimum spacing between two neighbouring nodes of a layer by combining four
 * sub-calculators that it creates and owns. initialize pushes the configured distances into the
 * type-based calculator and a bound into the adaptive one, then readies all four. dispose releases
 * them, so initialize must run before getMinDistance. getMinDistance picks a base value from the
 * adaptive or the type-based calculator, widens it by node size, ports and an optional extra
 * source, and returns the largest result.
 */
package y.layout.hierarchic.incremental;

import y.base.Node;
import y.layout.LayoutGraph;

public class DefaultDrawingDistanceCalculator implements DrawingDistanceCalculator {
    /**
     * Defaults for the three spacing values. They reach the type-based calculator only when
     * initialize next runs, so a setter called after initialize has no effect on it until then.
     */
    private double node2NodeDistance = 30.0D;

    private double node2EdgeDistance = 15.0D;

    private double edge2EdgeDistance = 20.0D;

    /**
     * When false, getMinDistance skips the adaptive calculator and starts from the type-based
     * value.
     */
    private boolean adaptiveMinEdgeDistanceEnabled = true;

    private TypeBasedDrawingDistanceCalculator typeBasedCalculator;

    private AdaptiveEdgeDistanceCalculator minDistanceCalculator;

    private NodeSizeDistanceCalculator nodeSizeCalculator;

    private PortDistanceCalculator portCalculator;

    /**
     * Off by default; when on, nodes in different computed swim lanes get zero spacing.
     */
    private boolean swimLaneDistanceOptimizationEnabled;

    public DefaultDrawingDistanceCalculator() {
        this.typeBasedCalculator = new TypeBasedDrawingDistanceCalculator();
        this.minDistanceCalculator = new AdaptiveEdgeDistanceCalculator();
        this.nodeSizeCalculator = new NodeSizeDistanceCalculator();
        this.portCalculator = new PortDistanceCalculator();
    }

    public void initialize(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
        this.typeBasedCalculator.setEdge2EdgeDistance(getEdge2EdgeDistance());
        this.typeBasedCalculator.setNode2NodeDistance(getNode2NodeDistance());
        this.typeBasedCalculator.setNode2EdgeDistance(getNode2EdgeDistance());
        this.typeBasedCalculator.initialize(graph, layers, ldp);
        // The adaptive calculator is bounded by the larger of the edge-to-edge and node-to-edge
        // distances, e.g. 20 with the defaults of 20 and 15.
        double maxDistance = Math.max(getEdge2EdgeDistance(), getNode2EdgeDistance());
        this.minDistanceCalculator.setBound(maxDistance);
        this.minDistanceCalculator.initialize(graph, layers, ldp);
        this.nodeSizeCalculator.initialize(graph, layers, ldp);
        this.portCalculator.initialize(graph, layers, ldp);
    }

    public void dispose(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
        this.typeBasedCalculator.dispose(graph, layers, ldp);
        this.minDistanceCalculator.dispose(graph, layers, ldp);
        this.nodeSizeCalculator.dispose(graph, layers, ldp);
        this.portCalculator.dispose(graph, layers, ldp);
    }

    public boolean isAdaptiveMinEdgeDistanceEnabled() {
        return this.adaptiveMinEdgeDistanceEnabled;
    }

    public void setAdaptiveMinEdgeDistanceEnabled(boolean adaptiveMinEdgeDistanceEnabled) {
        this.adaptiveMinEdgeDistanceEnabled = adaptiveMinEdgeDistanceEnabled;
    }

    public double getMinDistance(LayoutGraph g, Layer layer, LayoutDataProvider ldp, Node from, Node to) {
        // With one side missing, a present node whose data type is 15 gets the edge-to-edge
        // distance at once, bypassing every other calculator.
        if (from == null || to == null) {
            if (from != null && ldp.getNodeData(from).getType() == 15)
                return getEdge2EdgeDistance();
            if (to != null && ldp.getNodeData(to).getType() == 15)
                return getEdge2EdgeDistance();
        }
        if (this.swimLaneDistanceOptimizationEnabled && from != null && to != null) {
            NodeData nFrom = ldp.getNodeData(from);
            NodeData nTo = ldp.getNodeData(to);
            SwimLaneDescriptor fromLD = nFrom.getSwimLaneDescriptor();
            SwimLaneDescriptor toLD = nTo.getSwimLaneDescriptor();
            // The spacing drops to zero only when both nodes carry lane descriptors with different
            // computed lane indices; otherwise the normal computation follows.
            if (fromLD != null && toLD != null)
                if (fromLD.getComputedLaneIndex() != toLD.getComputedLaneIndex())
                    return 0.0D;
        }
        double minDistance = this.adaptiveMinEdgeDistanceEnabled ? this.minDistanceCalculator.getMinDistance(g, layer, ldp, from, to) : 0.0D;
        // An adaptive value above the edge-to-edge distance is discarded: 25 against 20 becomes 0,
        // which the next check replaces with the type-based value.
        if (minDistance > getEdge2EdgeDistance())
            minDistance = 0.0D;
        // Double.MAX_VALUE or a non-positive value means there is no usable adaptive result.
        if (minDistance == Double.MAX_VALUE || minDistance <= 0.0D)
            minDistance = this.typeBasedCalculator.getMinDistance(g, layer, ldp, from, to);
        double distance = this.nodeSizeCalculator.getMinDistance(g, layer, ldp, from, to);
        // Adds the node-size amount only when it is positive: a base of 20 with 5 gives 25, while
        // with -3 it stays 20.
        minDistance = Math.max(minDistance, minDistance + distance);
        double portDistance = this.portCalculator.getMinDistance(g, layer, ldp, from, to);
        // Port and extra distances act only as lower bounds and never reduce the total.
        minDistance = Math.max(minDistance, portDistance);
        // If h.forGraph yields a non-null object for this graph, its getMinDistance result can
        // only raise the spacing.
        h edp = h.forGraph(g);
        if (edp != null) {
            distance = edp.getMinDistance(g, ldp, from, to);
            minDistance = Math.max(minDistance, distance);
        }
        return minDistance;
    }

    public double getNode2NodeDistance() {
        return this.node2NodeDistance;
    }

    public void setNode2NodeDistance(double node2NodeDistance) {
        this.node2NodeDistance = node2NodeDistance;
    }

    public double getNode2EdgeDistance() {
        return this.node2EdgeDistance;
    }

    public void setNode2EdgeDistance(double node2EdgeDistance) {
        this.node2EdgeDistance = node2EdgeDistance;
    }

    public double getEdge2EdgeDistance() {
        return this.edge2EdgeDistance;
    }

    public void setEdge2EdgeDistance(double edge2EdgeDistance) {
        this.edge2EdgeDistance = edge2EdgeDistance;
    }

    public void setSwimLaneDistanceOptimizationEnabled(boolean swimLaneDistanceOptimizationEnabled) {
        this.swimLaneDistanceOptimizationEnabled = swimLaneDistanceOptimizationEnabled;
    }

    public boolean isSwimLaneDistanceOptimizationEnabled() {
        return this.swimLaneDistanceOptimizationEnabled;
    }
}
