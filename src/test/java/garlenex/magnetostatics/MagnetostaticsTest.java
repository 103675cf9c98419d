/*
 * Checks the Magnetostatics field and vector potential routines against closed forms and against
 * each other. The cases are Ampère's law for an infinite wire, the dipole limit of a small loop, a
 * fine polygon against a circular filament, and curl A = B by numerical differentiation. Two solid
 * half-arcs are also compared with a full circle. Positions and results are 3-by-n arrays,
 * component first.
 */
package garlenex.magnetostatics;

import static org.junit.Assert.assertEquals;

import garlenex.Algorithms;
import garlenex.interfaces.VectorND;

import org.junit.Test;

public class MagnetostaticsTest {

	/**
	 * Vacuum permeability in SI units, 4 pi 1e-7.
	 */
	private static final double MU0 = 4e-7 * Math.PI;
	private static final double[] ORIGIN = { 0, 0, 0 }, Z = { 0, 0, 1 };

	/**
	 * Turns a list of (x, y, z) points into the component-first 3-by-n layout that the
	 * Magnetostatics routines take and return.
	 */
	private static double[][] points(double[]... p) {
		double[][] pos = new double[3][p.length];
		for (int i = 0; i < p.length; i++)
			for (int k = 0; k < 3; k++)
				pos[k][i] = p[i][k];
		return pos;
	}

	/**
	 * The allowed error is relTol times the length of the expected vector at each point, so a
	 * point with zero expected field must match exactly.
	 */
	private static void assertField(double[][] expected, double[][] actual, double relTol) {
		for (int i = 0; i < expected[0].length; i++) {
			double norm = Math.sqrt(expected[0][i] * expected[0][i] + expected[1][i] * expected[1][i]
					+ expected[2][i] * expected[2][i]);
			for (int k = 0; k < 3; k++)
				assertEquals("component " + k + " at point " + i, expected[k][i], actual[k][i], relTol * norm);
		}
	}

	@Test
	public void infiniteLineFilamentObeysAmperesLaw() {
		double current = 3.0;
		double[][] pos = points(new double[] { 0.5, 0, 7 }, new double[] { 0, -2, 0 });
		// The wire runs through the origin along z, and the length 2 of its direction does not
		// scale the field. The first point is 0.5 from the axis and the second is 2 from it; z
		// plays no part.
		double[][] b = Magnetostatics.magneticFieldInfiniteLineFilament(ORIGIN, new double[] { 0, 0, 2 }, current, pos);
		// |B| = mu0 I / (2 pi d), circling the wire in the right-hand sense
		assertField(new double[][] { { 0, MU0 * current / (2 * Math.PI * 2) }, { MU0 * current / (2 * Math.PI * 0.5), 0 }, { 0, 0 } }, b, 1e-12);

		// closed loop of B.dl around the wire is mu0 I; one that does not enclose it is 0
		VectorND field = Magnetostatics.createMagneticFieldInfiniteLineFilament(new double[] { 0.1, 0.2, 0 }, Z, current);
		// A 65-vertex polygon of radius 1 about the origin in the xy plane, through (1, 0, 0). It
		// encloses the wire at (0.1, 0.2).
		double[][] loop = Magnetostatics.createPolygonalCircle(ORIGIN, Z, new double[] { 1, 0, 0 }, 65);
		assertEquals(MU0 * current, Magnetostatics.lineIntegral(field, loop), 1e-10 * MU0 * current);
		// Radius 1 about (3, 0, 0): it spans x from 2 to 4 and leaves the wire outside.
		double[][] outside = Magnetostatics.createPolygonalCircle(new double[] { 3, 0, 0 }, Z, new double[] { 4, 0, 0 }, 65);
		assertEquals(0, Magnetostatics.lineIntegral(field, outside, 10), 1e-10 * MU0 * current);
	}

	@Test
	public void smallCircularLoopFarFieldIsTheDipoleField() {
		double a = 0.01, current = 2.0;
		double[] normal = { 0, 0.6, 0.8 };
		double[] moment = { 0, current * Math.PI * a * a * 0.6, current * Math.PI * a * a * 0.8 };
		double[][] pos = points(new double[] { 0.6, 0, 0 }, new double[] { 0.2, -0.3, 0.5 }, new double[] { 0.1, 0.5, 0.8 });
		// (a/r)^2 ~ 3e-4 sets the difference between loop and dipole
		assertField(Magnetostatics.magneticFieldDipole(ORIGIN, moment, pos),
				Magnetostatics.magneticFieldCircularFilament(ORIGIN, normal, a, current, pos), 2e-3);
		assertField(Magnetostatics.vectorPotentialDipole(ORIGIN, moment, pos),
				Magnetostatics.vectorPotentialCircularFilament(ORIGIN, normal, a, current, pos), 2e-3);

		// on the axis: B = mu0 I a^2 / (2 (a^2 + z^2)^1.5) and the dipole's B = mu0 2m / (4 pi z^3)
		double z = 0.3;
		double[][] axis = points(new double[] { 0, 0, z });
		double[][] b = Magnetostatics.createMagneticFieldCircularFilament(ORIGIN, Z, a, current).eval(axis);
		assertEquals(MU0 * current * a * a / (2 * Math.pow(a * a + z * z, 1.5)), b[2][0], 1e-15);
		// where the potential vanishes by symmetry
		assertField(new double[3][1], Magnetostatics.vectorPotentialCircularFilament(ORIGIN, Z, a, current, axis), 0);
		double m = current * Math.PI * a * a;
		assertEquals(MU0 * 2 * m / (4 * Math.PI * z * z * z),
				Magnetostatics.createMagneticFieldDipole(ORIGIN, new double[] { 0, 0, m }).eval(axis)[2][0], 1e-15);
	}

	@Test
	public void polygonalCircleMatchesTheCircularFilament() {
		double radius = 0.2, current = 5.0;
		double[] centre = { 0.1, -0.1, 0.3 }, normal = { 1, 0, 0 };
		// 2001 vertices starting at (0.1, 0.1, 0.3), 0.2 from the centre in the plane normal to x.
		// The 2000 segments close the circle.
		double[][] verts = Magnetostatics.createPolygonalCircle(centre, normal, new double[] { 0.1, 0.1, 0.3 }, 2001);
		// the vertices are distinct, on the circle, and the polygon is closed
		double[] d01 = { verts[0][1] - verts[0][0], verts[1][1] - verts[1][0], verts[2][1] - verts[2][0] };
		double[] dLast = { verts[0][2000] - verts[0][1999], verts[1][2000] - verts[1][1999], verts[2][2000] - verts[2][1999] };
		assertEquals(Algorithms.veclength(d01), Algorithms.veclength(dLast), 1e-12);
		assertEquals(verts[1][0], verts[1][2000], 0);

		double[][] pos = points(new double[] { 0.4, 0.05, 0.2 }, new double[] { -0.2, -0.1, 0.35 }, new double[] { 0.1, 0.5, 0.3 });
		// With 2000 sides, the polygon's field and potential agree with the circle's to a relative
		// 1e-5.
		assertField(Magnetostatics.magneticFieldCircularFilament(centre, normal, radius, current, pos),
				Magnetostatics.createMagneticFieldPolygonFilament(verts, current).eval(pos), 1e-5);
		assertField(Magnetostatics.vectorPotentialCircularFilament(centre, normal, radius, current, pos),
				Magnetostatics.createVectorPotentialPolygonFilament(verts, current).eval(pos), 1e-5);
	}

	@Test
	public void curlOfVectorPotentialIsTheField() {
		double[][] pos = points(new double[] { 0.3, 0.1, -0.2 }, new double[] { -0.1, 0.4, 0.25 });
		double[] moment = { 0.3, -0.2, 1.0 };
		// curl can only differentiate the potential numerically, here with 1e-5 as its spacing
		// argument.
		assertField(Magnetostatics.magneticFieldDipole(ORIGIN, moment, pos),
				Magnetostatics.curl(Magnetostatics.createVectorPotentialDipole(ORIGIN, moment), pos, 1e-5), 1e-7);

		double[] centre = { 0, 0, 0.1 }, normal = { 0, 0.6, 0.8 };
		assertField(Magnetostatics.magneticFieldCircularFilament(centre, normal, 0.15, 2.0, pos),
				Magnetostatics.curl(Magnetostatics.createVectorPotentialCircularFilament(centre, normal, 0.15, 2.0), pos, 1e-5), 1e-6);
		// a normal that is not of unit length gives the same field and potential
		double[] longNormal = { 1, 2, 2 };
		assertField(Magnetostatics.magneticFieldCircularFilament(centre, longNormal, 0.15, 2.0, pos),
				Magnetostatics.curl(Magnetostatics.createVectorPotentialCircularFilament(centre, longNormal, 0.15, 2.0), pos, 1e-5), 1e-6);
	}

	@Test
	public void twoHalfArcsMakeACircularFilament() {
		double radius = 0.5, current = 100.0, w = 1e-3;
		double[] centre = { 0, 0, 0 }, normal = { 0, 0, 1 };
		// 40-point Gauss-Legendre poles and weights, which the arc routines use to integrate.
		double[][] gl = Algorithms.createGaussLegendrePolesAndWeights(40);
		// Each half arc sweeps pi from one end of a diameter, (radius, 0, 0) or (-radius, 0, 0),
		// so together they cover the circle. The w arguments are small beside the radius of 0.5.
		VectorND[] halvesB = {
				Magnetostatics.createMagneticFieldSolidCircularArc(centre, normal, new double[] { radius, 0, 0 }, w, w, Math.PI, current, gl),
				Magnetostatics.createMagneticFieldSolidCircularArc(centre, normal, new double[] { -radius, 0, 0 }, w, w, Math.PI, current, gl) };
		VectorND[] halvesA = {
				Magnetostatics.createVectorPotentialSolidCircularArc(centre, normal, new double[] { radius, 0, 0 }, w, w, Math.PI, current, gl),
				Magnetostatics.createVectorPotentialSolidCircularArc(centre, normal, new double[] { -radius, 0, 0 }, w, w, Math.PI, current, gl) };
		double[][] pos = points(new double[] { 0.2, 0.3, 0.1 }, new double[] { -0.4, 0.5, -0.2 }, new double[] { 0.1, -0.9, 0.3 });
		// createSuperposedField sums its fields at each position.
		assertField(Magnetostatics.magneticFieldCircularFilament(centre, normal, radius, current, pos),
				Magnetostatics.createSuperposedField(halvesB).eval(pos), 1e-5);
		assertField(Magnetostatics.vectorPotentialCircularFilament(centre, normal, radius, current, pos),
				Magnetostatics.createSuperposedField(halvesA).eval(pos), 1e-5);

		// one half arc against a fine polyline along the same half circle
		double[][] half = new double[3][2001];
		// The upper half circle from angle 0 to pi in the z = 0 plane: the path of the first arc,
		// counterclockwise about +z from (radius, 0, 0).
		for (int i = 0; i <= 2000; i++) {
			half[0][i] = radius * Math.cos(Math.PI * i / 2000);
			half[1][i] = radius * Math.sin(Math.PI * i / 2000);
		}
		assertField(Magnetostatics.magneticFieldPolygonFilament(half, current, pos), halvesB[0].eval(pos), 1e-5);
	}
}
