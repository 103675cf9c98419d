package seed.minerva.nodetypes;

import seed.minerva.ConnectionPoint;
import seed.minerva.Graph;
import seed.minerva.Node;
import seed.minerva.NodeImpl;

/**
 * This class generalizes an underlying 1D Scalar function, such that it can be called
 * with any D-dimensional coordinate, but only uses one specific coordinate.
 * 
 *
 */
public class Scalar1DToAnyD extends NodeImpl implements ScalarND
{
	ScalarFunction1D func1D;
	/**
	 * Index of the coordinate passed to the 1D function. It stays -1 unless set, and eval fails
	 * for any index outside pos.
	 */
	public int multiDimSelect=-1;
		
	public Scalar1DToAnyD(String name, int multiDimSelect)
	{
		super(name);
		this.addConnectionPoint(new ConnectionPoint("func1D",ScalarFunction1D.class, false, this.getField("func1D")));
		this.multiDimSelect=multiDimSelect;
	}
	
	public Scalar1DToAnyD(Graph parent, String name, ScalarFunction1D func1D, int multiDimSelect)
	{
		this(name,multiDimSelect);
		parent.add(this);
		this.setConnection("func1D", (Node) func1D);
	}
	
	@Override
	public double[] eval(double[][] pos)
	{
		// pos is indexed by coordinate first, so this passes that coordinate's values for every
		// point.
		return func1D.eval(pos[multiDimSelect]);
	}

	
}
