package seed.matrix;

/**
 * Upper triangular matrix over column-major storage; whatever the strictly lower
 * part of the storage holds (e.g. what LAPACK left there) reads as 0.
 */
public class UpperTriangularDenseMatrix extends DenseMatrix
	{
	private static final long serialVersionUID = 1L;

	protected UpperTriangularDenseMatrix() {}

	public UpperTriangularDenseMatrix(int numRows,int numCols,double[] flat)
		{
		super(numRows,numCols,flat);
		}

	@Override
	public boolean isSettable(int row,int col)
		{
		return row<=col;
		}

	@Override
	public Matrix transpose()
		{
		Matrix t=super.transpose();
		return new LowerTriangularDenseMatrix(t.numRows,t.numCols,t.values);
		}
	}
