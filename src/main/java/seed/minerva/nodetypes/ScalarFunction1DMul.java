/*
 * Pointwise product of two connected one-dimensional functions. Both are evaluated on the same
 * positions and multiplied element by element, and since no state is kept, every eval calls both
 * inputs again.
 */
package seed.minerva.nodetypes;

import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.NodeImpl;

public class ScalarFunction1DMul extends NodeImpl implements ScalarFunction1D
{
    ScalarFunction1D func1;
    ScalarFunction1D func2;
    
    public ScalarFunction1DMul(String name)
    {
        super(name);
        this.addConnectionPoint(new ConnectionPoint("func1",ScalarFunction1D.class, false, this.getField("func1")));
        this.addConnectionPoint(new ConnectionPoint("func2",ScalarFunction1D.class, false, this.getField("func2")));
    }
    
    public ScalarFunction1DMul(GraphicalModel g, String name, ScalarFunction1D func1, ScalarFunction1D func2)
    {
        this(name);
        // Unlike the name-only constructor, this one needs a non-null graph and connects both
        // inputs unconditionally.
        g.add(this);
        this.setConnection("func1", (Node) func1);
        this.setConnection("func2", (Node) func2);
    }

    @Override
    public double[] eval(double[] x)
    {
        double []ret = new double[x.length];
        double []f1 = func1.eval(x);
        double []f2 = func2.eval(x);
        // Example: for x = {1, 2}, with f1 giving {3, 4} and f2 giving {5, 6}, the result is {15,
        // 24}.
        for (int i=0;i<x.length;i++)
            ret[i]=f1[i]*f2[i];
        return ret;
    }
}
