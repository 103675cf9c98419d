/*
 * Abstract base that joins stateful node behaviour with the one-dimensional function contract,
 * leaving eval to subclasses.
 */
package seed.minerva.nodetypes;

import seed.minerva.StateFullNodeImpl;

public abstract class ScalarFunction1DNode extends StateFullNodeImpl implements ScalarFunction1D
{
	public ScalarFunction1DNode(String name)
	{
		super(name);
	}

}
