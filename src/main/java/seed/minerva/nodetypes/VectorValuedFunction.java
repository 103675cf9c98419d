/*
 * Declares eval, mapping an array of positions to a two-dimensional result.
 */
package seed.minerva.nodetypes;

public interface VectorValuedFunction {
  public double[][] eval(double[][] pos);
}
