/*
 * Checks covariance nodes as the covariance parent of a multivariate normal: squared-exponential
 * and Matérn kernels over four 2-D points, a conditional autoregressive covariance over a
 * three-node chain, and the eigenvalue floor for a kernel matrix that is not positive definite.
 * Each expected log density comes from logN applied to a matrix built by hand, so the nodes are
 * tested through the normal's logpdf as well as getCovariance.
 */
package seed.minerva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import seed.matrix.DenseMatrix;
import seed.matrix.Mat;

public class PriorCovarianceTest {

	/** points x[dimension][point] */
	static final double[][] X = { { 0, 0.3, 1.0, 1.6 }, { 0, 0.5, -0.2, 0.4 } };

	/**
	 * Distance after dividing each coordinate difference by its own length scale; for points 0 and
	 * 1 with sx = { 0.5, 2 }: a = -0.6, b = -0.25, r = sqrt(0.36 + 0.0625) = 0.65.
	 */
	static double r(int i, int j, double[] sx) {
		double a = (X[0][i] - X[0][j]) / sx[0], b = (X[1][i] - X[1][j]) / sx[1];
		return Math.sqrt(a * a + b * b);
	}

	/** log N(v; 0, K) by hand */
	static double logN(double[] v, double[][] k) {
		// -0.5 n log 2π - 0.5 log det K minus half the quadratic form, which is the row v times
		// K^-1 times v as a column, read at (0, 0).
		return -0.5 * v.length * Math.log(2 * Math.PI) - 0.5 * Math.log(Mat.det(new DenseMatrix(k)))
				- 0.5 * new DenseMatrix(new double[][] { v }).times(Mat.inv(new DenseMatrix(k))).times(new DenseMatrix(new double[][] { v }).transpose())
						.get(0, 0);
	}

	@Test
	public void gaussianProcessAndCarCovariancesFeedANormal() {
		GraphicalModel g = new GraphicalModel("g");
		DoubleImpl sf = new DoubleImpl(g, "sf", 1.5), sy = new DoubleImpl(g, "sy", 0.1);
		DoubleArrayImpl sx = new DoubleArrayImpl(g, "sx", new double[] { 0.5, 2 });
		DoubleMatrixImpl x = new DoubleMatrixImpl(g, "x", X);
		DoubleArrayImpl zero = new DoubleArrayImpl(g, "zero", new double[4]);
		double[] v = { 0.3, -0.2, 1.0, 0.4 };
		int n = 4;

		double[][] se = new double[n][n], m15 = new double[n][n], m05 = new double[n][n];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++) {
				double rr = r(i, j, sx.getDoubleArray()), noise = i == j ? 0.01 : 0;
				// sf = 1.5 gives the factor 2.25, and sy = 0.1 adds 0.01 on the diagonal only; the
				// Matérn forms are (1 + √3 r) e^(-√3 r) for nu 1.5 and e^(-r) for nu 0.5.
				se[i][j] = 2.25 * Math.exp(-0.5 * rr * rr) + noise;
				m15[i][j] = 2.25 * (1 + Math.sqrt(3) * rr) * Math.exp(-Math.sqrt(3) * rr) + noise;
				m05[i][j] = 2.25 * Math.exp(-rr) + noise;
			}

		GPSquaredExponentialND gpse = new GPSquaredExponentialND(g, "se", sf, sx, sy, x);
		MultivariateNormal f = new MultivariateNormal(g, "f", zero, gpse, v, ProbabilityNode.FREE);
		assertEquals(logN(v, se), f.logpdf(), 1e-10);
		assertEquals(0, gpse.getMean()[3], 0);

		DoubleImpl nu = new DoubleImpl(g, "nu", 1.5);
		GPMaternND matern = new GPMaternND(g, "matern", sf, sx, nu, sy, x);
		MultivariateNormal fm = new MultivariateNormal(g, "fm", zero, matern, v, ProbabilityNode.FREE);
		assertEquals(logN(v, m15), fm.logpdf(), 1e-8);
		// The same node must pick up the new nu, so its covariance follows changes of its parents.
		nu.setDouble(0.5);
		assertEquals(logN(v, m05), fm.logpdf(), 1e-8);

		// a chain of three neighbours: sigma^2 (I - phi W)^-1 with phi = 0.25
		double[][] w = { { 0, 1, 0 }, { 1, 0, 1 }, { 0, 1, 0 } };
		// sigma 2 gives the factor 4 used below; for example the (0, 0) entry of the inverse is
		// the cofactor 15/16 divided by 7/8, that is 15/14.
		CARCovariance car = new CARCovariance(g, "car", new DoubleImpl(g, "sigma", 2), new DoubleMatrixImpl(g, "w", w),
				new DoubleMatrixImpl(g, "cx", new double[][] { { 0, 1, 2 } }));
		// (I - W/4)^-1 by hand: det = 7/8
		double[][] expected = { { 15 / 14.0, 2 / 7.0, 1 / 14.0 }, { 2 / 7.0, 8 / 7.0, 2 / 7.0 }, { 1 / 14.0, 2 / 7.0, 15 / 14.0 } };
		double[][] cov = car.getCovariance();
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				assertEquals(4 * expected[i][j], cov[i][j], 1e-12);
		MultivariateNormal fc = new MultivariateNormal(g, "fc", new DoubleArrayImpl(g, "z3", new double[3]), car,
				new double[] { 1, 0, -1 }, ProbabilityNode.FREE);
		assertEquals(logN(new double[] { 1, 0, -1 }, Mat.mul(4, expected)), fc.logpdf(), 1e-12);
		// the positions are optional: the covariance does not depend on them
		cov = new CARCovariance(g, "carNoX", new DoubleImpl(g, "sigma2", 2), new DoubleMatrixImpl(g, "w2", w), null).getCovariance();
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				assertEquals(4 * expected[i][j], cov[i][j], 1e-12);

		// coincident points without noise: not positive definite, so the eigenvalues are floored
		DoubleMatrixImpl same = new DoubleMatrixImpl(g, "same", new double[][] { { 0, 0, 1 }, { 0, 0, 0 } });
		// Points 0 and 1 both sit at (0, 0) and there is no noise, so two rows of the kernel are
		// equal and the matrix is singular; with the floor, the smallest eigenvalue comes out as
		// 1e-3 and the largest stays above 2.
		GPSquaredExponentialND singular = new GPSquaredExponentialND(g, "singular", sf, sx, new DoubleImpl(g, "noNoise", 0), same);
		singular.setMinEigenValueIfNotSPD(1e-3);
		double[] lambda = Mat.eig(new DenseMatrix(singular.getCovariance())).getRealEigenvalues();
		assertEquals(1e-3, lambda[0], 1e-12);
		assertTrue(lambda[2] > 2);
		// a new floor applies to a covariance already computed
		singular.setMinEigenValueIfNotSPD(1e-2);
		assertEquals(1e-2, Mat.eig(new DenseMatrix(singular.getCovariance())).getRealEigenvalues()[0], 1e-12);
		GPMaternND singularMatern = new GPMaternND(g, "singularMatern", sf, sx, nu, new DoubleImpl(g, "noNoise2", 0), same);
		// The covariance is computed before the floor is set, so the floor must act on an already
		// computed matrix here too.
		singularMatern.getCovariance();
		singularMatern.setMinEigenValueIfNotSPD(1e-2);
		assertEquals(1e-2, Mat.eig(new DenseMatrix(singularMatern.getCovariance())).getRealEigenvalues()[0], 1e-12);
	}
}
