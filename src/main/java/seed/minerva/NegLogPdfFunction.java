/*
 * Returns the negation of the model log-pdf computed by the parent class.
 */
package seed.minerva;

public class NegLogPdfFunction extends LogPdfFunction {

	public NegLogPdfFunction(GraphicalModel model) {
		super(model);
	}

	public double eval(double[] x) {
		return -super.eval(x);
	}
	
}
