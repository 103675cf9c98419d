package oneLinersForAlgoTests;

import oneLiners.BinaryMatrixFile;

/** The binary matrix file, as the algorithm tests name it; see {@link BinaryMatrixFile}. */
public class algoBinaryMatrixFile {

	public static void mustWrite(String fileName, double[][] data, boolean transpose) {
		BinaryMatrixFile.mustWrite(fileName, data, transpose);
	}
}
