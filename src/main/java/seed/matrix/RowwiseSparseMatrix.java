/*
 * Holds a sparse matrix as, for each row, a sorted array of stored column indices and a parallel
 * array of their values. get and set find a column by binary search, and set on an absent column
 * goes through insertRowPart's sorted merge.
 */
package seed.matrix;

import java.util.Arrays;

/**
 * Sparse matrix stored row by row: for each row, the columns of its stored elements in
 * ascending order and their values.
 */
public class RowwiseSparseMatrix extends Matrix
	{
	private static final long serialVersionUID = 1L;

	private int[][] rowCols;
	private double[][] rowValues;

	protected RowwiseSparseMatrix() {}

	public RowwiseSparseMatrix(int numRows,int numCols)
		{
		this.numRows=numRows;
		this.numCols=numCols;
		rowCols=new int[numRows][0];
		rowValues=new double[numRows][0];
		}

	/**
	 * Stores vals in row, in the columns from startCol on, replacing elements already there
	 */
	public void insertRowPart(int row,int startCol,double[] vals)
		{
		int[] oldCols=rowCols[row];
		double[] oldVals=rowValues[row];
		int[] newCols=new int[oldCols.length+vals.length];
		double[] newVals=new double[newCols.length];
		int i=0,j=0,k=0;
		while(i<oldCols.length || j<vals.length)
			{
			// Takes the old element while its column lies before the next new column startCol+j,
			// or once all of vals is used; e.g. old columns [1,4], startCol 3, two values: 1 is
			// copied, then 3 is written, then old 4 is skipped and replaced, giving [1,3,4].
			if(j==vals.length || (i<oldCols.length && oldCols[i]<startCol+j))
				{
				newCols[k]=oldCols[i];
				newVals[k++]=oldVals[i++];
				}
			else
				{
				if(i<oldCols.length && oldCols[i]==startCol+j) i++;
				newCols[k]=startCol+j;
				newVals[k++]=vals[j++];
				}
			}
		// Replaced columns leave the merge buffers longer than k, so the arrays are trimmed.
		rowCols[row]=Arrays.copyOf(newCols,k);
		rowValues[row]=Arrays.copyOf(newVals,k);
		}

	private int find(int row,int col)
		{
		// Relies on the row's columns being ascending; a negative result means the column holds no
		// stored element.
		return Arrays.binarySearch(rowCols[row],col);
		}

	@Override
	public int index(int row,int col)
		{
		throw new UnsupportedOperationException("RowwiseSparseMatrix has no flat storage.");
		}

	@Override
	public double get(int row,int col)
		{
		int i=find(row,col);
		return i<0?0:rowValues[row][i];
		}

	@Override
	public void set(int row,int col,double value)
		{
		int i=find(row,col);
		if(i<0) insertRowPart(row,col,new double[]{value});
		else rowValues[row][i]=value;
		}

	@Override
	public DenseMatrix toDenseMatrix()
		{
		double[] flat=new double[numRows*numCols];
		for(int r=0;r<numRows;r++)
			for(int i=0;i<rowCols[r].length;i++) flat[r+rowCols[r][i]*numRows]=rowValues[r][i];
		return new DenseMatrix(numRows,numCols,flat);
		}

	@Override
	public double[][] toArray()
		{
		double[][] ret=new double[numRows][numCols];
		for(int r=0;r<numRows;r++)
			for(int i=0;i<rowCols[r].length;i++) ret[r][rowCols[r][i]]=rowValues[r][i];
		return ret;
		}

	@Override
	public Matrix copy()
		{
		RowwiseSparseMatrix ret=new RowwiseSparseMatrix(numRows,numCols);
		for(int r=0;r<numRows;r++)
			{
			ret.rowCols[r]=rowCols[r].clone();
			ret.rowValues[r]=rowValues[r].clone();
			}
		return ret;
		}
	}
