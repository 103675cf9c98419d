/*
 * Evaluates a connected one-dimensional function at the values of a connected array node and
 * returns the results as an array. Each read calls update() first, then pulls the current
 * positions from x and passes them to f; updateState is empty, so nothing is kept between reads.
 */
package seed.minerva.nodetypes;

import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.StateFullNodeImpl;

public class Scalar1DAtDiscretePoints extends StateFullNodeImpl implements DoubleArray
{
    ScalarFunction1D f;
    DoubleArray x;

    public Scalar1DAtDiscretePoints(GraphicalModel g, String name, ScalarFunction1D f, DoubleArray x)
    {
    	super(name);
    	this.addConnectionPoint(new ConnectionPoint("f",ScalarFunction1D.class, false, this.getField("f")));
    	this.addConnectionPoint(new ConnectionPoint("x",DoubleArray.class, false, this.getField("x")));
    	// A null graph or input leaves that step undone, so the name-only and no-argument
    	// constructors build a node that is neither in a graph nor wired.
    	if (g!=null)
    	    g.add(this);
    	if (f!=null)
    	    this.setConnection("f",(Node) f);
    	if (x!=null)
    	    this.setConnection("x",(Node) x);
    }

    public Scalar1DAtDiscretePoints(String name)
    {
    	this(null,name,null,null);
    }
    
    public Scalar1DAtDiscretePoints()
    {
    	this(null, "Scalar1DAtDiscretePoints", null, null);
    }
    
    /* (non-Javadoc)
     * @see seed.minerva.nodetypes.DoubleArray#getDoubleArray()
     */
    @Override
    public double[] getDoubleArray()
    {
    	update();
    	return f.eval(x.getDoubleArray());
    }
	@Override
	public void updateState() {
	}
}
