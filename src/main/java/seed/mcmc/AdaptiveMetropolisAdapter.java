package seed.mcmc;

/**
 * Adapts a Gaussian random-walk proposal from the chain's history (adaptive Metropolis with
 * global adaptive scaling, C. Andrieu and J. Thoms, Statistics and Computing 18, 2008): the
 * proposal covariance is lambda C, where C is a running estimate of the chain's covariance and
 * lambda is steered towards an acceptance rate of 0.234, with gains that decay as the chain
 * grows.
 */
public class AdaptiveMetropolisAdapter {

	private static final double TARGET_ACCEPTANCE = 0.234;

	private int steps = 0;
	private double logLambda;
	private double[] mean;
	private double[][] cov;

	/**
	 * Takes in one step of the chain: its state after the step and the step's acceptance
	 * probability; adapts the proposal if it is a GaussianProposalRMW.
	 */
	public void adapt(ProposalDistribution proposal, double[] state, double acceptance) {
		int n = state.length;
		if (mean == null) {
			mean = state.clone();
			cov = new double[n][n];
			for (int i = 0; i < n; i++)
				cov[i][i] = 1;
			// The starting scale 2.38^2 / n is the usual random-walk scale; for n = 2 it gives
			// lambda of about 2.83.
			logLambda = Math.log(2.38 * 2.38 / n);
		}
		// The gain is taken before steps is increased, so the first step uses 10^-0.6, about 0.25.
		// Later gains shrink as (steps + 10)^-0.6.
		double gain = Math.pow(steps + 10, -0.6);
		steps++;
		logLambda += gain * (acceptance - TARGET_ACCEPTANCE);
		double[][] scaled = new double[n][n];
		for (int i = 0; i < n; i++)
			for (int j = 0; j <= i; j++) {
				// The covariance must be updated with the old mean, so the mean update has to come
				// after this loop. Only j <= i is computed, and the upper triangle is mirrored
				// from it.
				cov[i][j] += gain * ((state[i] - mean[i]) * (state[j] - mean[j]) - cov[i][j]);
				cov[j][i] = cov[i][j];
				scaled[i][j] = scaled[j][i] = Math.exp(logLambda) * cov[i][j];
			}
		for (int i = 0; i < n; i++)
			mean[i] += gain * (state[i] - mean[i]);
		if (proposal instanceof GaussianProposalRMW)
			((GaussianProposalRMW) proposal).setCovariance(scaled);
	}
}
