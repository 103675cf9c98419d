/*
 * A normal distribution with parents mean and sigma, cut to the interval given by the low and high
 * parents and rescaled so that its density integrates to 1. updateState reads all four parents
 * into cached fields. It also derives the standard normal density at each standardised limit (fA,
 * fB) and the normal CDF at each limit (cumfA, cumfB). Every public method first calls update()
 * and then works only from these cached values. When sigma is infinite, each method switches to a
 * uniform distribution on [low, high].
 */
package seed.minerva;

import oneLiners.OneLiners;

import otherSupport.TruncatedUnivarGauss;

import seed.minerva.nodetypes.DoubleValue;

/**
 * Truncated normal/Gaussian distribution. This distribution is normalised,
 * i.e., the pdf integrates to 1.
 */
public class TruncatedNormal extends Normal implements TruncatedDistribution {

	
	/* hard limits */
	protected DoubleValue low;
	protected DoubleValue high;
			
	/**
	 * Normalising constant of the standard normal density, used to compute fA and fB.
	 */
	static final double SQRT_2PI = Math.sqrt(2 * Math.PI);
	static final double SQRT_2 = Math.sqrt(2);
	/**
	 * Standard deviation of a uniform distribution of width 1, so a width w gives a standard
	 * deviation of w/SQRT12.
	 */
	static final double SQRT12 = Math.sqrt(12.0);

	/* cached values, set in updateState() */
	private double a; // lower limit
	private double b; // upper limit
	private double m; // mean
	private double s; // sigma
	/**
	 * fA and fB are the standard normal density at (a-m)/s and (b-m)/s; cumfA and cumfB are the
	 * normal CDF at a and b, so cumfB-cumfA is the probability mass the truncation keeps.
	 */
	private double fA; 
	private double fB;
	private double cumfA;
	private double cumfB;

	public TruncatedNormal() {
		this(null,"",null,null,0.0,ProbabilityNode.FREE);
	}
	
	public TruncatedNormal(String name) {
		this(null,name,null,null,0.0,ProbabilityNode.FREE);
	}

	public TruncatedNormal(Graph g, String name) {
		this(g,name,null,null,0.0,ProbabilityNode.FREE);
	}

	/**
	 * TruncatedNormal: all parameters can be null
	 */
	public TruncatedNormal(Graph g, String name, DoubleValue mean, DoubleValue sigma, double value, int status) {
		this(g,name,mean,sigma,null,null,value,status);
	}
	
	/**
	 * TruncatedNormal: all parameters can be null
	 */
	public TruncatedNormal(Graph g, String name, DoubleValue mean, DoubleValue sigma, DoubleValue low, DoubleValue high, double value, int status) {
		super(g,name,mean,sigma,value,status);

		// Each connection point binds the named field, so connecting a parent to "low" or "high"
		// fills that field.
		addConnectionPoint(new ConnectionPoint("low",DoubleValue.class, false, getField("low")));
		addConnectionPoint(new ConnectionPoint("high",DoubleValue.class, false, getField("high")));

		if (low!=null) setConnection("low", (Node) low);
		if (high!=null) setConnection("high", (Node) high);
	}

	@Override
	public double[] mean() { return new double[] { mean1D()	 }; }
	
	@Override
	public double[] sigma() { return new double[] { sigma1D() }; }

	@Override
	public double mean1D() {
		update();
		// In the finite case the mean is m + s(fA-fB)/(cumfB-cumfA); for example m=0, s=1, a=0,
		// b=+inf gives fA=0.399, fB=0, cumfA=0.5, cumfB=1 and a mean of 0.798.
		if (Double.isInfinite(s))
			return (a+b)/2.0;
		else 
			return m+((fA-fB)/(cumfB-cumfA))*s;
	}

	@Override
	public double sigma1D() {
		update();
		
		if (Double.isInfinite(s))
			return (b-a)/SQRT12;

		// At an infinite limit the density is 0 and (a-m)/s is infinite, and infinity times 0
		// would give NaN, so a zero density is taken as a zero product.
		double term1a = (fA==0) ? 0 : (a-m)/s * fA;
		double term1b = (fB==0) ? 0 : (b-m)/s * fB;
		
		double term1 = (term1a - term1b) / (cumfB-cumfA);		
		double term2 = -Math.pow( (fA-fB) / (cumfB-cumfA),2.0 );

		// For m=0, s=1, a=0, b=+inf: term1 is 0 and term2 is -0.637, giving sqrt(0.363)=0.603.
		return s*Math.sqrt(1 + term1 + term2);
	}

	@Override
	public double logPdf(double x) {
		update();
		// Outside the limits the density is zero.
		if ((x<a)||(x>b)) return Double.NEGATIVE_INFINITY;

		if (Double.isInfinite(s)) {
			// In the uniform limit the density is the constant 1/(b-a).
			return -Math.log(b-a);
		} else {
			double term1a = -0.5 * Math.log(2*Math.PI);
			double term1b = -Math.log(s);
			double term2 = -0.5 * Math.pow((x-m)/s, 2.0);
			// Subtracting log(cumfB-cumfA) rescales the normal density by the mass kept inside the
			// limits.
			double term3 = -Math.log(cumfB-cumfA);

			return term1a+term1b+term2+term3;
		}
	}
	
	@Override
	public double logpdf() {
		return logPdf(value);
	}


	@Override
	public double[][] getHardLimits() {
		update();
		// Reads the parents directly; after update() these equal the cached a and b.
		return new double[][] {{low.getDouble(), high.getDouble()}};
	}
	

	@Override
	public double sample() {
		update();
		if (Double.isInfinite(s))
			return RandomManager.instance().nextUniform(a, b);
		
		TruncatedUnivarGauss rm = new TruncatedUnivarGauss();
		return rm.nextTruncatedGaussian(m, s, a, b);
	}
	
	@Override
	public double[] samples(int num) {
		update();
		double[] ret = new double[num];

		if (Double.isInfinite(s)) {
			RandomManager rm = RandomManager.instance();
			for (int i=0; i<num; i++) {
				ret[i]=rm.nextUniform(a, b);
			}				
		} else {	
			TruncatedUnivarGauss rm = new TruncatedUnivarGauss();
			for (int i=0; i<num; i++)
				ret[i]=rm.nextTruncatedGaussian(m, s, a, b);
		}
		
		return ret;
	}


	@Override
	public boolean isNormalised() {
		return true;		
	}


	@Override
	public void updateState() {
		super.updateState();
		
		/* in addition, update the limits and partition function */
		a = low.getDouble();
		b = high.getDouble();
		m = mean.getDouble();
		s = sigma.getDouble();
		
		// Only a reversed interval is rejected here.
		if (b<a)
			throw new ArithmeticException("Truncated Gaussian '" + this.getPath() + "' has low limit > high limit");

		fA = Math.exp(-0.5 * Math.pow( (a-m)/s, 2)) / SQRT_2PI;
		fB = Math.exp(-0.5 * Math.pow( (b-m)/s, 2)) / SQRT_2PI;

		// Infinite limits get a CDF of exactly 0 or 1 without going through erf.
		cumfA = (a==Double.NEGATIVE_INFINITY) ? 0 :	(0.5 + 0.5*OneLiners.erf(  (a-m)/(s*SQRT_2)  )); 
		cumfB = (b==Double.POSITIVE_INFINITY) ? 1 :	(0.5 + 0.5*OneLiners.erf(  (b-m)/(s*SQRT_2)  ));
	}
	
	
	
	/**
	 * Returns true if its limits are set to -infinity to
	 * infinity, i.e., the distribution is a normal
	 * distribution.
	 */
	public boolean isNormalLimit() {
		update();
		// Both limits must be infinite, with a below 0 and b above 0, which means the range runs
		// from -infinity to +infinity.
		if ( 
			Double.isInfinite(a) && 
			Double.isInfinite(b) &&
			a<0 &&
			b>0
			)
			return true;
		return false;
	}
	
	/**
	 * True if sigma is infinite, which 
	 * implies a uniform distribution.
	 */
	public boolean isUniformLimit() {
		update();
		return Double.isInfinite(s);
	}
}
