package seed.minerva.optics;

import garlenex.Algorithms;

/**
 * Vector helpers for the optics.
 */
public class Util {

	/** The dot product of two 3-vectors */
	public static double dot(double[] a, double[] b) {
		return Algorithms.dot(a, b);
	}
}
