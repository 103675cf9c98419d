package seed.digeom.operators.function;

import seed.digeom.Function;
import seed.digeom.RectangularDomain;

/**
 * A function of transformed arguments: y_i = scale_i * x_i + offset_i maps the wrapped
 * function's argument x to this function's argument y, and eval(y) = f(x).
 */
public class OpFuncLinearTransform extends Function {

	private final Function f;
	private final double[] scale, offset;

	/** The domain is f's domain, transformed, if f has one. */
	public OpFuncLinearTransform(Function f, double[] scale, double[] offset) {
		this.f = f;
		this.scale = scale;
		this.offset = offset;
		RectangularDomain fDomain = f.getDomain();
		if (fDomain != null) {
			double[][] b = fDomain.getRectangularBounds();
			double[][] t = new double[b.length][];
			for (int i = 0; i < b.length; i++) {
				double l = scale[i] * b[i][0] + offset[i], h = scale[i] * b[i][1] + offset[i];
				t[i] = new double[] { Math.min(l, h), Math.max(l, h) };
			}
			setDomain(new RectangularDomain(t, fDomain.getNames()));
		}
	}

	/** y = scale*x + offset */
	public double[] transform(double[] x) {
		double[] y = new double[x.length];
		for (int i = 0; i < x.length; i++)
			y[i] = scale[i] * x[i] + offset[i];
		return y;
	}

	/** x = (y - offset)/scale */
	public double[] transformBack(double[] y) {
		double[] x = new double[y.length];
		for (int i = 0; i < y.length; i++)
			x[i] = (y[i] - offset[i]) / scale[i];
		return x;
	}

	@Override
	public double eval(double[] y) {
		return f.eval(transformBack(y));
	}

	@Override
	public int domainDim() {
		return scale.length;
	}
}
