package welvaRo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class WelvaRoTest {

	private static final double[][] SAMPLES = { { 0 }, { 1 }, { 3 } };

	@Test
	public void sampleDensities() {
		// summed squared distances: 10, 5, 13; their mean is 28/3
		double d0 = Math.exp(-10 * 3 / 56.0), d1 = Math.exp(-5 * 3 / 56.0), d2 = Math.exp(-13 * 3 / 56.0);
		assertArrayEquals(new double[] { (d0 - d2) / (d1 - d2), 1, 0 }, WelvaRo.sampleDensity(SAMPLES), 1e-12);
		// linear score: (S - Smax) / (Smin - Smax)
		assertArrayEquals(new double[] { 3 / 8.0, 1, 0 }, WelvaRo.sampleLogDensity(SAMPLES), 1e-12);
	}

	@Test
	public void sortIndexOrdersAscending() {
		Random r = new Random(3);
		double[] a = new double[200];
		for (int i = 0; i < a.length; i++)
			a[i] = r.nextInt(50);
		// 200 draws from 50 values force ties. Only non-decreasing order and that idx is a
		// permutation are checked, not the order within ties.
		int[] idx = WelvaRo.sortIndex(a);
		boolean[] seen = new boolean[a.length];
		for (int i = 0; i < a.length; i++) {
			seen[idx[i]] = true;
			if (i > 0)
				assertTrue(a[idx[i - 1]] <= a[idx[i]]);
		}
		for (boolean s : seen)
			assertTrue(s);
	}

	@Test
	public void matlabRGBMatrixMapsTheRange() {
		double[] values = { 2, 4, 6 };
		// One RGB row per value, from the lowest to the highest.
		double[][] rgb = WelvaRo.matlabRGBMatrix(values);
		assertArrayEquals(new double[] { 0.5, 0, 0 }, rgb[0], 1e-12);
		assertArrayEquals(new double[] { 2.5 - 1.9696, 1, 1.9696 - 1.5 }, rgb[1], 1e-12);
		assertArrayEquals(new double[] { 0, 0, 4.5 - 3.9392 }, rgb[2], 1e-12);
		// the caller's values stay as they were
		assertArrayEquals(new double[] { 2, 4, 6 }, values, 0);
	}

	@Test
	public void lineDensityFollowsTheLine() {
		double[] xGrid = new double[13], yGrid = new double[9];
		for (int i = 0; i < xGrid.length; i++)
			xGrid[i] = 0.5 * i;
		for (int j = 0; j < yGrid.length; j++)
			yGrid[j] = 0.5 * j;
		// a straight line from (2,2) to (4,2), far from the origin
		double[][] line = { { 2, 3, 4 }, { 2, 2, 2 } };
		// dens is indexed [x][y]. [6][4] is (3, 2) in the middle of the line, and [8][4] and
		// [4][4] are the ends (4, 2) and (2, 2).
		double[][] dens = WelvaRo.lineDensityPlot(line, xGrid, yGrid, new double[] { 3.25, 1.25 }, 9, 1);
		// one slice: normalised by the global maximum, which lies on the line
		assertEquals(1, dens[6][4], 0.05);
		assertTrue(dens[8][4] > 0.7);
		assertTrue(dens[4][4] > 0.7);
		// nothing at the origin or away from the line
		assertEquals(0, dens[0][0], 1e-6);
		assertEquals(0, dens[6][0], 1e-6);

		// three slices of the angle counter-clockwise from +x, the line ending inside the third: each is normalised by its own maximum
		double[] xs = new double[31], ys = new double[25], centre = { 0.05, 0.05 };
		for (int i = 0; i < xs.length; i++)
			xs[i] = -1.5 + 0.1 * i;
		for (int j = 0; j < ys.length; j++)
			ys[j] = -1.2 + 0.1 * j;
		// An elliptic arc from angle 2.6 to 4.34 rad. The sector edges are at 2.09 and 4.19, so
		// the arc crosses into the third sector only near its end.
		double[][] arc = new double[2][30];
		for (int i = 0; i < 30; i++) {
			arc[0][i] = Math.cos(2.6 + 0.06 * i);
			arc[1][i] = 0.8 * Math.sin(2.6 + 0.06 * i);
		}
		dens = WelvaRo.lineDensityPlot(arc, xs, ys, centre, 40, 3);
		double[] max = new double[3];
		for (int i = 0; i < xs.length; i++)
			for (int j = 0; j < ys.length; j++) {
				double angle = Math.atan2(ys[j] - centre[1], xs[i] - centre[0]);
				// Sector index 0 to 2 from the angle about centre, mapped into [0, 2π).
				int k = (int) ((angle < 0 ? angle + 2 * Math.PI : angle) / (2 * Math.PI / 3));
				max[k] = Math.max(max[k], dens[i][j]);
			}
		// Each sector's maximum is exactly 1, including the first, which the arc never enters.
		assertArrayEquals(new double[] { 1, 1, 1 }, max, 1e-12);
	}
}
