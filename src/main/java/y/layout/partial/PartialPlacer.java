/*
 * Moves groups of nodes of a LayoutGraph, together with their inner edges and edge labels, to
 * nearby positions where they do not overlap the rest of the drawing. Each group becomes a
 * ComponentItem. Its elements are rasterized into an OccupancyGrid of square cells of side
 * cellSize, and the elements of every other group are rasterized into a second grid that acts as
 * the obstacle. layoutComponents and layoutPartial visit the movable items in turn. findCandidate
 * searches rings of growing radius for an offset that puts the item's center on supplied
 * axis-parallel segments or on their crossings, while tryPlace searches the same rings for any
 * free offset, optionally within a PartialSpace. The grid's accumulated offset in cells,
 * multiplied by cellSize, is the translation applied to the item. startTime, layoutGraph and
 * components are set at the start of each layout call, and cellSize is replaced per item when
 * adaptiveCellSize is on and restored afterwards.
 */
package y.layout.partial;

import java.awt.geom.Rectangle2D;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.geom.IntersectionAlgorithm;
import y.geom.LineSegment;
import y.geom.OrientedRectangle;
import y.geom.PlaneObject;
import y.geom.YCircle;
import y.geom.YLineSegmentCursor;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelModel;
import y.layout.LayoutGraph;
import y.layout.NodeLabelLayout;
import y.layout.NodeLayout;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.util.Maps;

/** 
 * This class performs the partial placement.
 */
class PartialPlacer {
  /**
   * Used in two ways. The adaptive cell size is chosen so that the padded bounding box of the
   * moved item covers about this many cells, and least-overlap ("wide") searching is allowed when
   * the item's grid has fewer cells than this. Example: a 100 by 50 box with padding 15 gives
   * 130*80 = 10400; 10400/150 is about 69.3, its square root is about 8.33, so cellSize becomes 9.
   */
  private static final int CELL_AREA_LIMIT = 150;
  /**
   * Caps how many segments are taken from a segment set, counted separately for vertical and for
   * horizontal ones. The counter is incremented before the test, so at most 99 of each orientation
   * are kept and later ones in iteration order are skipped.
   */
  private static final int MAX_SEGMENTS = 100;

  /**
   * Set by each layout call; PlacementItem and buildGrid read edge paths and node layouts from it.
   */
  private LayoutGraph layoutGraph;
  /**
   * Side length of one grid cell in layout units; every grid coordinate in this class is
   * floor(coordinate / cellSize).
   */
  private double cellSize = 10;

  /**
   * Integer.MAX_VALUE means no limit; any other value is turned into a number of cells by
   * computeLimit.
   */
  private int maxLength = Integer.MAX_VALUE;

  /**
   * Step between successive search radii, in layout units. It is converted to cells and raised to
   * at least one cell, so the radius loops always advance.
   */
  private int gap = 10;
  /**
   * Added on every side of the moved item's node boxes when that item's own grid is built, and to
   * its bounding box when the adaptive cell size is computed; obstacle nodes are not padded.
   */
  private int padding = 15;
  /**
   * In layout units; divided by cellSize to select nearby segments and to bound how far a crossing
   * may lie from the item's center.
   */
  private int searchDistance = 200;

  /**
   * When true, least-overlap placement and clamping to the free region are off, an exhausted space
   * does not stop the search, and tryPlace may fall back to a search over all obstacles.
   */
  private boolean keepExisting = false;
  private Grouping grouping;
  /**
   * ComponentItems of the current layout call; collectBlockers treats every item except the one
   * being placed as an obstacle.
   */
  private YList components;

  private boolean skipLabels = true;
  private boolean dense = false;
  private boolean skipEdges = false;
  /**
   * Milliseconds allowed per layout call, measured from startTime; once exceeded, the remaining
   * items are skipped and running ring searches stop.
   */
  private long timeLimit = 1000;
  private long startTime;
  private boolean shiftEnabled = true;
  private boolean markCrossings = false;
  private boolean adaptiveCellSize = true;

  private boolean compact = true;

  /**
   * Get whether free cells enclosed by occupied cells are left free.
   * The default value is <code>true</code>.
   */
  public boolean getCompact() {
    return compact;
  }

  /**
   * Set whether free cells enclosed by occupied cells are left free.
   * When disabled, such cells are treated as occupied.
   * The default value is <code>true</code>.
   */
  public void setCompact(boolean compact) {
    this.compact = compact;
  }

  /**
   * Get adaptive cell size.
   */
  public boolean getAdaptiveCellSize() {
    return adaptiveCellSize;
  }

  /**
   * Enable/disable adaptive cell size setting depending on component size.
   */
  public void setAdaptiveCellSize(boolean adaptiveCellSize) {
    this.adaptiveCellSize = adaptiveCellSize;
  }

  /**
   * Gets whether lines through the centers of already placed components
   * are used as additional candidate segments.
   * The default value is <code>false</code>.
   */
  public boolean getMarkCrossings() {
    return markCrossings;
  }

  /**
   * Specifies whether lines through the centers of already placed components
   * are used as additional candidate segments.
   * The default value is <code>false</code>.
   */
  public void setMarkCrossings(boolean markCrossings) {
    this.markCrossings = markCrossings;
  }

  /**
   * Get the search distance for considering intersections.
   * Intersections that are outside of this distance to the placed element are
   * less important.
   */
  public int getSearchDistance() {
    return searchDistance;
  }

  /**
   * Set the search distance for considering intersections.
   * Intersections that are outside of this distance to the placed element are
   * less important.
   */
  public void setSearchDistance(int searchDistance) {
    this.searchDistance = searchDistance;
  }

  /**
   * Get whether alignment clamping to free space is enabled.
   */
  public boolean getShiftEnabled() {
    return shiftEnabled;
  }

  /**
   * Set whether alignment clamping to free space is enabled.
   */
  public void setShiftEnabled(boolean shiftEnabled) {
    this.shiftEnabled = shiftEnabled;
  }

  /**
   * Get whether labels are ignored in placement.
   */
  public boolean getSkipLabels() {
    return skipLabels;
  }

  /**
   * Set whether labels are ignored in placement.
   */
  public void setSkipLabels(boolean skipLabels) {
    this.skipLabels = skipLabels;
  }

  /**
   * Get the timelimit for a placement operation.
   */
  public long getTimeLimit() {
    return timeLimit;
  }

  /**
   * Set the timelimit for a placement operation.
   */
  public void setTimeLimit(long timeLimit) {
    this.timeLimit = timeLimit;
  }

  /**
   * Get whether nodes are ignored in placement.
   */
  public boolean getDense() {
    return dense;
  }

  /**
   * Set whether nodes are ignored in placement.
   */
  public void setDense(boolean dense) {
    this.dense = dense;
  }

  /**
   * Get whether edges are ignored in placement.
   */
  public boolean getSkipEdges() {
    return skipEdges;
  }

  /**
   * Get additional padding around the nodes.
   */
  public int getPadding() {
    return padding;
  }

  /**
   * Set additional padding around the nodes.
   */
  public void setPadding(int padding) {
    this.padding = padding;
  }

  /**
   * Set whether edges are ignored in placement.
   */
  public void setSkipEdges(boolean skipEdges) {
    this.skipEdges = skipEdges;
  }

  /**
   * Get the distance between successive search steps.
   */
  public int getGap() {
    return gap;
  }

  /**
   * Set the distance between successive search steps.
   */
  public void setGap(int gap) {
    this.gap = gap;
  }

  public boolean getKeepExisting() {
    return keepExisting;
  }

  public void setKeepExisting(boolean keepExisting) {
    this.keepExisting = keepExisting;
  }

  /**
   * Get the maximum length to search for collisions.
   */
  public int getMaxLength() {
    return maxLength;
  }

  /**
   * Set the maximum length to search for collisions.
   */
  public void setMaxLength(int maxLength) {
    this.maxLength = maxLength;
  }

  /**
   * Get the size of each cell in the grid.
   */
  public double getCellSize() {
    return cellSize;
  }

  /**
   * Set the size of each cell in the grid.
   */
  public void setCellSize(double cellSize) {
    this.cellSize = cellSize;
  }

  /**
   * Computes the maximum distance to search for collisions with other nodes.
   */
  private int computeLimit(PartialSpace space) {
    // Example: maxLength 95 and cellSize 10 give floor(9.5) = 9 cells. With a space, the smaller
    // of that value and the space's candidate size is used. Integer.MAX_VALUE passes through
    // undivided, so it still means unlimited.
    int limit = ((maxLength == Integer.MAX_VALUE)
                 ? Integer.MAX_VALUE
                 : (int) Math.floor(maxLength / cellSize));
    if(space != null) {
      limit = Math.min(limit, space.getCandidateSize());
    }
    return limit;
  }

  /**
   * Places the components given as node lists. All nodes that are not
   * contained in any of the lists form one fixed component that acts
   * as an obstacle.
   */
  public void layoutFixedComponents(LayoutGraph graph,
                                    NodeList[] fixed,
                                    Map settings,
                                    Map segments) {
    // Maps each node to the NodeList object it appears in, so the list itself serves as the
    // component id; a node listed twice ends up with the later list.
    NodeMap nodeComponent = graph.createNodeMap();
    // Every node not in any list gets this id. layoutComponents compares ids against it with
    // equals to mark that component as fixed.
    String fixedId = "fixed component";

    for(int i = 0; i < fixed.length; i++) {
      NodeList comp = fixed[i];
      for(NodeCursor nc = comp.nodes();
          nc.ok();
          nc.next()) {
        nodeComponent.set(nc.node(), comp);
      }
    }
    for(NodeCursor nc = graph.nodes();
        nc.ok();
        nc.next()) {
      Node node = nc.node();
      if(nodeComponent.get(node) == null) {
        nodeComponent.set(node, fixedId);
      }
    }
    layoutComponents(graph, nodeComponent, fixedId, settings, segments);
    // The map is only needed while placing, so it is released once layoutComponents returns.
    graph.disposeNodeMap(nodeComponent);
  }

  /**
   * Layout components, place them using a min distance to obstacles.
   * Nodes whose component id equals <code>fixedId</code> are treated as fixed.
   */
  public void layoutComponents(LayoutGraph graph,
                               DataProvider nodeComponent,
                               Object fixedId,
                               Map settings,
                               Map segments) {
    // The time limit is measured from here, so it applies to each call separately.
    startTime = System.currentTimeMillis();
    layoutGraph = graph;
    // A Grouping is built only when the graph has group data registered, and it is disposed after
    // placement.
    if(layoutGraph.getDataProvider(GroupingKeys.GROUP_DPKEY) != null) {
      grouping = new Grouping(graph);
    }

    // group all components into lists
    HashMap componentLists = new HashMap();
    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Object key;
      Node node = nc.node();
      // Every node must carry a component id; a missing id aborts the call before any node is
      // moved.
      if((key = nodeComponent.get(node)) == null) {
        throw new RuntimeException("found node without component id");
      }
      // Nodes are grouped by the equals/hashCode of their ids, and components are later visited in
      // HashMap key order, not in node order.
      if(componentLists.containsKey(key)) {
        ((NodeList) componentLists.get(key)).add(node);
      }
      else {
        NodeList list = new NodeList();
        list.add(node);
        componentLists.put(key, list);
      }
    }

    // convert all the component lists into items
    components = new YList();
    for(Iterator it = componentLists.keySet().iterator(); it.hasNext();) {
      Object key = it.next();
      NodeList comp = ((NodeList)componentLists.get(key));
      // No edge selection is passed, so each component includes every edge whose two ends both
      // belong to it, plus the labels of those edges.
      components.add(new ComponentItem(key, comp, key.equals(fixedId), null));
    }

    // nothing is placed when edges, labels and nodes are all ignored
    if(!getSkipEdges() || !getSkipLabels() || !getDense()) {
      // Centers of the items placed so far in this call, in placement order; with markCrossings
      // they become extra candidate lines for later items.
      YList crossings = new YList();

      // do actual placement
      for(YCursor mainC = components.cursor(); mainC.ok(); mainC.next()) {
        ComponentItem item = (ComponentItem) mainC.current();
        // Fixed items stay where they are. Once the time limit is used up, every remaining item
        // also stays, although the loop still visits them.
        if(item.getFixed() || !hasTimeLeft()) {
          continue;
        }
        // Both maps are keyed by component id and either may be null. segments gives a sorted set
        // of axis-parallel candidate segments in layout units; settings gives the PartialSpace for
        // the item.
        SortedSet segs = segments == null ? null : (SortedSet)segments.get(item.getKey());
        PartialSpace space = settings == null ? null :
                             (PartialSpace)settings.get(item.getKey());
        if(segs != null) {
          YRectangle mainBbox = item.getBounds();
          // add lines through the centers of the components placed so far
          if(markCrossings) {
            // The lines are added to the caller's own set, so they remain in the segments map
            // after this call.
            addPointObstacles(mainBbox, segs, crossings);
          }

          // A non-null candidate means findCandidate has already translated the item onto it; null
          // leads to the free search in tryPlace.
          Candidate candidate = findCandidate(item, space, segs, false);

          if(candidate == null) {
            tryPlace(item, space);
          }
          else if(shiftEnabled && candidate != null) {
            // Snapping puts the item's center exactly on the original segment, removing the
            // rounding to whole cells.
            alignToCandidate(item, candidate);
          }
        }
        else {
          tryPlace(item, space);
        }
        // Read after the item has moved, so later items see where this one ended up.
        YRectangle placedBbox = item.getBounds();
        crossings.add(new YPoint(placedBbox.x+0.5*placedBbox.width,
                                 placedBbox.y+0.5*placedBbox.height));
      }
    }

    if(grouping != null) {
      grouping.dispose();
      grouping = null;
    }
  }

  /**
   * Same placement as layoutComponents, but for exactly two components. The nodes in the list
   * passed as fixed form the item that is moved, and the nodes for which selection is true form
   * the obstacle item; both items use edgeSelection to pick their edges. isFixedMovable restricts
   * the candidate segments to horizontal ones.
   */
  public void layoutPartial(LayoutGraph graph,
                            DataProvider selection, DataProvider edgeSelection,
                            NodeList fixed, PartialSpace space, 
                            SortedSet segs,
                            boolean isFixedMovable) {
    startTime = System.currentTimeMillis();
    layoutGraph = graph;
    if(layoutGraph.getDataProvider(GroupingKeys.GROUP_DPKEY) != null) {
      grouping = new Grouping(graph);
    }
    components = new YList();
    // The list object doubles as the key, and false marks this item as the one to move.
    components.add(new ComponentItem(fixed, fixed, false, edgeSelection));
    NodeList nodes = new NodeList();

    // the nodes marked by selection form a fixed component
    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      if(selection.getBool(node)) {
        nodes.add(node);
      }
    }
    // A node in both lists appears in both items, so it is moved and also counts as an obstacle.
    components.add(new ComponentItem(nodes, nodes, true, edgeSelection));

    // do the actual placement
    if(!getSkipEdges() || !getSkipLabels() || !getDense()) {
      for(YCursor mainC = components.cursor(); mainC.ok(); mainC.next()) {
        ComponentItem mainCur = (ComponentItem) mainC.current();
        if(mainCur.getFixed() || !hasTimeLeft()) {
          continue;
        }
        // A missing or empty segment set goes straight to the free search.
        if(segs != null && !segs.isEmpty()) {
          Candidate candidate = findCandidate(mainCur, space, segs, isFixedMovable);
          if(candidate == null) {
            tryPlace(mainCur, space);
          }
          else if(shiftEnabled && candidate != null) {
            alignToCandidate(mainCur, candidate);
          }
        }
        else {
          tryPlace(mainCur, space);
        }
        // Runs after either placement path and pulls the item back into the space's free region if
        // it ended up partly outside.
        if(shiftEnabled && !keepExisting) {
          clampToRegion(mainCur, space);
        }
      }
    }

    if(grouping != null) {
      grouping.dispose();
      grouping = null;
    }
  }

  private void addPointObstacles(YRectangle mainBbox,
                                 SortedSet segs,
                                 YList crossings) {
    for(YCursor c = crossings.cursor();
        c.ok();
        c.next()) {
      YPoint crossing = (YPoint)c.current();
      double distance = distanceToRectangle(mainBbox, crossing);
      if(distance < 500) {
        segs.add(new Obstacle(new YPoint(crossing.x-5000, crossing.y),
                              new YPoint(crossing.x+5000, crossing.y),
                              (int)distance));
        segs.add(new Obstacle(new YPoint(crossing.x, crossing.y-5000),
                              new YPoint(crossing.x, crossing.y+5000),
                              (int)distance));
      }
    }
  }

  /**
   * Sort the candidate list using lexigraphical ordering.
   * First sorting criterion is the number of sources, descending.
   * Second criterion is the priority associated with each source,
   * ascending (smaller priority order first).
   */
  void sortCandidates(YList candidates) {
    // Example: a crossing candidate with two sources comes before any single-segment candidate,
    // and two single-segment candidates with priorities 40 and 100 are ordered 40 first.
    Comparator comp =
        new Comparator() {
          public int compare(Object c1, Object c2) {
            int d = ((Candidate) c1).sources.size() -
                    ((Candidate) c2).sources.size();
            if(d < 0) {
              return 1;
            }
            else if(d > 0) {
              return -1;
            }
            d = ((Candidate) c1).priority -
                ((Candidate) c2).priority;
            if(d > 0) {
              return 1;
            }
            else if(d < 0) {
              return -1;
            }
            return 0;
          }
        };
    candidates.sort(comp);
  }

  /**
   * Converts the AWT rectangle and delegates to the YRectangle overload.
   */
  static double distanceToRectangle(Rectangle2D rect, YPoint p) {
    return distanceToRectangle(new YRectangle(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight()), p);
  }

  /**
   * Returns zero for a point the rectangle contains; otherwise returns the smallest distance from
   * the point to any of the four sides, each measured with distanceToSegment.
   */
  static double distanceToRectangle(YRectangle rect, YPoint p) {
    if(rect.contains(p.x, p.y)) {
      return 0;
    }
    double minD = Double.MAX_VALUE;
    YPoint lowerLeft = new YPoint(rect.getX(), rect.getY());
    YPoint upperLeft = new YPoint(lowerLeft.x, lowerLeft.y + rect.getHeight());
    YPoint upperRight = new YPoint(upperLeft.x + rect.getWidth(), upperLeft.y);
    YPoint lowerRight = new YPoint(upperRight.x, lowerLeft.y);
    minD = Math.min(minD, distanceToSegment(new LineSegment(lowerLeft, upperLeft), p));
    minD = Math.min(minD, distanceToSegment(new LineSegment(lowerRight, upperRight), p));
    minD = Math.min(minD, distanceToSegment(new LineSegment(lowerLeft, lowerRight), p));
    minD = Math.min(minD, distanceToSegment(new LineSegment(upperLeft, upperRight), p));

    return minD;
  }

  /**
   * Aligns the item with each source segment of the candidate. A vertical segment moves the item
   * in x so its center lies on the segment's x; any other segment moves it in y onto the segment's
   * y. A crossing of a vertical and a horizontal segment therefore aligns both axes. The source is
   * the unscaled segment kept by toGridSegment, so the alignment is in layout units, not cells.
   */
  private void alignToCandidate(ComponentItem mainCur,
                                Candidate candidate) {
    YRectangle mainBounds = mainCur.getBounds();
    YPoint mainCenter = new YPoint(mainBounds.x+0.5*mainBounds.width,
                                   mainBounds.y+0.5*mainBounds.height);
    if(!candidate.sources.isEmpty()) {
      for(YCursor sc = candidate.sources.cursor(); sc.ok(); sc.next()) {
        LineSegment ls = ((Obstacle)sc.current()).getSource();
        if(ls.getFirstEndPoint().getX() == ls.getSecondEndPoint().getX()) {
          mainCur.translate(ls.getFirstEndPoint().getX()-mainCenter.getX(), 0);
        }
        else {
          mainCur.translate(0, ls.getFirstEndPoint().getY()-mainCenter.getY());
        }
      }
    }
  }

  /**
   * Does nothing without a space, without a free region, or while the space is pending. Otherwise,
   * on each axis where the item's bounds leave the region: if the region is narrower than the
   * item, the item is centered on it; else the item is shifted so its overflowing side meets the
   * region's edge. Example: with a region spanning x 0 to 100, an item spanning x -20 to 30 is
   * shifted by +20, and an item 120 wide is centered at x 50.
   */
  private void clampToRegion(ComponentItem mainCur,
                             PartialSpace space) {

    if((space == null) || (space != null && space.freeRegion == null) || (space.pending == true)) return;
    YRectangle spaceBounds = space.freeRegion;
    YPoint spaceCenter = new YPoint(spaceBounds.x+0.5*spaceBounds.width,
                                   spaceBounds.y+0.5*spaceBounds.height);

    YRectangle mainBounds = mainCur.getBounds();
    YPoint mainCenter = new YPoint(mainBounds.x+0.5*mainBounds.width,
                                   mainBounds.y+0.5*mainBounds.height);

    // check if spaceBounds contains mainBounds
    if(!spaceBounds.contains(mainBounds)){
        if(spaceBounds.getWidth() < mainBounds.getWidth()) {
            mainCur.translate(spaceCenter.x-mainCenter.x, 0);
        } else {
            // move in the inside of spaceBounds
            if(spaceBounds.x > mainBounds.x) {
                mainCur.translate(spaceBounds.x-mainBounds.x, 0);
            } else if(spaceBounds.x+spaceBounds.width < mainBounds.x+mainBounds.width) {
                mainCur.translate(spaceBounds.x+(spaceBounds.width)-mainBounds.x-mainBounds.width, 0);
            }
        }
        if(spaceBounds.getHeight() < mainBounds.getHeight()) {
            mainCur.translate(0, spaceCenter.y-mainCenter.y);
        } else {
            // move in the inside of spaceBounds
            if(spaceBounds.y > mainBounds.y) {
                mainCur.translate(0, spaceBounds.y-mainBounds.y);
            } else if(spaceBounds.y+spaceBounds.height < mainBounds.y+mainBounds.height){
                mainCur.translate(0, spaceBounds.y+(spaceBounds.height)-mainBounds.y-mainBounds.height);
            } 
        }
    } 
  }
  
  /**
   * Works with v = p2 - p1 and w = p - p1. If w·v <= 0, the nearest point is p1. Otherwise w
   * becomes p2 - p; if that still projects positively onto v, its squared projection is
   * subtracted, leaving the squared perpendicular distance, and if not, the distance to p2
   * remains. Example: segment (0,0)-(10,0) and point (5,3) give w·v = 50, p2 - p = (5,-3),
   * projection 50, 2500/100 = 25, 34 - 25 = 9, so the distance is 3.
   */
  static double distanceToSegment( LineSegment segment, YPoint point )
  {
    //calculate the distance of point to the segment
    double dist;
    double x1 = segment.getFirstEndPoint().x;
    double x2 = segment.getSecondEndPoint().x;
    double y1 = segment.getFirstEndPoint().y;
    double y2 = segment.getSecondEndPoint().y;
    double px = point.getX();
    double py = point.getY();

    double x = x2 - x1;
    double y = y2 - y1;
    // determine if projection is outside of segment
    double xx = px-x1;
    double yy = py-y1;
    double len = 0.0d;
    if( xx*x+yy*y > 0 )
    {
        xx = x-xx;
        yy = y-yy;
        len = xx*x+yy*y;
        if( len > 0 )
        {
            len = (len*len) / (x*x+y*y);
        }
        else
        {
            len = 0.0d;
        }
    }
    //calculate distance
    dist = xx*xx+yy*yy - len;
    // Rounding can leave a tiny negative value for points on the line, so zero is returned instead
    // of taking the square root of a negative number.
    if( dist < 0 ) return 0;
    dist = Math.sqrt(dist);
    return dist;
  }

  /**
   * Compares the milliseconds elapsed since the current layout call began with timeLimit.
   */
  private boolean hasTimeLeft() {
    return System.currentTimeMillis()-startTime < getTimeLimit();
  }

  /**
   * Returns the candidate the item was moved to, or null when the space is exhausted or no
   * candidate is found in range. Obstacles come from all other components regardless of any free
   * region. Candidate points come from the supplied segments scaled to cells and from the
   * crossings of those segments near the item.
   */
  private Candidate findCandidate(ComponentItem item, PartialSpace space, SortedSet segs, boolean isFixedMovable) {
    YRectangle mainBbox = item.getBounds();

    double oldCellSize = cellSize;
    // compute cell size
    if(adaptiveCellSize) {
      // The ceiling is cast to int even though cellSize is a double, so cells are always whole
      // layout units; see CELL_AREA_LIMIT for a worked value.
      cellSize = (int)Math.ceil(Math.sqrt(((mainBbox.getHeight()+2*padding)*(mainBbox.getWidth()+2*padding)) / CELL_AREA_LIMIT));
    }
    if(space != null){
      // The space is updated for this item and this cell size before its exhaustion is checked.
      // cellSize is restored before the early return so the next item starts from the configured
      // value.
      space.updateCandidate(mainBbox, cellSize);
      if(!keepExisting && (space == null || !space.pending) && space.isExhausted()) {
          cellSize = oldCellSize;
          return null;
      }
    }
    YPoint mainCenter = new YPoint(mainBbox.x+0.5*mainBbox.width,
                                   mainBbox.y+0.5*mainBbox.height);
    // Unlike in tryPlace, no space is passed here, so the obstacles are not filtered to the free
    // region.
    YList obstacleElements = collectBlockers(null, item);
    OccupancyGrid obstacles = buildGrid(obstacleElements, false);

    YList elements = collectElements(item);
    // Only the moved item's own nodes are padded, so this padding alone provides the clearance to
    // obstacles.
    OccupancyGrid mainObstacles = buildGrid(elements, true);
    int mainCenterX = (int) Math.floor(mainCenter.x / cellSize);
    int mainCenterY = (int) Math.floor(mainCenter.y / cellSize);
    // Example: gap 10 with cellSize 4 gives ceil(2.5) = 3 cells; with cellSize 20 it gives
    // ceil(0.5) = 1 cell.
    int cellGap = (int) Math.max(1, Math.ceil(gap / cellSize));
    int limit =  computeLimit(space);

    YList[] result  = collectSegments(limit, segs, mainCenterX , mainCenterY);
    YList searchSegs = result[0];
    YList localSegs = result[1];

    // Crossings are searched only among segments within searchDistance, which keeps the pairwise
    // intersection work local to the item.
    YList crossings = findCrossings(localSegs);

    // The least-overlap fallback is allowed only when existing placement is not kept and the space
    // is not pending, and only if the item is small in cells or the cell size adapts.
    boolean wide = !keepExisting && (space == null || !space.pending) &&
                   (mainObstacles.height * mainObstacles.width < CELL_AREA_LIMIT ||
                    adaptiveCellSize);
    Candidate candidate = 
    mainObstacles.findCandidateAt(obstacles, mainCenterX,
                                  mainCenterY, cellGap, limit, wide, 
                                  space, 
                                  searchSegs, crossings, 
                                  isFixedMovable);

    // The offset counts whole cells moved since the grid was built, so multiplying by cellSize
    // converts it back to layout units for the actual move.
    if(candidate != null){
        item.translate(mainObstacles.getOffsetX() *
                       cellSize,
                       mainObstacles.getOffsetY() *
                       cellSize);
    }

    if(adaptiveCellSize) {
      // reset cell size so that other items are not unnecessary affected
      // for different components, cell size adapts
      cellSize = oldCellSize;
    }
    return candidate;

  }

  /**
   * Returns two lists of cell-scaled segments. The first holds segments whose bounding box meets
   * the square of half side limit around the item's center cell, or all segments when there is no
   * limit. The second holds segments meeting the square of half side searchDistance/cellSize.
   * Example: searchDistance 200 with cellSize 10 gives a local square reaching 20 cells in each
   * direction. When limit is smaller than that, a segment can be local without being searched.
   */
  private YList[] collectSegments(int limit, SortedSet segs, int mainCenterX , int mainCenterY){
    YList searchSegs = new YList();
    YList localSegs = new YList();
    int cntHor = 0;
    int cntVer = 0;
    for(Iterator it = segs.iterator(); it.hasNext();) {
      LineSegment addSeg = (LineSegment)it.next();
      if(addSeg.getFirstEndPoint().getX() == addSeg.getSecondEndPoint().getX()) {
          if(++cntVer >= MAX_SEGMENTS) {
              continue;
          }
      } else if(addSeg.getFirstEndPoint().getY() == addSeg.getSecondEndPoint().getY()) {
          if(++cntHor >= MAX_SEGMENTS) {
              continue;
          }
      } else {
        // Segments must be axis-parallel, because candidate points are found by cutting a circle
        // at a fixed x or y; any diagonal segment aborts the placement with an exception.
        throw new RuntimeException("found non horizontal/vertical line segment!");
      }
      Obstacle obst = toGridSegment(addSeg, cellSize);
      double minx = Math.min(obst.getFirstEndPoint().x, obst.getSecondEndPoint().x);
      double maxx = Math.max(obst.getFirstEndPoint().x, obst.getSecondEndPoint().x);
      double miny = Math.min(obst.getFirstEndPoint().y, obst.getSecondEndPoint().y);
      double maxy = Math.max(obst.getFirstEndPoint().y, obst.getSecondEndPoint().y);
      if(limit < Integer.MAX_VALUE) {
        // A rectangle overlap test: the segment is excluded only if it lies entirely left of,
        // right of, below or above the square.
        if(!((mainCenterX - limit > maxx) ||
             (mainCenterX + limit < minx) ||
             (mainCenterY - limit > maxy) ||
             (mainCenterY + limit < miny))) {
          searchSegs.add(obst);
        }
      }
      else {
        searchSegs.add(obst);
      }

      // compute segments that are closer than the search distance
      double cellSizeLimit = Math.floor(searchDistance/cellSize);
      if((mainCenterX - cellSizeLimit > maxx) ||
         (mainCenterX + cellSizeLimit < minx) ||
         (mainCenterY - cellSizeLimit > maxy) ||
         (mainCenterY + cellSizeLimit < miny)) {
          continue;
      }
      localSegs.add(obst);
    }

    return new YList[]{searchSegs, localSegs};
  }

  /**
   * IntersectionAlgorithm reports intersecting pairs to the collector, which turns each
   * intersection point into a two-source candidate.
   */
  private YList findCrossings(YList localSegs){
    CrossingCollector crcoll = new CrossingCollector();
    IntersectionAlgorithm.intersect(localSegs, crcoll);

    return crcoll.getCrossings();
  }


  /**
   * Returns whether the item was moved. The first search uses only obstacles that intersect the
   * space's free region and may fall back to the least-overlap position. If that search fails and
   * existing placement is kept or the space is pending, a second search runs over all obstacles,
   * limited only by maxLength and without the least-overlap fallback.
   */
  private boolean tryPlace(ComponentItem item, PartialSpace space) {
    double oldCellSize = cellSize;
    YRectangle mainBbox = item.getBounds();

    // compute cell size
    if(adaptiveCellSize) {
      cellSize = (int)Math.ceil(Math.sqrt(((mainBbox.getHeight()+2*padding)*(mainBbox.getWidth()+2*padding)) / CELL_AREA_LIMIT));
    }

    if(space != null){
      space.updateCandidate(mainBbox, cellSize);
      if(!keepExisting && (space == null || !space.pending) && space.isExhausted()) {
        cellSize = oldCellSize;
        return false;
      }
    }

    YPoint mainCenter = new YPoint(mainBbox.x+0.5*mainBbox.width,
                                   mainBbox.y+0.5*mainBbox.height);
    // Passing the space restricts obstacles to elements intersecting its free region, so elements
    // outside that region do not block.
    YList obstacleElements = collectBlockers(space, item);
    OccupancyGrid obstacles = buildGrid(obstacleElements, false);
    YList elements = collectElements(item);
    OccupancyGrid mainObstacles = buildGrid(elements, true);
    int mainCenterX = (int) Math.floor(mainCenter.x / cellSize);
    int mainCenterY = (int) Math.floor(mainCenter.y / cellSize);
    int cellGap = (int) Math.max(1, Math.ceil(gap / cellSize));
    int limit = computeLimit(space);
    boolean wide = !keepExisting && (space == null || !space.pending) &&
                   (mainObstacles.height * mainObstacles.width < CELL_AREA_LIMIT ||
                    adaptiveCellSize);

    boolean result = false;
    if(mainObstacles.tryPlaceWithin(obstacles, mainCenterX,
                                    mainCenterY, cellGap, limit, space, wide)) {
      result = true;
      item.translate(mainObstacles.getOffsetX() *
                     cellSize,
                     mainObstacles.getOffsetY() *
                     cellSize);

    }

    // try globally if hierarchically failed
    else if(space != null && (keepExisting || space.pending)) {
      limit = computeLimit(null);
      obstacles = buildGrid(collectBlockers(null, item), false);

      // setAvailable(false) is in effect only for the duration of this global search and is set
      // back to true right after it.
      space.setAvailable(false);
      result = mainObstacles.tryPlaceWithin(obstacles, mainCenterX,
                                      mainCenterY, cellGap, limit, space, false);
      space.setAvailable(true);
      if(result) {
        item.translate(mainObstacles.getOffsetX() *
                       cellSize,
                       mainObstacles.getOffsetY() *
                       cellSize);

      }
    }

    if(adaptiveCellSize) {
      // reset cell size so that other items are not unnecessary affected
      // for different components, cell size adapts
      cellSize = oldCellSize;
    }
    return result;
  }

  /**
   * Converts every segment to cell coordinates with toGridSegment, keeping priorities and sources.
   */
  static YList scaleSegments(YList segs, double cellSize) {
    YList result = new YList();
    for(YCursor sc = segs.cursor();
        sc.ok();
        sc.next()) {
      LineSegment obst = (LineSegment)sc.current();
      result.add(toGridSegment(obst, cellSize));
    }
    return result;
  }

  /**
   * Each endpoint is floored to its cell, so negative coordinates round away from zero: (25, -3)
   * with cellSize 10 becomes (2, -1). Plain segments get priority 100, and the unscaled segment is
   * kept as the source for exact alignment later.
   */
  static Obstacle toGridSegment(LineSegment obst, double cellSize) {
    int priority = obst instanceof Obstacle ? ((Obstacle)obst).getPriority() : 100;
    YPoint p1 = obst.getFirstEndPoint();
    YPoint p2 = obst.getSecondEndPoint();
    YPoint gridP1 = new YPoint((int)Math.floor(p1.x/cellSize), (int)Math.floor(p1.y/cellSize));
    YPoint gridP2 = new YPoint((int)Math.floor(p2.x/cellSize), (int)Math.floor(p2.y/cellSize));
    return new Obstacle(gridP1, gridP2, priority, obst);
  }

  // collects the PlacementItems of all other components that act as obstacles
  private YList collectBlockers(PartialSpace space, ComponentItem item) {
    YList result = new YList();
    YRectangle bounds = space == null ? null : space.freeRegion;
    for(YCursor c = components.cursor(); c.ok(); c.next()) {
      ComponentItem current = (ComponentItem) c.current();
      if(current != item) {
          YCursor pic = current.getElements().cursor();
          while(pic.ok()) {
              PlacementItem cpic = (PlacementItem)pic.current();
              if(!getSkipLabels() && cpic.isLabel()) {
                  if(bounds == null || cpic.intersects(bounds)) {
                      result.add(cpic);
                  } 
              }
              else if(!getSkipEdges() && cpic.kind == PlacementItem.EDGE) {
                  if(bounds == null || cpic.intersects(bounds)) {
                      result.add(cpic);
                  }                  
              }
              else if(!getDense() && cpic.kind == PlacementItem.NODE) {
                  // node
                  if(bounds == null || cpic.intersects(bounds)) {
                      result.add(cpic);
                  } 
                  
              }
              pic.next();
          }
      }
    }

    return result;
  }

  /**
   * Applies the same kind filter as collectBlockers to the item's own elements, without any region
   * test.
   */
  private YList collectElements(ComponentItem current) {
    YList result = new YList();
    for(YCursor pic = current.getElements().cursor(); pic.ok(); pic.next()) {
        PlacementItem cpic = (PlacementItem)pic.current();
        if(!getSkipLabels() && cpic.isLabel()) {
            result.add(cpic);
        }
        else if(!getSkipEdges() && cpic.kind == PlacementItem.EDGE) {
            result.add(cpic);
        }
        else if(!getDense() && cpic.kind == PlacementItem.NODE) {
            // node
            result.add(cpic);
        }
    }

    return result;
  }

  /**
   * Makes two passes over the items. The first finds the cell bounds of all edge path endpoints
   * and element boxes; the second marks their cells. Node boxes are enlarged by padding on each
   * side when withPadding is set; labels and edges never are. Example: a node box from x 0 to 25
   * at cellSize 10 spans cells 0 to 2, so markRange gets the exclusive end 3.
   */
  private OccupancyGrid buildGrid(YList itemList, boolean withPadding) {
    // determine the grid's size
    int minx = Integer.MAX_VALUE, maxx = Integer.MIN_VALUE,
        miny = Integer.MAX_VALUE, maxy = Integer.MIN_VALUE;
    // with padding, nodes are treated by their bbox extended by 'padding'
    Rectangle2D.Double bbox = new Rectangle2D.Double();
    YCursor c = itemList.cursor();
    while (c.ok()) {
      PlacementItem temp = (PlacementItem) c.current();
      if (temp.kind == PlacementItem.EDGE) {

          YLineSegmentCursor pathSegment = layoutGraph.getPath(
              (Edge) temp.subject).lineSegments();
          while (pathSegment.ok()) {
              LineSegment seg = pathSegment.lineSegment();
              minx = Math.min(minx,
                  (int) Math.floor(seg.
                  getFirstEndPoint().x /
                  cellSize));
              maxx = Math.max(maxx,
                  (int) Math.floor(seg.
                  getFirstEndPoint().x /
                  cellSize));
              miny = Math.min(miny,
                  (int) Math.floor(seg.
                  getFirstEndPoint().y /
                  cellSize));
              maxy = Math.max(maxy,
                  (int) Math.floor(seg.
                  getFirstEndPoint().y /
                  cellSize));
              minx = Math.min(minx,
                  (int) Math.floor(seg.
                  getSecondEndPoint().x /
                  cellSize));
              maxx = Math.max(maxx,
                  (int) Math.floor(seg.
                  getSecondEndPoint().x /
                  cellSize));
              miny = Math.min(miny,
                  (int) Math.floor(seg.
                  getSecondEndPoint().y /
                  cellSize));
              maxy = Math.max(maxy,
                  (int) Math.floor(seg.
                  getSecondEndPoint().y /
                  cellSize));

              pathSegment.next();
          }
      }
      else if(withPadding && temp.kind == PlacementItem.NODE) {
          YRectangle bba = temp.getBoundingBox();
          bbox.setFrame(bba.getX()-padding,
                        bba.getY()-padding,
                        bba.getWidth()+2*padding,
                        bba.getHeight()+2*padding
                        );

          minx = Math.min((int)Math.floor(bbox.x / cellSize), minx);
          miny = Math.min((int)Math.floor(bbox.y / cellSize), miny);
          maxx = Math.max((int)Math.floor((bbox.x + bbox.width) / cellSize), maxx);
          maxy = Math.max((int)Math.floor((bbox.y + bbox.height) / cellSize), maxy);
      }
      else {
          YRectangle bboxTemp = temp.getBoundingBox();
          bbox.setFrame(bboxTemp.getX(),
                        bboxTemp.getY(),
                        bboxTemp.getWidth(),
                        bboxTemp.getHeight()
                        );
          minx = Math.min((int)Math.floor(bbox.x / cellSize), minx);
          miny = Math.min((int)Math.floor(bbox.y / cellSize), miny);
          maxx = Math.max((int)Math.floor((bbox.x + bbox.width) / cellSize), maxx);
          maxy = Math.max((int)Math.floor((bbox.y + bbox.height) / cellSize), maxy);

      }
      c.next();
    }

    // add a border of free cells around the grid
    minx -= 2;
    miny -= 2;
    maxx += 2;
    maxy += 2;

    // maxx already includes the two-cell border, so each exclusive end passed to markRange, at
    // most the old maxx plus one, stays below originX + width as setCells requires; rows behave
    // the same way.
    OccupancyGrid result = new OccupancyGrid(minx, miny,
                                             maxx - minx, maxy - miny);

    // now mark anything in the itemlist
    for (YCursor myc = itemList.cursor(); myc.ok(); myc.next()) {
      PlacementItem temp = (PlacementItem) myc.current();
      if (temp.kind == PlacementItem.EDGE) {

          YLineSegmentCursor pathSegment = layoutGraph.getPath(
              (Edge) temp.subject).lineSegments();
          while (pathSegment.ok()) {
              LineSegment seg = pathSegment.lineSegment();
              // Each path segment is rasterized separately, so bends are covered as well.
              rasterizeLine(result, seg.
                            getFirstEndPoint().x,
                            seg.
                            getFirstEndPoint().y,
                            seg.
                            getSecondEndPoint().x,
                            seg.
                            getSecondEndPoint().y,
                            cellSize);
                            
              pathSegment.next();
          }
      }
      else if(withPadding && temp.kind == PlacementItem.NODE) {
          YRectangle bba = temp.getBoundingBox();
          bbox.setFrame(bba.getX()-padding,
                        bba.getY()-padding,
                        bba.getWidth()+2*padding,
                        bba.getHeight()+2*padding
                        );
          result.markRange((int)Math.floor(bbox.x / cellSize),
                            (int)Math.floor(bbox.y / cellSize),
                            1+(int)Math.floor((bbox.x + bbox.width) / cellSize),
                            1+(int)Math.floor((bbox.y + bbox.height) / cellSize));
      }
      else {
          YRectangle bboxTemp = temp.getBoundingBox();
          bbox.setFrame(bboxTemp.getX(),
                        bboxTemp.getY(),
                        bboxTemp.getWidth(),
                        bboxTemp.getHeight()
                        );
          result.markRange((int)Math.floor(bbox.x / cellSize),
                           (int)Math.floor(bbox.y / cellSize),
                           1+(int)Math.floor((bbox.x + bbox.width) / cellSize),
                           1+(int)Math.floor((bbox.y + bbox.height) / cellSize));
      }
    }

    if(!compact) {
        // treat enclosed free cells as occupied
        result.fillInterior();
    }
    return result;
  }


  /**
   * Marks every cell a segment passes through. A segment that is nearly vertical or horizontal, or
   * that stays within one column or row, marks a single column or row range. Otherwise the loop
   * walks the major axis one cell at a time from the endpoint with the smaller index, marking the
   * cells at the line's value on both sides of each step so that a change in the minor cell index
   * leaves no gap. Finally it marks the last cell and the far endpoint.
   */
  static void rasterizeLine(OccupancyGrid grid, double x, double y,
                            double x2, double y2, double cellSize) {

    double lineWidth = x2 - x;
    double lineHeight = y2 - y;
    // tolerance below which the line counts as vertical
    double thetaepsx = 0.1;
    if(cellSize > 1) {
      // The loop divides by ten once per decimal digit of 1 + rint(cellSize), and the result is
      // capped at 0.00001. Example: cellSize 10 gives 11, two digits, so 0.001, capped to 0.00001.
      // The loop lowers the value further only once 1 + rint(cellSize) has five digits; cellSize
      // 9999 gives 0.000001.
      for(int zeros = 1 + (int)Math.rint(cellSize); zeros > 0; zeros /= 10) {
        thetaepsx /= 10;
      }
    }
    thetaepsx = Math.min(thetaepsx, 0.00001);
    // tolerance below which the line counts as horizontal
    double thetaepsy = 0.1;
    if(cellSize > 1) {
      for(int zeros = 1 + (int)Math.rint(cellSize); zeros > 0; zeros /= 10) {
        thetaepsy /= 10;
      }
    }
    thetaepsy = Math.min(thetaepsy, 0.00001);

    int gridx1 = (int)Math.floor(x/cellSize);
    int gridy1 = (int)Math.floor(y/cellSize);
    int gridx2 = (int)Math.floor(x2/cellSize);
    int gridy2 = (int)Math.floor(y2/cellSize);

    int lineGridWidth = gridx2 - gridx1;
    int lineGridHeight = gridy2 - gridy1;
    // A segment with no horizontal cell extent, or with nearly zero width, becomes a column range;
    // min and max make the range independent of the segment's direction.
    if(lineGridWidth == 0 || Math.abs(lineWidth) < thetaepsx) {
      grid.markRange(gridx1, Math.min(gridy1, gridy2),
                     gridx1+1, Math.max(gridy1, gridy2)+1);
      return;
    }
    else if(lineGridHeight == 0 || Math.abs(lineHeight) < thetaepsy) {
      grid.markRange(Math.min(gridx1, gridx2), gridy1,
                     Math.max(gridx1, gridx2)+1, gridy1+1);
      return;
    }
    // The axis with the larger extent is iterated, so each one-cell step moves the other
    // coordinate by less than a cell and at most two cells per step need marking.
    if(Math.abs(lineWidth) > Math.abs(lineHeight)) {
      // iterate by columns
      if(gridx1 > gridx2) {
        // For a segment running toward smaller x, the walk starts from the second endpoint so that
        // columns are still visited in increasing order.
        double slope = lineHeight / lineWidth;

        double oldY = y2, newY = (Math.floor(x2/cellSize)+1-gridx2) * slope + y2;
        slope *= cellSize;
        for(int i = gridx2; i < gridx1; i++) {
          int sub = (int)(Math.floor(oldY/cellSize));
          int add = (int)(Math.floor(newY/cellSize));

          grid.setCell(i, sub, true);
          if(sub != add && i < gridx1) {
            grid.setCell(i, add, true);
          }
          oldY = newY;
          newY += slope;
        }
        // After the loop, the cell at the last tracked y in the end column is marked, plus the
        // endpoint's own cell when the two differ.
        int sub = (int)(Math.floor(oldY/cellSize));
        grid.setCell(gridx1, sub, true);
        if(sub != gridy1) {
          grid.setCell(gridx1, gridy1, true);
        }

      }
      else {
        double slope = lineHeight / lineWidth;
        double oldY = y, newY = (Math.floor(x/cellSize)+1-gridx1) * slope + y;
        slope *= cellSize;
        for(int i = gridx1; i < gridx2; i++) {
          int sub = (int)(Math.floor(oldY/cellSize));
          int add = (int)(Math.floor(newY/cellSize));
          grid.setCell(i, sub, true);
          if(sub != add) {
            grid.setCell(i, add, true);
          }
          oldY = newY;
          newY += slope;
        }
        int sub = (int)(Math.floor(oldY/cellSize));
        grid.setCell(gridx2, sub, true);
        if(sub != gridy2) {
          grid.setCell(gridx2, gridy2, true);
        }
      }
    }
    else {
      // iterate by rows
      if(gridy1 > gridy2) {
        // The same walk by rows, starting from the endpoint with the smaller row index.
        double slope = lineWidth / lineHeight;
        double oldX = x2, newX = (Math.floor(y2/cellSize)+1-gridy2) * slope + x2;

        slope *= cellSize;
        for(int i = gridy2; i < gridy1; i++) {
          int sub = (int)(Math.floor(oldX/cellSize));
          int add = (int)(Math.floor(newX/cellSize));
          grid.setCell(sub, i, true);
          if(sub != add) {
            grid.setCell(add, i, true);
          }
          oldX = newX;
          newX += slope;
        }
        int sub = (int)(Math.floor(oldX/cellSize));
        grid.setCell(sub, gridy1, true);
        if(sub != gridx1) {
          grid.setCell(gridx1, gridy1, true);
        }

      }
      else {
        double slope = lineWidth / lineHeight;
        double oldX = x, newX = (Math.floor(y/cellSize)+1-gridy1) * slope + x;

        slope *= cellSize;
        for(int i = gridy1; i < gridy2; i++) {
          int sub = (int)(Math.floor(oldX/cellSize));
          int add = (int)(Math.floor(newX/cellSize));
          grid.setCell(sub, i, true);
          if(sub != add) {
            grid.setCell(add, i, true);
          }
          oldX = newX;
          newX += slope;
        }
        int sub = (int)(Math.floor(oldX/cellSize));
        grid.setCell(sub, gridy2, true);
        if(sub != gridx2) {
          grid.setCell(gridx2, gridy2, true);
        }
      }
    }
  }

  /**
   * BitSet with simple loop based search, count and range operations.
   */
  static class BitGrid extends BitSet {
    public BitGrid() {
    }

    public BitGrid(int size) {
      super(size);
    }

    /**
     * Scans bit by bit up to size(), the allocated capacity, which can exceed the requested size;
     * returns the first set index at or after start, or -1.
     */
    public int nextSetBit(int start) {
      int s = size();
      for(int i = start; i < s; i++ ) {
        if(get(i)) {
          return i;
        }
      }
      return -1;
    }

    public int cardinality() {
      int sum = 0;
      int s = size();
      for(int i = 0; i < s; i++ ) {
        if(get(i)) {
          sum += 1;
        }
      }
      return sum;
    }

    /**
     * Half-open range: start is inclusive and end exclusive, matching BitSet's own range methods.
     */
    public void clear(int start, int end) {
      for(int i = start; i < end; i++ ) {
        clear(i);
      }
    }

    public void set(int start, int end) {
      for(int i = start; i < end; i++ ) {
        set(i);
      }
    }
  }

  /**
   * The grid data structure, used for placing nodes fast.
   */
  final class OccupancyGrid {
    int width;
    int height;
    /**
     * Cell coordinates of bit index 0; cell (x, y) is stored at bit (x - originX) + (y - originY)
     * * width, row by row.
     */
    int originX;
    int originY;
    /**
     * Sum of all shifts kept since construction, in cells; callers multiply it by cellSize to move
     * the component. Rejected trial shifts are undone on the origin only and never reach the
     * offset.
     */
    int offsetX;
    int offsetY;
    private BitGrid bits;
    /**
     * Offset with the fewest overlapping cells seen by tryOffset in wide mode, plus that count;
     * reset at the start of each search.
     */
    private int bestDx;
    private int bestDy;
    private int bestCost;

    OccupancyGrid(int x, int y, int width, int height) {
      this.width = width;
      this.height = height;
      originX = x;
      originY = y;
      bits = new BitGrid(width * height);
    }

    int getOffsetX() {
      return offsetX;
    }

    int getOffsetY() {
      return offsetY;
    }

    /**
     * Quickly mark a rectangle as occupied.
     */
    void markRange(int x, int y, int x2, int y2) {
      // Half-open: marks columns x to x2 - 1 in rows y to y2 - 1.
      for(int row = y; row < y2; row++) {
        setCells(x, x2, row, true);
      }
    }

    /**
     * Marks free cells that lie between occupied cells both in their row
     * and in their column.
     */
    void fillInterior() {
      // First records, for each row, its first and last occupied column and, for each column, its
      // first and last occupied row. A free cell is filled when its column has occupied cells at
      // or above and at or below its row and it lies between the row's first and last occupied
      // cells; runs of such columns are set together. Example: the outline of a square becomes a
      // solid square.
      int[] headings = new int[height];
      int[] tailings = new int[height];
      int[] side1 = new int[width];
      int[] side2 = new int[width];
      for(int i = 0; i < headings.length; i++) {
        headings[i] = width;
        tailings[i] = -1;
      }
      for(int i = 0; i < side1.length; i++) {
        side1[i] = height;
        side2[i] = -1;
      }
      for(int index = bits.nextSetBit(0);
          index >= 0;
          index = bits.nextSetBit(index+1)) {
        int x = index % width;
        int y = index / width;
        headings[y] = Math.min(headings[y], x);
        side1[x] = Math.min(side1[x], y);
        tailings[y] = Math.max(tailings[y], x);
        side2[x] = Math.max(side2[x], y);
      }
      int index = 0;
      for(int row = 0; row < height; row++) {
        for(int x = headings[row]; x < tailings[row]; x++) {
          // for each cell, check if it is enclosed
          if(side1[x] <= row && side2[x] >= row) {
            int end = x + 1;
            while(side1[end] <= row) {
              if(side2[end] < row) {
                break;
              }
              end++;
            }
            bits.set(index + x, index + end);
          }
        }
        index += width;
      }
    }

    /**
     * Centers this grid on the given cell and merges it into main at the first fitting position.
     * With padding, rings of radius 0, 1, 2 and so on are tested until one fits, which happens at
     * the latest when the offset clears main's extent. Without padding, a search rectangle grows
     * by a columns and b rows, extending the side that keeps the proportion of a to b closest to
     * ratio.
     */
    void placeInto(OccupancyGrid main, int mainCenterX, int mainCenterY,
                   double ratio, boolean withPadding) {
      translate(mainCenterX - (originX + width/2),
                mainCenterY - (originY + height/2));
      if(withPadding) {
        for(int i = 0; ; i++) {
          if(tryPlaceAt(main, 0, 0, i)) {
            main.merge(this);
            return;
          }
        }
      }
      // placed initially
      if(tryShift(main, 0, 0)) {
        main.merge(this);
        return;
      }

      // grow the searched rectangle in x or y, keeping its aspect close to ratio
      int a = 0;
      int b = 0;
      while(true) {
        // Example with ratio 1: at a = b = 0 both values are infinite, so b becomes 1 and the
        // offsets (0, ±1) are tried. Then ratioA = 1 beats the infinite ratioB, so a becomes 1 and
        // (±1, 0) and (±1, ±1) are tried. At a = b = 1 both values are 2, the tie goes to b, and
        // the growth keeps alternating.
        double ratioA = (double)(a + 1) / b / ratio;
        double ratioB = (double)a / (b + 1) / ratio;
        if(ratioA < 1) {
          ratioA = 1 / ratioA;
        }
        if(ratioB < 1) {
          ratioB = 1 / ratioB;
        }
        if(ratioA < ratioB) {
          a += 1;
          if(tryShift(main, -a, 0) ||
             tryShift(main, a, 0)) {
            main.merge(this);
            return;
          }
          for(int i = 1; i <= b; i++) {
            if(tryShift(main, -a, -i) ||
               tryShift(main, -a, i) ||
               tryShift(main, a, -i) ||
               tryShift(main, a, i)) {
              main.merge(this);
              return;
            }
          }
          continue;
        }
        b += 1;
        if(tryShift(main, 0, -b) ||
           tryShift(main, 0, b)) {
          main.merge(this);
          return;
        }
        for(int i = 1; i <= a; i++) {
          if(tryShift(main, i, -b) ||
             tryShift(main, i, b) ||
             tryShift(main, -i, -b) ||
             tryShift(main, -i, b)) {
            main.merge(this);
            return;
          }
        }
      }
    }

    /**
     * Makes a check for a very close fit, then searches in a square around a point
     * and returns a candidate if there is a way to make this as close as possible
     * to that point.
     */
    Candidate findCandidateOnRing(OccupancyGrid main, int ringNum, PartialSpace space,
                                  YList candidates, boolean wide, boolean isFixedMovable) {
      // Tests positions whose center lies on a candidate segment exactly ringNum cells from the
      // grid's center. Ring zero accepts the unshifted position if a segment contains the center.
      // Other rings cut a circle of that radius with each segment's line, keep the cut points that
      // lie on the segment, order them by sources and priority, and return the first whose offset
      // fits. With isFixedMovable, only horizontal segments are used.
      int centerX = originX + width / 2;
      int centerY = originY + height / 2;
      if(ringNum == 0) {
        for(YCursor ic = candidates.cursor(); ic.ok(); ic.next()) {
          Obstacle seg = (Obstacle)ic.current();
          if(isFixedMovable && !seg.isHorizontal()) {
            continue;
          }
          YPoint sp = new YPoint(centerX, centerY);
          if(seg.contains(sp) && tryOffset(main, 0, 0, space, wide)) {
            return new Candidate(sp, seg.getPriority(), seg);
          }
        }
        return null;
      }
      // Cutting the circle at the segment's x (vertical) or y (horizontal) gives up to two points
      // at this distance; points outside the segment are discarded.
      YCircle circle = new YCircle(new YPoint(centerX, centerY), ringNum);
      YList ring = new YList();
      for(YCursor ic = candidates.cursor(); ic.ok(); ic.next()) {
        Obstacle seg = (Obstacle)ic.current();
        if(isFixedMovable && !seg.isHorizontal()) {
          continue;
        }
        YPoint[] points;
        if(seg.getFirstEndPoint().getX() == seg.getSecondEndPoint().getX()) {
          points = circle.getYCut(seg.getFirstEndPoint().getX());
        } else {
          points = circle.getXCut(seg.getFirstEndPoint().getY());
        }
        if(points != null) {
          for(int i = 0; i < points.length; i++) {
            if(seg.contains(points[i])) {
              int prio = seg.getPriority();
              ring.add(new Candidate(points[i], prio, seg));
            }
          }
        }
      }
      // The comparator has no origin here, so all points share one distance band and only source
      // count and priority decide the order.
      ring.sort(new CandidateComparator());
      YCursor rc = ring.cursor();
      while(rc.ok()) {
        Candidate c = (Candidate)rc.current();
        // Candidate coordinates are truncated to whole cells, so the offset is an integer cell
        // shift.
        if(tryOffset(main, c.pointX - centerX, c.pointY - centerY, space, wide)) {
          return c;
        }
        rc.next();
      }
      return null;
    }

    /**
     * Match this map against master by trying to place it as close to mainCenter
     * in main as possible. Also writes computed nodes to caller if successful.
     */
    boolean tryPlaceWithin(OccupancyGrid main, int mainCenterX, int mainCenterY,
                           int gap, int maxSearch, PartialSpace space, boolean wide) {
      // Returns true when a shifted fit is found, or when wide mode moves the grid to the
      // least-overlap offset. A fit at radius zero returns false; the grid is not shifted then.
      // Radii run 0, gap, 2·gap and so on while below maxSearch, e.g. 0, 2, 4, 6 for gap 2 and
      // maxSearch 7.
      bestDx = 0;
      bestDy = 0;
      bestCost = Integer.MAX_VALUE;
      // translate obs to have the same center
      translate(mainCenterX - (originX + width/2),
                mainCenterY - (originY + height/2));
      for(int radius = 0; radius < maxSearch && hasTimeLeft(); radius += gap) {
        if(tryPlaceAt(main, 0, 0, radius, space, wide)) {
          return radius != 0;
        }
      }
      // Wide mode always reports success and applies the best offset even if it still overlaps.
      if(wide) {
        originX += bestDx;
        originY += bestDy;
        offsetX += bestDx;
        offsetY += bestDy;
        return true;
      }
      return false;
    }

    boolean tryPlaceAt(OccupancyGrid main, int mainCenterX, int mainCenterY,
                           int gap) {
      return tryPlaceAt(main, mainCenterX, mainCenterY, gap, false);
    }

    boolean tryPlaceAt(OccupancyGrid main, int mainCenterX, int mainCenterY,
                           int gap, boolean wide) {
      return tryPlaceAt(main, mainCenterX, mainCenterY, gap, null, wide);
    }

    /**
     * Tries the offsets on a discrete circle with the given radius around (dx, dy).
     */
    boolean tryPlaceAt(OccupancyGrid main, int dx, int dy, int radius,
                       PartialSpace space, boolean wide) {
      // Visits integer points near the circle of the given radius around (dx, dy), using an
      // integer error term to walk one octant from (radius, 0) to the diagonal and mirroring each
      // point into all eight octants. The first offset that fits ends the search. Radius zero
      // tests only the center.
      if(radius == 0) {
        return tryOffset(main, dx, dy, space, wide);
      }
      int x = radius;
      int y = 0;
      int limit = radius * radius;
      int error = limit;
      while(x >= y) {
        if(tryOffset(main, dx + x, dy + y, space, wide) ||
           tryOffset(main, dx + x, dy - y, space, wide) ||
           tryOffset(main, dx - x, dy + y, space, wide) ||
           tryOffset(main, dx - x, dy - y, space, wide) ||
           tryOffset(main, dx + y, dy + x, space, wide) ||
           tryOffset(main, dx + y, dy - x, space, wide) ||
           tryOffset(main, dx - y, dy + x, space, wide) ||
           tryOffset(main, dx - y, dy - x, space, wide)) {
          return true;
        }
        if(error < limit) {
          error += 1 + 2 * y;
          y++;
        }
        else {
          error += 2 - 2 * x + 2 * y;
          x--;
          y++;
        }
      }
      return false;
    }

    /**
     * Match this map against master by trying to place it as close to mainCenter
     * in main as possible. Also writes computed nodes to caller if successful.
     */
    Candidate findCandidateAt(OccupancyGrid main, int mainCenterX, int mainCenterY,
                           int gap, int maxSearch, boolean wide, PartialSpace space,
                           YList candidates, YList crossings, boolean isFixedMovable) {
      // Returns the candidate the grid was shifted to, or null when none is found within maxSearch
      // or the first hit is at radius zero. On each ring, the first hit from findCandidateOnRing
      // is compared with the crossing candidates. A crossing is returned instead if it is ranked
      // ahead of the hit by distance band, source count and priority, lies within
      // max(searchDistance / cellSize, distance to the hit) of the center or within 15 / cellSize
      // of the hit, and fits.
      bestDx = 0;
      bestDy = 0;
      bestCost = Integer.MAX_VALUE;
      // translate obs to have the same center
      translate(mainCenterX - (originX + width/2),
                mainCenterY - (originY + height/2));
      int centerX = originX + width/2;
      int centerY = originY + height/2;
      double testDist=0;
      for(int radius = 0; radius < maxSearch && hasTimeLeft(); radius += gap) {
        Candidate instCand = findCandidateOnRing(main, radius, space, candidates, wide, isFixedMovable);
        if(instCand != null) {
          testDist = Math.sqrt((centerX - instCand.pointX)*(centerX - instCand.pointX) +
                               (centerY - instCand.pointY)*(centerY - instCand.pointY));
          if(crossings != null && !crossings.isEmpty()) {
            // check if the instantCand has crossings also and possibly reuse
            int dx = centerX - instCand.pointX;
            int dy = centerY - instCand.pointY;
            // tryOffset left the grid shifted to the hit; adding center minus hit undoes that
            // shift, so the crossings are tested from the centered position.
            originX += dx;
            originY += dy;
            offsetX += dx;
            offsetY += dy;
            CandidateComparator comparator = new CandidateComparator(centerX, centerY);
            crossings.sort(comparator);

            YCursor crossingCursor = crossings.cursor();
            while(crossingCursor.ok()) {
              Candidate cc = (Candidate) crossingCursor.current();
              if(comparator.compare(cc, instCand) < 0 &&
                 ((YPoint.distance(centerX, centerY, cc.pointX, cc.pointY) < Math.max(searchDistance / cellSize, testDist)) || 
                 (YPoint.distance(instCand.pointX, instCand.pointY, cc.pointX, cc.pointY) < 15 / cellSize)
                 ) &&
                 tryOffset(main, cc.pointX - centerX, cc.pointY - centerY, space, wide)) {
                return cc;
              }
              crossingCursor.next();
            }
            dx = centerX - instCand.pointX;
            dy = centerY - instCand.pointY;
            // No crossing fitted, so the shift to the ring hit is reapplied before the hit is
            // returned.
            originX -= dx;
            originY -= dy;
            offsetX -= dx;
            offsetY -= dy;
          }
          // A hit on ring zero needs no shift and is reported in the same way as no candidate.
          if(radius != 0) {
            return instCand;
          }
          return null;
        }
      }
      // In wide mode the grid is moved to the least-overlap offset, but null is still returned, so
      // findCandidate does not translate the item.
      if(wide) {
        originX += bestDx;
        originY += bestDy;
        offsetX += bestDx;
        offsetY += bestDy;
        return null;
      }
      return null;
    }

    /**
     * Tries to shift this component by a given delta vector,
     * ie. checks whether it does overlap or not. If it does not
     * overlap, the deviance of this map from its original position is
     * increased accordingly. Otherwise, the overlap is undone.
     */
    boolean tryShift(OccupancyGrid main, int dx, int dy) {
      // Shifts are relative to the current origin, and a rejected shift restores it, so successive
      // calls with different offsets all test from the same base position.
      originX += dx;
      originY += dy;
      boolean overlaps = overlaps(main);
      if(!overlaps) {
        offsetX += dx;
        offsetY += dy;
        return true;
      }
      originX -= dx;
      originY -= dy;
      return false;
    }

    /**
     * The shifted center, in cell coordinates, must be free according to the space before any
     * overlap test. Without wide mode this is a plain tryShift. In wide mode the overlap is
     * counted, the smallest count and its offset are remembered, and only a count of zero commits
     * the shift; e.g. counts 4, 1 and 3 along a ring leave bestCost at 1.
     */
    private boolean tryOffset(OccupancyGrid main, int dx, int dy,
                              PartialSpace space, boolean wide) {

      YPoint center = new YPoint(dx+originX+width*0.5,dy+originY+height*0.5);
      if(space != null && !space.isPointFree(center)) {
        return false;
      }
      if(!wide) {
        return tryShift(main, dx, dy);
      }
      originX += dx;
      originY += dy;
      // will move away to dx/dy after terminating if this position has
      // a better fitness
      int fitness = countOverlap(main);
      if(fitness < bestCost) {
        bestCost = fitness;
        bestDx = dx;
        bestDy = dy;
      }
      if(fitness == 0) {
        offsetX += dx;
        offsetY += dy;
        return true;
      }
      originX -= dx;
      originY -= dy;
      return false;
    }

    /**
     * Counts cells occupied in both grids over the intersection of their extents; the result is
     * zero when the extents are disjoint, since the loops then do not run.
     */
    private int countOverlap(OccupancyGrid main) {
      int minx = Math.max(originX, main.originX);
      int maxx = Math.min(originX + width, main.originX + main.width);
      int miny = Math.max(originY, main.originY);
      int maxy = Math.min(originY + height, main.originY + main.height);
      int sum = 0;
      for(int x = minx; x < maxx; x++) {
        for(int y = miny; y < maxy; y++) {
          if(isOccupied(x, y) && main.isOccupied(x, y)) {
            sum += 1;
          }
        }
      }
      return sum;
    }

    /**
     * Cells outside this grid read as free, so overlap tests never fail because of range.
     */
    public boolean isOccupied(int x, int y) {
      if(x >= originX && x < originX + width &&
         y >= originY && y < originY + height) {
        int index = (x - originX) + (y - originY) * width;
        return bits.get(index);
      }
      return false;
    }

    /**
     * Unlike isOccupied, writing outside the grid throws IndexOutOfBoundsException, so the grid
     * must be sized to cover every cell that is marked.
     */
    public void setCell(int x, int y, boolean which) {
      if(x >= originX && x < originX + width &&
         y >= originY && y < originY + height) {
        int index = (x - originX) + (y - originY) * width;
        if(which) {
          bits.set(index);
          return;
        }
        bits.clear(index);
        return;
      }
     throw new IndexOutOfBoundsException();
    }

    /**
     * Sets or clears columns x to x2 - 1 of row y. The bounds check requires x2 to be below
     * originX + width.
     */
    public void setCells(int x, int x2, int y, boolean which) {
      if(x >= originX && x2 < originX + width &&
         y >= originY && y < originY + height) {
        int index = (x - originX) + (y - originY) * width;
        int index2 = (x2 - originX) + (y - originY) * width;
        if(which) {
          bits.set(index, index2);
          return;
        }
        bits.clear(index, index2);
        return;
      }
      throw new IndexOutOfBoundsException();
    }

    /**
     * Moves the grid and records the move in the offset, unlike the trial moves made by tryShift.
     */
    public void translate(int x, int y) {
      originX += x;
      originY += y;
      offsetX += x;
      offsetY += y;
    }

    /**
     * Grows this grid to cover other when other does not lie wholly inside it, then sets each
     * occupied cell of other at the same absolute cell coordinates.
     */
    public void merge(OccupancyGrid other) {
      if(other.originX < originX ||
         other.originX >= originX + width ||
         other.originY < originY ||
         other.originY >= originY + height ||
         other.originX + other.width > originX + width ||
         other.originY + other.height > originY + height) {
      expandTo(Math.min(other.originX, originX), Math.min(other.originY, originY),
               Math.max(other.originX + other.width, originX + width),
               Math.max(other.originY + other.height, originY + height));
      }
      int i = other.bits.nextSetBit(0);
      while(i >= 0) {
        int y = i / other.width + other.originY;
        int x = i % other.width + other.originX;
        i = other.bits.nextSetBit(i+1);
        int index = (x - originX) + (y - originY) * width;
        bits.set(index);
      }
    }

    /**
     * Rebuilds the bits for the new extent, copying each set cell to its index under the new
     * origin and width; the new bounds must enclose the old ones.
     */
    void expandTo(int minx, int miny, int maxx, int maxy) {
      int newWidth = maxx - minx;
      int newHeight = maxy - miny;
      BitGrid newBits = new BitGrid(newWidth * newHeight);
      for(int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i+1)) {
        int y = i / width;
        int x = i % width;
        newBits.set(x + originX - minx +
                    (y + originY - miny) * newWidth);
      }
      bits = newBits;
      originX = minx;
      originY = miny;
      width = newWidth;
      height = newHeight;
    }

    /**
     * After a bounding-box rejection test, walks the occupied cells of both grids inside the
     * shared window in row-major order. The grid whose cell lies behind is always advanced to the
     * other's cell, and true is reported when both reach the same cell.
     */
    public boolean overlaps(OccupancyGrid other) {
      // do a bbox test first
      if(other.originX >= originX + width ||
         other.originY >= originY + height ||
         other.originX + other.width <= originX ||
         other.originY + other.height <= originY) {
        return false;
      } else {
        int minx = Math.max(originX, other.originX);
        int maxx = Math.min(originX + width, other.originX + other.width);
        int miny = Math.max(originY, other.originY);
        int maxy = Math.max(originY + height, other.originY + other.height);
        if(minx >= maxx || miny >= maxy) {
          return false;
        }
        int i = nextOccupied(minx, miny, minx, miny, maxx, maxy);
        int j = other.nextOccupied(minx, miny, minx, miny, maxx, maxy);
        while(i >= 0) {
          if(j < 0) {
            break;
          }
          int ix = i % width + originX;
          int jx = j % other.width + other.originX;
          int iy = i / width + originY;
          int jy = j / other.width + other.originY;
          if(iy == jy) {
            if(ix == jx) {
              return true;
            }
            if(ix < jx) {
              i = nextOccupied(jx, jy, minx, miny, maxx, maxy);
              continue;
            }
            j = other.nextOccupied(ix, iy, minx, miny, maxx, maxy);
            continue;
          }
          if(iy < jy) {
            i = nextOccupied(jx, jy, minx, miny, maxx, maxy);
            continue;
          }
          j = other.nextOccupied(ix, iy, minx, miny, maxx, maxy);
        }
        return false;
      }
    }

    /**
     * Same search as nextOccupied, run on the bits and origin of other.
     */
    final int findNextOccupiedIn(OccupancyGrid other,
                             int x, int y,
                             int minx, int miny,
                             int maxx, int maxy) {
      // Converts the start cell and all four window bounds to coordinates relative to other's
      // origin before searching.
      int i = x - other.originX + (y - other.originY) * other.width;
      minx -= other.originX;
      maxx -= other.originX;
      miny -= other.originY;
      maxy -= other.originY;
      boolean inside = i >= 0 && i % other.width >= minx &&
                       i % other.width < maxx &&
                       i / other.width >= miny &&
                       i / other.width < maxy;
      while(true) {
        if(!inside) {
          // move to the left border of the window in this row or to the next row
          if(i % other.width < minx) {
            i += minx - i % other.width;
          }
          else {
            i += other.width - i % other.width;
          }
        }
        i = other.bits.nextSetBit(i);
        if(i < 0) {
          return -1;
        }
        inside = i % other.width >= minx &&
                 i % other.width < maxx &&
                 i / other.width >= miny &&
                 i / other.width < maxy;
        if(inside) {
          return i;
        }
      }
    }

    /**
     * Returns the local index of the first occupied cell at or after (x, y) in row-major order
     * that lies inside the window [minx, maxx) x [miny, maxy), or -1. A position outside the
     * window first jumps to the window's left column in the same row, or to the start of the next
     * row, before the next set bit is searched.
     */
    public final int nextOccupied(int x, int y,
                              int minx, int miny,
                              int maxx, int maxy) {
      int i = x - originX + (y - originY) * width;
      minx -= originX;
      maxx -= originX;
      miny -= originY;
      maxy -= originY;
      boolean inside = i >= 0 && i % width >= minx && i % width < maxx &&
                       i / width >= miny &&
                       i / width < maxy;
      while(true) {
        if(!inside) {
          // move to the left border of the window in this row or to the next row
          if(i % width < minx) {
            i += minx - i % width;
          }
          else {
            i += width - i % width;
          }
        }
        i = bits.nextSetBit(i);
        if(i < 0) {
          return -1;
        }
        inside = i % width >= minx && i % width < maxx &&
                 i / width >= miny &&
                 i / width < maxy;
        if(inside) {
          return i;
        }
      }
    }


    /**
     * Prints rows of '#' for occupied and '.' for free cells, starting with the row at originY.
     */
    public String toString() {
      StringBuffer sb = new StringBuffer(width*height+height+1);
      for(int i = 0,y = 0; y < height; y++) {
        for(int x = 0; x < width; i++, x++) {
          if(bits.get(i)) {
            sb.append('#');
          }
          else {
            sb.append('.');
          }
        }
        sb.append('\n');
      }
      return "x: " + originX + " y: " + originY + "\n" + sb.toString();
    }
  }

  /**
   * One element of a component: a node, an edge or a label. subject is the Node, Edge or label
   * layout, and owner is the node or edge it belongs to. Positions and boxes are read from and
   * written to layoutGraph on demand, so they always reflect the current layout.
   */
  class PlacementItem implements PlaneObject {
    final static byte NODE = 0;
    final static byte EDGE = 1;
    final static byte NODE_LABEL = 2;
    final static byte EDGE_LABEL = 3;
    Object subject;
    Object owner;
    byte kind;

    PlacementItem(Object subject, Object owner, byte kind) {
      this.subject = subject;
      this.owner = owner;
      this.kind = kind;
    }

    public boolean isLabel() {
      return kind == NODE_LABEL || kind == EDGE_LABEL;
    }

    /**
     * Edges shift every point from getPoints and write the points back. Edge labels move their
     * oriented box and let the label model choose the parameter for the moved box, so the result
     * is limited to positions the model supports. Nodes move their location.
     */
    public void translate(double dx, double dy) {
        if (this.kind == EDGE) {
            YPointPath path = layoutGraph.getPoints((Edge) this.subject);
            YList points = new YList();
            for (YPointCursor ypc = path.points(); ypc.ok(); ypc.next()) {
                YPoint p = ypc.point();
                points.add(new YPoint(p.x + dx, p.y + dy));
            }
            layoutGraph.setPoints((Edge)this.subject, points);
        } else if (this.kind == EDGE_LABEL) {
            EdgeLabelLayout dl = (EdgeLabelLayout) this.subject;
            OrientedRectangle orec = new OrientedRectangle(dl.getOrientedBox());
            orec.moveBy(dx, dy);
            EdgeLabelModel m = dl.getLabelModel();
            Edge edge = (Edge) this.owner;
            dl.setModelParameter(m.createModelParameter(orec, 
                                       layoutGraph.getEdgeLayout(edge), 
                                       layoutGraph.getNodeLayout(edge.source()), 
                                       layoutGraph.getNodeLayout(edge.target())));
        }
        else { // NODE or NODE_LABEL
            YPoint old = layoutGraph.getLocation((Node)this.subject);
            layoutGraph.setLocation((Node)this.subject, new YPoint(old.x + dx, old.y + dy));
        }
    }
    /**
     * An edge's box spans all points of its full path; labels report their own box; a node's box
     * comes from its NodeLayout.
     */
    public YRectangle getBoundingBox() {
        if (this.kind == EDGE) {
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            YPointPath path = layoutGraph.getPath((Edge) this.subject);
            for (YPointCursor ypc = path.points(); ypc.ok(); ypc.next()) {
                YPoint p = ypc.point();
                minX = Math.min(minX, p.x);
                minY = Math.min(minY, p.y);
                maxX = Math.max(maxX, p.x);
                maxY = Math.max(maxY, p.y);
            }
            return new YRectangle(minX, minY, maxX - minX, maxY - minY);
        } else if (this.kind == EDGE_LABEL) {
            EdgeLabelLayout dl = (EdgeLabelLayout) this.subject;
            return dl.getBox();
        } else if (this.kind == NODE_LABEL) {
            NodeLabelLayout nl = (NodeLabelLayout) this.subject;
            return nl.getBox();
        } else { // NODE
            NodeLayout nl = layoutGraph.getNodeLayout(this.subject);
            return new YRectangle(nl.getX(), nl.getY(),
                                  nl.getWidth(), nl.getHeight());
        }
    }

    /**
     * Edges test each path segment against the rectangle, so an edge whose box meets the rectangle
     * but whose segments pass it by does not count.
     */
    public boolean intersects(YRectangle rec) {
      if(this.kind == EDGE) {
        YLineSegmentCursor segs = layoutGraph.getPath((Edge)this.subject).lineSegments();
        while(segs.ok()) {
          if(segs.lineSegment().intersects(rec)) {
            return true;
          }
          segs.next();
        }
        return false;
      }
      return YRectangle.intersects(rec, getBoundingBox());
    }
  }

  /**
   * Helper used by the placement strategies. Is supposed to wrap single
   * components and collect all information required to manipulate them.
   */
  class ComponentItem {
    private Object key;
    private NodeList nodes;
    private YList elements;
    private boolean fixed;
    /**
     * Builds a hashed map marking the member nodes; buildElements uses it to decide which edges
     * lie inside the component.
     */
    ComponentItem(Object key, NodeList nodeSet, boolean fixed, DataProvider edgeSelection) {
      this.key = key;
      nodes = nodeSet;
      this.fixed = fixed;
      NodeMap selection = Maps.createHashedNodeMap();
      for(NodeCursor nc = nodeSet.nodes(); nc.ok(); nc.next()) {
        selection.setBool(nc.node(), true);
      }
      buildElements(selection, edgeSelection);
    }

    /**
     * Adds one NODE item per member node. Each incident edge is then considered once, since the
     * HashSet drops the second sighting from the other end. An edge is added only if both ends are
     * members and edgeSelection, when given, marks it, and each added edge also contributes one
     * EDGE_LABEL item per label. Node labels are not added.
     */
    private void buildElements(DataProvider selection, DataProvider edgeSelection) {
      elements = new YList();
      HashSet edges = new HashSet();
      for(NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
        Node node = nc.node();
        edges.addAll(new EdgeList(node.edges()));
        PlacementItem pit = new PlacementItem(node, node, PlacementItem.NODE);
        elements.add(pit);
      }
      for(Iterator it = edges.iterator(); it.hasNext(); ) {
        Edge edge = (Edge)it.next();
        if(edgeSelection != null &&
           !edgeSelection.getBool(edge)) {
          continue;
          }
        if(selection.getBool(edge.source()) &&
           selection.getBool(edge.target())) {
            PlacementItem pit = new PlacementItem(edge, edge, PlacementItem.EDGE);
            elements.add(pit);
            EdgeLabelLayout[] dls = layoutGraph.getEdgeLabelLayout(edge);
            for(int i = 0; i < dls.length; i++) {
              EdgeLabelLayout dl = dls[i];
              pit = new PlacementItem(dl, edge, PlacementItem.EDGE_LABEL);
              elements.add(pit);
            }
        }
      }
    }

    /**
     * Move all elements by a given offset.
     */
    public void translate(double dx, double dy) {
      // A zero offset returns early, which avoids rewriting every edge path and label parameter.
      if(dx == 0 && dy == 0) {
        return;
      }
      for(YCursor c = elements.cursor(); c.ok(); c.next()) {
        PlacementItem element = (PlacementItem)c.current();
        element.translate(dx, dy);
      }
    }

    /** Get the bounding rectangle of all elements in this component. */
    public YRectangle getBounds() {
      // Union of all element boxes, in layout units.
      double minX = Double.MAX_VALUE;
      double minY = Double.MAX_VALUE;
      double maxX = -Double.MAX_VALUE;
      double maxY = -Double.MAX_VALUE;
      for(YCursor c = elements.cursor();
          c.ok();
          c.next()) {
        YRectangle r = ((PlacementItem)c.current()).getBoundingBox();
        minX = Math.min(minX, r.x);
        minY = Math.min(minY, r.y);
        maxX = Math.max(maxX, r.x + r.width);
        maxY = Math.max(maxY, r.y + r.height);
      }
      return new YRectangle(minX, minY, maxX - minX, maxY - minY);
    }

    public Object getKey() {
      return key;
    }

    public boolean getFixed() {
      return fixed;
    }

    public NodeList getNodes() {
      return nodes;
    }
    public YList getElements() {
      return elements;
    }
  }

  /**
   * Segment with an associated priority. Segments that are not obstacles
   * get a priority of 100 when they are scaled to the grid.
   */
  static class Obstacle extends LineSegment {
    /**
     * Smaller values rank first in both candidate comparators.
     */
    private final int priority;
    private final LineSegment source;
    Obstacle(YPoint p1, YPoint p2, int priority) {
      super(p1, p2);
      source = null;
      this.priority = priority;
    }

    Obstacle(YPoint p1, YPoint p2, int priority, LineSegment source) {
      super(p1, p2);
      this.priority = priority;
      this.source = source;
    }

    /**
     * Also true for a degenerate segment whose two endpoints coincide.
     */
    public boolean isHorizontal() {
      return getFirstEndPoint().y == getSecondEndPoint().y;
    }

    public int getPriority() {
      return priority;
    }

    public LineSegment getSource() {
      return source;
    }

    public String toString() {
      return getFirstEndPoint() + " " + getSecondEndPoint() +
              " priority: " + priority;
    }

    /**
     * Equality and hash use the text of both endpoints and the priority and ignore source, so two
     * obstacles with the same endpoints and priority are equal.
     */
    public boolean equals(Object o) {
      return toString().equals(o.toString());
    }

    public int hashCode() {
      return toString().hashCode();
    }
  }
  /**
   * Callback handler that collects all crossings.
   */
  class CrossingCollector
      implements IntersectionAlgorithm.IntersectionHandler {
    private YList crossings = new YList();

    /**
     * Each intersecting pair gives a candidate at the intersection point, with both segments as
     * sources and the sum of their priorities; e.g. two plain segments of priority 100 give 200.
     * Pairs that yield no point are skipped.
     */
    public void checkIntersection(Object o1, Object o2) {
      Obstacle l1 = (Obstacle) o1;
      Obstacle l2 = (Obstacle) o2;
      int priority = l1.getPriority() + l2.getPriority();
      YPoint p = LineSegment.getIntersection(l1, l2);
      if(p != null) {
        crossings.add(new Candidate(p, priority, l1, l2));
      }
    }

    public YList getCrossings() {
      return crossings;
    }
  }

  /**
   * Helper class for locating candidates.
   * Orders candidates by their distance to the origin, then by the number
   * of sources (more first), then by priority (smaller first).
   */
  class CandidateComparator
        implements Comparator {

    private YPoint origin;

    CandidateComparator() {
        origin = null;
    }
    
    CandidateComparator(double x, double y) {
        origin = new YPoint(x, y);
    }
    
    /**
     * Distances are bucketed into bands of 50 layout units expressed in cells. With cellSize 10 a
     * band is 5 cells, so distances 3 and 4.9 tie while 5.1 falls into the next band. Without an
     * origin all distances are zero, and only sources and priority decide.
     */
    public int compare(Object o1, Object o2) {
        double unit = 50/cellSize;

        Candidate c1 = (Candidate) o1;
        Candidate c2 = (Candidate) o2;

        double d1 = (origin != null ? YPoint.distance(origin.x, origin.y, c1.pointX, c1.pointY) : 0);
        double d2 = (origin != null ? YPoint.distance(origin.x, origin.y, c2.pointX, c2.pointY) : 0);

        int length1 = (int)Math.floor(d1/unit);
        int length2 = (int)Math.floor(d2/unit);

        // by distance
        if(length1 < length2) {
            return -1;
        }else if(length1 > length2) {
            return 1;
        }

        int d = c1.sources.size() -
                c2.sources.size();
        if(d < 0) {
            return 1;
        }
        else if(d > 0) {
            return -1;
        }
        d = c1.priority -
                c2.priority;
        if(d > 0) {
            return 1;
        }
        else if(d < 0) {
            return -1;
        }
        return 0;
    }
  }
  /**
   * A candidate position on one obstacle segment or on the crossing of two.
   */
  static class Candidate {
    /**
     * Coordinates are truncated toward zero by the int cast, e.g. -2.7 becomes -2 and 2.7 becomes
     * 2.
     */
    final int pointX;
    final int pointY;
    final int priority;
    /**
     * Holds one Obstacle for a point on a segment and two for a crossing; alignToCandidate uses
     * the orientation of each source.
     */
    final YList sources;

    private Candidate(YPoint p, int pri) {
      pointX = (int)p.x;
      pointY = (int)p.y;
      priority = pri;
      this.sources = new YList();
    }
    Candidate(YPoint pt, int pri, Obstacle single) {
      this(pt, pri);
      sources.add(single);
    }
    Candidate(YPoint pt, int pri, Obstacle first, Obstacle second) {
      this(pt, pri);
      sources.add(first);
      sources.add(second);
    }
 }
}
