/*
 * Tests LinearInterpolation2D, CubicInterpolation2D and CubicInterpolation2DCallback on a 5-by-4
 * unequally spaced grid. Each is checked against a function it must reproduce to rounding. For the
 * bilinear function, difference estimates of the derivatives are exact; for the bicubic one,
 * derivatives are supplied as grids or as callbacks. Outside the grid, the grid classes built
 * without a fill value give NaN, the callback class gives negative infinity, and a value passed to
 * the constructor is returned where one is given.
 */
package garlenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Interpolation2DTest {

	private static final double[] XP = { 0, 0.5, 1, 1.5, 2 }, YP = { -1, 0, 1, 2 };
	/**
	 * The query points include the far grid corner (2, 2) and points close to the edges.
	 */
	private static final double[] X = { 0.1, 0.75, 1.9, 2, 0.3 }, Y = { -0.8, 0.4, 1.7, 2, 1 };

	/** f = 1 + 2x - y + 3xy: bilinear, so every finite difference on the grid is exact */
	private static double bilinear(double x, double y) {
		return 1 + 2 * x - y + 3 * x * y;
	}

	/** a bicubic polynomial with its derivatives df/dx, df/dy, d2f/dxdy */
	private static double[] bicubic(double x, double y) {
		return new double[] { x * x * x * y * y - x * y * y * y + 2 * x * x,
				3 * x * x * y * y - y * y * y + 4 * x,
				2 * x * x * x * y - 3 * x * y * y,
				6 * x * x * y - 3 * y * y };
	}

	/**
	 * Grid of bilinear values when k is negative, otherwise component k of bicubic (0 value, 1
	 * df/dx, 2 df/dy, 3 d2f/dxdy). The first index follows XP and the second follows YP.
	 */
	private static double[][] grid(int k) {
		double[][] f = new double[XP.length][YP.length];
		for (int i = 0; i < XP.length; i++)
			for (int j = 0; j < YP.length; j++)
				f[i][j] = k < 0 ? bilinear(XP[i], YP[j]) : bicubic(XP[i], YP[j])[k];
		return f;
	}

	@Test
	public void bilinearIsExactOnBilinearFunctions() {
		LinearInterpolation2D li = new LinearInterpolation2D(XP, YP, grid(-1));
		double[] v = li.eval(X, Y);
		for (int i = 0; i < X.length; i++)
			assertEquals(bilinear(X[i], Y[i]), v[i], 1e-12);
		assertTrue(Double.isNaN(li.eval(2.1, 0)));
		assertEquals(7, new LinearInterpolation2D(XP, YP, grid(-1), 7).eval(0, -1.5), 0);
	}

	@Test
	public void bicubicIsExactWithDerivatives() {
		// differences estimate the derivatives: exact for a bilinear function
		CubicInterpolation2D cb = new CubicInterpolation2D(XP, YP, grid(-1));
		// Each row receives df/dx, df/dy and d2f/dxdy at one query point.
		double[][] der = new double[X.length][3];
		double[] v = cb.eval(X, Y, der);
		for (int i = 0; i < X.length; i++) {
			assertEquals(bilinear(X[i], Y[i]), v[i], 1e-12);
			// For 1 + 2x - y + 3xy: df/dx = 2 + 3y, df/dy = -1 + 3x and d2f/dxdy = 3.
			assertEquals(2 + 3 * Y[i], der[i][0], 1e-12);
			assertEquals(-1 + 3 * X[i], der[i][1], 1e-12);
			assertEquals(3, der[i][2], 1e-12);
		}
		assertTrue(Double.isNaN(cb.eval(-0.1, 0)));

		// supplied derivatives: exact for a bicubic polynomial
		CubicInterpolation2D cc = new CubicInterpolation2D(XP, YP, grid(0), grid(1), grid(2), grid(3), -5);
		for (int i = 0; i < X.length; i++) {
			double[] d = new double[3];
			double[] exact = bicubic(X[i], Y[i]);
			assertEquals(exact[0], cc.eval(X[i], Y[i], d), 1e-12);
			for (int k = 0; k < 3; k++)
				assertEquals(exact[k + 1], d[k], 1e-11);
		}
		assertEquals(-5, cc.eval(0, 2.5), 0);
	}

	@Test
	public void callbackBicubicIsExact() {
		CubicInterpolation2DCallback cb = new CubicInterpolation2DCallback(XP, YP,
				(x, y) -> bicubic(x, y)[0], (x, y) -> bicubic(x, y)[1],
				(x, y) -> bicubic(x, y)[2], (x, y) -> bicubic(x, y)[3]);
		double[][] der = new double[X.length][3];
		double[] v = cb.eval(X, Y, der);
		for (int i = 0; i < X.length; i++) {
			double[] exact = bicubic(X[i], Y[i]);
			assertEquals(exact[0], v[i], 1e-12);
			for (int k = 0; k < 3; k++)
				assertEquals(exact[k + 1], der[i][k], 1e-11);
		}
		assertEquals(Double.NEGATIVE_INFINITY, cb.eval(3, 0), 0);

		// without derivative callbacks the differences are exact for a bilinear function
		CubicInterpolation2DCallback cl = new CubicInterpolation2DCallback(XP, YP, new CubicInterpolation2DCallback.Function2D() {
			@Override
			public double eval(double x, double y) {
				return bilinear(x, y);
			}
		});
		for (int i = 0; i < X.length; i++)
			assertEquals(bilinear(X[i], Y[i]), cl.eval(X[i], Y[i]), 1e-12);
	}
}
