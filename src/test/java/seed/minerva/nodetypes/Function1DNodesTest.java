/*
 * Tests 1-D scalar function nodes: a constant, a Gaussian, their sum, product and threshold
 * switch, nodes that evaluate a function at the points in an array node, interpolation in linear
 * and cubic modes with the files they dump, and a function given by an expression string with
 * parameters. Results are compared with closed forms at the points in X, and each group is checked
 * again after an input node changes. The dump test writes into the TemporaryFolder and reads back
 * the text and binary files.
 */
package seed.minerva.nodetypes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import garlenex.Interpolation1D;

import oneLiners.AsciiMatrixFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import seed.minerva.DoubleArrayImpl;
import seed.minerva.DoubleImpl;
import seed.minerva.GraphicalModel;
import seed.minerva.StringArrayImpl;
import seed.minerva.StringImpl;

public class Function1DNodesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Holds points on both sides of the switch threshold 0.25 and of the Gaussian centre 0.5.
	 */
	private static final double[] X = { -1, 0, 0.5, 2 };

	@Test
	public void combinedFunctionsAndTheirEvaluation() {
		GraphicalModel g = new GraphicalModel("g");
		ScalarFunction1DConstant three = new ScalarFunction1DConstant("three");
		g.add(three);
		three.setConnection("value", new DoubleImpl(g, "3", 3));
		DoubleImpl centre = new DoubleImpl(g, "centre", 0.5);
		// Arguments as used here: centre, FWHM (null, so sigma is used), sigma, height and offset;
		// with sigma 2 the expected value is 1 + 4·exp(-(x - 0.5)²/8).
		Gaussian1D gauss = new Gaussian1D(g, "gauss", centre, null, new DoubleImpl(g, "sigma", 2), new DoubleImpl(g, "height", 4),
				new DoubleImpl(g, "offset", 1));
		ScalarFunction1DSum sum = new ScalarFunction1DSum(g, "sum", gauss, three);
		ScalarFunction1DMul mul = new ScalarFunction1DMul(g, "mul", gauss, three);
		// Points below 0.25 take the first function, three, and the rest take the Gaussian; X has
		// no point exactly at 0.25.
		ScalarFunction1DSwitch sw = new ScalarFunction1DSwitch(g, "switch", three, gauss, 0.25);

		double[] gv = gauss.eval(X), sv = sum.eval(X), mv = mul.eval(X), wv = sw.eval(X);
		for (int i = 0; i < X.length; i++) {
			double expected = 1 + 4 * Math.exp(-(X[i] - 0.5) * (X[i] - 0.5) / 8);
			assertEquals(expected, gv[i], 1e-14);
			assertEquals(expected + 3, sv[i], 1e-14);
			assertEquals(expected * 3, mv[i], 1e-14);
			assertEquals(X[i] < 0.25 ? 3 : expected, wv[i], 1e-14);
		}
		// FWHM instead of sigma
		Gaussian1D fwhm = new Gaussian1D(g, "fwhm", null, new DoubleImpl(g, "w", 2 * Math.sqrt(2 * Math.log(2))), null, null, null);
		assertEquals(Math.exp(-0.5), fwhm.eval(new double[] { 1 })[0], 1e-14);

		DoubleArrayImpl pos = new DoubleArrayImpl(g, "pos", X);
		// Evaluates sum at the points held in pos; ev below does the same for mul, and its
		// getDouble returns the first value.
		Scalar1DAtDiscretePoints at = new Scalar1DAtDiscretePoints(g, "at", sum, pos);
		assertArrayEquals(sv, at.getDoubleArray(), 0);
		ScalarFunction1DEval ev = new ScalarFunction1DEval(g, "eval", mul, pos);
		assertArrayEquals(mv, ev.getDoubleArray(), 0);
		assertEquals(mv[0], ev.getDouble(), 0);

		// With the centre moved to -1 and pos now the single point -1, the Gaussian is 1 + 4 = 5,
		// so the sum gives 8 and the product 15.
		centre.setDouble(-1);
		pos.setDoubleArray(new double[] { -1 });
		assertEquals(5 + 3, at.getDoubleArray()[0], 1e-14);
		assertEquals(5 * 3, ev.getDouble(), 1e-14);
	}

	@Test
	public void interpolationNodeAndItsDumps() throws Exception {
		GraphicalModel g = new GraphicalModel("g");
		// Linear mode, with -5 returned outside the knots.
		Interpolation1DNode lin = new Interpolation1DNode("lin", Interpolation1DNode.INTERPOLATION_MODE_LINEAR, Interpolation1D.EXTRAPOLATE_CONSTANT_VALUE, -5);
		g.add(lin);
		DoubleArrayImpl xs = new DoubleArrayImpl(g, "xs", new double[] { 0, 1, 3 });
		DoubleArrayImpl ys = new DoubleArrayImpl(g, "ys", new double[] { 0, 2, 0 });
		lin.setConnection("knotXs", xs);
		lin.setConnection("knotYs", ys);
		// 0.5 is halfway from (0, 0) to (1, 2), giving 1; 2 is halfway from (1, 2) to (3, 0),
		// giving 1; -1 and 4 are outside, giving -5.
		assertArrayEquals(new double[] { -5, 1, 2, 1, -5 }, lin.eval(new double[] { -1, 0.5, 1, 2, 4 }), 1e-15);
		// New knot values through the ys node; the interpolation follows them.
		ys.setDoubleArray(new double[] { 1, 1, 1 });
		assertArrayEquals(new double[] { 1, 1 }, lin.eval(new double[] { 0.5, 2 }), 1e-15);

		// cubic on a parabola sampled at equal spacing: exact between the inner knots
		Interpolation1DNode cub = new Interpolation1DNode("cub", Interpolation1DNode.INTERPOLATION_MODE_CUBIC, Interpolation1D.EXTRAPOLATE_CONSTANT_END_KNOT, 0);
		g.add(cub);
		cub.setConnection("knotXs", new DoubleArrayImpl(g, "cx", new double[] { 0, 1, 2, 3, 4 }));
		cub.setConnection("knotYs", new DoubleArrayImpl(g, "cy", new double[] { 0, 1, 4, 9, 16 }));
		// 2.5 lies between the inner knots 2 and 3.
		assertEquals(2.5 * 2.5, cub.eval(new double[] { 2.5 })[0], 1e-14);
		// 9 is beyond the last knot, so the end-knot value 16 is returned.
		assertEquals(16, cub.eval(new double[] { 9 })[0], 0);

		// dualDump: 1000 points of the curve and the knots, as columns, scaled by the unit
		String prefix = new File(tmp.getRoot(), "prof").getPath();
		// A text dump with unit 10: the knots file has 5 rows of (x, y·10), so the row for x = 3
		// is (3, 90).
		cub.dualDump(prefix, false, 10);
		double[][] knots = AsciiMatrixFile.mustLoad(prefix + "-knots.txt", false);
		assertEquals(5, knots.length);
		assertArrayEquals(new double[] { 3, 90 }, knots[3], 1e-12);
		// Loaded as columns, row 0 holds the 1000 x values and row 1 the scaled curve, ending at x
		// = 4 with 16·10 = 160.
		double[][] curve = AsciiMatrixFile.mustLoad(prefix + ".txt", true);
		assertEquals(1000, curve[0].length);
		assertEquals(4, curve[0][999], 1e-12);
		assertEquals(160, curve[1][999], 1e-12);
		// A binary dump with unit 1: a header of rows then columns, then the knots row by row, so
		// after (0, 0) comes (1, 1).
		cub.dualDump(prefix, true, 1);
		try (DataInputStream in = new DataInputStream(new FileInputStream(prefix + "-knots.bin"))) {
			assertEquals(5, in.readInt());
			assertEquals(2, in.readInt());
			in.readDouble();
			in.readDouble();
			assertEquals(1, in.readDouble(), 0);
			assertEquals(1, in.readDouble(), 0);
		}
	}

	@Test
	public void parameterisedExpression() {
		GraphicalModel g = new GraphicalModel("g");
		// p0 and p1 are the entries of p and x the argument: 2³·x - 2 gives 6 and 14.
		StringImpl expr = new StringImpl(g, "expr", "Math.pow(p0,p1)*x - p0");
		DoubleArrayImpl p = new DoubleArrayImpl(g, "p", new double[] { 2, 3 });
		ParameterisedScalar1D f = new ParameterisedScalar1D(g, "f", expr, p, null);
		assertArrayEquals(new double[] { 6, 14 }, f.eval(new double[] { 1, 2 }), 1e-15);
		// 3²·x - 3 gives 6 and 15.
		p.setDoubleArray(new double[] { 3, 2 });
		assertArrayEquals(new double[] { 6, 15 }, f.eval(new double[] { 1, 2 }), 1e-15);

		// named variables, and a new expression
		ParameterisedScalar1D h = new ParameterisedScalar1D(g, "h", new StringImpl(g, "e2", "a*t + b"), p,
				new StringArrayImpl(g, "names", new String[] { "t", "a", "b" }));
		// The first name is the argument and the rest name the parameters, so t is the argument, a
		// = 3 and b = 2: 3t + 2 gives 2 and 5.
		assertArrayEquals(new double[] { 2, 5 }, h.eval(new double[] { 0, 1 }), 1e-15);
		// The node reads the new expression: x + p1 = 1 + 2 = 3.
		expr.setString("x + p1");
		assertArrayEquals(new double[] { 3 }, f.eval(new double[] { 1 }), 1e-15);
	}
}
