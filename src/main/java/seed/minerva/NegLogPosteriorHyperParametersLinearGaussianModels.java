/*
 * Returns the negation of the parent class's hyper-parameter log-posterior, keeping everything
 * else inherited.
 */
package seed.minerva;

public class NegLogPosteriorHyperParametersLinearGaussianModels extends LogPosteriorHyperParametersLinearGaussianModels {

	public NegLogPosteriorHyperParametersLinearGaussianModels(GraphicalModel model, ProbabilityNode[] hyperParameters) {
		super(model, hyperParameters);
	}

	@Override
	public double eval(double[] x) {
		return -super.eval(x);
	}

}
