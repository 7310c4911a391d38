package y.base;

/**
 * A data map for edges.
 */
public interface EdgeMap extends DataMap {
}
