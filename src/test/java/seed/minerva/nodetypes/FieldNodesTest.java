/*
 * Evaluates scalar and vector field nodes at three fixed points and compares with values worked
 * out by hand. Points are passed as a 3×N array, one row per axis and one column per point; scalar
 * fields return one value per point and vector fields a 3×N array of components. The scalar test
 * covers constants, coordinates, their arithmetic, 1-D and 2-D functions lifted to 3-D, an
 * interpolation node and gradients. The vector test covers the position field, the azimuthal unit
 * vector, sums, scaling, cross product, divergence and curl. Each test ends by changing a scalar
 * input and checking that the dependent field follows.
 */
package seed.minerva.nodetypes;

import static org.junit.Assert.assertEquals;

import garlenex.Interpolation1D;

import org.junit.Test;

import seed.minerva.DoubleArrayImpl;
import seed.minerva.DoubleImpl;
import seed.minerva.GraphicalModel;
import seed.minerva.NodeImpl;

public class FieldNodesTest {

	/**
	 * Rows are x, y and z, so the points are the columns: (1, 2, 3), (-2, 1, -0.5) and (0.5, -1.5,
	 * 2).
	 */
	private static final double[][] POS = { { 1, -2, 0.5 }, { 2, 1, -1.5 }, { 3, -0.5, 2 } };
	/**
	 * The number of points, the length of a row: 3.
	 */
	private static final int N = POS[0].length;

	/** A 2-D scalar function of the user's: x + 10 y */
	static class Plane extends NodeImpl implements ScalarFunction2D {
		/**
		 * Takes only a name, so the test adds the node to the model itself after construction.
		 */
		Plane(String name) {
			super(name);
		}

		@Override
		public double[] eval(double[] x, double[] y) {
			// x and y are parallel arrays, one entry per point; the output length follows x.
			double[] ret = new double[x.length];
			for (int i = 0; i < x.length; i++)
				ret[i] = x[i] + 10 * y[i];
			return ret;
		}
	}

	/**
	 * Compares only the first N entries, naming the failing point in the message.
	 */
	private static void assertScalar(double[] expected, double[] actual, double tol) {
		for (int i = 0; i < N; i++)
			assertEquals("point " + i, expected[i], actual[i], tol);
	}

	/**
	 * Compares component rows x, y and z in turn.
	 */
	private static void assertVector(double[][] expected, double[][] actual, double tol) {
		for (int k = 0; k < 3; k++)
			assertScalar(expected[k], actual[k], tol);
	}

	@Test
	public void scalarFields() {
		GraphicalModel g = new GraphicalModel("g");
		PositionVectorField r = new PositionVectorField(g, "r");
		// The last argument picks the coordinate row: 0 for x, 1 for y.
		CoordinateField x = new CoordinateField(g, "x", r, 0), y = new CoordinateField(g, "y", r, 1);
		DoubleImpl two = new DoubleImpl(g, "two", 2);
		// A constant field whose value is read from the node two, which is changed at the end of
		// the test.
		ScalarNDConstant c = new ScalarNDConstant(g, "c", two);
		// These alias the rows of POS; they are read, never written.
		double[] xs = POS[0], ys = POS[1], zs = POS[2];
		double[] sum = new double[N], prod = new double[N], quot = new double[N], gauss = new double[N], lin = new double[N],
				plane = new double[N];
		for (int i = 0; i < N; i++) {
			sum[i] = xs[i] + 2;
			prod[i] = xs[i] * ys[i];
			quot[i] = ys[i] / 2;
			gauss[i] = Math.exp(-zs[i] * zs[i] / 2);
			lin[i] = 3 * ys[i];
			plane[i] = xs[i] + 10 * zs[i];
		}
		assertScalar(new double[] { 2, 2, 2 }, c.eval(POS), 0);
		assertScalar(sum, new ScalarNDAdd(g, "x+c", x, c).eval(POS), 1e-15);
		assertScalar(prod, new ScalarNDMul(g, "xy", x, y).eval(POS), 1e-15);
		assertScalar(quot, new ScalarNDDivide(g, "y/c", y, c).eval(POS), 1e-15);

		Gaussian1D gaussian = new Gaussian1D(g, "gaussian");
		// Applies the 1-D function to row 2, z; the expected values show that a Gaussian1D built
		// without parameters gives exp(-z²/2).
		assertScalar(gauss, new Scalar1DToAnyD(g, "gz", gaussian, 2).eval(POS), 1e-15);
		// Interpolates along row 1, y, with linear extrapolation; the knots lie on y → 3y and
		// every y here is inside [-5, 5], so the result is 3y.
		Interpolation1DToAnyD interp = new Interpolation1DToAnyD("iy", 1, Interpolation1D.EXTRAPOLATE_LINEAR, 0);
		g.add(interp);
		interp.setConnection("knotXs", new DoubleArrayImpl(g, "kx", new double[] { -5, 0, 5 }));
		interp.setConnection("knotYs", new DoubleArrayImpl(g, "ky", new double[] { -15, 0, 15 }));
		assertScalar(lin, interp.eval(POS), 1e-14);

		Plane p = new Plane("plane");
		g.add(p);
		// Feeds rows 0 and 2 to the plane as its x and y, giving x + 10z; for the first point 1 +
		// 30 = 31.
		assertScalar(plane, new Scalar2DToND(g, "xz", p, 0, 2).eval(POS), 1e-14);

		// grad(x) = (1, 0, 0), grad(x*y) = (y, x, 0)
		assertVector(new double[][] { { 1, 1, 1 }, { 0, 0, 0 }, { 0, 0, 0 } }, new Grad(g, "gradx", x).eval(POS), 1e-8);
		assertVector(new double[][] { ys, xs, { 0, 0, 0 } }, new Grad(g, "grad", new ScalarNDMul(g, "xy2", x, y)).eval(POS), 1e-8);
		two.setDouble(4);
		// A new sum node on the same constant sees its new value: for the first point 1 + 4 = 5.
		assertScalar(new double[] { xs[0] + 4, xs[1] + 4, xs[2] + 4 }, new ScalarNDAdd(g, "x+c2", x, c).eval(POS), 1e-15);
	}

	@Test
	public void vectorFields() {
		GraphicalModel g = new GraphicalModel("g");
		PositionVectorField r = new PositionVectorField(g, "r");
		CoordinateField x = new CoordinateField(g, "x", r, 0);
		// Built with no arguments and then added to the model.
		VectorValuedCylCoordPhiDirection ePhi = new VectorValuedCylCoordPhiDirection();
		g.add(ePhi);
		DoubleImpl two = new DoubleImpl(g, "two", 2);

		double[][] twoR = new double[3][N], rMinusPhi = new double[3][N], xr = new double[3][N], phiCrossR = new double[3][N],
				phi = new double[3][N];
		double[] div = new double[N], rho = new double[N];
		for (int i = 0; i < N; i++) {
			double px = POS[0][i], py = POS[1][i], pz = POS[2][i];
			// rho is the distance from the z axis; c and s are the cosine and sine of the azimuth,
			// so the azimuthal unit vector is (-s, c, 0), with its z row left at 0 from the
			// array's initial value. For the first point rho = √5.
			rho[i] = Math.hypot(px, py);
			double c = px / rho[i], s = py / rho[i];
			phi[0][i] = -s;
			phi[1][i] = c;
			for (int k = 0; k < 3; k++) {
				twoR[k][i] = 2 * POS[k][i];
				rMinusPhi[k][i] = POS[k][i] - phi[k][i];
				xr[k][i] = px * POS[k][i];
			}
			// (-s, c, 0) × (x, y, z) = (c·z, s·z, -(c·x + s·y)), and c·x + s·y = rho.
			phiCrossR[0][i] = c * pz;
			phiCrossR[1][i] = s * pz;
			phiCrossR[2][i] = -rho[i];
			// div(x·r) = grad(x)·r + x·div(r) = x + 3x = 4x.
			div[i] = 4 * px;
		}
		assertVector(POS, r.eval(POS), 0);
		assertVector(phi, ePhi.eval(POS), 1e-15);
		// on the x axis: +y on its positive side, -y on its negative side
		assertVector(new double[][] { { 0, 0, 0 }, { 1, -1, -1 }, { 0, 0, 0 } },
				ePhi.eval(new double[][] { { 2, -2, -0.5 }, { 0, 0, 0 }, { 0, 0, 0 } }), 1e-15);
		assertVector(twoR, new VectorValuedFunctionAdd(g, "r+r", r, r).eval(POS), 1e-15);
		assertVector(rMinusPhi, new VectorValuedFunctionSubtract(g, "r-phi", r, ePhi).eval(POS), 1e-15);
		// The scalar node comes first and the vector field second; kept to check the result after
		// two changes.
		VectorValuedFunctionScalarMul scaled = new VectorValuedFunctionScalarMul(g, "2r", two, r);
		assertVector(twoR, scaled.eval(POS), 1e-15);
		// Here the vector field comes first and the scalar field second, the reverse of the
		// scaling node above.
		VectorValuedFunctionScalarFunctionMul xTimesR = new VectorValuedFunctionScalarFunctionMul(g, "xr", r, x);
		assertVector(xr, xTimesR.eval(POS), 1e-15);
		assertVector(phiCrossR, new CrossProduct(g, "phi x r", ePhi, r).eval(POS), 1e-14);

		// div(x r) = 4x, div r = 3
		assertScalar(div, new Div(g, "div", xTimesR).eval(POS), 1e-7);
		assertScalar(new double[] { 3, 3, 3 }, new Div(g, "divr", r).eval(POS), 1e-7);
		// curl(x r) = (0, -z, y), curl(ePhi) = z/rho
		double[][] curlXR = { { 0, 0, 0 }, { -POS[2][0], -POS[2][1], -POS[2][2] }, POS[1] };
		assertVector(curlXR, new Curl(g, "curl", xTimesR).eval(POS), 1e-7);
		// Only the z component is nonzero; for the first point it is 1/√5.
		double[][] curlPhi = { { 0, 0, 0 }, { 0, 0, 0 }, { 1 / rho[0], 1 / rho[1], 1 / rho[2] } };
		assertVector(curlPhi, new Curl(g, "curlphi", ePhi).eval(POS), 1e-7);

		two.setDouble(-1);
		// Each row is a component negated: the first point (1, 2, 3) becomes the column (-1, -2,
		// -3).
		assertVector(new double[][] { { -1, 2, -0.5 }, { -2, -1, 1.5 }, { -3, 0.5, -2 } }, scaled.eval(POS), 1e-15);
	}
}
