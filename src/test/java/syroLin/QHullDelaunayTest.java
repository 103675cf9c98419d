/*
 * Tests the native Delaunay triangulation, whose library is loaded once before any test. The first
 * test checks triangle count, index coverage and total area for 25 generated points, and compares
 * the reshaped output with the plain one; the second runs main and checks the binary index file it
 * writes.
 */
package syroLin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Set;

import oneLiners.AsciiMatrixFile;

import org.junit.BeforeClass;
import org.junit.Test;

import garlenex.DelaunayTriangulationInterpolationTest;

public class QHullDelaunayTest {

	@BeforeClass
	public static void load() {
		System.loadLibrary("qHullTriangulate");
	}

	@Test
	public void trianglesUseEveryPointAndCoverTheHull() {
		double[][] p = DelaunayTriangulationInterpolationTest.points(25, 2);
		int[][] tri = QHullDelaunay.qHullTriangulate(p, false);
		// a triangulation of n points with h on the hull has 2n - h - 2 triangles
		assertEquals(2 * 25 - 4 - 2, tri.length);
		Set<Integer> used = new HashSet<Integer>();
		double area = 0;
		for (int[] t : tri) {
			assertEquals(3, t.length);
			for (int k : t)
				used.add(k);
			double[] a = p[t[0]], b = p[t[1]], c = p[t[2]];
			// Half the absolute cross product of edges ab and ac gives each triangle's area.
			area += Math.abs((b[0] - a[0]) * (c[1] - a[1]) - (c[0] - a[0]) * (b[1] - a[1])) / 2;
		}
		assertEquals(25, used.size());
		assertEquals(1, area, 1e-12);

		// With true the result is three rows, row r holding vertex r of every triangle.
		int[][] reshaped = QHullDelaunay.qHullTriangulate(p, true);
		assertEquals(3, reshaped.length);
		for (int t = 0; t < tri.length; t++)
			assertArrayEquals(tri[t], new int[] { reshaped[0][t], reshaped[1][t], reshaped[2][t] });
	}

	@Test
	public void mainWritesTheIndexFile() throws Exception {
		double[][] p = { { 0, 0 }, { 2, 0 }, { 0, 2 }, { 2, 2 }, { 1, 0.8 } };
		AsciiMatrixFile.mustWrite("/tmp/points.txt", p, false);
		// Deleting the old file keeps the test from passing on stale output.
		new File("/tmp/idxs2.bin").delete();
		QHullDelaunay.main(new String[0]);
		try (DataInputStream in = new DataInputStream(new FileInputStream("/tmp/idxs2.bin"))) {
			assertEquals(3, in.readInt());
			int n = in.readInt();
			// Five points with four on the hull give 2 * 5 - 4 - 2 = 4 triangles.
			assertEquals(4, n);
			for (int i = 0; i < 3 * n; i++) {
				double k = in.readDouble();
				assertTrue(k >= 0 && k < p.length && k == Math.rint(k));
			}
		}
	}
}
