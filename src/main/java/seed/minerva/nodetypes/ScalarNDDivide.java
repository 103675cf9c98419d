/*
 * Divides one N-dimensional scalar field by another point by point; both inputs are connected as
 * func1 and func2 and evaluated on the same positions.
 */
package seed.minerva.nodetypes;

import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.NodeImpl;

public class ScalarNDDivide extends NodeImpl implements ScalarND {
	ScalarND func1;
	ScalarND func2;
	
	public ScalarNDDivide(String name) {
		super(name);
		addConnectionPoint(new ConnectionPoint("func1",ScalarND.class,false,getField("func1")));
		addConnectionPoint(new ConnectionPoint("func2",ScalarND.class,false,getField("func2")));
	}
	
	public ScalarNDDivide(GraphicalModel g, String name, ScalarND func1, ScalarND func2) {
	  this(name);
		
    g.add(this);    
    setConnection("func1",(Node)func1);
    setConnection("func2",(Node)func2);
	}
  
  
  
  public double[] eval(double[][] pos) {
    double[] ret = new double[pos[0].length];
    
    double[] f1 = func1.eval(pos);
    double[] f2 = func2.eval(pos);
    
    for (int i=0; i<ret.length; i++) {
      // Plain double division, so a zero f2 entry gives Infinity or NaN instead of an exception;
      // e.g. 1/0 gives Infinity and 0/0 gives NaN.
      ret[i] = f1[i] / f2[i];
    }
    return ret;
  }
}
