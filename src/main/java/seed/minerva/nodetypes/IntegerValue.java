package seed.minerva.nodetypes;

/**
 * Interface for Nodes that provide an integer value
 */
public interface IntegerValue {
    /**
     * @return	the integer value of the node.
     */
	public int getInteger();

}
