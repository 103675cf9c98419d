package seed.digeom;

/**
 * A function that can be moved to a point without being evaluated there.
 */
public interface FunctionWithDryEval {

	/** Sets the function's state to x without evaluating it. */
	public void dryEval(double[] x);
}
