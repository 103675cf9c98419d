package seed.minerva.nodetypes;

/**
 * <p>Interface to indicate that this class provides an array of double values.
 */
public interface DoubleArray {
	/**
	 * <p>Return the array of double values.</p>
	 * <p>This method must be synchronous.</p>
	 * @return Array of double values.
	 */
	public double[] getDoubleArray();
}
