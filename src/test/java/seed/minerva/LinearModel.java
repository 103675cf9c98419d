package seed.minerva;

import seed.minerva.nodetypes.Add;
import seed.minerva.nodetypes.Mul;

/**
 * The straight-line model of the inference tests: y_i = a t_i + b + noise of sigma 0.5, with
 * priors a ~ N(0, 2^2) and b ~ N(1, 3^2), and its Gaussian posterior in closed form.
 */
class LinearModel {

	static final double[] T = { 0, 1, 2, 3 }, Y = { 1.2, 2.9, 5.2, 6.8 };
	static final double NOISE_VAR = 0.25;
	static final double[] PRIOR_MEAN = { 0, 1 }, PRIOR_VAR = { 4, 9 };

	final GraphicalModel model = new GraphicalModel("line");
	final Normal a, b;
	final MultivariateNormal y;

	LinearModel() {
		// Standard deviations 2 and 3 match PRIOR_VAR 4 and 9.
		a = new Normal(model, "a", new DoubleImpl(model, "a0", PRIOR_MEAN[0]), new DoubleImpl(model, "as", 2), 0, ProbabilityNode.FREE);
		b = new Normal(model, "b", new DoubleImpl(model, "b0", PRIOR_MEAN[1]), new DoubleImpl(model, "bs", 3), 0, ProbabilityNode.FREE);
		Add pred = new Add(model, "pred", new Mul(model, "at", a, new DoubleArrayImpl(model, "t", T)), b);
		// Y is cloned so each model gets its own array rather than the shared constant.
		y = new MultivariateNormal(model, "y", pred, new DoubleImpl(model, "var", NOISE_VAR), Y.clone(), ProbabilityNode.OBSERVED);
	}

	/** posterior precision A'A/noise + prior precision, A = [t 1] */
	static double[][] posteriorCov() {
		double stt = 0, st = 0;
		for (double t : T) {
			stt += t * t;
			st += t;
		}
		// Here stt = 14 and st = 6, so p00 = 56.25, p01 = 24, p11 is about 16.111, and det is
		// about 330.25.
		double p00 = stt / NOISE_VAR + 1 / PRIOR_VAR[0], p01 = st / NOISE_VAR, p11 = T.length / NOISE_VAR + 1 / PRIOR_VAR[1];
		double det = p00 * p11 - p01 * p01;
		// This is the closed-form inverse of the symmetric 2x2 precision.
		return new double[][] { { p11 / det, -p01 / det }, { -p01 / det, p00 / det } };
	}

	/** posterior mean for data y: Cov (A'y/noise + prior precision . prior mean) */
	static double[] posteriorMean(double[] y) {
		double sty = 0, sy = 0;
		for (int i = 0; i < T.length; i++) {
			sty += T[i] * y[i];
			sy += y[i];
		}
		double[] r = { sty / NOISE_VAR + PRIOR_MEAN[0] / PRIOR_VAR[0], sy / NOISE_VAR + PRIOR_MEAN[1] / PRIOR_VAR[1] };
		double[][] c = posteriorCov();
		return new double[] { c[0][0] * r[0] + c[0][1] * r[1], c[1][0] * r[0] + c[1][1] * r[1] };
	}
}
