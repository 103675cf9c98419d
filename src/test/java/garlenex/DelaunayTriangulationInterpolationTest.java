/*
 * Checks that DelaunayTriangulationInterpolation reproduces a linear function exactly inside the
 * convex hull and returns the supplied fill value outside it. The interpolant is built either from
 * scattered points or from given triangles.
 */
package garlenex;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class DelaunayTriangulationInterpolationTest {

	/** The unit square's corners and random points inside it */
	public static double[][] points(int n, long seed) {
		Random r = new Random(seed);
		double[][] p = new double[n][];
		// The four fixed corners make the convex hull the unit square, whatever the random points
		// are.
		p[0] = new double[] { 0, 0 };
		p[1] = new double[] { 1, 0 };
		p[2] = new double[] { 1, 1 };
		p[3] = new double[] { 0, 1 };
		for (int i = 4; i < n; i++)
			p[i] = new double[] { r.nextDouble(), r.nextDouble() };
		return p;
	}

	@Test
	public void reproducesAPlaneInsideTheHull() {
		double[][] p = points(30, 1);
		double[] f = new double[p.length];
		for (int i = 0; i < p.length; i++)
			f[i] = 2 + 3 * p[i][0] - 4 * p[i][1];
		DelaunayTriangulationInterpolation d = new DelaunayTriangulationInterpolation(p, f, -99);
		// The first five points lie inside or on the square; x = 1.2 and x = -0.01 lie outside.
		double[] x = { 0.1, 0.5, 0.93, 1, 0, 1.2, -0.01 }, y = { 0.2, 0.5, 0.07, 1, 0.5, 0.5, 0.3 };
		double[] v = d.eval(x, y);
		for (int i = 0; i < 5; i++)
			assertEquals(2 + 3 * x[i] - 4 * y[i], v[i], 1e-12);
		assertEquals(-99, v[5], 0);
		assertEquals(-99, v[6], 0);

		// new values at the same points
		double[] g = new double[p.length];
		for (int i = 0; i < p.length; i++)
			g[i] = -p[i][0] + p[i][1];
		// setF replaces the values but keeps the points, so the plane -x + y gives 0.2 at (0.1,
		// 0.3).
		d.setF(g);
		assertEquals(0.3 - 0.1, d.eval(new double[] { 0.1 }, new double[] { 0.3 })[0], 1e-12);

		// given triangles: two halves of the square, exact on the plane z = x + y
		DelaunayTriangulationInterpolation two = new DelaunayTriangulationInterpolation(new int[][] { { 0, 1, 2 }, { 0, 2, 3 } },
				new double[][] { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } }, new double[] { 0, 1, 2, 1 }, Double.NaN);
		// (0.6, 0.3) lies in the triangle {0, 1, 2}, where z = x + y gives 0.9.
		assertEquals(0.9, two.eval(new double[] { 0.6 }, new double[] { 0.3 })[0], 1e-15);
		assertEquals(Double.NaN, two.eval(new double[] { 2 }, new double[] { 0 })[0], 0);
	}
}
