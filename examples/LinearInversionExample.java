import seed.minerva.DoubleArrayImpl;
import seed.minerva.DoubleImpl;
import seed.minerva.GraphicalModel;
import seed.minerva.LinearGaussianInversion;
import seed.minerva.MultivariateNormal;
import seed.minerva.Normal;
import seed.minerva.ProbabilityNode;
import seed.minerva.nodetypes.Add;
import seed.minerva.nodetypes.Mul;

/**
 * Fits a straight line y = a t + b to four measurements with Gaussian noise, with Gaussian
 * priors on a and b, and prints the posterior mean and standard deviation of each.
 */
public class LinearInversionExample {

	public static void main(String[] args) {
		GraphicalModel model = new GraphicalModel("line");

		// priors: a ~ N(0, 2^2), b ~ N(1, 3^2)
		Normal a = new Normal(model, "a", new DoubleImpl(model, "aMean", 0), new DoubleImpl(model, "aSigma", 2), 0, ProbabilityNode.FREE);
		Normal b = new Normal(model, "b", new DoubleImpl(model, "bMean", 1), new DoubleImpl(model, "bSigma", 3), 0, ProbabilityNode.FREE);

		// the prediction a t + b, and the measurements y with noise variance 0.25
		DoubleArrayImpl t = new DoubleArrayImpl(model, "t", new double[] { 0, 1, 2, 3 });
		Add prediction = new Add(model, "prediction", new Mul(model, "at", a, t), b);
		new MultivariateNormal(model, "y", prediction, new DoubleImpl(model, "noiseVariance", 0.25),
				new double[] { 1.2, 2.9, 5.2, 6.8 }, ProbabilityNode.OBSERVED);

		LinearGaussianInversion inversion = new LinearGaussianInversion(model);
		inversion.refine();

		double[] mean = inversion.getPosteriorMean();
		double[][] cov = inversion.getPosteriorCov();
		String[] names = { "a", "b" };
		for (int i = 0; i < mean.length; i++)
			System.out.printf("%s = %.4f +- %.4f%n", names[i], mean[i], Math.sqrt(cov[i][i]));
		System.out.printf("log evidence = %.4f%n", inversion.logEvidence());
	}
}
