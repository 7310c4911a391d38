/*
 * Routes mouse input for one node realizer to a list of registered sub-editors, with at most one
 * of them active at a time. findMouseInputEditor stores the view and realizer, and returns this
 * dispatcher only when some sub-editor accepts the coordinates. Later events reach
 * mouse2DEventHappened. It either forwards them to the active sub-editor, or polls the sub-editors
 * in registration order and then starts one or updates the hover cursor. Each sub-editor receives
 * the current view, dispatcher and realizer through setContext before every query. EventReporter
 * is a sub-editor that replays the recorded press, drag, release and click on an active EditMode
 * while the dispatcher is disabled.
 */
package y.view;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MultiplexingNodeEditor extends AbstractMouseInputEditor
    implements GenericNodeRealizer.GenericMouseInputEditorProvider
{
  public interface NodeEditor extends MouseInputEditor
  {
    void setContext( Graph2DView view, MultiplexingNodeEditor dispatcher, NodeRealizer realizer );
    
    boolean isValidStartPosition(double x, double y);
    Cursor getCursor( Mouse2DEvent me );
  }
  /**
   * Registration order decides priority: the first sub-editor that accepts an event or position
   * wins. The same editor can be added twice and is then polled twice.
   */
  private final Collection editorList;
  /**
   * Read-only view handed out by getNodeEditors, so it reflects later adds and removes.
   */
  private final Collection editorView;
  private final ActiveEditorListener editorListener;
  
  private NodeRealizer realizer;
  private Graph2DView view;
  /**
   * Non-null from the moment a sub-editor starts until it stops, and every event is forwarded to
   * it meanwhile.
   */
  private NodeEditor activeEditor;
  
  public MultiplexingNodeEditor()
  {
    editorList = new ArrayList();
    editorView = Collections.unmodifiableCollection( editorList );
    editorListener = new ActiveEditorListener();
  }

  public void addNodeEditor( NodeEditor editor )
  {
    if( editor != null )
    {
      editorList.add( editor );
    }
  }
  
  public void removeNodeEditor( NodeEditor editor )
  {
    if( editor != null )
    {
      editorList.remove( editor );
    }
  }
  
  public Collection getNodeEditors()
  {
    return editorView;
  }
  
  /**
   * Finds an editor for the given node realizer that is able to 
   * edit at the specified coordinates.
   * This implementation returns <code>this</code> if there is
   * such an editor, and <code>null</code> otherwise.
   * @param realizer the node realizer under the current mouse position.
   * @param hit information about the position of the last mouse event in the view.
   * @return <code>this</code> if one of the registered editors accepts the
   * given coordinates as start position, and <code>null</code> otherwise.
   */
  public MouseInputEditor findMouseInputEditor( NodeRealizer realizer, Graph2DView view, double x, double y, HitInfo hit )
  {
    // When disabled, or when no sub-editor accepts the point, the context is cleared so that no
    // stale view or realizer reaches the sub-editors later.
    if( isEnabled() )
    {
      this.view = view;
      this.realizer = realizer;
      if( findEditorAt( x, y ) != null )
      {
        return this;
      }
      this.view = null;
      this.realizer = null;
    }
    else
    {
      this.view = null;
      this.realizer = null;
    }
    return null;
  }
  
  /**
   * Only sub-editors that accept the event position are asked, and the first one that agrees
   * decides. The active editor itself is set in mouse2DEventHappened.
   */
  public boolean startsEditing( Mouse2DEvent me )
  {
    final double x = me.getX();
    final double y = me.getY();
    Iterator it = editorList.iterator();
    while( it.hasNext() )
    {
      NodeEditor editor = (NodeEditor)it.next();
      editor.setContext( view, this, realizer );
      if( editor.isValidStartPosition( x, y ) )
      {
        if( editor.startsEditing( me ) )
        {
          return true;
        }
      }
    }
    return false;
  }

  public void stopEditing()
  {
    // The listener is removed before the sub-editor is stopped, and activeEditor is cleared
    // directly afterwards.
    if( activeEditor != null )
    {
      activeEditor.removeChangeListener( editorListener );
      activeEditor.stopEditing();
    }
    activeEditor = null;
    if( view != null )
    {
      view.setViewCursor( Cursor.getDefaultCursor() );
    }
    super.stopEditing();
  }
  
  public void mouse2DEventHappened( Mouse2DEvent me )
  {
    // With no active sub-editor, the first one whose startsEditing accepts the event is activated,
    // registered with the listener, started and handed this same event.
    if( activeEditor == null )
    {
      final double x = me.getX();
      final double y = me.getY();

      Cursor c = null; 
      boolean startEditingAt = false;
      Iterator it = editorList.iterator();
      while( it.hasNext() )
      {
        NodeEditor editor = (NodeEditor)it.next();
        editor.setContext( view, this, realizer );
        if( editor.startsEditing( me ) )
        {
          activeEditor = editor;
          activeEditor.addChangeListener( editorListener );
          activeEditor.startEditing();
          activeEditor.mouse2DEventHappened( me );
          break;
          
        }
        // The cursor comes from the first accepting sub-editor whose getCursor is non-null, so
        // later editors still fill in when earlier ones return null.
        if( editor.isValidStartPosition( x, y ) )
        {
          startEditingAt = true;
          if( c == null )
          {
            c = editor.getCursor( me );
          }
        }
      }
      if( activeEditor != null )
      {
        return;
      }
      // If the pointer is still over a valid start position, a cursor is shown. Otherwise, for
      // example after the mouse leaves every handle, this dispatcher ends its editing and resets
      // the cursor.
      if( startEditingAt && view != null )
      {
        if( c != null )
        {
          view.setViewCursor( c );
        }
        else
        {
          view.setViewCursor( Cursor.getDefaultCursor() );
        }
      }
      else
      {
        stopEditing();
      }
      return;
    }
    activeEditor.mouse2DEventHappened( me );
  }
  
  /**
   * Returns null for an empty list or when no sub-editor accepts the point.
   */
  private NodeEditor findEditorAt( double x, double y )
  {
    NodeEditor ret = null;
    if( !editorList.isEmpty() )
    {
      for( Iterator it = editorList.iterator(); it.hasNext(); )
      {
        NodeEditor editor = (NodeEditor)it.next();
        editor.setContext( view, this, realizer );
        if( editor.isValidStartPosition( x, y ) )
        {
          ret = editor;
          break;
        }
      }
    }
    return ret;
  }
  
  private final class ActiveEditorListener implements ChangeListener 
  {
    public void stateChanged( ChangeEvent e )
    {
      MouseInputEditor editor = (MouseInputEditor)e.getSource();
      // Only the end of editing matters here, and the listener detaches itself so it fires once
      // per activation.
      if( !editor.isEditing() )
      {
        editor.removeChangeListener( this );
        activeEditor = null;
      }
    }
  }
  /**
   * Since isValidStartPosition always returns false, findEditorAt never picks this editor. It only
   * becomes active once the dispatcher is already editing and an event passes checkEvent.
   */
  public static class EventReporter extends AbstractMouseInputEditor implements NodeEditor
  {
    Graph2DView view;
    MultiplexingNodeEditor owner;
    
    protected boolean checkEvent( Mouse2DEvent me )
    {
      // Because && binds tighter than ||, this holds for a click with any button other than button
      // 1, or for any drag.
      return me.getId() == MouseEvent.MOUSE_CLICKED && me.getButton() != MouseEvent.BUTTON1 || me.getId() == MouseEvent.MOUSE_DRAGGED;
    }

    public boolean startsEditing( Mouse2DEvent me )
    {
      return checkEvent( me );
    }

    public void mouse2DEventHappened( Mouse2DEvent me )
    {
      stopEditing();
      if( checkEvent( me ) )
      {
        reportEvent( me );
      }
    }

    public void setContext( Graph2DView view, MultiplexingNodeEditor dispatcher, NodeRealizer realizer )
    {
      this.view = view;
      this.owner = dispatcher;
    }

    public boolean isValidStartPosition( double x, double y )
    {
      return false;
    }

    public Cursor getCursor( Mouse2DEvent me )
    {
      return null;
    }
    
    // Replays the recorded mouse events of the dispatching mode on the active EditMode.
    protected void reportEvent( Mouse2DEvent me )
    {
      Object o;
      // Without a context from setContext there is nothing to report to.
      if( view == null || owner == null )
      {
        return;
      }
      o = me.getDispatcher();
      if( !( o instanceof MouseInputMode ) )
      {
        return;
      }
      final MouseInputMode mim = (MouseInputMode)o;
      EditMode em = null;
      ViewMode vm = mim.getParent();
      
      // The dispatching mode's parent chain is searched first, and the view's registered modes are
      // used only if no active EditMode is found there.
      while( vm != null )
      {
        if( vm.isActive() && vm instanceof EditMode )
        {
          em = (EditMode)vm;
          break;
        }
        vm = vm.getParent();
      }
      
      if( em == null )
      {
        for( Iterator it = view.getViewModes(); it.hasNext(); )
        {
          vm = (ViewMode)it.next();
          if( vm.isActive() && vm instanceof EditMode )
          {
            em = (EditMode)vm;
            break;
          }
        }
      }
      if( em == null )
      {
        return;
      }
      
      // The dispatcher is disabled so that findMouseInputEditor returns null and the replayed
      // events are not routed back into it. The finally block re-enables it even if replay throws.
      owner.setEnabled( false );
      owner.stopEditing();
      try
      {
        long last = 0; 
        // Events are replayed in order only while each is newer than the last one replayed, and em
        // is rechecked before each step in case a replayed event deactivated it. Example: press
        // 100, drag 90, release 120, click 130 replays the press, skips the drag, then replays the
        // release and the click.
        if( em.isActive() && mim.getLastPressEvent() != null && mim.getLastPressEvent().getWhen() > 0L )
        {
          last = mim.getLastPressEvent().getWhen();
          em.mousePressed( mim.getLastPressEvent() );
          if( em.isActive() && mim.getLastDragEvent() != null && mim.getLastDragEvent().getWhen() > last )
          {
            last = mim.getLastDragEvent().getWhen();
            em.mouseDragged( mim.getLastDragEvent() );
          }
          if( em.isActive() && mim.getLastReleaseEvent() != null && mim.getLastReleaseEvent().getWhen() > last )
          {
            last = mim.getLastReleaseEvent().getWhen();
            em.mouseReleased( mim.getLastReleaseEvent() );
            if( em.isActive() && mim.getLastClickEvent() != null && mim.getLastClickEvent().getWhen() > last )
            {
              em.mouseClicked( mim.getLastClickEvent() );
            }
          }
        }
      } 
      finally
      {
        owner.setEnabled( true );
      }
    }
  }
}
