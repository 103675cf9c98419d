package seed.minerva;

import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.DoubleValueWriteable;

/**
 * Updatable size-1 probability density of dimension 1. Univariate probability densities 
 * should normally extend this class.
 */
public abstract class Univariate extends ProbabilityNodeImpl implements DoubleValueWriteable {

	protected DoubleValue valueDataSource;
	protected double value;
	
	public static final String VALUE="value";

	public Univariate(String name) {
		super(name);
				
		/* the value can be given by a DataSource or explicity set via setDouble() */
		addConnectionPoint(new ConnectionPoint(VALUE,DoubleValue.class,false,getField("valueDataSource")));
	}
	
	/**
	 * Returns 1.
	 */
	@Override
	public int dim() { return 1; }

	/**
	 * Sets the value; issues a warning if the value is connected to a data source.
	 */
	@Override
	public void setDouble(double value) {
		if (valueDataSource!=null)
			issueValueOverwriteWarning();
		if (this.value!=value) {
			this.value = value;
			setChanged();
		}
	}
	
	/**
	 * If the value is observed, the observation is returned.
	 */
	@Override
	public double getDouble() {
		update();
		return value;
	}

	/**
	 * Returns the 1st moment of this probability density.
	 */
	public abstract double mean1D();

	/**
	 * Returns the standard deviation of this probability density.
	 */
	public abstract double sigma1D();

	/**
	 * Returns a sample from this probability density.
	 */
	public abstract double sample();

	/**
	 * Returns num samples as an array.
	 */
	public double[] samples(int num) {
		update();
		double[] ret = new double[num];
		for (int i=0; i<num; i++)
			ret[i] = sample();
		return ret;
	}
	
	/**
	 * Returns the log PDF, log density if the likelihood is not normalised.
	 */
	public abstract double logPdf(double d);

	/**
	 * Samples from its PDF and sets the new sample as the observed value of the node.
	 */
	@Override
	public void sampleAndSet() {
		update();
		setDouble(sample());
	}
	
	@Override
	public boolean isUnivariate() {
		return true;
	}
	
	@Override
	public void updateState() {
		// take the value from the data source if one is connected and it changed
		if (isAncestorChanged(VALUE) && valueDataSource!=null)
			value = valueDataSource.getDouble();
	}
}
