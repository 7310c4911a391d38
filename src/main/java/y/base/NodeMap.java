package y.base;

/**
 * A data map for nodes.
 */
public interface NodeMap extends DataMap {
}
