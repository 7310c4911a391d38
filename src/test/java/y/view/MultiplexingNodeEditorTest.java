/*
 * Drives a view with EditMode through synthetic mouse events against one 100-by-100 node. The
 * node's realizer uses a multiplexing editor holding two region editors and an event reporter.
 * Move events must set the cursor of the first editor that accepts the position, and left clicks
 * go to that editor. Drags and right clicks fall through to EditMode, which moves and selects the
 * node. Further tests check the dispatcher's lookup, its enabled flag and that events stamped
 * earlier than the press are ignored.
 */
package y.view;

import static org.junit.Assert.*;

import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.Before;
import org.junit.Test;

import y.base.Node;

public class MultiplexingNodeEditorTest {
  Graph2D graph;
  Graph2DView view;
  Node node;
  MultiplexingNodeEditor mux;
  RegionEditor corner;
  RegionEditor rightHalf;
  long time = 100;

  /** Accepts a region of the node and starts on a left click there, which it counts. */
  static class RegionEditor extends AbstractMouseInputEditor implements MultiplexingNodeEditor.NodeEditor {
    /**
     * These are offsets from the realizer's top-left. The editor accepts the part of the node with
     * x at least X + minX and y at least Y + minY.
     */
    final double minX, minY;
    final Cursor cursor;
    NodeRealizer realizer;
    int clicks;

    RegionEditor(double minX, double minY, int cursor) {
      this.minX = minX;
      this.minY = minY;
      this.cursor = Cursor.getPredefinedCursor(cursor);
    }

    public void setContext(Graph2DView view, MultiplexingNodeEditor dispatcher, NodeRealizer realizer) {
      // The realizer stored here is read by isValidStartPosition, so setContext must run first.
      this.realizer = realizer;
    }

    public boolean isValidStartPosition(double x, double y) {
      return realizer.contains(x, y) && x >= realizer.getX() + minX && y >= realizer.getY() + minY;
    }

    public Cursor getCursor(Mouse2DEvent me) {
      return cursor;
    }

    public boolean startsEditing(Mouse2DEvent me) {
      return me.getId() == MouseEvent.MOUSE_CLICKED && me.getButton() == MouseEvent.BUTTON1
          && isValidStartPosition(me.getX(), me.getY());
    }

    public void mouse2DEventHappened(Mouse2DEvent me) {
      clicks++;
      // Each gesture ends after one counted event, so the dispatcher takes over again.
      stopEditing();
    }
  }

  @Before
  public void setUp() {
    graph = new Graph2D();
    node = graph.createNode();
    GenericNodeRealizer realizer = new GenericNodeRealizer();
    realizer.setSize(100, 100);
    mux = new MultiplexingNodeEditor();
    corner = new RegionEditor(80, 80, Cursor.SE_RESIZE_CURSOR);
    rightHalf = new RegionEditor(50, 0, Cursor.HAND_CURSOR);
    // Order matters: at (90, 90) both region editors accept, and the corner editor, added first,
    // wins the cursor and the click.
    mux.addNodeEditor(corner);
    mux.addNodeEditor(rightHalf);
    // The reporter comes last and, per the assertions, passes gestures that no editor starts on to
    // EditMode.
    mux.addNodeEditor(new MultiplexingNodeEditor.EventReporter());
    realizer.setMouseInputEditorProvider(mux);
    graph.setRealizer(node, realizer);
    view = new Graph2DView(graph);
    view.addViewMode(new EditMode());
  }

  void send(int id, int x, int y, int button) {
    // A right-button mask is used only for BUTTON3. Every other event, including moves with
    // NOBUTTON, carries the left-button mask.
    int modifiers = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
    // time increases with each event, so normal sequences are in order. aReplayStopsAtOlderEvents
    // lowers it to break that order.
    view.dispatchEvent(new MouseEvent(view, id, time++, modifiers, x, y, 1, false, button));
  }

  @Test
  public void editorsTakeTheirGesturesAndTheReporterHandsTheRestToEditMode() {
    send(MouseEvent.MOUSE_MOVED, 90, 90, MouseEvent.NOBUTTON);
    assertEquals(Cursor.SE_RESIZE_CURSOR, view.getCursor().getType());
    send(MouseEvent.MOUSE_MOVED, 60, 10, MouseEvent.NOBUTTON);
    assertEquals(Cursor.HAND_CURSOR, view.getCursor().getType());

    send(MouseEvent.MOUSE_MOVED, 90, 90, MouseEvent.NOBUTTON);
    send(MouseEvent.MOUSE_PRESSED, 90, 90, MouseEvent.BUTTON1);
    send(MouseEvent.MOUSE_RELEASED, 90, 90, MouseEvent.BUTTON1);
    send(MouseEvent.MOUSE_CLICKED, 90, 90, MouseEvent.BUTTON1);
    assertEquals(1, corner.clicks);
    assertEquals(0, rightHalf.clicks);
    // The click was consumed by the corner editor, so the node has not moved.
    assertEquals(0, graph.getRealizer(node).getX(), 0);

    // Press and drag do not start the corner editor, which takes only clicks, so EditMode moves
    // the node by (5, 7) and selects it.
    send(MouseEvent.MOUSE_PRESSED, 90, 90, MouseEvent.BUTTON1);
    send(MouseEvent.MOUSE_DRAGGED, 95, 97, MouseEvent.BUTTON1);
    assertEquals(5, graph.getRealizer(node).getX(), 0);
    assertEquals(7, graph.getRealizer(node).getY(), 0);
    assertTrue(graph.getRealizer(node).isSelected());
    send(MouseEvent.MOUSE_DRAGGED, 105, 107, MouseEvent.BUTTON1);
    send(MouseEvent.MOUSE_RELEASED, 105, 107, MouseEvent.BUTTON1);
    // The second drag adds (10, 10), so x = 15 and y = 17.
    assertEquals(15, graph.getRealizer(node).getX(), 0);
    assertTrue(mux.isEnabled());

    graph.getRealizer(node).setSelected(false);
    // With the node at (15, 17), the corner region starts at (95, 97), so (105, 105) lies inside
    // it. The corner editor ignores the right button, so EditMode only selects the node.
    send(MouseEvent.MOUSE_MOVED, 105, 105, MouseEvent.NOBUTTON);
    send(MouseEvent.MOUSE_PRESSED, 105, 105, MouseEvent.BUTTON3);
    send(MouseEvent.MOUSE_RELEASED, 105, 105, MouseEvent.BUTTON3);
    send(MouseEvent.MOUSE_CLICKED, 105, 105, MouseEvent.BUTTON3);
    assertTrue(graph.getRealizer(node).isSelected());
    assertEquals(15, graph.getRealizer(node).getX(), 0);
    assertEquals(1, corner.clicks);

    send(MouseEvent.MOUSE_MOVED, 100, 105, MouseEvent.NOBUTTON);
    // (100, 105) is still in the moved node's corner region, since x >= 95 and y >= 97.
    assertEquals(Cursor.SE_RESIZE_CURSOR, view.getCursor().getType());
    send(MouseEvent.MOUSE_MOVED, 20, 20, MouseEvent.NOBUTTON);
    // (20, 20) lies on the node but left of both regions (x < 65), so no editor claims it and the
    // default cursor returns.
    assertEquals(Cursor.DEFAULT_CURSOR, view.getCursor().getType());
    assertFalse(mux.isEditing());
  }

  @Test
  public void aDisabledDispatcherFindsNoEditor() {
    NodeRealizer realizer = graph.getRealizer(node);
    // The lookup returns the dispatcher itself when one of its editors accepts the point. At (10,
    // 10) none does and the result is null.
    assertSame(mux, mux.findMouseInputEditor(realizer, view, 90, 90, null));
    assertNull(mux.findMouseInputEditor(realizer, view, 10, 10, null));
    mux.setEnabled(false);
    assertNull(mux.findMouseInputEditor(realizer, view, 90, 90, null));
  }

  @Test
  public void aReplayStopsAtOlderEvents() {
    send(MouseEvent.MOUSE_MOVED, 90, 90, MouseEvent.NOBUTTON);
    send(MouseEvent.MOUSE_PRESSED, 90, 90, MouseEvent.BUTTON1);
    // The drag is stamped 50 below the press. The asserts show it is not applied, though the press
    // still selected the node.
    time -= 50;
    send(MouseEvent.MOUSE_DRAGGED, 95, 97, MouseEvent.BUTTON1);
    assertEquals(0, graph.getRealizer(node).getX(), 0);
    assertTrue(graph.getRealizer(node).isSelected());
  }
}
