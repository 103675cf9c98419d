/*
 * Scales a vector-valued function by a single number: eval runs update, then passes the connected
 * factor's current value and the function's result at pos to Mat.mul.
 */
package seed.minerva.nodetypes;

import seed.matrix.Mat;
import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.StateFullNodeImpl;

public class VectorValuedFunctionScalarMul extends StateFullNodeImpl implements VectorValuedFunction {

  DoubleValue factor;
  VectorValuedFunction function;
  
  /**
   * Null arguments leave the graph or that input untouched.
   */
  public VectorValuedFunctionScalarMul(GraphicalModel g, String name, DoubleValue factor, VectorValuedFunction function) {
    super(name);
    
    addConnectionPoint(new ConnectionPoint("factor",DoubleValue.class,false,getField("factor")));
    addConnectionPoint(new ConnectionPoint("function",VectorValuedFunction.class,false,getField("function")));
    
    if (g!=null) {
      g.add(this);
    }
    if (factor!=null) {
      setConnection("factor",(Node)factor);
    }
    if (function!=null) {
      setConnection("function",(Node)function);
    }
  }
  
  public double[][] eval(double[][] pos) {
    update();
    // The factor is read anew on every call rather than cached.
    return Mat.mul(factor.getDouble(), function.eval(pos));
  }

  public void updateState() {
  }

}
