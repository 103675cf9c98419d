/*
 * Node giving the unit azimuthal direction (-sin phi, cos phi, 0) at each point, with phi taken
 * from the first two coordinates.
 */
package seed.minerva.nodetypes;

import seed.matrix.Mat;
import seed.minerva.StateFullNodeImpl;

public class VectorValuedCylCoordPhiDirection extends StateFullNodeImpl implements
    VectorValuedFunction {
  
  public VectorValuedCylCoordPhiDirection() {
    super("ePhi");
  }

  public double[][] eval(double[][] pos) {
    
    // Start with easy case:
    if (pos[1]==null) {
      // With no second coordinate, every point gets (0, 1, 0), the phi = 0 direction.
      return new double[][] {Mat.fillArray(0.0,pos[0].length), Mat.fillArray(1.0,pos[0].length), Mat.fillArray(0.0,pos[0].length)};
    }
    
    // General case:
    double[][] ret = new double[3][pos[0].length];
    
    for (int i=0; i<ret[0].length; i++) {
      // Points on the non-negative first axis skip atan2 and take phi = 0.
      if (pos[1][i]==0 && pos[0][i]>=0) {
        ret[0][i] = 0;
        ret[1][i] = 1;
        ret[2][i] = 0;
      } else {
        // For example, (0, 1) gives phi = pi/2 and the vector (-1, 0, 0).
        double phi = Math.atan2(pos[1][i], pos[0][i]);
        ret[0][i] = -Math.sin(phi);
        ret[1][i] = Math.cos(phi);
        ret[2][i] = 0;
      }
    }
    return ret;
  }

  public void updateState() {
  }
}
