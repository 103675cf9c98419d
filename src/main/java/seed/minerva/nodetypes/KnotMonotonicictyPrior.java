/*
 * KnotMonotonicictyPrior is an unnormalised log prior on the slopes between consecutive knots from
 * index startIdx to endIdx. Each slope is penalised as a zero-mean Gaussian whose sigma depends on
 * its sign, so rises and falls can be weighted differently. updateState caches the sigmas and
 * indices. Any change to them clears diffs, which forces the slopes and logPdf to be recomputed,
 * as does a change to either knot array.
 */
package seed.minerva.nodetypes;

import oneLiners.OneLiners;

import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.ProbabilityNodeImpl;

import garlenex.exceptions.NotImplementedException;

/**
 * Prior that favours monotocity in a list of knots.
 * 
 * 
 *
 *
 */
public class KnotMonotonicictyPrior extends ProbabilityNodeImpl {

	DoubleArray knotX,knotY;
	DoubleValue positiveDiffSigma,negativeDiffSigma;
	IntegerValue startIdx,endIdx;
	
	double sigmaPos,sigmaNeg;
	int idx0,idx1;
	/**
	 * Slopes and the squared sigma chosen for each one; both have endIdx − startIdx entries.
	 */
	double[] diffs,sigma2;
	
	
	
	double logPdf;
	
	public KnotMonotonicictyPrior(GraphicalModel parent,String name){
		super(name);
		
		if(parent!=null)parent.add(this);
        addConnectionPoint(new ConnectionPoint("knotX", DoubleArray.class, false, getField("knotX")));
        addConnectionPoint(new ConnectionPoint("knotY", DoubleArray.class, false, getField("knotY")));
        addConnectionPoint(new ConnectionPoint("positiveDiffSigma", DoubleValue.class, false, getField("positiveDiffSigma")));
        addConnectionPoint(new ConnectionPoint("negativeDiffSigma", DoubleValue.class, false, getField("negativeDiffSigma")));
        addConnectionPoint(new ConnectionPoint("startIdx", IntegerValue.class, false, getField("startIdx")));
        addConnectionPoint(new ConnectionPoint("endIdx", IntegerValue.class, false, getField("endIdx")));
	}
	
	public double[] getDiff(){
		update();
		// Returns the cached array itself, not a copy.
		return diffs;
	}
	
	public double[] getSigma2(){
		update();
		return sigma2;
	}
	
	@Override
	public void updateState() {
		if(isAncestorChanged("positiveDiffSigma")){
			sigmaPos = positiveDiffSigma.getDouble();
			diffs = null;
		}
		if(isAncestorChanged("negativeDiffSigma")){
			sigmaNeg = negativeDiffSigma.getDouble();
			diffs = null;
		}
		if(isAncestorChanged("startIdx")){
			idx0 = startIdx.getInteger();
			diffs = null;
		}
		if(isAncestorChanged("endIdx")){
			idx1 = endIdx.getInteger();
			diffs = null;
		}
		
		if(isAncestorChanged("knotX") || isAncestorChanged("knotY")|| diffs==null){
			// There are n slopes, using knots idx0 to idx1 inclusive, so idx1 must be a valid
			// index into both arrays.
			int n = idx1-idx0;
			double[] X = knotX.getDoubleArray();
			double[] Y = knotY.getDoubleArray();
			diffs = new double[n];
			sigma2=new double[n];
			logPdf = 0;
			for(int i=0;i<n;i++){
				// For X = {0,1,2}, Y = {0,2,1}, idx0 = 0 and idx1 = 2, the slopes are {2, −1}.
				diffs[i] = (Y[idx0+i+1]-Y[idx0+i])/(X[idx0+i+1]-X[idx0+i]);
				// A zero slope counts as non-negative. With sigmaPos = 2 and sigmaNeg = 0.5, the
				// example adds −0.5·4/4 and −0.5·1/0.25, giving a logPdf of −2.5.
				if(diffs[i]>=0){
					sigma2[i]=sigmaPos*sigmaPos;
					logPdf -=0.5*Math.pow(diffs[i] - 0,2)/sigma2[i];
				}
				else{
					sigma2[i]= sigmaNeg*sigmaNeg;
					logPdf -=0.5*Math.pow(diffs[i] - 0,2)/sigma2[i];					
				}
			}
			
		}		
		
	}

	@Override
	public double logpdf() {
		update();
		return logPdf;
	}

	@Override
	public int dim() {
		update();
		return diffs.length;
	}

	@Override
	public boolean isNormalised() {
		return false;
	}

	@Override
	public boolean isUnivariate() {
		return false;
	}

	@Override
	public void sampleAndSet() {
		throw new NotImplementedException();
	}

	@Override
	public double[] sigma() {
		update();
		// A single sigma for every slope: the mean of the two sign-dependent sigmas.
		return OneLiners.fillArray((sigmaPos+sigmaNeg)/2, diffs.length);
	}

	@Override
	public double[] mean() {
		update();
		// This simplifies to (sigmaPos − sigmaNeg)/2 for every slope.
		return OneLiners.fillArray(-sigmaNeg+(sigmaPos+sigmaNeg)/2, diffs.length);
	}

	public double[] value() {
		update();
		return diffs;
	}

}
