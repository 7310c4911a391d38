/*
 * Keeps candidates and their capacities in two parallel lists, so the capacity at index i belongs
 * to the candidate at index i.
 */
package y.layout;

import java.util.ArrayList;
import java.util.List;

/**
 * The port candidates of a node, each with the number of edge ends it can take.
 */
public class PortCandidateSet {
  /** Key of the node data provider that gives each node its candidate set. */
  public static final Object NODE_DP_KEY = "y.layout.PortCandidateSet.NODE_DP_KEY";

  private final ArrayList candidates = new ArrayList();
  private final ArrayList capacities = new ArrayList();

  /** Creates an empty set. */
  public PortCandidateSet() {
  }

  /** Adds a candidate that can take up to capacity edge ends. */
  public void add(PortCandidate candidate, int capacity) {
    candidates.add(candidate);
    // Both lists grow together here. getCandidates returns the held list itself rather than a
    // copy, so the pairing holds only while add is the only thing that changes the list.
    capacities.add(new Integer(capacity));
  }

  /** Returns the candidates in the order they were added. */
  public List getCandidates() {
    return candidates;
  }

  /** Returns the capacity of the candidate at the index. */
  public int getCapacity(int index) {
    return ((Integer) capacities.get(index)).intValue();
  }
}
