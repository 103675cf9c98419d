/*
 * Gaussian1D evaluates y0 + A·exp(−(x−x0)²/(2s²)) at each input point, with centre, height, offset
 * and width taken from optional DoubleValue parents or set directly. eval first calls update(),
 * which runs updateState to copy only the changed parent values into the private parameters. Width
 * is stored only as sigma; a full width half max, whether from a parent or a setter, is divided by
 * sigmaToFWHM on the way in.
 */
package seed.minerva.nodetypes;

import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.StateFullNodeImpl;

/**
 * Models a 1D gaussian function. 
 * 
 *
 *
 *
 */
public class Gaussian1D extends StateFullNodeImpl implements ScalarFunction1D {

	public static final String defaultName = "Gaussian1D";
	
	/**
	 * Convenience value for converting between sigma and Full width half max.
	 * <code> F = sigma *2(2ln2)^0.5</code>
	 */
	public final static double sigmaToFWHM = 2*Math.sqrt(2*Math.log(2));
	
	/**
	 * Optional parent nodes filled in through the connection points; any left null keeps the
	 * matching private default.
	 */
	DoubleValue centre,fullWidthHalfMax,sigma, height,offset;
	
	/**
	 * Working parameters for eval: centre, height, offset and sigma, defaulting to a unit-height
	 * Gaussian at zero with sigma 1.
	 */
	private double x0 = 0, A = 1, y0 = 0 , s = 1;
	
	public Gaussian1D(){
		this(null, defaultName,null,null,null,null,null);
	}

	public Gaussian1D(GraphicalModel g,String name){
		this(g,name,null,null,null,null,null);
	}	
	
	public Gaussian1D(GraphicalModel g,String name,
			DoubleValue centre,DoubleValue fullWidthHalfMax,DoubleValue sigma,DoubleValue height,DoubleValue offset){
		super(name);
		addConnectionPoint(new ConnectionPoint("centre", DoubleValue.class, true, getField("centre")));
		addConnectionPoint(new ConnectionPoint("height", DoubleValue.class, true, getField("height")));
		addConnectionPoint(new ConnectionPoint("offset", DoubleValue.class, true, getField("offset")));
		addConnectionPoint(new ConnectionPoint("fullWidthHalfMax", DoubleValue.class, true, getField("fullWidthHalfMax")));
		addConnectionPoint(new ConnectionPoint("sigma", DoubleValue.class, true, getField("sigma")));	
		// The node joins the model before any links are made, and links are made only for the
		// non-null parents.
		if(g!=null)g.add(this);
		
		if(centre!= null) this.setConnection("centre", (Node) centre);
		if(fullWidthHalfMax!= null) this.setConnection("fullWidthHalfMax", (Node) fullWidthHalfMax);
		if(sigma!= null) this.setConnection("sigma", (Node) sigma);
		if(height!= null) this.setConnection("height", (Node) height);
		if(offset!= null) this.setConnection("offset", (Node) offset);
	}	
	
	@Override
	public double[] eval(double[] x) {
		update();
		double y[] = new double[x.length];
		for (int i = 0; i < x.length; i++) {
			// With x0 = 0, A = 1, y0 = 0 and s = 1, an input of x = 1 gives exp(−0.5) ≈ 0.607.
			y[i] = y0 + A * Math.exp(-(x[i] - x0) * (x[i] - x0)
					/ (2 * s * s));
		}
		return y;
	}
	
	@Override
	public void updateState(){
		if(centre!= null && isAncestorChanged("centre"))x0 = centre.getDouble();
		if(height!= null && isAncestorChanged("height"))A = height.getDouble();
		if(offset!= null && isAncestorChanged("offset"))y0 = offset.getDouble();
		// The width is set last from fullWidthHalfMax, so if both width parents changed, the FWHM
		// value wins: a FWHM of 2.3548 gives s ≈ 1.
		if(sigma!= null && isAncestorChanged("sigma"))s = sigma.getDouble();
		if(fullWidthHalfMax!= null && isAncestorChanged("fullWidthHalfMax"))s = fullWidthHalfMax.getDouble()/sigmaToFWHM;
	}
	
	@Override
	public void tidyUp(){
		super.tidyUp();
	}
	
	/**
	 * Replaces the x-position of the gaussian centre
	 * @param centre
	 */
	public void setCentre(double centre){x0 = centre;}
	/**
	 * Sets the height of a guassian
	 * @param height
	 */
	public void setHeight(double height){A =height;}
	/**
	 * Sets the position of the nominal y=0 value
	 * @param offset
	 */
	public void setOffset(double offset){y0=offset;}
	/**
	 * Sets the width of a gaussian
	 * @param sigma
	 */
	public void setSigma(double sigma) {s=sigma;}
	/**
	 * Sets the full-width-half-max of gaussian
	 * @param fwhm
	 */
	public void setFullWidthHalfMax(double fwhm) {s = fwhm / sigmaToFWHM;}
	
	public double getCentre(){return x0;}
	public double getHeight(){return A;}
	public double getOffset(){return y0;}
	public double getSigma(){return s;}
	public double getFullWidthHalfMax(){return s * sigmaToFWHM;}

}
