/*
 * Piecewise function that splits its positions at a threshold x0: positions below x0 go to func1,
 * the rest go to func2, and the two results are reassembled in input order. x0 comes from a fixed
 * constructor value, from setSwitchX, from a single-value node, or from one element of an array
 * node, with both node kinds wired through the switchX connection point. updateState rereads x0
 * from a connected node when x0 is still NaN or that input has changed. eval and getSwitchX call
 * update() first, so they use the current threshold.
 */
package seed.minerva.nodetypes;

import java.lang.reflect.Field;

import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.StateFullNodeImpl;

public class ScalarFunction1DSwitch extends StateFullNodeImpl implements ScalarFunction1D
{
    ScalarFunction1D func1;
    ScalarFunction1D func2;
    DoubleValue switchXVal;
    DoubleArray switchXArr;
    
    /**
     * NaN marks the threshold as not yet known, and updateState treats that as a reason to read a
     * connected switchX node.
     */
    private double x0=Double.NaN;
    
    /**
     * Negative values count from the end of the array, so -1 picks the last element.
     */
    private int switchArrIndex=-1; // note this selects the x value to split at from the switchX array
    
    public ScalarFunction1DSwitch(String name)
    {
        super(name);
        this.addConnectionPoint(new ConnectionPoint("func1",ScalarFunction1D.class, false, this.getField("func1")));
        this.addConnectionPoint(new ConnectionPoint("func2",ScalarFunction1D.class, false, this.getField("func2")));
        this.addConnectionPoint(new ConnectionPoint("switchX",new Class[]{DoubleValue.class,DoubleArray.class}, true, new Field[]{getField("switchXVal"),getField("switchXArr")}));
        
    }
    
    public ScalarFunction1DSwitch(GraphicalModel g, String name, ScalarFunction1D func1, ScalarFunction1D func2, DoubleValue switchX)
    {
        this(name);
        g.add(this);
        this.setConnection("func1", (Node) func1);
        this.setConnection("func2", (Node) func2);
        if (switchX!=null)
            this.setConnection("switchX", (Node) switchX);
    }

    /**
     * Alternative constructor to explicitly constrain the switch as a fixed scalar value
     */
    public ScalarFunction1DSwitch(GraphicalModel g, String name, ScalarFunction1D func1, ScalarFunction1D func2, double switchX)
    {
        this(name);
        g.add(this);
        this.setConnection("func1", (Node) func1);
        this.setConnection("func2", (Node) func2);
        // This constructor connects no switchX node, so updateState never replaces the value given
        // here unless a node is wired later.
        this.x0 = switchX;
    }
    @Override
    public double[] eval(double[] x)
    {
        this.update();
        // fi records which function each position was sent to, and pi records its index within
        // that function's argument array; together they let the results be put back in input
        // order.
        int []fi = new int[x.length];
        int []pi = new int[x.length];
        int n1 = 0;
        int n2 = 0;
        double []x1 = new double[x.length];
        double []x2 = new double[x.length];
        for (int i=0;i<x.length;i++)
        {
            // A comparison with NaN is false, so with no threshold set every position goes to
            // func2, as does any position equal to x0. Example: x0 = 2 and x = {3, 1, 2, 0} gives
            // x1 = {1, 0}, x2 = {3, 2}, fi = {1, 0, 1, 0} and pi = {0, 0, 1, 1}.
            if (x[i]<x0)
            {
                fi[i]=0;
                pi[i]=n1;
                x1[n1]=x[i];
                n1++;
            }
            else
            {
                fi[i]=1;
                pi[i]=n2;
                x2[n2]=x[i];
                n2++;
            }
        }
        // now, trim the argument sets to the number of points assigned to each function
        double []x1b = new double[n1];
        double []x2b = new double[n2];
        System.arraycopy(x1, 0, x1b, 0, n1);
        System.arraycopy(x2, 0, x2b, 0, n2);
        
        // now, evaluate the argument sets on the appropriate functions
        double [][]retSplit = new double[][]{func1.eval(x1b),func2.eval(x2b)};
        
        // combine
        double []ret = new double[x.length];
        // Each output reads from the chosen function's result at the recorded index; in the
        // example above, ret[3] is func1's result at index 1, the value for position 0.
        for (int i=0;i<x.length;i++)
            ret[i]=retSplit[fi[i]][pi[i]];
        
        return ret;
    }
    
    public double getSwitchX()
    {
        update();
        return x0;
    }
    
    public void setSwitchX(double switchX)
    {
    	this.x0 =  switchX;
        // Only x0 is flagged here; a connected switchX node that later changes will overwrite this
        // value in updateState.
        this.setChanged("x0");
    }

	@Override
	public void updateState() {
		if (switchXVal!=null && (Double.isNaN(x0) || isAncestorChanged("switchX")))
		{
			x0 = switchXVal.getDouble();
		}
		// This branch runs after the single-value branch, so if both fields were filled, the array
		// element wins. It also reruns when setSwitchArrIndex has flagged a new index.
		if (switchXArr!=null && (Double.isNaN(x0) || isAncestorChanged("switchX")||isPropertyChanged("switchArrIndex")))
		{
			double []x = switchXArr.getDoubleArray();
			// Example: for x = {5, 7, 9}, index 1 selects 7, and index -1 selects x[3 - 1] = 9.
			if (switchArrIndex>=0)
				x0=x[switchArrIndex];
			else
				x0=x[x.length+switchArrIndex];
		}
	}

	/**
	 * @return the switchArrIndex
	 */
	public int getSwitchArrIndex()
	{
		return switchArrIndex;
	}

	/**
	 * @param switchArrIndex the switchArrIndex to set
	 */
	public void setSwitchArrIndex(int switchArrIndex)
	{
		this.switchArrIndex = switchArrIndex;
		// Flagging this property makes updateState reread the array element on the next update,
		// even when the array node itself has not changed.
		this.setChanged("switchArrIndex");
	}
}
