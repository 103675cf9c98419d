package garlenex;

/**
 * Interface for interpolation in two dimensions.
 */
public interface Interpolation2D {
	
	public double eval(double x, double y, double der[] );

	public double[] eval(double x[], double y[], double[][] der);

	public double eval(double x, double y);
	public double[] eval(double x[], double y[]);

}
