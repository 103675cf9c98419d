package otherSupport;

import java.util.Random;

/**
 * Exact draws from a normal distribution truncated to an interval (either bound may be
 * infinite), by rejection from a proposal suited to where the interval lies (C. P. Robert,
 * "Simulation of truncated normal variables", Statistics and Computing 5, 1995): the normal
 * itself or a uniform when the interval holds the mode, and a uniform or a translated
 * exponential in a tail, which stays efficient however far out the tail is.
 */
public class TruncatedUnivarGauss {

	private final Random random = new Random();

	/** A draw from N(mean, sigma^2) restricted to [low, high]. */
	public double nextTruncatedGaussian(double mean, double sigma, double low, double high) {
		return mean + sigma * nextTruncatedGaussian((low - mean) / sigma, (high - mean) / sigma);
	}

	/** A draw from the standard normal restricted to [low, high]. */
	public double nextTruncatedGaussian(double low, double high) {
		if (!(low < high))
			throw new IllegalArgumentException("Empty interval for the truncated normal: [" + low + ", " + high + "]");
		if (low >= 0)
			return tail(low, high);
		if (high <= 0)
			return -tail(-high, -low);
		if (high - low > Math.sqrt(2 * Math.PI)) {
			// holds the mode and is wide: at least half the normal's draws land in it
			double z;
			do {
				z = random.nextGaussian();
			} while (z < low || z > high);
			return z;
		}
		double z;
		do {
			z = low + (high - low) * random.nextDouble();
		} while (random.nextDouble() > Math.exp(-0.5 * z * z));
		return z;
	}

	/** A draw on [a, b] with 0 <= a < b */
	private double tail(double a, double b) {
		double alpha = (a + Math.sqrt(a * a + 4)) / 2;
		boolean uniform = b - a < 2 * Math.sqrt(Math.E) / (a + Math.sqrt(a * a + 4))
				* Math.exp((a * a - a * Math.sqrt(a * a + 4)) / 4);
		while (true) {
			if (uniform) {
				double z = a + (b - a) * random.nextDouble();
				if (random.nextDouble() <= Math.exp((a * a - z * z) / 2))
					return z;
			} else {
				double z = a - Math.log(1 - random.nextDouble()) / alpha;
				if (z <= b && random.nextDouble() <= Math.exp(-(z - alpha) * (z - alpha) / 2))
					return z;
			}
		}
	}
}
