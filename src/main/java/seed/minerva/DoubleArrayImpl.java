/*
 * Holds a double array as a stateful graph node with nothing to recompute in updateState;
 * replacing the array marks the node changed.
 */
package seed.minerva;

import seed.minerva.nodetypes.DoubleArrayWriteable;

public class DoubleArrayImpl extends StateFullNodeImpl implements DoubleArrayWriteable {
	double[] value = null;

	public DoubleArrayImpl() {
	}

	public DoubleArrayImpl(String name) {
		this(null, name, null);
	}

	public DoubleArrayImpl(double[] value) {
		this(null, "", value);
	}

	public DoubleArrayImpl(String name, double[] value) {
		this(null, name, value);
	}

	/**
	 * The graph is optional: the node adds itself to a graph only when one is passed in.
	 */
	public DoubleArrayImpl(Graph g, String name, double[] value) {
		super(name);
		this.value = value;
		if (g != null)
			g.addNode(this);
	}

	public double[] getDoubleArray() {
		return value;
	}

	public void setDoubleArray(double[] value) {
		// Stores the reference as given and calls setChanged on every call, even when the same
		// array is passed again.
		this.value = value;
		setChanged();
	}
	
	public int dim(){
		if (value==null)return 0;
		return value.length;
	}

	@Override
	public void updateState() {
	}
	
}
