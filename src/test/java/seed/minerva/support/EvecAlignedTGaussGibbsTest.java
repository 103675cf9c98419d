package seed.minerva.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EvecAlignedTGaussGibbsTest {

	/**
	 * The number of draws; the mean tolerances of 0.03 and 0.05 are sized for it.
	 */
	private static final int N = 20000;

	/** Runs the sampler and checks every draw lies in the box; returns the draws' means */
	private static double[] sampleMeans(EvecAlignedTGaussGibbs gibbs, double[] low, double[] high) {
		double[] sum = new double[low.length];
		for (int i = 0; i < N; i++) {
			double[] x = gibbs.nextPass();
			for (int k = 0; k < x.length; k++) {
				// Allows 1e-12 of slack for rounding at a limit.
				assertTrue(x[k] >= low[k] - 1e-12 && x[k] <= high[k] + 1e-12);
				sum[k] += x[k] / N;
			}
		}
		return sum;
	}

	@Test
	public void drawsStayInTheLimitsWithTheKnownMeans() {
		// independent components: a half normal on [0, inf) and N(1, 2^2) on [-1, 3]
		double[] low = { 0, -1 }, high = { Double.POSITIVE_INFINITY, 3 };
		EvecAlignedTGaussGibbs gibbs = new EvecAlignedTGaussGibbs(new double[][] { { 1, 0 }, { 0, 4 } }, new double[] { 0, 1 }, low, high);
		gibbs.setPosition(new double[] { 0.5, 1 });
		double[] mean = sampleMeans(gibbs, low, high);
		// The half normal has mean √(2/π) ≈ 0.798. The second component is cut symmetrically about
		// its mean of 1.
		assertEquals(Math.sqrt(2 / Math.PI), mean[0], 0.03);
		assertEquals(1, mean[1], 0.05);

		// correlated, in a box centred on the mean: the mean stays put by symmetry
		double[] lo = { -1, 0 }, hi = { 1, 2 };
		EvecAlignedTGaussGibbs corr = new EvecAlignedTGaussGibbs(new double[][] { { 1, 0.8 }, { 0.8, 1 } }, new double[] { 0, 1 }, lo, hi);
		// started outside the limits: the position is clamped into them and sampling goes on
		corr.setPosition(new double[] { 0.5, 6 });
		double[] m = sampleMeans(corr, lo, hi);
		assertEquals(0, m[0], 0.03);
		assertEquals(1, m[1], 0.03);
	}
}
