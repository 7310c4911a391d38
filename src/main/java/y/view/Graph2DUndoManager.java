/*
 * Records edits made to a Graph2D, and to the inner graphs of its folder nodes, as Command objects
 * on a bounded CommandStream, and replays them backward or forward on request. Graph events and
 * hierarchy events are turned into small command classes whose undo and redo call the inverse
 * graph or hierarchy operation; several of them swap stored state, so their redo simply calls
 * undo. A counter of open pre events holds back the commands fired inside a pre/post block and
 * pushes them as one CompoundCommand when the block closes. While undo or redo runs,
 * executingDepth keeps replayed changes from being recorded, and each graph those changes touch is
 * merged into pendingActiveGraph, which becomes the active graph afterwards and can fire an
 * "activeGraph" property change. After each change to the stack, the undo and redo Swing actions
 * are enabled or disabled to match.
 */
package y.view;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import y.base.Command;
import y.base.CommandStream;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.GraphEvent;
import y.base.GraphListener;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YCursor;
import y.base.YList;
import y.view.hierarchy.HierarchyEvent;
import y.view.hierarchy.HierarchyListener;
import y.view.hierarchy.HierarchyManager;

/**
 * This class provides a standard undo/redo facility for {@link Graph2D Graph2D}
 * instances.
 * Changes of the graph, its hierarchy and its realizers are recorded as
 * commands that can be undone and redone through this class.
 * 
 * <p>Check {@link #isActive()} whether or not an undo or redo operation
 * is currently being executed.</p>
 */
public class Graph2DUndoManager 
      implements GraphListener, Graph2D.BackupRealizersHandler, HierarchyListener
{
  /**
   * Commands collected while postEventDepth is above zero; on a multi-command flush this list is
   * handed to the CompoundCommand and replaced by a fresh one.
   */
  private YList pendingCommands = new YList();
  /**
   * Nesting count of open pre events: a pre event adds one, a post event subtracts one, and
   * reaching zero flushes pendingCommands; sanatize forces it back to zero.
   */
  private int postEventDepth = 0;
  /**
   * Above zero only while undoStack.undo or redo is running; push drops every command in that
   * time, so the graph events fired by a replayed command are not recorded again.
   */
  private int executingDepth;
  private UndoStack undoStack = new UndoStack();
  /**
   * Chooses which branch of both backupRealizers methods runs.
   */
  private boolean exchangeRealizersOnBackup;
  private List undoListeners = new ArrayList();
  /**
   * Both actions keep a reference to this manager and start disabled; updateActions keeps their
   * enabled state equal to canUndo and canRedo.
   */
  private Action undoAction = new UndoAction(this);
  private Action redoAction = new RedoAction(this);
  private ViewContainer viewContainer;
  /**
   * Read when a realizer command is built, so changing it later does not affect commands already
   * on the stack.
   */
  private boolean selectionStateAdjusting = true;
  /**
   * Last graph that reported a change while no replay was running, or the merged graph chosen
   * after an undo or redo.
   */
  private Graph activeGraph;
  /**
   * Null outside undo and redo; during a replay it collects, and merges, the graphs that the
   * replayed commands report through setActiveGraph.
   */
  private Graph pendingActiveGraph;
  private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
  
  /**
   * The view and hierarchy are kept so that dispose can detach exactly what the constructor
   * attached.
   */
  private Graph2D graph2D;
  private HierarchyManager hierarchyManager;

  /**
   * Creates a new <code>Graph2DUndoManager</code> instance.
   */
  public Graph2DUndoManager()
  {
    // With no view nothing is listened to, so commands reach the stack only through explicit push
    // calls.
    this(null, null);
  }

  /**
   * Creates a new <code>Graph2DUndoManager</code> instance.
   * @param view the graph to manage
   */
  public Graph2DUndoManager(final Graph2D view)
  {
    // The hierarchy manager is read once here; one set on the view later is not picked up by this
    // manager.
    this(view, view == null? null: view.getHierarchyManager());
  }

  private Graph2DUndoManager(final Graph2D view, final HierarchyManager hierarchy)
  {
    this.hierarchyManager = hierarchy;
    if(hierarchy != null)
    {
      hierarchy.addHierarchyListener(this);
    }
    
    this.graph2D = view;
    if(this.graph2D != null)
    {
      // Without a hierarchy only the view is listened to; with one, the view and the inner graph
      // of every folder node reachable from it get the listener.
      if(this.graph2D.getHierarchyManager() == null)
      {
        this.graph2D.addGraphListener(this);
        this.graph2D.setBackupRealizersHandler(this);
      }
      else
      {
        // Only graphs that are Graph2D instances can take the realizer backup handler, so the
        // others get the graph listener alone.
        forEachGraph(this.graph2D, this.graph2D.getHierarchyManager(), new GraphVisitor()
        {
          public void visit(final Graph graph)
          {
            graph.addGraphListener(Graph2DUndoManager.this);
            if(graph instanceof Graph2D)
            {
              ((Graph2D)graph).setBackupRealizersHandler(Graph2DUndoManager.this);
            }
          }
        });
      }
    }
  }

  /**
   * Disposes this instance and sets all references to null.
   * This instance will no longer be usable after invoking this method.
   * 
   */
  public void dispose()
  {
    // Mirrors the constructor, but the folder structure is walked as it is now, not as it was when
    // listeners were attached.
    if(this.hierarchyManager != null)
    {
      this.hierarchyManager.removeHierarchyListener(this);
      this.hierarchyManager = null;
    }
    
    if(this.graph2D != null)
    {
      if(this.graph2D.getHierarchyManager() == null)
      {
        this.graph2D.removeGraphListener(this);
        
        // The handler is cleared only when it is still this manager, so a handler installed since
        // by someone else stays in place.
        if(this.graph2D.getBackupRealizersHandler() == this)
        {
          this.graph2D.setBackupRealizersHandler(null);
        }
      }
      else
      {
        forEachGraph(this.graph2D, this.graph2D.getHierarchyManager(), new GraphVisitor()
        {
          public void visit(final Graph graph)
          {
            graph.removeGraphListener(Graph2DUndoManager.this);
            if(graph instanceof Graph2D)
            {
              final Graph2D view = (Graph2D)graph;
              if(view.getBackupRealizersHandler() == Graph2DUndoManager.this)
              {
                view.setBackupRealizersHandler(null);
              } 
            }
          }
        });
      }
      this.graph2D = null;
    }
    
    this.pendingCommands = null;
    this.undoStack = null;
    this.undoListeners = null;
    this.undoAction = null;
    this.redoAction = null;
    this.viewContainer = null;
    this.activeGraph = null;
    this.pendingActiveGraph = null;
    this.propertyChangeSupport = null;
  }

  /**
   * Gets whether or not the selection state of the replaced realizers
   * is carried over to the restored realizers on undo and redo.
   * Default is true.
   */
  public boolean isSelectionStateAdjusting()
  {
    return selectionStateAdjusting;
  }

  /**
   * Specifies whether or not the selection state of the replaced realizers
   * is carried over to the restored realizers on undo and redo.
   */
  public void setSelectionStateAdjusting(final boolean selectionStateAdjusting)
  {
    this.selectionStateAdjusting = selectionStateAdjusting;
  }
  
  /**
   * Specifies whether backed up realizers are exchanged in the graph for
   * copies, keeping the originals for undo, or whether copies of them are
   * stored instead.
   * By default copies are stored (false).
   * @see Graph2DUndoManager#backupRealizers(y.view.Graph2D, y.base.NodeCursor)
   * @see Graph2DUndoManager#backupRealizers(y.view.Graph2D, y.base.EdgeCursor)
   */
  public void setExchangeRealizersOnBackup(final boolean exchangeRealizersOnBackup)
  {
    this.exchangeRealizersOnBackup = exchangeRealizersOnBackup;
  }
  
  /**
   * Returns whether backed up realizers are exchanged in the graph for copies.
   * @see #setExchangeRealizersOnBackup(boolean) 
   */
  public boolean setExchangeRealizersOnBackup()
  {
    return exchangeRealizersOnBackup;
  }


  /**
   * Checks whether undo is possible.
   * @return true if undo is possible.
   */
  public boolean canUndo()
  {
    return undoStack.canUndo();
  }

  /**
   * Checks whether redo is possible.
   * @return true if redo is possible.
   */
  public boolean canRedo()
  {
    return undoStack.canRedo();
  }

  /**
   * Adds a command to the undo stack. While a pre/post event block is open,
   * commands are collected and added as one command when the block closes.
   * Commands are ignored while an undo or redo operation is executed.
   */
  public void push(final Command command)
  {
    // A maximum depth below 1 turns recording off entirely, so nothing is added to pendingCommands
    // either.
    if(getMaximumUndoDepth() < 1)
    {
      return;
    }
    
    // During an undo or redo the command is dropped, not queued for later.
    if(executingDepth == 0)
    {
      // Outside a pre/post block the command goes straight onto the stack and listeners hear of it
      // at once; inside one, they hear only of the grouped command when the block closes.
      if(this.postEventDepth == 0)
      {
        undoStack.pushCommand(command);
        commandAdded(command);
        updateActions();
      }
      else
      {
       pendingCommands.add(command);
      }
    }
  }

  /**
   * Set the maximum number of commands for the undo/redo stack.
   */
  public void setMaximumUndoDepth(final int depth)
  {
    // Actions are refreshed because a new size can change whether undo or redo is still possible.
    undoStack.setMaximumSize(depth);
    updateActions();
  }

  /**
   * The maximum length of the command stack will be changed to 0 in order to
   * clear the stack, followed by resetting the maximum length now to
   * <code>getMaximumUndoDepth()</code>.
   */
  public void resetQueue()
  {
    // Shrinking the stream to 0 and restoring the old size empties it while keeping the limit,
    // e.g. a limit of 40 holding 12 commands ends with limit 40 and no commands.
    final int depth = undoStack.getMaximumSize();
    undoStack.setMaximumSize(0);
    undoStack.setMaximumSize(depth);
    updateActions();
  }

  /**
   * Returns the maximum number of commands that can be undone.
   * If the returned value is less 1, commands will not be recorded.
   */
  public int getMaximumUndoDepth()
  {
    return undoStack.getMaximumSize();
  }

  /**
   * Undoes the current active command.
   */
  public void undo()
  {
    // Clearing pendingActiveGraph first lets this replay start a fresh merge of the graphs it
    // touches.
    pendingActiveGraph = null;
    Graph oldActiveGraph = getActiveGraph();
    // Any commands still held from an unclosed pre/post block become their own stack entry first,
    // so this step goes back over them too and does not leave them to be pushed later on top of
    // the undone state.
    sanatize();
    executingDepth++;
    undoStack.undo();
    executingDepth--;
    updateActions();
    // When no replayed command reported a graph, the active graph is left unchanged and no
    // property change fires.
    if(pendingActiveGraph != null)
    {
      setActiveGraph(pendingActiveGraph);
      // The event fires only when the merged graph differs from the one active before the undo.
      if(oldActiveGraph != activeGraph)
      {
        propertyChangeSupport.firePropertyChange("activeGraph", oldActiveGraph, activeGraph);
      }
      pendingActiveGraph = null;
    }
  }

  /**
   * Redoes the current active command.
   */
  public void redo()
  {
    // Same sequence as undo, stepping forward through the stream instead.
    pendingActiveGraph = null;
    Graph oldActiveGraph = getActiveGraph();
    sanatize();
    executingDepth++;
    undoStack.redo();
    executingDepth--;
    updateActions();
    if(pendingActiveGraph != null)
    {
      setActiveGraph(pendingActiveGraph);
      if(oldActiveGraph != activeGraph)
      {
        propertyChangeSupport.firePropertyChange("activeGraph", oldActiveGraph, activeGraph);
      }
      pendingActiveGraph = null;
    }
  }

  /**
   * Forces the block depth to zero and flushes with no graph, so several pending commands are
   * wrapped without pre and post marker commands; a post event that arrives later for a block
   * closed this way drives the depth below zero and makes onGraphEvent throw.
   */
  protected void sanatize()
  {
    postEventDepth = 0;
    flushPendingCommands(null);
    updateActions();    
  }
  
  /**
   * Returns the undo token for the command that is currently
   * on top of the internal command stack.
   */
  public Object getActiveToken()
  {
    return undoStack.getActiveToken();
  }

  /**
   * Returns <code>true</code> if the specified token is marked as current
   * element, or <code>false</code> otherwise.
   * @see #getActiveToken()
   */
  public boolean isActiveToken(final Object token)
  {
    return undoStack.isActiveToken(token);
  }


  /**
   * Specified whether an undo or redo operation is currently being executed.
   */
  public boolean isActive() 
  {
    // True only while undoStack.undo or redo runs inside undo or redo, so listeners reached from a
    // replayed command see true.
    return executingDepth > 0;
  }

  /**
   * {@link GraphListener GraphListener} method implementation
   */
  public void onGraphEvent(final GraphEvent e)
  {
    // During a replay the events fired by each command still reach setActiveGraph, which is how
    // undo and redo learn which graphs changed.
    final byte type = e.getType();
    // pre and post events (12 and 13) do not change the active graph
    if(type != 13 && type != 12)
    {
      setActiveGraph(e.getGraph());
    }
    // With recording off even the pre/post counting is skipped, so postEventDepth stays unchanged.
    if(getMaximumUndoDepth() < 1)
    {
      return;
    }
    
    switch(type)
    {
    case 12: // pre event
      // Pre events nest; only the post event that brings the count back to zero closes the block.
      postEventDepth++;
      break;
    case 13: // post event
      postEventDepth--;
      if(postEventDepth == 0)
      {
        // The event's graph is passed so that a multi-command group is enclosed in marker commands
        // that replay this graph's pre and post events.
        flushPendingCommands(e.getGraph());
      }
      // At -1 the flush above was not reached, because the depth was not zero.
      if(postEventDepth < 0)
      {
        throw new IllegalStateException("Too many POST_EVENTs!");
      }
      break;
    // Each remaining recognized type becomes one command holding the event's graph and its node,
    // edge or node list; any other type is ignored.
    case 0:
      push(new NodeCreateCommand(e.getGraph(), (Node)e.getData()));
      break;
    case 6:
      push(new NodeAddCommand(e.getGraph(), (Node)e.getData()));
      break;
    case 3:
      push(new NodeRemoveCommand(e.getGraph(), (Node)e.getData()));
      break;
    case 1:
      push(new EdgeCreateCommand(e.getGraph(), (Edge)e.getData()));
      break;
    case 7:
      push(new EdgeAddCommand(e.getGraph(), (Edge)e.getData()));
      break;
    case 5:
      push(new EdgeRemoveCommand(e.getGraph(), (Edge)e.getData()));
      break;
    case 8:
      push(new ChangeEdgeCommand(e.getGraph(), (Edge)e.getData()));
      break;
    case 9:
      push(new ReverseEdgeCommand(e.getGraph(), (Edge)e.getData()));
      break;
    case 11:
      push(new MoveSubGraphCommand(e.getGraph(), ((NodeList)e.getData())));
      break;
    default:
    }

  }

  /**
   * Returns an <code>Action</code> that will undo the last action.
   */
  public Action getUndoAction()
  {
    return undoAction;
  }

  /**
   * Returns an <code>Action</code> that will redo the last undone action.
   */
  public Action getRedoAction()
  {
    return redoAction;
  }

  /**
   * {@link HierarchyListener HierarchyListener} method implementation
   */
  public void hierarchyChange(final HierarchyEvent e)
  {
    // No depth check is needed here because push drops commands when the maximum depth is below 1;
    // the active graph is still updated either way.
    final HierarchyManager source = e.getHierarchy();
    switch(e.getType())
    {
      case 6: // node kind conversion
        {
          final Node node = (Node)e.getData();
          final Graph graph = e.getGraph();
          push(new NodeKindCommand(node, source));
          setActiveGraph(graph);
        }
        break;
      case 7: // inter edge conversion
        {
          final Edge edge = (Edge)e.getData();
          final Graph graph = e.getGraph();
          // Whether the edge is an inter edge is read from the source hierarchy when the event
          // arrives, and stored in the command.
          push(new InterEdgeCommand(graph, edge, source.isInterEdge(edge), source));
          setActiveGraph(graph);
        }
        break;
      case 8: // grouping of a subgraph
        {
          final NodeList subgraphNodes = (NodeList)e.getData();
          // An empty list has no first node to take the graph from, so the event is ignored.
          if(!subgraphNodes.isEmpty())
          {
            final Graph graph = subgraphNodes.firstNode().getGraph();
            final Node groupNode = (Node)e.getContext();
            push(new GroupSubgraphCommand(groupNode, subgraphNodes, source));
            setActiveGraph(graph);
          }
        }
        break;
    }

  }

  /**
   * Invoked to register for receiving bound property changes.
   */
  public void addPropertyChangeListener(final PropertyChangeListener listener)
  {
    propertyChangeSupport.addPropertyChangeListener(listener);
  }

  /**
   * Invoked to unregister a property change listener.
   */
  public void removePropertyChangeListener(final PropertyChangeListener listener)
  {
    propertyChangeSupport.removePropertyChangeListener(listener);
  }

  /**
   * Returns the active graph of this undo manager.
   */
  public Graph getActiveGraph()
  {
    return activeGraph;
  }

  /**
   * Sets the active graph of this undo manager.
   */
  public void setActiveGraph(final Graph graph)
  {
    // During a replay the first graph reported is stored; each later graph is merged with it
    // through the nearest common ancestor in that graph's hierarchy, e.g. graphs A then B give
    // getNearestCommonAncestor(A, B), and a graph without a hierarchy leaves the stored one
    // unchanged.
    if(isActive())
    {
      if(pendingActiveGraph == null)
      {
        pendingActiveGraph = graph;
        return;
      }
      final HierarchyManager hierarchy = graph instanceof Graph2D? ((Graph2D)graph).getHierarchyManager(): null;
      
      pendingActiveGraph = hierarchy != null? hierarchy.getNearestCommonAncestor(pendingActiveGraph, graph): pendingActiveGraph; 
      return;
    }
    
    // Outside a replay the graph is simply replaced, and no property change fires from here; only
    // undo and redo fire one.
    if(activeGraph == graph)
    {
      return;
    }
    activeGraph = graph;
  }
  
  /**
   * Callback that forEachGraph runs for each graph it reaches.
   */
  private static interface GraphVisitor
  {
    void visit(Graph graph);
  }
  
  
  /**
   * Invokes the visitor for the inner graphs of all folder nodes,
   * recursively, and then for the given graph.
   * @param graph the graph to operate with
   * @param hierarchy the view's hierarchy manager
   * @param visitor the visitor that gets invoked
   */
  private static void forEachGraph(final Graph graph, final HierarchyManager hierarchy, final GraphVisitor visitor)
  {
    // Depth first: the inner graph of each folder node is handled, with its own folder nodes,
    // before the graph that holds it, so the given graph is visited last; group nodes are not
    // descended into.
    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      final Node node = nc.node();
      if(hierarchy.isFolderNode(node))
      {
        forEachGraph(hierarchy.getInnerGraph(node), hierarchy, visitor);
      }
    }
    visitor.visit(graph);
  }


  
  /**
   * Adds a listener to the set of listeners that get informed about commands
   * that are added to this undo manager.
   */
  public void addUndoListener(final UndoListener listener)
  {
    undoListeners.add(listener);
  }

  /**
   * Removes a listener from the set of listeners that get informed about commands
   * that are added to this undo manager.
   */
  public void removeUndoListener(final UndoListener listener)
  {
    undoListeners.remove(listener);
  }

  /**
   * Notifies all listeners about <code>command</code> having been added to this undo manager.
   */
  protected void commandAdded(Command command)
  {
    // Listeners are called in registration order, once for each stack entry, whether it is a
    // single command or a grouped one.
    for (int i = 0; i < undoListeners.size(); i++) {
      ((UndoListener) undoListeners.get(i)).commandAdded(command);
    }
  }

  /**
   * Receiver for <code>commandAdded()</code> events.
   */
  public static interface UndoListener
  {
    /**
     * Invoked when a command is added to some undo manager.
     */
    void commandAdded(Command command);
  }

  private void updateActions()
  {
    undoAction.setEnabled(canUndo());
    redoAction.setEnabled(canRedo());
  }

  /**
   * One pending command is pushed as it is, even when a graph is given; two or more become one
   * CompoundCommand; with none nothing is pushed and listeners are not called.
   */
  private void flushPendingCommands(final Graph graph)
  {
    Command command = null;
    if(pendingCommands.size() == 1)
    {
      command = (Command)pendingCommands.pop();
    }
    else if(pendingCommands.size() > 1)
    {
      if(graph != null)
      {
        // E.g. three commands closed by a post event from graph g become [PreEventMarker(g), c1,
        // c2, c3, PostEventMarker(g)], so a replay of the group is itself enclosed in g's pre and
        // post events.
        pendingCommands.addFirst(new PreEventMarker(graph));
        pendingCommands.addLast(new PostEventMarker(graph));
      }
      command = new CompoundCommand(pendingCommands);
      // The compound keeps the old list, so a fresh list is needed for the next block.
      pendingCommands = new YList();
    }
    else if(pendingCommands.size() == 0)
    {
      return;
    }
    undoStack.pushCommand(command);
    commandAdded(command);
    updateActions();
  }

  /**
   * Only the two actions call this, so direct calls to undo or redo do not refresh the views.
   */
  private void updateViews()
  {
    if(viewContainer != null)
    {
      viewContainer.getCurrentView().getGraph2D().updateViews();
    }
  }

  /**
   * @param viewContainer the container whose current view's graph is
   * updated after the undo or redo action has been performed.
   * @see ViewContainer
   */
  public void setViewContainer(final ViewContainer viewContainer)
  {
    this.viewContainer = viewContainer;
  }

  /**
   * @see #setViewContainer(ViewContainer)
   */
  public ViewContainer getViewContainer()
  {
    return viewContainer;
  }

  /**
   * With depth 0 no copies are made; the exchange branch swaps each realizer for a copy and
   * records one command per node, which are grouped only inside a pre/post block, while the other
   * branch records a single command holding copies of all the realizers.
   */
  public void backupRealizers(final Graph2D graph, final NodeCursor nc)
  {
    if(getMaximumUndoDepth() == 0)
    {
      return;
    }
    
    if(exchangeRealizersOnBackup)
    {
      if(nc.ok())
      {
        final Node first = nc.node();
        while(nc.ok())
        {
          final Node node = nc.node();
          final NodeRealizer oldRealizer = graph.getRealizer(nc.node());
          final NodeRealizer newRealizer = oldRealizer.createCopy();
          graph.setRealizer(node, newRealizer);
          push(new NodeRealizerCommand(oldRealizer, newRealizer, selectionStateAdjusting));
          nc.next();
        }
        // move the cursor back to where it started
        nc.toFirst();
        // The cursor is rewound and advanced until it reaches the node it stood on at the call, so
        // the caller gets the cursor back at the same position.
        while(nc.ok())
        {
          if(nc.node() == first)
          {
            break;
          }
          nc.next();
        }
      }
    }
    else
    {
      push(new RealizerBackupCommand(graph, nc, null, selectionStateAdjusting));
    }

  }

  /**
   * Same as the node variant: either one swap command per edge, or one command holding copies of
   * all the edge realizers.
   */
  public void backupRealizers(final Graph2D graph, final EdgeCursor ec)
  {
    if(getMaximumUndoDepth() == 0)
    {
      return;
    }

    if(exchangeRealizersOnBackup)
    {
      if(ec.ok())
      {
        final Edge first = ec.edge();
        while(ec.ok())
        {
          final Edge edge = ec.edge();
          final EdgeRealizer oldRealizer = graph.getRealizer(ec.edge());
          final EdgeRealizer newRealizer = oldRealizer.createCopy();
          graph.setRealizer(edge, newRealizer);
          push(new EdgeRealizerCommand(oldRealizer, newRealizer, selectionStateAdjusting));
          ec.next();
        }
        // move the cursor back to where it started
        ec.toFirst();
        // Rewinds and steps forward to the edge the cursor stood on at the call.
        while(ec.ok())
        {
          if(ec.edge() == first)
          {
            break;
          }
          ec.next();
        }
      }
    }
    else
    {
      push(new RealizerBackupCommand(graph, null, ec, selectionStateAdjusting));
    }
  }

  /**
   * Records a node's kind (group is tested before folder) and, for a folder, its inner graph; each
   * undo restores the recorded kind and records the kind it replaced, so calling it twice swaps
   * back and redo is just undo.
   */
  static class NodeKindCommand extends UndoableCommand
  {
    static final byte NORMAL_KIND = 0;
    static final byte FOLDER_KIND = 1;
    static final byte GROUP_KIND  = 2;
    
    Node node;
    byte kind;
    Graph innerGraph;
    private final HierarchyManager hierarchy;

    public NodeKindCommand(Node node, HierarchyManager source)
    {
      this.node = node;
      this.hierarchy = source;
      updateKind();
      if(this.kind == FOLDER_KIND)
      {
        // The inner graph is kept so that converting back to a folder reuses the same graph and
        // its contents.
        this.innerGraph = source.getInnerGraph(node);
      }
    }
    
    void updateKind()
    {
      if(hierarchy.isGroupNode(node))
      {
        kind = GROUP_KIND;
      }
      else if(hierarchy.isFolderNode(node))
      {
        kind = FOLDER_KIND;
      }
      else
      {
        kind = NORMAL_KIND;
      }
    }

    public void undo()
    {
      // old holds the kind to restore; updateKind then records the present kind for the next swap.
      final byte old = kind;
      updateKind();
      // A folder node's inner graph is captured before the node is converted away from being a
      // folder.
      if(kind == FOLDER_KIND)
      {
        innerGraph = hierarchy.getInnerGraph(node);
      }
      
      
      // old holds a single kind, so at most one of the three conversions runs.
      if(old == FOLDER_KIND)
      {
        hierarchy.convertToFolderNode(node, innerGraph);
      }
      
      if(old == NORMAL_KIND)
      {
        hierarchy.convertToNormalNode(node);
      }
      
      if(old == GROUP_KIND)
      {
        hierarchy.convertToGroupNode(node);
      }
    }

    public void redo()
    {
      undo();
    }
    
  }
  
  /**
   * Swaps the parent of the node list: undo reads the current parent of the first node, regroups
   * all the nodes under the stored node and then stores the parent it replaced, so redo repeats
   * the swap.
   */
  static class GroupSubgraphCommand extends UndoableCommand
  {
    Node context;
    NodeList nodes;
    final HierarchyManager hierarchy;

    GroupSubgraphCommand(final Node groupNode, final NodeList subgraphNodes, HierarchyManager source)
    {
      this.context = groupNode;
      this.nodes = subgraphNodes;
      this.hierarchy = source;
    }

    public void undo()
    {
      // Only the first node's parent is recorded, so when the nodes are moved back they all go
      // under that one parent.
      final Node old = hierarchy.getParentNode(nodes.firstNode());
      hierarchy.groupSubgraph(nodes, context);
      context = old;
    }

    public void redo()
    {
      undo();
    }

  }
  
  /**
   * interEdge tells which way to convert: when true, undo restores the inter edge with the real
   * endpoints saved at creation and redo saves fresh endpoints and makes it normal; when false the
   * roles are reversed.
   */
  static class InterEdgeCommand extends UndoableCommand
  {
    Graph graph;
    Edge edge;
    Graph savedGraph;
    Node source;
    Node target;
    boolean interEdge;
    private final HierarchyManager hierarchy;
    

    public InterEdgeCommand(Graph graph, Edge edge, boolean interEdge, HierarchyManager source)
    {
      this.graph = graph;
      this.edge = edge;
      this.interEdge = interEdge;
      this.hierarchy = source;
      if(interEdge)
      {
        this.source = source.getRealSource(edge);
        this.target = source.getRealTarget(edge);
      }
    }

    public void undo()
    {
      if(interEdge)
      {
        hierarchy.convertToInterEdge(edge, source, target);
        return;
      }
      // The real endpoints are read before the edge becomes normal, so the inverse step can
      // rebuild the inter edge.
      source = hierarchy.getRealSource(edge);
      target = hierarchy.getRealTarget(edge);
      hierarchy.convertToNormalEdge(edge);
    }

    public void redo()
    {
      if(interEdge)
      {
        source = hierarchy.getRealSource(edge);
        target = hierarchy.getRealTarget(edge);
        hierarchy.convertToNormalEdge(edge);
        return;
      }
      hierarchy.convertToInterEdge(edge, source, target);
    }
    
  }
  /**
   * Thin wrapper over CommandStream that starts with a maximum of 40 commands.
   */
  static class UndoStack
  {
    CommandStream stack;

    public UndoStack()
    {
      stack = new CommandStream();
      stack.setMaximumSize(40);
    }

    public void setMaximumSize(int maximumSize)
    {
      stack.setMaximumSize(maximumSize);
    }

    public int getMaximumSize()
    {
      return stack.getMaximumSize();
    }

    public void pushCommand(Command command)
    {
      stack.push(command);
    }

    public boolean canUndo()
    {
      return stack.backwardPossible();
    }

    public boolean canRedo()
    {
      return stack.forwardPossible();
    }

    public void undo()
    {
      // A null from the stream is skipped, so no command runs in that case.
      Command c = (Command) stack.backward();
      if (c != null) {
        c.undo();
      }
    }

    public void redo()
    {
      Command c = (Command) stack.forward();
      if (c != null) {
        c.redo();
      }
    }

    public Object getActiveToken() {
      return stack.getActiveToken();
    }

    public boolean isActiveToken(Object token) {
      return stack.isActiveToken(token);
    }
  }

  /**
   * Keeps copies of the node and edge realizers taken when the command is built; undo installs
   * those copies and keeps the realizers they replace for redo.
   */
  private static class RealizerBackupCommand extends UndoableCommand
  {
    Hashtable realizers;
    Hashtable redoRealizers;
    Graph2D graph2D;
    private boolean selected;

    RealizerBackupCommand(Graph2D graph2D, NodeCursor nc, EdgeCursor ec,
                          boolean selected)
    {
      this.selected = selected;
      this.graph2D = graph2D;
      int nodeNumber = nc == null ? 0 : nc.size();
      int edgeNumber = ec == null ? 0 : ec.size();
      // Twice the element count keeps the table under Hashtable's default 0.75 load factor, e.g. 3
      // nodes and 2 edges give a capacity of 10.
      realizers = new Hashtable(2*(nodeNumber+edgeNumber));
      if (nc != null) {
        // Both cursors are read to the end here.
        for (; nc.ok(); nc.next()) {
          realizers.put(
            nc.node(),
            graph2D.getRealizer(nc.node()).createCopy());
        }
      }
      if (ec != null) {
        for (; ec.ok(); ec.next()) {
          realizers.put(
            ec.edge(),
            graph2D.getRealizer(ec.edge()).createCopy());
        }
      }
    }

    public void undo()
    {
      // The redo table is created once and then filled again on every undo, each key overwriting
      // the realizer stored for it the last time.
      if (redoRealizers == null) {
        redoRealizers = new Hashtable(realizers.size());
      }
      for (Enumeration en = realizers.keys(); en.hasMoreElements();) {
        Object o = en.nextElement();
        if (o instanceof Node) {
          NodeRealizer realizer = graph2D.getRealizer((Node)o);
          redoRealizers.put(o, realizer);
          NodeRealizer backupRealizer = (NodeRealizer)realizers.get(o);
          // With the flag set, the realizer being installed takes the selection state of the one
          // it replaces, so undo does not change what is selected.
          if (selected) {
            backupRealizer.setSelected(realizer.isSelected());
          }
          graph2D.setRealizer((Node)o, backupRealizer);
        }
        if (o instanceof Edge) {
          EdgeRealizer realizer = graph2D.getRealizer((Edge)o);
          redoRealizers.put(o, realizer);
          EdgeRealizer backupRealizer = (EdgeRealizer)realizers.get(o);
          if (selected) {
            backupRealizer.setSelected(realizer.isSelected());
          }
          graph2D.setRealizer((Edge)o, backupRealizer);
        }
      }
    }

    /**
     * Installs the realizers that the last undo removed, again taking over the selection state of
     * the realizers being replaced.
     */
    public void redo()
    {
      for (Enumeration en = redoRealizers.keys(); en.hasMoreElements();) {
        Object o = en.nextElement();
        if (o instanceof Node) {
          NodeRealizer realizer = graph2D.getRealizer((Node)o);
          NodeRealizer backupRealizer = (NodeRealizer)redoRealizers.get(o);
          if (selected) {
            backupRealizer.setSelected(realizer.isSelected());
          }
          graph2D.setRealizer((Node)o, backupRealizer);
        }
        if (o instanceof Edge) {
          EdgeRealizer realizer = graph2D.getRealizer((Edge)o);
          EdgeRealizer backupRealizer = (EdgeRealizer)redoRealizers.get(o);
          if (selected) {
            backupRealizer.setSelected(realizer.isSelected());
          }
          graph2D.setRealizer((Edge)o, backupRealizer);
        }

      }
    }
  }

  /**
   * Swaps an edge between two realizer objects; the edge and its graph are read from the realizer
   * now bound to it (newRealizer on undo, oldRealizer on redo), so no graph reference is stored.
   */
  private static class EdgeRealizerCommand extends UndoableCommand
  {
    EdgeRealizer oldRealizer;
    EdgeRealizer newRealizer;
    private boolean selectionFlag;

    EdgeRealizerCommand(EdgeRealizer oldRealizer, EdgeRealizer newRealizer, boolean selectionFlag)
    {
      this.selectionFlag = selectionFlag;
      this.oldRealizer = oldRealizer;
      this.newRealizer = newRealizer;
    }

    public void undo()
    {
      Edge e = newRealizer.getEdge();
      Graph2D g = (Graph2D) e.getGraph();
      if (selectionFlag) {
        oldRealizer.setSelected(newRealizer.isSelected());
      }
      g.setRealizer(e, oldRealizer);
    }

    public void redo()
    {
      Edge e = oldRealizer.getEdge();
      Graph2D g = (Graph2D) e.getGraph();
      if (selectionFlag) {
        newRealizer.setSelected(oldRealizer.isSelected());
      }
      g.setRealizer(e, newRealizer);
    }
  }


  /**
   * Node form of the realizer swap: each step reads the node from the realizer now bound to it and
   * installs the other one.
   */
  private static class NodeRealizerCommand extends UndoableCommand
  {
    NodeRealizer oldRealizer;
    NodeRealizer newRealizer;
    private boolean selectionFlag;

    NodeRealizerCommand(NodeRealizer oldRealizer,
                        NodeRealizer newRealizer,
                        boolean selectionFlag)
    {
      this.selectionFlag = selectionFlag;
      this.oldRealizer = oldRealizer;
      this.newRealizer = newRealizer;
    }

    public void undo()
    {
      Node n = newRealizer.getNode();
      Graph2D g = (Graph2D) n.getGraph();
      if (selectionFlag) {
        oldRealizer.setSelected(newRealizer.isSelected());
      }
      g.setRealizer(n, oldRealizer);
    }

    public void redo()
    {
      Node n = oldRealizer.getNode();
      Graph2D g = (Graph2D) n.getGraph();
      if (selectionFlag) {
        newRealizer.setSelected(oldRealizer.isSelected());
      }
      g.setRealizer(n, newRealizer);
    }
  }

  /**
   * Runs redo, then refreshes the current view's graph when a view container is set.
   */
  private static final class RedoAction extends AbstractAction
  {
    private final Graph2DUndoManager owner;

    RedoAction(Graph2DUndoManager owner)
    {
      super("Redo");
      this.owner = owner;
      setEnabled(false);
    }

    public void actionPerformed(final ActionEvent e)
    {
      owner.redo();
      owner.updateViews();
    }
  }

  /**
   * Runs undo, then refreshes the current view's graph when a view container is set.
   */
  private static final class UndoAction extends AbstractAction
  {
    private final Graph2DUndoManager owner;

    UndoAction(final Graph2DUndoManager owner)
    {
      super("Undo");
      this.owner = owner;
      setEnabled(false);
    }

    public void actionPerformed(final ActionEvent e)
    {
      owner.undo();
      owner.updateViews();
    }
  }

  /**
   * Commands are built from changes that have already happened, so execute does nothing and only
   * undo and redo do work.
   */
  static abstract class UndoableCommand
    implements Command
  {
    public void execute()
    {
    }
  }
  /**
   * Undo walks the list from last to first and redo from first to last, so each command runs on
   * the graph state that it left or that it started from.
   */
  private static class CompoundCommand extends UndoableCommand{

    YList commands;

    CompoundCommand(YList commands){
      this.commands = commands;
    }

    public void undo(){
      YCursor c = commands.cursor();
      c.toLast();
      for (; c.ok(); c.prev()){
        Command command = (Command)c.current();
        command.undo();
      }
    }

    public void redo(){
      YCursor c = commands.cursor();
      for (; c.ok(); c.next()){
        Command command = (Command)c.current();
        command.redo();
      }
    }
  }

  /**
   * The graph field holds the other side of the move: undo moves the nodes from the graph their
   * first node now belongs to into the stored graph and stores the graph they left, so redo
   * repeats the swap; an empty list does nothing.
   */
  private static class MoveSubGraphCommand extends UndoableCommand
  {
    NodeList nodes;
    Graph graph;

    MoveSubGraphCommand(Graph graph, NodeList nodes)
    {
      this.graph = graph;
      this.nodes = nodes;
    }

    public void undo()
    {
      if(nodes.size() > 0)
      {
        Graph currentGraph = nodes.firstNode().getGraph();
        currentGraph.moveSubGraph(nodes, graph);
        graph = currentGraph;
      }
    }
    public void redo(){
      undo();
    }
  }

  /**
   * Keeps the edge's endpoints from when the event was handled; each undo sets those endpoints and
   * stores the ones it replaced, so redo swaps back.
   */
  private static class ChangeEdgeCommand extends UndoableCommand{

    Edge edge;
    Node source;
    Node target;
    Graph graph;

    ChangeEdgeCommand(Graph graph, Edge edge){
      this.graph = graph;
      this.edge = edge;
      this.source = edge.source();
      this.target = edge.target();
    }

    public void undo(){
      Node currentSource = edge.source();
      Node currentTarget = edge.target();
      graph.changeEdge(edge, source, target);
      source = currentSource;
      target = currentTarget;
    }

    public void redo(){
      undo();
    }
  }

  /**
   * Reversing an edge twice restores it, so undo and redo make the same call.
   */
  private static class ReverseEdgeCommand extends UndoableCommand{
    Edge edge;
    Graph graph;

    ReverseEdgeCommand(Graph graph, Edge edge){
      this.edge = edge;
      this.graph = graph;
    }

    public void undo(){
      graph.reverseEdge(edge);
    }

    public void redo(){
      graph.reverseEdge(edge);
    }
  }

  /**
   * Undo removes the recorded edge and redo reinserts that same edge object.
   */
  private static class EdgeAddCommand extends UndoableCommand{
    Edge edge;
    Graph graph;

    EdgeAddCommand(Graph graph, Edge edge){
      this.edge = edge;
      this.graph = graph;
    }

    public void undo(){
      graph.removeEdge(edge);
    }

    public void redo(){
      graph.reInsertEdge(edge);
    }
  }


  /**
   * Inverse of EdgeAddCommand: undo reinserts the removed edge and redo removes it again.
   */
  private static class EdgeRemoveCommand extends UndoableCommand{
    Edge edge;
    Graph graph;

    EdgeRemoveCommand(Graph graph, Edge edge){
      this.edge = edge;
      this.graph = graph;
    }

    public void undo(){
      graph.reInsertEdge(edge);
    }

    public void redo(){
      graph.removeEdge(edge);
    }
  }


  /**
   * Same steps as EdgeAddCommand, for the edge-created event.
   */
  private static class EdgeCreateCommand extends UndoableCommand{
    Edge edge;
    Graph graph;

    EdgeCreateCommand(Graph graph, Edge edge){
      this.edge = edge;
      this.graph = graph;
    }

    public void undo(){
      graph.removeEdge(edge);
    }

    public void redo(){
      graph.reInsertEdge(edge);
    }
  }

  /**
   * Undo removes the recorded node and redo reinserts that same node object.
   */
  private static class NodeAddCommand extends UndoableCommand{
    Node node;
    Graph graph;

    NodeAddCommand(Graph graph, Node node){
      this.node = node;
      this.graph = graph;
    }

    public void undo(){
      graph.removeNode(node);
    }

    public void redo(){
      graph.reInsertNode(node);
    }
  }


  /**
   * Inverse of NodeAddCommand: undo reinserts the removed node and redo removes it again.
   */
  private static class NodeRemoveCommand extends UndoableCommand{
    Node node;
    Graph graph;

    NodeRemoveCommand(Graph graph, Node node){
      this.node = node;
      this.graph = graph;
    }

    public void undo(){
      graph.reInsertNode(node);
    }

    public void redo(){
      graph.removeNode(node);
    }
  }

  /**
   * Last entry of a grouped command: a backward replay reaches it first, so its undo opens the
   * block with a pre event, and a forward replay reaches it last, so its redo closes the block
   * with a post event.
   */
  private static class PostEventMarker extends UndoableCommand
  {
    private Graph graph;

    PostEventMarker(final Graph graph)
    {
      this.graph = graph;
    }

    public void undo()
    {
      graph.firePreEvent();
    }
    public void redo()
    {
      graph.firePostEvent();
    }
  }

  /**
   * First entry of a grouped command: its redo opens the forward replay with a pre event, and its
   * undo closes the backward replay with a post event.
   */
  private static class PreEventMarker extends UndoableCommand
  {
    private Graph graph;

    PreEventMarker(final Graph graph)
    {
      this.graph = graph;
    }
    
    public void undo()
    {
      graph.firePostEvent();
    }
    public void redo()
    {
      graph.firePreEvent();
    }
  }
  
  /**
   * Same steps as NodeAddCommand, for the node-created event.
   */
  private static class NodeCreateCommand extends UndoableCommand{
    Node node;
    Graph graph;

    NodeCreateCommand(Graph graph, Node node){
      this.node = node;
      this.graph = graph;
    }

    public void undo(){
      graph.removeNode(node);
    }

    public void redo(){
      graph.reInsertNode(node);
    }
  }
}
