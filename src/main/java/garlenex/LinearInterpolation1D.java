package garlenex;

import net.jafama.FastMath;

/** does a linear interpolation of the discrete function (xp,fp) at given x.
 *	Points outside the interval of xp are handled according to the extrapolation mode.
 */
public class LinearInterpolation1D implements Interpolation1D {
	
	double[] xp;
	double[] fp;
	int nump;
	double minx, maxx;
	double dx;
	boolean equallySpaced;
	private double extrapValue = Double.NaN;
	private int extrapolationMode = 0;
	
	public LinearInterpolation1D(double[] xp, double fp[]) {
		this(xp, fp, EXTRAPOLATE_LINEAR, Double.NaN);
	}
		
	public LinearInterpolation1D(double[] xp, double fp[], double extrapolationValue) {
		this(xp, fp, EXTRAPOLATE_CONSTANT_VALUE, extrapolationValue);
	}
		
	/** @return the extrapolationMode */
	@Override
	public int getExtrapolationMode() {
		return extrapolationMode;
	}
	
	/** @return the extrapolationValue */
	@Override
	public double getExtrapolationValue() {
		return extrapValue;
	}
		
	/** @param extrapolationMode the extrapolationMode to set
	 * @param extrapolationValue the extrapolationValue to set */
	@Override
	public void setExtrapolation(int extrapolationMode, double extrapolationValue) {
		this.extrapolationMode = extrapolationMode;
		this.extrapValue = extrapolationValue;
	}

	public LinearInterpolation1D(double[] xp, double fp[], int extrapolationMode, double extrapolationValue) {
		this.xp=xp;
		this.fp=fp;
		this.nump=xp.length;
		minx=xp[0];
		maxx=xp[nump-1];
		dx = xp[1]-xp[0];

		
		// check if equally spaced
		
		double dist2 = (xp[1]-xp[0])*(xp[1]-xp[0]);
		equallySpaced = true;
		for (int i=2; i<xp.length; i++) {
			double d2 = (xp[i]-xp[i-1])*(xp[i]-xp[i-1]);
			if (FastMath.abs(dist2 - d2) > tolFrac2*d2)
				equallySpaced = false;
		}
		
		this.extrapValue=extrapolationValue;
		this.extrapolationMode = extrapolationMode;
	}
	
	/**
	 * set the function that you give to interpolate (without changing the x-values)
	 */
	@Override
	public void setF(double fp[]) {
		this.fp = fp;
	}
	
	/**
	 * returns true if the supplied x-values are equally spaced
	 */
	@Override
	public boolean isEquallySpaced() {
		return equallySpaced;
	}
	
	@Override
	public double[] getX() {
		return xp;
	}
	
	@Override
	public double[] getF() {
		return fp;
	}

	@Override
	public double[] eval(double x[]) {
		return eval(x, null);
	}

	@Override
	public double[] eval(double x[], double der[]) {
		double ret[] = new double[x.length];
		
		for (int i=0; i<x.length; i++) {
			// First find the index left such that xp[left] <= x <= xp[left+1]
			int left;
			if (equallySpaced) {
				left = x[i] == maxx ? nump-2 : (int) ((nump-1) * (x[i]-minx)/(maxx-minx));
			} else
				left = binarySearch(xp, x[i]);
			for(; true; ) {
				// left < 0 means that the required points are not in our list
				if (left>=nump-1) {
					switch(extrapolationMode) {
					case EXTRAPOLATE_CONSTANT_VALUE:
						ret[i] = extrapValue;
						if (der != null)
							der[i] = 0;
						break;
					case EXTRAPOLATE_CONSTANT_END_KNOT:
						ret[i] = fp[nump-1];
						if (der != null)
							der[i] = 0;
						break;
					case EXTRAPOLATE_LINEAR:
						ret[i] = fp[nump-1]+(fp[nump-1]-fp[nump-2])/(xp[nump-1]-xp[nump-2]) * (x[i]-xp[nump-1]);
						if (der != null)
							der[i] = (fp[nump-1]-fp[nump-2])/(xp[nump-1]-xp[nump-2]);
						break;
					default:
						throw new IllegalArgumentException("Extrapolation with invalid or no extrapolation mode ("+extrapolationMode+").");
					}
				} else if (left < 0) {
					switch(extrapolationMode) {
					case EXTRAPOLATE_CONSTANT_VALUE:
						ret[i] = extrapValue;
						if (der != null)
							der[i] = 0;
						break;
					case EXTRAPOLATE_CONSTANT_END_KNOT:
						ret[i] = fp[0];
						if (der != null)
							der[i] = 0;
						break;
					case EXTRAPOLATE_LINEAR:
						ret[i] = fp[0]+(fp[1]-fp[0])/dx * (x[i]-xp[0]);
						if (der != null)
							der[i] = (fp[1]-fp[0])/dx;
						break;
					default:
						throw new IllegalArgumentException("Extrapolation with invalid or no extrapolation mode ("+extrapolationMode+".");
					}
				} else {
						// the estimated index may be off by one due to rounding
						if (equallySpaced) {
							if (x[i]<xp[left]) {
								left--;
								continue;
							} else if (x[i]>xp[left+1]) {
								left++;
								continue;
							}
						}
					if (left < 0 || left >= xp.length-1)
						throw new RuntimeException("Internal error: binary search failed, are the Xs in order?");
					if (x[i] < xp[left] || x[i] > xp[left+1])
						throw new RuntimeException("Internal error: binary search failed, are the Xs in order?");
					ret[i] = fp[left] + (fp[left+1]-fp[left]) * (x[i]-xp[left]) / (xp[left+1]-xp[left]);
					if (der != null)
						der[i] = (fp[left+1]-fp[left]) / (xp[left+1]-xp[left]); 
				}
				break;
			}
		}
		return ret;
	}
	
	/** Evaluates the function at x */
	@Override
	public double eval(double x) {
		double ret;
		// First find the index left such that xp[left] <= x <= xp[left+1]
		int left;
		if (equallySpaced) {
			left = x == maxx ? nump-2 : (int) Math.floor((nump-1) * (x-minx)/(maxx-minx));
		} else
			left = binarySearch(xp, x);
		
		// left < 0 means that the required points are not in our list
		if (left >= nump-1) {
			switch(extrapolationMode) {
			case EXTRAPOLATE_CONSTANT_VALUE:
				ret = extrapValue;
				break;
			case EXTRAPOLATE_CONSTANT_END_KNOT:
				ret = fp[nump-1];
				break;
			case EXTRAPOLATE_LINEAR:
				ret = fp[nump-1]+(fp[nump-1]-fp[nump-2])/(xp[nump-1]-xp[nump-2]) * (x-xp[nump-1]);
				break;
			default:
				throw new IllegalArgumentException("Extrapolation with invalid or no extrapolation mode ("+extrapolationMode+".");
			}
		} else if (left < 0) {
			switch(extrapolationMode) {
			case EXTRAPOLATE_CONSTANT_VALUE:
				ret = extrapValue;
				break;
			case EXTRAPOLATE_CONSTANT_END_KNOT:
				ret = fp[0];
				break;
			case EXTRAPOLATE_LINEAR:
				ret = fp[0]+(fp[1]-fp[0])/dx * (x-xp[0]);
				break;
			default:
				throw new IllegalArgumentException("Extrapolation with invalid or no extrapolation mode ("+extrapolationMode+".");
			}
		} else {
				// the estimated index may be off by one due to rounding
				if (equallySpaced) {
					if (x<xp[left]) {
						left--;
					} if (x>xp[left+1]) {
						left++;
					}
				} else if (x < xp[left] || x > xp[left+1]) {
					throw new RuntimeException("Internal error: binary search failed, are the Xs in order?");
				}
			ret = fp[left] + (fp[left+1]-fp[left]) * (x-xp[left]) / (xp[left+1]-xp[left]);
		}
	
		return ret;
	}
	
	/** one dimensional linear interpolation between two points (xa, fa) and (xb, fb) at x */
	public static double eval(double xa, double fa, double xb, double fb, double x) {
		return fa + (fb-fa)/(xb-xa) * (x-xa);
	}
	
	/** static function which returns the left index out of a sorted array x[] for the value xv.
	 * it should be ensured that x[] is sorted */
	public static int binarySearch(double[] x, double xv) {
		int jl, jm, ju;
		int num = x.length;

		if (xv > x[num-1])
			return x.length;
		else if (xv < x[0])
			return -1;

		jl=-1;
		ju=num;
		while (ju-jl > 1) {
			jm = (ju+jl) >> 1;
			if (xv >= x[jm])
				jl=jm;
			else
				ju=jm;
		}
		// handle values on the boundaries
		if (xv > x[num-1])
			return num;
		if (xv == x[0])
			return 0;
		if (xv == x[num-1])
			return num-2;
		return jl;
	}
	
	
}
