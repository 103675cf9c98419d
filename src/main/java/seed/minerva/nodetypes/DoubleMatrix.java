package seed.minerva.nodetypes;

/**
 * <p>Interface to indicate that this class provides a matrix of double values.
 */
public interface DoubleMatrix {
	/**
	 * <p>Return the matrix of double values. The contents of the matrix are stored in
	 * row-major order: <code>m[i][j]</code> corresponds to the i-th row and j-th column.</p>
	 * <p>This method must be synchronous.</p>
	 * @return Two dimensional array of double values.
	 */
	public double[][] getDoubleMatrix();
}
