/*
 * Builds a two-dimensional array whose rows are the arrays of the connected DoubleArray inputs x1,
 * x2 and x3, in that order, leaving out any input that is null. Each input is wired to its
 * same-named field through a connection point. updateState rebuilds the array, and getDoubleMatrix
 * calls update() before returning it.
 */
package seed.minerva.nodetypes;

import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.StateFullNodeImpl;

/**
 * A DoubleMatrix constructed by assembling a series of vectors.
 * 
 *
 *
 *
 */
public class DoubleMatrixFromVectors extends StateFullNodeImpl implements DoubleMatrix{

	DoubleArray x1,x2,x3;
	double[][] matrix;
	
	public DoubleMatrixFromVectors(){
		this(null, DoubleMatrixFromVectors.class.getSimpleName(),null,null,null);
	}
	
	public DoubleMatrixFromVectors(GraphicalModel g, String name,DoubleArray x1,DoubleArray x2,DoubleArray x3){
		super(name);
		addConnectionPoint(new ConnectionPoint("x1", DoubleArray.class, false, getField("x1")));
		addConnectionPoint(new ConnectionPoint("x2", DoubleArray.class, true, getField("x2")));
		addConnectionPoint(new ConnectionPoint("x3", DoubleArray.class, true, getField("x3")));
		// Inputs are connected only when a graph is given; without one, the fields stay unset.
		if(g!=null){
			g.add(this);
			if(x1!= null) this.setConnection("x1", (Node) x1);
			if(x2!= null) this.setConnection("x2", (Node) x2);
			if(x3!= null) this.setConnection("x3", (Node) x3);
		}
	}

	@Override
	public void updateState() {
		int numVectors = 0;
		if(x1!=null)numVectors++;
		if(x2!=null)numVectors++;
		if(x3!=null)numVectors++;
		// There is one row per input that is present: with only x1 and x3 set, there are two rows
		// and x3 becomes row 1.
		matrix = new double[numVectors][];
		int index = 0;
		// Rows are the arrays that getDoubleArray returns, so their lengths need not match.
		if(x1!= null) matrix[index++] = x1.getDoubleArray();
		if(x2!= null) matrix[index++] = x2.getDoubleArray();
		if(x3!= null) matrix[index++] = x3.getDoubleArray();
	}

	@Override
	public double[][] getDoubleMatrix() {
		update();
		return matrix;
	}
	
	
	
	
	
}
