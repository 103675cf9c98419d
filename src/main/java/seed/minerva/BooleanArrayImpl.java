/*
 * Holds a boolean array as a graph node: the constructors can register the node with a graph when
 * one is given, and replacing the array through the setter calls setChanged.
 */
package seed.minerva;

import seed.minerva.nodetypes.BooleanArrayWriteable;

public class BooleanArrayImpl extends StateFullNodeImpl implements BooleanArrayWriteable {

	boolean[] value = null;

	public BooleanArrayImpl() {
	}

	public BooleanArrayImpl(String name) {
		this(null, name, null);
	}

	public BooleanArrayImpl(boolean[] value) {
		this(null, "", value);
	}

	public BooleanArrayImpl(String name, boolean[] value) {
		this(null, name, value);
	}

	public BooleanArrayImpl(Graph g, String name, boolean[] value) {
		super(name);
		this.value = value;
		if (g != null)
			g.addNode(this);
	}

	public boolean[] getBooleanArray() {
		return value;
	}

	public int dim() {
		// A node whose array was never set reports dimension 0 rather than failing on a null
		// array.
		if (value == null)
			return 0;
		return value.length;
	}

	public void updateState() {
	}

	@Override
	public void setBooleanArray(boolean[] value) {
		this.value = value;
		setChanged();
	}

}
