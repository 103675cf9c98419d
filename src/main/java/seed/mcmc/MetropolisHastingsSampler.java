package seed.mcmc;

import seed.digeom.Function;
import seed.minerva.RandomManager;

/**
 * A Metropolis-Hastings chain on a log density: a candidate from the (symmetric) proposal is
 * accepted with probability min(1, p(candidate)/p(current)); candidates outside the function's
 * domain are rejected.
 */
public class MetropolisHastingsSampler {

	private final Function logPdf;
	private final ProposalDistribution proposal;
	private final AdaptiveMetropolisAdapter adapter;
	private double[] pos;
	private double logValue;

	/** adapter may be null, for a chain whose proposal stays fixed */
	public MetropolisHastingsSampler(Function logPdf, ProposalDistribution proposal, double[] initialPos,
			AdaptiveMetropolisAdapter adapter) {
		this.logPdf = logPdf;
		this.proposal = proposal;
		this.adapter = adapter;
		pos = initialPos.clone();
		logValue = logPdf.eval(pos);
	}

	/** One step of the chain. */
	public void iterate() {
		double[] candidate = proposal.propose(pos);
		double candidateLogValue = inDomain(candidate) ? logPdf.eval(candidate) : Double.NEGATIVE_INFINITY;
		double acceptance = candidateLogValue > Double.NEGATIVE_INFINITY ? Math.min(1, Math.exp(candidateLogValue - logValue)) : 0;
		if (RandomManager.instance().nextUniform(0, 1) < acceptance) {
			pos = candidate;
			logValue = candidateLogValue;
		}
		if (adapter != null)
			adapter.adapt(proposal, pos, acceptance);
	}

	/** num steps of the chain. */
	public void iterate(int num) {
		for (int i = 0; i < num; i++)
			iterate();
	}

	private boolean inDomain(double[] x) {
		if (logPdf.getDomain() == null)
			return true;
		double[][] bounds = logPdf.getDomain().getRectangularBounds();
		for (int i = 0; i < x.length; i++)
			if (!(x[i] >= bounds[i][0] && x[i] <= bounds[i][1]))
				return false;
		return true;
	}

	/** The current state. */
	public double[] getPos() {
		return pos.clone();
	}

	/** The log density at the current state. */
	public double getLogValue() {
		return logValue;
	}
}
