/*
 * Checks that CholeskyDecomposition factors every symmetric matrix type. A positive definite input
 * must report isSPD and give a lower-triangular L with L·Lᵀ equal to the input. An indefinite or
 * singular input must report false and give a null L. assertFactor is the shared check for each
 * successful factorisation.
 */
package seed.matrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CholeskyDecompositionTest {

	/**
	 * Symmetric with a positive diagonal, and each diagonal entry exceeds the sum of the other
	 * entries in its row (4 > 2.4, 5 > 3, 3 > 1.4), which makes it positive definite.
	 */
	static final double[][] SPD = { { 4, 2, 0.4 }, { 2, 5, 1 }, { 0.4, 1, 3 } };

	/** Checks that L is lower triangular and L.L^T = a */
	static void assertFactor(double[][] a, Matrix L) {
		double[][] l = L.toArray();
		int n = a.length;
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++) {
				double sum = 0;
				for (int k = 0; k < n; k++)
					sum += l[i][k] * l[j][k];
				// Entry (i, j) of L·Lᵀ is the dot product of rows i and j of L.
				assertEquals(a[i][j], sum, 1e-12);
				if (j > i)
					assertEquals(0, l[i][j], 0);
			}
	}

	@Test
	public void factorsEachSymmetricPositiveDefiniteType() {
		// only the authoritative triangle is read: poison the other one
		double[][] lowerOnly = { { 4, 99, 99 }, { 2, 5, 99 }, { 0.4, 1, 3 } };
		// The entries below the diagonal are poisoned with -9, so the factor cannot match SPD if
		// any of them is read.
		double[][] upperOnly = { { 4, 2, 0.4 }, { -9, 5, 1 }, { -9, -9, 3 } };
		for (Matrix m : new Matrix[] { new LowerSymmetricDenseMatrix(lowerOnly), new UpperSymmetricDenseMatrix(upperOnly),
				new DenseMatrix(SPD) }) {
			CholeskyDecomposition chol = new CholeskyDecomposition(m);
			assertTrue(chol.isSPD());
			assertFactor(SPD, chol.getL());
		}
		double[] d = { 4, 9, 0.25 };
		CholeskyDecomposition chol = new CholeskyDecomposition(new DiagonalMatrix(d));
		assertTrue(chol.isSPD());
		assertFactor(new double[][] { { 4, 0, 0 }, { 0, 9, 0 }, { 0, 0, 0.25 } }, chol.getL());
		// If the factor had been written into d, d[0] would now read sqrt(4) = 2.
		assertEquals(4, d[0], 0); // the input's storage is left alone
	}

	@Test
	public void notPositiveDefinite() {
		double[][] indefinite = { { 1, 2 }, { 2, 1 } };
		for (Matrix m : new Matrix[] { new LowerSymmetricDenseMatrix(indefinite), new UpperSymmetricDenseMatrix(indefinite),
				new DenseMatrix(indefinite), new DiagonalMatrix(new double[] { 1, 0 }) }) {
			CholeskyDecomposition chol = new CholeskyDecomposition(m);
			assertFalse(chol.isSPD());
			assertNull(chol.getL());
		}
	}
}
