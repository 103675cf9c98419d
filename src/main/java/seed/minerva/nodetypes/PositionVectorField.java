package seed.minerva.nodetypes;

import seed.minerva.GraphicalModel;
import seed.minerva.StateFullNodeImpl;

public class PositionVectorField extends StateFullNodeImpl implements VectorValuedFunction
{

	public PositionVectorField(GraphicalModel g, String name)
	{
		super(name);
		if (g!=null)
			g.add(this);
	}

	
	/* (non-Javadoc)
	 * @see seed.minerva.StateFullNodeImpl#updateState()
	 */
	@Override
	public void updateState()
	{
		// Noop
	}

	@Override
	public double[][] eval(double[][] pos)
	{
		return pos;
	}

}
