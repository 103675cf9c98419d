package oneLiners;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A matrix as a text file: a line per row, the values separated by white space.
 * The "must" methods rethrow I/O errors unchecked.
 */
public class AsciiMatrixFile {

	/** Writes data[row][col], or its transpose (each array as a column) if transpose is set */
	public static void mustWrite(String fileName, double[][] data, boolean transpose) {
		double[][] rows = transpose ? OneLiners.transpose(data) : data;
		try (PrintWriter out = new PrintWriter(new FileWriter(fileName))) {
			for (double[] row : rows) {
				StringBuilder line = new StringBuilder();
				for (int j = 0; j < row.length; j++)
					line.append(j == 0 ? "" : " ").append(row[j]);
				out.println(line);
			}
			if (out.checkError())
				throw new IOException("Error writing " + fileName);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Reads the file's rows, transposed if transpose is set; blank lines are skipped */
	public static double[][] mustLoad(String fileName, boolean transpose) {
		List<double[]> rows = new ArrayList<double[]>();
		try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				line = line.trim();
				if (line.isEmpty())
					continue;
				String[] parts = line.split("[\\s,]+");
				double[] row = new double[parts.length];
				for (int j = 0; j < parts.length; j++)
					row[j] = Double.parseDouble(parts[j]);
				rows.add(row);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		double[][] data = rows.toArray(new double[rows.size()][]);
		return transpose ? OneLiners.transpose(data) : data;
	}
}
