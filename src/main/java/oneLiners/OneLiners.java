package oneLiners;

/**
 * Small static helpers on arrays and numbers.
 */
public class OneLiners {

	/** The transpose of a rectangular array */
	public static double[][] transpose(double[][] a) {
		int n = a.length == 0 ? 0 : a[0].length;
		double[][] ret = new double[n][a.length];
		for (int i = 0; i < a.length; i++)
			for (int j = 0; j < n; j++)
				ret[j][i] = a[i][j];
		return ret;
	}
}
