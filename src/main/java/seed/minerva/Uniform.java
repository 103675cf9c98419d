/*
 * A uniform distribution on the interval given by the low and high parents, with density
 * 1/(high-low) inside it and zero outside. Every method calls update() and then reads both parents
 * directly, so no derived state is cached. For example, low=0 and high=6 give a mean of 3, a sigma
 * of 6/sqrt(12)=1.732 and a log density of -log 6=-1.79 inside the interval. Sampling goes through
 * the shared RandomManager.
 */
package seed.minerva;

import seed.minerva.nodetypes.DoubleValue;

/**
 * Univariate uniform distribution.
 */
public class Uniform extends Univariate implements TruncatedDistribution {

	public static final String defaultName="uniform";

	protected DoubleValue low, high;
	/**
	 * Names of the connection points that fill the low and high fields.
	 */
	public static final String FROM="low";
	public static final String TO="high";
	
	public static final double SQRT12=Math.sqrt(12.0);

	public Uniform() { this(null,defaultName,null,null,0,ProbabilityNode.FREE);	}
	public Uniform(String name) {	this(null,name,null,null,0,ProbabilityNode.FREE); }
	public Uniform(Graph g, String name) { this(g,name,null,null,0,ProbabilityNode.FREE);}
	/**
	 * Registers the node with the graph before connecting its parents, marks it observed only for
	 * OBSERVED status, then stores the initial value through setDouble.
	 */
	public Uniform(Graph g, String name, DoubleValue from, DoubleValue to, double value, int status) {
		super(name);

		/* FROM & TO */
		addConnectionPoint(new ConnectionPoint(FROM, DoubleValue.class, false, getField("low")));
		addConnectionPoint(new ConnectionPoint(TO, DoubleValue.class, false, getField("high")));

		if (g!=null) g.addNode(this);
		if (from!=null) setConnection(FROM,(Node) from);
		if (to!=null) setConnection(TO,(Node) to);
		if (status==ProbabilityNode.OBSERVED) setObserved(true);
		setDouble(value);
	}
	
	
	public double getLower() {
		update();
		return low.getDouble();
	}
	
	public double getUpper() {
		update();
		return high.getDouble();
	}

	@Override
	public double[] mean() {
		update();
		return new double[] {(low.getDouble()+high.getDouble())/2.0};
	}

	@Override
	public double[] sigma() {
		update();
		return new double[] {(high.getDouble()-low.getDouble())/SQRT12};
	}
	
	@Override
	public double mean1D() {
		update();
		return (low.getDouble()+high.getDouble())/2.0;
	}

	@Override
	public double sigma1D() {
		update();
		return (high.getDouble()-low.getDouble())/SQRT12;
	}

	@Override
	public double logPdf(double x) {
		update();
		double f=low.getDouble(), t=high.getDouble();
		// Both interval ends belong to the support; only values beyond them get a log density of
		// -infinity.
		if ((x<f)||(x>t)) return Double.NEGATIVE_INFINITY;
		return -Math.log(t-f);
	}
	
	@Override
	public double[][] getHardLimits() {
		update();
		return new double[][] {{low.getDouble(), high.getDouble()}};
	}

	@Override
	public double logpdf() {
		update();
		double f=low.getDouble(), t=high.getDouble();
		// Same check as logPdf, applied to the node's own value.
		if ((value<f)||(value>t)) return Double.NEGATIVE_INFINITY;
		return -Math.log(t-f);
	}


	@Override
	public double sample() {
		update();
		return RandomManager.instance().nextUniform(low.getDouble(), high.getDouble());
	}

	@Override
	public double[] samples(int num) {
		update();
		double[] ret=new double[num];

		RandomManager rm=RandomManager.instance();
		// The limits are read once, so all num draws share the same interval.
		double f=low.getDouble(), t=high.getDouble();
		for (int i=0; i<num; i++)
			ret[i]=rm.nextUniform(f,t);
		return ret;
	}

	@Override
	public boolean isNormalised() {
		// pdf integrates to 1.0
		return true;
	}


	@Override
	public void updateState() {
		// No derived quantities are cached, so only the base class update runs.
		super.updateState();
	}

	

}
