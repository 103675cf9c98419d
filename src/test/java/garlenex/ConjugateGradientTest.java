/*
 * Runs ConjugateGradient.Minimise on a two-variable quadratic whose gradient and Hessian are given
 * in closed form. It then checks the parameters held by the function against the known minimum.
 * The result is read back from the same function object's DoubleParam holders after the call.
 */
package garlenex;

import static org.junit.Assert.assertEquals;

import garlenex.ConjugateGradient.DoubleParam;

import org.junit.Test;

public class ConjugateGradientTest {

	/** f(p) = 1/2 p.A.p - b.p with A = [[3,1],[1,2]], b = (1,-1): minimum at A^-1 b = (0.6, -0.8) */
	private static class Quadratic implements ConjugateGradient.Function {
		/**
		 * Start point (5, 7), well away from the minimum.
		 */
		DoubleParam[] p = { new DoubleParam(5), new DoubleParam(7) };
		double[] b = { 1, -1 };

		@Override
		public void setParams(DoubleParam[] p) {
			this.p = p;
		}

		@Override
		public DoubleParam[] getParams() {
			return p;
		}

		@Override
		public double evaluate() {
			double x = p[0].get(), y = p[1].get();
			return 0.5 * (3 * x * x + 2 * x * y + 2 * y * y) - b[0] * x - b[1] * y;
		}

		@Override
		public double[] dfdx() {
			double x = p[0].get(), y = p[1].get();
			return new double[] { 3 * x + y - b[0], x + 2 * y - b[1] };
		}

		@Override
		public double[][] d2fdx2() {
			return new double[][] { { 3, 1 }, { 1, 2 } };
		}
	}

	@Test
	public void minimisesAQuadratic() {
		Quadratic f = new Quadratic();
		ConjugateGradient.Minimise(f);
		assertEquals(0.6, f.getParams()[0].get(), 1e-6);
		assertEquals(-0.8, f.getParams()[1].get(), 1e-6);
		// At the minimum f = -1/2 b.x = -1/2 (0.6 * 1 + (-0.8) * (-1)) = -0.7.
		assertEquals(-0.5 * (0.6 + 0.8), f.evaluate(), 1e-10);

		// started at the minimum of b = (4, 3), (1, 1), where the gradient is exactly zero
		f = new Quadratic();
		f.b = new double[] { 4, 3 };
		f.setParams(new DoubleParam[] { new DoubleParam(1), new DoubleParam(1) });
		ConjugateGradient.Minimise(f);
		// The tolerance is zero: started where the gradient vanishes, the parameters must stay
		// exactly where they are.
		assertEquals(1, f.getParams()[0].get(), 0);
		assertEquals(1, f.getParams()[1].get(), 0);
	}
}
