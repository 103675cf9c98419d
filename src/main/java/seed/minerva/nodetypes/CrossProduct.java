/*
 * Computes the cross product of two vector-valued functions at each given point. eval evaluates
 * both connected functions on the same positions and combines their first three rows column by
 * column. Nothing is cached, so updateState is empty.
 */
package seed.minerva.nodetypes;

import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.StateFullNodeImpl;

/**
 * Pointwise cross product of two 3-dimensional vector valued functions.
 */
public class CrossProduct extends StateFullNodeImpl implements
		VectorValuedFunction {
	VectorValuedFunction f1;
	VectorValuedFunction f2;
	
	public CrossProduct(GraphicalModel g, String name, VectorValuedFunction f1, VectorValuedFunction f2) {
		super(name);
		
		addConnectionPoint(new ConnectionPoint("f1", VectorValuedFunction.class, false, getField("f1")));
		addConnectionPoint(new ConnectionPoint("f2", VectorValuedFunction.class, false, getField("f2")));
		
		if (g != null)
			g.add(this);

		if (f1 != null)
			setConnection("f1", (Node)f1);
		
		if (f2 != null)
			setConnection("f2", (Node)f2);
	}

	/* (non-Javadoc)
	 * @see seed.minerva.StateFullNodeImpl#updateState()
	 */
	@Override
	public void updateState() {
		

	}

	/* (non-Javadoc)
	 * @see seed.minerva.nodetypes.VectorValuedFunction#eval(double[][])
	 */
	@Override
	public double[][] eval(double[][] pos) {
		// The point count comes from pos[0].length; the result has one row per component and one
		// column per point.
		double[][] ret = new double[3][pos[0].length];
		// Each function must return at least three rows, each with at least that many columns.
		double[][] f1v = f1.eval(pos);
		double[][] f2v = f2.eval(pos);
		for (int i=0; i<pos[0].length; i++) {
			// For example, f1 = (1,0,0) and f2 = (0,1,0) at a point give ret[0] = 0*0-0*1 = 0,
			// ret[1] = 0*0-1*0 = 0 and ret[2] = 1*1-0*0 = 1.
			ret[0][i] = f1v[1][i]*f2v[2][i]-f1v[2][i]*f2v[1][i];
			ret[1][i] = f1v[2][i]*f2v[0][i]-f1v[0][i]*f2v[2][i];
			ret[2][i] = f1v[0][i]*f2v[1][i]-f1v[1][i]*f2v[0][i];
		}
		
		return ret;
	}

}
