package seed.minerva.nodetypes;

import garlenex.DelaunayTriangulationInterpolation;

import oneLiners.OneLiners;

import syroLin.QHullDelaunay;

import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.MinervaSettings;
import seed.minerva.Node;
import seed.minerva.StateFullNodeImpl;

public class TriangleInterpolation2DNode extends StateFullNodeImpl implements ScalarFunction2D {	  
	public static final String defaultName = "TriangleInterpolation2DNode"; 
	
	DoubleArray X;
	DoubleArray Y;
	DoubleArray Z;
  
  private DelaunayTriangulationInterpolation interp;
  
  private double outsideGridValue = Double.NaN;
  
  public TriangleInterpolation2DNode(double outsideGridValue) {
    this(null,defaultName,null,null,null,outsideGridValue);
  }
  public TriangleInterpolation2DNode(String name, double outsideGridValue) {
    this(null,name,null,null,null,outsideGridValue);
  }
  public TriangleInterpolation2DNode() {
    this(null,defaultName,null,null,null,Double.NaN);
  }
  public TriangleInterpolation2DNode(String name) {
    this(null,name,null,null,null,Double.NaN);
  }
	
	
  

  public TriangleInterpolation2DNode(GraphicalModel g, String name, DoubleArray X, DoubleArray Y, DoubleArray Z, double outsideGridValue) {  	
		super(name);
		
		this.outsideGridValue = outsideGridValue;
		
		addConnectionPoint(new ConnectionPoint("X",DoubleArray.class,false,getField("X")));
		addConnectionPoint(new ConnectionPoint("Y",DoubleArray.class,false,getField("Y")));
		addConnectionPoint(new ConnectionPoint("Z",DoubleArray.class,false,getField("Z")));
		
	    if (g!=null) {
	      g.add(this);
	    }
	    if (X!=null) {      
	      setConnection("X",(Node)X);
	    }
	    if (Y!=null) {      
	      setConnection("Y",(Node)Y);
	    }
	    if (Z!=null) {      
	      setConnection("Z",(Node)Z);
	    }
	}
	

  public double[] eval(double[] x, double[] y) {
    update();
    
    return interp.eval(x, y);
  }
  
  
  public void updateState() { 
	if (interp==null || isAncestorChanged("X") || isAncestorChanged("Y")) 
    {
      // Need to recalculate all state:
      int[][] triangles = null;
      double[][] points = OneLiners.transpose(new double[][]{X.getDoubleArray(), Y.getDoubleArray()});
      
      // See what the user wants to do:
      String libFile = MinervaSettings.instance().getProperty("minerva.qhull.triangulate.libraryFile","default");

      if (!libFile.equalsIgnoreCase("disabled")) {
        try {
          if (libFile.equalsIgnoreCase("default")) {
            System.loadLibrary("qHullTriangulate");
          } else {
            System.load(libFile);
          }
          triangles = QHullDelaunay.qHullTriangulate(points, false);
        } catch (UnsatisfiedLinkError err) {
          // The library failed to load, no biggie, if interp already exists.
          // We'll print a warning if interp doesn't already exist.
          if (interp == null) {
            err.printStackTrace();
          }
        }
      }
      if (triangles!=null) {
        
        interp = new DelaunayTriangulationInterpolation(triangles, points, Z.getDoubleArray(), outsideGridValue);
      } else {
        // If we just now loaded the library, then something bad happened. We already printed a message during the failure.
        // Otherwise, if we didn't even try to load the library then print a warning message. 
        if (interp==null) {
          System.err.println("WARNING: Falling back to slow and numerically glitchy pure-java Delaunay triangulation algorithm.");
        }
  	    interp = new DelaunayTriangulationInterpolation(points, Z.getDoubleArray(), outsideGridValue);
      }
    } else if (isAncestorChanged("Z")) {
      // Only Z has changed, so just update state:
      interp.setF(Z.getDoubleArray());
    }
  }
  
  public void tidyUpState(){ 
    super.tidyUpState();
    
    interp = null;
  }
  
  
  public DelaunayTriangulationInterpolation getInterpolator() {
    update();
    return interp;
  }
}
