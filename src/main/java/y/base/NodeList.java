/*
 * Typed view of YList for nodes; nodes() casts the shared ListCursor, which also implements
 * NodeCursor.
 */
package y.base;

/**
 * A list of nodes.
 */
public class NodeList extends YList {
  /**
   * Creates an empty node list.
   */
  public NodeList() {
  }

  /**
   * Returns a cursor over the nodes.
   */
  public NodeCursor nodes() {
    return (NodeCursor) cursor();
  }

  /**
   * Returns the first node.
   */
  public Node firstNode() {
    // On an empty list firstCell is null, so this throws a NullPointerException.
    return (Node) firstCell().getInfo();
  }

  /**
   * Removes the first node and returns it.
   */
  public Node popNode() {
    // Throws NoSuchElementException when the list is empty.
    return (Node) pop();
  }

  /**
   * Inserts a node at the front.
   */
  public void push(Node node) {
    addFirst(node);
  }
}
