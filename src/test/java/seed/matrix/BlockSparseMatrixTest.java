/*
 * Tests BlockSparseMatrix, a matrix built from dense and diagonal sub-blocks placed at row and
 * column offsets. It covers element access, which positions can be set, transpose and deep copy,
 * and rejection of overlapping inserts against summing with addBlock. It also checks row-wise
 * conversion, a compact binary file round trip and the occupation mask dump.
 */
package seed.matrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;

public class BlockSparseMatrixTest {

	/**
	 * A 2-by-3 dense block at row 0, column 1 and a 2-by-2 diagonal block at row 2, column 0,
	 * inside a 4-by-5 matrix; EXAMPLE is its dense form.
	 */
	private static BlockSparseMatrix example() {
		BlockSparseMatrix m = new BlockSparseMatrix(4, 5);
		m.insertBlock(0, 1, new DenseMatrix(new double[][] { { 1, 2, 3 }, { 4, 5, 6 } }));
		m.insertBlock(2, 0, new DiagonalMatrix(new double[] { 7, 8 }));
		return m;
	}

	private static final double[][] EXAMPLE = { { 0, 1, 2, 3, 0 }, { 0, 4, 5, 6, 0 }, { 7, 0, 0, 0, 0 }, { 0, 8, 0, 0, 0 } };

	@Test
	public void blocksGetSetAndTranspose() {
		BlockSparseMatrix m = example();
		MatrixAlgebraTest.assertMatrix(EXAMPLE, m, 0);
		MatrixAlgebraTest.assertMatrix(EXAMPLE, m.toDenseMatrix(), 0);
		MatrixAlgebraTest.assertMatrix(MatrixAlgebraTest.tr(EXAMPLE), m.transpose(), 0);
		MatrixAlgebraTest.assertMatrix(MatrixAlgebraTest.tr(EXAMPLE), m.copy().transposeEquals(), 0);
		try {
			// Position (1, 3) already lies in the dense block, which covers rows 0-1 and columns
			// 1-3.
			m.insertBlock(1, 3, new DenseMatrix(new double[][] { { 1 } }));
			fail();
		} catch (IllegalArgumentException overlap) {
		}

		// a copy is deep: setting it leaves the original alone
		Matrix c = m.copy();
		MatrixAlgebraTest.assertMatrix(EXAMPLE, c, 0);
		c.set(0, 1, -1);
		assertEquals(1, m.get(0, 1), 0);

		// the diagonal of a diagonal block is settable, its off-diagonal elements are not
		assertTrue(m.isSettable(3, 1));
		m.set(3, 1, 80);
		assertEquals(80, m.get(3, 1), 0);
		assertFalse(m.isSettable(3, 0));
		// (3, 0) is off the diagonal of the diagonal block, and (0, 0) lies in no block.
		assertFalse(m.isSettable(0, 0));
		assertTrue(m.isSettable(1, 3));
		m.set(1, 3, 60);
		assertEquals(60, m.get(1, 3), 0);

		// a flat array, column by column, replaces the blocks
		m = new BlockSparseMatrix(2, 2);
		m.setFlatArray(new double[] { 1, 2, 3, 4 });
		MatrixAlgebraTest.assertMatrix(new double[][] { { 1, 3 }, { 2, 4 } }, m, 0);
	}

	@Test
	public void overlappingBlocksAdd() {
		BlockSparseMatrix m = new BlockSparseMatrix(3, 3);
		m.addBlock(0, 0, new DenseMatrix(new double[][] { { 1, 2 }, { 3, 4 } }));
		m.addBlock(1, 1, new DiagonalMatrix(new double[] { 10, 20 }));
		m.addBlock(2, 0, new DenseMatrix(new double[][] { { 5 } }));
		// Overlaps sum: (1, 1) = 4 + 10 = 14.
		MatrixAlgebraTest.assertMatrix(new double[][] { { 1, 2, 0 }, { 3, 14, 0 }, { 5, 0, 20 } }, m, 0);
	}

	@Test
	public void conversionsAndCompactBinaryRoundTrip() throws Exception {
		BlockSparseMatrix m = example();
		RowwiseSparseMatrix rows = m.toRowwiseSorted();
		MatrixAlgebraTest.assertMatrix(EXAMPLE, rows, 0);

		File f = File.createTempFile("bsm", ".bin");
		f.deleteOnExit();
		m.mustWriteToCompactBinaryFile(f.getPath());
		BlockSparseMatrix back = BlockSparseMatrix.mustLoadCompactBinaryFile(f.getPath());
		MatrixAlgebraTest.assertMatrix(EXAMPLE, back, 0);
		assertEquals(2, back.getBlocks().size());
		// Six dense entries plus the two diagonal ones; the diagonal block's off-diagonal zeros
		// are not counted.
		assertEquals(8, m.getNumberOfElementsOccupied());
		assertEquals(8, m.getNumberOfNonZeroElements());

		// the occupation mask: a 4x5 binary matrix of ones where blocks lie
		m.dumpOccupationMask(f.getPath());
		// The mask file holds the row and column counts as ints, then one double per element, row
		// by row. The diagonal block's whole 2-by-2 square reads as 1.
		try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
			assertEquals(4, in.readInt());
			assertEquals(5, in.readInt());
			for (int r = 0; r < 4; r++)
				for (int c = 0; c < 5; c++)
					assertEquals((r < 2 && c >= 1 && c <= 3) || (r >= 2 && c <= 1) ? 1 : 0, in.readDouble(), 0);
		}
	}
}
