package seed.minerva;

public interface ProbabilityNode extends Node, StateFull {
	public final static int OBSERVED = 1;
	public final static int FREE = 2; 

	boolean isObserved();
	/**
	 * Set node as observed. If a node is set to observed, it is also
	 * set to be active.
	 * @param observed
	 */
	void setObserved(boolean observed);
	
	boolean isActive();
	void setActive(boolean active);
	
	boolean isNormalised();
	int dim();
	double logpdf();
	void sampleAndSet();
	boolean isUnivariate();
	double[] mean();
	double[] sigma();
	
	/**
	 * Returns the typical search range for the node value. This is for example
	 * use in samplers to set limits for the adaptive resampling of particles.
	 * 
	 * The returned double[][] will be structured as follows: {
	 * 		lowerBounds,
	 * 		higherBounds
	 * }
	 * 
	 * Each double[] will have the range for one element in the node (or any
	 * other kind of meaning).
	 * 
	 * <code>
	 * [0; d]
	 *  [0; 0]
	 *  [1; 1]
	 * </code>
	 */
	double[][] getTypicalRange();
	
	/**
	 * See the documentation for getTypicalRange().
	 */
	void setTypicalRangeOverride(double[][] typicalRangeOverride);
}
