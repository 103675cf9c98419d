/*
 * Implements VectorValuedFunction with an eval that returns null for any input.
 */
package seed.minerva.nodetypes;

public class VectorValuedFunctionEval implements VectorValuedFunction {

  public double[][] eval(double[][] pos) {
    return null;
  }

}
