/*
 * Subtracts one vector-valued function from another component by component, evaluating both
 * connected inputs at the same positions after update runs.
 */
package seed.minerva.nodetypes;

import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.StateFullNodeImpl;

public class VectorValuedFunctionSubtract extends StateFullNodeImpl implements VectorValuedFunction {
  VectorValuedFunction f1;
  VectorValuedFunction f2;
  
  public VectorValuedFunctionSubtract(GraphicalModel g, String name, VectorValuedFunction f1, VectorValuedFunction f2) {
    super(name);

    addConnectionPoint(new ConnectionPoint("f1",VectorValuedFunction.class,false,getField("f1")));
    addConnectionPoint(new ConnectionPoint("f2",VectorValuedFunction.class,false,getField("f2")));
    
      if (g!=null) {
        g.add(this);
      }
    
      if (f1!=null) {
        setConnection("f1",(Node)f1);
      }
      if (f2!=null) {
        setConnection("f2",(Node)f2);
      }
  }

  public double[][] eval(double[][] pos) {
    update();
    
    int dim = pos.length;
    int numPoints = pos[0].length;
    
    // One row per row of pos, so f1 and f2 must each return at least pos.length rows of
    // pos[0].length values.
    double[][] ret = new double[dim][numPoints];
    
    double[][] f1v = f1.eval(pos);
    double[][] f2v = f2.eval(pos);
    
    for (int i=0; i<dim; i++) {
      for (int j=0; j<numPoints; j++) {
        // Example: with pos of shape 2x1, f1 rows [5],[3] and f2 rows [1],[4] give [4],[-1].
        ret[i][j] = f1v[i][j] - f2v[i][j];      
      }
    }
    
    return ret;
  }

  public void updateState() {  
  }

}
