/*
 * Checks the seed.minerva probability nodes against densities and moments worked out here. It
 * covers Normal, Uniform, TruncatedNormal, MultivariateNormal from each kind of covariance input,
 * its enable mask, the truncated and uniform multivariate forms and KnotMonotonicictyPrior. Each
 * node gets constant parent nodes in a fresh GraphicalModel, and its logpdf is compared with a
 * formula. Each sampler is checked by assertMoments, which allows five standard errors. phi and
 * erf are computed locally, so the expected values do not come from the code under test.
 */
package seed.minerva;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import seed.minerva.nodetypes.KnotMonotonicictyPrior;

public class DistributionsTest {

	/**
	 * With 20000 draws the standard error of a mean is sd/√20000, about 0.007·sd.
	 */
	static final int N = 20000;

	/**
	 * Log of the normal density with mean m and standard deviation s; s is not a variance.
	 */
	static double logN(double x, double m, double s) {
		return -Math.log(Math.sqrt(2 * Math.PI) * s) - 0.5 * (x - m) * (x - m) / (s * s);
	}

	static double phi(double z) {
		return Math.exp(-0.5 * z * z) / Math.sqrt(2 * Math.PI);
	}

	/** Checks the draws' mean and standard deviation to five standard errors */
	static void assertMoments(double[] draws, double mean, double sd) {
		double m = 0, v = 0;
		for (double d : draws)
			m += d;
		m /= draws.length;
		for (double d : draws)
			v += (d - m) * (d - m);
		// Sample variance with the n − 1 denominator.
		v /= draws.length - 1;
		assertEquals("mean", mean, m, 5 * sd / Math.sqrt(draws.length));
		// The standard error of a sample standard deviation is taken as sd/√(2n), the normal-data
		// value, for every distribution.
		assertEquals("sd", sd, Math.sqrt(v), 5 * sd / Math.sqrt(2 * draws.length));
	}

	static double[] column(double[][] draws, int k) {
		double[] c = new double[draws.length];
		for (int i = 0; i < draws.length; i++)
			c[i] = draws[i][k];
		return c;
	}

	@Test
	public void univariate() {
		GraphicalModel g = new GraphicalModel("g");
		DoubleImpl one = new DoubleImpl(g, "one", 1), two = new DoubleImpl(g, "two", 2), m1 = new DoubleImpl(g, "m1", -1),
				three = new DoubleImpl(g, "three", 3);
		Normal n = new Normal(g, "n", one, two, 2.5, ProbabilityNode.FREE);
		// The node has mean one = 1 and sigma two = 2, and its value is 2.5.
		assertEquals(logN(2.5, 1, 2), n.logpdf(), 1e-14);
		assertMoments(n.samples(N), 1, 2);

		Uniform u = new Uniform(g, "u", m1, three, 0, ProbabilityNode.FREE);
		// The density on [−1, 3] is 1/4 everywhere inside. At 3.5, outside the range, the log
		// density is negative infinity.
		assertEquals(-Math.log(4), u.logpdf(), 1e-14);
		assertEquals(Double.NEGATIVE_INFINITY, u.logPdf(3.5), 0);
		// A uniform on a width of 4 has sd 4/√12.
		assertMoments(u.samples(N), 1, 4 / Math.sqrt(12));
		u.sampleAndSet();
		assertTrue(u.getDouble() >= -1 && u.getDouble() <= 3);

		// a standard normal truncated far out in its upper tail, to [5, inf)
		TruncatedNormal tail = new TruncatedNormal(g, "tail", new DoubleImpl(g, "zero", 0), one, new DoubleImpl(g, "five", 5),
				new DoubleImpl(g, "inf", Double.POSITIVE_INFINITY), 5.5, ProbabilityNode.FREE);
		double q5 = 2.866515718791939e-7; // 1 - Phi(5)
		// The mean of a standard normal cut off below at 5 is φ(5)/(1 − Φ(5)).
		double lambda = phi(5) / q5;
		// A truncated density is the normal density divided by the kept mass, so log q5 is
		// subtracted.
		assertEquals(logN(5.5, 0, 1) - Math.log(q5), tail.logpdf(), 1e-6);
		assertEquals(Double.NEGATIVE_INFINITY, tail.logPdf(4.9), 0);
		assertEquals(lambda, tail.mean1D(), 1e-6);
		// For a lower cut at a the variance is 1 + aλ − λ², here with a = 5.
		assertMoments(tail.samples(N), lambda, Math.sqrt(1 + 5 * lambda - lambda * lambda));

		// N(0.5, 2^2) on [-1, 2], which holds the mode
		TruncatedNormal mid = new TruncatedNormal(g, "mid", new DoubleImpl(g, "half", 0.5), two, m1, two, 0, ProbabilityNode.FREE);
		// The bounds standardise to (−1 − 0.5)/2 = −0.75 and (2 − 0.5)/2 = 0.75. z is Φ(b) − Φ(a),
		// written through erf.
		double a = -0.75, b = 0.75, z = 0.5 * (erf(b / Math.sqrt(2)) - erf(a / Math.sqrt(2)));
		// Since a = −b, φ(a) equals φ(b) and the mean stays at 0.5.
		double mean = 0.5 + 2 * (phi(a) - phi(b)) / z;
		double sd = 2 * Math.sqrt(1 + (a * phi(a) - b * phi(b)) / z - Math.pow((phi(a) - phi(b)) / z, 2));
		assertEquals(logN(0, 0.5, 2) - Math.log(z), mid.logpdf(), 1e-12);
		assertEquals(mean, mid.mean1D(), 1e-12);
		assertEquals(sd, mid.sigma1D(), 1e-12);
		assertMoments(mid.samples(N), mean, sd);

		// a narrow interval in a tail: [4, 4.1]
		TruncatedNormal narrow = new TruncatedNormal(g, "narrow", new DoubleImpl(g, "z2", 0), one, new DoubleImpl(g, "four", 4),
				new DoubleImpl(g, "fourOne", 4.1), 4, ProbabilityNode.FREE);
		for (double d : narrow.samples(1000))
			assertTrue(d >= 4 && d <= 4.1);
		// The expected moments come from the node's own mean1D and sigma1D, so this checks that
		// the sampler agrees with them.
		assertMoments(narrow.samples(N), narrow.mean1D(), narrow.sigma1D());
	}

	/** erf(x) by its Taylor series, independent of the code under test */
	static double erf(double x) {
		// term holds (−1)^n·x^(2n+1)/n!, and dividing it by 2n + 1 gives the Taylor term of erf.
		// Sixty terms is far more than the arguments here, all below 1, need.
		double sum = 0, term = x;
		for (int n = 0; n < 60; n++) {
			sum += term / (2 * n + 1);
			term *= -x * x / (n + 1);
		}
		return 2 / Math.sqrt(Math.PI) * sum;
	}

	@Test
	public void multivariateNormalFromEachCovarianceSource() {
		// det(s) = 2·1 − 0.25 = 1.75, and sInv is s's inverse built from it.
		double[][] s = { { 2, 0.5 }, { 0.5, 1 } }, sInv = { { 1 / 1.75, -0.5 / 1.75 }, { -0.5 / 1.75, 2 / 1.75 } };
		double[] x = { 1, -1 };
		// x − mean = (1, −1.5), and its quadratic form with sInv is (1 + 1.5 + 4.5)/1.75 = 4. In
		// two dimensions the normaliser is −0.5·log det − log 2π.
		double full = -0.5 * 4 - 0.5 * Math.log(1.75) - Math.log(2 * Math.PI);
		double diag = logN(1, 0, Math.sqrt(2)) + logN(-1, 0.5, 1);
		// The scalar variance 2 applies to both components.
		double scalar = logN(1, 0, Math.sqrt(2)) + logN(-1, 0.5, Math.sqrt(2));
		GraphicalModel g = new GraphicalModel("g");
		DoubleArrayImpl mean = new DoubleArrayImpl(g, "mean", new double[] { 0, 0.5 });
		// Indices 0 to 2 give the covariance as a matrix, a diagonal and a scalar. Indices 3 to 5
		// give the matching inverses: sInv, the reciprocals {0.5, 1} and 0.5.
		Node[] sources = { new DoubleMatrixImpl(g, "c", s), new DoubleArrayImpl(g, "cd", new double[] { 2, 1 }), new DoubleImpl(g, "cs", 2),
				new DoubleMatrixImpl(g, "i", sInv), new DoubleArrayImpl(g, "id", new double[] { 0.5, 1 }), new DoubleImpl(g, "is", 0.5) };
		double[] expected = { full, diag, scalar, full, diag, scalar };
		for (int k = 0; k < 6; k++) {
			// The first three sources go in the covariance slot and the last three in the
			// inverse-covariance slot. The other slot is null.
			MultivariateNormal mvn = new MultivariateNormal(g, "mvn" + k, mean, k < 3 ? sources[k] : null, k < 3 ? null : sources[k], x,
					ProbabilityNode.FREE);
			assertEquals("source " + k, expected[k], mvn.logpdf(), 1e-12);
		}

		MultivariateNormal mvn = new MultivariateNormal(g, "sampled", mean, sources[0], x, ProbabilityNode.FREE);
		double[][] draws = new double[N][];
		for (int i = 0; i < N; i++)
			draws[i] = mvn.sample();
		assertMoments(column(draws, 0), 0, Math.sqrt(2));
		assertMoments(column(draws, 1), 0.5, 1);
		double c = 0;
		for (double[] d : draws)
			c += d[0] * (d[1] - 0.5);
		// For centred normal components with covariance c, the product's variance is σ1²σ2² + c² =
		// 2·1 + 0.25, which sets the standard error.
		assertEquals(0.5, c / N, 5 * Math.sqrt(2 * 1 + 0.25) / Math.sqrt(N));

		// the older form takes the diagonals from a full covariance or a full inverse covariance
		MultivariateNormalOld old = new MultivariateNormalOld(g, "old", mean, sources[0], x, ProbabilityNode.FREE);
		// covInvDiag is the diagonal of the inverse, 1/1.75 and 2/1.75, and not the diagonal of s.
		assertArrayEquals(new double[] { sInv[0][0], sInv[1][1] }, old.covInvDiag(), 1e-12);
		old = new MultivariateNormalOld(g, "oldInv", mean, null, x, ProbabilityNode.FREE);
		old.setConnection(MultivariateNormalOld.INVCOV, sources[3]);
		// Given only the inverse, covDiag still recovers s's diagonal {2, 1}.
		assertArrayEquals(new double[] { 2, 1 }, old.covDiag(), 1e-12);
		assertArrayEquals(new double[] { sInv[0][0], sInv[1][1] }, old.covInvDiag(), 1e-12);
	}

	@Test
	public void enableMaskOfAMultivariateNormal() {
		GraphicalModel g = new GraphicalModel("g");
		DoubleArrayImpl mean = new DoubleArrayImpl(g, "mean", new double[3]);
		BooleanArrayImpl enable = new BooleanArrayImpl(g, "enable", new boolean[] { true, true, false });
		double s = Math.sqrt(2);
		// a scalar variance of 2, given as a variance and as an inverse variance
		for (int k = 0; k < 2; k++) {
			MultivariateNormal mvn = new MultivariateNormal(g, "mvn" + k, mean, k == 0 ? new DoubleImpl(g, "var", 2) : null,
					k == 0 ? null : new DoubleImpl(g, "invVar", 0.5), null, ProbabilityNode.FREE);
			mvn.setConnection(Multivariate.ENABLE, enable);
			mvn.setDisableReplacementValue(0);
			// There are two values because only two components are enabled.
			mvn.setDoubleArray(new double[] { 1, 2 });
			assertEquals(logN(1, 0, s) + logN(2, 0, s), mvn.logpdf(), 1e-12);
			// as many entries, moved: each value stays with its component
			enable.setBooleanArray(new boolean[] { false, true, true });
			// Component 0's value 1 is dropped. Component 1 keeps 2, and the newly enabled
			// component 2 gets the replacement 0.
			assertArrayEquals(new double[] { 2, 0 }, mvn.getDoubleArray(), 0);
			// one entry more
			enable.setBooleanArray(new boolean[] { true, true, true });
			// Component 0 is filled with 0, so the values are 0, 2 and 0.
			assertEquals(2 * logN(0, 0, s) + logN(2, 0, s), mvn.logpdf(), 1e-12);
			// The mask is restored, so the second pass starts from the same state.
			enable.setBooleanArray(new boolean[] { true, true, false });
		}
	}

	@Test
	public void truncatedAndUniformMultivariate() {
		GraphicalModel g = new GraphicalModel("g");
		DoubleArrayImpl low = new DoubleArrayImpl(g, "low", new double[] { 0, -1 }), high = new DoubleArrayImpl(g, "high",
				new double[] { Double.POSITIVE_INFINITY, 3 });
		TruncatedMultivariateNormal t = new TruncatedMultivariateNormal(g, "t", new DoubleArrayImpl(g, "m", new double[] { 0, 1 }),
				new DoubleArrayImpl(g, "v", new double[] { 1, 4 }), low, high, new double[] { 0.5, 2 }, ProbabilityNode.FREE);
		// half-normal times a normal on [-1, 3] = mean -+ 1 sd
		double z2 = 0.5 * (erf(1 / Math.sqrt(2)) - erf(-1 / Math.sqrt(2)));
		// The first component is half-normal on [0, ∞), so its density is doubled and gains log 2.
		// The second is N(1, 2²) on [−1, 3] and is divided by its kept mass z2.
		assertEquals(logN(0.5, 0, 1) + Math.log(2) + logN(2, 1, 2) - Math.log(z2), t.logpdf(), 1e-12);
		// −0.1 lies below the first component's lower bound 0.
		assertEquals(Double.NEGATIVE_INFINITY, t.logPdf(new double[] { -0.1, 2 }), 0);
		double[][] draws = new double[N][];
		for (int i = 0; i < N; i++)
			draws[i] = t.sample();
		for (double[] d : draws)
			assertTrue(d[0] >= 0 && d[1] >= -1 && d[1] <= 3);
		// A half-normal has mean √(2/π) and sd √(1 − 2/π).
		assertMoments(column(draws, 0), Math.sqrt(2 / Math.PI), Math.sqrt(1 - 2 / Math.PI));
		// A cut at ±1 sd gives variance σ²(1 − 2φ(1)/z2), with no shift in the mean.
		assertMoments(column(draws, 1), 1, 2 * Math.sqrt(1 - 2 * phi(1) / z2));

		// the older form, whose mean and variances gain a dimension
		DoubleArrayImpl oldMean = new DoubleArrayImpl(g, "oldMean", new double[] { 0, 1 }), oldVar = new DoubleArrayImpl(g, "oldVar",
				new double[] { 1, 1 });
		TruncatedMultivariateNormalOld old = new TruncatedMultivariateNormalOld(g, "old", oldMean, oldVar, null, ProbabilityNode.FREE);
		assertArrayEquals(new double[] { 0, 1 }, old.mean(), 0);
		oldMean.setDoubleArray(new double[] { 0, 1, 2 });
		oldVar.setDoubleArray(new double[] { 1, 1, 1 });
		// Once both parents hold three entries, mean() follows the new length.
		assertArrayEquals(new double[] { 0, 1, 2 }, old.mean(), 0);

		MultivariateUniform u = new MultivariateUniform(g, "u", new DoubleArrayImpl(g, "ul", new double[] { 0, -2 }),
				new DoubleArrayImpl(g, "uh", new double[] { 1, 2 }), new double[] { 0.5, 0 }, ProbabilityNode.FREE);
		// The box [0, 1]×[−2, 2] has area 4.
		assertEquals(-Math.log(4), u.logpdf(), 1e-14);
		assertArrayEquals(new double[] { 0.5, 0 }, u.mean(), 0);
		for (int i = 0; i < N; i++)
			draws[i] = u.sample();
		// The second component is uniform on a width of 4.
		assertMoments(column(draws, 1), 0, 4 / Math.sqrt(12));
	}

	@Test
	public void knotMonotonicityPrior() {
		GraphicalModel g = new GraphicalModel("g");
		KnotMonotonicictyPrior p = new KnotMonotonicictyPrior(g, "mono");
		// The knots (0, 0), (1, 2), (2, 1) and (3, 4) have slopes 2, −1 and 3.
		p.setConnection("knotX", new DoubleArrayImpl(g, "x", new double[] { 0, 1, 2, 3 }));
		p.setConnection("knotY", new DoubleArrayImpl(g, "y", new double[] { 0, 2, 1, 4 }));
		p.setConnection("positiveDiffSigma", new DoubleImpl(g, "sp", 2));
		p.setConnection("negativeDiffSigma", new DoubleImpl(g, "sn", 0.5));
		// integer inputs through int getters: the first knot index and the last segment's end
		p.setConnection("startIdx", new DoubleArrayImpl(g, "none", null), "dim");
		p.setConnection("endIdx", new DoubleArrayImpl(g, "three", new double[3]), "dim");
		// slopes 2, -1, 3: a Gaussian penalty with sigma 2 on rises and 0.5 on falls
		assertArrayEquals(new double[] { 2, -1, 3 }, p.getDiff(), 0);
		// The rises 2 and 3 have variance 4, and the fall −1 has variance 0.25.
		assertEquals(-0.5 * (4 / 4.0 + 1 / 0.25 + 9 / 4.0), p.logpdf(), 1e-14);
		// the centre of the range from -0.5 to 2
		assertArrayEquals(new double[] { 0.75, 0.75, 0.75 }, p.mean(), 1e-15);
	}
}
