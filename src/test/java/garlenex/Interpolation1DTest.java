/*
 * Exercises LinearInterpolation1D and CubicInterpolation1D between knots and in every
 * extrapolation mode. The expected values come from functions the interpolants must reproduce
 * exactly: the broken line through the knots, a cubic with exact derivatives, a parabola on unit
 * spacing and a straight line. The tolerances are therefore near rounding.
 */
package garlenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

public class Interpolation1DTest {

	private static final double TOL = 1e-12;

	@Test
	public void linearInsideAndInEachExtrapolationMode() {
		double[] xp = { 0, 1, 10 }, fp = { 0, 1, 2 };
		LinearInterpolation1D li = new LinearInterpolation1D(xp, fp);
		assertEquals(0.5, li.eval(0.5), TOL);
		// x = 5 lies on the segment from (1, 1) to (10, 2), so the value is 1 + (5 - 1)/9.
		assertEquals(1 + 4.0 / 9, li.eval(5), TOL);
		double[] der = new double[2];
		double[] v = li.eval(new double[] { 5, 10 }, der);
		assertEquals(1 + 4.0 / 9, v[0], TOL);
		// The derivative array is filled alongside the values; on that segment the slope is 1/9.
		assertEquals(1.0 / 9, der[0], TOL);
		assertEquals(2, v[1], TOL);

		// linear extrapolation continues the end segments
		assertEquals(-1, li.eval(-1), TOL);
		// x = 11 is one past the last knot, so the end slope 1/9 is added to 2.
		assertEquals(2 + 1.0 / 9, li.eval(11), TOL);
		assertEquals(2 + 1.0 / 9, li.eval(new double[] { 11 })[0], TOL);

		li.setExtrapolation(Interpolation1D.EXTRAPOLATE_CONSTANT_END_KNOT, Double.NaN);
		assertEquals(0, li.eval(-1), TOL);
		assertEquals(2, li.eval(new double[] { 11 })[0], TOL);

		li.setExtrapolation(Interpolation1D.EXTRAPOLATE_CONSTANT_VALUE, -99);
		assertEquals(-99, li.eval(-1), TOL);
		assertEquals(-99, li.eval(new double[] { 11 })[0], TOL);

		li.setExtrapolation(Interpolation1D.EXTRAPOLATE_EXCEPTION, 0);
		try {
			li.eval(11);
			fail();
		} catch (IllegalArgumentException expected) {
		}

		// equally spaced grid: the last knot is inside the grid
		LinearInterpolation1D eq = new LinearInterpolation1D(new double[] { 0, 1, 2, 3 }, new double[] { 5, 6, 8, 11 }, -99);
		assertEquals(11, eq.eval(3), TOL);
		assertEquals(11, eq.eval(new double[] { 3 })[0], TOL);
		assertEquals(9.5, eq.eval(2.5), TOL);
		// Just past the last knot, the -99 given to the constructor is returned.
		assertEquals(-99, eq.eval(3.01), TOL);
	}

	@Test
	public void cubicInsideAndInEachExtrapolationMode() {
		// Hermite cubics with exact derivatives reproduce a cubic polynomial
		double[] xp = { -1, 0, 0.5, 2, 3 };
		double[] fp = new double[xp.length], dfdx = new double[xp.length];
		for (int i = 0; i < xp.length; i++) {
			fp[i] = cubic(xp[i]);
			dfdx[i] = 3 * xp[i] * xp[i] - 4 * xp[i] + 1;
		}
		CubicInterpolation1D ci = new CubicInterpolation1D(xp, fp, dfdx);
		double[] x = { -0.7, 0.2, 1.3, 2.9 };
		double[] der = new double[x.length];
		double[] v = ci.eval(x, der);
		for (int i = 0; i < x.length; i++) {
			assertEquals(cubic(x[i]), v[i], 1e-12);
			assertEquals(3 * x[i] * x[i] - 4 * x[i] + 1, der[i], 1e-12);
		}
		// linear extrapolation along the supplied end derivative
		assertEquals(fp[4] + dfdx[4], ci.eval(4), TOL);
		assertEquals(fp[0] - dfdx[0], ci.eval(-2), TOL);

		// without derivatives: central differences are exact for a parabola on equal spacing
		double[] xe = { 0, 1, 2, 3, 4 }, fe = { 0, 1, 4, 9, 16 };
		CubicInterpolation1D ce = new CubicInterpolation1D(xe, fe, null, Interpolation1D.EXTRAPOLATE_CONSTANT_VALUE, -99);
		assertEquals(2.5 * 2.5, ce.eval(2.5), TOL);
		assertEquals(16, ce.eval(4), TOL);
		assertEquals(-99, ce.eval(4.5), TOL);
		ce.setExtrapolation(Interpolation1D.EXTRAPOLATE_CONSTANT_END_KNOT, 0);
		assertEquals(0, ce.eval(-1), TOL);
		assertEquals(16, ce.eval(5), TOL);
		ce.setExtrapolation(Interpolation1D.EXTRAPOLATE_LINEAR, 0);
		// The end slope here is 7, the last difference 16 - 9, so x = 4.5 gives 16 + 3.5.
		assertEquals(16 + 7 * 0.5, ce.eval(4.5), TOL);
		// unequal spacing on a small scale is seen as such
		CubicInterpolation1D cu = new CubicInterpolation1D(new double[] { 400e-9, 500e-9, 700e-9, 1000e-9 }, new double[] { 400, 500, 700, 1000 });
		assertFalse(cu.isEquallySpaced());
		assertEquals(850, cu.eval(850e-9), 1e-9);
		// two knots: the line through them
		assertEquals(3, new CubicInterpolation1D(new double[] { 0, 2 }, new double[] { 1, 5 }).eval(1), TOL);
		ce.setExtrapolation(Interpolation1D.EXTRAPOLATE_EXCEPTION, 0);
		try {
			ce.eval(5);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	/**
	 * The test cubic; its derivative 3x^2 - 4x + 1 is the one supplied to the interpolant.
	 */
	private static double cubic(double x) {
		return x * x * x - 2 * x * x + x + 0.5;
	}
}
