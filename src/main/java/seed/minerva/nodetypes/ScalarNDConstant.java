/*
 * Produces a constant scalar field: eval fills one entry per point with the number read from the
 * DoubleValue connected at "value".
 */
package seed.minerva.nodetypes;

import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.NodeImpl;

public class ScalarNDConstant extends NodeImpl implements ScalarND {

  DoubleValue value;
	
	public ScalarNDConstant() {
	  // Passes no graph and no value, so nothing is registered or connected here.
	  this(null,"F",null);
	}
	
  
	
	public ScalarNDConstant(GraphicalModel g, String name, DoubleValue v) {
		super(name);
		
		addConnectionPoint(new ConnectionPoint("value",DoubleValue.class,false,getField("value")));
		
    if (g!=null) {
      g.add(this);
    }
    if (v!=null) {      
      setConnection("value",(Node)v);
    }
    
	}
	

  public double[] eval(double[][] x) {
    double[] ret = new double[x[0].length];
    
    // Read again on every call rather than cached, so a changed value shows on the next eval.
    double val = value.getDouble();
    for (int i=0; i<ret.length; i++) ret[i] = val;
    
    return ret;
  }
  
}
