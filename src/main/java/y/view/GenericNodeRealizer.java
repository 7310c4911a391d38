package y.view;

/**
 * A node realizer that holds a provider of mouse input editors for its node.
 */
public class GenericNodeRealizer extends NodeRealizer {
  private GenericMouseInputEditorProvider mouseInputEditorProvider;

  /** Creates a realizer without an editor provider. */
  public GenericNodeRealizer() {
  }

  /** Sets the provider of mouse input editors. */
  public void setMouseInputEditorProvider(GenericMouseInputEditorProvider provider) {
    mouseInputEditorProvider = provider;
  }

  /** Returns the provider of mouse input editors, or null. */
  public GenericMouseInputEditorProvider getMouseInputEditorProvider() {
    return mouseInputEditorProvider;
  }

  /** Returns a copy that shares the editor provider. */
  public NodeRealizer createCopy() {
    GenericNodeRealizer copy = new GenericNodeRealizer();
    copy.copyFrom(this);
    copy.mouseInputEditorProvider = mouseInputEditorProvider;
    return copy;
  }

  /**
   * Provides the editor for a position over a node.
   */
  public interface GenericMouseInputEditorProvider {
    /** Returns an editor for the position, or null. */
    MouseInputEditor findMouseInputEditor(NodeRealizer realizer, Graph2DView view, double x, double y,
                                          HitInfo hitInfo);
  }
}
