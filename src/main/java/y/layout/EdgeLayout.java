/*
 * Stores an edge's ports as offsets from the centers of its end nodes and its bends as absolute
 * points. LayoutGraph reads and writes these fields directly.
 */
package y.layout;

import java.util.ArrayList;

import y.geom.YPoint;

/**
 * The path of an edge: its ports, relative to the centers of its end nodes, and its bends.
 */
public class EdgeLayout {
  YPoint sourcePoint = YPoint.ORIGIN;
  YPoint targetPoint = YPoint.ORIGIN;
  final ArrayList bends = new ArrayList();

  EdgeLayout() {
  }

  /** Returns the number of bends. */
  public int pointCount() {
    return bends.size();
  }
}
