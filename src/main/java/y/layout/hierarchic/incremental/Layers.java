package y.layout.hierarchic.incremental;

/**
 * The layers of a hierarchic layout, handed in by the caller of a drawing distance calculator.
 */
public interface Layers {
}
