package seed.minerva.nodetypes;

/**
 * Interface for allowing a node to be written into. 
 * 
 *
 *
 *
 */
public interface DoubleMatrixWriteable extends DoubleMatrix, Writeable{

	
	/**
	 * Set the double matrix of the node.
	 * @param matrix
	 */
	public void setDoubleMatrix(double[][] matrix);
	
	
}
