package seed.mcmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import seed.digeom.Function;
import seed.digeom.RectangularDomain;

public class MetropolisHastingsSamplerTest {

	@Test
	public void staysInTheDomainAndSamplesAFlatDensityUniformly() {
		// log density 0 everywhere, on the domain [0, 1]: the chain must sample the uniform distribution
		Function flat = new Function() {
			@Override
			public double eval(double[] x) {
				return 0;
			}

			@Override
			public int domainDim() {
				return 1;
			}
		};
		flat.setDomain(new RectangularDomain(new double[][] { { 0, 1 } }, new String[] { "x" }));
		MetropolisHastingsSampler mh = new MetropolisHastingsSampler(flat, new GaussianProposalRMW(1), new double[] { 0.5 },
				new AdaptiveMetropolisAdapter());
		// These 1000 iterations are run before counting, so the start at 0.5 and the early steps
		// do not weigh on the mean.
		mh.iterate(1000);
		int n = 40000;
		double sum = 0;
		for (int i = 0; i < n; i++) {
			mh.iterate();
			double x = mh.getPos()[0];
			assertTrue(x >= 0 && x <= 1);
			sum += x;
		}
		// uniform: mean 1/2, sd 1/sqrt(12); an autocorrelation time of up to 40
		assertEquals(0.5, sum / n, 5 * Math.sqrt(40.0 / 12 / n));
	}
}
