/*
 * Tests IntValueHolderAdapter, whose get returns an IntValueHolder that reads and writes an int
 * NodeMap. The holder is one shared object that follows the last item passed to get. With a null
 * first constructor argument, reads work and writes throw IllegalStateException. A holder obtained
 * for a null item reports no value and throws on getValue.
 */
package y.layout.hierarchic.incremental;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Node;
import y.base.NodeMap;
import y.layout.LayoutGraph;

public class IntValueHolderAdapterTest {
  @Test
  public void holdersReadAndWriteTheMapAndFollowTheLastItem() {
    LayoutGraph graph = new LayoutGraph();
    Node a = graph.createNode(), b = graph.createNode();
    NodeMap map = graph.createNodeMap();
    map.setInt(a, 7);
    IntValueHolderAdapter adapter = new IntValueHolderAdapter(map);
    IntValueHolder holder = (IntValueHolder) adapter.get(a);
    assertTrue(holder.providesValue());
    assertEquals(7, holder.getValue());
    holder.setValue(9);
    assertEquals(9, map.getInt(a));
    IntValueHolder other = (IntValueHolder) adapter.get(b);
    // The same holder is returned again, now bound to b, so the next write changes b and leaves a
    // at 9.
    assertSame(holder, other);
    holder.setValue(3);
    assertEquals(3, map.getInt(b));
    assertEquals(9, map.getInt(a));
  }

  @Test
  public void withoutAnAcceptorOrItemTheHolderThrows() {
    LayoutGraph graph = new LayoutGraph();
    Node a = graph.createNode();
    NodeMap map = graph.createNodeMap();
    map.setInt(a, 5);
    // With null as the first argument, reads still return the map value, but setValue must throw.
    IntValueHolder holder = (IntValueHolder) new IntValueHolderAdapter(null, map).get(a);
    assertEquals(5, holder.getValue());
    try {
      holder.setValue(1);
      fail();
    } catch (IllegalStateException expected) {
    }
    IntValueHolder empty = (IntValueHolder) new IntValueHolderAdapter(map).get(null);
    assertFalse(empty.providesValue());
    try {
      empty.getValue();
      fail();
    } catch (IllegalStateException expected) {
    }
  }
}
