package garlenex;

import garlenex.exceptions.NotImplementedException;

/**
 * An evaluator class for functions with two inputs and one output whose behavior <br>
 * is not known exactly.  {@link #eval(double, double)} does cubic interpolation based <br>
 * on supplied data on a uniformly spaced grid.  Partial derivatives in the two arguments <br>
 * may be supplied at each of the grid points; otherwise they are estimated from the <br>
 * function values by finite differences.  The interpolation coefficients of each grid <br>
 * cell are computed on first use and cached.
 *
 */
public class CubicInterpolation2D implements Interpolation2D
{

	/** grid points in the x (or first) direction*/
	private double[] xp;

	/** grid points in the y (or second) direction*/
	private double[] yp;

	/** values of f at combinations of grid points in the x and y directions*/
	private double[][] fp;

	/** derivative of f in the x direction*/
	private double[][] dfdx;

	/** derivative of f in the y direction*/
	private double[][] dfdy;

	/** second cross derivative of f with respect to x and y*/
	private double[][] d2fdxdy;

	/** the number of grid points in the x direction*/
	private int numx;

	/** the number of grid points in the y direction */
	private int numy;

	/** smallest grid point value in the x direction*/
	private double minx;

	/** largest grid point value in the x direction*/
	private double maxx;

	/** smallest grid point value in the y direction*/
	private double miny;

	/** largest grid point value in the y direction*/
	private double maxy;

	/** difference between consecutive grid points in the x direction*/
	private double dx;

	/** difference between consecutive grid points in the y direction*/
	private double dy;

	 /**
	  * A form of storage for coefficients in various cubic interpolations.<br>
	  * coeffs[i][j] will be 4x4 array of the monomial coefficients in the interpolating<br>
	  * polynomial of form sum((c[k][l]*x^k*y^l), k = 0..3, l = 0..3, i.e. <br>
	  * c[0][0] is a constant in both x and y, c[1][0] is the linear coefficient in x<br>
	  * etc. with the index of the derivatives corresponding to that of the monomial <br>
	  * that multiplies it.
	  */
	private double[][][][] coeffs;

	/**
	 * The four values of f at the corners of the cell, used in recalculating coeffs*/
	private double[] f_cell = new double[4];

	/**
	 * The four values of dfdx at the corners of the cell*/
	private double[] dfdx_cell = new double[4];

	/**
	 * The four values of dfdy at the corners of the cell*/
	private double[] dfdy_cell = new double[4];

	/**
	 * The four values of d2fdxdy at the corners of the cell*/
	private double[] d2fdxdy_cell = new double[4];

	/** This value is sent to the output when evaluation is supposed to occur outside of
	 * the range of known data points.  It has a default value of {@link Double#NaN}*/
	private double extrapValue = Double.NaN;

	/** an array contain values which when placed in certain linear combinations<br>
	 * will yield the coefficients of a 2D cubic interpolation*/
	private static final int[][] ainv =
	{

			{ 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0 },
			{ -3, 0, 0, 3, 0, 0, 0, 0, -2, 0, 0, -1, 0, 0, 0, 0 },
			{ 2, 0, 0, -2, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0 },
			{ 0, 0, 0, 0, -3, 0, 0, 3, 0, 0, 0, 0, -2, 0, 0, -1 },
			{ 0, 0, 0, 0, 2, 0, 0, -2, 0, 0, 0, 0, 1, 0, 0, 1 },
			{ -3, 3, 0, 0, -2, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, -3, 3, 0, 0, -2, -1, 0, 0 },
			{ 9, -9, 9, -9, 6, 3, -3, -6, 6, -6, -3, 3, 4, 2, 1, 2 },
			{ -6, 6, -6, 6, -4, -2, 2, 4, -3, 3, 3, -3, -2, -1, -1, -2 },
			{ 2, -2, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 2, -2, 0, 0, 1, 1, 0, 0 },
			{ -6, 6, -6, 6, -3, -3, 3, 3, -4, 4, 2, -2, -2, -2, -1, -1 },
			{ 4, -4, 4, -4, 2, 2, -2, -2, 2, -2, -2, 2, 1, 1, 1, 1 } };

	/**
	 *<p> creates a new instance of CubicInterpolation2D that determines the first derivatives<br>
	 * and the second cross derivatives of the input function by the difference method<br>
	 * described in {@link #gridPointDerivatives(double[], double[], double[][], int, int, double[])}.<br>
	 * Evaluations outside of the grid return {@link Double#NaN}.</p>
	 * @param xp the sorted, uniformly spaced grid points in the x direction
	 * @param yp the sorted, uniformly spaced grid points in the y direction
	 * @param fp points in f corresponding with grid points of the input axes
	 */
	public CubicInterpolation2D(double[] xp, double[] yp, double[][] fp)
	{
		this(xp, yp, fp, null, null, null, Double.NaN);
	}

	/**
	 * <p>Not implemented; always throws {@link NotImplementedException}.</p>
	 * @param xp the sorted grid points in the x direction
	 * @param yp the sorted grid points in the y direction
	 * @param fp points in f corresponding with grid points of the input axes
	 * @param dfdx derivative of f in the x direction
	 * @param dfdy derivative of f in the y direction
	 * @param d2fdxdy second cross derivative with respect to x and y
	 */
	public CubicInterpolation2D(double[] xp, double[] yp, double[][] fp,
			double[][] dfdx, double[][] dfdy, double[][] d2fdxdy)
	{
		throw new NotImplementedException();
	}

	/**
	 * <p>creates a new instance of CubicInterpolation2D.  All input arrays should be of size (numx,numy) <br>
	 * in all specified dimensions</p>
	 * @param xp the sorted, uniformly spaced grid points in the x direction
	 * @param yp the sorted, uniformly spaced grid points in the y direction
	 * @param fp points in f corresponding with grid points of the input axes
	 * @param dfdx derivative of f in the x direction or null (null means all derivatives are<br>
	 * computed internally by differencing)
	 * @param dfdy derivative of f in the y direction; used only when dfdx is not null
	 * @param d2fdxdy second cross derivative with respect to x and y; used only when dfdx is not null
	 * @param extrapValue the value to return when evaluations take place outside of the allowed grid points
	 */
	public CubicInterpolation2D(double[] xp, double[] yp, double[][] fp,
			double[][] dfdx, double[][] dfdy, double[][] d2fdxdy,
			double extrapValue)
	{

		this.xp = xp;
		this.yp = yp;
		this.fp = fp;
		this.dfdx = dfdx;
		this.dfdy = dfdy;
		this.d2fdxdy = d2fdxdy;
		this.extrapValue = extrapValue;
		numx = xp.length;
		numy = yp.length;
		minx = xp[0];
		maxx = xp[numx - 1];
		dx = xp[1] - xp[0];
		dy = yp[1] - yp[0];
		miny = yp[0];
		maxy = yp[numy - 1];
		coeffs = new double[numx - 1][numy - 1][][];

	}

	/**
	 * <p>A convenience method that does a 2D cubic interpolation </p>
	 * @param x1 the lower end of the interval in x
	 * @param x2 the upper end of the interval in x
	 * @param y1 the lower end of the interval in y
	 * @param y2 the upper end of the interval in y
	 * @param fp the values of f at the positions (x1,y1),(x2,y1),(x2,y2),(x1,y2) respectively
	 * @param dfdx the values of df/dx at the positions (x1,y1),(x2,y1),(x2,y2),(x1,y2) respectively
	 * @param dfdy the values of df/dy at the positions (x1,y1),(x2,y1),(x2,y2),(x1,y2) respectively
	 * @param d2fdxdy the values of d^2f/(dxdy) at the positions (x1,y1),(x2,y1),(x2,y2),(x1,y2) respectively
	 * @param x the x position for the evaluation
	 * @param y the y position for the evaluation
	 * @param der the array that will be filled with the first derivative with respect to x in der[0], the<br>
	 * first derivative with respect to y in der[1] and the second cross derivative in the x and y directions<br>
	 *  in der[2] or null.  This array should be length two or greater.  Anything beyond index 2 is ignored.
	 * @return the value of the interpolating polynomial at (x,y)
	 */
	public static final double eval(double x1, double x2, double y1,
			double y2, double[] fp, double[] dfdx, double[] dfdy,
			double[] d2fdxdy, double x, double y, double[] der)
	{
		double dx = x2 - x1; // get the difference between the lower and
		double dy = y2 - y1; // upper points of the interval
		double u = (x - x1) / dx; // scale the x value to a value on the interval
		double v = (y - y1) / dy; // scale the y value to a value on the interval
		// now, do the cubic interpolation in this local coordinate system
		double[][] c = cubicInterpolationCoeffs2D(dx, dy, fp, dfdx, dfdy, d2fdxdy);
		double ret = interp(u, v, dx, dy, c, der);
		return ret;

	}

	@Override
	public final double[] eval(double[] x, double[] y)
	{
		return eval(x, y, null);
	}

	@Override
	public final double eval(double x, double y)
	{

		return eval(x, y, null);
	}

	@Override
	public final double eval(double x, double y, double[] der)
	{

		// outside of the grid the fixed extrapolation value is returned
		if (x < minx || y < miny || x > maxx || y > maxy)
		{
			return extrapValue;
		}
		int ix = (int) ((numx - 1) * (x - minx) / (maxx - minx)); // get the grid
		int iy = (int) ((numy - 1) * (y - miny) / (maxy - miny));
		if (x == maxx)
			ix--; // corrections to allow x and y at the maximum to be evaluated
		if (y == maxy)
			iy--;
		double[][] c;
		if (coeffs[ix][iy] == null)
		{
			if (dfdx == null)
			{
				gridCellDerivatives(xp, yp, fp, ix, iy, f_cell, dfdx_cell, dfdy_cell, d2fdxdy_cell);
			} else
			{

				f_cell[0] = fp[ix][iy];
				f_cell[1] = fp[ix + 1][iy];
				f_cell[2] = fp[ix + 1][iy + 1];
				f_cell[3] = fp[ix][iy + 1];
				dfdx_cell[0] = dfdx[ix][iy];
				dfdx_cell[1] = dfdx[ix + 1][iy];
				dfdx_cell[2] = dfdx[ix + 1][iy + 1];
				dfdx_cell[3] = dfdx[ix][iy + 1];
				dfdy_cell[0] = dfdy[ix][iy];
				dfdy_cell[1] = dfdy[ix + 1][iy];
				dfdy_cell[2] = dfdy[ix + 1][iy + 1];
				dfdy_cell[3] = dfdy[ix][iy + 1];
				d2fdxdy_cell[0] = d2fdxdy[ix][iy];
				d2fdxdy_cell[1] = d2fdxdy[ix + 1][iy];
				d2fdxdy_cell[2] = d2fdxdy[ix + 1][iy + 1];
				d2fdxdy_cell[3] = d2fdxdy[ix][iy + 1];
			}
			c = cubicInterpolationCoeffs2D(dx, dy, f_cell, dfdx_cell, dfdy_cell, d2fdxdy_cell);
			coeffs[ix][iy] = c;
		} else
		{
			c = coeffs[ix][iy];
		}
		double u = (x - xp[ix]) / dx;
		double v = (y - yp[iy]) / dy;
		double ret = interp(u, v, dx, dy, c, der);
		return ret;
	}

	@Override
	public final double[] eval(double[] x, double[] y, double[][] der)
	{
		double[] ret = new double[x.length];
		if (der == null)
		{
			for (int i = 0; i < x.length; i++)
			{
				ret[i] = eval(x[i], y[i], null);
			}
			return ret;
		}
		for (int i = 0; i < x.length; i++)
		{
			ret[i] = eval(x[i], y[i], der[i]);
		}
		return ret;
	}

	/**
	 * <p>evaluates a 2D interpolator built from the coefficients of a polynomial<br>
	 * with the supplied 0 argument as the local 0 point in the x or first argument<br>
	 * direction and the same for the y or second input direction.  It is assumed<br>
	 * that the output of the polynomial is scaled to a 0 to 1 range in both input<br>
	 * directions where the grid points are 0 and 1.</p>
	 * @param u scaled x position 0 to 1 evaluate between grid points 0 and 1
	 * @param v scaled y position 0 to 1 evaluate between grid points 0 and 1
	 * @param dx scale factor for the x derivative
	 * @param dy scale factor for the y derivative
	 * @param c the array of polynomial coefficients from which the value is to be interpolated
	 * @param der an array in which to store the derivative with dfdx in der[0], dfdy in der[1], and<br>
	 * d2fdxdy der[2] or null for no derivative being stored
	 * @return the interpolated value at (u,v)
	 */
	protected final static double interp(double u, double v, double dx, double dy, double[][] c, double[] der)
	{

		double val = c[0][0] + c[0][1] * v + c[0][2] * v * v + c[0][3] * v * v * v + c[1][0] * u + c[1][1] * u
				* v + c[1][2] * u * v * v + c[1][3] * u * v * v * v + c[2][0] * u * u + c[2][1]
				* u * u * v + c[2][2] * u * u * v * v + c[2][3] * u * u * v * v * v + c[3][0]
				* u * u * u + c[3][1] * u * u * u * v + c[3][2] * u * u * u * v * v + c[3][3] * u * u * u * v
				* v * v;
		if (der != null)
		{

			der[0] = (1 * c[1][0] + 1 * c[1][1] * v + 1 * c[1][2] * v * v + 1 * c[1][3] * v * v * v + 2
					* c[2][0] * u + 2 * c[2][1] * u * v + 2 * c[2][2] * u * v * v + 2 * c[2][3] * u * v * v * v + 3
					* c[3][0] * u * u + 3 * c[3][1] * u * u * v + 3 * c[3][2] * u * u * v * v + 3 * c[3][3] * u * u * v
					* v * v)
					/ dx;
			der[1] = (1 * c[0][1] + 2 * c[0][2] * v + 3 * c[0][3] * v * v + 1 * c[1][1] * u + 2 * c[1][2] * u
					* v + 3 * c[1][3] * u * v * v + 1 * c[2][1] * u * u + 2 * c[2][2] * u * u * v + 3 * c[2][3] * u
					* u * v * v + 1 * c[3][1] * u * u * u + 2 * c[3][2] * u * u * u * v + 3 * c[3][3] * u * u * u * v
					* v)
					/ dy;
			if (der.length > 2)
			{
				der[2] = (1 * c[1][1] + 2 * c[1][2] * v + 3 * c[1][3] * v * v + 2 * c[2][1] * u + 4 * c[2][2]
						* u * v + 6 * c[2][3] * u * v * v + 3 * c[3][1] * u * u + 6 * c[3][2] * u * u
						* v + 9 * c[3][3] * u * u * v * v)
						/ (dx * dy);
			}
		}
		return val;
	}

	/**
	 * <p>A convenience method for doing a 2D cubic interpolation.  It actually does a<br>
	 * linear combination of the values in the various input arrays to produce the<br>
	 * coefficients of a cubic in standard form in both x and y.</p>
	 * @param dx the width of the x interval over which the interpolation will take place
	 * @param dy the width of the y interval in which the interpolation will take place
	 * @param fp the values of f at the positions (x1,y1),(x2,y1),(x2,y2),(x1,y2) respectively
	 * @param dfdx the values of df/dx at the positions (x1,y1),(x2,y1),(x2,y2),(x1,y2) respectively
	 * @param dfdy the values of df/dy at the positions (x1,y1),(x2,y1),(x2,y2),(x1,y2) respectively
	 * @param d2fdxdy the values of d^2f/dxdy at the positions (x1,y1),(x2,y1),(x2,y2),(x1,y2) respectively
	 * @return the 4x4 array of found coefficients (c[i][j]) will be the monomial coefficient that multiplies<br>
	 * x^i*y^j in the scaled local coordinates
	 */
	public final static double[][] cubicInterpolationCoeffs2D(double dx, double dy, double[] fp,
			double[] dfdx, double[] dfdy, double[] d2fdxdy)
	{
		double[][] c = new double[4][4];
		double dxdy = dx * dy;
		for (int i = 0; i < 4; i++)
		{
			for (int j = 0; j < 4; j++)
			{
				c[i][j] = 0.0;
				int p = 4 * i + j;
				int l = 0;
				for (int k = 0; k < 4; k++, l++)
				{
					c[i][j] += ainv[p][l] * fp[k];
				}
				for (int k = 0; k < 4; k++, l++)
				{
					c[i][j] += ainv[p][l] * dfdx[k] * dx;
				}
				for (int k = 0; k < 4; k++, l++)
				{
					c[i][j] += ainv[p][l] * dfdy[k] * dy;
				}
				for (int k = 0; k < 4; k++, l++)
				{
					c[i][j] += ainv[p][l] * d2fdxdy[k] * dxdy;
				}
			}
		}
		return c;
	}

	/**
	 * <p>For the grid cell whose lower corner is at (ix,iy), collects the function values and<br>
	 * the derivatives from {@link #gridPointDerivatives(double[], double[], double[][], int, int, double[])}<br>
	 * at the corners (ix,iy),(ix+1,iy),(ix+1,iy+1),(ix,iy+1) respectively.</p>
	 * @param xp the grid points in the x or first coordinate
	 * @param yp the grid points in the y or 2nd coordinate
	 * @param fp the value of the function at the grid points
	 * @param ix the index in the x direction of the lower corner of the cell
	 * @param iy the index in the y direction of the lower corner of the cell
	 * @param fv an array receiving the function values at the four corners
	 * @param dfdx an array receiving the x derivatives at the four corners
	 * @param dfdy an array receiving the y derivatives at the four corners
	 * @param d2fdxdy an array receiving the second cross derivatives at the four corners
	 */
	public final static void gridCellDerivatives(double[] xp, double[] yp, double[][] fp,
			int ix, int iy, double[] fv, double[] dfdx, double[] dfdy, double[] d2fdxdy)
	{

		double[] der = new double[3];
		gridPointDerivatives(xp, yp, fp, ix, iy, der);
		fv[0] = fp[ix][iy];
		dfdx[0] = der[0];
		dfdy[0] = der[1];
		d2fdxdy[0] = der[2];
		gridPointDerivatives(xp, yp, fp, ix + 1, iy, der);
		fv[1] = fp[ix + 1][iy];
		dfdx[1] = der[0];
		dfdy[1] = der[1];
		d2fdxdy[1] = der[2];
		gridPointDerivatives(xp, yp, fp, ix + 1, iy + 1, der);
		fv[2] = fp[ix + 1][iy + 1];
		dfdx[2] = der[0];
		dfdy[2] = der[1];
		d2fdxdy[2] = der[2];
		gridPointDerivatives(xp, yp, fp, ix, iy + 1, der);
		fv[3] = fp[ix][iy + 1];
		dfdx[3] = der[0];
		dfdy[3] = der[1];
		d2fdxdy[3] = der[2];
	}

	/**
	 * <p>When supplied with one set of arrays of grid points, determines the derivatives<br>
	 * in x, y and the mixed second derivative at any given grid point.  Central differences<br>
	 * are used inside the grid and one-sided differences at its boundaries; the grid spacing<br>
	 * is taken from the first two points in each direction.</p>
	 * @param xp the grid points in first coordinate
	 * @param yp the grid points in the second coordinate
	 * @param fp the function values at the grid points
	 * @param ix the index in the x direction of the point at which the derivatives are desired
	 * @param iy the index in the y direction of the point at which the derivatives are desired
	 * @param der an array in which to place the resulting derivative values.  The derivative with respect to x<br>
	 * will be placed in der[0], that with respect to y will be placed in der[1], and the second cross derivative<br>
	 * will be placed in der[2]
	 */
	public final static void gridPointDerivatives(double[] xp, double[] yp, double[][] fp,
			int ix, int iy, double[] der)
	{
		int numx = xp.length;
		int numy = yp.length;
		double dx = xp[1] - xp[0];
		double dy = yp[1] - yp[0];
		double dfdx, dfdy, d2fdxdy;
		if (ix == 0)
		{
			dfdx = (fp[ix + 1][iy] - fp[ix][iy]) / dx;
		} else if (ix == numx - 1)
		{
			dfdx = (fp[ix][iy] - fp[ix - 1][iy]) / dx;
		} else
		{
			dfdx = (fp[ix + 1][iy] - fp[ix - 1][iy]) / (2 * dx);
		}
		if (iy == 0)
		{
			dfdy = (fp[ix][iy + 1] - fp[ix][iy]) / dy;
		} else if (iy == numy - 1)
		{
			dfdy = (fp[ix][iy] - fp[ix][iy - 1]) / dy;
		} else
		{
			dfdy = (fp[ix][iy + 1] - fp[ix][iy - 1]) / (2 * dy);
		}
		if (ix == 0 && iy != numy - 1)
		{
			d2fdxdy = (fp[ix + 1][iy + 1] - fp[ix][iy + 1] - fp[ix + 1][iy] + fp[ix][iy]) / (dx * dy);
		} else if (ix == 0 && iy == numy - 1)
		{
			d2fdxdy = (fp[ix + 1][iy] - fp[ix][iy] - fp[ix + 1][iy - 1] + fp[ix][iy - 1]) / (dx * dy);
		} else if (ix == numx - 1 && iy != numy - 1)
		{
			d2fdxdy = (fp[ix][iy + 1] - fp[ix - 1][iy + 1] - fp[ix][iy] + fp[ix - 1][iy]) / (dx * dy);
		} else if (ix == numx - 1 && iy == numy - 1)
		{
			d2fdxdy = (fp[ix][iy] - fp[ix - 1][iy] - fp[ix][iy - 1] + fp[ix - 1][iy - 1]) / (dx * dy);
		} else if (iy == 0)
		{
			d2fdxdy = (fp[ix + 1][iy + 1] - fp[ix][iy + 1] - fp[ix + 1][iy] + fp[ix][iy]) / (dx * dy);
		} else if (iy == numy - 1)
		{
			d2fdxdy = (fp[ix + 1][iy] - fp[ix][iy] - fp[ix + 1][iy - 1] + fp[ix][iy - 1]) / (dx * dy);
		} else
		{
			d2fdxdy = (fp[ix + 1][iy + 1] - fp[ix - 1][iy + 1] - fp[ix + 1][iy - 1] + fp[ix - 1][iy - 1])
					/ (4 * dx * dy);
		}
		der[0] = dfdx;
		der[1] = dfdy;
		der[2] = d2fdxdy;
	}

	/**
	 * @return the xp
	 */
	public final double[] getxp()
	{
		return xp;
	}

	/**
	 * @return the yp
	 */
	public final double[] getyp()
	{
		return yp;
	}

	/**
	 * @return the fp
	 */
	public final double[][] getfp()
	{
		return fp;
	}

}
