package seed.minerva.nodetypes;

import seed.minerva.Graph;
import seed.minerva.NodeImpl;

/**
 * <p>A base class for any arithmetic node that has two arguments.  It defines the names of the two arguments (<code>ARG1</code> 
 * and <code>ARG2</code>).
 * <p>Extend this class to provide new binary operators.
 */
public abstract class BinaryOperator extends NodeImpl {
	final public static String ARG1 = "arg1";

	final public static String ARG2 = "arg2";

	public BinaryOperator(Graph g, String name) {
		super(g, name);
	}

}
