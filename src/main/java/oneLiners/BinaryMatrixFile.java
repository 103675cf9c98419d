package oneLiners;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A matrix as a binary file: the number of rows and of columns as two big-endian ints,
 * then the values as big-endian doubles, row after row.
 */
public class BinaryMatrixFile {

	/** Writes data[row][col], or its transpose (each array as a column) if transpose is set */
	public static void mustWrite(String fileName, double[][] data, boolean transpose) {
		double[][] rows = transpose ? OneLiners.transpose(data) : data;
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)))) {
			out.writeInt(rows.length);
			out.writeInt(rows.length == 0 ? 0 : rows[0].length);
			for (double[] row : rows)
				for (double v : row)
					out.writeDouble(v);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
