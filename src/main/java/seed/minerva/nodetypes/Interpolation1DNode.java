/*
 * Interpolation1DNode exposes a garlenex linear or cubic interpolant, built from knot x and y
 * arrays taken from parent nodes, as a ScalarFunction1D. updateState rebuilds the interpolant when
 * none exists yet, when the knot x values change or when the mode changes. If only the y values
 * change, they are pushed into the existing interpolant through setF. eval and dualDump call
 * update() first, so the interpolant reflects the current knots before use.
 */
package seed.minerva.nodetypes;

import garlenex.CubicInterpolation1D;
import garlenex.Interpolation1D;
import garlenex.LinearInterpolation1D;

import oneLiners.AsciiMatrixFile;
import oneLiners.BinaryMatrixFile;
import oneLiners.OneLiners;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;

/**
 * Wrapper for the interpolation functions. Gives you a node to call eval on.
 * 
 * 
 *
 *
 */
public class Interpolation1DNode extends StateFullNodeImpl implements ScalarFunction1D{

    public static final int INTERPOLATION_MODE_INVALID	= 0;
    public static final int INTERPOLATION_MODE_LINEAR	= 1;
    public static final int INTERPOLATION_MODE_CUBIC	= 2;
    DoubleArray knotXs,knotYs;
    private Interpolation1D prof;
    private int interpolationMode=INTERPOLATION_MODE_INVALID;
    /**
     * Passed to the interpolant when it is built, and pushed straight into an existing one by
     * setExtrapolation.
     */
    private int extrapolationMode=Interpolation1D.EXTRAPOLATE_EXCEPTION;
    private double extrapolationValue=Double.NaN;

    public int getExtrapolationMode() {
	return extrapolationMode;
    }

    public double getExtrapolationValue() {
	return extrapolationValue;
    }

    public void setExtrapolation(int extrapolationMode, double extrapolationValue) {
	this.extrapolationMode=extrapolationMode;
	this.extrapolationValue=extrapolationValue;
	// No change flag is raised here, because an existing interpolant is updated in place.
	if(prof!=null)
	    prof.setExtrapolation(extrapolationMode, extrapolationValue);
    }

    public int getInterpolation() {
	return interpolationMode;
    }

    public void setInterpolationMode(int interpolationMode) {
	this.interpolationMode=interpolationMode;
	// Flags a rebuild so that the next update creates an interpolant of the new kind.
	setChanged("interpolationMode");
    }

    public Interpolation1DNode(){
	// Defaults to linear interpolation, with a constant NaN returned outside the knot range.
	this("Interpolation1DNode",INTERPOLATION_MODE_LINEAR,Interpolation1D.EXTRAPOLATE_CONSTANT_VALUE,Double.NaN);
    }

    public Interpolation1DNode(String name,int interpolationMode, int extrapolationMode,double extrapolationValue){
	super(name);

	this.extrapolationMode=extrapolationMode;
	this.extrapolationValue=extrapolationValue;
	this.interpolationMode=interpolationMode;

	addConnectionPoint(new ConnectionPoint("knotXs", DoubleArray.class, false, getField("knotXs")));
	addConnectionPoint(new ConnectionPoint("knotYs", DoubleArray.class, false, getField("knotYs")));
    }


    @Override
    public double[] eval(double[] pos){
	update();
	return prof.eval(pos);
    }

    @Override
    public void updateState(){
	// The y values are read on every update, even if neither knot array changed.
	double[] y = knotYs.getDoubleArray();
	if(prof==null ||
		isAncestorChanged("knotXs") ||
		isPropertyChanged("interpolationMode")
	)  {
	    switch(interpolationMode)
	    {
	    case INTERPOLATION_MODE_LINEAR:
		prof = new LinearInterpolation1D( knotXs.getDoubleArray(), y,extrapolationMode,extrapolationValue);
		break;
	    case INTERPOLATION_MODE_CUBIC:
		prof = new CubicInterpolation1D( knotXs.getDoubleArray(), y,null,extrapolationMode,extrapolationValue);
		break;
	    default:
		// Only the linear and cubic modes are accepted; any other value, such as
		// INTERPOLATION_MODE_INVALID, throws when a rebuild is needed.
		throw new IllegalArgumentException("Invalid interpolation mode");
	    }
	}
	else if(isAncestorChanged("knotYs") )prof.setF(y);

    }

    /**
     * Writes the curve sampled at 1000 evenly spaced points from the first to the last knot x, and
     * the knots themselves, with y values multiplied by unit. Output goes to prefix and
     * prefix-knots files, in .bin or .txt form depending on binary.
     */
    public void dualDump(String filePrefix, boolean binary, double unit){
	update();
	double[] highresX, highresY;
	double[] y;

	double x[] = knotXs.getDoubleArray();
	// Cloned, so the unit scaling below does not alter the parent's knot values.
	y = knotYs.getDoubleArray().clone();
	highresX=OneLiners.linSpace(x[0], x[x.length-1], 1000);
	highresY = prof.eval(highresX);
	for(int i=0;i<y.length;i++)y[i]*=unit;
	for(int i=0;i<highresY.length;i++)highresY[i]*=unit;
	if(binary){
	    BinaryMatrixFile.mustWrite(filePrefix + ".bin", new double[][]{highresX,highresY},true);
	    BinaryMatrixFile.mustWrite(filePrefix + "-knots.bin", new double[][]{x,y},true);
	}
	else{
	    AsciiMatrixFile.mustWrite(filePrefix + ".txt", new double[][]{highresX,highresY},true);
	    AsciiMatrixFile.mustWrite(filePrefix + "-knots.txt", new double[][]{x,y},true);
	}
    }
}
