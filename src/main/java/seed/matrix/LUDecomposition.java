/*
 * Factors a dense copy of a square matrix in place with LAPACK dgetrf; det, logAbsDet and inverse
 * all read the packed factors and the 1-based pivot indices that dgetrf leaves.
 */
package seed.matrix;

import org.netlib.lapack.LAPACK;
import org.netlib.util.intW;

/**
 * LU decomposition with partial pivoting (LAPACK dgetrf) of a square matrix.
 */
public class LUDecomposition
	{
	private final int n;
	private final double[] lu;
	private final int[] pivots;

	public LUDecomposition(Matrix matrix)
		{
		if(!matrix.isSquare()) throw new IllegalArgumentException("LU decomposition needs a square matrix.");
		n=matrix.getNumRows();
		lu=matrix.toDenseMatrix().getFlatArray();
		pivots=new int[n];
		intW info=new intW(0);
		LAPACK.getInstance().dgetrf(n,n,lu,n,pivots,info);
		if(info.val<0) throw new RuntimeException("LAPACK dgetrf() returned with error: "+info.val);
		}

	public double det()
		{
		double det=1;
		// A row swap, seen where pivot i differs from i+1 in LAPACK's 1-based numbering, flips the
		// sign; e.g. one swap with U diagonal 3, 2 gives -6.
		for(int i=0;i<n;i++) det*=(pivots[i]!=i+1?-1:1)*lu[i+i*n];
		return det;
		}

	/** log|det| as a sum of logs, which neither overflows nor underflows */
	double logAbsDet()
		{
		double sum=0;
		for(int i=0;i<n;i++) sum+=Math.log(Math.abs(lu[i+i*n]));
		return sum;
		}

	DenseMatrix inverse()
		{
		double[] inv=lu.clone();
		intW info=new intW(0);
		double[] work=new double[1];
		LAPACK lapack=LAPACK.getInstance();
		// A call with lwork -1 only reports the best workspace size in work[0].
		lapack.dgetri(n,inv,n,pivots,work,-1,info);
		work=new double[Math.max(1,(int)work[0])];
		lapack.dgetri(n,inv,n,pivots,work,work.length,info);
		if(info.val!=0) throw new RuntimeException("Matrix is singular (LAPACK dgetri() info="+info.val+").");
		return new DenseMatrix(n,n,inv);
		}
	}
