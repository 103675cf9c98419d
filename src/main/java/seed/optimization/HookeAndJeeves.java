package seed.optimization;

import seed.digeom.Function;

/**
 * Hooke and Jeeves' derivative-free pattern search. An iteration explores a step up and down
 * each coordinate in turn, keeping what lowers the objective; after a successful exploration it
 * tries a pattern move, a second step along the direction that the exploration took, and after
 * a failed one it halves the steps. Trial points are kept inside the objective's domain.
 */
public class HookeAndJeeves implements IOptimizer {

	/** The initial steps, as fractions of the domain's width or of the start point's size */
	private static final double INITIAL_STEP_FRACTION = 0.1;

	private Function function;
	private double[] pos, step;
	private double value;

	public HookeAndJeeves(Function function) {
		this.function = function;
	}

	@Override
	public void setObjectiveFunction(Function function) {
		this.function = function;
	}

	@Override
	public Function getObjectiveFunction() {
		return function;
	}

	@Override
	public void init(double[] startPos, double startValue) {
		pos = startPos.clone();
		value = startValue;
		step = new double[pos.length];
		for (int i = 0; i < pos.length; i++) {
			double width = function.getDomain() == null ? Double.POSITIVE_INFINITY
					: function.getDomain().getRectangularBounds()[i][1] - function.getDomain().getRectangularBounds()[i][0];
			step[i] = INITIAL_STEP_FRACTION * (width < Double.POSITIVE_INFINITY ? width : Math.max(Math.abs(pos[i]), 1));
		}
	}

	@Override
	public void refine() {
		double[] next = pos.clone();
		double nextValue = explore(next, value);
		if (nextValue < value) {
			double[] pattern = new double[pos.length];
			for (int i = 0; i < pos.length; i++)
				pattern[i] = clamp(i, 2 * next[i] - pos[i]);
			double patternValue = explore(pattern, function.eval(pattern));
			if (patternValue < nextValue) {
				next = pattern;
				nextValue = patternValue;
			}
			pos = next;
			value = nextValue;
		} else {
			for (int i = 0; i < step.length; i++)
				step[i] /= 2;
		}
	}

	/** Moves x coordinate by coordinate wherever a step lowers fx; returns the new value */
	private double explore(double[] x, double fx) {
		for (int i = 0; i < x.length; i++) {
			double xi = x[i];
			for (double d : new double[] { step[i], -step[i] }) {
				x[i] = clamp(i, xi + d);
				if (x[i] != xi) {
					double v = function.eval(x);
					if (v < fx) {
						fx = v;
						break;
					}
				}
				x[i] = xi;
			}
		}
		return fx;
	}

	private double clamp(int i, double xi) {
		if (function.getDomain() == null)
			return xi;
		double[] bounds = function.getDomain().getRectangularBounds()[i];
		return Math.min(Math.max(xi, bounds[0]), bounds[1]);
	}

	@Override
	public double[] getCurrentPos() {
		return pos.clone();
	}

	@Override
	public double getCurrentValue() {
		return value;
	}
}
