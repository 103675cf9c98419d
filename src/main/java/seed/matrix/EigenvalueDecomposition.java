package seed.matrix;

import org.netlib.lapack.LAPACK;
import org.netlib.util.intW;

/**
 * Eigen-decomposition of a symmetric matrix (LAPACK dsyev, lower triangle):
 * real eigenvalues in ascending order, eigenvectors as the columns of a matrix.
 */
public class EigenvalueDecomposition
	{
	private final double[] eigenvalues;
	private final DenseMatrix eigenvectors;

	EigenvalueDecomposition(Matrix matrix)
		{
		if(!matrix.isSquare()) throw new IllegalArgumentException("Eigen-decomposition needs a square matrix.");
		int n=matrix.getNumRows();
		double[] a=matrix.toDenseMatrix().getFlatArray();
		eigenvalues=new double[n];
		intW info=new intW(0);
		double[] work=new double[1];
		LAPACK lapack=LAPACK.getInstance();
		lapack.dsyev("V","L",n,a,n,eigenvalues,work,-1,info);
		work=new double[Math.max(1,(int)work[0])];
		lapack.dsyev("V","L",n,a,n,eigenvalues,work,work.length,info);
		if(info.val!=0) throw new RuntimeException("LAPACK dsyev() returned with error: "+info.val);
		eigenvectors=new DenseMatrix(n,n,a);
		}

	/** Eigenvector j is column j */
	public Matrix getEigenvectors()
		{
		return eigenvectors;
		}

	public double[] getRealEigenvalues()
		{
		return eigenvalues;
		}
	}
