/*
 * Checks the seed.matrix types against plain double[][] arithmetic. It covers each type's product,
 * sum, difference and transpose with every other type, and rectangular products through Mat.mul's
 * transpose flags. It then covers the determinant, inverse, trace, symmetric eigen-decomposition
 * and makeSPD. The helpers mul, add and tr compute the expected arrays, and assertMatrix compares
 * a Matrix's shape and toArray contents against them within a tolerance.
 */
package seed.matrix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MatrixAlgebraTest {

	static final double TOL = 1e-12;

	/**
	 * The inner loop runs over b.length, so a's column count must equal b's row count.
	 */
	static double[][] mul(double[][] a, double[][] b) {
		double[][] c = new double[a.length][b[0].length];
		for (int i = 0; i < a.length; i++)
			for (int j = 0; j < b[0].length; j++)
				for (int k = 0; k < b.length; k++)
					c[i][j] += a[i][k] * b[k][j];
		return c;
	}

	/**
	 * A sign of 1 gives a + b and a sign of -1 gives a − b. The shape is taken from a.
	 */
	static double[][] add(double[][] a, double[][] b, double sign) {
		double[][] c = new double[a.length][a[0].length];
		for (int i = 0; i < a.length; i++)
			for (int j = 0; j < a[0].length; j++)
				c[i][j] = a[i][j] + sign * b[i][j];
		return c;
	}

	static double[][] tr(double[][] a) {
		double[][] t = new double[a[0].length][a.length];
		for (int i = 0; i < a.length; i++)
			for (int j = 0; j < a[0].length; j++)
				t[j][i] = a[i][j];
		return t;
	}

	/**
	 * Dimensions are compared first, so a result of the wrong shape fails on its size instead of
	 * on an index error.
	 */
	static void assertMatrix(double[][] expected, Matrix actual, double tol) {
		assertEquals(expected.length, actual.getNumRows());
		assertEquals(expected[0].length, actual.getNumCols());
		double[][] a = actual.toArray();
		for (int i = 0; i < expected.length; i++)
			assertArrayEquals(expected[i], a[i], tol);
	}

	static final double[][] A = { { 1, 2, 0 }, { -1, 3, 4 }, { 2, 0.5, 1 } };
	static final double[][] S = { { 4, 2, 0.4 }, { 2, 5, 1 }, { 0.4, 1, 3 } };
	static final double[] D = { 2, -1, 0.5 };

	@Test
	public void productsSumsAndDifferencesAcrossTypes() {
		double[][] diag = { { 2, 0, 0 }, { 0, -1, 0 }, { 0, 0, 0.5 } };
		RowwiseSparseMatrix sparse = new RowwiseSparseMatrix(3, 3);
		// Row parts are inserted out of column order: row 0 gets columns 1 and 2 first and column
		// 0 last, and the parts must merge into {6, 7, 8}.
		sparse.insertRowPart(0, 1, new double[] { 7, 8 });
		sparse.insertRowPart(2, 0, new double[] { 5 });
		sparse.insertRowPart(0, 0, new double[] { 6 });
		double[][] sp = { { 6, 7, 8 }, { 0, 0, 0 }, { 5, 0, 0 } };
		BlockSparseMatrix bsm = new BlockSparseMatrix(3, 3);
		bsm.insertBlock(0, 0, new DenseMatrix(new double[][] { { 1, 2 }, { 3, 4 } }));
		// A 1×1 diagonal block in the corner puts 9 at (2, 2), as bs expects.
		bsm.insertBlock(2, 2, new DiagonalMatrix(new double[] { 9 }));
		double[][] bs = { { 1, 2, 0 }, { 3, 4, 0 }, { 0, 0, 9 } };

		Matrix[] ms = { new DenseMatrix(A), new DiagonalMatrix(D), new LowerSymmetricDenseMatrix(S), sparse, bsm };
		double[][][] as = { A, diag, S, sp, bs };
		for (int i = 0; i < ms.length; i++) {
			// Stored values are compared exactly, with tolerance 0. Computed products, sums and
			// differences get TOL.
			assertMatrix(as[i], ms[i], 0);
			assertMatrix(tr(as[i]), ms[i].transpose(), 0);
			for (int j = 0; j < ms.length; j++) {
				assertMatrix(mul(as[i], as[j]), ms[i].times(ms[j]), TOL);
				assertMatrix(add(as[i], as[j], 1), ms[i].plus(ms[j]), TOL);
				assertMatrix(add(as[i], as[j], -1), ms[i].minus(ms[j]), TOL);
			}
		}
		// operands are left unchanged, and a diagonal plus a dense matrix is full
		assertMatrix(A, ms[0], 0);
		// Entry (2, 0) of D + A is 0 + 2 = 2, an off-diagonal value that a diagonal result could
		// not hold.
		assertEquals(2, ms[1].plus(ms[0]).toArray()[2][0], 0);

		// rectangular products and transposes, with the transpose flags of Mat.mul
		double[][] r = { { 1, 2, 3 }, { 4, 5, 6 } };
		Matrix R = new DenseMatrix(r);
		assertMatrix(mul(r, A), R.times(ms[0]), TOL);
		// Mat.mul multiplies op(X)·op(Y), and a true flag transposes that operand. So rᵀ·r is 3×3
		// here, and r·rᵀ on the next line is 2×2.
		assertMatrix(mul(tr(r), r), Mat.mul(R, true, R, false), TOL);
		assertMatrix(mul(r, tr(r)), Mat.mul(R, false, R, true), TOL);
		assertMatrix(mul(tr(sp), diag), Mat.mul(sparse, true, ms[1], false), TOL);
		assertMatrix(mul(tr(A), tr(r)), Mat.mul(ms[0], true, R, true), TOL);
		assertMatrix(tr(r), R.copy().transposeEquals(), 0);
		try {
			// R is 2×3, so the inner dimensions of R·R are 3 and 2 and do not agree.
			R.times(R);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void inverseDeterminantTraceAndEigen() {
		Matrix a = new DenseMatrix(A);
		// Expanding along the first row gives 1·(3·1 − 4·0.5) − 2·(−1·1 − 4·2) + 0 = 1 + 18 = 19.
		double det = 1 * (3 - 2) - 2 * (-1 - 8);
		assertEquals(det, Mat.det(a), TOL);
		assertEquals(det, new LUDecomposition(a).det(), TOL);
		// The determinant 19 is positive, so its log equals the log of its absolute value.
		assertEquals(Math.log(det), Mat.logAbsDet(a), TOL);
		assertMatrix(new double[][] { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } }, a.times(Mat.inv(a)), TOL);
		// The trace is 1 + 3 + 1 = 5.
		assertEquals(5, Mat.trace(a), 0);

		Matrix d = new DiagonalMatrix(D);
		// 2·(−1)·0.5 = −1, and log|−1| = 0 on the next line.
		assertEquals(-1, Mat.det(d), TOL);
		assertEquals(0, Mat.logAbsDet(d), TOL);
		Matrix dinv = Mat.inv(d);
		assertTrue(dinv instanceof DiagonalMatrix);
		// The inverse of a diagonal matrix holds the reciprocals of 2, −1 and 0.5.
		assertArrayEquals(new double[] { 0.5, -1, 2 }, dinv.getFlatArray(), 0);

		Matrix s = new LowerSymmetricDenseMatrix(S);
		Matrix sinv = Mat.inv(s);
		assertMatrix(new double[][] { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } }, sinv.times(s), TOL);
		// The inverse of a symmetric matrix is symmetric, so it must equal its own transpose.
		assertMatrix(tr(sinv.toArray()), sinv, TOL);
		try {
			// The second row is twice the first, so the determinant is 0 and there is no inverse.
			Mat.inv(new DenseMatrix(new double[][] { { 1, 2 }, { 2, 4 } }));
			fail();
		} catch (RuntimeException expected) {
		}

		// symmetric eigen-decomposition: S v = lambda v, with the eigenvalues' sum the trace
		EigenvalueDecomposition eig = Mat.eig(s);
		double[] lambda = eig.getRealEigenvalues();
		double[][] v = eig.getEigenvectors().toArray();
		// The trace of S is 4 + 5 + 3 = 12.
		assertEquals(12, lambda[0] + lambda[1] + lambda[2], TOL);
		for (int j = 0; j < 3; j++)
			for (int i = 0; i < 3; i++)
				assertEquals(lambda[j] * v[i][j], S[i][0] * v[0][j] + S[i][1] * v[1][j] + S[i][2] * v[2][j], TOL);

		// makeSPD raises a negative eigenvalue to the floor and keeps the eigenvectors
		double[][] indefinite = { { 1, 2 }, { 2, 1 } }; // eigenvalues 3 and -1
		Matrix spd = Mat.makeSPD(new DenseMatrix(indefinite), 0.5);
		// The eigenvectors are (1, 1)/√2 for 3 and (1, −1)/√2 for −1. Raising −1 to the floor 0.5
		// gives 3·½[[1,1],[1,1]] + 0.5·½[[1,−1],[−1,1]] = [[1.75, 1.25], [1.25, 1.75]].
		assertMatrix(new double[][] { { 1.75, 1.25 }, { 1.25, 1.75 } }, spd, TOL);
		assertTrue(new CholeskyDecomposition(spd).isSPD());
	}
}
