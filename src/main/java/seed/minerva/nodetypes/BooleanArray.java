package seed.minerva.nodetypes;

/**
 * <p>Interface to indicate that this class provides an array of boolean values.
 */
public interface BooleanArray {
	/**
	 * <p>Return the array of boolean values.</p>
	 * <p>This method must be synchronous.</p>
	 * @return Array of boolean values.
	 */
	public boolean[] getBooleanArray();
}
