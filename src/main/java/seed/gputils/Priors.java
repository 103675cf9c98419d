package seed.gputils;

import garlenex.Algorithms;

import seed.matrix.CholeskyDecomposition;
import seed.matrix.DenseMatrix;
import seed.matrix.Mat;
import seed.matrix.Matrix;

/**
 * Prior covariance matrices for Gaussian-process and conditional-autoregressive priors.
 * Points are given as x[dimension][point].
 */
public class Priors {

	/**
	 * Squared-exponential covariance: sigmaf^2 exp(-r^2/2) + sigmay_i^2 on the diagonal, where
	 * r^2 = sum_d ((x_d,i - x_d,j)/sigmax_d)^2. A matrix that is not positive definite has its
	 * eigenvalues raised to at least minEig.
	 */
	public static double[][] GPSquaredExponentialND(double[][] x, double sigmaf, double[] sigmax,
			double[] sigmay, double minEig) {
		int n = x[0].length;
		double[][] cov = new double[n][n];
		for (int i = 0; i < n; i++)
			for (int j = 0; j <= i; j++) {
				cov[i][j] = cov[j][i] = sigmaf * sigmaf * Math.exp(-0.5 * scaledDistance2(x, sigmax, i, j))
						+ (i == j ? sigmay[i] * sigmay[i] : 0);
			}
		return spd(cov, minEig);
	}

	/**
	 * Matern covariance of smoothness nu: sigmaf^2 2^(1-nu)/Gamma(nu) (sqrt(2 nu) r)^nu K_nu(sqrt(2 nu) r),
	 * with r as for the squared exponential, plus sigmay^2 on the diagonal. A matrix that is not
	 * positive definite has its eigenvalues raised to at least minEig.
	 */
	public static double[][] GPMaternND(double[][] x, double sigmaf, double[] sigmax, double nu,
			double sigmay, double minEig) {
		int n = x[0].length;
		double norm = Math.pow(2, 1 - nu) / gamma(nu);
		double[][] cov = new double[n][n];
		for (int i = 0; i < n; i++)
			for (int j = 0; j <= i; j++) {
				double z = Math.sqrt(2 * nu * scaledDistance2(x, sigmax, i, j));
				double k = z == 0 ? 1 : norm * Math.pow(z, nu) * besselK(nu, z);
				cov[i][j] = cov[j][i] = sigmaf * sigmaf * k + (i == j ? sigmay * sigmay : 0);
			}
		return spd(cov, minEig);
	}

	/**
	 * Conditional autoregressive covariance sigma2 (I - phi W)^-1 of the neighbour (adjacency)
	 * matrix W; it is positive definite while phi is below the inverse of W's largest eigenvalue.
	 */
	public static double[][] CARPrior(double[][] neighbourMatrix, double phi, double sigma2) {
		int n = neighbourMatrix.length;
		double[][] a = new double[n][n];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				a[i][j] = (i == j ? 1 : 0) - phi * neighbourMatrix[i][j];
		return Mat.mul(sigma2, Mat.inv(new DenseMatrix(a)).toArray());
	}

	private static double scaledDistance2(double[][] x, double[] sigmax, int i, int j) {
		double r2 = 0;
		for (int d = 0; d < x.length; d++) {
			double dx = (x[d][i] - x[d][j]) / sigmax[d];
			r2 += dx * dx;
		}
		return r2;
	}

	private static double[][] spd(double[][] cov, double minEig) {
		Matrix m = new DenseMatrix(cov);
		return new CholeskyDecomposition(m).isSPD() ? cov : Mat.makeSPD(m, minEig).toArray();
	}

	/** Gamma function (Lanczos approximation, g = 7), for x > 0 */
	static double gamma(double x) {
		if (x < 0.5)
			return Math.PI / (Math.sin(Math.PI * x) * gamma(1 - x));
		double[] c = { 0.99999999999980993, 676.5203681218851, -1259.1392167224028, 771.32342877765313,
				-176.61502916214059, 12.507343278686905, -0.13857109526572012, 9.9843695780195716e-6,
				1.5056327351493116e-7 };
		x -= 1;
		double a = c[0], t = x + 7.5;
		for (int i = 1; i < 9; i++)
			a += c[i] / (x + i);
		return Math.sqrt(2 * Math.PI) * Math.pow(t, x + 0.5) * Math.exp(-t) * a;
	}

	/**
	 * Modified Bessel function of the second kind, K_nu(z) = int_0^inf exp(-z cosh t) cosh(nu t) dt
	 * for z > 0, by the trapezoid rule, which converges geometrically for this integrand.
	 */
	static double besselK(double nu, double z) {
		double h = 0.05, peak = Algorithms.asinh(Math.abs(nu) / z);
		double sum = 0.5 * Math.exp(-z);
		for (int k = 1;; k++) {
			double t = k * h;
			double term = 0.5 * (Math.exp(-z * Math.cosh(t) + nu * t) + Math.exp(-z * Math.cosh(t) - nu * t));
			sum += term;
			if (t > peak && term < 1e-17 * sum)
				break;
		}
		return h * sum;
	}
}
