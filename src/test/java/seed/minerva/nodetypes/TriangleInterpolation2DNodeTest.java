/*
 * Checks that TriangleInterpolation2DNode gives the same values whether its triangulation comes
 * from the native library or from the pure-Java path, chosen by a system property. It also checks
 * that inside the hull of the knots a plane is reproduced exactly and that outside it the node
 * returns its given value. The helper builds a fresh model on each call, interpolates the plane at
 * the query points, swaps in new knot values and interpolates again, returning both results joined
 * into one array.
 */
package seed.minerva.nodetypes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import garlenex.DelaunayTriangulationInterpolationTest;

import seed.minerva.DoubleArrayImpl;
import seed.minerva.GraphicalModel;

public class TriangleInterpolation2DNodeTest {

	/**
	 * Sets the property before the node is built and clears it in finally, so a failure cannot
	 * leak the choice into other tests; the returned array holds the plane results first, then the
	 * results with z2.
	 */
	private static double[] eval(String libraryFile, double[][] p, double[] x, double[] y, double[] z2) {
		String key = "minerva.qhull.triangulate.libraryFile";
		System.setProperty(key, libraryFile);
		try {
			GraphicalModel g = new GraphicalModel("g");
			double[] xs = new double[p.length], ys = new double[p.length], zs = new double[p.length];
			for (int i = 0; i < p.length; i++) {
				xs[i] = p[i][0];
				ys[i] = p[i][1];
				// Knot values on the plane 2 + 3x - 4y.
				zs[i] = 2 + 3 * xs[i] - 4 * ys[i];
			}
			DoubleArrayImpl z = new DoubleArrayImpl(g, "z", zs);
			TriangleInterpolation2DNode node = new TriangleInterpolation2DNode(g, "tri", new DoubleArrayImpl(g, "x", xs),
					new DoubleArrayImpl(g, "y", ys), z, -1);
			double[] first = node.eval(x, y);
			// The second evaluation shows the node follows the changed knot values.
			z.setDoubleArray(z2);
			double[] second = node.eval(x, y);
			double[] ret = new double[2 * x.length];
			System.arraycopy(first, 0, ret, 0, x.length);
			System.arraycopy(second, 0, ret, x.length, x.length);
			return ret;
		} finally {
			System.clearProperty(key);
		}
	}

	@Test
	public void nativeAndPureJavaTriangulationsAgree() {
		double[][] p = DelaunayTriangulationInterpolationTest.points(40, 3);
		double[] x = new double[50], y = new double[50];
		for (int i = 0; i < 50; i++) {
			// 7 and 13 share no factor with 50, so each i gives a different position; values run
			// from -0.1 to 1.1, putting some points outside the unit square. For i = 1, x = -0.1 +
			// 1.2·7/49.
			x[i] = -0.1 + 1.2 * ((i * 7) % 50) / 49.0;
			y[i] = -0.1 + 1.2 * ((i * 13) % 50) / 49.0;
		}
		double[] z2 = new double[p.length];
		for (int i = 0; i < p.length; i++)
			z2[i] = p[i][0] * p[i][1];
		// the native path is taken: it does not fall back to the pure-Java one with a warning
		PrintStream err = System.err;
		// Captures System.err, restored in finally, so any warning text can be checked to be
		// empty.
		ByteArrayOutputStream warnings = new ByteArrayOutputStream();
		System.setErr(new PrintStream(warnings));
		double[] qhull;
		try {
			qhull = eval("default", p, x, y, z2);
		} finally {
			System.setErr(err);
		}
		assertEquals("", warnings.toString());
		double[] java = eval("disabled", p, x, y, z2);
		assertArrayEquals(qhull, java, 1e-12);
		// a plane is reproduced inside the unit square, the hull
		boolean outside = false;
		for (int i = 0; i < x.length; i++)
			if (x[i] < 0 || x[i] > 1 || y[i] < 0 || y[i] > 1) {
				outside = true;
				assertEquals(-1, qhull[i], 0);
			} else
				assertEquals(2 + 3 * x[i] - 4 * y[i], qhull[i], 1e-12);
		// Makes sure at least one point outside the hull was actually checked.
		assertTrue(outside);
	}
}
