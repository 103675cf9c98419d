package oneLiners;

import java.io.File;

/**
 * Small static helpers on arrays, numbers and files.
 */
public class OneLiners {

	/** The error function, to double precision. */
	public static double erf(double x) {
		double ax = Math.abs(x);
		if (ax > 3) {
			// continued fraction: erfc(x) = exp(-x^2)/sqrt(pi) / (x + (1/2)/(x + 1/(x + (3/2)/(x + ...))))
			double t = ax;
			for (int k = 60; k >= 1; k--)
				t = ax + 0.5 * k / t;
			double erfc = Math.exp(-ax * ax) / Math.sqrt(Math.PI) / t;
			return Math.signum(x) * (1 - erfc);
		}
		// series of positive terms: erf(x) = 2/sqrt(pi) exp(-x^2) sum (2x^2)^n x / (1.3.5...(2n+1))
		double term = x, sum = x;
		for (int n = 1; Math.abs(term) > 1e-17 * Math.abs(sum); n++) {
			term *= 2 * x * x / (2 * n + 1);
			sum += term;
		}
		return 2 / Math.sqrt(Math.PI) * Math.exp(-x * x) * sum;
	}

	/** The transpose of a rectangular array */
	public static double[][] transpose(double[][] a) {
		int n = a.length == 0 ? 0 : a[0].length;
		double[][] ret = new double[n][a.length];
		for (int i = 0; i < a.length; i++)
			for (int j = 0; j < n; j++)
				ret[j][i] = a[i][j];
		return ret;
	}

	/** n copies of value */
	public static double[] fillArray(double value, int n) {
		double[] ret = new double[n];
		java.util.Arrays.fill(ret, value);
		return ret;
	}

	/** n evenly spaced values from a to b, both included */
	public static double[] linSpace(double a, double b, int n) {
		double[] ret = new double[n];
		for (int i = 0; i < n; i++)
			ret[i] = n == 1 ? a : a + (b - a) * i / (n - 1);
		return ret;
	}

	/** A deep copy */
	public static double[][] copyArray(double[][] a) {
		double[][] ret = new double[a.length][];
		for (int i = 0; i < a.length; i++)
			ret[i] = a[i].clone();
		return ret;
	}

	/** The largest element */
	public static int max(int[] a) {
		int ret = Integer.MIN_VALUE;
		for (int v : a)
			ret = Math.max(ret, v);
		return ret;
	}

	/** Creates the folders that the file fileName is to lie in */
	public static void makePath(String fileName) {
		File parent = new File(fileName).getAbsoluteFile().getParentFile();
		if (parent != null)
			parent.mkdirs();
	}

	public static double[][] intToDouble(int[][] a) {
		double[][] ret = new double[a.length][];
		for (int i = 0; i < a.length; i++) {
			ret[i] = new double[a[i].length];
			for (int j = 0; j < a[i].length; j++)
				ret[i][j] = a[i][j];
		}
		return ret;
	}
}
