package seed.minerva.nodetypes;

/**
 * <p>Interface to indicate that this class provides an array of double values and can
 * also write its values (as an array of double values).  This interface extends
 * <code>DoubleArray</code>, so the class must provide the <code>getDoubleArray()</code> method
 * to read values from the array, and the <code>setDoubleArray(double[] data)</code> method to 
 * write values to the arrary.
 */
public interface DoubleArrayWriteable extends DoubleArray, Writeable {
	/**
	 * <p>Set the array of double values.  The contents of <code>data</code>
	 * are assumed to represent the double array in a column-major format,
	 * just as they are returned from <code>getDoubleArray()</code>.</p>
	 * <p>This method must be synchronous.</p>
	 * @param data The new array of double values.
	 */
	public void setDoubleArray(double[] data);
}
