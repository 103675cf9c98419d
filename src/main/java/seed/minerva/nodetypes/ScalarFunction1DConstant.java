/*
 * Constant function whose eval returns an array the length of the input, with every element set to
 * the value read from the connected value node.
 */
package seed.minerva.nodetypes;

import seed.minerva.ConnectionPoint;
import seed.minerva.NodeImpl;

public class ScalarFunction1DConstant extends NodeImpl implements ScalarFunction1D
{
    DoubleValue value;
    
    public ScalarFunction1DConstant()
    {
    	this("F");
    }
    
    public ScalarFunction1DConstant(String name)
    {
        super(name);
        this.addConnectionPoint(new ConnectionPoint("value",DoubleValue.class, false, this.getField("value")));
    }

    @Override
    public double[] eval(double[] x)
    {
        double []ret = new double[x.length];
        // The value node is read on every call, even for an empty input, where the result is an
        // empty array.
        double val = value.getDouble();
        for (int i=0;i<ret.length;i++)
            ret[i]=val;
        return ret;
    }
}
