/*
 * Collects up to ten scalar parent nodes into one double array. The constructor makes ten
 * connection points, d1 to d10, each tied to the field of the same name. It adds the node to the
 * graph when one is given and wires the supplied values to those points in order. updateState
 * rebuilds array from whichever fields are set, and getDoubleArray calls update() first.
 */
package seed.minerva.nodetypes;

import garlenex.DynamicDoubleArray;

import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.StateFullNodeImpl;

public class AssembledDoubleArray extends StateFullNodeImpl implements DoubleArray {
	DoubleValue d1;
	DoubleValue d2;
	DoubleValue d3;
	DoubleValue d4;
	DoubleValue d5;
	DoubleValue d6;
	DoubleValue d7;
	DoubleValue d8;
	DoubleValue d9;
	DoubleValue d10;
	
	public static final int maxNumParents = 10;
	
	double[] array;
	
	/**
	 * vals[0] goes to d1, and so on in order; null entries are skipped and entries past the tenth
	 * are ignored. The no-argument constructor passes null here, which arrives as a null array.
	 */
	public AssembledDoubleArray(GraphicalModel g, String name, DoubleValue ... vals) {
		super(name);
		for (int i = 0; i < maxNumParents; i++) {
			this.addConnectionPoint(new ConnectionPoint("d" + (i+1), DoubleValue.class, true, getField("d" + (i+1))));
		}
		
		if (g != null)
			g.add(this);
			
		if (vals != null) {
			if (vals.length>0 && vals[0] != null)
				setConnection("d1", (Node)vals[0]);
			if (vals.length>1 && vals[1] != null)
				setConnection("d2", (Node)vals[1]);
			if (vals.length>2 && vals[2] != null)
				setConnection("d3", (Node)vals[2]);
			if (vals.length>3 && vals[3] != null)
				setConnection("d4", (Node)vals[3]);
			if (vals.length>4 && vals[4] != null)
				setConnection("d5", (Node)vals[4]);
			if (vals.length>5 && vals[5] != null)
				setConnection("d6", (Node)vals[5]);
			if (vals.length>6 && vals[6] != null)
				setConnection("d7", (Node)vals[6]);
			if (vals.length>7 && vals[7] != null)
				setConnection("d8", (Node)vals[7]);
			if (vals.length>8 && vals[8] != null)
				setConnection("d9", (Node)vals[8]);
			if (vals.length>9 && vals[9] != null)
				setConnection("d10", (Node)vals[9]);
		}
	}
	
	public AssembledDoubleArray() {
		this(null, "AssembledDoubleArray", null);
	}
	
	/**
	 * Returns the field itself, so callers share the array that updateState last built.
	 */
	public double[] getDoubleArray() {
		update();
		return array;
	}
	
	public void updateState() {
		// Unset slots are skipped rather than stored, so gaps close up. With only d1 = 2.0 and d3
		// = 5.0 set, the values go in as 2.0 then 5.0, in slot order.
		DynamicDoubleArray d = new DynamicDoubleArray(maxNumParents);
		if (d1 != null)
			d.add(d1.getDouble());
		if (d2 != null)
			d.add(d2.getDouble());
		if (d3 != null)
			d.add(d3.getDouble());
		if (d4 != null)
			d.add(d4.getDouble());
		if (d5 != null)
			d.add(d5.getDouble());
		if (d6 != null)
			d.add(d6.getDouble());
		if (d7 != null)
			d.add(d7.getDouble());
		if (d8 != null)
			d.add(d8.getDouble());
		if (d9 != null)
			d.add(d9.getDouble());
		if (d10 != null)
			d.add(d10.getDouble());
		array = d.getTrimmedArray();
	}

}
