package seed.minerva.nodetypes;

/**
 * Interface for Nodes that can be written into.
 */
public interface IntegerValueWriteable extends IntegerValue,Writeable{
	/**
	 * Sets the integer value that getInteger returns.
	 */
	public void setInteger(int value);
}
