package seed.minerva.nodetypes;

/**
 * Indicates the node has an integer matrix value
 * that is writeable.
 * 
 *
 *
 *
 */
public interface IntegerMatrixWriteable extends IntegerMatrix,Writeable{
	
	/**
	 * Sets the matrix, indexed int[row][column] as in getIntegerMatrix.
	 */
	public void setIntegerMatrix(int[][] matrix);
	

}
