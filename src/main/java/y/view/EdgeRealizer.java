package y.view;

import y.base.Edge;

/**
 * How an edge is shown: its selected state.
 */
public class EdgeRealizer {
  private boolean selected;
  Edge edge;

  /** Creates a realizer. */
  public EdgeRealizer() {
  }

  /** Returns a copy with the same selected state, not bound to an edge. */
  public EdgeRealizer createCopy() {
    EdgeRealizer copy = new EdgeRealizer();
    copy.selected = selected;
    return copy;
  }

  /** Returns the edge this realizer belongs to. */
  public Edge getEdge() {
    return edge;
  }

  /** Sets the selected state. */
  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  /** Returns the selected state. */
  public boolean isSelected() {
    return selected;
  }
}
