/*
 * The storage shared by the matrix types: the dimensions and a flat values array whose layout each
 * subclass fixes through index, with isSettable marking which elements are stored. get, toArray
 * and toDenseMatrix go only through these two methods, so they work for any subclass. Products,
 * sums and differences convert their operands to dense column-major form first.
 */
package seed.matrix;

import java.io.Serializable;
import java.lang.reflect.Constructor;

/**
 * Base of the matrix types. The elements are kept in the flat array <code>values</code>,
 * addressed through {@link #index(int, int)}; elements that a type does not store read as 0.
 */
public abstract class Matrix implements Serializable
	{
	private static final long serialVersionUID = 1L;

	protected int numRows;
	protected int numCols;
	protected double[] values;

	protected Matrix() {}

	public int getNumRows() { return numRows; }

	public int getNumCols() { return numCols; }

	/** Offset of element (row,col) in the flat array */
	public abstract int index(int row,int col);

	public boolean isSettable(int row,int col)
		{
		return true;
		}

	public double get(int row,int col)
		{
		// Unstored elements read as 0 without touching values, so index need not give a valid
		// offset for them.
		return isSettable(row,col)?values[index(row,col)]:0;
		}

	public void set(int row,int col,double value)
		{
		if(!isSettable(row,col)) throw new RuntimeException("Element (" + row + "," + col + ") " +
				"is not stored in a "+getClass().getSimpleName()+" so cannot be set.");
		values[index(row,col)]=value;
		}

	public boolean isSquare()
		{
		return numRows==numCols;
		}

	public double[] getFlatArray()
		{
		// Returns the live array, so writes through it change the matrix.
		return values;
		}

	public double[][] toArray()
		{
		double[][] ret=new double[numRows][numCols];
		for(int r=0;r<numRows;r++)
			for(int c=0;c<numCols;c++) ret[r][c]=get(r,c);
		return ret;
		}

	public DenseMatrix toDenseMatrix()
		{
		double[] flat=new double[numRows*numCols];
		for(int c=0;c<numCols;c++)
			for(int r=0;r<numRows;r++) flat[r+c*numRows]=get(r,c);
		return new DenseMatrix(numRows,numCols,flat);
		}

	protected Matrix copyBasics()
		{
		try
			{
			// The copy is built with the subclass's own no-argument constructor, so a subclass
			// lacking one makes copy throw; setAccessible allows protected constructors.
			Constructor<? extends Matrix> constructor=getClass().getDeclaredConstructor();
			constructor.setAccessible(true);
			Matrix ret=constructor.newInstance();
			ret.numRows=numRows;
			ret.numCols=numCols;
			ret.values=values==null?null:values.clone();
			return ret;
			}
		catch(ReflectiveOperationException e)
			{
			throw new RuntimeException("Cannot copy a "+getClass().getSimpleName(),e);
			}
		}

	public Matrix copy()
		{
		return copyBasics();
		}

	public Matrix transpose()
		{
		return toDenseMatrix().transpose();
		}

	public Matrix transposeEquals()
		{
		Matrix t=transpose();
		// The transpose can be adopted in place only if it has the same class, because the layout
		// of values depends on the class; a lower triangular matrix, whose transpose is upper
		// triangular, throws here.
		if(t.getClass()!=getClass()) throw new UnsupportedOperationException(
				"A "+getClass().getSimpleName()+" cannot be transposed in place.");
		numRows=t.numRows;
		numCols=t.numCols;
		values=t.values;
		return this;
		}

	public Matrix times(Matrix other)
		{
		return Mat.mul(this,false,other,false);
		}

	public Matrix plus(Matrix other)
		{
		return elementwise(other,1);
		}

	public Matrix minus(Matrix other)
		{
		return elementwise(other,-1);
		}

	private Matrix elementwise(Matrix other,double sign)
		{
		if(numRows!=other.numRows || numCols!=other.numCols) throw new IllegalArgumentException(
				"Matrix dimensions do not agree: "+numRows+"x"+numCols+" and "+other.numRows+"x"+other.numCols);
		// toDenseMatrix builds a fresh array, so adding into a leaves this matrix unchanged.
		double[] a=toDenseMatrix().values;
		double[] b=other.toDenseMatrix().values;
		for(int i=0;i<a.length;i++) a[i]+=sign*b[i];
		return new DenseMatrix(numRows,numCols,a);
		}
	}
