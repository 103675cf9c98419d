/*
 * Pointwise sum of up to three connected one-dimensional functions. Any unconnected input
 * contributes zero at every position, and each connected input is evaluated on the same positions
 * at every call, with no caching.
 */
package seed.minerva.nodetypes;

import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.NodeImpl;

public class ScalarFunction1DSum extends NodeImpl implements ScalarFunction1D
{
    ScalarFunction1D func1;
    ScalarFunction1D func2;
    ScalarFunction1D func3;
    
    public ScalarFunction1DSum(String name)
    {
        super(name);
        this.addConnectionPoint(new ConnectionPoint("func1",ScalarFunction1D.class, true, this.getField("func1")));
        this.addConnectionPoint(new ConnectionPoint("func2",ScalarFunction1D.class, true, this.getField("func2")));
        this.addConnectionPoint(new ConnectionPoint("func3",ScalarFunction1D.class, true, this.getField("func3")));
    }
    
    public ScalarFunction1DSum(GraphicalModel g, String name, ScalarFunction1D func1, ScalarFunction1D func2)
    {
        // The two-input form passes null as the third function, which the constructor below
        // forwards to setConnection.
        this(g,name,func1, func2,null);
    }

    public ScalarFunction1DSum(GraphicalModel g, String name, ScalarFunction1D func1, ScalarFunction1D func2, ScalarFunction1D func3)
    {
        this(name);
        // The graph must be non-null here, since add is called on it without a check.
        g.add(this);
        this.setConnection("func1", (Node) func1);
        this.setConnection("func2", (Node) func2);
        this.setConnection("func3", (Node) func3);
    }

    @Override
    public double[] eval(double[] x)
    {
        double []ret = new double[x.length];
        double []f1 = func1!=null?func1.eval(x):null;
        double []f2 = func2!=null?func2.eval(x):null;
        double []f3 = func3!=null?func3.eval(x):null;
        for (int i=0;i<x.length;i++)
            ret[i]=(f1!=null?f1[i]:0.0)+(f2!=null?f2[i]:0.0)+(f3!=null?f3[i]:0.0);
        return ret;
    }
}
