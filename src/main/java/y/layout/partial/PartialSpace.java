/*
 * Keeps the placement state of one node or component in grid-cell units. updateCandidate turns the
 * free region into a candidate area for the node center and grows each obstacle in rectangles by
 * the node size into the expanded list. After that, isPointFree tests a grid point against both,
 * isExhausted reports when nothing fits, and getCandidateSize ranks spaces by how much room
 * remains. updateCandidate must run before these tests, since the expanded list starts empty and
 * the candidate starts null.
 */
package y.layout.partial;

import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * Per-node placement state. It combines an optional free region with obstacle rectangles and tests
 * candidate node centers in grid-cell units.
 */
class PartialSpace {
    /**
     * Null means no region limits placement; PartialLayouter sets it to the search area.
     */
    public YRectangle freeRegion = null;
    /**
     * Obstacles in layout coordinates; updateCandidate converts them to cells.
     */
    public YList rectangles = new YList();
    public boolean pending = false;
    private YList expandedRectangles = new YList();
    private YRectangle candidate = null;
    /**
     * When false, isPointFree ignores the candidate and checks only the obstacles.
     */
    private boolean available = true;

    public boolean getAvailable() {
        return this.available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * Sets the candidate area for the node center, in grid cells. It tries a full fit first. If
     * only the width fits, it uses a flat row along the bottom edge. If only the height fits, it
     * uses a column at the horizontal middle. Otherwise the candidate is null. Each obstacle,
     * grown by the node size, is appended to the expanded list.
     */
    void updateCandidate(YRectangle nodeBounds, double gridSize) {
        int guard = PartialLayouter.z;
        double halfWidth = nodeBounds.getWidth() / 2.0D;
        double halfHeight = nodeBounds.getHeight() / 2.0D;
        placement:
        {
            // Without a free region the candidate keeps whatever it held before, which is null at
            // first.
            if (this.freeRegion != null) {
                // Region the node center may occupy while the node stays inside the free region.
                if (nodeBounds.getWidth() <= this.freeRegion.getWidth() && nodeBounds.getHeight() <= this.freeRegion.getHeight()) {
                    // Example: region (0,0,100,60), node 20x10, grid 10. The center area is
                    // (10,5,80,50), which rounds inward to cells (1,1,7,4).
                    this.candidate = toGridRect(new YRectangle(this.freeRegion.getX() + halfWidth, this.freeRegion.getY() + halfHeight, this.freeRegion.getWidth() - nodeBounds.getWidth(), this.freeRegion.getHeight() - nodeBounds.getHeight()), gridSize, false);
                    if (guard == 0) {
                        break placement;
                    }
                }

                if (nodeBounds.getWidth() <= this.freeRegion.getWidth()) {
                    // The height is zero here, so toGridRect still yields one row of cells.
                    this.candidate = toGridRect(new YRectangle(this.freeRegion.getX() + halfWidth, this.freeRegion.getY() + this.freeRegion.getHeight(), this.freeRegion.getWidth() - nodeBounds.getWidth(), 0.0D), gridSize, false);
                    if (guard == 0) {
                        break placement;
                    }
                }

                // Example: region (0,0,100,60) with a node of 120x10 gives a column at x 50, from
                // y 5 and 50 high, which becomes cells (5,1,1,4).
                if (nodeBounds.getHeight() <= this.freeRegion.getHeight()) {
                    this.candidate = toGridRect(new YRectangle(this.freeRegion.getX() + this.freeRegion.getWidth() / 2.0D, this.freeRegion.getY() + halfHeight, 0.0D, this.freeRegion.getHeight() - nodeBounds.getHeight()), gridSize, false);
                    if (guard != 0) {
                        this.candidate = null;
                    }
                } else {
                    // Neither dimension fits, so isExhausted reports true for this region.
                    this.candidate = null;
                }
            }
        }

        YCursor cursor;
        // Entries accumulate across calls, because expandedRectangles is only ever appended to
        // here.
        if (this.rectangles != null) {
            cursor = this.rectangles.cursor();

            do {
                if (!cursor.ok()) {
                    return;
                }

                // Grow each obstacle by the node size so that node centers can be tested against it.
                YRectangle obstacle = (YRectangle)cursor.current();
                YRectangle expanded = new YRectangle(obstacle.getX() - halfWidth, obstacle.getY() - halfHeight, obstacle.getWidth() + nodeBounds.getWidth(), obstacle.getHeight() + nodeBounds.getHeight());
                // Rounded outward so that any cell a blocked center could touch is covered.
                // Example: obstacle (15,15,10,10), node 20x10, grid 10. The grown rectangle is
                // (5,10,30,20), which becomes cells (0,1,4,3).
                this.expandedRectangles.add(toGridRect(expanded, gridSize, true));
                cursor.next();
            } while(guard == 0);
        }

    }

    // Converts to grid cells: an enclosing rectangle is rounded outward, otherwise inward with at least one cell.
    static YRectangle toGridRect(YRectangle rect, double gridSize, boolean enclosing) {
        // Null input passes through as null, so a missing candidate stays missing.
        if (rect == null) {
            return null;
        } else if (enclosing) {
            // Rounding outward floors the origin, and each size gets one more cell after ceil.
            return new YRectangle((int)Math.floor(rect.x / gridSize), (int)Math.floor(rect.y / gridSize), (int)Math.ceil(rect.width / gridSize) + 1, (int)Math.ceil(rect.height / gridSize) + 1);
        } else {
            // Zero or tiny sizes still give a width and height of 1, so a flat row or column stays
            // testable.
            return new YRectangle((int)Math.ceil(rect.x / gridSize), (int)Math.ceil(rect.y / gridSize), Math.max(1, (int)Math.floor(rect.width / gridSize) - 1), Math.max(1, (int)Math.floor(rect.height / gridSize) - 1));
        }
    }

    /**
     * True only when a free region was set and the node fits nowhere in it. Without a free region
     * this is never true.
     */
    boolean isExhausted() {
        // A node that got a candidate never counts as exhausted, even when obstacles block every
        // cell of it.
        return this.freeRegion != null && this.candidate == null;
    }

    /**
     * The candidate diagonal in grid cells, rounded up; a 3x4 candidate gives 5. With no candidate
     * it is Integer.MAX_VALUE, so it ranks as the largest.
     */
    int getCandidateSize() {
        int size;
        if (this.candidate != null) {
            size = (int)Math.ceil(Math.sqrt(this.candidate.getWidth() * this.candidate.getWidth() + this.candidate.getHeight() * this.candidate.getHeight()));
        } else {
            size = Integer.MAX_VALUE;
        }

        return size;
    }

    /**
     * The point must be in grid cells, like the stored rectangles. A point inside any expanded
     * obstacle is rejected. When available and a candidate exists, the point must also lie in the
     * candidate. Otherwise any unblocked point is accepted.
     */
    boolean isPointFree(YPoint point) {
        int guard = PartialLayouter.z;
        boolean inside;
        check:
        {
            // Any expanded obstacle that contains the point rejects it at once; because
            // containsPoint is inclusive, points on an obstacle's border are blocked too.
            if (this.expandedRectangles != null) {
                YCursor cursor = this.expandedRectangles.cursor();

                do {
                    if (!cursor.ok()) {
                        break;
                    }

                    inside = containsPoint((YRectangle)cursor.current(), point);
                    if (guard != 0) {
                        break check;
                    }

                    if (inside) {
                        return false;
                    }

                    cursor.next();
                } while(guard == 0);
            }

            inside = this.getAvailable();
        }

        // Example: with candidate (1,1,7,4), point (9,2) is refused while the space is available,
        // but accepted once setAvailable(false) has been called.
        if (inside && this.candidate != null) {
            return containsPoint(this.candidate, point);
        } else {
            return true;
        }
    }

    /**
     * Inclusive on all four edges, so a point exactly on the right or bottom border counts as
     * inside.
     */
    private static boolean containsPoint(YRectangle rect, YPoint point) {
        // Width and height are spans, so candidate (1,1,7,4) accepts x from 1 to 8 and y from 1 to
        // 5.
        return point.x >= rect.x && point.x - rect.x <= rect.width && point.y >= rect.y && point.y - rect.y <= rect.height;
    }
}
