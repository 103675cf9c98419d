/*
 * Models a normal distribution node whose mean and sigma come from DoubleValue nodes attached
 * through two named connection points. The full constructor registers those points, optionally
 * joins a graph, wires any given parents, marks the node observed when asked, then stores the
 * initial value. The density, sampling and chi-square methods read the parents' current values at
 * call time; logpdf and chi2 call update() first and use the node's own value.
 */
package seed.minerva;

import seed.minerva.nodetypes.DoubleValue;

public class Normal extends Univariate {
	
	protected DoubleValue mean; 
	protected DoubleValue sigma;
	
	public final static String MEAN = "mean";
	public final static String SIGMA = "sigma";

	final static double SQRT_2PI = Math.sqrt(2.0 * Math.PI);
	
	public Normal() {
		this(null, "", null, null, 0.0, ProbabilityNode.FREE);
	}
	
	public Normal(String name) {
		this(null, name, null, null, 0.0, ProbabilityNode.FREE);
	}
	
	public Normal(Graph g, String name) {
		this(g, name, null, null, 0.0, ProbabilityNode.FREE);
	}
	
	public Normal(Graph g, String name, DoubleValue mean, DoubleValue sigma, double value, int status) {		
		super(name);
		
		// The connection points must exist before setConnection below can attach parents to them.
		addConnectionPoint(new ConnectionPoint(MEAN, DoubleValue.class, false, getField(MEAN)));
		addConnectionPoint(new ConnectionPoint(SIGMA, DoubleValue.class, false, getField(SIGMA)));
	
		if (g != null)
			g.addNode(this);
		
		if (mean != null)
			setConnection(MEAN, (Node)mean);
		if (sigma != null)
			setConnection(SIGMA, (Node)sigma);
		// Only OBSERVED changes anything; any other status leaves the node as constructed.
		if (status == ProbabilityNode.OBSERVED)		
			setObserved(true);

		setDouble(value);
	}

	
	public double[] mean() {
		return new double[]{ mean.getDouble() };
	}
	
	public double[] sigma() {
		return new double[]{ sigma.getDouble() };
	}
	
	public double mean1D() {
		return mean.getDouble();
	}

	public double sigma1D() {
		return sigma.getDouble();
	}


	/**
	 * Works from the parents' current values without calling update(). With x equal to the mean
	 * and sigma 1, this gives -log(sqrt(2π)), about -0.919.
	 */
	public double logPdf(double x) {
		double m = mean.getDouble();
		double s = sigma.getDouble();
		
		return -Math.log(SQRT_2PI * s) - 0.5 * Math.pow((x - m) / s, 2.0);
	}
	
	public double logpdf() {
		update();

		double m = mean.getDouble();
		double s = sigma.getDouble();
		
		return -Math.log(SQRT_2PI * s) - 0.5 * Math.pow((value - m) / s, 2.0);
		
	}
	
	public double sample() {
		return RandomManager.instance().nextNormal(mean.getDouble(), sigma.getDouble());
	}
	
	/**
	 * Mean and sigma are read once, so all num draws share them; a negative num throws
	 * NegativeArraySizeException.
	 */
	public double[] samples(int num) {
		RandomManager rm = RandomManager.instance();
		double m = mean.getDouble();
		double s = sigma.getDouble();
		
		double[] ret = new double[num];
		
		for(int i = 0; i < num; ++i)
			ret[i] = rm.nextNormal(m, s);
		
		return ret;
	}
	
	/**
	 * Assumes value is set.
	 */
	public double chi2() {
		update();

		double m = mean.getDouble();
		double s = sigma.getDouble();
		
		// Squared standardized residual: value 3, mean 1 and sigma 2 give ((3-1)/2)^2 = 1.0.
		return Math.pow((value - m) / s, 2.0);
	}
	
	public boolean isNormalised() {
		return true;
	}

	public void updateState() {
		super.updateState();
	}
}
