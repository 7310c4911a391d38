package y.view;

/**
 * A mouse event in world coordinates, with the mode that dispatched it.
 */
public class Mouse2DEvent {
  private final Object dispatcher;
  private final int id;
  private final int button;
  private final double x;
  private final double y;

  /**
   * Creates an event; the id and button are those of java.awt.event.MouseEvent.
   */
  public Mouse2DEvent(Object dispatcher, int id, int button, double x, double y) {
    this.dispatcher = dispatcher;
    this.id = id;
    this.button = button;
    this.x = x;
    this.y = y;
  }

  /** Returns the world x coordinate. */
  public double getX() {
    return x;
  }

  /** Returns the world y coordinate. */
  public double getY() {
    return y;
  }

  /** Returns the id, such as MouseEvent.MOUSE_PRESSED. */
  public int getId() {
    return id;
  }

  /** Returns the button. */
  public int getButton() {
    return button;
  }

  /** Returns the mode that dispatched the event. */
  public Object getDispatcher() {
    return dispatcher;
  }
}
