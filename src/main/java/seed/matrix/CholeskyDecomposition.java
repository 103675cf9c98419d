package seed.matrix;

import org.netlib.lapack.LAPACK;
import org.netlib.util.intW;

/**
 * Cholesky decomposition of a symmetric positive-definite matrix 
 *
 */
public class CholeskyDecomposition
	{
	/**
	 * Lower factor with A = L*Lᵀ. It stays null when the matrix is not positive definite.
	 */
	Matrix L=null;
	boolean isSPD=true;
	
	public CholeskyDecomposition(Matrix matrix)
		{
		LAPACK lapack=LAPACK.getInstance();
		intW info=new intW(2);
		
		// TODO: Speed up by implementing 'dpotrf2'			

		if(matrix instanceof DiagonalMatrix)
			{
			double[] flatArray=((DiagonalMatrix)matrix).getFlatArray();
			// A diagonal matrix is SPD only if every entry is strictly positive. Then L is the
			// elementwise square root: diag(4,9) gives diag(2,3).
			for(int i=0;i<flatArray.length;i++)
				{
				if(flatArray[i]<=0)
					{
					isSPD=false;
					return;
					}
				}
				
				// If all elements are positive we set
				L = new DiagonalMatrix(Mat.sqrt(flatArray));
			}
		else if(matrix instanceof SymmetricDenseMatrix)
			{
			int n=matrix.getNumRows();
			  
			// Copy, since dpotf2 works in place
			double[] flatArray = matrix.getFlatArray().clone();

			// dpotf2 reads only the named triangle, so the other triangle of the copy is ignored.
			String LU = null; // Used to define if we use the L or U part of matrix
			
			if(matrix instanceof LowerSymmetricDenseMatrix)
				{
				LU="L";
				lapack.dpotf2(LU, n, flatArray, n, info);
				}
			else if(matrix instanceof UpperSymmetricDenseMatrix)
				{
				LU="U";
				lapack.dpotf2(LU, n, flatArray, n, info);
				}
			else
				{
				throw new RuntimeException("Unknown SymmetricDenseMatrix: "+matrix.getClass().getSimpleName());
				}

			// This signifies that the matrix is not positive definite
			if(info.val>0) isSPD=false;
			else if(info.val<0)
				{
				throw new RuntimeException("LAPACK dpotf2() returned with error: "+info.val);
				}
			
			if(this.isSPD)
				{
				if(LU.equals("L"))
					{
					L = new LowerTriangularDenseMatrix(matrix.getNumRows(), matrix.getNumCols(), flatArray);
					}
				else 
					{
					// The upper path yields A = Uᵀ*U, so transposing U gives the lower factor.
					L = new UpperTriangularDenseMatrix(matrix.getNumRows(), matrix.getNumCols(), flatArray).transpose();
					}
				}
			else
				{
				L=null;
				}
			
			}
		else
			{
			if(!(matrix instanceof DenseMatrix))
				{
				System.out.println("CholeskyDecomposition(): possibly inefficient, using DenseMatrix version for "+matrix.getClass().getSimpleName());
				}
			
			// n is taken from the row count alone, so the matrix is assumed to be square.
			int n=matrix.getNumRows();
			matrix=matrix.toDenseMatrix();
			  
			// Copy, since dpotf2 works in place
			double[] flatArray=matrix.getFlatArray().clone();
						
			// Only the lower triangle is read, so the input is assumed to be symmetric.
			lapack.dpotf2("L", n, flatArray,n, info);
			

			// This signifies that the matrix is not positive definite
			if(info.val>0) isSPD=false;
			else if(info.val<0)
				{
				throw new RuntimeException("LAPACK dpotf2() returned with error: "+info.val);
				}
			
			L=(this.isSPD?new LowerTriangularDenseMatrix(matrix.getNumRows(), matrix.getNumCols(), flatArray.clone()):null);
			}		
		}
	
	public boolean isSPD()
		{
		return isSPD;
		}
	
	public Matrix getL()
		{
		return L;
		}
	
	}
