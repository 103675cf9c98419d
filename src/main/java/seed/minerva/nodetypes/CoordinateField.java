/*
 * Exposes one coordinate of a vector-valued function as a scalar field. eval passes the positions
 * straight to the connected func and keeps only row coordDim of its result. Nothing is cached, so
 * updateState does nothing.
 */
package seed.minerva.nodetypes;

import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.StateFullNodeImpl;

/**
 * Scalar field given by one coordinate of a vector valued function.
 */
public class CoordinateField extends StateFullNodeImpl implements ScalarND {
	VectorValuedFunction func;
	int coordDim = 0;
	
	public CoordinateField(GraphicalModel g, String name, VectorValuedFunction func, int coordDim) {
		super(name);
		
		addConnectionPoint(new ConnectionPoint("func", VectorValuedFunction.class, false, getField("func")));
		
		this.coordDim = coordDim;
		
		if (g != null)
			g.add(this);
		
		if (func != null)
			setConnection("func", (Node)func);
	}
	
	/**
	 * Flags coordDim as changed; the constructor sets the first value without doing so.
	 */
	public void setCoordDim(int dim) {
		this.coordDim = dim;
		this.setChanged("coordDim");
	}
	
	public int getCoordDim() {
		update();
		return coordDim;
	}

	/* (non-Javadoc)
	 * @see seed.minerva.nodetypes.ScalarND#eval(double[][])
	 */
	@Override
	public double[] eval(double[][] pos) {
		// func.eval gives one row per coordinate and one column per point, so this row holds that
		// coordinate at every point. coordDim must be a valid row index, or the indexing throws.
		return func.eval(pos)[coordDim];
	}

	/* (non-Javadoc)
	 * @see seed.minerva.StateFullNodeImpl#updateState()
	 */
	@Override
	public void updateState() {
	}

}
