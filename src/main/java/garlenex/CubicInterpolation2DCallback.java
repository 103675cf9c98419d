package garlenex;

import net.jafama.FastMath;

/**
 * Class for evaluating a bi-cubic spline surface reference on regular grid of
 * points. The spline is defined by a callback that provides it values (and
 * optionally derivatives) at grid points.
 */
public class CubicInterpolation2DCallback {

	public interface Function2D {

		/**
		 * Get the value of the function at the point (x,y).
		 * 
		 * @param x
		 * @param y
		 * @return
		 */
		public double eval(double x, double y);

	}

	double[] xp, yp;

	Function2D fp;

	Function2D dfdx;

	Function2D dfdy;

	Function2D d2fdxdy;

	int numx, numy;

	double minx, maxx, miny, maxy, dx, dy;

	double[][][][] coeffs;

	// pre-allocated arrays for working with grid cell values.
	double[] f_cell = new double[4], dfdx_cell = new double[4],
			dfdy_cell = new double[4], d2fdxdy_cell = new double[4];

	/**
	 * Construct a spline evaluator where partial derivatives are estimated from
	 * the function values at the supplied grid points.
	 * 
	 * @param xp
	 *            The x coordinates of the grid points (must be uniformly
	 *            spaced)
	 * @param yp
	 *            The y coordinates of the grid points (must be uniformly
	 *            spaced)
	 * @param fp
	 *            The value of the function at each grid point
	 */
	public CubicInterpolation2DCallback(double[] xp, double[] yp, Function2D fp) {
		this(xp, yp, fp, null, null, null);
	}

	/**
	 * Construct a spline evaluator using with partial derivatives are provided
	 * through function callbacks
	 * 
	 * @param xp
	 *            The x coordinates of the grid points (must be uniformly
	 *            spaced)
	 * @param yp
	 *            The y coordinates of the grid points (must be uniformly
	 *            spaced)
	 * @param fp
	 *            The value of the function at each grid point
	 * @param dfdx
	 *            The partial derivative <b>df/dx</b> at each grid point.
	 * @param dfdy
	 *            The partial derivative <b>df/dy</b> at each grid point.
	 * @param d2fdxdy
	 *            The cross-derivative <b>d2f/dxdy</b> at each grid point.
	 */
	public CubicInterpolation2DCallback(double[] xp, double[] yp, Function2D fp,
			Function2D dfdx, Function2D dfdy, Function2D d2fdxdy) {
		this.xp = xp;
		this.yp = yp;
		this.fp = fp;
		this.dfdx = dfdx;
		this.dfdy = dfdy;
		this.d2fdxdy = d2fdxdy;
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
	 * Evaluate bicubic spline on a grid cell defined by 2D points <b>(x1,y1),
	 * (x2,y2)</b>.
	 * 
	 * @param x1
	 *            The x coordinate of the lower-left cell corner.
	 * @param x2
	 *            The x coordinate of the upper-right cell corner.
	 * @param y1
	 *            The y coordinate of the lower-left cell corner.
	 * @param y2
	 *            The y coordinate of the upper-right cell corner.
	 * @param fp
	 *            The values of the function at the four grid corners <b>(x1,y1),
	 *            (x2,y1), (x2,y2), (x1,y2)</b>
	 * @param dfdx
	 *            The partial derivative <b>df/dx</b> at the four grid corners
	 * @param dfdy
	 *            The partial derivative <b>df/dy</b> at the four grid corners
	 * @param d2fdxdy
	 *            The cross derivative <b>d2f/dxdy</b> at the four grid corners
	 * @param x
	 *            The x coordinate of the interior point to evaluate.
	 * @param y
	 *            The y coordiante of the interior point to evaluate.
	 * @param der
	 * 
	 * @return The function value at the interior point.
	 */
	public static double eval(double x1, double x2, double y1, double y2,
			double[] fp, double[] dfdx, double[] dfdy, double[] d2fdxdy,
			double x, double y, double[] der) {

		final double dx = x2 - x1;
		final double dy = y2 - y1;
		final double u = (x - x1) / dx;
		final double v = (y - y1) / dy;

		final double[][] c = cubicInterpolationCoeffs2D(dx, dy, fp, dfdx, dfdy,
				d2fdxdy);

		double ret = CubicInterpolation2D.interp(u, v, dx, dy, c, der);
		return ret;
	}

	/**
	 * Batch evaluation of spline for an array of points.
	 * 
	 * @param x
	 *            The x coordinates of points to evaluate.
	 * @param y
	 *            The y coordinates of points to evaluate.
	 * @return The function value at the interior points.
	 */
	public double[] eval(double[] x, double[] y) {
		return eval(x, y, null);
	}

	/**
	 * Return the value of the bi-cubic spline function at an interior point on the grid.
	 * @param x The x coordinate of the interior point
	 * @param y The y coordinate of the interior point
	 * @return The function value at the interior point.
	 */
	public double eval(double x, double y) {
		return eval(x, y, null);
	}

	/**
	 * Return the value of the bi-cubic spline function at a point on the grid,
	 * or negative infinity if the point lies outside the grid.
	 * 
	 * @param x The x coordinate of the point
	 * @param y The y coordinate of the point
	 * @param der Passed on to CubicInterpolation2D.interp, may be null.
	 */
	public double eval(double x, double y, double[] der) {

		int ix = (int) FastMath.floor((numx - 1) * (x - minx) / (maxx - minx));
		int iy = (int) FastMath.floor((numy - 1) * (y - miny) / (maxy - miny));
		if (x == maxx) {
			ix--;
		}
		if (y == maxy) {
			iy--;
		}

		// return negative infinity to indicate point is out of bounds.
		if (ix >= numx - 1 || ix < 0 || iy >= numy - 1 || iy < 0) {
			return Double.NEGATIVE_INFINITY;
		}

		// will use to hold the coefficients for the cell containing x,y.
		final double[][] c;

		if (coeffs[ix][iy] == null) {
			// coefficients not cached, need to compute.

			if (dfdx == null) {
				// have not been supplied, need to estimate them from
				// the function data.
				gridCellDerivatives(xp, yp, fp, ix, iy, f_cell, dfdx_cell,
						dfdy_cell, d2fdxdy_cell);
			} else {
				// partial derivatives values have been supplied through
				// callbacks, use them. Get the data at cell corners
				final double xc = minx + dx * ix;
				final double yc = miny + dy * iy;
				f_cell[0] = fp.eval(xc, yc);
				f_cell[1] = fp.eval(xc + dx, yc);
				f_cell[2] = fp.eval(xc + dx, yc + dy);
				f_cell[3] = fp.eval(xc, yc + dy);

				dfdx_cell[0] = dfdx.eval(xc, yc);
				dfdx_cell[1] = dfdx.eval(xc + dx, yc);
				dfdx_cell[2] = dfdx.eval(xc + dx, yc + dy);
				dfdx_cell[3] = dfdx.eval(xc, yc + dy);

				dfdy_cell[0] = dfdy.eval(xc, yc);
				dfdy_cell[1] = dfdy.eval(xc + dx, yc);
				dfdy_cell[2] = dfdy.eval(xc + dx, yc + dy);
				dfdy_cell[3] = dfdy.eval(xc, yc + dy);

				d2fdxdy_cell[0] = d2fdxdy.eval(xc, yc);
				d2fdxdy_cell[1] = d2fdxdy.eval(xc + dx, yc);
				d2fdxdy_cell[2] = d2fdxdy.eval(xc + dx, yc + dy);
				d2fdxdy_cell[3] = d2fdxdy.eval(xc, yc + dy);
			}

			// compute the coefficients for this cell.
			c = cubicInterpolationCoeffs2D(dx, dy, f_cell, dfdx_cell,
					dfdy_cell, d2fdxdy_cell);
			coeffs[ix][iy] = c;
		} else {
			// get coefficients from cache.
			c = coeffs[ix][iy];
		}

		// finally, use the coefficients to evaluate the spline at x,y.
		final double u = (x - xp[ix]) / dx;
		final double v = (y - yp[iy]) / dy;

		double ret = CubicInterpolation2D.interp(u, v, dx, dy, c, der);
		return ret;
	}

	/**
	 * Batch evaluation of spline for an array of points.
	 * 
	 * @param x
	 *            The x coordinates of points to evaluate.
	 * @param y
	 *            The y coordinates of points to evaluate.
	 * @return The function value at the interior points.
	 */
	public double[] eval(double[] x, double[] y, double[][] der) {
		double[] ret = new double[x.length];

		if (der == null) {
			for (int i = 0; i < x.length; i++) {
				ret[i] = eval(x[i], y[i], null);
			}
			return ret;
		}

		for (int i = 0; i < x.length; i++) {
			ret[i] = eval(x[i], y[i], der[i]);
		}

		return ret;
	}

	static final int[][] ainv = { { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0 },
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
	 * Compute the coefficients needed to evaluate a bi-cubic spline inside a
	 * grid cell. The values are the function, and it's partial derivatives, at
	 * each corner of the 2D grid cell. The corners are ordered lower-left,
	 * lower-right, upper-right, upper-left.
	 * 
	 * @param dx
	 *            The grid spacing in x
	 * @param dy
	 *            The grid spacing in y
	 * @param fp
	 *            The value of the function at the grid nodes.
	 * @param dfdx
	 *            The partial derivative <b>df/dx</b> at the grid nodes.
	 * @param dfdy
	 *            The partial derivative <b>df/dy</b> at the grid nodes.
	 * @param d2fdxdy
	 *            The cross-derivative <b>d2f/dxdy</b> at the grid nodes.
	 * @return The coefficients of the bicuibc spline polynomial with respect to
	 *         a transformed grid coordinates (u,v) that lie in the range 0,1.
	 */
	public static double[][] cubicInterpolationCoeffs2D(double dx, double dy,
			double[] fp, double[] dfdx, double[] dfdy, double[] d2fdxdy) {

		final double[][] c = new double[4][4];

		final double dxdy = dx * dy;

		// evalute coefficents by double loop over degrees.
		for (int i = 0; i < 4; i++) {

			for (int j = 0; j < 4; j++) {
				c[i][j] = 0;

				// p is used to access the ainv array
				int p = i * 4 + j;

				// index the 16 values contributing the the j'th coeff.
				int l = 0;

				// add the contribution from the function values.
				for (int k = 0; k < 4; k++) {
					c[i][j] += ainv[p][l] * fp[k];
					l++;
				}

				// add contributions from the x partial derivs.
				for (int k = 0; k < 4; k++) {
					c[i][j] += ainv[p][l] * dfdx[k] * dx;
					l++;
				}

				// add contributions from y partial derivs.
				for (int k = 0; k < 4; k++) {
					c[i][j] += ainv[p][l] * dfdy[k] * dy;
					l++;
				}

				// add contribs. from the cross derivatives.
				for (int k = 0; k < 4; k++) {
					c[i][j] += ainv[p][l] * d2fdxdy[k] * dxdy;
					l++;
				}
			}
		}

		return c;
	}

	/**
	 * Estimate the value of the partial derivatives <b>df/dx</b>, <b>df/dy</b>
	 * and <b>d2f/dxdy</b> at the four nodes of a grid cell. The nodes are
	 * ordered lower-left, lower-right, upper-right, upper-left.
	 * 
	 * @param xp
	 * @param yp
	 * @param fp
	 * @param ix
	 * @param iy
	 * @param fv
	 * @param dfdx
	 * @param dfdy
	 * @param d2fdxdy
	 */
	public static void gridCellDerivatives(double[] xp, double[] yp,
			Function2D fp, int ix, int iy, double[] fv, double[] dfdx,
			double[] dfdy, double[] d2fdxdy) {

		final double[] der = new double[3];

		gridPointDerivatives(xp, yp, fp, ix, iy, der);
		final double dx = xp[1] - xp[0];
		final double dy = yp[1] - yp[0];

		final double xc = xp[0] + dx * ix;
		final double yc = yp[0] + dy * iy;

		fv[0] = fp.eval(xc, yc);
		dfdx[0] = der[0];
		dfdy[0] = der[1];
		d2fdxdy[0] = der[2];

		gridPointDerivatives(xp, yp, fp, ix + 1, iy, der);
		fv[1] = fp.eval(xc + dx, yc);
		dfdx[1] = der[0];
		dfdy[1] = der[1];
		d2fdxdy[1] = der[2];

		gridPointDerivatives(xp, yp, fp, ix + 1, iy + 1, der);
		fv[2] = fp.eval(xc + dx, yc + dy);
		dfdx[2] = der[0];
		dfdy[2] = der[1];
		d2fdxdy[2] = der[2];

		gridPointDerivatives(xp, yp, fp, ix, iy + 1, der);
		fv[3] = fp.eval(xc, yc + dy);
		dfdx[3] = der[0];
		dfdy[3] = der[1];
		d2fdxdy[3] = der[2];
	}

	/**
	 * Compute <b>f_x</b>, <b>f_y</b> and <b>f_xy</b> at an arbitrary grid node
	 * by estimating from function values. One-sided estimates are used if the
	 * node is a boundary point.
	 * 
	 * @param xp
	 * @param yp
	 * @param fp
	 * @param ix
	 * @param iy
	 * @param der
	 */
	public static void gridPointDerivatives(double[] xp, double[] yp,
			Function2D fp, int ix, int iy, double[] der) {

		final int numx = xp.length;
		final int numy = yp.length;

		// grid spacings in x and y.
		final double dx = xp[1] - xp[0];
		final double dy = yp[1] - yp[0];

		// x,y coordinates of the point to compute derivs.
		final double xc = xp[0] + ix * dx;
		final double yc = yp[0] + iy * dy;

		final double dfdx, dfdy, d2fdxdy;

		if (ix == 0) {
			dfdx = (fp.eval(xc + dx, yc) - fp.eval(xc, yc)) / dx;
		} else if (ix == numx - 1) {
			dfdx = (fp.eval(xc, yc) - fp.eval(xc - dx, yc)) / dx;
		} else {
			// use centered-difference on intereor values
			dfdx = (fp.eval(xc + dx, yc) - fp.eval(xc - dx, yc)) / (2.0 * dx);
		}

		if (iy == 0) {
			dfdy = (fp.eval(xc, yc + dy) - fp.eval(xc, yc)) / dy;
		} else if (iy == numy - 1) {
			dfdy = (fp.eval(xc, yc) - fp.eval(xc, yc - dy)) / dy;
		} else {
			// use centered-difference on intereor values
			dfdy = (fp.eval(xc, yc + dy) - fp.eval(xc, yc - dy)) / (2.0 * dy);
		}

		if (ix == 0 && iy != numy - 1) {
			d2fdxdy = (fp.eval(xc + dx, yc + dy) - fp.eval(xc, yc + dy)
					- fp.eval(xc + dx, yc) + fp.eval(xc, yc))
					/ (dx * dy);
		} else if (ix == 0 && iy == numy - 1) {
			d2fdxdy = (fp.eval(xc + dx, yc) - fp.eval(xc, yc)
					- fp.eval(xc + dx, yc - dy) + fp.eval(xc, yc - dy))
					/ (dx * dy);
		} else if (ix == numx - 1 && iy != numy - 1) {
			d2fdxdy = (fp.eval(xc, yc + dy) - fp.eval(xc - dx, yc + dy)
					- fp.eval(xc, yc) + fp.eval(xc - dx, yc))
					/ (dx * dy);
		} else if (ix == numx - 1 && iy == numy - 1) {
			d2fdxdy = (fp.eval(xc, yc) - fp.eval(xc - dx, yc)
					- fp.eval(xc, yc - dy) + fp.eval(xc - dx, yc - dy))
					/ (dx * dy);
		} else if (iy == 0) {
			d2fdxdy = (fp.eval(xc + dx, yc + dy) - fp.eval(xc, yc + dy)
					- fp.eval(xc + dx, yc) + fp.eval(xc, yc))
					/ (dx * dy);
		} else if (iy == numy - 1) {
			d2fdxdy = (fp.eval(xc + dx, yc) - fp.eval(xc, yc)
					- fp.eval(xc + dx, yc - dy) + fp.eval(xc, yc - dy))
					/ (dx * dy);
		} else {
			// use centered-difference on intereor values for cross-deriv.
			d2fdxdy = (fp.eval(xc + dx, yc + dy) - fp.eval(xc - dx, yc + dy)
					- fp.eval(xc + dx, yc - dy) + fp.eval(xc - dx, yc - dy))
					/ (4.0 * dx * dy);
		}
		der[0] = dfdx;
		der[1] = dfdy;
		der[2] = d2fdxdy;
	}

	/**
	 * @return the xp
	 */
	public double[] getxp() {
		return xp;
	}

	/**
	 * @return the yp
	 */
	public double[] getyp() {
		return yp;
	}

	/**
	 * @return the fp
	 */
	public Function2D getfp() {
		return fp;
	}
}
