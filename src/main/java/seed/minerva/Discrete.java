package seed.minerva;

/**
 * A base class for Discrete nodes. They have no continuous dimension, a zero
 * log pdf and do nothing on <code>sampleAndSet()</code>.
 */
abstract public class Discrete extends ProbabilityNodeImpl {

	public Discrete(String name) {
		super(name);
	}

	public int dim() {
		return 0;
	}

	public double logpdf() {
		return 0;
	}

	public void sampleAndSet() {

	}
}
