/*
 * Contract for one-dimensional functions evaluated on a whole array of positions in a single call.
 */
package seed.minerva.nodetypes;

public interface ScalarFunction1D
{
    public double[] eval(double[] x);
}
