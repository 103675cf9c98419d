package garlenex;

public class ConjugateGradient {

	/**
	 * Minimises a user provided function using the Conjugate Gradient method, and secant line searches
	 * 
	 * @param f
	 */
	public static void Minimise(Function f) {
		DoubleParam[] x = f.getParams();
		int n = x.length;
		


		int imax = 50;
		int jmax = 10;
		int kmax = 10;
		double CGErr = 1e-10;
		double LMErr = 1e-5;
		double sigma_0 = 0.1;

		double[] d = new double[n];
		double[] r = new double[n];
		
		int i = 0;
		int k = 0; //for restarting CG if unstable
		
		double[] dfdx = f.dfdx();
		for(int pi = 0 ; pi < n ; pi++) 
			r[pi] = -dfdx[pi];
		
		for(int pi = 0 ; pi < n ; pi++)
			d[pi] = r[pi];
		
		double delta_new = 0;
		for(int pi = 0 ; pi < n ; pi++)
			delta_new += r[pi] * r[pi];
		
		// Convergence is relative to the first gradient: stop once |r| <= CGErr*|r0|, compared
		// squared (ratio 1e-20).
		double delta_0 = delta_new;

		while(i < imax) {
			//line search along d; the iteration count it returns is not used
			SecantMinimise(f, d, jmax, LMErr, sigma_0);
			dfdx = f.dfdx();


			//calculate new residual and conjugate factor
			for(int pi = 0 ; pi < n ; pi++)
				r[pi] = - dfdx[pi];
			double delta_old = delta_new;
			delta_new = 0;
			for(int pi = 0 ; pi < n ; pi++)
				delta_new += r[pi] * r[pi];

			// If delta_old is zero, beta is NaN or infinite.
			double beta = delta_new/delta_old;

			//find new search direction
			for(int pi = 0 ; pi < n ; pi++)
				d[pi] = r[pi] + beta * d[pi];

			k = k + 1;
			double rd = 0;
			for(int pi = 0 ; pi < n ; pi++)
				rd+=r[pi] * d[pi];
			
			// Falls back to steepest descent every kmax steps, or when d is no longer a descent
			// direction (r.d <= 0).
			if (k == kmax || rd <= 0) {
				for(int pi = 0 ; pi < n ; pi++)
					d[pi] = r[pi];
				k = 0;
			}

			//check for convergence
			if(delta_new <= CGErr * CGErr * delta_0)
				return;

			i=i+1;
		}
		return;
	}




	/**
	 * Secant method line search
	 * @param f
	 * @param d
	 * @param jmax
	 * @param err
	 * @param sigma_0
	 * @return The number of iterations required to converge
	 */
	private static int SecantMinimise(Function f, double[] d, int jmax, double err, double sigma_0) {
		DoubleParam[] x = f.getParams();
		int n = x.length;
		
		double delta_d = 0;
		for(int pi = 0 ; pi < n ; pi++)
			delta_d += d[pi]*d[pi];
		
		// The slope is probed at sigma_0 along d, then x is put back, so the first secant step
		// starts from the original point.
		double alpha = -sigma_0;
		for(int p = 0 ; p < n ; p++)
			x[p].set(x[p].get() + sigma_0 * d[p]);
		
		double[] dfdx = f.dfdx();
		
		for(int p = 0 ; p < n ; p++)
			x[p].set(x[p].get() - sigma_0 * d[p]);
		
		double eta_prev = 0;
		for(int pi = 0 ; pi < n ; pi++)
			eta_prev += dfdx[pi] * d[pi];
		
		int j;
		for(j = 0 ; j < jmax ; j++) {
			dfdx = f.dfdx();
			double eta = 0;
			for(int pi = 0 ; pi < n; pi++)
				eta += dfdx[pi] * d[pi];
			// Equal slopes would make the secant step divide by zero.
			if(eta == eta_prev)
				return j;
			alpha = alpha * eta / (eta_prev - eta);
			for(int pi = 0 ; pi < n ; pi++)
				x[pi].set(x[pi].get() + alpha * d[pi]);
			eta_prev = eta;
			
			// Stops once the step length |alpha*d| is within err.
			if(alpha * alpha * delta_d <= err * err)
				return j;
		}
		return j;
	}


	/**
	 * Newton-Raphson line search (requires the second derivative)
	 * 
	 * @param f
	 * @param d
	 * @param jmax
	 * @param err
	 * @return
	 */
	private static int NewtonRaphsonMinimise(Function f, double[] d, int jmax, double err) {
		DoubleParam[] x = f.getParams();
		int n = x.length;
	
		
		double delta_d = 0;
		for(int pi = 0 ; pi < n ; pi++)
			delta_d += d[pi]*d[pi];
		
		int j;
		for(j = 0 ; j < jmax ; j++) {
			double[] dfdx = f.dfdx();
			double[][] d2fdx2 = f.d2fdx2();
			
			double nom = 0;
			double denom = 0;
			for(int pi = 0 ; pi < n ; pi++) {
				nom += dfdx[pi] * d[pi];
				for(int pi2 = 0 ; pi2 < n ; pi2++) {
					denom += d[pi] * d2fdx2[pi][pi2]*d[pi2];
				}				
			}
			
			double alpha = - nom / denom;
			for(int pi = 0 ; pi < n ; pi++) {
				x[pi].set(x[pi].get() + alpha * d[pi]);
			}
			if(alpha*alpha*delta_d <= err * err)
				return j;
		}
		return j;
	}

	
	/**
	 * Interface for the function we are trying to minimise.
	 */
	public interface Function {

		public void setParams(DoubleParam[] p);
		
		public DoubleParam[] getParams();
				
		public double evaluate();
		
		public double[] dfdx();
		
		public double[][] d2fdx2();
	}
	
	/**
	 * The minimisers move the point only through set on these holders and then call dfdx, so dfdx
	 * must read the current values.
	 */
	public static class DoubleParam {
		
		double val;
		
		public final double get() {
			return val;
		}
		
		public final void set(double value) {
			val = value;
		}

		public DoubleParam(double value) {
			val = value;
		}
	}
}
