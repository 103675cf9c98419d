package seed.minerva.nodetypes;

import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.StateFullNodeImpl;

/**
 * <p>Calculates the curl of the given 3-dimensional 
 * vector valued function in a point p0. Uses numerical approximation,
 * so the function must be continuous in p0 at least.</p>
 */
public class Curl extends StateFullNodeImpl implements VectorValuedFunction {

	VectorValuedFunction function;
	double step = 1e-6;
	
	public Curl(GraphicalModel g, String name, VectorValuedFunction function) {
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
	 * @see seed.minerva.nodetypes.VectorValuedFunction#eval(double[][])
	 */
	public double[][] eval(double[][] pos) {
		update();
		
		int dim = pos.length;
		int numPoints = pos[0].length;
		
		double[][] ret = new double[dim][numPoints];
		
		double[][] dpos = new double[dim][];
		for (int i=0; i<dim; i++)
			dpos[i] = pos[i].clone();

		// x
		double[][] f0_dx, f1_dx;
		for (int j=0; j<numPoints; j++) {
			dpos[0][j] = pos[0][j] - step;
		}
		f0_dx = function.eval(dpos);
		for (int j=0; j<numPoints; j++) {
			dpos[0][j] = pos[0][j] + step;
		}
		f1_dx = function.eval(dpos);

		// reset the perturbed coordinates
		for (int j=0; j<numPoints; j++) {
			dpos[0][j] = pos[0][j];
		}
		
		// y
		double[][] f0_dy, f1_dy;
		for (int j=0; j<numPoints; j++) {
			dpos[1][j] = pos[1][j] - step;
		}
		f0_dy = function.eval(dpos);
		for (int j=0; j<numPoints; j++) {
			dpos[1][j] = pos[1][j] + step;
		}
		f1_dy = function.eval(dpos);
		
		// reset the perturbed coordinates
		for (int j=0; j<numPoints; j++) {
			dpos[1][j] = pos[1][j];
		}
		
		// z
		double[][] f0_dz, f1_dz;
		for (int j=0; j<numPoints; j++) {
			dpos[2][j] = pos[2][j] - step;
		}
		f0_dz = function.eval(dpos);
		for (int j=0; j<numPoints; j++) {
			dpos[2][j] = pos[2][j] + step;
		}
		f1_dz = function.eval(dpos);
		
		// reset the perturbed coordinates
		for (int j=0; j<numPoints; j++) {
			dpos[2][j] = pos[2][j];
		}

		// combine the central-difference partial derivatives into the curl
		for (int j=0; j<numPoints; j++) {
			ret[0][j] = (f1_dy[2][j]-f0_dy[2][j])/(2.0*step) - (f1_dz[1][j]-f0_dz[1][j])/(2.0*step);
			ret[1][j] = (f1_dz[0][j]-f0_dz[0][j])/(2.0*step) - (f1_dx[2][j]-f0_dx[2][j])/(2.0*step);
			ret[2][j] = (f1_dx[1][j]-f0_dx[1][j])/(2.0*step) - (f1_dy[0][j]-f0_dy[0][j])/(2.0*step);
		}
		
		return ret;
	}	
	
}
