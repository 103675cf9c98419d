/*
 * Contract for an N-dimensional function evaluated at a set of positions passed as one
 * two-dimensional array.
 */
package seed.minerva.nodetypes;

public interface ScalarND
{
    public double []eval(double [][]pos);
}
