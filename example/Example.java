/*
 * Sets up a LayoutGraph whose grouping lives only in three node maps registered as data providers:
 * one flags group nodes, one gives every node an ID, and one gives a child the ID of its parent.
 * The maps are filled and registered before stage.doLayout, so the grouping they describe is on
 * the graph when the stage runs. An anonymous row layouter is wrapped in FixedGroupLayoutStage and
 * run once. After that, main prints each node's rectangle and each edge's point path.
 */
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.grouping.FixedGroupLayoutStage;
import y.layout.grouping.GroupingKeys;

/**
 * Builds a small grouped graph, moves its top-level nodes into a row with FixedGroupLayoutStage
 * (the fixed group moves as one block) and routes the edges into the group orthogonally.
 */
public class Example {
  public static void main(String[] args) {
    final LayoutGraph graph = new LayoutGraph();
    NodeMap group = graph.createNodeMap(), id = graph.createNodeMap(), parent = graph.createNodeMap();
    Node g = graph.createNode();
    Node a = graph.createNode(), b = graph.createNode(), c = graph.createNode();
    graph.setSize(g, 120, 60);
    graph.setLocation(a, new YPoint(10, 20));
    graph.setLocation(b, new YPoint(80, 20));
    graph.setLocation(c, new YPoint(40, 200));
    group.setBool(g, true);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // IDs are strings built from the hash codes of the map and the node; only the group's ID is
      // read back, as the parent value for a and b.
      id.set(nc.node(), "n" + id.hashCode() + nc.node().hashCode());
    }
    // a and b become children of g; c gets no parent entry and stays at the top level.
    parent.set(a, id.get(g));
    parent.set(b, id.get(g));
    graph.addDataProvider(GroupingKeys.GROUP_DPKEY, group);
    graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, id);
    graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parent);
    graph.createEdge(a, b);
    graph.createEdge(c, a);
    graph.createEdge(b, c);

    Layouter row = new Layouter() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }

      // Places each node it is handed on the line y = 100, left to right in cursor order, each
      // starting 60 units after the right side of the one before; a first node 120 wide at x 0
      // puts the next one at x 180.
      public void doLayout(LayoutGraph graph) {
        double x = 0;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          graph.setLocation(nc.node(), new YPoint(x, 100));
          x += graph.getLayout(nc.node()).getWidth() + 60;
        }
      }
    };
    FixedGroupLayoutStage stage = new FixedGroupLayoutStage(row);
    stage.setInterEdgeRoutingStyle(FixedGroupLayoutStage.ROUTING_STYLE_ORTHOGONAL);
    stage.doLayout(graph);

    String[] names = {"group", "a", "b", "c"};
    Node[] nodes = {g, a, b, c};
    for (int i = 0; i < nodes.length; i++) {
      System.out.println(names[i] + " " + graph.getRectangle(nodes[i]));
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      StringBuffer path = new StringBuffer();
      YPoint[] points = graph.getPath(e).toArray();
      for (int k = 0; k < points.length; k++) {
        // Points print as "(x, y)" through YPoint.toString, joined by arrows with none after the
        // last.
        path.append(points[k]).append(k + 1 < points.length ? " -> " : "");
      }
      System.out.println("edge " + path);
    }
  }
}
