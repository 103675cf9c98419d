package seed.minerva.nodetypes;

public interface ScalarFunction2DDifferential
{
	/**
	 * Computes the differential delta of the scalar function along x and y for the coords (x,y)
	 * 
	 * return.length=2 (x and y directions), return[0].length=x.length (x.length=y.length)
	 */
	public double [][]evalDiffs(double [] x, double []y);
}
