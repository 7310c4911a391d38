package y.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.view.hierarchy.HierarchyManager;

/**
 * A graph whose nodes and edges have realizers; it knows its hierarchy manager, its backup
 * realizers handler and the views that show it.
 */
public class Graph2D extends Graph {
  private final Map nodeRealizers = new HashMap();
  private final Map edgeRealizers = new HashMap();
  private final ArrayList views = new ArrayList();
  private HierarchyManager hierarchyManager;
  private BackupRealizersHandler backupRealizersHandler;

  /** Creates an empty graph. */
  public Graph2D() {
  }

  /** Returns the realizer of a node; a new node gets a default one. */
  public NodeRealizer getRealizer(Node node) {
    NodeRealizer realizer = (NodeRealizer) nodeRealizers.get(node);
    if (realizer == null) {
      realizer = new NodeRealizer();
      setRealizer(node, realizer);
    }
    return realizer;
  }

  /** Returns the realizer of an edge; a new edge gets a default one. */
  public EdgeRealizer getRealizer(Edge edge) {
    EdgeRealizer realizer = (EdgeRealizer) edgeRealizers.get(edge);
    if (realizer == null) {
      realizer = new EdgeRealizer();
      setRealizer(edge, realizer);
    }
    return realizer;
  }

  /** Gives a node its realizer. */
  public void setRealizer(Node node, NodeRealizer realizer) {
    realizer.node = node;
    nodeRealizers.put(node, realizer);
  }

  /** Gives an edge its realizer. */
  public void setRealizer(Edge edge, EdgeRealizer realizer) {
    realizer.edge = edge;
    edgeRealizers.put(edge, realizer);
  }

  /**
   * Moves nodes into another graph; their realizers, and those of the edges among them, go
   * along when that graph is a Graph2D.
   */
  public void moveSubGraph(NodeList nodes, Graph target) {
    NodeList moved = new NodeList();
    moved.addAll(nodes);
    for (NodeCursor nc = moved.nodes(); nc.ok(); nc.next()) {
      getRealizer(nc.node());
      for (EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next()) {
        getRealizer(ec.edge());
      }
    }
    super.moveSubGraph(moved, target);
    if (target instanceof Graph2D) {
      for (NodeCursor nc = moved.nodes(); nc.ok(); nc.next()) {
        ((Graph2D) target).setRealizer(nc.node(), getRealizer(nc.node()));
        for (EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next()) {
          ((Graph2D) target).setRealizer(ec.edge(), getRealizer(ec.edge()));
        }
      }
    }
  }

  /** Returns the hierarchy manager this graph belongs to, or null. */
  public HierarchyManager getHierarchyManager() {
    return hierarchyManager;
  }

  /** Sets the hierarchy manager this graph belongs to; the manager calls this. */
  public void setHierarchyManager(HierarchyManager hierarchyManager) {
    this.hierarchyManager = hierarchyManager;
  }

  /** Sets the handler that backs up realizers before they change. */
  public void setBackupRealizersHandler(BackupRealizersHandler handler) {
    backupRealizersHandler = handler;
  }

  /** Returns the handler that backs up realizers before they change. */
  public BackupRealizersHandler getBackupRealizersHandler() {
    return backupRealizersHandler;
  }

  /** Hands the nodes to the backup handler, if any, before their realizers change. */
  public void backupRealizers(NodeCursor nc) {
    if (backupRealizersHandler != null) {
      backupRealizersHandler.backupRealizers(this, nc);
    }
  }

  /** Hands the edges to the backup handler, if any, before their realizers change. */
  public void backupRealizers(EdgeCursor ec) {
    if (backupRealizersHandler != null) {
      backupRealizersHandler.backupRealizers(this, ec);
    }
  }

  /** Repaints the views that show this graph. */
  public void updateViews() {
    for (int i = 0; i < views.size(); i++) {
      ((Graph2DView) views.get(i)).repaint();
    }
  }

  void addView(Graph2DView view) {
    views.add(view);
  }

  /**
   * Backs up the realizers of nodes or edges before they change.
   */
  public interface BackupRealizersHandler {
    /** Backs up the realizers of the nodes. */
    void backupRealizers(Graph2D graph, NodeCursor nc);

    /** Backs up the realizers of the edges. */
    void backupRealizers(Graph2D graph, EdgeCursor ec);
  }
}
