package seed.minerva.nodetypes;

/**
 * <p>Interface to indicate that this class provides an array of boolean values and can
 * also write its values (as an array of boolean values).  This interface extends
 * <code>BooleanArray</code>, so the class must provide the <code>getBooleanArray()</code> method
 * to read values from the array, and the <code>setBooleanArray(boolean[] data)</code> method to 
 * write values to the array.
 */
public interface BooleanArrayWriteable extends BooleanArray, Writeable{

	/**
	 * <p>Set the array of boolean values.  The contents of <code>data</code>
	 * are assumed to represent the boolean array in a column-major format,
	 * just as they are returned from <code>getBooleanArray</code>.</p>
	 * <p>This method must be synchronous </p>
	 * @param data The new array of boolean values.
	 */
	public void setBooleanArray(boolean[] data);
	
}
