/*
 * Checks that the Hooke and Jeeves search on a quadratic bowl stops at the lowest point of its
 * rectangular domain when the unconstrained minimum lies outside it.
 */
package seed.optimization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import seed.digeom.Function;
import seed.digeom.RectangularDomain;

public class HookeAndJeevesTest {

	/** (x + 3)^2 + (y - 1)^2, finite everywhere, on the domain [0, 5] x [-10, 10] */
	private static Function bowl() {
		Function f = new Function() {
			@Override
			public double eval(double[] x) {
				return (x[0] + 3) * (x[0] + 3) + (x[1] - 1) * (x[1] - 1);
			}

			@Override
			public int domainDim() {
				return 2;
			}
		};
		f.setDomain(new RectangularDomain(new double[][] { { 0, 5 }, { -10, 10 } }, new String[] { "x", "y" }));
		return f;
	}

	@Test
	public void findsTheLowestPointInsideTheDomain() {
		Function f = bowl();
		IOptimizer opt = new HookeAndJeeves(f);
		// init takes the start point together with its value, here (4 + 3)^2 + (-6 - 1)^2 = 98.
		opt.init(new double[] { 4, -6 }, f.eval(new double[] { 4, -6 }));
		for (int i = 0; i < 200; i++)
			opt.refine();
		// the free minimum (-3, 1) lies outside: the search stops on the boundary x = 0
		assertArrayEquals(new double[] { 0, 1 }, opt.getCurrentPos(), 1e-9);
		// At (0, 1) the bowl gives (0 + 3)^2 + 0 = 9.
		assertEquals(9, opt.getCurrentValue(), 1e-12);
	}
}
