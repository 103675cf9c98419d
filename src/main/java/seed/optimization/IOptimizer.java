package seed.optimization;

import seed.digeom.Function;

/**
 * A minimiser of a Function, refined one iteration at a time.
 */
public interface IOptimizer {

	public void setObjectiveFunction(Function function);

	public Function getObjectiveFunction();

	/** Starts from startPos, where the objective is startValue. */
	public void init(double[] startPos, double startValue);

	/** One iteration. */
	public void refine();

	/** The best point found so far. */
	public double[] getCurrentPos();

	/** The objective at the best point found so far. */
	public double getCurrentValue();
}
