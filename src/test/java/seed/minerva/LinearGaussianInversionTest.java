package seed.minerva;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import seed.matrix.DenseMatrix;
import seed.matrix.Mat;
import seed.matrix.Matrix;
import seed.minerva.nodetypes.Mul;

public class LinearGaussianInversionTest {

	/**
	 * Compares row by row, so actual must have at least as many rows as expected.
	 */
	static void assertMatrix(double[][] expected, double[][] actual, double tol) {
		for (int i = 0; i < expected.length; i++)
			assertArrayEquals(expected[i], actual[i], tol);
	}

	@Test
	public void posteriorEvidenceDivergenceAndSamples() {
		LinearModel m = new LinearModel();
		LinearGaussianInversion lgi = new LinearGaussianInversion(m.model);
		lgi.refine();
		double[] mean = LinearModel.posteriorMean(LinearModel.Y);
		double[][] cov = LinearModel.posteriorCov();
		assertArrayEquals(mean, lgi.getPosteriorMean(), 1e-10);
		assertMatrix(cov, lgi.getPosteriorCov(), 1e-12);
		// the model is left at the posterior mean
		assertEquals(mean[0], m.a.getDouble(), 1e-10);
		assertEquals(mean[1], m.b.getDouble(), 1e-10);

		// evidence: y ~ N(A prior mean, noise I + A prior cov A')
		int n = LinearModel.T.length;
		double[] my = new double[n];
		double[][] sy = new double[n][n];
		for (int i = 0; i < n; i++) {
			// The prior mean of a is 0, so my_i = 1. The covariance is 4 t_i t_j + 9, with the
			// noise 0.25 added on the diagonal.
			my[i] = LinearModel.T[i] * LinearModel.PRIOR_MEAN[0] + LinearModel.PRIOR_MEAN[1];
			for (int j = 0; j < n; j++)
				sy[i][j] = LinearModel.T[i] * LinearModel.T[j] * LinearModel.PRIOR_VAR[0] + LinearModel.PRIOR_VAR[1]
						+ (i == j ? LinearModel.NOISE_VAR : 0);
		}
		double[] r = new double[n];
		for (int i = 0; i < n; i++)
			r[i] = LinearModel.Y[i] - my[i];
		// PriorCovarianceTest.logN is the multivariate normal log density of the residual r under
		// covariance sy.
		assertEquals(PriorCovarianceTest.logN(r, sy), lgi.logEvidence(), 1e-10);
		// the response matrix is taken by moving each parameter, which are then put back, sparse or dense
		assertEquals(mean[1], m.b.getDouble(), 1e-10);
		// The sparse response matrix must give the same evidence and also put b back at the
		// posterior mean.
		lgi.setSparseM(true);
		assertEquals(PriorCovarianceTest.logN(r, sy), lgi.logEvidence(), 1e-10);
		assertEquals(mean[1], m.b.getDouble(), 1e-10);
		lgi.setSparseM(false);

		// Kullback-Leibler divergence of the posterior from the prior, in bits
		double detQ = cov[0][0] * cov[1][1] - cov[0][1] * cov[0][1];
		double kl = Math.log(LinearModel.PRIOR_VAR[0] * LinearModel.PRIOR_VAR[1] / detQ) + cov[0][0] / LinearModel.PRIOR_VAR[0]
				+ cov[1][1] / LinearModel.PRIOR_VAR[1] + Math.pow(mean[0] - LinearModel.PRIOR_MEAN[0], 2) / LinearModel.PRIOR_VAR[0]
				+ Math.pow(mean[1] - LinearModel.PRIOR_MEAN[1], 2) / LinearModel.PRIOR_VAR[1] - 2;
		assertEquals(0.5 * kl / Math.log(2), lgi.klDivergence(), 1e-10);

		// draws from the posterior
		int draws = 20000;
		double[][] s = new double[draws][];
		for (int i = 0; i < draws; i++)
			s[i] = lgi.sample();
		DistributionsTest.assertMoments(DistributionsTest.column(s, 0), mean[0], Math.sqrt(cov[0][0]));
		DistributionsTest.assertMoments(DistributionsTest.column(s, 1), mean[1], Math.sqrt(cov[1][1]));
	}

	@Test
	public void newPriorAndNewData() {
		LinearModel m = new LinearModel();
		LinearGaussianInversion lgi = new LinearGaussianInversion(m.model);
		lgi.refine();

		// new data: the same M and covariances give the posterior mean for the new values
		double[] y2 = { 0, -1, -2.5, -2.9 };
		// The observed node is given new data, and refineFromNewData reuses the response matrix
		// and covariances.
		m.y.setDoubleArray(y2);
		lgi.refineFromNewData();
		assertArrayEquals(LinearModel.posteriorMean(y2), lgi.getPosteriorMean(), 1e-10);

		// a new prior: a ~ N(1, 1), b ~ N(0, 1)
		lgi.refineWithNewPrior(new double[] { 1, 0 }, new double[][] { { 1, 0 }, { 0, 1 } });
		// For t = 0..3, sum t^2 = 14 and sum t = 6.
		double stt = 14, st = 6, sty = 0, sy = 0;
		for (int i = 0; i < 4; i++) {
			sty += LinearModel.T[i] * y2[i];
			sy += y2[i];
		}
		// The prior precision is now the identity, so 1 is added on the diagonal, and the prior
		// mean 1 of a enters r0.
		double p00 = stt / 0.25 + 1, p01 = st / 0.25, p11 = 4 / 0.25 + 1, det = p00 * p11 - p01 * p01;
		double r0 = sty / 0.25 + 1, r1 = sy / 0.25;
		assertArrayEquals(new double[] { (p11 * r0 - p01 * r1) / det, (p00 * r1 - p01 * r0) / det }, lgi.getPosteriorMean(), 1e-10);
		assertMatrix(new double[][] { { p11 / det, -p01 / det }, { -p01 / det, p00 / det } }, lgi.getPosteriorCov(), 1e-12);

		// the evidence of another response matrix leaves the inversion's own constant response
		double[] newPriorMean = lgi.getPosteriorMean();
		lgi.logEvidence(lgi.getM_Matrix().times(new DenseMatrix(new double[][] { { 2, 0 }, { 0, 2 } })), lgi.getPriorMean_Matrix(),
				Mat.inv(lgi.getPriorCovInverse_Matrix()));
		// Null arguments keep the last prior, so the mean matches only if the doubled response
		// matrix was not kept.
		lgi.refineWithNewPrior(null, null);
		assertArrayEquals(newPriorMean, lgi.getPosteriorMean(), 1e-10);

		// only a: b is held at 0, and the divergence counts one dimension
		lgi.refineUsingReducedParameterSet(new ProbabilityNode[] { m.b }, new int[][] { {} });
		double q = lgi.getPosteriorCov()[0][0], mu = lgi.getPosteriorMean()[0];
		assertEquals(1, lgi.getPosteriorMean().length);
		// The prior of a is now N(1, 1), so this is the one-dimensional KL, converted to bits.
		assertEquals(0.5 * (Math.log(1 / q) + q + (mu - 1) * (mu - 1) - 1) / Math.log(2), lgi.klDivergence(), 1e-10);
	}

	@Test
	public void evidenceOfManyPreciseData() {
		// 400 measurements of c ~ N(0, 1) with variance 1e-4: the determinant of their covariance underflows
		GraphicalModel g = new GraphicalModel("g");
		Normal c = new Normal(g, "c", new DoubleImpl(g, "c0", 0), new DoubleImpl(g, "cs", 1), 0, ProbabilityNode.FREE);
		double[] ones = new double[400], y = new double[400];
		for (int i = 0; i < y.length; i++) {
			ones[i] = 1;
			y[i] = 0.3 + 0.01 * Math.sin(i);
		}
		// With 400 points, the covariance determinant is about 1e-4^399 * 400, which is below the
		// double range. Each point adds about -0.5 log(2 pi 1e-4), roughly 3.69, giving an
		// evidence near 1474.
		new MultivariateNormal(g, "y", new Mul(g, "cy", c, new DoubleArrayImpl(g, "ones", ones)), new DoubleImpl(g, "var", 1e-4), y,
				ProbabilityNode.OBSERVED);
		LinearGaussianInversion lgi = new LinearGaussianInversion(g);
		lgi.refine();
		double ev = lgi.logEvidence();
		assertTrue(ev > 1000 && ev < 2000);
		Matrix priorCov = Mat.inv(lgi.getPriorCovInverse_Matrix());
		// All three evidence forms must agree to a relative 1e-9.
		assertEquals(ev, lgi.logEvidence(priorCov), 1e-9 * ev);
		assertEquals(ev, lgi.logEvidence(lgi.getM_Matrix(), lgi.getPriorMean_Matrix(), priorCov), 1e-9 * ev);
	}

	@Test
	public void truncatedGibbsSampling() {
		// c ~ N(0, 1) on [-10, 10], y = c + N(0, 1) observed at 20: the posterior is N(10, 1/2) cut at 10
		GraphicalModel g = new GraphicalModel("g");
		DoubleImpl one = new DoubleImpl(g, "one", 1);
		TruncatedNormal c = new TruncatedNormal(g, "c", new DoubleImpl(g, "zero", 0), one, new DoubleImpl(g, "lo", -10),
				new DoubleImpl(g, "hi", 10), 0, ProbabilityNode.FREE);
		new Normal(g, "y", c, one, 20, ProbabilityNode.OBSERVED);
		LinearGaussianInversion lgi = new LinearGaussianInversion(g);
		lgi.refine();
		// The untruncated posterior is N((0 + 20) / 2, 1/2), and refine reports that mean, not the
		// truncated one.
		assertEquals(10, lgi.getPosteriorMean()[0], 1e-9);
		lgi.sampleTruncatedInit(50);
		int draws = 5000;
		double[] s = new double[draws];
		for (int i = 0; i < draws; i++) {
			s[i] = lgi.sampleTruncated()[0];
			assertTrue(s[i] <= 10);
		}
		double sd = Math.sqrt(0.5);
		// This is a half-normal below 10 with sd = sqrt(0.5): mean about 9.436 and standard
		// deviation about 0.426.
		DistributionsTest.assertMoments(s, 10 - sd * Math.sqrt(2 / Math.PI), sd * Math.sqrt(1 - 2 / Math.PI));
		// The draw is also written into c.
		double[] set = lgi.sampleTruncatedAndSet();
		assertEquals(set[0], c.getDouble(), 0);

		// the prior enters untruncated: c ~ N(0, 1) cut to [0, inf), y = -1 gives N(-0.5, 1/2), then cut at 0
		GraphicalModel h = new GraphicalModel("h");
		DoubleImpl zero = new DoubleImpl(h, "zero", 0), unit = new DoubleImpl(h, "one", 1);
		new Normal(h, "y", new TruncatedNormal(h, "c", zero, unit, zero, new DoubleImpl(h, "hi", Double.POSITIVE_INFINITY), 0.5,
				ProbabilityNode.FREE), unit, -1, ProbabilityNode.OBSERVED);
		lgi = new LinearGaussianInversion(h);
		lgi.refine();
		// The prior's lower bound of 0 does not affect refine, so the mean is (0 - 1) / 2.
		assertEquals(-0.5, lgi.getPosteriorMean()[0], 1e-9);
		assertEquals(0.5, lgi.getPosteriorCov()[0][0], 1e-12);
		lgi.sampleTruncatedInit(50);
		for (int i = 0; i < draws; i++)
			s[i] = lgi.sampleTruncated()[0];
		// These are the moments of N(-0.5, 1/2) cut to [0, inf).
		DistributionsTest.assertMoments(s, 0.4163528, 0.3442004);

		// a correlated truncated prior x ~ N(0, [1 .5; .5 1]) with y = x + N(0, I) observed at (1, -1)
		h = new GraphicalModel("h");
		new MultivariateNormal(h, "y", new TruncatedMultivariateNormal(h, "x", new DoubleArrayImpl(h, "m", new double[2]),
				new DoubleMatrixImpl(h, "cov", new double[][] { { 1, 0.5 }, { 0.5, 1 } }), new DoubleArrayImpl(h, "lo", new double[] { -9, -9 }),
				new DoubleArrayImpl(h, "up", new double[] { 9, 9 }), new double[2], ProbabilityNode.FREE), new DoubleImpl(h, "var", 1),
				new double[] { 1, -1 }, ProbabilityNode.OBSERVED);
		lgi = new LinearGaussianInversion(h);
		lgi.refine();
		// Mean = S (S + I)^-1 y = S (2/3, -2/3) = (1/3, -1/3). The bounds of -9 and 9 are too far
		// away to matter.
		assertArrayEquals(new double[] { 1 / 3.0, -1 / 3.0 }, lgi.getPosteriorMean(), 1e-9);
	}
}
