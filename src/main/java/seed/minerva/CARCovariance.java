package seed.minerva;

import garlenex.exceptions.NotImplementedException;

import seed.gputils.Priors;
import seed.minerva.nodetypes.DoubleMatrix;
import seed.minerva.nodetypes.DoubleValue;

/**
 * Calculates the conditional autoregressive covariance matrix.
 */
public class CARCovariance extends StateFullNodeImpl implements DoubleMatrix {

	DoubleValue sigma;

	DoubleMatrix neighbourMatrix;

	DoubleMatrix x;

	double minEigenValueIfNotSPD = 1E-12;

	double phi = 0.25;

	double sigmav = Double.NaN;

	double[][] neighbourMatrixv;

	double[][] xv = null;

	double[][] cov;

	public CARCovariance() {
		this(null, CARCovariance.class.getSimpleName(), null, null, null);
	}

	public CARCovariance(GraphicalModel g, String name, DoubleValue sigma, DoubleMatrix neighbourMatrix, DoubleMatrix x) {
		super(name);

		addConnectionPoint(new ConnectionPoint("sigma", DoubleValue.class, false, getField("sigma")));
		addConnectionPoint(new ConnectionPoint("neighbourMatrix", DoubleMatrix.class, false, getField("neighbourMatrix")));
		addConnectionPoint(new ConnectionPoint("x", DoubleMatrix.class, true, getField("x")));

		// Without a graph the node stays unregistered and no connections are set.
		if (g == null)
			return;
		g.add(this);
		if (sigma != null)
			setConnection("sigma", (Node) sigma);
		if (neighbourMatrix != null)
			setConnection("neighbourMatrix", (Node) neighbourMatrix);
		if (x != null)
			setConnection("x", (Node) x);
	}

	/**
	 * Gets the covariance matrix.
	 * 
	 * @return the CAR prior covariance built from the neighbour matrix, phi and
	 *         sigma squared
	 */
	public double[][] getCovariance() {
		update();
		return cov;
	}

	public double[][] getDoubleMatrix() {
		return getCovariance();
	}

	/**
	 * Multiple samples sampling: throws a <code>NotImplementedException</code>
	 */
	public double[][] sample(int numSamples) {
		throw new NotImplementedException();
	}

	/**
	 * Recomputes and returns the covariance matrix. The position argument is
	 * not used.
	 * 
	 * @param x
	 *            the position (ignored)
	 * @return the covariance.
	 */
	public double[][] getCovarianceAtPos(double[][] x) {
		update();
		// Rebuilds cov even when update() just cached it, so each call pays for a fresh CAR prior.
		cov = Priors.CARPrior(neighbourMatrixv, phi, sigmav * sigmav);
		return cov;
	}

	/**
	 * Gets the minimum eigen value setting. Default is 1E-12.
	 * 
	 * @return the min eigen val
	 */
	public double getMinEigenValueIfNotPSD() {
		return minEigenValueIfNotSPD;
	}

	/**
	 * Sets the minimum eigen value setting.
	 * 
	 * @param min
	 *            the minimum possible eigen value in the covariance matrix
	 */
	public void setMinEigenValueIfNotSPD(double min) {
		minEigenValueIfNotSPD = min;
		setChanged("minEigenValueIfNotSPD");
	}

	/**
	 * Gets the CAR prior parameter <code>phi</code>.
	 * 
	 * @return the CAR prior parameter <code>phi</code>
	 */

	public double getPhi() {
		return phi;
	}

	/**
	 * Sets the CAR prior parameter <code>phi</code>. The default CAR prior
	 * parameter <code>phi</code> is 0.25.
	 * 
	 * @param phi
	 *            the new CAR prior parameter <code>phi</code>
	 */

	public void setPhi(double phi) {
		this.phi = phi;
		setChanged("phi");
	}

	@Override
	public void updateState() {
		// Each input change clears only its own cached value plus cov, so unchanged inputs are not
		// fetched again; clearing must run before the refill steps below.
		if (isAncestorChanged("sigma")) {
			sigmav = Double.NaN;
			cov = null;
		}
		if (isPropertyChanged("phi")) {
			cov = null;
		}
		if (isAncestorChanged("neighbourMatrix")) {
			neighbourMatrixv = null;
			cov = null;
		}
		// x is the only optional connection, so it may be null and is checked before use.
		if (x != null && isAncestorChanged("x")) {
			xv = null;
			cov = null;
		}

		// NaN marks sigma as not yet fetched, so a sigma node that itself returns NaN is fetched
		// again on every update.
		if (Double.isNaN(sigmav))
			sigmav = sigma.getDouble();
		if (neighbourMatrixv == null)
			neighbourMatrixv = neighbourMatrix.getDoubleMatrix();
		if (cov == null) {
			if (x != null)
				xv = x.getDoubleMatrix();
			// The prior takes the variance, so sigma 2 gives sigma squared 4.
			cov = Priors.CARPrior(neighbourMatrixv, phi, sigmav * sigmav);
		}
	}
}
