/*
 * Holds one double as a stateful graph node with an empty updateState; writers change it through
 * setDouble, which reports real changes.
 */
package seed.minerva;

import seed.minerva.nodetypes.DoubleValueWriteable;

public class DoubleImpl extends StateFullNodeImpl implements DoubleValueWriteable {
	double value = 0;

	public DoubleImpl() {
	}

	public DoubleImpl(String name) {
		this(null, name, 0);
	}

	public DoubleImpl(double value) {
		this(null, "", value);
	}

	public DoubleImpl(String name, double value) {
		this(null, name, value);
	}

	public DoubleImpl(Graph g, String name, double value) {
		super(name);
		this.value = value;
		if (g != null)
			g.addNode(this);
	}

	public double getDouble() {
		return value;
	}

	public void setDouble(double value) {
		// Calls setChanged only when the value differs, so repeating a value causes no change
		// notice; NaN never equals itself, so setting NaN always counts as a change.
		if (this.value != value) {
			this.value = value;
			setChanged();
		}
	}

	public void updateState() {
	}
}
