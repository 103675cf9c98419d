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
		// a copy: callers such as Grad, Div and Curl move the points they passed in
		double[][] ret = new double[pos.length][];
		for (int i = 0; i < pos.length; i++)
			ret[i] = pos[i].clone();
		return ret;
	}

}
