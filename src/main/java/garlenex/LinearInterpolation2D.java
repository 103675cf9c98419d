package garlenex;

import garlenex.exceptions.NotImplementedException;

/** Bilinear interpolation on a uniformly spaced 2d grid.
 */
public class LinearInterpolation2D implements Interpolation2D {
	double[] xp;
	double[] yp;
	double fp[][];
	int numx;
	int numy;
	double minx, maxx;
	double miny, maxy;
	double dx, dy, dxdy;
	double extrapValue = Double.NaN;
	
	/**
	 * The 2d linear interpolation assumes that the x and y grid is monotonically increasing and uniformly spaced.
	 * For points outside this interval a constant value is used. NaN is the default extrapolation value.
	 */
	public LinearInterpolation2D(double[] xp, double[] yp, double fp[][]) {
		this(xp, yp, fp, Double.NaN);
	}
	
	public LinearInterpolation2D(double[] xp, double[] yp, double fp[][], double extrapolationValue) {
		dx = xp[1]-xp[0];
		dy = yp[1]-yp[0];
		
		double eps = 1e-6;
		for (int i=1; i<xp.length; i++) {
			double ratio = (xp[i] - xp[i-1])/dx;
			if (ratio > 1+eps  || ratio < 1-eps)
				throw new RuntimeException("Interpolation grid in 2d must be monotonically increasing and uniformly spaced.");
		}
		for (int i=1; i<yp.length; i++) {
			double ratio = (yp[i] - yp[i-1])/dy;
			if (ratio > 1+eps  || ratio < 1-eps)
				throw new RuntimeException("Interpolation grid in 2d must be monotonically increasing and uniformly spaced.");
		}
		
		this.xp=xp;
		this.yp = yp;
		this.fp=fp;
		this.numx=xp.length;
		this.numy=yp.length;
		minx=xp[0];
		maxx=xp[numx-1];
		miny = yp[0];
		maxy = yp[numy-1];
		dxdy = dx*dy;
		
		this.extrapValue=extrapolationValue;
		
	}
	
	/**
	 * set the function that you give to interpolate (without changing the x-values)
	 */
	public void setF(double fp[][]) {
		this.fp = fp;
	}
	
	/** creates a 2d matrix from xvals and actual values 
	 * @param x 			data points for x value
	 * @param y 			data points for y value
	 * @param f 			data points of the function values 
	 * @param repValue 		the replacement value for points not given 
	 * @param tolerance 	the difference of x and y (linear in both!)
	 */
	public void setFByList(double x[], double y[], double f[], double repValue, double tolerance) {
		setF(makeGridFromList(this.xp, this.yp, x, y, f, repValue, tolerance));
	}
	
	
	/** creates the function matrix on the grid (xp, yp) from a list of points (x, y, f)
	 * @param xp first column referenced to.
	 * @param yp second column referenced to.
	 * @param x x values of the list
	 * @param y y values of the list
	 * @param f function values of the list
	 * @param repValue what should be put in for non set values
	 * @param tolerance tolerance to be allowed if numbers are read from a file and the errors appear
	 * */
	public static double[][] makeGridFromList(double[] xp, double[] yp, double[] x, double[] y, double[] f, double repValue, double tolerance) {
		double[][] fmatrix = new double[xp.length][yp.length];
		double[] offsets = new double[xp.length*yp.length];
		double[] injs = new double[xp.length*yp.length];

		// check if all values are found
		for (int j=0; j<xp.length; j++) {
			for (int i=0; i<yp.length; i++) {
				int index = j*yp.length+i;
				offsets[index] = xp[j];
				injs[index] = yp[i];
				boolean found = false;
				for (int k=0; k<x.length; k++) {
					if (Math.abs(x[k]-xp[j]) < tolerance &&
							Math.abs(y[k]-yp[i]) < tolerance) {
						found = true;
						fmatrix[j][i] = f[k];
						break;
					}
				}
				if (!found) fmatrix[j][i] = repValue;
			}
		}
		
		return fmatrix;
		
	}
	
	public double[] eval(double x[], double y[]) {
		double ret[] = new double[x.length];
		for (int i=0; i<x.length; i++) {
			ret[i] = eval(x[i], y[i]);
		}
		return ret;
	}
	
	public double eval(double x, double y, double der[] ) {
		throw new NotImplementedException();
	}
	
	public double[] eval(double x[], double y[], double der[][]) {
		throw new NotImplementedException();
	}
	
	public double eval(double x, double y) {
		if (x<minx || y<miny || x>maxx || y>maxy)
			return extrapValue;
		
		// find the grid cell containing (x, y)
		int ix = (int) ((numx-1) * (x-minx)/(maxx-minx));
		int iy = (int) ((numy-1) * (y-miny)/(maxy-miny));
		if (x == maxx)
			ix--;
		if (y == maxy)
			iy--;

		return 1.0 / dxdy * ( fp[ix][iy] * (xp[ix+1]-x) * (yp[iy+1]-y) +
				fp[ix+1][iy] * (x-xp[ix]) * (yp[iy+1]-y) +
				fp[ix+1][iy+1] * (x-xp[ix]) * (y-yp[iy]) +
				fp[ix][iy+1] * (xp[ix+1]-x) * (y-yp[iy]));
	}
	
	/** bilinear interpolation at (x, y) within the cell [x1, x2] x [y1, y2] with the corner values fp (counterclockwise, starting at (x1, y1)) */
	public static double eval(double x1, double x2, double y1, double y2,
			double fp[], double x, double y) {
		double dxdy = (x2-x1) * (y2-y1);
		double f =   1.0 / dxdy * ( fp[0] * (x2-x) * (y2-y) +
				fp[1] * (x-x1) * (y2-y) +
				fp[2] * (x-x1) * (y-y1) +
				fp[3] * (x2-x) * (y-y1));
		return f;
	}
	
	public double[] getxp() {
		return xp;
	}

	public double[] getyp() {
		return yp;
	}

	public double[][] getfp() {
		return fp;
	}
}
