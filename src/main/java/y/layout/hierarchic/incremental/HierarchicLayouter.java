package y.layout.hierarchic.incremental;

/**
 * Holds the static guard flag of the hierarchic layout.
 */
public class HierarchicLayouter {
  /** A static guard flag; holds no logic. */
  public static boolean z;
}
