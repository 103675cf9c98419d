/*
 * Multiplies a three-component vector field by a scalar field point by point; both are connected
 * inputs evaluated on the same positions after update runs.
 */
package seed.minerva.nodetypes;

import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.StateFullNodeImpl;

public class VectorValuedFunctionScalarFunctionMul extends StateFullNodeImpl implements VectorValuedFunction {

  VectorValuedFunction vectorValuedFunction;
  ScalarND scalarFunction;
  
  public VectorValuedFunctionScalarFunctionMul() {
    // Leaves the node unregistered and unconnected.
    this(null,"VectorValuedFunctionScalarFunctionMul",null,null);
  }
  
  public VectorValuedFunctionScalarFunctionMul(GraphicalModel g, String name, VectorValuedFunction vectorValuedFunction, ScalarND scalarFunction) {
    super(name);
    
    addConnectionPoint(new ConnectionPoint("vectorValuedFunction",VectorValuedFunction.class,false,getField("vectorValuedFunction")));
    addConnectionPoint(new ConnectionPoint("scalarFunction",ScalarND.class,false,getField("scalarFunction")));
    
    if (g!=null) {
      g.add(this);
    }
    if (vectorValuedFunction!=null) {
      setConnection("vectorValuedFunction",(Node)vectorValuedFunction);
    }
    if (scalarFunction!=null) {
      setConnection("scalarFunction",(Node)scalarFunction);
    }
  }
  
  public double[][] eval(double[][] pos) { 
    update();
    double[][] vectorf = vectorValuedFunction.eval(pos);
    double[] scalarf = scalarFunction.eval(pos);
    
    // Always three rows, whatever pos.length is; only the first three rows of the vector result
    // are read, and both inputs need at least pos[0].length entries.
    double[][] ret = new double[3][pos[0].length];
    
    for (int i=0; i<ret[0].length; i++) {
      // Example: scalar [2, 0.5] with rows [1,2], [3,4], [5,6] gives [2,1], [6,2], [10,3].
      ret[0][i] = scalarf[i]*vectorf[0][i];
      ret[1][i] = scalarf[i]*vectorf[1][i];
      ret[2][i] = scalarf[i]*vectorf[2][i];
    }
    
    return ret;
  }

  public void updateState() {
  }

}
