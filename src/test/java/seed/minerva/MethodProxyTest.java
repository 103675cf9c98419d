/*
 * Checks that a node's parent can be a getter method of another node rather than the node itself.
 * A normal's mean comes from a switch node's getSwitchX(), and an anchor node exposes one parent
 * directly and another through an int-returning getter. The owning node is reported as the parent,
 * while the implementing object serves the getter's value as a DoubleValue or IntegerValue and
 * follows later changes to that node's inputs.
 */
package seed.minerva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.IntegerValue;
import seed.minerva.nodetypes.ScalarFunction1DConstant;
import seed.minerva.nodetypes.ScalarFunction1DSwitch;

public class MethodProxyTest {

	@Test
	public void gettersConnectedAsParents() {
		GraphicalModel model = new GraphicalModel("model");
		DoubleImpl x0 = new DoubleImpl(model, "x0", 2);
		ScalarFunction1DConstant f = new ScalarFunction1DConstant("f");
		model.add(f);
		f.setConnection("value", new DoubleImpl(model, "one", 1));
		ScalarFunction1DSwitch sw = new ScalarFunction1DSwitch(model, "switch", f, f, x0);

		// the switch's getSwitchX() (double) serves as the mean of a normal
		Normal n = new Normal(model, "n");
		// The third argument names the method of sw that supplies the mean; it starts as x0's
		// value 2.
		n.setConnection("mean", sw, "getSwitchX");
		n.setConnection("sigma", new DoubleImpl(model, "sigma", 1));
		n.setDouble(2.5);
		assertTrue(n.getImplementingParentObject("mean") instanceof DoubleValue);
		assertSame(sw, n.getParent("mean"));
		assertEquals(2, n.mean1D(), 0);
		x0.setDouble(3);
		assertEquals(3, n.mean1D(), 0);
		// Mean 3, sigma 1, value 2.5: the squared term is (0.5)^2 / 2 = 0.125 below the
		// normalising constant.
		assertEquals(-Math.log(Math.sqrt(2 * Math.PI)) - 0.125, n.logpdf(), 1e-15);

		// an anchor over a node and a getter returning int
		DoubleArrayImpl arr = new DoubleArrayImpl(model, "arr", new double[] { 1, 2, 3 });
		// The pair { arr, "dim" } connects "dim" to arr's dim getter, which gives 3 for a
		// three-element array.
		AnchorNode anchor = new AnchorNode(model, "anchor", new String[] { "x", "dim" }, new Object[] { x0, new Object[] { arr, "dim" } });
		assertSame(x0, anchor.getParent("x"));
		assertEquals(3, ((IntegerValue) anchor.getImplementingParentObject("dim")).getInteger());
		// update clears the changed state, so afterwards only the array change shows, flagging
		// "dim" and not "x".
		anchor.update();
		assertFalse(anchor.isAncestorChanged());
		arr.setDoubleArray(new double[] { 1 });
		assertTrue(anchor.isAncestorChanged("dim"));
		assertFalse(anchor.isAncestorChanged("x"));
		assertEquals(1, ((IntegerValue) anchor.getImplementingParentObject("dim")).getInteger());
	}
}
