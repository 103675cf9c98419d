/*
 * Static operations on Matrix objects and plain arrays: products go through BLAS dgemm, inverses
 * and determinants through LUDecomposition, symmetric repair through EigenvalueDecomposition, and
 * dumps through AsciiMatrixFile. Methods whose names end in Equals change their first argument and
 * return it; the others build new arrays.
 */
package seed.matrix;

import oneLiners.AsciiMatrixFile;
import oneLiners.OneLiners;

import org.netlib.blas.BLAS;

/**
 * Static helpers for matrices and arrays.
 */
public final class Mat
	{
	private Mat() {}

	public static double[] sqrt(double[] a)
		{
		double[] ret=new double[a.length];
		for(int i=0;i<a.length;i++) ret[i]=Math.sqrt(a[i]);
		return ret;
		}

	public static double[] fillArray(double value,int n)
		{
		return OneLiners.fillArray(value,n);
		}

	public static double[][] mul(double s,double[][] a)
		{
		double[][] ret=new double[a.length][];
		for(int i=0;i<a.length;i++)
			{
			ret[i]=new double[a[i].length];
			for(int j=0;j<a[i].length;j++) ret[i][j]=s*a[i][j];
			}
		return ret;
		}

	/** op(A)*op(B), where op transposes when the flag is set (BLAS dgemm) */
	public static Matrix mul(Matrix A,boolean transA,Matrix B,boolean transB)
		{
		// op(A) is m x k and op(B) is kB x n; e.g. a 3x2 A with transA set gives m=2, k=3.
		int m=transA?A.numCols:A.numRows;
		int k=transA?A.numRows:A.numCols;
		int kB=transB?B.numCols:B.numRows;
		int n=transB?B.numRows:B.numCols;
		if(k!=kB) throw new IllegalArgumentException("Matrix dimensions do not agree for multiplication: "+
				m+"x"+k+" times "+kB+"x"+n);
		double[] c=new double[m*n];
		// dgemm is skipped when a dimension is 0, which leaves c all zeros. The leading dimensions
		// are the stored row counts because the storage is column-major before op is applied.
		if(m>0 && n>0 && k>0)
			BLAS.getInstance().dgemm(transA?"T":"N",transB?"T":"N",m,n,k,1.0,
				A.toDenseMatrix().values,A.numRows,B.toDenseMatrix().values,B.numRows,0.0,c,m);
		return new DenseMatrix(m,n,c);
		}

	/**
	 * The inverse. A diagonal matrix gives a diagonal one, a symmetric one a symmetric one;
	 * a singular matrix throws.
	 */
	public static Matrix inv(Matrix A)
		{
		// A diagonal matrix is inverted entry by entry without LU; a zero diagonal entry gives an
		// infinite entry instead of an exception.
		if(A instanceof DiagonalMatrix) return new DiagonalMatrix(divide(1.0,A.values));
		DenseMatrix inv=new LUDecomposition(A).inverse();
		// A SymmetricDenseMatrix input has its inverse rewrapped as a matrix whose lower triangle
		// is authoritative.
		return A instanceof SymmetricDenseMatrix?new LowerSymmetricDenseMatrix(inv.toArray()):inv;
		}

	public static double[] extractElems(double[] a,int[] idx)
		{
		double[] ret=new double[idx.length];
		for(int i=0;i<idx.length;i++) ret[i]=a[idx[i]];
		return ret;
		}

	/** The sub-matrix a[rows[i]][cols[j]] */
	public static double[][] extractElems(double[][] a,int[] rows,int[] cols)
		{
		double[][] ret=new double[rows.length][cols.length];
		for(int i=0;i<rows.length;i++)
			for(int j=0;j<cols.length;j++) ret[i][j]=a[rows[i]][cols[j]];
		return ret;
		}

	/** from, from+step, ... up to and including to */
	public static int[] linSpaceInt(int from,int to,int step)
		{
		// Integer division rounds toward zero: from 0 to 7 step 3 gives 0, 3, 6, and from 0 to -5
		// step 3 gives length 0.
		int[] ret=new int[Math.max(0,(to-from)/step+1)];
		for(int i=0;i<ret.length;i++) ret[i]=from+i*step;
		return ret;
		}

	/**
	 * The nearest symmetric positive-definite matrix: the symmetric part of A with its
	 * eigenvalues raised to at least minEig.
	 */
	public static Matrix makeSPD(Matrix A,double minEig)
		{
		int n=A.numRows;
		double[][] a=A.toArray();
		double[][] s=new double[n][n];
		for(int i=0;i<n;i++)
			for(int j=0;j<n;j++) s[i][j]=0.5*(a[i][j]+a[j][i]);
		EigenvalueDecomposition eig=new EigenvalueDecomposition(new DenseMatrix(s));
		double[] lambda=eig.getRealEigenvalues();
		double[][] v=eig.getEigenvectors().toArray();
		for(int i=0;i<n;i++)
			for(int j=0;j<=i;j++)
				{
				double sum=0;
				// Rebuilds V max(Lambda, minEig) V^T, filling only the lower triangle, since the
				// returned type reads only that triangle.
				for(int k=0;k<n;k++) sum+=v[i][k]*Math.max(lambda[k],minEig)*v[j][k];
				s[i][j]=sum;
				}
		return new LowerSymmetricDenseMatrix(s);
		}

	public static double logAbsDet(Matrix A)
		{
		return new LUDecomposition(A).logAbsDet();
		}

	public static double log(double x)
		{
		return Math.log(x);
		}

	public static double det(Matrix A)
		{
		return new LUDecomposition(A).det();
		}

	public static double trace(Matrix A)
		{
		double sum=0;
		for(int i=0;i<Math.min(A.numRows,A.numCols);i++) sum+=A.get(i,i);
		return sum;
		}

	public static double[] addEquals(double[] a,double[] b)
		{
		for(int i=0;i<a.length;i++) a[i]+=b[i];
		return a;
		}

	public static double[] divideEquals(double[] a,double s)
		{
		for(int i=0;i<a.length;i++) a[i]/=s;
		return a;
		}

	public static double[] divide(double s,double[] a)
		{
		double[] ret=new double[a.length];
		for(int i=0;i<a.length;i++) ret[i]=s/a[i];
		return ret;
		}

	public static void dump(Matrix m,String fileName)
		{
		AsciiMatrixFile.mustWrite(fileName,m.toArray(),false);
		}

	/** Writes the vector as text, one value per line */
	public static void dump(double[] a,String fileName)
		{
		// The vector is passed as one row and then transposed, so each value is written on its own
		// line.
		AsciiMatrixFile.mustWrite(fileName,new double[][]{a},true);
		}

	public static EigenvalueDecomposition eig(Matrix A)
		{
		return new EigenvalueDecomposition(A);
		}
	}
