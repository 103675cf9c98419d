package seed.minerva.nodetypes;

/**
 * Interface for classes that have a double value.
 * 
 *
 *
 *
 */
public interface DoubleValue {
	
	
	public double getDouble();

}
