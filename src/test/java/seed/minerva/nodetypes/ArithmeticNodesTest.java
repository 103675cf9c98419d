/*
 * Checks the Add, Mul and Divide nodes elementwise on scalar, array and matrix operands, and that
 * their results are recomputed when an operand node changes. A second test covers
 * AssembledDoubleArray, Mean and DoubleMatrixFromVectors, again after later changes to their
 * inputs. Each test builds its operands in a fresh GraphicalModel and compares against hand-worked
 * values.
 */
package seed.minerva.nodetypes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import seed.minerva.DoubleArrayImpl;
import seed.minerva.DoubleImpl;
import seed.minerva.DoubleMatrixImpl;
import seed.minerva.GraphicalModel;
import seed.minerva.MinervaRuntimeException;

public class ArithmeticNodesTest {

	/**
	 * The row counts are compared first, so a shape mismatch fails clearly rather than as an index
	 * error; each row is then compared to within 1e-15.
	 */
	private static void assertMatrix(double[][] expected, double[][] actual) {
		assertEquals(expected.length, actual.length);
		for (int i = 0; i < expected.length; i++)
			assertArrayEquals(expected[i], actual[i], 1e-15);
	}

	@Test
	public void elementwiseOperatorsOnScalarsArraysAndMatrices() {
		GraphicalModel g = new GraphicalModel("g");
		DoubleImpl s = new DoubleImpl(g, "s", 2);
		DoubleImpl t = new DoubleImpl(g, "t", 8);
		DoubleArrayImpl v = new DoubleArrayImpl(g, "v", new double[] { 1, 4 });
		DoubleArrayImpl w = new DoubleArrayImpl(g, "w", new double[] { 2, 8 });
		DoubleMatrixImpl m = new DoubleMatrixImpl(g, "m", new double[][] { { 1, 2 }, { 4, 8 } });

		assertEquals(10, new Add(g, "s+t", s, t).getDouble(), 0);
		assertArrayEquals(new double[] { 3, 6 }, new Add(g, "s+v", s, v).getDoubleArray(), 0);
		assertArrayEquals(new double[] { 3, 12 }, new Add(g, "v+w", v, w).getDoubleArray(), 0);
		// The scalar is added to every element: {1, 2, 4, 8} + 2 gives {3, 4, 6, 10}.
		assertMatrix(new double[][] { { 3, 4 }, { 6, 10 } }, new Add(g, "m+s", m, s).getDoubleMatrix());
		assertMatrix(new double[][] { { 2, 4 }, { 8, 16 } }, new Add(g, "m+m", m, m).getDoubleMatrix());

		assertEquals(16, new Mul(g, "s*t", s, t).getDouble(), 0);
		assertArrayEquals(new double[] { 2, 32 }, new Mul(g, "v*w", v, w).getDoubleArray(), 0);
		assertArrayEquals(new double[] { 4, 16 }, new Mul(g, "w*s", w, s).getDoubleArray(), 0);
		assertMatrix(new double[][] { { 2, 4 }, { 8, 16 } }, new Mul(g, "s*m", s, m).getDoubleMatrix());
		// Held in a variable so the later change of m can be read through this same node; the
		// product is elementwise, squaring each entry, not a matrix product.
		Mul mm = new Mul(g, "m*m", m, m);
		assertMatrix(new double[][] { { 1, 4 }, { 16, 64 } }, mm.getDoubleMatrix());

		// Built without operands and wired through setConnection, ARG1 as numerator and ARG2 as
		// denominator; reconnecting one argument keeps the other, so the steps below depend on
		// their order.
		Divide d = new Divide(g, "t/s");
		d.setConnection(BinaryOperator.ARG1, t);
		d.setConnection(BinaryOperator.ARG2, s);
		assertEquals(4, d.getDouble(), 0);
		d.setConnection(BinaryOperator.ARG1, w);
		d.setConnection(BinaryOperator.ARG2, v);
		assertArrayEquals(new double[] { 2, 2 }, d.getDoubleArray(), 0);
		// ARG1 is still w, so {2, 8} / 2 gives {1, 4}.
		d.setConnection(BinaryOperator.ARG2, s);
		assertArrayEquals(new double[] { 1, 4 }, d.getDoubleArray(), 0);
		d.setConnection(BinaryOperator.ARG1, m);
		// The matrix over the scalar s = 2: {1, 2, 4, 8} / 2.
		assertMatrix(new double[][] { { 0.5, 1 }, { 2, 4 } }, d.getDoubleMatrix());
		// A matrix result cannot be read as one double, and the node throws
		// MinervaRuntimeException.
		try {
			d.getDouble();
			fail();
		} catch (MinervaRuntimeException expected) {
		}

		// results follow the operands
		s.setDouble(4);
		// With s now 4: {1, 2, 4, 8} / 4.
		assertMatrix(new double[][] { { 0.25, 0.5 }, { 1, 2 } }, d.getDoubleMatrix());
		// A 1×1 matrix replaces the 2×2 one; the squaring node follows the new shape, 3 · 3 = 9.
		m.setDoubleMatrix(new double[][] { { 3 } });
		assertMatrix(new double[][] { { 9 } }, mm.getDoubleMatrix());
	}

	@Test
	public void meanAndAssembly() {
		GraphicalModel g = new GraphicalModel("g");
		DoubleImpl a = new DoubleImpl(g, "a", 1), b = new DoubleImpl(g, "b", 5), c = new DoubleImpl(g, "c", 6);
		// The scalars become the array in argument order.
		AssembledDoubleArray arr = new AssembledDoubleArray(g, "arr", a, b, c);
		assertArrayEquals(new double[] { 1, 5, 6 }, arr.getDoubleArray(), 0);
		Mean mean = new Mean(g, "mean", arr);
		// (1 + 5 + 6) / 3 = 4; after b becomes 11, (1 + 11 + 6) / 3 = 6.
		assertEquals(4, mean.getDouble(), 0);
		b.setDouble(11);
		assertArrayEquals(new double[] { 1, 11, 6 }, arr.getDoubleArray(), 0);
		assertEquals(6, mean.getDouble(), 0);

		DoubleArrayImpl y = new DoubleArrayImpl(g, "y", new double[] { 7, 8, 9 });
		// The two vectors become the rows of the matrix, arr first; the third input is left null.
		DoubleMatrixFromVectors xy = new DoubleMatrixFromVectors(g, "xy", arr, y, null);
		assertMatrix(new double[][] { { 1, 11, 6 }, { 7, 8, 9 } }, xy.getDoubleMatrix());
		y.setDoubleArray(new double[] { 0, 0, 0 });
		assertMatrix(new double[][] { { 1, 11, 6 }, { 0, 0, 0 } }, xy.getDoubleMatrix());
	}
}
