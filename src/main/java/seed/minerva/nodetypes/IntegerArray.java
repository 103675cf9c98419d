package seed.minerva.nodetypes;

/**
 * Interface implemented by objects that have an int[] value.
 * 
 *
 *
 *
 */
public interface IntegerArray {
	
	/**
	 * Returns the integer array value of the object.
	 */
	public int[] getIntegerArray();

}
