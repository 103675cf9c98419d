/*
 * Evaluates a connected one-dimensional function at positions taken from either an array node or a
 * single-value node, both wired through the one "pos" connection point. updateState caches the
 * positions in posv and refreshes them only when posv is still empty or the pos ancestor has
 * changed. getDoubleArray evaluates the function at all cached positions, while getDouble
 * evaluates it at the first one only.
 */
package seed.minerva.nodetypes;

import java.lang.reflect.Field;

import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.StateFullNodeImpl;

public class ScalarFunction1DEval extends StateFullNodeImpl implements DoubleArray, DoubleValue
{
	public static final String defaultName = "ScalarFunction1DEval";
    ScalarFunction1D function;
    DoubleArray pos;
    DoubleValue singlePos;
    double []posv;

    public ScalarFunction1DEval()
    {
    	this(null,defaultName,null,null);
    }
    
    public ScalarFunction1DEval(String name)
    {
    	this(null,name,null,null);
    }
    
    public ScalarFunction1DEval(GraphicalModel g, String name, ScalarFunction1D function, DoubleArray pos)
    {
    	super(name);
    	this.addConnectionPoint(new ConnectionPoint("function",ScalarFunction1D.class, false, this.getField("function")));
    	// The accepted types and fields are listed in parallel, pairing arrays with pos and single
    	// values with singlePos.
    	this.addConnectionPoint(new ConnectionPoint("pos",new Class[]{DoubleArray.class, DoubleValue.class}, false,new Field[]{getField("pos"),getField("singlePos")}));
    	if (g!=null)
    	    g.add(this);
    	if (function!=null)
    	    this.setConnection("function",(Node) function);
    	if (pos!=null)
    	    this.setConnection("pos",(Node) pos);
    }

    /* (non-Javadoc)
     * @see seed.minerva.nodetypes.DoubleArray#getDoubleArray()
     */
    @Override
    public double[] getDoubleArray()
    {
    	update();
    	return function.eval(posv);
    }
	@Override
	public void updateState()
	{
		if (pos!=null && (posv==null || isAncestorChanged("pos")))
			posv = pos.getDoubleArray();
		// This check runs after the array check, so a single value read here replaces any array
		// read just above.
		if (singlePos!=null && (posv==null || isAncestorChanged("pos")))
			posv = new double[]{singlePos.getDouble()};
	}

	@Override
	public double getDouble() {
		update();
		// Only the first cached position is passed, so the function sees a single point even when
		// posv holds many; an empty posv throws here.
		return function.eval(new double[]{posv[0]})[0];
	}
	
}
