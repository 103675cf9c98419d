package seed.matrix;

/**
 * Lower triangular matrix over column-major storage; whatever the strictly upper
 * part of the storage holds (e.g. what LAPACK left there) reads as 0.
 */
public class LowerTriangularDenseMatrix extends DenseMatrix
	{
	private static final long serialVersionUID = 1L;

	protected LowerTriangularDenseMatrix() {}

	public LowerTriangularDenseMatrix(int numRows,int numCols,double[] flat)
		{
		super(numRows,numCols,flat);
		}

	@Override
	public boolean isSettable(int row,int col)
		{
		return row>=col;
		}

	@Override
	public Matrix transpose()
		{
		Matrix t=super.transpose();
		return new UpperTriangularDenseMatrix(t.numRows,t.numCols,t.values);
		}
	}
