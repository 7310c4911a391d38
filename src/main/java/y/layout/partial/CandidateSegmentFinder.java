/*
 * Finds where a group of moved nodes can sit so that one of its node centers lines up with a fixed
 * node center. findCandidateSegments makes a horizontal pass over y offsets and then a vertical
 * pass over x offsets, pairing every moved node with every fixed node. countMatches checks each
 * offset against the center lists that collectCenterY and collectCenterX build, leaving out group
 * nodes. Each hit becomes a long CandidateSegment whose cost is the fixed node's distance to a
 * reference point, and the method returns all segments as one sorted set.
 */
package y.layout.partial;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.SortedSet;
import java.util.TreeSet;

import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.LineSegment;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.grouping.Grouping;

/**
 * Builds candidate alignment segments for placing a group of moved nodes next to fixed nodes.
 */
class CandidateSegmentFinder {
    /**
     * Each findCandidateSegments call sets these anew, so they hold the y centers of its latest
     * call, group nodes left out.
     */
    ArrayList fixedYCenters;
    ArrayList movedYCenters;
    /**
     * Each findCandidateSegments call creates this first, and the center collectors rely on it, so
     * they may only run after that.
     */
    private Grouping grouping;

    public CandidateSegmentFinder() {
    }

    // Collects horizontal and vertical segments at offsets where centers of the moved nodes line up with
    // centers of the fixed nodes; each segment carries its distance to the reference point as cost.
    public SortedSet findCandidateSegments(LayoutGraph graph, NodeList fixedNodes, NodeList movedNodes, Layerfinder.RectangleWithPreferredPoint area, YPoint referencePoint, boolean useYDistance) {
        int guard = PartialLayouter.z;
        this.grouping = new Grouping(graph);
        // Both boxes bound the nodes' layouts. The size of the moved box sets how far segments
        // reach, and its center anchors the shift computed below.
        Rectangle2D movedBox = LayoutTool.getBoundingBox(graph, movedNodes.nodes());
        Rectangle2D fixedBox = LayoutTool.getBoundingBox(graph, fixedNodes.nodes());
        // Ordered horizontal segments first, then by cost, then by hashCode. The
        // TreeSet drops a segment only when all three compare equal.
        SortedSet segments = new TreeSet(new SegmentPriorityComparator());
        // These lists must be built after the grouping exists; the vertical pass builds its own x
        // lists locally.
        this.fixedYCenters = this.collectCenterY(graph, fixedNodes);
        this.movedYCenters = this.collectCenterY(graph, movedNodes);
        // Segments reach past the fixed bounds by nodeCount times the moved width. Example: fixed
        // x from 0 to 100, 5 nodes, moved width 20 gives -100 to 200.
        double segmentStart = fixedBox.getMinX() - graph.nodeCount() * movedBox.getWidth();
        double segmentEnd = fixedBox.getMaxX() + graph.nodeCount() * movedBox.getWidth();
        boolean found = false;
        int maxDistance = 0;
        // Both passes share this set to remember offsets already tried.
        HashSet offsets = new HashSet();
        NodeCursor movedCursor = movedNodes.nodes();

        // Each round of outer handles one moved node and comes back through continue outer. Once
        // the cursor is done, control drops to the fallback and then leaves for the vertical pass,
        // and it never returns here.
        outer:
        while(true) {
            boolean hasMoved = movedCursor.ok();
            horizontal:
            while(true) {
                if (hasMoved) {
                    Node moved = movedCursor.node();
                    if (guard != 0) {
                        break;
                    }

                    NodeCursor fixedCursor = fixedNodes.nodes();
                    while(fixedCursor.ok()) {
                        Node fixed = fixedCursor.node();
                        // Example: fixed center y 200 and moved center y 40 give an offset of 160,
                        // the y shift that brings the two centers level.
                        double offset = graph.getCenterY(fixed) - graph.getCenterY(moved);
                        // Each distinct offset is evaluated once. The check uses exact Double
                        // equality, so nearly equal offsets still count as separate.
                        hasMoved = offsets.add(new Double(offset));
                        if (guard != 0) {
                            continue horizontal;
                        }

                        // hasMoved now holds whether the offset was new. Unless one of the two
                        // nodes is a group node, the pair itself lines up, so the count is at
                        // least 1; the test mainly screens out pairs that involve group nodes.
                        if (hasMoved && this.countMatches(this.fixedYCenters, this.movedYCenters, offset) > 0) {
                            double shift = movedBox.getCenterY() - graph.getCenterY(moved);
                            // Where the moved bounding box center lands once this moved node
                            // aligns with the fixed center. Example: box center 50, node center
                            // 40, fixed center 200 gives a shift of 10 and y = 210.
                            double y = graph.getCenterY(fixed) + shift;
                            // Only positions within the area, borders included, produce a segment.
                            if (y >= area.getY() && y <= area.getY() + area.getHeight()) {
                                double distance;
                                // In this mode only the vertical distance to the reference point
                                // counts.
                                if (useYDistance) {
                                    distance = Math.abs(graph.getCenter(fixed).getY() - referencePoint.getY());
                                    if (guard != 0) {
                                        distance = YPoint.distance(graph.getCenter(fixed), referencePoint);
                                    }
                                } else {
                                    // The cost is measured from the fixed node's center, not from
                                    // the segment's own position.
                                    distance = YPoint.distance(graph.getCenter(fixed), referencePoint);
                                }

                                // Truncated toward zero, so distances below 1 cost nothing.
                                int cost = (int)distance;
                                if (cost > maxDistance) {
                                    maxDistance = cost;
                                }

                                // Every horizontal segment spans the same x range from
                                // segmentStart to segmentEnd, so segments differ only in y and
                                // cost.
                                segments.add(new CandidateSegment(new YPoint(segmentStart, y), new YPoint(segmentEnd, y), cost));
                                found = true;
                            }
                        }

                        fixedCursor.next();
                        if (guard != 0) {
                            break;
                        }
                    }

                    movedCursor.next();
                    if (guard == 0) {
                        continue outer;
                    }
                }

                // Without any aligned position, fall back to the preferred point's y coordinate.
                if (!found && useYDistance) {
                    // PartialLayouter calls this method with useYDistance false, so on that path
                    // no fallback segment is added.
                    double preferredY = area.getPreferredPoint().getY();
                    int cost = (int)Math.abs(preferredY - referencePoint.getY());
                    segments.add(new CandidateSegment(new YPoint(segmentStart, preferredY), new YPoint(segmentEnd, preferredY), cost));
                }
                break;
            }

            ArrayList fixedXCenters = this.collectCenterX(graph, fixedNodes);
            ArrayList movedXCenters = this.collectCenterX(graph, movedNodes);
            // Vertical segments reach past the fixed bounds in y.
            segmentStart = fixedBox.getMinY() - graph.nodeCount() * movedBox.getHeight();
            segmentEnd = fixedBox.getMaxY() + graph.nodeCount() * movedBox.getHeight();
            found = false;
            int extraCost = 0;
            // Cleared so that horizontal offsets do not suppress equal vertical offsets.
            offsets.clear();
            movedCursor = movedNodes.nodes();

            // The vertical pass mirrors the horizontal one with x offsets. It ends by returning
            // the set, so the outer loop reaches this part only once.
            vertical:
            while(true) {
                boolean hasNext = movedCursor.ok();
                verticalNodes:
                while(hasNext) {
                    Node moved = movedCursor.node();
                    NodeCursor fixedCursor = fixedNodes.nodes();
                    while(fixedCursor.ok()) {
                        Node fixed = fixedCursor.node();
                        double offset = graph.getCenterX(fixed) - graph.getCenterX(moved);
                        // As in the horizontal pass, hasNext is reused to record whether this x
                        // offset is new.
                        hasNext = offsets.add(new Double(offset));
                        if (guard != 0) {
                            continue verticalNodes;
                        }

                        if (hasNext && this.countMatches(fixedXCenters, movedXCenters, offset) > 0) {
                            double shift = movedBox.getCenterX() - graph.getCenterX(moved);
                            // Example: box center x 30, node center x 20 and fixed center x 100
                            // give x = 110, and a vertical segment is placed there if the area's x
                            // range holds it.
                            double x = graph.getCenterX(fixed) + shift;
                            if (x >= area.getX() && x <= area.getX() + area.getWidth()) {
                                // Vertical segments always cost the Euclidean distance, whatever
                                // useYDistance says.
                                int cost = (int)YPoint.distance(graph.getCenter(fixed), referencePoint);
                                segments.add(new CandidateSegment(new YPoint(x, segmentStart), new YPoint(x, segmentEnd), cost + extraCost));
                                found = true;
                            }
                        }

                        fixedCursor.next();
                        if (guard != 0) {
                            break;
                        }
                    }

                    movedCursor.next();
                    if (guard == 0) {
                        continue vertical;
                    }
                    break;
                }

                if (Graph.z) {
                    guard++;
                    PartialLayouter.z = guard;
                }

                return segments;
            }
        }
    }

    // Counts the pairs whose shifted value lies within half a unit of a reference value.
    private int countMatches(ArrayList reference, ArrayList shifted, double offset) {
        int guard = PartialLayouter.z;
        int count = 0;
        double tolerance = 0.5D;

        // Every shifted value is tested against every reference value, so the work is the product
        // of the two list sizes. Each matching pair adds one, and an empty list gives 0.
        for(int i = 0; i < shifted.size(); ++i) {
            if (guard != 0) {
                break;
            }

            for(int j = 0; j < reference.size(); ++j) {
                // order is a three-way comparison of shiftedValue with ref + 0.5, and only its
                // negative case is used below.
                double shiftedValue = (Double)shifted.get(i) + offset;
                double upperBound = (Double)reference.get(j) + tolerance;
                int order = shiftedValue < upperBound ? -1 : (shiftedValue == upperBound ? 0 : 1);
                if (guard != 0) {
                    break;
                }

                // The match range is half-open, [ref - 0.5, ref + 0.5). With ref 10, a shifted
                // value of 9.5 counts but 10.5 does not.
                if (order < 0 && (Double)shifted.get(i) + offset >= (Double)reference.get(j) - tolerance) {
                    ++count;
                }

                if (guard != 0) {
                    break;
                }
            }

            if (guard != 0) {
                break;
            }
        }

        return count;
    }

    /**
     * Returns the y centers of the non-group nodes as Double values in cursor order; an empty
     * list, or one holding only group nodes, gives an empty result.
     */
    private ArrayList collectCenterY(LayoutGraph graph, NodeList nodes) {
        int guard = PartialLayouter.z;
        ArrayList centers = new ArrayList();
        NodeCursor cursor = nodes.nodes();

        while(cursor.ok()) {
            Node node = cursor.node();
            // Group nodes are left out. This relies on the grouping created at the start of
            // findCandidateSegments.
            if (!this.grouping.isGroupNode(node)) {
                centers.add(new Double(graph.getCenterY(node)));
            }

            cursor.next();
            if (guard != 0) {
                break;
            }
        }

        return centers;
    }

    /**
     * Works like collectCenterY but for x; findCandidateSegments calls it only for the vertical
     * pass.
     */
    private ArrayList collectCenterX(LayoutGraph graph, NodeList nodes) {
        int guard = PartialLayouter.z;
        ArrayList centers = new ArrayList();
        NodeCursor cursor = nodes.nodes();

        while(cursor.ok()) {
            Node node = cursor.node();
            if (!this.grouping.isGroupNode(node)) {
                centers.add(new Double(graph.getCenterX(node)));
            }

            cursor.next();
            if (guard != 0) {
                break;
            }
        }

        return centers;
    }

    /**
     * Orders the returned set: all horizontal segments come before vertical ones, and cheaper
     * before dearer within each kind. Example: horizontal costs 40 and 25 and a vertical cost 10
     * come out as 25, 40, then 10.
     */
    private static class SegmentPriorityComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            CandidateSegment first = (CandidateSegment)o1;
            CandidateSegment second = (CandidateSegment)o2;
            if (first.isHorizontal() && !second.isHorizontal()) {
                return -1;
            } else if (!first.isHorizontal() && second.isHorizontal()) {
                return 1;
            } else {
                // Costs come from truncated absolute distances and are never negative, so the sign
                // of their difference decides the order.
                int costDifference = first.getCost() - second.getCost();
                if (costDifference < 0) {
                    return -1;
                } else if (costDifference > 0) {
                    return 1;
                } else {
                    // Distinct segments with equal cost are told apart by hashCode, so both stay
                    // in the set unless their hash codes are equal.
                    int hashDifference = first.hashCode() - second.hashCode();
                    if (hashDifference < 0) {
                        return -1;
                    } else {
                        return hashDifference > 0 ? 1 : 0;
                    }
                }
            }
        }
    }

    /**
     * Orders line segments by how far their first end point lies from the reference point in y,
     * nearer first. Example: with reference y 100, segments at y 130 and 90 give 30 - 10 = 20, so
     * the one at 90 comes first.
     */
    private static class YDistanceComparator implements Comparator {
        private YPoint reference;

        YDistanceComparator(YPoint reference) {
            this.reference = reference;
        }

        public int compare(Object o1, Object o2) {
            LineSegment first = (LineSegment)o1;
            LineSegment second = (LineSegment)o2;
            double firstY = first.getFirstEndPoint().getY();
            double secondY = second.getFirstEndPoint().getY();
            // The difference is cast to int, so distances less than one unit apart compare as
            // equal.
            return (int)(Math.abs(firstY - this.reference.getY()) - Math.abs(secondY - this.reference.getY()));
        }
    }
}
