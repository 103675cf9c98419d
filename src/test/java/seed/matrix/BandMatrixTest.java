/*
 * Compares BandMatrix element by element with the dense matrix it stands for, using
 * MatrixAlgebraTest's helpers. It covers construction from LAPACK-style band rows, transpose,
 * copy, in-place transposeEquals and multiplication.
 */
package seed.matrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class BandMatrixTest {

	@Test
	public void tridiagonalMatchesItsDenseForm() {
		// LAPACK band rows, upper first: superdiagonal (first slot unused), diagonal, subdiagonal (last slot unused)
		double[][] bands = { { 0, 1, 2, 3 }, { 10, 20, 30, 40 }, { -1, -2, -3, 0 } };
		double[][] dense = { { 10, 1, 0, 0 }, { -1, 20, 2, 0 }, { 0, -2, 30, 3 }, { 0, 0, -3, 40 } };
		// The two counts are upper then lower diagonals, as the second test's (1, 2) shows.
		BandMatrix b = new BandMatrix(bands, 1, 1);
		MatrixAlgebraTest.assertMatrix(dense, b, 0);
		// (0, 2) lies outside the band, so it cannot be set.
		assertFalse(b.isSettable(0, 2));

		Matrix t = b.transpose();
		MatrixAlgebraTest.assertMatrix(MatrixAlgebraTest.tr(dense), t, 0);
		assertEquals(1, ((BandMatrix) t).getNumLowerDiagonals());
		assertEquals(1, ((BandMatrix) t).getNumUpperDiagonals());
		// transpose returns a new matrix and leaves b as it was.
		MatrixAlgebraTest.assertMatrix(dense, b, 0);

		BandMatrix c = (BandMatrix) b.copy();
		c.set(2, 1, 7);
		assertEquals(7, c.get(2, 1), 0);
		assertEquals(-2, b.get(2, 1), 0);
		MatrixAlgebraTest.assertMatrix(MatrixAlgebraTest.tr(dense), b.transposeEquals(), 0);
		// transposeEquals has turned b into its transpose, so the product is tr(dense) times
		// dense.
		MatrixAlgebraTest.assertMatrix(MatrixAlgebraTest.mul(MatrixAlgebraTest.tr(dense), dense), b.times(new DenseMatrix(dense)), 1e-12);
	}

	@Test
	public void transposeSwapsUnequalBandWidths() {
		// one upper and two lower diagonals
		double[][] bands = { { 0, 1, 2, 3 }, { 10, 20, 30, 40 }, { -1, -2, -3, 0 }, { -4, -5, 0, 0 } };
		double[][] dense = { { 10, 1, 0, 0 }, { -1, 20, 2, 0 }, { -4, -2, 30, 3 }, { 0, -5, -3, 40 } };
		BandMatrix b = new BandMatrix(bands, 1, 2);
		MatrixAlgebraTest.assertMatrix(dense, b, 0);

		BandMatrix t = (BandMatrix) b.transpose();
		MatrixAlgebraTest.assertMatrix(MatrixAlgebraTest.tr(dense), t, 0);
		assertEquals(2, t.getNumUpperDiagonals());
		assertEquals(1, t.getNumLowerDiagonals());
		MatrixAlgebraTest.assertMatrix(dense, t.transpose(), 0);
		MatrixAlgebraTest.assertMatrix(dense, b, 0);

		assertSame(b, b.transposeEquals());
		MatrixAlgebraTest.assertMatrix(MatrixAlgebraTest.tr(dense), b, 0);
		assertEquals(2, b.getNumUpperDiagonals());
		assertEquals(1, b.getNumLowerDiagonals());
	}
}
