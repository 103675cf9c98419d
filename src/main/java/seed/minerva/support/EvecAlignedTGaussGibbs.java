package seed.minerva.support;

import otherSupport.TruncatedUnivarGauss;

import seed.matrix.DenseMatrix;
import seed.matrix.EigenvalueDecomposition;
import seed.matrix.Mat;
import seed.matrix.Matrix;

/**Class for drawing length N multivariate truncated gaussian draws using 
 * approximate Gibbs sampling.
 */
public class EvecAlignedTGaussGibbs
{
	/**Covariance matrix (length NxN)*/
	private Matrix cov;
	/**Eigenvectors of covariance matrix. Each eigenvector is one column of evecs[][].*/
	private double[][] eVecs;
	/**Inverse of eVecs*/
	private double[][] ieVecs;
	/**Eigenvalues for eigenvectors*/
	private double[] eVals;
	/**The square root of the eigenvalues (sqrt(eVals[]))*/
	private double[] sqrtEVals;
	/**Length of input vectors*/
	private int N;
	/**Used to generate truncated Gaussian draws*/
	TruncatedUnivarGauss randGen = new TruncatedUnivarGauss();
	/**Current Gaussian draw, in the space defined by the eigenvectors*/
	private double[] z;
	/**The lower limits on x (length N)*/
	private double[] a;
	/**The upper limits on x (length N)*/
	private double[] b;
	/**The mean of the multivariate gaussian*/
	private double[] mu;
	
	/**Set this to true to throw when the current position is outside the
	 * limits at the start of nextPass(). The default is false, in which case
	 * only a warning is printed. */
	private boolean outOfLimitsFatal = false;
	
	/** Sets up the truncated draw engine for the Covariance matrix given,
	 * using double[][]. The means and the lower and upper limits are left
	 * unset. These MUST be set before using nextPass()
	 */
	public EvecAlignedTGaussGibbs(double[][] cov)
	{
		this(new DenseMatrix(cov));
	}
	
	/** Sets up the truncated draw engine for the Covariance matrix given.
	 * The means and the lower and upper limits are left unset.
	 * These MUST be set before using nextPass()
	 */
	public EvecAlignedTGaussGibbs(Matrix cov)
	{
		this.cov = cov;
		// N is taken from the column count. The row check below enforces a square matrix.
		this.N = cov.getNumCols();
		if(cov.getNumRows() != N) throw new IllegalArgumentException(
				"Cov must be square"); 
		// nextPass() throws until setMeans() and setLimits() have both been called.
		this.mu = null;
		this.a = null;
		this.b = null;
		// z starts at zero, so the initial position is exactly mu.
		this.z = new double[N];
		preCalcs();
	}
	
	/** Sets up the truncated Gaussian draw engine for the given covariance,
	 * means and lower and upper limits.
	 * */
	public EvecAlignedTGaussGibbs(double[][] cov, double[] means,
									double[] lowerLimits, double[] upperLimits)
	{
		this(new DenseMatrix(cov), means, lowerLimits, upperLimits);
	}
	
	/** Sets up the truncated Gaussian draw engine for the given covariance,
	 * means and lower and upper limits.
	 * */
	public EvecAlignedTGaussGibbs(Matrix cov, double[] means,
									double[] lowerLimits, double[] upperLimits)
	{
		this.cov = cov;
		this.N = cov.getNumCols();
		if(cov.getNumRows() != N) throw new IllegalArgumentException(
			"Cov must be square"); 
		setLimits(lowerLimits, upperLimits);
		setMeans(means);
		this.z = new double[N];
		preCalcs();
	}
	
	/**Sets the lower and upper limits for sampling in x*/
	public void setLimits(double[] lowerLimits, double[] upperLimits)
	{
		if(lowerLimits.length != N || upperLimits.length != N)
			throw new IllegalArgumentException("Lower/upper limits must " + 
			"have same dimensions as cov!");
		// The arrays are stored by reference, so later changes by the caller alter the limits used
		// in sampling.
		this.a = lowerLimits;
		this.b = upperLimits;
	}
	
	/**Sets the mean around which the Gaussian will be drawn
	 * @param means An array containing the means (x_i)*/
	public void setMeans(double[] means)
	{
		if(means.length != N)
			throw new IllegalArgumentException("Mean must " + 
			"have same dimensions as cov!");
				mu = means;
		
	}
	
	/** Makes <b>one</b> pass of Gibbs sampling, where the length is fixed
	 * by the Covariance matrix used to define the class. Each z_i is drawn
	 * in turn, conditional on all the other z's and the limits.
	 * This will only work when the covariance matrix has no negative
	 * eigenvalues.
	 * @return The next location (N_1 point) in x_i space. */
	public double[] nextPass()
	{ 
		/* Algorithm generates gaussian using weighted sum of eigenvectors where
		 * the weights are Normal random numbers.
		 * which for N_1 looks like 
		 * x = \mu + \Sum^i [ \eta_i \sqrt(\lambda_i) e_i ]
		 * Where \eta_i is the i^th N_1 random number, \lambda_i
		 * is i^th eigenvalue of the covariance matrix, 
		 * and e_i is i^th eigenvector of the covariance matrix.
		 * So actually we never need to rotate the cloud into the 
		 * basis defined by the eigenvectors.
		 * To draw within the limits we just need to find \eta_i's
		 * satisfying the limits.*/
		if(mu == null || a == null || b == null)
			throw new IllegalArgumentException("Mean, " +
				"and lower and upper limits must all be set before draws are attempted");
				
		// Before the sweep, the current point must lie within [a, b] for every component.
		// Otherwise the conditional intervals can be empty.
		if(mu != null)
		{
			//check that at current state we are within the limits:
			double[] x = getCurrentPosition();
			for(int i=0;i<N;i++)
			{
				if(x[i] < a[i] || x[i] > b[i])
				{
					String str = "EvecAlignedTGaussGibbs.nextPass(): Current x_"
						+i+" is outside of limits !("+
						a[i]+" < "+x[i]+" < "+b[i]+")";
					
					if(outOfLimitsFatal)
					{
						throw new IllegalArgumentException(str);
					}
					else
					{
						System.err.println("WARNING: "+str);
						if(x[i] < a[i]) x[i] = a[i];
						if(x[i] > b[i]) x[i] = b[i];
						// Converts the clamped x back into z so the sweep below starts inside the
						// limits. Later components are still checked against this same x.
						setPosition(x);
					}
				}
			}
			
		}
			
		//Carry out Gibbs sampling:
		//our order to pass over dimensions is just 0-N
		int[] dimOrder = new int[N];
		// A fixed 0..N-1 order, so each pass updates the dimensions in the same sequence.
		for(int i=0;i<N;i++) dimOrder[i] = i;
		
		
		//Set each z conditional on current values of the others. Do 
		//one z at a time, in the order given by dimOrder.
		for(int iIdx=0;iIdx<N;iIdx++)
		{
			int i = dimOrder[iIdx];
			
			//Find out what ranges this z_i can take, given our current
			//set of other z's and the limits
			//First set by projection:
			double alphaMax = Double.NEGATIVE_INFINITY;
			double betaMin = Double.POSITIVE_INFINITY;
			for(int k=0;k<N;k++)
			{
				//sum of all other z_i components
				double sumIEZ = 0;
				for(int j=0;j<N;j++)
				{
					if(j != i)
						sumIEZ += eVecs[k][j]*sqrtEVals[j]*z[j];
				}
				
				// Each x_k = mu_k + sum_j eVecs[k][j]*sqrtEVals[j]*z[j], so a_k <= x_k <= b_k
				// bounds z_i once the other terms (sumIEZ) are fixed. For example, mu_k=0, a_k=-1,
				// b_k=3, sumIEZ=0, eVecs[k][i]=-1, sqrtEVals[i]=2 gives alpha=0.5 and beta=-1.5,
				// which the swap below turns into [-1.5, 0.5].
				double alpha = (a[k] - mu[k] - sumIEZ) / (eVecs[k][i]*sqrtEVals[i]);
				double beta = (b[k] - mu[k] - sumIEZ) / (eVecs[k][i]*sqrtEVals[i]);
				//order alpha and beta
				if(eVecs[k][i] < 0)
				{
					double tmp = alpha;
					alpha = beta;
					beta = tmp;
				}
				//If we can narrow alphaMax or beta min by using these limits, do so
				if(alpha > alphaMax)
				{
					alphaMax = alpha;
				}
				if(beta < betaMin)
				{
					betaMin = beta;
				}
			}
			//If betaMin is really less than alphaMax, then this means
			//we are stuck (we are in a region of zero probability). This 
			//can happen if we inadvertently set a position outside the limits.
			if(betaMin <= alphaMax)
				throw new ArithmeticException(
					"Limits on conditional appear to overlap. " +
					"This probably means there is no valid space" +
					" at this position in the other variables." +
					" Use setPosition() to set a starting position" +
					" that is inside the limits!");
			
			// z is scaled by sqrtEVals, so each z_i is a standard normal variable and is drawn
			// truncated to [alphaMax, betaMin].
			z[i] = randGen.nextTruncatedGaussian(alphaMax, betaMin);
		}
		
		return getCurrentPosition();
	}
	
	/** Intended to calculate the peak position (in the tranformed space, so it
	 * will be the mean upon construction). Not implemented: always throws.
	 * @param nPasses The numberof times to pass over each var, to find a 
	 * converged value */
	public double[] findMax(int nPasses)
	{
		throw new RuntimeException("Still thinking about this one.");
	}
	
	/** Intended to calculate the centre of the conditional surface.
	 * Not implemented: always throws.
	 * 
	 * @param i index of parameter to fix, has value xi
	 * @param xi value of parameter at index i
	 * 
	 * */
	public double[] calcConditionalCentre(int i, double xi)
	{
		throw new RuntimeException("Not yet implemented.");
	}
	
	/** Converts the current setting of the Gibbs sampler (which
	 * is a set of z parameters defined in the space of the Eigenvectors) 
	 * into x space and returns that.
	 * @return A double[] containing the location of the current state
	 * in x space. */
	public double[] getCurrentPosition()
	{
		double[] x = new double[N];
		for(int i=0;i<N;i++)
		{
			x[i] = mu[i];
			for(int j=0;j<N;j++)
			{
				// x = mu + eVecs * diag(sqrtEVals) * z, where column j of eVecs is eigenvector j.
				x[i] += sqrtEVals[j]*eVecs[i][j]*z[j];
			}
		}
		return x;
	}
	
	/** Sets the state of the Gibbs sampler to be a 
	 * specified x[0..N], where no values of x should exceed the limits in a and b.
	 * Use this to set the sampler level at the start of a run.
	 * <p>
	 * Transforming x into z is a rotation of the space, which is
	 * defined by the eigenvectors generated from the COV matrix. All that
	 * we have to do is subtract the mean, project the point onto the
	 * inverse eigenvector matrix and scale by the square root of each
	 * eigenvalue. A warning is printed for components outside the limits.
	 */
	public void setPosition(double[] x)
	{
		//check that we are within the limits:
		for(int i=0;i<N;i++)
		{
			if(a != null && b != null && (x[i] < a[i] || x[i] > b[i]))
				System.err.println("Warning: Just set x_"+i+" " +
					"outside it's limits");
		}
		//Do transformation:
		//ie is always given as [eig-vec][vector component]
		for(int i=0;i<N;i++)
		{
			z[i] = 0;
			for(int j=0;j<N;j++)
			{
				// Inverse of the mapping in getCurrentPosition: subtract the mean, rotate by the
				// inverse eigenvector matrix, then divide by the sqrt eigenvalue.
				z[i] += (ieVecs[i][j]*(x[j]-mu[j]))/sqrtEVals[i];
			}
		}
	}
	
	
	/** Does the eigen-decomposition on the covariance matrix, and
	 * pre-calculates some things that will be used later for
	 * speed-enhancement.
	 */
	private void preCalcs()
	{
		EigenvalueDecomposition eigenDecomp = 
			Mat.eig(cov);
		
		//Extract the evecs, evals and make an inverse evec matrix:
		eVecs = eigenDecomp.getEigenvectors().toArray();
		eVals = eigenDecomp.getRealEigenvalues();
		for(int i=0;i<N;i++)
		{
			// A negative eigenvalue has no real square root. Zero eigenvalues pass this check.
			if(eVals[i] < 0)
			throw new ArithmeticException("COV has negative eigenvalues, can't cope!");
		}
		
		//pre-calculate the sqrt of each eigenvalue, this will be used
		//later in moving from z to x space
		sqrtEVals = new double[N];
		for(int i=0;i<N;i++) sqrtEVals[i] = StrictMath.sqrt(eVals[i]);
				
		// The general inverse is computed rather than assuming the eigenvector matrix is
		// orthogonal.
		ieVecs = Mat.inv(new DenseMatrix(eVecs)).toArray();
	}

	
	
	
	
}
