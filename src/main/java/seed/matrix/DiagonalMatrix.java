/*
 * Keeps only the n diagonal entries; index returns the row alone, so off-diagonal reads give 0
 * through isSettable, and setting an off-diagonal element throws.
 */
package seed.matrix;

/**
 * Square diagonal matrix; values hold the diagonal.
 */
public class DiagonalMatrix extends Matrix
	{
	private static final long serialVersionUID = 1L;

	protected DiagonalMatrix() {}

	public DiagonalMatrix(double[] diagonal)
		{
		numRows=numCols=diagonal.length;
		values=diagonal;
		}

	@Override
	public int index(int row,int col)
		{
		return row;
		}

	@Override
	public boolean isSettable(int row,int col)
		{
		return row==col;
		}

	@Override
	public Matrix transpose()
		{
		return copy();
		}
	}
