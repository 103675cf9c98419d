/*
 * Contract for a two-dimensional function evaluated at positions given as separate x and y arrays.
 */
package seed.minerva.nodetypes;

public interface ScalarFunction2D
{
    public double []eval(double[] x, double []y);
}
