package garlenex;

public interface Interpolation1D {
	// An interpolation reconstructs a discrete function by something continuous, consisting of finite functions by incorporating information from the discrete function.
	// Extrpolation means to continue this interpolation also out of the interval in x. The mode is set by setExtrapolation.
	public final static double tolFrac2=1e-10; // used e.g. for determining if a grid is equally spaced
	public final static int EXTRAPOLATE_CONSTANT_VALUE = 1;
	public final static int EXTRAPOLATE_CONSTANT_END_KNOT = 2;
	public final static int EXTRAPOLATE_LINEAR = 3;
	public final static int EXTRAPOLATE_EXCEPTION = 4;

	public int getExtrapolationMode();
	public double getExtrapolationValue();
	public void setExtrapolation(int extrapolationMode, double extrapolationValue);
	public boolean isEquallySpaced();
	public double[] getX();
	public double[] getF();
	public void setF(double[] fp);
	
	public double[] eval(double x[], double der[]);
	
	/** Evaluates the function at all point x */
	public double[] eval(double x[]);
	
	/** Evaluates the function at point x */
	public double eval(double x);
}
