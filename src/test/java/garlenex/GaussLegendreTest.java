package garlenex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Gauss-Legendre quadrature of order n integrates polynomials of degree 2n-1 exactly. */
public class GaussLegendreTest {

	/** p(x) = sum_k c_k x^k, degree 2n-1 with n = 5 */
	private static final double[] c = { 1.5, -2, 0.5, 3, -1, 0.25, 0.7, -0.3, 0.2, 0.1 };

	private static double p(double x) {
		double s = 0;
		// Horner's rule, starting from the highest coefficient.
		for (int k = c.length - 1; k >= 0; k--)
			s = s * x + c[k];
		return s;
	}

	/** Closed-form integral of p over [a, b] */
	private static double exact(double a, double b) {
		double s = 0;
		for (int k = 0; k < c.length; k++)
			s += c[k] * (Math.pow(b, k + 1) - Math.pow(a, k + 1)) / (k + 1);
		return s;
	}

	private static double sum(double[] x, double[] w) {
		double s = 0;
		for (int i = 0; i < x.length; i++)
			s += w[i] * p(x[i]);
		return s;
	}

	@Test
	public void integratesDegree2nMinus1Exactly() {
		double a = -0.7, b = 2.3;
		GaussLegendre gl = new GaussLegendre(5, a, b);
		// Five nodes on [-0.7, 2.3] integrate this degree-9 polynomial exactly, so only round-off
		// remains.
		assertEquals(exact(a, b), sum(gl.getPoles(), gl.getWeights()), 1e-11);

		// This builds the same rule from order-5 nodes that are then mapped onto [a, b].
		double[][] pw = Algorithms.transformGaussLegendrePolesAndWeights(
				Algorithms.createGaussLegendrePolesAndWeights(5), a, b);
		assertEquals(exact(a, b), sum(pw[0], pw[1]), 1e-11);
	}
}
