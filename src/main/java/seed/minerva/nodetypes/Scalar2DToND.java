package seed.minerva.nodetypes;

import seed.minerva.ConnectionPoint;
import seed.minerva.Graph;
import seed.minerva.Node;
import seed.minerva.NodeImpl;

/**
 * This class generalizes an underlying 2D Scalar function, such that it can be called
 * with any D-dimensional coordinate, but only uses two specific coordinates.
 * 
 *
 */
public class Scalar2DToND extends NodeImpl implements ScalarND
{
	ScalarFunction2D func2D;
	public int multiDimSelect1=-1;
	public int multiDimSelect2=-1;
		
	public Scalar2DToND(String name, int multiDimSelect1, int multiDimSelect2)
	{
		super(name);
		this.addConnectionPoint(new ConnectionPoint("func2D",ScalarFunction2D.class, false, this.getField("func2D")));
		this.multiDimSelect1=multiDimSelect1;
		this.multiDimSelect2=multiDimSelect2;
	}
	
	public Scalar2DToND(Graph parent, String name, ScalarFunction2D func2D, int multiDimSelect1, int multiDimSelect2)
	{
		this(name,multiDimSelect1, multiDimSelect2);
		parent.add(this);
		this.setConnection("func2D", (Node) func2D);
	}
	
	@Override
	public double[] eval(double[][] pos)
	{
		return func2D.eval(pos[multiDimSelect1],pos[multiDimSelect2]);
	}

	
}
