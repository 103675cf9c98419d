package seed.matrix;

/**
 * Symmetric dense matrix. Both triangles of the column-major storage are kept filled;
 * the subclass says which triangle LAPACK is to read.
 */
public abstract class SymmetricDenseMatrix extends DenseMatrix
	{
	private static final long serialVersionUID = 1L;

	protected SymmetricDenseMatrix() {}

	/** Fills both triangles from the lower (or upper) triangle of a[row][col] */
	protected SymmetricDenseMatrix(double[][] a,boolean fromLower)
		{
		numRows=numCols=a.length;
		values=new double[numRows*numCols];
		for(int r=0;r<numRows;r++)
			for(int c=0;c<=r;c++) values[r+c*numRows]=values[c+r*numRows]=fromLower?a[r][c]:a[c][r];
		}

	@Override
	public void set(int row,int col,double value)
		{
		values[row+col*numRows]=value;
		values[col+row*numRows]=value;
		}

	@Override
	public Matrix transpose()
		{
		return copy();
		}
	}
