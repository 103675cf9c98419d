package garlenex;

/**
 * Class performing cubic interpolation.
 * If derivatives of the data are known (set to null if not), these can be provided as the third argument in the constructor.
 * Extrapolation beyond the range of the known data is done via the extrapolation value and mode, provided as the extrapValue and
 * extrapolationMode arguments. Three types of extrapolation are possible:
 *  1-  Return a constant value
 *  2- Return the value of the nearest defined point
 *  3- Return a linear extrapolation based on the gradient of the last two points (or the supplied derivative).
 */
public class CubicInterpolation1D implements Interpolation1D {

	private static final double tolFrac2 = 1.e-10; // allowed fractional spacing error
	private int extrapolationMode;
	private double extrapValue;
	
	
	double[] xp; //x-values
	double[] fp; //f-values
	double[] dfdx; //Derivs, if defined
	double[][] coeffs; //look-up table for interpolation coefficients
	int nump;
	double minx;
	double maxx;
	boolean equallySpaced;
	
	
	@Override
	public int getExtrapolationMode() {
		return extrapolationMode;
	}


	@Override
	public double getExtrapolationValue() {	
		return extrapValue;
	}


	@Override
	public void setExtrapolation(int extrapolationMode, double extrapolationValue) {
		this.extrapolationMode = extrapolationMode;
		this.extrapValue = extrapolationValue;
	}


	public CubicInterpolation1D(double[] xp, double[] fp) {
		this(xp, fp, null, EXTRAPOLATE_LINEAR, Double.NaN);
	}

	public CubicInterpolation1D(double[] xp, double[] fp, double[] dfdx) {
		this(xp, fp, dfdx, EXTRAPOLATE_LINEAR, Double.NaN);
	}

	/**
	 * Needs at least two points in ascending x, since xp[1] is read and intervals are searched in
	 * order; the arrays are held by reference, not copied.
	 */
	public CubicInterpolation1D(double[] xp, double[] fp, double[] dfdx, int extrapolationMode, double extrapValue) {
		this.xp = xp;
		this.fp = fp;
		this.dfdx = dfdx;
		this.nump = xp.length;
		this.minx = xp[0];
		this.maxx = xp[nump-1];
		coeffs = new double[nump-1][];

		//check equal spacing
		double dist2 = (xp[1]-xp[0])*(xp[1]-xp[0]);
		equallySpaced = true;
		for(int i=2;i<xp.length;i++) {
			double d2 = (xp[i]-xp[i-1])*(xp[i]-xp[i-1]);
			// The tolerance is relative to the squared spacing; with two points the loop does not
			// run and the data counts as equally spaced.
			if(Math.abs(dist2-d2)>tolFrac2 * d2)
				equallySpaced = false;
		}
		
		this.extrapValue = extrapValue;
		this.extrapolationMode = extrapolationMode;



	}

	/* (non-Javadoc)
	 * @see garlenex.Interpolation1D#isEquallySpaced()
	 */
	@Override
	public boolean isEquallySpaced() {
		return equallySpaced;
	}

	/* (non-Javadoc)
	 * @see garlenex.Interpolation1D#getX()
	 */
	@Override
	public double[] getX() {
		return xp;
	}

	/* (non-Javadoc)
	 * @see garlenex.Interpolation1D#getF()
	 */
	@Override
	public double[] getF() {
		return fp;
	}

	/* (non-Javadoc)
	 * @see garlenex.Interpolation1D#setF(double[])
	 */
	@Override
	public void setF(double[] fp) {
		// Cached coefficients depend on fp, so they are cleared; the supplied derivatives are
		// kept.
		this.fp = fp;
		//wipe out coefficients
		coeffs = new double[nump-1][];
	}


	/* (non-Javadoc)
	 * @see garlenex.Interpolation1D#eval(double[], double[])
	 */
	@Override
	public double[] eval(double[] x, double[] der) {
		double[] ret = new double[x.length];

		points:
		for(int i=0;i<x.length;i++) {

			int left;
			// The index comes from the fraction of the range, e.g. xp=0,1,2,3 and x=1.5 give 1.
			// x==maxx is mapped to the last interval, as the formula would give nump-1.
			if(equallySpaced)
				left = x[i] == maxx ? nump-2 : (int)((nump-1)*(x[i]-minx)/(maxx-minx));
			else
				left = binarySearch(xp, x[i]);

			boolean redo;
			do {
				redo = false;

				if(left >= nump-1) {
					switch(extrapolationMode) {
					case EXTRAPOLATE_CONSTANT_VALUE:
						ret[i] = extrapValue;
						if(der!=null)
							der[i] = 0.0;
						break;
					case EXTRAPOLATE_CONSTANT_END_KNOT:
						ret[i] = fp[nump-1];
						if(der!=null)
							der[i] = 0.0;
						break;
					case EXTRAPOLATE_LINEAR:
						double dfb; //df/dx at last point
						if(dfdx!=null)
							dfb = dfdx[nump-1];
						else
							dfb = (fp[nump-1]-fp[nump-2])/(xp[nump-1]-xp[nump-2]);
						ret[i] = fp[nump-1] + (x[i]-xp[nump-1])*dfb;
						if(der!=null)
							der[i] = dfb;
						break;
					default:
						// An invalid mode is only detected when a point falls outside the data
						// range.
						throw new IllegalArgumentException("Extrapolation with invalid or no extrapolation mode ("+extrapolationMode+").");
					}
					continue points; //jump to next point
				} else if(left < 0) {
					//less than left-most, so still need to extrapolate.
					switch(extrapolationMode) {
					case EXTRAPOLATE_CONSTANT_VALUE:
						ret[i] = extrapValue;
						if(der!=null)
							der[i] = 0.0;
						break;
					case EXTRAPOLATE_CONSTANT_END_KNOT:
						ret[i] = fp[0];
						if(der!=null)
							der[i] = 0.0;
						break;
					case EXTRAPOLATE_LINEAR:
						double dfa; //df/dx at first point
						if(dfdx!=null)
							dfa = dfdx[0];
						else
							dfa = (fp[1]-fp[0])/(xp[1]-xp[0]);
						ret[i] = fp[0] + (x[i]-xp[0])*dfa;
						if(der!=null)
							der[i] = dfa;
						break;
					default:
						throw new IllegalArgumentException("Extrapolation with invalid or no extrapolation mode ("+extrapolationMode+".");
					}
					continue points; //jump to next point
				}

				//the index estimated from equal spacing may be off by one,
				//so step to the neighbouring interval and check again

				if(equallySpaced) {
					// The cast truncates toward zero, so x just below minx gives 0; stepping back
					// to -1 here sends it to extrapolation on the next pass.
					if(x[i]<xp[left]) {
						left--;
						redo = true;
					} else if(x[i]>xp[left+1]) {
						left++;
						redo = true;
					}
				}
			} while(redo);

			// Fails when xp is not in ascending order.
			if(left < 0 || left >= xp.length-1 || x[i] < xp[left]
					|| x[i] > xp[left+1])
				throw new RuntimeException("Internal error: binary search failed, are the Xs in order?");

			double[] c;
			// Coefficients are built on first use of an interval; null means not yet computed.
			if(coeffs[left] == null) {
				double dfa; //df/dx at first point
				double dfb; //df/dx at second point

				// Without supplied derivatives, interior knots use central differences and end
				// knots the one-sided slope, e.g. xp=0,1,3 with fp=0,1,9 gives slope 3 at knot 1.
				// With two points both slopes equal the chord, so the cubic is a straight line.
				if(dfdx!=null) {
					dfa = dfdx[left];
					dfb = dfdx[left+1];
				} else if(left==0) {
					dfa = (fp[1]-fp[0])/(xp[1]-xp[0]);
					dfb = nump > 2 ? (fp[2]-fp[0])/(xp[2]-xp[0]) : dfa;
				} else if(left==nump-2) {
					dfa = (fp[left+1]-fp[left-1])/(xp[left+1]-xp[left-1]);
					dfb = (fp[nump-1]-fp[nump-2])/(xp[nump-1]-xp[nump-2]);
				} else {
					dfa = (fp[left+1]-fp[left-1])/(xp[left+1]-xp[left-1]);
					dfb = (fp[left+2]-fp[left])/(xp[left+2]-xp[left]);
				}

				//then calculate coefficients and cache them
				c = cubicInterpolationCoeffs1D(xp[left], fp[left], dfa, xp[left+1], fp[left+1], dfb);
				coeffs[left] = c;
			} else {
				c = coeffs[left];
			}

			//evaluate the cubic
			double dx = (xp[left+1]-xp[left]);
			// u runs 0..1 across the interval, so the derivative in u is divided by dx.
			double u = (x[i]-xp[left])/dx;
			ret[i] = c[0] + c[1]*u + c[2]*u*u + c[3]*u*u*u;
			if(der!=null) {
				der[i] = (c[1]+2.*c[2]*u+3.*c[3]*u*u)/dx;
			}
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see garlenex.Interpolation1D#eval(double[])
	 */
	@Override
	public double[] eval(double[] x) {
		return eval(x,null);
	}

	/* (non-Javadoc)
	 * @see garlenex.Interpolation1D#eval(double)
	 */
	@Override
	public double eval(double x) {
		return eval(new double[]{x},null)[0];
	}

	/**
	 * Evaluates the cubic interpolation between two points (a and b),
	 * with derivatives at each endpoint.
	 * 
	 * @param xa - a-point position
	 * @param fa - a-point value
	 * @param dfa - a-point derivative
	 * @param xb - b-point position
	 * @param fb - b-point value
	 * @param dfb - b-point derivative
	 * @param x - position to evaluate at
	 * @return
	 */
	public static double eval(double xa, double fa, double dfa, double xb, double fb, double dfb, double x) {
		// Coefficients are recomputed on every call; xa==xb divides by zero.
		double length=xb-xa;
		double u = (x-xa)/length;
		double[] c = cubicInterpolationCoeffs1D(xa, fa, dfa, xb, fb, dfb);

		double ret = c[0] + c[1]*u + c[2]*u*u + c[3]*u*u*u;
		return ret;
	}
	/**
	 * Returns the coefficients of cubic interpolation between two points (a and b),
	 * with derivatives at each endpoint.
	 * 
	 * @param xa - a-point position
	 * @param fa - a-point value
	 * @param dfa - a-point derivative
	 * @param xb - b-point position
	 * @param fb - b-point value
	 * @param dfb - b-point derivative
	 * @return
	 */
	public static double[] cubicInterpolationCoeffs1D(double xa, double fa, double dfa, double xb, double fb, double dfb) {

		double[] ret = new double[4];

		// Gives f(u)=c0+c1*u+c2*u^2+c3*u^3 with f(0)=fa, f(1)=fb, f'(0)=dfa, f'(1)=dfb; so c0=fa,
		// c1=dfa and c2=-3fa+3fb-2dfa-dfb.
		double c0 = 0.0;
		double c1 = 0.0;
		double c2 = 0.0;
		double c3 = 0.0;

		//interpolation is from 0 to 1, so need to multiply the derivatives by the length
		double length=xb-xa;
		dfa = dfa*length;
		dfb = dfb*length;

		//this is essentially matrix multiplication
		c0+=ainv[0][0]*fa;
		c0+=ainv[0][1]*fb;
		c0+=ainv[0][2]*dfa;
		c0+=ainv[0][3]*dfb;

		c1+=ainv[1][0]*fa;
		c1+=ainv[1][1]*fb;
		c1+=ainv[1][2]*dfa;
		c1+=ainv[1][3]*dfb;

		c2+=ainv[2][0]*fa;
		c2+=ainv[2][1]*fb;
		c2+=ainv[2][2]*dfa;
		c2+=ainv[2][3]*dfb;

		c3+=ainv[3][0]*fa;
		c3+=ainv[3][1]*fb;
		c3+=ainv[3][2]*dfa;
		c3+=ainv[3][3]*dfb;


		ret[0] = c0;
		ret[1] = c1;
		ret[2] = c2;
		ret[3] = c3;

		return ret;
	}

	/**
	 * Precomputed matrix inverse to solve for cubic interpolation.
	 */
	private static final double[][] ainv = new double[][]{
		{1.0,0.0,0.0,0.0},
		{0.0,0.0,1.0,0.0},
		{-3.0,3.0,-2.0,-1.0},
		{2.0,-2.0,1.0,1.0}};

	/**
	 * Binary search for the interval of x containing xv.
	 * Returns -1 below the first point and x.length above the last point.
	 * @param x
	 * @param xv
	 * @return
	 */
	public static int binarySearch(double[] x, double xv) {

		int jl;
		int jm;
		int ju;
		int num = x.length;

		ju = num;
		jl = -1;

		// Keeps x[jl] <= xv < x[ju], with -1 and num standing for below the first and above the
		// last point.
		while (ju-jl > 1) {
			jm = (ju+jl) >> 1;
			if(xv >= x[jm])
				jl = jm;
			else
				ju = jm;
		}

		if(xv > x[num-1]) return num;

		//exact endpoint matches map to the first/last interval
		if(xv==x[0]) return 0;

		// Without this, the last knot would give num-1, which eval treats as extrapolation.
		if(xv==x[num-1]) return num-2;

		return jl;
	}

}
