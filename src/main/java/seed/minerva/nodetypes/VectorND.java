/*
 * Declares evalVector, mapping an array of positions to vectors.
 */
package seed.minerva.nodetypes;

public interface VectorND {
  public double[][] evalVector(double[][] pos);
}
