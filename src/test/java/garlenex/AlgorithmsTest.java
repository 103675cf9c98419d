package garlenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AlgorithmsTest {

	private static final double TOL = 1e-12;

	@Test
	public void vectorOperationsAndTransforms() {
		double[] a = { 1, 2, 3 }, b = { -2, 0.5, 4 };
		assertEquals(-2 + 1 + 12, Algorithms.dot(a, b), TOL);
		// Worked: (2*4 - 3*0.5, 3*(-2) - 1*4, 1*0.5 - 2*(-2)) = (6.5, -10, 4.5).
		assertArrayEquals(new double[] { 2 * 4 - 3 * 0.5, 3 * -2 - 1 * 4, 1 * 0.5 - 2 * -2 }, Algorithms.cross(a, b), TOL);
		assertEquals(Math.sqrt(14), Algorithms.veclength(a), TOL);
		assertEquals(1, Algorithms.veclength(Algorithms.reNorm(a.clone())), TOL);
		// distance of (0,3,4) from the x axis is 5
		assertEquals(5, Algorithms.distLinePoint(new double[] { 0, 0, 0 }, new double[] { 1, 0, 0 }, new double[] { 0, 3, 4 }), TOL);

		// a quarter turn about z takes x to y
		double[][] rot = Algorithms.rotationMatrix(new double[] { 0, 0, 1 }, Math.PI / 2);
		assertArrayEquals(new double[] { 0, 1, 0 }, Algorithms.rotateVector(rot, new double[] { 1, 0, 0 }), TOL);

		// local axes rotated a quarter turn about z, origin at (1,1,1)
		double[][] axes = { { 0, 1, 0 }, { -1, 0, 0 }, { 0, 0, 1 } };
		// The rows of axes are the local x, y and z axes in global coordinates.
		double[][] trans = Algorithms.transformationMatrix(axes);
		double[] origo = { 1, 1, 1 }, rg = { 1, 3, 2 };
		// rg - origo = (0, 2, 1). Dotting it with the three rows gives 2, 0 and 1.
		double[] rl = Algorithms.coordinateTransform(trans, origo, rg);
		assertArrayEquals(new double[] { 2, 0, 1 }, rl, TOL);
		assertArrayEquals(rg, Algorithms.coordinateTransformInverse(Algorithms.inv3x3(trans), origo, rl), TOL);
	}

	@Test
	public void smallMatrices() {
		double[][] m3 = { { 2, -1, 0 }, { 1, 3, 2 }, { 0, 1, 4 } };
		// Expanding along the first row: 2*(3*4 - 2*1) + 1*(1*4 - 2*0) = 24.
		assertEquals(2 * (12 - 2) + 1 * (4 - 0), Algorithms.det3x3(m3), TOL);
		assertIdentity(mul(m3, Algorithms.inv3x3(m3)));

		double[][] m2 = { { 4, 7 }, { 2, 6 } };
		assertEquals(10, Algorithms.det2x2(m2), TOL);
		assertIdentity(mul(m2, Algorithms.inv2x2(m2)));

		double[][] s = { { 2, 1 }, { 1, 2 } };
		// e[0] and e[1] are unit eigenvectors, and e[2] holds their eigenvalues, largest first.
		double[][] e = Algorithms.eigenVecsAndVals2x2(s);
		assertArrayEquals(new double[] { 3, 1 }, e[2], TOL);
		for (int k = 0; k < 2; k++) {
			double[] v = e[k];
			assertEquals(1, Math.hypot(v[0], v[1]), TOL);
			assertEquals(e[2][k] * v[0], s[0][0] * v[0] + s[0][1] * v[1], TOL);
			assertEquals(e[2][k] * v[1], s[1][0] * v[0] + s[1][1] * v[1], TOL);
		}
	}

	@Test
	public void oneDimensionalSearches() {
		Algorithms.IFunction parabola = x -> (x - 2) * (x - 2) + 1;
		// f(1) = 2 is below both f(0) = 5 and f(5) = 10, so the triple brackets the minimum. Each
		// call narrows it in place.
		double[] xt = { 0, 1, 5 }, ft = { parabola.eval(0), parabola.eval(1), parabola.eval(5) };
		for (int i = 0; i < 100; i++)
			Algorithms.gssearch(xt, ft, parabola);
		assertEquals(2, xt[1], 1e-6);

		xt = new double[] { 0, 1, 5 };
		ft = new double[] { parabola.eval(0), parabola.eval(1), parabola.eval(5) };
		// A parabolic step is exact on a parabola, so one call lands on x = 2.
		assertTrue(Algorithms.parabolicsearch(xt, ft, parabola));
		assertEquals(2, xt[1], TOL);

		Algorithms.IFunction g = x -> x * x - 2;
		// g changes sign between 0 and 2. Sixty halvings of that width leave far less than the
		// 1e-12 tolerance.
		double[] xv = { 0, 1, 2 }, fv = { g.eval(0), g.eval(1), g.eval(2) };
		for (int i = 0; i < 60; i++)
			Algorithms.bisect(xv, fv, g);
		assertEquals(Math.sqrt(2), xv[1], 1e-12);

		double[] xcur = { 1 }, fcur = { g.eval(1) };
		for (int i = 0; i < 20; i++)
			Algorithms.newton1D(g, xcur, fcur, 1e-8);
		assertEquals(Math.sqrt(2), xcur[0], 1e-9);

		xcur = new double[] { 5 };
		fcur = new double[] { parabola.eval(5) };
		Algorithms.optNewton1D(parabola, xcur, fcur, 1e-3);
		assertEquals(2, xcur[0], 1e-6);
	}

	@Test
	public void rungeKuttaAndTrapz() {
		// dx/dt = t from x(1) = 0 has x = (t^2 - 1)/2, which RK4 follows exactly
		double[][] traj = Algorithms.rungeKutta((x, t, dxdt) -> dxdt[0] = t, new double[] { 0 }, 1.0, 0.25, 9);
		// traj[0] holds the times, from 1 in steps of 0.25, and traj[1] the state. Nine points
		// reach t = 3.
		for (int i = 0; i < 9; i++) {
			double t = 1.0 + 0.25 * i;
			assertEquals(t, traj[0][i], TOL);
			assertEquals((t * t - 1) / 2, traj[1][i], TOL);
		}
		// dx/dt = x: e^t to RK4's accuracy
		traj = Algorithms.rungeKutta((x, t, dxdt) -> dxdt[0] = x[0], new double[] { 1 }, 0.0, 0.01, 101);
		// 100 steps of 0.01 reach t = 1, where x = e.
		assertEquals(Math.E, traj[1][100], 1e-9);

		// trapz is exact on a straight line: integral of 3x+1 over [0,2] is 8
		double[] f = new double[21];
		for (int i = 0; i < f.length; i++)
			f[i] = 3 * 0.1 * i + 1;
		// 21 samples spaced 0.1 cover exactly [0, 2].
		assertEquals(8, Algorithms.trapz(f, 0.1), TOL);

		// central differences are exact on a straight line, also on an uneven grid
		assertArrayEquals(new double[] { 2, 2, 2, 2 }, Algorithms.der(new double[] { 0, 1, 3, 3.5 }, new double[] { 1, 3, 7, 8 }), TOL);
	}

	@Test
	public void ellipticIntegrals() {
		// reference values of K(m) and E(m), m = 1/2; K(0) = E(0) = pi/2
		assertEquals(1.8540746773013719, Algorithms.ellipticK(0.5), 3e-8);
		assertEquals(1.3506438810476755, Algorithms.ellipticE(0.5), 3e-8);
		assertEquals(Math.PI / 2, Algorithms.ellipticK(0), 3e-8);
		assertEquals(Math.PI / 2, Algorithms.ellipticE(0), 3e-8);
	}

	@Test
	public void statistics() {
		double[] x = { 1, 2, 3, 4, 6 };
		double[] y = new double[x.length], z = { 2, 1, 4, 3, 5 };
		for (int i = 0; i < x.length; i++)
			y[i] = 2 * x[i] + 1;
		// The values sum to 16, so the mean is 16 / 5 = 3.2.
		assertEquals(3.2, Algorithms.mean(x), TOL);
		// population variance: mean of squares less the squared mean
		assertEquals((1 + 4 + 9 + 16 + 36) / 5.0 - 3.2 * 3.2, Algorithms.var(x), TOL);
		assertEquals(Math.sqrt(Algorithms.var(x)), Algorithms.std(x), TOL);
		// y = 2x + 1, so its covariance with x is twice the variance of x.
		assertEquals(2 * Algorithms.var(x), Algorithms.cov(x, y), TOL);
		assertEquals(1, Algorithms.corr(x, x), TOL);
		assertEquals(1, Algorithms.corr(x, y), TOL);
		assertEquals(-1, Algorithms.corr(x, new double[] { -1, -2, -3, -4, -6 }), TOL);
		// Pearson's r by hand: sum(dx*dz) / sqrt(sum dx^2 * sum dz^2) about the means 3.2 and 3
		assertEquals(10.0 / Math.sqrt(14.8 * 10), Algorithms.corr(x, z), TOL);
		// lineFit gives the intercept first, then the slope: y = 1 + 2x.
		assertArrayEquals(new double[] { 1, 2 }, Algorithms.lineFit(x, y), TOL);

		// Three bins at 0, 1 and 2. The largest value, 2, is counted in the last bin, so the
		// counts are 4, 2 and 1.
		double[][] h = Algorithms.hist(new double[] { 0, 0.1, 0.5, 0.9, 1, 1, 2 }, 3);
		assertArrayEquals(new double[] { 0, 1, 2 }, h[0], TOL);
		assertArrayEquals(new double[] { 4, 2, 1 }, h[1], TOL);
	}

	@Test
	public void sortWithIndex() {
		double[] a = { 10, 5, 20, -1, 7 };
		double[] orig = a.clone();
		int[] ia = new int[a.length];
		// ia receives, for each sorted place, the original index of its value; -1 was at index 3.
		Algorithms.quicksort(a, ia);
		assertArrayEquals(new double[] { -1, 5, 7, 10, 20 }, a, 0);
		assertArrayEquals(new int[] { 3, 1, 4, 0, 2 }, ia);
		// Reordering the untouched copy by ia must reproduce the sorted array.
		Algorithms.order(orig, ia);
		assertArrayEquals(a, orig, 0);
	}

	@Test
	public void contouring() {
		// contours of a linear function are exact: every end point lies on x + 2y = 2.2
		double[] xp = { 0, 1, 2, 3 }, yp = { 0, 0.5, 1, 1.5 };
		double[][] fp = new double[xp.length][yp.length];
		for (int i = 0; i < xp.length; i++)
			for (int j = 0; j < yp.length; j++)
				fp[i][j] = xp[i] + 2 * yp[j];
		double[][][] segs = Algorithms.contour(xp, yp, fp, 2.2);
		// The level 2.2 crosses at least three cells of this grid.
		assertTrue(segs.length >= 3);
		for (double[][] s : segs)
			for (double[] p : s)
				assertEquals(2.2, p[0] + 2 * p[1], TOL);

		double[][] line = Algorithms.contourTrace(xp, yp, fp, 1, 0, 2.2);
		// The traced line joins all the segments end to end, so it has one point more than there
		// are segments.
		assertEquals(segs.length + 1, line[0].length);
		for (int i = 0; i < line[0].length; i++)
			assertEquals(2.2, line[0][i] + 2 * line[1][i], TOL);

		// saddle cell (case 10) with dx != dy: the bottom-edge point is at x = dx/2
		double[][][] saddle = Algorithms.contourSegment(0, 0, 2, 1, 0, 1, 0, 1, 0.5, null);
		assertArrayEquals(new double[] { 0, 0.5 }, saddle[0][0], TOL);
		assertArrayEquals(new double[] { 1, 1 }, saddle[0][1], TOL);
		assertArrayEquals(new double[] { 1, 0 }, saddle[1][0], TOL);
		assertArrayEquals(new double[] { 2, 0.5 }, saddle[1][1], TOL);
	}

	@Test
	public void rayIntersections() {
		// line along x through (-5,0,0) and a cylinder of radius 2 about the z axis
		double[] t = Algorithms.cylinderLineIntersection(new double[] { -5, 0, 0 }, new double[] { 1, 0, 0 },
				new double[] { 0, 0, 0 }, new double[] { 0, 0, 1 }, 4);
		// The last argument is the squared radius. x = -5 + t meets x = 2 at t = 7 and x = -2 at t
		// = 3. At y = 3 the line passes outside radius 2, giving an empty array.
		assertArrayEquals(new double[] { 7, 3 }, t, TOL);
		// a line that misses
		assertEquals(0, Algorithms.cylinderLineIntersection(new double[] { -5, 3, 0 }, new double[] { 1, 0, 0 },
				new double[] { 0, 0, 0 }, new double[] { 0, 0, 1 }, 4).length);

		// 45 degree cone about z with its vertex at the origin, met at z = 1 where x = +-1
		t = Algorithms.coneLineIntersection(new double[] { -5, 0, 1 }, new double[] { 1, 0, 0 },
				new double[] { 0, 0, 0 }, new double[] { 0, 0, 1 }, Math.PI / 4);
		// x = -5 + t reaches x = -1 at t = 4 and x = 1 at t = 6.
		assertArrayEquals(new double[] { 4, 6 }, t, TOL);
	}

	private static double[][] mul(double[][] a, double[][] b) {
		double[][] c = new double[a.length][b[0].length];
		for (int i = 0; i < a.length; i++)
			for (int j = 0; j < b[0].length; j++)
				for (int k = 0; k < b.length; k++)
					c[i][j] += a[i][k] * b[k][j];
		return c;
	}

	private static void assertIdentity(double[][] m) {
		for (int i = 0; i < m.length; i++)
			for (int j = 0; j < m.length; j++)
				assertEquals(i == j ? 1 : 0, m[i][j], TOL);
	}
}
