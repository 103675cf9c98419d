package seed.mcmc;

/**
 * Proposes the next state of a Markov chain from the current one.
 */
public interface ProposalDistribution {

	/** A candidate drawn given the current state; the proposal is symmetric in the two. */
	public double[] propose(double[] current);
}
