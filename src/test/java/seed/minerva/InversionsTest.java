package seed.minerva;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import seed.minerva.nodetypes.DoubleValue;

public class InversionsTest {

	@Test
	public void mapReachesThePosteriorModeAndReports() {
		// The posterior is Gaussian, so its mode equals the closed-form mean.
		double[] mode = LinearModel.posteriorMean(LinearModel.Y);
		for (boolean transform : new boolean[] { false, true }) {
			LinearModel m = new LinearModel();
			MAPInversion map = new MAPInversion(m.model, null, transform);
			map.refine(300);
			assertArrayEquals("transform " + transform, mode, map.getFree(), 1e-5);
			assertArrayEquals(mode, new double[] { m.a.getDouble(), m.b.getDouble() }, 1e-5);
		}

		// a report: the log density and each free node per refinement
		LinearModel m = new LinearModel();
		MAPInversion map = new MAPInversion(m.model, null, false);
		map.addReportObject("a value", m.a, DoubleValue.class);
		map.refine(5);
		Report report = map.getReport();
		double[] logPdf = (double[]) report.retrieveSequence("inversion.logPdf");
		assertEquals(5, logPdf.length);
		assertEquals(m.model.logPdf(), logPdf[4], 1e-12);
		// MAP refinement must never lower the log density.
		for (int i = 1; i < 5; i++)
			assertEquals(true, logPdf[i] >= logPdf[i - 1]);
		// Free nodes are also reported under their own names, beside the "a value" entry added by
		// the user.
		double[] a = (double[]) report.retrieveSequence("a");
		assertEquals(5, a.length);
		assertEquals(m.a.getDouble(), a[4], 0);
		assertArrayEquals(a, (double[]) report.retrieveSequence("a value"), 0);
		assertEquals(5, ((double[]) report.retrieveSequence("b")).length);

		// a report the user sets is filled the same way
		map = new MAPInversion(m.model, null, false);
		map.setReport(new MemoryReport());
		map.refine(2);
		assertEquals(2, ((double[]) map.getReport().retrieveSequence("a")).length);
	}

	@Test
	public void mcmcChainMeanApproachesThePosteriorMean() {
		// mu ~ N(0, 2^2), y_i ~ N(mu, 1): the posterior is normal with precision 1/4 + n
		GraphicalModel g = new GraphicalModel("g");
		DoubleImpl one = new DoubleImpl(g, "one", 1);
		Normal mu = new Normal(g, "mu", new DoubleImpl(g, "zero", 0), new DoubleImpl(g, "two", 2), 0, ProbabilityNode.FREE);
		double[] y = { 1.1, 0.4, 2.0, 1.3 };
		for (int i = 0; i < y.length; i++)
			new Normal(g, "y" + i, mu, one, y[i], ProbabilityNode.OBSERVED);
		// var = 1 / (0.25 + 4) is about 0.235, and mean = 4.8 / 4.25 is about 1.129.
		double var = 1 / (0.25 + y.length), mean = var * (1.1 + 0.4 + 2.0 + 1.3);

		// with the linear transformation, positions come back in the model's coordinates
		MCMCInversion mcmc = new MCMCInversion(g, null, true);
		// The first 2000 steps are discarded as burn-in.
		mcmc.refine(2000);
		int n = 40000;
		double[] chain = new double[n];
		for (int i = 0; i < n; i++) {
			mcmc.refine();
			chain[i] = mcmc.getPos()[0];
		}
		double m = Arrays.stream(chain).average().getAsDouble();
		// random-walk chains are correlated: allow an integrated autocorrelation time of up to 40
		assertEquals(mean, m, 5 * Math.sqrt(var * 40 / n));
		double v = Arrays.stream(chain).map(x -> (x - m) * (x - m)).sum() / n;
		assertEquals(var, v, 0.15 * var);
		mu.setDouble(mcmc.getPos()[0]);
		// The chain's log density must match the model's once mu is set to the chain's position.
		assertEquals(g.logPdf(), mcmc.getLogPdf(), 1e-9);
	}

	/**
	 * x_i ~ N(0, tau^2) and y_i ~ N(x_i, 1): the evidence is prod N(y_i; 0, tau^2 + 1), largest at
	 * tau^2 = mean(y^2) - 1; tau has a flat prior on [0.1, 10] and is inactive for the inner inversion.
	 */
	static final double[] Y = { 2.5, -1.8, 3.1, -2.2, 0.9 };

	static Uniform hierarchicalModel(GraphicalModel g) {
		Uniform tau = new Uniform(g, "tau", new DoubleImpl(g, "lo", 0.1), new DoubleImpl(g, "hi", 10), 1, ProbabilityNode.FREE);
		tau.setActive(false);
		DoubleImpl zero = new DoubleImpl(g, "zero", 0), one = new DoubleImpl(g, "one", 1);
		for (int i = 0; i < Y.length; i++) {
			Normal x = new Normal(g, "x" + i, zero, tau, 0, ProbabilityNode.FREE);
			new Normal(g, "y" + i, x, one, Y[i], ProbabilityNode.OBSERVED);
		}
		return tau;
	}

	@Test
	public void hyperParametersMaximiseTheEvidence() {
		GraphicalModel g = new GraphicalModel("g");
		Uniform tau = hierarchicalModel(g);
		double meanY2 = Arrays.stream(Y).map(y -> y * y).average().getAsDouble();
		MAPHyperParametersForLinearGaussianModels maph = new MAPHyperParametersForLinearGaussianModels(g, new ProbabilityNode[] { tau });
		maph.refine(200);
		// With mean(y^2) = 4.95, tau = sqrt(3.95) is about 1.987, well inside [0.1, 10], so the
		// optimum is not clipped by the prior.
		assertEquals(Math.sqrt(meanY2 - 1), tau.getDouble(), 1e-5);
		assertArrayEquals(new double[] { tau.getDouble() }, maph.getHyperParameters(), 0);
		// the objective: log evidence plus the hyperprior's log density
		double logPosterior = -Math.log(9.9);
		for (double y : Y)
			logPosterior += DistributionsTest.logN(y, 0, Math.sqrt(meanY2));
		assertEquals(logPosterior, maph.logEvidence(), 1e-8);
	}

	@Test
	public void nestedFunctionSolvesTheInnerLinearParameters() {
		GraphicalModel g = new GraphicalModel("g");
		Uniform tau = hierarchicalModel(g);
		// The roles are swapped: tau is the outer parameter, and the x_i are inactive and solved
		// inside.
		tau.setActive(true);
		for (int i = 0; i < Y.length; i++)
			((Normal) g.getNode("x" + i)).setActive(false);
		// the one-argument form takes the inactive unobserved nodes as the inner parameters
		for (NestedLinearLogPdfFunction f : new NestedLinearLogPdfFunction[] { new NestedLinearLogPdfFunction(g),
				new NestedLinearLogPdfFunction(g, innerNodes(g), 1) }) {
			// With t = 1.7, shrink = 2.89 / 3.89, which is about 0.743. The expected value adds
			// tau's flat prior to each y_i's density about shrink * y_i.
			double t = 1.7, shrink = t * t / (t * t + 1);
			double expected = -Math.log(9.9);
			for (double y : Y)
				expected += DistributionsTest.logN(y, shrink * y, 1);
			assertEquals(expected, f.eval(new double[] { t }), 1e-10);
			// Evaluating leaves the inner nodes at their solved values, here shrink * 3.1.
			assertEquals(shrink * Y[2], ((Normal) g.getNode("x2")).getDouble(), 1e-10);
		}
	}

	/**
	 * The inner nodes are listed in creation order, x0 to x4.
	 */
	private static java.util.List<ProbabilityNode> innerNodes(GraphicalModel g) {
		java.util.List<ProbabilityNode> inner = new java.util.ArrayList<ProbabilityNode>();
		for (int i = 0; i < Y.length; i++)
			inner.add((ProbabilityNode) g.getNode("x" + i));
		return inner;
	}
}
