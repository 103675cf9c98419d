/*
 * Graph node supplying a covariance matrix from a Matern Gaussian-process prior over the input
 * points x. The hyperparameters sigmaf, per-dimension sigmax, nu and sigmay come from connected
 * parent nodes. Their values and the matrix are cached. updateState first discards the caches
 * whose parents changed, then refills them, and recomputes the matrix through Priors.GPMaternND
 * only when cov was cleared. If x is not connected, cov stays null.
 */
package seed.minerva;

import garlenex.exceptions.NotImplementedException;

import seed.gputils.Priors;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleMatrix;
import seed.minerva.nodetypes.DoubleValue;

/**
 * Multivariate Matern gaussian process prior.
 * 
 * 
 */

public class GPMaternND extends StateFullNodeImpl implements DoubleMatrix {
	DoubleValue sigmaf;
	DoubleArray sigmax;
	DoubleValue nu;
	DoubleValue sigmay;
	DoubleMatrix x;

	/**
	 * Passed straight through to Priors.GPMaternND; changing it through the setter forces the
	 * matrix to be recomputed.
	 */
	double minEigenValueIfNotSPD = 1e-12;
	// cache
	double sigmafv = Double.NaN;
	double[] sigmaxv = null;
	double sigmayv = Double.NaN;
	double[][] xv = null;

	// the matrix
	double[][] cov;

	public GPMaternND() {
		// Without a model no connections are made; they must be set later.
		this(null, GPMaternND.class.getSimpleName(), null, null, null, null, null);
	}

	public GPMaternND(GraphicalModel g, String name, DoubleValue sigmaf, DoubleArray sigmax, DoubleValue nu,
			DoubleValue sigmay, DoubleMatrix x) {
		super(name);
		addConnectionPoint(new ConnectionPoint("sigmaf", DoubleValue.class, false, getField("sigmaf")));
		addConnectionPoint(new ConnectionPoint("sigmax", DoubleArray.class, false, getField("sigmax")));
		addConnectionPoint(new ConnectionPoint("nu", DoubleValue.class, false, getField("nu")));
		addConnectionPoint(new ConnectionPoint("sigmay", DoubleValue.class, false, getField("sigmay")));
		addConnectionPoint(new ConnectionPoint("x", DoubleMatrix.class, true, getField("x")));

		// Only connects inputs when a model is given; each null argument leaves its connection
		// point unset.
		if (g != null) {
			g.add(this);
			if (sigmaf != null)
				setConnection("sigmaf", (Node)sigmaf);
			if (sigmax != null)
				setConnection("sigmax", (Node)sigmax);
			if (nu != null)
				setConnection("nu", (Node)nu);
			if (sigmay != null)
				setConnection("sigmay", (Node)sigmay);
			if (x != null)
				setConnection("x", (Node)x);
		}
	}

	public double[][] getCovariance() {
		update();
		return cov;
	}

	public double[][] getDoubleMatrix() {
		return getCovariance();
	}
	
	public double[][] sample(int numSamples) {
		throw new NotImplementedException();
	}

	/**
	 * Evaluates the prior at arbitrary points using the cached hyperparameters; the parameter x
	 * hides the field, and nu is read fresh on every call.
	 */
	public double[][] getCovarianceAtPos(double[][] x) {
		update();
		return Priors.GPMaternND(x, sigmafv, sigmaxv, nu.getDouble(), sigmayv, minEigenValueIfNotSPD);
	}

	public double getMinEigenValueIfNotPSD() {
		return minEigenValueIfNotSPD;
	}

	public void setMinEigenValueIfNotSPD(double minEigenValueIfNotPSD) {
		this.minEigenValueIfNotSPD = minEigenValueIfNotPSD;
		// Marks the property changed so that the next updateState clears cov.
		setChanged("minEigenValueIfNotSPD");
	}

	/**
	 * Invalidation must come before refilling. nu has no cached value, so a change to it only
	 * clears cov.
	 */
	public void updateState() {
		if (isAncestorChanged("sigmaf")) {
			sigmafv = Double.NaN;
			cov = null;
		}
		if (isAncestorChanged("sigmax")) {
			sigmaxv = null;
			cov = null;
		}
		if (isAncestorChanged("sigmay")) {
			sigmayv = Double.NaN;
			cov = null;
		}
		if (x != null && isAncestorChanged("x")) {
			xv = null;
			cov = null;
		}
		if (isAncestorChanged("nu") || isPropertyChanged("minEigenValueIfNotSPD")) {
			cov = null;
		}
		if (Double.isNaN(sigmafv)) {
			sigmafv = sigmaf.getDouble();
		}
		if (sigmaxv == null) {
			sigmaxv = sigmax.getDoubleArray();
		}
		if (Double.isNaN(sigmayv)) {
			sigmayv = sigmay.getDouble();
		}
		// cov is rebuilt only after some invalidation; xv is refreshed from x on each rebuild.
		if (x != null && cov == null) {
			xv = x.getDoubleMatrix();
			cov = Priors.GPMaternND(xv, sigmafv, sigmaxv, nu.getDouble(), sigmayv, minEigenValueIfNotSPD);
		}
	}
}
