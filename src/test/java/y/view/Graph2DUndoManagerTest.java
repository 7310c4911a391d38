/*
 * Checks an undo manager attached to a graph that has a hierarchy manager and one folder node,
 * whose inner graph is a second graph. Edits in either graph, realizer backups and hierarchy
 * conversions must each become an undoable command. Undo and redo must reproduce the exact objects
 * and relations, and the undo and redo actions' enabled state must follow canUndo and canRedo.
 * Further tests cover the active graph, undo depth, reset, dispose, listeners and unbalanced post
 * events.
 */
package y.view;

import static org.junit.Assert.*;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.base.NodeList;
import y.view.hierarchy.HierarchyManager;

public class Graph2DUndoManagerTest {
  Graph2D graph;
  HierarchyManager hierarchy;
  Node folder;
  Graph2D inner;
  Graph2DUndoManager undo;

  @Before
  public void setUp() {
    graph = new Graph2D();
    hierarchy = new HierarchyManager(graph);
    folder = graph.createNode();
    hierarchy.convertToFolderNode(folder, null);
    // The inner graph is the target for moveSubGraph and the second graph that the active-graph
    // test edits.
    inner = (Graph2D) hierarchy.getInnerGraph(folder);
    undo = new Graph2DUndoManager(graph);
  }

  NodeList list(Node n) {
    NodeList list = new NodeList();
    list.add(n);
    return list;
  }

  /**
   * The manager's Swing actions must stay enabled exactly when undo or redo is possible.
   */
  void assertActions() {
    assertEquals(undo.canUndo(), undo.getUndoAction().isEnabled());
    assertEquals(undo.canRedo(), undo.getRedoAction().isEnabled());
  }

  @Test
  public void graphChangesAreUndoneAndRedoneStepByStep() {
    Node a = graph.createNode();
    Node b = graph.createNode();
    Edge e = graph.createEdge(a, b);
    assertTrue(undo.canUndo());
    assertFalse(undo.canRedo());
    assertActions();
    // Each creation is its own step: the first undo removes edge e, the second removes node b.
    undo.undo();
    assertNull(e.getGraph());
    assertActions();
    undo.undo();
    assertNull(b.getGraph());
    undo.redo();
    undo.redo();
    assertSame(graph, e.getGraph());
    assertSame(b, e.target());

    graph.removeNode(a);
    // Removing a also removed e, and a single undo must bring both back.
    undo.undo();
    assertSame(graph, a.getGraph());
    assertSame(graph, e.getGraph());

    graph.changeEdge(e, b, a);
    undo.undo();
    assertSame(a, e.source());
    undo.redo();
    assertSame(b, e.source());
    graph.reverseEdge(e);
    undo.undo();
    assertSame(b, e.source());
    undo.redo();
    assertSame(a, e.source());

    // Moving b into the folder's inner graph takes e along, so undo restores both to the outer
    // graph.
    graph.moveSubGraph(list(b), inner);
    assertSame(inner, b.getGraph());
    undo.undo();
    assertSame(graph, b.getGraph());
    assertSame(graph, e.getGraph());
    undo.redo();
    assertSame(inner, b.getGraph());

    // Nested pre and post events form one group, closed only by the outermost post, so a single
    // undo removes both c and d.
    graph.firePreEvent();
    Node c = graph.createNode();
    graph.firePreEvent();
    Node d = graph.createNode();
    graph.firePostEvent();
    graph.firePostEvent();
    undo.undo();
    assertNull(c.getGraph());
    assertNull(d.getGraph());
    undo.redo();
    assertSame(graph, c.getGraph());
    assertActions();
  }

  @Test
  public void realizerBackupsInCopyAndExchangeMode() {
    Node a = graph.createNode();
    NodeRealizer original = graph.getRealizer(a);
    // In the default mode a backup records state. Undo installs a realizer with the old location
    // but keeps the selection, and redo puts the original instance back.
    graph.backupRealizers(list(a).nodes());
    original.setLocation(50, 60);
    original.setSelected(true);
    undo.undo();
    assertEquals(0, graph.getRealizer(a).getX(), 0);
    assertTrue(graph.getRealizer(a).isSelected());
    undo.redo();
    assertSame(original, graph.getRealizer(a));

    // In exchange mode the backup itself swaps a copy in, so later edits land on the copy. Undo
    // restores the original, which still holds x = 50, and redo restores the copy.
    undo.setExchangeRealizersOnBackup(true);
    graph.backupRealizers(list(a).nodes());
    NodeRealizer copy = graph.getRealizer(a);
    assertNotSame(original, copy);
    copy.setLocation(70, 80);
    undo.undo();
    assertSame(original, graph.getRealizer(a));
    assertEquals(50, graph.getRealizer(a).getX(), 0);
    undo.redo();
    assertSame(copy, graph.getRealizer(a));
    Edge e = graph.createEdge(a, a);
    EdgeRealizer edgeRealizer = graph.getRealizer(e);
    graph.backupRealizers(graph.edges());
    undo.undo();
    // The edge backup, also in exchange mode, is undone to the same edge realizer instance.
    assertSame(edgeRealizer, graph.getRealizer(e));
  }

  @Test
  public void hierarchyChangesAreUndoneAndRedone() {
    Node a = graph.createNode();
    Node b = graph.createNode();
    Edge e = graph.createEdge(a, b);
    hierarchy.convertToGroupNode(a);
    undo.undo();
    assertFalse(hierarchy.isGroupNode(a));
    undo.redo();
    assertTrue(hierarchy.isGroupNode(a));

    undo.undo();
    hierarchy.convertToFolderNode(b, null);
    Graph bInner = hierarchy.getInnerGraph(b);
    undo.undo();
    assertFalse(hierarchy.isFolderNode(b));
    undo.redo();
    // Redo must restore the same inner graph instance, not a new one.
    assertSame(bInner, hierarchy.getInnerGraph(b));

    hierarchy.convertToInterEdge(e, folder, a);
    undo.undo();
    assertFalse(hierarchy.isInterEdge(e));
    undo.redo();
    assertSame(folder, hierarchy.getRealSource(e));
    assertSame(a, hierarchy.getRealTarget(e));

    Node c = graph.createNode();
    hierarchy.groupSubgraph(list(c), a);
    undo.undo();
    assertNull(hierarchy.getParentNode(c));
    undo.redo();
    assertSame(a, hierarchy.getParentNode(c));
  }

  @Test
  public void activeGraphFollowsTheChangesAndUndo() {
    final List changes = new ArrayList();
    undo.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        // Records the new value of every property change the manager fires, here the active graph.
        changes.add(evt.getNewValue());
      }
    });
    inner.createNode();
    assertSame(inner, undo.getActiveGraph());
    graph.createNode();
    assertSame(graph, undo.getActiveGraph());
    undo.undo();
    // Undoing the outer node does not change the active graph, which is already graph, so nothing
    // is fired.
    assertTrue(changes.isEmpty());
    undo.undo();
    assertSame(inner, undo.getActiveGraph());
    // Undoing the inner node's creation switches the active graph to inner and fires exactly once.
    assertEquals(1, changes.size());
    assertSame(inner, changes.get(0));
  }

  @Test
  public void depthResetAndDispose() {
    // Depth 0 keeps no commands at all.
    undo.setMaximumUndoDepth(0);
    graph.createNode();
    assertFalse(undo.canUndo());
    undo.setMaximumUndoDepth(2);
    graph.createNode();
    graph.createNode();
    graph.createNode();
    undo.undo();
    undo.undo();
    // Depth 2 keeps only the last two of the three creations.
    assertFalse(undo.canUndo());
    undo.redo();
    undo.resetQueue();
    assertFalse(undo.canUndo() || undo.canRedo());
    assertActions();
    undo.dispose();
    // dispose detaches the backup handler. The edits that follow must then run without the manager
    // and throw nothing.
    assertNull(graph.getBackupRealizersHandler());
    graph.createNode();
    hierarchy.convertToGroupNode(folder);
  }

  @Test
  public void commandsDuringUndoAreNotRecordedAndTooManyPostEventsThrow() {
    Node a = graph.createNode();
    final List added = new ArrayList();
    undo.addUndoListener(new Graph2DUndoManager.UndoListener() {
      public void commandAdded(y.base.Command command) {
        added.add(command);
      }
    });
    graph.removeNode(a);
    assertEquals(1, added.size());
    undo.undo();
    assertTrue(undo.canRedo());
    // Undoing records no new command, so the listener still holds one.
    assertEquals(1, added.size());
    try {
      // This post event has no matching pre event and must throw IllegalStateException.
      graph.firePostEvent();
      fail();
    } catch (IllegalStateException expected) {
    }
  }
}
