/*
 * Stores a general matrix column by column, so element (r,c) sits at r + c*numRows and values can
 * go straight to BLAS and LAPACK; the double[][] constructor copies its input, while the
 * flat-array one shares the caller's array.
 */
package seed.matrix;

/**
 * Dense matrix in column-major storage with leading dimension numRows, as LAPACK expects.
 */
public class DenseMatrix extends Matrix
	{
	private static final long serialVersionUID = 1L;

	protected DenseMatrix() {}

	public DenseMatrix(double[][] a)
		{
		numRows=a.length;
		// The column count comes from the first row, so a needs at least one row.
		numCols=a[0].length;
		values=new double[numRows*numCols];
		for(int r=0;r<numRows;r++)
			for(int c=0;c<numCols;c++) values[r+c*numRows]=a[r][c];
		}

	/** Wraps the column-major array flat, without copying */
	public DenseMatrix(int numRows,int numCols,double[] flat)
		{
		if(flat.length!=numRows*numCols) throw new IllegalArgumentException(
				"flat.length != numRows*numCols: "+flat.length+" != "+numRows+"*"+numCols);
		this.numRows=numRows;
		this.numCols=numCols;
		this.values=flat;
		}

	@Override
	public int index(int row,int col)
		{
		return row+col*numRows;
		}

	@Override
	public Matrix transpose()
		{
		double[] t=new double[values.length];
		// Element (r,c) moves to (c,r), whose offset in the numCols-row result is c + r*numCols.
		for(int c=0;c<numCols;c++)
			for(int r=0;r<numRows;r++) t[c+r*numCols]=values[r+c*numRows];
		return new DenseMatrix(numCols,numRows,t);
		}
	}
