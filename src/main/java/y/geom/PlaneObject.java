package y.geom;

/**
 * An object in the plane.
 */
public interface PlaneObject {
  /** Returns the smallest box that holds the object. */
  YRectangle getBoundingBox();
}
