package y.layout.hierarchic.incremental;

/**
 * One layer of a hierarchic layout, handed in by the caller of a drawing distance calculator.
 */
public interface Layer {
}
