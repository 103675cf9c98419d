/*
 * Grad estimates the gradient of a connected ScalarND function by central differences. Positions
 * are laid out as pos[dimension][point]. For each dimension it shifts only that row by −step and
 * +step, evaluates the function twice, and divides the difference by 2·step. The row is then
 * restored before the next dimension is done.
 */
package seed.minerva.nodetypes;

import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.StateFullNodeImpl;

/**
 * Calculates the gradient of a scalar function by central differences
 * 
 * 
 *
 *
 */
public class Grad extends StateFullNodeImpl implements VectorValuedFunction{
    
    
    ScalarND function;
    /**
     * Half-width of the difference stencil; the shift applied each way is step itself.
     */
    double step = 1.0e-6;
    
    
    public Grad(GraphicalModel g,String name,ScalarND function){
        super(name);
        addConnectionPoint(new ConnectionPoint("function", ScalarND.class, false, getField("function")));

        if(g!=null)g.add(this);
        
        if(function!=null)setConnection("function", (Node) function);
        
    }
    
    
    
    public void setStep(double step){
        this.step=step;
        setChanged("step");
    }


    public double getStep(){
        return step;
    }
    

    /**
     * No cached state: eval reads step and the function on each call.
     */
    @Override
    public void updateState() {
    }


	@Override
	public double[][] eval(double[][] pos) {
		update();
		
		int dim =pos.length; 
		int numPoints = pos[0].length;
		double[][] ret = new double[dim][numPoints];
		double[] f0,f1;
		double[][] dpos = new double[dim][];
		// Working copy, so the caller's pos array is never shifted.
		for(int i=0;i<dim;i++)dpos[i]=pos[i].clone();
		for(int i=0;i<dim;i++){
			for(int j=0;j<numPoints;j++)dpos[i][j]=pos[i][j]-step;
			f0 = function.eval(dpos);
			for(int j=0;j<numPoints;j++)dpos[i][j]=pos[i][j]+step;
			f1 = function.eval(dpos);
			// For f = x² at x = 3 the two evaluations are 8.999994 and 9.000006, giving 0.000012 /
			// 2e-6 = 6.
			for(int j=0;j<numPoints;j++)ret[i][j]=(f1[j]-f0[j])/(2*step);
			// The row is reset so that later dimensions are differenced at the original point.
			for(int j=0;j<numPoints;j++)dpos[i][j]=pos[i][j];
		}
		return ret;
	}

}
