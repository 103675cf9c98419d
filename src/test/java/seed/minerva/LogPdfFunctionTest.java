/*
 * Checks the log-density function over a model's free nodes: the straight-line model gets a
 * truncated-normal third parameter, and the function is compared with a hand sum of normal log
 * densities, with its negation and with the model's own value. It also checks the linear transform
 * to scaled coordinates, the hard limits and their clamping. Evaluation writes the point into the
 * free nodes, so g.logPdf() and getFreeParameters() afterwards reflect the last point passed to
 * eval.
 */
package seed.minerva;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import seed.digeom.operators.function.OpFuncLinearTransform;

public class LogPdfFunctionTest {

	@Test
	public void evalTransformAndHardLimits() {
		LinearModel m = new LinearModel();
		GraphicalModel g = m.model;
		// a third parameter with hard limits [0, 5], not tied to the data
		TruncatedNormal c = new TruncatedNormal(g, "c", new DoubleImpl(g, "c0", 1), new DoubleImpl(g, "cs", 1),
				new DoubleImpl(g, "lo", 0), new DoubleImpl(g, "hi", 5), 1, ProbabilityNode.FREE);
		LogPdfFunction f = new LogPdfFunction(g);
		NegLogPdfFunction nf = new NegLogPdfFunction(g);
		assertEquals(3, f.domainDim());
		assertArrayEquals(new String[] { "line.a", "line.b", "line.c" }, f.getParameterNames());

		double[] x = { 1.5, 0.8, 2 };
		// Expected value at a = 1.5, b = 0.8, c = 2: prior terms for a (mean 0, sd 2) and b (mean
		// 1, sd 3), c's own truncated density at 2, and one likelihood term per data point with
		// prediction 1.5 t + 0.8 and noise sd 0.5.
		double expected = DistributionsTest.logN(1.5, 0, 2) + DistributionsTest.logN(0.8, 1, 3) + c.logPdf(2);
		for (int i = 0; i < LinearModel.T.length; i++)
			expected += DistributionsTest.logN(LinearModel.Y[i], 1.5 * LinearModel.T[i] + 0.8, 0.5);
		assertEquals(expected, f.eval(x), 1e-12);
		assertEquals(-expected, nf.eval(x), 1e-12);
		assertEquals(expected, g.logPdf(), 1e-12);
		// c = 6 lies above c's upper limit 5, so the log density is exactly negative infinity.
		assertEquals(Double.NEGATIVE_INFINITY, f.eval(new double[] { 1.5, 0.8, 6 }), 0);

		// the transform maps each typical range (mean -+ 3 sigma) onto [-1, 1]
		OpFuncLinearTransform tf = f.getTransformedFunction();
		// Mean minus and plus 3 sigma is -6 and 6 for a (sd 2) and -8 and 10 for b (mean 1, sd 3);
		// only those two coordinates are compared.
		double[] low = tf.transform(new double[] { -6, -8, 0 }), high = tf.transform(new double[] { 6, 10, 0 });
		assertArrayEquals(new double[] { -1, -1 }, new double[] { low[0], low[1] }, 1e-12);
		assertArrayEquals(new double[] { 1, 1 }, new double[] { high[0], high[1] }, 1e-12);
		assertEquals(expected, tf.eval(tf.transform(x)), 1e-12);
		assertArrayEquals(x, tf.transformBack(tf.transform(x)), 1e-12);

		// hard limits: infinite for the normals, [0, 5] for c, carried into the transformed domain
		double[][] hl = f.getHardLimits();
		assertEquals(Double.NEGATIVE_INFINITY, hl[0][0], 0);
		assertArrayEquals(new double[] { 0, 5 }, hl[2], 0);
		// c's bounds in the transformed domain must be the images of 0 and 5, and mapping the
		// lower bound back must not fall below 0.
		double[][] thl = tf.getDomain().getRectangularBounds();
		assertEquals(tf.transform(new double[] { 0, 0, 0 })[2], thl[2][0], 1e-9);
		assertEquals(tf.transform(new double[] { 0, 0, 5 })[2], thl[2][1], 1e-9);
		assertTrue(tf.transformBack(new double[] { 0, 0, thl[2][0] })[2] >= 0);
		double[] outside = { 0, 0, 7 };
		// The call reports true and clamps c from 7 to the upper limit 5 in place.
		assertTrue(f.forceIntoLimits(false, outside));
		assertEquals(5, outside[2], 0);

		// the free-parameter vector round trip through the model
		f.eval(x);
		assertArrayEquals(x, g.getFreeParameters(), 0);
	}
}
