package seed.minerva.nodetypes;

/**
 * Interface implemented by objects that have a writable int[]
 * values.
 * 
 *
 *
 *
 */
public interface IntegerArrayWriteable extends IntegerArray, Writeable{

	
	/**
	 * Sets the integer array value of the object.
	 * @param array
	 */
	public void setIntegerArray(int[] array);
	
	
	
}
