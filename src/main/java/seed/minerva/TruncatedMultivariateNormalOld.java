/*
 * Models a Gaussian graph node truncated to optional per-dimension limits, on top of a parent that
 * holds the mean in meanMatrix and the covariance as a diagonal array, a full matrix or its
 * inverse. Queries call update(), whose updateState() caches the mean, limits and diagonal flag.
 * When the covariance is diagonal or marginals are forced, it also caches each dimension's
 * standard normal density and cumulative probability at both limits. These caches drive the
 * closed-form logPdf, mean and sigma. For a correlated covariance, sample() inverts the inverse
 * covariance if needed and keeps the Cholesky factor in the parent's fields. It reuses that factor
 * across rejection-sampling calls.
 */
package seed.minerva;

import oneLiners.OneLiners;

import otherSupport.TruncatedUnivarGauss;

import seed.matrix.CholeskyDecomposition;
import seed.matrix.Mat;
import seed.minerva.nodetypes.DoubleArray;

public class TruncatedMultivariateNormalOld extends MultivariateNormalOld implements TruncatedDistribution
{
	private boolean meansAndSigmasAsTruncatedMarginals = false;

	static final double SQRT_2PI = Math.sqrt(2D*Math.PI);
	static final double SQRT_2   = Math.sqrt(2D);
	static final double SQRT12   = Math.sqrt(12);

	/**
	 * Bound on rejection rounds in sample() for a correlated covariance; going past it throws
	 * ArithmeticException.
	 */
	public double maxSampleAttempts = 100000;

	public static final String NONDIAG_ERROR_MESSAGE = "Not implemented: Cannot calculate mean/sigma for TruncatedMultivariateNormal with non-diagonal covariance. Calling forceMeanAndSigmasAsTruncatedMarginals() will cause mean()/sigma() to return the mean of the individually truncated marginals (of the non-truncated Gaussian) which is correct in certain circumstances e.g with a 0 centered Gaussian with prior smoothing-styleoff diagonal elements and a P>0 limit.";

	protected DoubleArray low, high; 


	/**
	 * Caches from updateState: untruncated mean m, marginal sigmas s (null when unsupported), and
	 * limit arrays a and b, or null.
	 */
	private double[] m, s, a, b;
	private boolean isDiagonal;

	/**
	 * fA and fB hold the standard normal density and cumfA and cumfB the cumulative probability at
	 * each standardized limit; cumfB - cumfA is the kept mass.
	 */
	private double[] fA, fB, cumfA, cumfB;

	public TruncatedMultivariateNormalOld()
	{
		this(null, "", null, null, null, ProbabilityNode.FREE);
	}

	public TruncatedMultivariateNormalOld(String name)
	{
		this(null, name, null, null, null, ProbabilityNode.FREE);
	}

	public TruncatedMultivariateNormalOld(Graph g, String name)
	{
		this(g, name, null, null, null, ProbabilityNode.FREE);
	}


	public TruncatedMultivariateNormalOld(Graph g, String name, Node mean, Node cov, double [] value, int status)
	{
		this(g, name, mean, cov, null, null, value, status);
	}

	public TruncatedMultivariateNormalOld(Graph g, String name, Node mean, Node cov, Node low, Node high, double [] value, int status)
	{
		super(g, name, mean, cov, value, status);

		//making things extra interesting (i.e more of an ArraySizeMismatchException), we allow low and high to be of different lengths !
		addConnectionPoint(new ConnectionPoint("low",   DoubleArray.class, true, getField("low")  ));
		addConnectionPoint(new ConnectionPoint("high", DoubleArray.class, true, getField("high")  ));

		if (low != null)
			setConnection("low", low);
		if (high != null)
			setConnection("high", high);
	}

	@Override
	public double logPdf(double [] x)
	{
		update();
		for(int i=0; i<x.length; i++)
		{
			// A component outside its limits returns -infinity before either density path runs.
			if ( (a != null && x[i] < a[i]) || (b != null && x[i] > b[i]))
			{
				return Double.NEGATIVE_INFINITY;
			}
		}
		
		if (isDiagonal)
		{
			double logPdf = 0;
			for(int i=0; i<x.length; i++)
			{
				if (Double.isInfinite(s[i]))
				{
					// Infinite sigma means a flat marginal with density 1/(b-a), which needs both
					// limits.
					logPdf += -Math.log(b[i] - a[i]);
				}
				else
				{
					double term1a = - 0.5 * Math.log(2 * Math.PI); 
					double term1b = - Math.log(s[i]);
					double term2  = - 0.5 * Math.pow((x[i]-m[i])/s[i], 2);
					// Renormalises by the kept mass; with m=0, s=1 and a lower limit of 0 alone,
					// the mass is 0.5 and this adds +0.693.
					double term3  = - Math.log(cumfB[i] - cumfA[i]); 
					
					logPdf += term1a + term1b + term2 + term3;
				}
			}
			return logPdf;
		}
		else
		{
			// The parent's density ignores the truncation, matching isNormalised() being false
			// here.
			return super.logPdf(x);
		}
	}

	@Override
	public double logpdf() //the ln of the pdf or pmf evaluated at the current value
	{
		update();
		return logPdf(value);	
	}

	@Override
	public double [][] getHardLimits()
	{
		update();
 		// A null limit array becomes an infinite bound in every row; the row count follows the
 		// cached mean.
 		double [][] limits = new double[m.length][2];

		for(int i=0; i<m.length; i++)
		{
			limits[i][0] = (a == null) ? Double.NEGATIVE_INFINITY : a[i];
			limits[i][1] = (b == null) ? Double.POSITIVE_INFINITY : b[i];
		}
		return limits;
	}

	@Override		
	public double [] sample()
	{		
		update();
		if(!spd) 
		{
			throw new RuntimeException("Covariance matrix of multivariate normal not (symmetric and positive definite)");
		}

		int dim = dim();
		double sample[] = new double[dim];
		double standardNormal[] = new double[dim];

		// Diagonal case: each dimension is drawn exactly from a univariate truncated Gaussian, so
		// no rejection is needed.
		if (isDiagonal())
		{
			TruncatedUnivarGauss rm = new TruncatedUnivarGauss();
			for(int i=0; i<dim; i++)
			{
				sample[i] = rm.nextTruncatedGaussian(m[i], s[i], (a == null) ? Double.NEGATIVE_INFINITY : a[i], (b == null) ? Double.POSITIVE_INFINITY : b[i]);
			}
			return sample;
		}

		for(int blah = 0; blah < maxSampleAttempts; blah++) //keep tring to sample 
		{
			for(int i=0; i<dim; i++)
			{
				standardNormal[i] = RandomManager.instance().nextNormal(0,1);
			}

			boolean inLimits  = true;

			// With neither full matrix present, only the diagonal variances are used, and
			// components are independent.
			if (cov == null && invcov == null) //if covariances are diagonal
			{
				for(int i=0; i<dim; i++)
				{
					sample[i] = meanMatrix.get(0,i);
					sample[i] += Math.sqrt(covdiagArray[i]) * standardNormal[i];

					if ( (a != null && sample[i] < a[i] ) || (b != null && sample[i] > b[i]) )
					{
						inLimits = false;
						break;
					}
				}
			}
			else //covariances not diagonal
			{
				// The covariance is obtained from its inverse only once and the lower Cholesky
				// factor is computed only once; both stay in the parent's fields, so later calls
				// skip the work until those fields are reset.
				if (covMatrix == null)
				{
					if (MinervaSettings.getDbgLevel() > 2) System.out.print("Inverting inverse covariance matrix..");
					covMatrix = Mat.inv(covInvMatrix);
					if (MinervaSettings.getDbgLevel() > 2) System.out.println("Done");
				}
				if (choleskyLower == null)
				{
					choleskyLower = new CholeskyDecomposition(covMatrix).getL();
				}
				double[][] L = choleskyLower.toArray();
				// Each component is the mean plus row i of L times the normals, rejected as soon
				// as one component crosses a limit.
				for(int i=0; i<dim; i++)
				{
					sample[i] = meanMatrix.get(0,i);

					//L is the lower triangular cholesky factor with LLt=C
					for(int j=0; j<=i; j++) 
					{
						sample[i] += L[i][j] * standardNormal[j];
					}

					if ( (a != null && sample[i] < a[i] ) || (b != null && sample[i] > b[i]) )
					{
						inLimits = false;
						break;
					}
				}
			}
			if(inLimits)
			{
				return sample;
			}

		}

		throw new ArithmeticException("Too many attempts at sampling TruncatedMultivariateNormal (>" + maxSampleAttempts + ")!");
	}	
	
	@Override
	public double [] mean()
	{
		update();
		if (meanMatrix == null) 
			return null;

		// A correlated Gaussian truncated jointly has no closed-form mean here; the forced option
		// returns the marginal formula instead.
		if (!isDiagonal && !meansAndSigmasAsTruncatedMarginals)
		{
			throw new RuntimeException(NONDIAG_ERROR_MESSAGE);
		}

		double [] ret = new double[m.length];
		for(int i=0; i < m.length; i++)
		{
			if (Double.isInfinite(s[i]))
			{
				ret[i] = (a[i] + b[i]) / 2D;
			}
			else
			{
				// Example: m=0, s=1, a=0 with no upper limit gives fA≈0.399, fB=0 and mass 0.5, so
				// the mean is ≈0.798.
				ret[i] = m[i] + (fA[i] - fB[i]) / (cumfB[i] - cumfA[i]) * s[i]; 
			}
		}
		return ret;
	}

	@Override
	public double [] sigma()
	{
		update();
		if (!isDiagonal && !meansAndSigmasAsTruncatedMarginals)
		{
			throw new RuntimeException(NONDIAG_ERROR_MESSAGE);
		}

		double [] ret = new double[m.length];
		for(int i=0; i < m.length; i++)
		{
			if (Double.isInfinite(s[i]))
			{
				ret[i] = (b[i] - a[i]) / SQRT12; 
			}
			else
			{
				// The fA != 0 guard avoids infinity times zero (NaN) when a limit is infinite.
				double term1a = ( (a != null && fA[i] != 0) ? ((a[i] - m[i]) / s[i]) * fA[i] : 0); 
				double term1b = ( (b != null && fB[i] != 0) ? ((b[i] - m[i]) / s[i]) * fB[i] : 0); 
				double term1 = (term1a - term1b) / (cumfB[i] - cumfA[i]);
				
				// In the same example term1 is 0 and term2 ≈ -0.637, giving sigma ≈ 0.603.
				double term2 = - Math.pow( (fA[i] - fB[i]) / (cumfB[i] - cumfA[i]), 2);
				
				double terms = (1 + term1 + term2);
				
				// A negative variance factor from rounding falls back to the uniform sigma,
				// width/sqrt(12).
				if (terms < 0)
				{
					System.err.println("Numerical problems calculating sigma for TruncatedMultivariateNormal, assuming effectivly uniform distrib");
					ret[i] = (b[i] - a[i]) / SQRT12;
				}
				else
				{
					ret[i] = s[i] * (Math.sqrt( terms )); 
				}
			}
		}
		return ret;
	}

	
	
	@Override
	public double [] meanRaw()
	{
		update();
		if (enable == null)
			return mean();

		// With an enable mask, the enabled-only results go to unshuffleArray with the enabled
		// indices, the mask length and disableReplacementValue.
		return unshuffleArray(mean(), enableIndicies, enable.getBooleanArray().length, disableReplacementValue);
	}

	@Override
	public double [] sigmaRaw()
	{
		update();
		if (enable == null)
			return sigma();

		return unshuffleArray(sigma(), enableIndicies, enable.getBooleanArray().length, disableReplacementValue);
	}


	@Override
	public void updateState()
	{
		super.updateState();
		needsUpdate = false;
		// The parent's isDiagonal(), mean() and sigma() are called explicitly because this class
		// overrides them to read the caches being built.
		isDiagonal = super.isDiagonal();
		m = super.mean();   

		a = (low  == null) ? null : low.getDoubleArray();
		b = (high == null) ? null : high.getDoubleArray();

		int nDim = m.length;
		if (isDiagonal || meansAndSigmasAsTruncatedMarginals)
		{ 
			// diagonal values
			s = super.sigma();
			
			// Arrays are reused and reallocated only when the dimension changes.
			if (fA == null || fA.length != nDim)
				fA    = new double[nDim];
			if (fB == null || fB.length != nDim)
				fB    = new double[nDim];
			if (cumfA == null || cumfA.length != nDim)
				cumfA = new double[nDim];
			if (cumfB == null || cumfB.length != nDim)
				cumfB = new double[nDim];
			
			// update needed vars
			for(int i=0; i<nDim; i++) 
			{
				// Crossed limits throw here, so later formulas see a[i] <= b[i] whenever both are
				// set.
				if (a != null && b != null && b[i] < a[i])
				{
					throw new ArithmeticException("Truncated Gaussian '" + getPath() + "' has invalid limits (low["+i+"] > high["+i+"]) ");
				}
				
				// low
				{
					fA[i]     = (a == null) ? 0 : Math.exp(-0.5*Math.pow(((a[i] - m[i])/s[i]), 2)) / SQRT_2PI;
					cumfA[i]  = ((a != null && a[i] != Double.NEGATIVE_INFINITY) ? (0.5 + 0.5 * OneLiners.erf((a[i] - m[i])/(s[i]*SQRT_2))) : 0);
				}

				// high
				{
					fB[i]     = (b == null) ? 0 : Math.exp(-0.5*Math.pow(((b[i] - m[i])/s[i]), 2)) / SQRT_2PI;
					// A missing or +infinite upper limit keeps all mass up to it, so cumfB = 1; a
					// missing one also gives zero density.
					cumfB[i]  = ((b != null && b[i] != Double.POSITIVE_INFINITY) ? (0.5 + 0.5 * OneLiners.erf((b[i] - m[i])/(s[i]*SQRT_2))) : 1);
				}
			}
		}
		else
		{
			// non-diagonal values that we do not yet support
			s     = null;
		}
	}

	@Override
	public boolean isDiagonal()
	{
		return isDiagonal;
	}

	@Override
	public boolean isNormalised()
	{
		// we are normalised iff we are diagonal
		return isDiagonal; 
	}

	public void forceMeansAndSigmasAsTruncatedMarginals(boolean meansAndSigmasAsTruncatedMarginals)
	{
		this.meansAndSigmasAsTruncatedMarginals = meansAndSigmasAsTruncatedMarginals;
		// Records the change through setChanged, since updateState reads this flag to decide
		// whether to fill the marginal arrays.
		setChanged("meansAndSigmasAsTruncatedMarginals");
	}

	public boolean isForcingMeansAndSigmasAsTruncatedMarginals()
	{
		return meansAndSigmasAsTruncatedMarginals;
	}

	public boolean isNormalLimit()
	{
		update();
		if (a == null && b == null)
			return true;
		return false;
	}

	public boolean isUniformLimit()
	{
		update();
		// Falls back to the parent's sigmas when s was nulled; the result is true only if every
		// sigma is infinite.
		double[] sig = (s == null) ? super.sigma() : s;
		for (int i=0; i < sig.length;i++)
			if (! Double.isInfinite(sig[i]))
				return false;
		return true;
	}
}
