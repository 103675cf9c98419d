package seed.minerva.nodetypes;

/**
 * Interface for Nodes that can be written into.
 * 
 *
 *
 *
 */
public interface DoubleValueWriteable extends DoubleValue,Writeable{
	
	
	public void setDouble(double value);

}
