/*
 * Holds a two-dimensional double array as a stateful graph node, reports its row and column
 * counts, and marks itself changed on each set.
 */
package seed.minerva;

import seed.minerva.nodetypes.DoubleMatrixWriteable;

public class DoubleMatrixImpl extends StateFullNodeImpl implements DoubleMatrixWriteable {
	double[][] value = null;

	public DoubleMatrixImpl() {
	}

	public DoubleMatrixImpl(String name) {
		this(null, name, null);
	}

	public DoubleMatrixImpl(double[][] value) {
		this(null, "", value);
	}

	public DoubleMatrixImpl(String name, double[][] value) {
		this(null, name, value);
	}

	public DoubleMatrixImpl(Graph g, String name, double[][] value) {
		super(name);
		this.value = value;
		if (g != null)
			g.addNode(this);
	}

	public double[][] getDoubleMatrix() {
		return value;
	}

	public void setDoubleMatrix(double[][] value) {
		this.value = value;
		// Unlike the scalar node, no comparison is made, so every call marks the node changed.
		setChanged();
	}
	
	public int numRows(){
		if (value==null)return 0;
		return value.length;
	}
	

	public int numCols(){
		if (value==null)return 0;
		// The column count is taken from row 0 alone, so this relies on at least one row and on
		// rows of equal length; a null matrix gives 0.
		return value[0].length;
	}
		
	@Override
	public void updateState() {
	}
	
}
