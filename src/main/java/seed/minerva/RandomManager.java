package seed.minerva;

import java.util.Random;

/**
 * The process-wide source of random numbers.
 */
public class RandomManager {

	private static RandomManager instance;

	private final Random random = new Random();

	public static synchronized RandomManager instance() {
		if (instance == null)
			instance = new RandomManager();
		return instance;
	}

	/** A draw from the normal distribution N(mean, sigma^2). */
	public double nextNormal(double mean, double sigma) {
		return mean + sigma * random.nextGaussian();
	}

	/** A draw from the uniform distribution on [low, high). */
	public double nextUniform(double low, double high) {
		return low + (high - low) * random.nextDouble();
	}
}
