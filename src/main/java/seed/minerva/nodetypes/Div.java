package seed.minerva.nodetypes;

import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.StateFullNodeImpl;

/**
 * <p>Calculates the divergence of the given vector valued function in a point p0. 
 * Uses a numerical approximation, so the function must be continuous in p0 at least.</p>
 */
public class Div extends StateFullNodeImpl implements ScalarND {
	VectorValuedFunction function;
	double step = 1e-6;
	
	public Div(GraphicalModel g, String name, VectorValuedFunction function) {
		super(name);
		this.addConnectionPoint(new ConnectionPoint("function", VectorValuedFunction.class, false, getField("function")));
		if (g != null)
			g.add(this);
		if (function != null)
			setConnection("function", (Node)function);
	}
	
	public void setStep(double step) {
		this.step = step;
		setChanged("step");
	}
	
	public double getStep() {
		return step;
	}
	
	public void updateState() {
		
	}
	
	/* (non-Javadoc)
	 * @see seed.minerva.nodetypes.ScalarND#eval(double[][])
	 */
	public double[] eval(double[][] pos) {
		update();
		
		int dim = pos.length;
		int numPoints = pos[0].length;
		
		double[] ret = new double[numPoints];
		
		double[][] dpos = new double[dim][];
		for (int i=0; i<dim; i++)
			dpos[i] = pos[i].clone();

		double[][] f0, f1;
		
		for (int i=0; i<dim; i++) {
			// f(p-step)
			for (int j=0; j<numPoints; j++) {
				dpos[i][j] = pos[i][j] - step;
			}
			f0 = function.eval(dpos);
			// f(p+step)
			for (int j=0; j<numPoints; j++) {
				dpos[i][j] = pos[i][j] + step;
			}
			f1 = function.eval(dpos);

			for (int j=0; j<numPoints; j++) {
				ret[j] += (f1[i][j]-f0[i][j])/(2.0*step);
			}

			// reset the perturbed coordinates
			for (int j=0; j<numPoints; j++) {
				dpos[i][j] = pos[i][j];
			}
		}
		
		return ret;
	}	
	
}
