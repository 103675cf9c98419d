package seed.minerva.nodetypes;

/**
 * Interface for objects that provide an integer matrix.
 * 
 * 
 *
 *
 */
public interface IntegerMatrix {
    /**
     * Returns a matrix in the format <code>int[i][:]</code> where <code>i</code> indexes each row of the matrix.
     */
	public int[][] getIntegerMatrix();

}
