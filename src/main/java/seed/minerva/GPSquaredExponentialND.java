package seed.minerva;

import garlenex.exceptions.NotImplementedException;

import seed.gputils.Priors;
import seed.matrix.Mat;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleMatrix;
import seed.minerva.nodetypes.DoubleValue;

/**
 * Graph node whose DoubleMatrix value is the squared-exponential covariance over the points in x,
 * with a zero mean of matching length.
 */
public class GPSquaredExponentialND extends StateFullNodeImpl implements
		DoubleMatrix {

	DoubleValue sigmaf;
	DoubleArray sigmax;
	DoubleValue sigmay;
	DoubleMatrix x;
	double minEigenValueIfNotSPD = 1E-12;

	// Cached parent values, reset to NaN/null when the corresponding parent changes
	double sigmafv = Double.NaN;
	double[] sigmaxv = null;
	double sigmayv = Double.NaN;

	// recalculated when x or any of the hyperparameters change
	double [][] xv = null;
	double[][] cov;
	double[] mean;

	public GPSquaredExponentialND() {
		this(null, GPSquaredExponentialND.class.getSimpleName(), null, null,
				null, null);
	}

	public GPSquaredExponentialND(GraphicalModel g, String name,
			DoubleValue sigmaf, DoubleArray sigmax, DoubleValue sigmay,
			DoubleMatrix x) {

		super(name);

		// this establishes all of the things we can connect to this node.
		addConnectionPoint(new ConnectionPoint("sigmaf", DoubleValue.class,
				false, getField("sigmaf")));
		addConnectionPoint(new ConnectionPoint("sigmax", DoubleArray.class,
				false, getField("sigmax")));
		addConnectionPoint(new ConnectionPoint("sigmay", DoubleValue.class,
				false, getField("sigmay")));
		addConnectionPoint(new ConnectionPoint("x", DoubleMatrix.class, true,
				getField("x")));

		if (g != null) {
			// add this node to the graph, then connect the parents.
			g.add(this);

			if (sigmaf != null) {
				this.setConnection("sigmaf", (Node) sigmaf);
			}
			if (sigmax != null) {
				this.setConnection("sigmax", (Node) sigmax);
			}
			if (sigmay != null) {
				this.setConnection("sigmay", (Node) sigmay);
			}
			if (x != null) {
				this.setConnection("x", (Node) x);
			}

		}

	}

	public double[][] getCovariance() {
		update();
		return cov;
	}

	public double[] getMean() {
		update();
		return mean;
	}

	public double[][] getDoubleMatrix() {
		return getCovariance();
	}


	public double[][] sample(int numSamples){
		throw new NotImplementedException();
	}



	public double[][] getCovarianceAtPos(double[][] x) {
		update();
		// Uses the node's current hyperparameters but the given points, and is not cached; x must
		// have at least one row, since its first row's length sizes the noise vector.
		return Priors.GPSquaredExponentialND(x, sigmafv, sigmaxv,
				Mat.fillArray(sigmayv, x[0].length), minEigenValueIfNotSPD);
	}

	public double getMinEigenValueIfNotPSD() {
		return minEigenValueIfNotSPD;
	}

	public void setMinEigenValueIfNotSPD(double minEigenValueIfNotSPD) {
		this.minEigenValueIfNotSPD = minEigenValueIfNotSPD;
		// Marking the property makes the next updateState drop cov, so the new floor takes effect.
		setChanged("minEigenValueIfNotSPD");
	}

	@Override
	public void updateState() {

		// if there has been a change, set relevant one to null/NaN
		// doing this forces recalculation below
		
		if (isAncestorChanged("sigmaf")) {
			sigmafv = Double.NaN;
			cov = null;         // need to recalculate
		}
		if (isAncestorChanged("sigmax")) {
			sigmaxv = null;
			cov = null;         // need to recalculate
		}
		if (isAncestorChanged("sigmay")) {
			sigmayv = Double.NaN;
			cov = null;         // need to recalculate
		}
		// x may be left unconnected; cov and mean then stay null.
		if (x != null && isAncestorChanged("x")) {
			xv = null;
			cov = null;         // need to recalculate
			mean = null;        // need to recalculate
		}
		if (isPropertyChanged("minEigenValueIfNotSPD")) {
			cov = null;         // need to recalculate
		}
		

		// retrieve all of the values from the parents, if null.  they are reset
		// above 
		if (Double.isNaN(sigmafv)) {
			// Each parent value is fetched only after being cleared above, so unchanged parents
			// are not queried again.
			sigmafv = sigmaf.getDouble();
		}
	
		if (sigmaxv == null) {
			sigmaxv = sigmax.getDoubleArray();
		}
	
		if (Double.isNaN(sigmayv)) {
			sigmayv = sigmay.getDouble();
		}
		
		// A hyperparameter change alone also refetches x, since cov is rebuilt from xv.
		if (x != null && cov == null) {
			xv =x.getDoubleMatrix();
			
			cov = Priors.GPSquaredExponentialND(xv, sigmafv,
					sigmaxv, Mat.fillArray(sigmayv, xv[0].length),
					minEigenValueIfNotSPD);
		}
		// The mean depends only on the width of x, so hyperparameter changes keep it.
		if (x != null && mean == null) {
			mean = Mat.fillArray(0.0, xv[0].length);
		}
		
	}

};
