/*
 * Implements a box-shaped uniform distribution between per-dimension low and high bounds.
 * updateState reorders the bounds for the enable mask and precomputes the mean, standard deviation
 * and constant density. Sampling and density queries then use those cached enabled-length arrays.
 */
package seed.minerva;

import oneLiners.OneLiners;

import seed.minerva.nodetypes.DoubleArray;

public class MultivariateUniform extends Multivariate implements TruncatedDistribution {

	protected DoubleArray low;
	protected DoubleArray high;
	
	protected double[] lowEnabled;
	protected double[] highEnabled;
	
	protected double[] meanEnabled;
	protected double[] sigmaEnabled;
	
	protected double pdfValue;
	
	public MultivariateUniform() {this(null,"",null,null,null,ProbabilityNode.FREE);}
	public MultivariateUniform(String name) {this(null,name,null,null,null,ProbabilityNode.FREE);}
	public MultivariateUniform(Graph g, String name) {this(g,name,null,null,null,ProbabilityNode.FREE);}
	public MultivariateUniform(Graph g, String name, Node low, Node high, double[] value, int status) {
		super(name);
		addConnectionPoint(new ConnectionPoint("low",DoubleArray.class,false,getField("low")));
		addConnectionPoint(new ConnectionPoint("high",DoubleArray.class,false,getField("high")));

		if (g!=null) g.addNode(this);

		if (low!=null) setConnection("low",low);
		if (high!=null) setConnection("high",high);
		if (status==ProbabilityNode.OBSERVED) setObserved(true);
		if (value!=null) setDoubleArray(value);		
	}

	public double logPdf(double[] x) {
		update();
		for (int i=0; i<x.length; i++) { 
			if (x[i]<lowEnabled[i] || x[i]>highEnabled[i])
				return -1e20;
		}
		return Math.log(pdfValue);
	}

	public double[] sample() {
		update();
		int dim = lowEnabled.length;
		double[] sample = new double[dim];

		for (int i=0; i<dim; i++) {
			sample[i] = RandomManager.instance().nextUniform(lowEnabled[i], highEnabled[i]);
		}

		return sample;
	}
	
	public int dim() {
		update();
		return lowEnabled.length;
	}

	public double[] mean() {
		update();
		return meanEnabled;
	}
	
	public double[] sigma() {
		update();
		return sigmaEnabled;
	}
	
	public double[] sigmaRaw() {
		update();
		if (enable==null) return sigmaEnabled;
		else return unshuffleArray(sigmaEnabled,enableIndicies,enable.getBooleanArray().length,disableReplacementValue);
	}
	
	public double[] meanRaw() {
		update();
		if (enable==null) return meanEnabled;
		else return unshuffleArray(meanEnabled,enableIndicies,enable.getBooleanArray().length,disableReplacementValue);
	}


	public double logpdf() {
		update();
		return logPdf(value);
	}
	
	
	/**
	 * Both low and high must be connected before this runs, because the statistics below read both
	 * arrays unconditionally.
	 */
	@Override
	public void updateState() {
		super.updateState();
		boolean enableHasChanged = isAncestorChanged("enable");
		
		if (isAncestorChanged("low") || enableHasChanged) {
			if (low==null) lowEnabled=null;
			else {
				lowEnabled = low.getDoubleArray();
				// As in the normal node, the bounds are reordered only when their length differs
				// from the enabled count. value is resized to the bound length.
				if (enableIndicies!=null && lowEnabled.length != enableIndicies.length) lowEnabled = shuffleArray(lowEnabled,enableIndicies,null);
				if (value==null || value.length != lowEnabled.length) value=new double[lowEnabled.length];
			}
			
		}
		if (isAncestorChanged("high") || enableHasChanged) {
			if (high==null) highEnabled=null;
			else {
				highEnabled = high.getDoubleArray();
				if (enableIndicies!=null && highEnabled.length != enableIndicies.length) highEnabled = shuffleArray(highEnabled,enableIndicies,null);
				if (value==null || value.length != highEnabled.length) value=new double[highEnabled.length];
			}
		}
		
		//Set mean, sigma and pdf
		meanEnabled = new double[lowEnabled.length];
		sigmaEnabled = new double[lowEnabled.length];
		double volume = 1;
		for (int i=0; i<meanEnabled.length; i++) {
			meanEnabled[i] = (lowEnabled[i]+highEnabled[i])/2.0;
			sigmaEnabled[i] = (highEnabled[i]-lowEnabled[i])/Math.sqrt(12);
			volume *= (highEnabled[i]-lowEnabled[i]);
		}
		pdfValue = 1.0/volume;
	}
	@Override
	public boolean isNormalised() {
		return true;
	}
	/**
	 * Returns n rows of {low, high} taken from the connected inputs directly, without the enable
	 * reordering.
	 */
	public double[][] getHardLimits() {
		return OneLiners.transpose(new double[][] {low.getDoubleArray(),high.getDoubleArray()});
	}
}
