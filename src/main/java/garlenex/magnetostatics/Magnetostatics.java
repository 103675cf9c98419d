package garlenex.magnetostatics;

import garlenex.Algorithms;
import garlenex.interfaces.VectorND;

import net.jafama.FastMath;

/**
 * NOTE: most of the methods take as argument a pos[][] array. This might have
 * different interpretation in derived methods.
 * <p>
 * This class contains a collection of routines for magnetostatics problems.
 * The routines are static methods, but functional objects are available from
 * static creators, which provide an object oriented interface to the fields.
 * Field objects can be superposed using the functional objects (use the
 * createSuperposedField java method).
 * <p>
 * The fields available here are magnetic fields and vector potentials from
 * simple filament geometries, such as single polygonal filament, single
 * infinite line filament, single circular filament, dipole field, solid
 * circular arcs, and superposing of such fields. This is possible due to the
 * linearity of Maxwell's equations and therefore ability to superpose fields
 * just as one would do in superposing forces in a mechanics problem.
 */
public final class Magnetostatics
{

	/*
	 * Only used to reach the static FastMath methods.
	 */
	static FastMath mth = null;

	/**
	 * Find magnetic field from infinite line filament carrying a current
	 * <p>
	 * The parameters <b>point</b> and <b>direction</b> are 3 vectors in double
	 * arrays (arrays of length 3).
	 * <p>
	 * The field is returned at a set of positions specified by a
	 * 3xN array <b>fieldPos</b>.
	 * <p>
	 * The return value will be a kxN array where k is 3 in this case. For
	 * k=3 the vector components of the magnetic field is returned Bx, By, Bz.
	 * <p>
	 * According to SI units the magnetic field will be in Teslas when all
	 * dimensions are in meters and the current is in A.
	 * 
	 * @param point
	 *            vector on line in 3D
	 * @param direction
	 *            direction vector of filament. Does not need to be normalised.
	 * @param current
	 *            current in the filament
	 * @param fieldPos
	 * @return
	 */
	public static double[][] magneticFieldInfiniteLineFilament(
			double[] point, double[] direction, double current, double[][] fieldPos)
	{
		final double[][] ret = new double[3][fieldPos[0].length];
		final double[] B = new double[3];
		final double[] dv = new double[3];

		final double[] n = normaliseExpr(new double[3], direction.clone());

		for (int i = 0; i < fieldPos[0].length; i++)
		{
			dv[0] = fieldPos[0][i] - point[0];
			dv[1] = fieldPos[1][i] - point[1];
			dv[2] = fieldPos[2][i] - point[2];

			B[0] = crossx(n, dv);
			B[1] = crossy(n, dv);
			B[2] = crossz(n, dv);

			// Since n is a unit vector, |n x dv| equals the perpendicular distance d to the line.
			// Scaling by 2e-7*I/d^2 then leaves a magnitude of 2e-7*I/d = mu_0*I/(2*pi*d).
			// Example: 1 A at 1 m gives 2e-7 T. A point on the line gives d = 0 and NaN
			// components.
			final double d = magnitude(B);
			mulExpr(B, B, 2.0e-7 * current / (d * d));

			ret[0][i] = B[0];
			ret[1][i] = B[1];
			ret[2][i] = B[2];
		}
		return ret;
	}

	/**
	 * Find magnetic field from circular filament carrying a current
	 * <p>
	 * The parameters <b>centre</b> and <b>normal</b> are 3 vectors to define
	 * the centre and orientation of the filament.
	 * <p>
	 * The field is returned at a set of positions specified by a
	 * 3xN array <b>fieldPos</b>.
	 * <p>
	 * The return value will be of dimension 3xN containing the field components
	 * Bx, By, Bz at every position.
	 * <p>
	 * According to SI units the magnetic field will be in Teslas when all
	 * dimensions are in meters and the current is in A.
	 * 
	 * @param centre
	 * @param normal
	 * @param radius
	 * @param current
	 * @param fieldPos
	 * @return
	 */
	public static double[][] magneticFieldCircularFilament(
			double[] centre, double[] normal, double radius, double current,
			double[][] fieldPos)
	{
		final int numPoints = fieldPos[0].length;
		final double[][] ret = new double[3][numPoints];

		final double[] n = normaliseExpr(new double[3], normal);

		final double Rprim = radius;
		// Zprim = 0 puts the filament in the plane through centre perpendicular to n.
		final double Zprim = 0.0;
		final double[] dR = new double[3], /**/
		Rv = new double[3], r = new double[3], t = new double[3], B = new double[3];

		for (int i = 0; i < numPoints; i++)
		{
			copySingleExpr(r, fieldPos, i);

			minusExpr(dR, r, centre);
			final double Z = dot(dR, n);
			// Z is the axial coordinate and Rv the radial part dR - Z*n. t serves only as scratch.
			minusExpr(Rv, dR, mulExpr(t, copyExpr(t, n), Z));
			final double R = magnitude(Rv);

			final double dz = Z - Zprim;
			final double sr = R + Rprim;
			final double t1 = sr * sr + dz * dz;
			final double t2 = 1.0 / mth.sqrt(t1);
			// k2 lies in [0,1) away from the filament and tends to 1 as the point approaches the
			// wire, where t3 and the field become unbounded.
			final double k2 = 4.0 * R * Rprim / t1;
			final double t3 = k2 / (1.0 - k2);
			final double E = Algorithms.ellipticE(k2);
			final double K = Algorithms.ellipticK(k2);
			// The general formulas divide by R, so points within 1e-12 of the axis use the on-axis
			// field instead. For radius 1 m, dz 0 and current 1 A this gives 2*pi*1e-7 = 6.28e-7 T
			// at the centre. E and K above are still evaluated here, but with R = 0 k2 is 0 and
			// they stay finite.
			if (mth.abs(R) < 1e-12)
			{
				mulExpr(B, n, 2.0 * Math.PI * radius * radius / FastMath.pow(radius * radius
						+ dz * dz, 3.0 / 2.0));
			} else
			{
				final double Br = 2.0 * dz * t2 / R *
						((1.0 + 0.5 * t3) * E - K);
				final double Bz = t2 * (((Rprim - R) / R * t3 - 2.0) * E +
						2.0 * K);
				mulExpr(B, Rv, Br / R);
				addExpr(B, B, mulExpr(t, n, Bz));
			}

			// 1.0e-7 is mu_0/(4*pi) and applies to both branches above.
			mulExpr(B, B, 1.0e-7 * current);

			ret[0][i] = B[0];
			ret[1][i] = B[1];
			ret[2][i] = B[2];
		}
		return ret;
	}

	/**
	 * Find vector potential from a circular filament carrying a current.
	 * @param centre
	 * @param normal
	 * @param radius
	 * @param current
	 * @param fieldPos
	 * @return
	 */
	public static double[][] vectorPotentialCircularFilament(
			double[] centre, double[] normal, double radius, double current,
			double[][] fieldPos)
	{
		final int numPoints = fieldPos[0].length;
		final double[][] ret = new double[3][numPoints];

		final double[] n = normaliseExpr(new double[3], normal);

		final double Rprim = radius;
		final double Zprim = 0.0;
		final double[] dR = new double[3], /**/
		Rv = new double[3], r = new double[3], t = new double[3], A = new double[3];
		final double[] ePhi = new double[3];
		for (int i = 0; i < numPoints; i++)
		{
			r[0] = fieldPos[0][i];
			r[1] = fieldPos[1][i];
			r[2] = fieldPos[2][i];

			minusExpr(dR, r, centre);
			final double Z = dot(dR, n);
			minusExpr(Rv, dR, mulExpr(t, copyExpr(t, n), Z));
			final double R = magnitude(Rv);

			final double dz = Z - Zprim;
			final double sr = R + Rprim;
			final double t1 = sr * sr + dz * dz;

			final double k2 = 4.0 * R * Rprim / t1;
			final double k = mth.sqrt(k2);
			final double E = Algorithms.ellipticE(k2);
			final double K = Algorithms.ellipticK(k2);
			// On the axis k and R are zero, so this value is infinite or NaN; the branch below
			// discards it.
			final double Aphi = 1.0 / k *
					mth.sqrt(Rprim / R) * ((1.0 - k2 / 2.0) * K - E);

			if (mth.abs(R) < 1e-12)
			{
				// on the axis the azimuthal potential vanishes
				mulExpr(A, n, 0.0);
			} else
			{
				// n x Rv gives the azimuthal direction, right-handed about n.
				crossExpr(ePhi, n, Rv);
				normaliseExpr(ePhi, ePhi);
				mulExpr(A, ePhi, Aphi);
				// 4e-7 is mu_0/pi, the prefactor of the azimuthal potential in this
				// elliptic-integral form.
				mulExpr(A, A, 4.0e-7 * current);
			}

			ret[0][i] = A[0];
			ret[1][i] = A[1];
			ret[2][i] = A[2];
		}
		return ret;
	}

	/**
	 * Find vector potential from infinite line filament carrying current.
	 * @param point
	 * @param direction
	 * @param current
	 * @param fieldPos
	 * @return
	 */
	public static double[][] vectorPotentialInfiniteLineFilament(
			double[] point, double[] direction, double current, double[][] fieldPos)
	{
		throw new RuntimeException("Not implemented: Vector potential from infinite line filament");
	}

	/**
	 * Find the magnetic field from an arbitrarily shaped closed polygon
	 * filament in 3D.
	 * <p>
	 * The filament can be any shape as long as it can be treated as a polygon.
	 * It does NOT have to be a planar, but it should be closed. The filament
	 * is not closed automatically, so the last vertex should repeat the first.
	 * <p>
	 * The geometry of the filament is given by a 3xN array <b>vertices</b>,
	 * identifying the vertices of the polygon which will be interpreted as
	 * N-1 line segments: (v0, v1), (v1, v2), ..., (vN-2, vN-1).
	 * <p>
	 * The field is returned at a set of positions specified by a
	 * 3xN array <b>fieldPos</b>.
	 * <p>
	 * The return value will be of dimension 3xN containing the field components
	 * Bx, By, Bz at every position.
	 * <p>
	 * According to SI units the magnetic field will be in Teslas when all
	 * dimensions are in meters and the current is in A.
	 *
	 *
	 * @param vertices
	 * @param current
	 * @param fieldPos
	 * @return
	 */
	public static double[][] magneticFieldPolygonFilament(
			double[][] vertices, double current, double[][] fieldPos)
	{
		final int numPoints = fieldPos[0].length;
		final double[][] ret = new double[3][numPoints];
		final int numVertices = vertices[0].length;

		// A zero current returns zeros without evaluating anything, even for degenerate vertices
		// or points.
		if (current == 0.0)
			return ret;

		final double[] bc = new double[3], /**/
		r = new double[3], /**/
		v1 = new double[3], /**/
		v2 = new double[3], /**/
		a = new double[3], b = new double[3], /**/
		B = new double[3], t = new double[3];

		for (int i = 0; i < numPoints; i++)
		{
			copySingleExpr(r, fieldPos, i);

			// Zero contribution
			constExpr(bc, 0.0);

			for (int j = 0; j < numVertices - 1; j++)
			{
				copySingleExpr(v1, vertices, j);
				copySingleExpr(v2, vertices, j+1);

				// a = v1-ri, b = v2-ri
				minusExpr(a, v1, r);
				minusExpr(b, v2, r);
				final double an = magnitude(a);
				final double bn = magnitude(b);
				final double ab = an * bn;
				// Closed form of the Biot-Savart integral over the straight segment from v1 to v2,
				// with current flowing from v1 to v2. The denominator is zero when the point lies
				// on the segment or on a vertex, which gives an infinite or NaN result. A repeated
				// vertex gives a = b and a zero cross product, so that segment adds nothing.
				final double s = (an + bn) / (ab * (ab + dot(a, b)));
				addExpr(bc, bc, mulExpr(t, crossExpr(t, a, b), s));
			}

			// bi = mu_0/4pi * I*bc

			mulExpr(B, bc, 1.0e-7 * current); // (mu_0 = 4pi*1e-7)

			ret[0][i] = B[0];
			ret[1][i] = B[1];
			ret[2][i] = B[2];
		}
		return ret;
	}

	/**
	 * Find vector potential from a polygonal closed filament i.e. not
	 * necessarily a planar (but closed) loop of conductor carrying some
	 * current.
	 * <p>
	 * See (container, {@link Magnetostatics#createPolygonalCircle}) to create
	 * vertices for a filament in the shape of a circle.
	 * 
	 * @param vertices
	 * @param current
	 * @param fieldPos
	 * @return
	 */
	public static double[][] vectorPotentialPolygonFilament(
			double[][] vertices, double current, double[][] fieldPos)
	{
		final int numPoints = fieldPos[0].length;
		final double[][] ret = new double[3][numPoints];
		final int numVertices = vertices[0].length;

		if (current == 0.0)
			return ret;

		final double[] dr = new double[3], dr0 = new double[3], dr1 = new double[3];
		final double[] v1 = new double[3], v2 = new double[3];
		final double[] A = new double[3] /**/, r = new double[3], t = new double[3];

		for (int i = 0; i < numPoints; i++)
		{
			copySingleExpr(r, fieldPos, i);

			// Zero contribution
			constExpr(A, 0.0);

			for (int j = 0; j < numVertices - 1; j++)
			{
				copySingleExpr(v1, vertices, j);
				copySingleExpr(v2, vertices, j+1);

				minusExpr(dr, v2, v1);
				minusExpr(dr0, v1, r);
				minusExpr(dr1, v2, r);
				final double dl = magnitude(dr);
				// The argument equals (|dr1| + dr1·u)/(|dr0| + dr0·u), where u is the unit
				// direction. Scaling dr by 1/dl below therefore adds u times the logarithm. A
				// zero-length segment (two equal consecutive vertices) makes dl zero and the
				// result NaN.
				final double log = 1.0 / dl * mth.log((dot(dr1, dr) + dl * magnitude(dr1))
						/ (dot(dr0, dr) + dl * magnitude(dr0)));
				addExpr(A, A, mulExpr(t, dr, log));
			}

			// ai = mu_0/4pi * I*A

			mulExpr(A, A, 1.0e-7 * current); // (mu_0 = 4pi*1e-7)

			ret[0][i] = A[0];
			ret[1][i] = A[1];
			ret[2][i] = A[2];
		}
		return ret;
	}

	/**
	 * Find magnetic field of a magnetic dipole
	 * <p>
	 * <b>pos</b> is the position of the dipole and <b>moment</b> has three
	 * components x,y,z.
	 * <b>fieldPos</b> is assumed to be a 3xN matrix with explicit x,y,z
	 * coordinates.
	 *
	 * @param pos
	 * @param moment
	 * @param fieldPos
	 * @return
	 */
	public static double[][] magneticFieldDipole(
			double[] pos, double[] moment, double[][] fieldPos)
	{
		final int numPoints = fieldPos[0].length;
		final double[][] ret = new double[3][numPoints];

		final double[] rv = new double[3], r = new double[3], B = new double[3], t1 = new double[3], t2 = new double[3];
		for (int i = 0; i < numPoints; i++)
		{
			copySingleExpr(r, fieldPos, i);

			minusExpr(rv, pos, r);
			final double rvmag = magnitude(rv);
			// Point dipole field, mu_0/(4*pi) * (3(m·r)r - m|r|^2)/|r|^5. Here rv points from the
			// field point to the dipole, but it enters both terms quadratically, so its sign does
			// not matter. Example: a 1 A·m² dipole, point 1 m along m: 1e-7*(3-1) = 2e-7 T. At the
			// dipole position rv is zero and the result is NaN.
			minusExpr(B, mulExpr(t2, rv, 3.0 * dot(moment, rv)), mulExpr(t1, moment, rvmag * rvmag));
			mulExpr(B, B, 1.0e-7 / FastMath.pow(rvmag, 5.0));

			ret[0][i] = B[0];
			ret[1][i] = B[1];
			ret[2][i] = B[2];
		}
		return ret;
	}

	/**
	 * Find vector potential from magnetic field of magnetic dipole.
	 * @param pos
	 * @param moment
	 * @param fieldPos
	 * @return
	 */
	public static double[][] vectorPotentialDipole(
			double[] pos, double[] moment, double[][] fieldPos)
	{
		final int numPoints = fieldPos[0].length;
		final double[][] ret = new double[3][numPoints];

		final double[] rv = new double[3], r = new double[3], A = new double[3], t = new double[3];
		for (int i = 0; i < numPoints; i++)
		{
			copySingleExpr(r, fieldPos, i);
			// rv must point from the dipole to the field point here, because A is linear in rv and
			// flips sign with it.
			minusExpr(rv, r, pos);
			// A = mu_0/4pi * m x rv / |rv|^3
			mulExpr(A, crossExpr(t, moment, rv), 1.0e-7 / (magnitude2(rv) * magnitude(rv)));

			ret[0][i] = A[0];
			ret[1][i] = A[1];
			ret[2][i] = A[2];
		}
		return ret;
	}

	/**
	 * Find magnetic field from a solid circular arc of rectangular cross
	 * section (<b>width</b> x <b>height</b>) carrying some current.
	 * <p>
	 * The <b>arcAngularExtent</b> is the angular extent of the arc in radians.
	 * <p>
	 * The arc radius is given by the distance of <b>r0</b> from
	 * <b>centre</b>, and the direction of <b>r0</b> from <b>centre</b> gives
	 * the start of the arc.
	 * <p>
	 * The current <b>current</b> is the <b>total</b> current and is
	 * distributed evenly across the cross section.
	 * <p>
	 * The <b>gaussLegendrePolesAndWeights</b> is a matrix containing
	 * two rows. One with the Gauss-Legendre integration points normalised to
	 * the interval -1..1, another with the corresponding weights.
	 * <p>
	 * NOTE: the magnetic field is given in whatever SI units of length you use.
	 * The expression from Biot-Savart is B = mu_0/(4*pi) * integral.
	 * 
	 * @param centre
	 * @param normal
	 * @param r0
	 * @param width
	 * @param height
	 * @param arcAngularExtent
	 * @param current
	 * @param gaussLegendrePolesAndWeights
	 * @param fieldPos
	 * @return
	 */
	public static double[][] magneticFieldSolidCircularArc(
			double[] centre, double[] normal, double[] r0,
			double width, double height,
			double arcAngularExtent,
			double current,
			double[][] gaussLegendrePolesAndWeights,
			double[][] fieldPos)
	{
		final int numPoints = fieldPos[0].length;
		final double[][] ret = new double[3][numPoints];

		if (current == 0.0)
			return ret;

		final double[] t = new double[3];

		// Local frame: x1 towards the arc start, x3 along the normal, x2 = x3 x x1. The frame is
		// orthonormal only when normal is perpendicular to r0 - centre. Normalising after the
		// cross product does not change the direction of x2.
		final double[] x1 = minusExpr(new double[3], r0, centre);
		final double[] x3 = normal.clone();
		final double[] x2 = crossExpr(new double[3], x3, x1);

		normaliseExpr(x1, x1);
		normaliseExpr(x2, x2);
		normaliseExpr(x3, x3);
		final double[][] axes = new double[3][];
		axes[0] = x1.clone();
		axes[1] = x2.clone();
		axes[2] = x3.clone();

		final double[][] trans = Algorithms.transformationMatrix(axes);
		final double[][] invtrans = Algorithms.inv3x3(trans);

		final double rm = magnitude(minusExpr(t, r0, centre));
		final double r1 = rm - width / 2.0;
		final double r2 = rm + width / 2.0;
		final double z1 = -height / 2.0;
		final double z2 = +height / 2.0;

		final double[] r = new double[3];
		final double[] polesNorm = gaussLegendrePolesAndWeights[0], /**/
		weightsNorm = gaussLegendrePolesAndWeights[1];

		for (int i = 0; i < numPoints; i++)
		{
			copySingleExpr(r, fieldPos, i);

			final double[] p = Algorithms.coordinateTransform(trans, centre, r);
			final double zf = p[2];
			final double rf = mth.sqrt(p[0] * p[0] + p[1] * p[1]);
			final double phif = FastMath.atan2(p[1], p[0]);

			final double lowerLimit = 0, /**/
			upperLimit = arcAngularExtent;
			final double d = (upperLimit - lowerLimit) / 2.0;
			double phi;
			double sr = 0, sphi = 0, sz = 0, br = 0, bphi = 0, bz = 0;
			final double[] integ = new double[3];
			for (int j = 0; j < polesNorm.length; j++)
			{
				// The corner sums belong to one node, so they restart before each node is
				// weighted.
				sz = sphi = sr = 0;
				// Maps Gauss-Legendre nodes from [-1,1] onto [0, arcAngularExtent], with weights
				// scaled by the half-length d. Example: for extent pi, node 0 gives phi = pi/2 and
				// its weight is pi/2 times the normalised weight.
				phi = d * (polesNorm[j] + 1.0) + lowerLimit;
				final double w = d * weightsNorm[j];

				// The four corners with signs +, -, -, + evaluate the antiderivative over r in
				// [r1,r2] and z in [z1,z2]: F(r2,z2) - F(r1,z2) - F(r2,z1) + F(r1,z1).
				solidCircularArc_contribB(r1, z1, phi, rf, zf, phif, integ);
				sr += integ[0];
				sphi += integ[1];
				sz += integ[2];

				// minus
				solidCircularArc_contribB(r2, z1, phi, rf, zf, phif, integ);
				sr -= integ[0];
				sphi -= integ[1];
				sz -= integ[2];

				// minus
				solidCircularArc_contribB(r1, z2, phi, rf, zf, phif, integ);
				sr -= integ[0];
				sphi -= integ[1];
				sz -= integ[2];

				solidCircularArc_contribB(r2, z2, phi, rf, zf, phif, integ);
				sr += integ[0];
				sphi += integ[1];
				sz += integ[2];

				br += w * sr;
				bphi += w * sphi;
				bz += w * sz;
			}
			// Dividing by width*height turns the total current into a uniform current density; a
			// zero width or height gives infinities.
			final double f = 1.0e-7 * current / (width * height); /* mu_0/(4*pi) is included here */
			br *= f;
			bphi *= f;
			bz *= f;

			// Rotates the cylindrical components at the field angle phif back to local Cartesian x
			// and y.
			final double bx = br * FastMath.cos(phif) - bphi *
					FastMath.sin(phif);
			final double by = br * FastMath.sin(phif) + bphi *
					FastMath.cos(phif);
			final double[] blocal = new double[] { bx, by, bz };
			// The field is a free vector, so the inverse transform is given a zero origin instead
			// of centre.
			final double[] bglobal = Algorithms.coordinateTransformInverse(
					invtrans, new double[] { 0, 0, 0 }, blocal);
			ret[0][i] = bglobal[0];
			ret[1][i] = bglobal[1];
			ret[2][i] = bglobal[2];
		}
		return ret;
	}

	/**
	 * Computes the br, bphi, bz integrand contributions of the corner
	 * (rs,zs) of the arc cross section at angle phis, for the field point
	 * (rf, zf, phif).
	 * @param rs
	 * @param zs
	 * @param phis
	 * @param rf
	 * @param zf
	 * @param phif
	 * @param integ
	 */
	private static void solidCircularArc_contribB(
			double rs, double zs, double phis,
			double rf, double zf, double phif,
			double[] integ)
	{

		final double gamma = zs - zf;
		final double phi = phis - phif;

		final double c = FastMath.cos(phi);
		final double s = FastMath.sin(phi);

		final double B2 = rs * rs + rf * rf - 2.0 * rf * rs * c;
		final double G2 = gamma * gamma + rf * rf * s * s;
		final double D2 = gamma * gamma + B2;
		final double D1 = mth.sqrt(D2);
		final double beta1 = (rs - rf * c) / mth.sqrt(G2);
		final double beta2 = gamma / mth.sqrt(B2);
		// beta3 divides by rf*s. When the field point is on the axis, or the node angle equals
		// phif, beta3 becomes infinite and atan returns ±pi/2, which the factor rf*s then
		// multiplies to zero. If gamma*(rs - rf*c) is also zero, the result is NaN.
		final double beta3 = gamma * (rs - rf * c) / (rf * s * D1);

		final double br = c * (D1 + rf * c * Algorithms.asinh(beta1));
		final double bphi = s * (D1 + rf * c * Algorithms.asinh(beta1));
		final double bz = gamma * Algorithms.asinh(beta1) - rf * c * Algorithms
				.asinh(beta2) -
				rf * s * FastMath.atan(beta3);

		integ[0] = br;
		integ[1] = bphi;
		integ[2] = bz;
	}

	/**
	 * Find the vector potential from a solid cylindrical arc.
	 * <p>
	 * NOTE: the vector potential is given in whatever SI units of length that
	 * is used. The factor mu_0/(8pi) is included.
	 * 
	 * @param centre
	 * @param normal
	 * @param r0
	 * @param width
	 * @param height
	 * @param arcAngularExtent
	 * @param current
	 * @param gaussLegendrePolesAndWeights
	 * @param fieldPos
	 * @return
	 */
	public static double[][] vectorPotentialSolidCircularArc(
			double[] centre, double[] normal, double[] r0,
			double width, double height, double arcAngularExtent,
			double current,
			double[][] gaussLegendrePolesAndWeights, double[][] fieldPos)
	{
		final int numPoints = fieldPos[0].length;
		final double[][] ret = new double[3][numPoints];

		if (current == 0)
			return ret;

		final double[] t = new double[3];

		// ///////////
		// Find local axes
		//
		final double[] x1 = minusExpr(new double[3], r0, centre);
		final double[] x3 = normal.clone();
		final double[] x2 = crossExpr(new double[3], x3, x1);

		normaliseExpr(x1, x1);
		normaliseExpr(x2, x2);
		normaliseExpr(x3, x3);

		final double[][] axes = new double[3][];
		axes[0] = x1.clone();
		axes[1] = x2.clone();
		axes[2] = x3.clone();

		final double[][] trans = Algorithms.transformationMatrix(axes);
		final double[][] invtrans = Algorithms.inv3x3(trans);

		final double rm = magnitude(minusExpr(t, r0, centre));
		final double r1 = rm - width / 2.0;
		final double r2 = rm + width / 2.0;
		final double z1 = -height / 2.0;
		final double z2 = +height / 2.0;

		final double[] r = new double[3];
		final double[] polesNorm = gaussLegendrePolesAndWeights[0], /**/
		weightsNorm = gaussLegendrePolesAndWeights[1];

		for (int i = 0; i < numPoints; i++)
		{
			copySingleExpr(r, fieldPos, i);

			final double[] p = Algorithms.coordinateTransform(trans, centre, r);
			final double zf = p[2];
			final double rf = mth.sqrt(p[0] * p[0] + p[1] * p[1]);
			final double phif = FastMath.atan2(p[1], p[0]);

			final double lowerLimit = 0, upperLimit = arcAngularExtent;
			final double d = (upperLimit - lowerLimit) / 2.0;
			double phi;
			double sr = 0, sphi = 0, ar = 0, aphi = 0;
			final double[] integ = new double[2];
			for (int j = 0; j < polesNorm.length; j++)
			{
				sphi = sr = 0;
				phi = d * (polesNorm[j] + 1.0) + lowerLimit;
				final double w = d * weightsNorm[j];

				// Same corner signs as for the field: +, -, -, + over the cross section.
				solidCircularArc_contribA(r1, z1, phi, rf, zf, phif, integ);
				sr += integ[0];
				sphi += integ[1];

				// minus
				solidCircularArc_contribA(r2, z1, phi, rf, zf, phif, integ);
				sr -= integ[0];
				sphi -= integ[1];

				// minus
				solidCircularArc_contribA(r1, z2, phi, rf, zf, phif, integ);
				sr -= integ[0];
				sphi -= integ[1];

				solidCircularArc_contribA(r2, z2, phi, rf, zf, phif, integ);
				sr += integ[0];
				sphi += integ[1];
				ar += w * sr;
				aphi += w * sphi;
			}
			// 5e-8 is mu_0/(8*pi).
			final double f = 5.0e-8 * current / (width * height); /*
			 * mu_0/(8*pi) *
			 * current / SA
			 */
			ar *= f;
			aphi *= f;

			final double ax = ar * FastMath.cos(phif) - aphi *
					FastMath.sin(phif);
			final double ay = ar * FastMath.sin(phif) + aphi *
					FastMath.cos(phif);
			// An azimuthal current gives no axial potential, so the local z component is zero.
			final double[] alocal = new double[] { ax, ay, 0 };
			final double[] aglobal = Algorithms.coordinateTransformInverse(
					invtrans, new double[] { 0, 0, 0 }, alocal);
			ret[0][i] = aglobal[0];
			ret[1][i] = aglobal[1];
			ret[2][i] = aglobal[2];
		}
		return ret;
	}

	/**
	 * Computes the a_r and a_phi components of the vector potential.
	 * 
	 * @param rs
	 * @param zs
	 * @param phis
	 * @param rf
	 * @param zf
	 * @param phif
	 * @param integ
	 */
	protected static void solidCircularArc_contribA(
			double rs, double zs, double phis,
			double rf, double zf, double phif,
			double[] integ)
	{

		final double gamma = zs - zf;
		final double phi = phis - phif;

		final double c = FastMath.cos(phi);
		final double s = FastMath.sin(phi);

		final double B2 = rs * rs + rf * rf - 2.0 * rf * rs * c;
		final double G2 = gamma * gamma + rf * rf * s * s;
		final double D2 = gamma * gamma + B2;
		final double D1 = mth.sqrt(D2);
		final double beta1 = (rs - rf * c) / mth.sqrt(G2);
		final double beta2 = gamma / mth.sqrt(B2);
		final double beta3 = gamma * (rs - rf * c) / (rf * s * D1);

		final double integ_1 = gamma * D1 + 2.0 * gamma * rf * c *
				Algorithms.asinh(beta1) +
				(rs * rs - rf * rf * FastMath.cos(2 * phi)) * Algorithms.asinh(
						beta2) -
				rf * rf * FastMath.sin(2 * phi) * FastMath.atan(beta3);

		final double ar = -integ_1 * s;
		final double aphi = integ_1 * c;

		integ[0] = ar;
		integ[1] = aphi;
	}

	/*
	 * createX methods: can be used to create a functional object. Other methods
	 * of this class can then take this object and use it to operate on (3xN)
	 * matrices of coordinates.
	 */

	public static VectorND createMagneticFieldInfiniteLineFilament(
			final double[] point, final double[] direction, final double current)
	{
		// The returned objects keep references to the given arrays, so later changes to those
		// arrays change the field.
		return new VectorND()
		{
			@Override
	public double[][] eval(double[][] pos)
	{
		return magneticFieldInfiniteLineFilament(point, direction, current, pos);
	}
		};
	}

	public static VectorND createVectorPotentialInfiniteLineFilament(
			final double[] point, final double[] direction, final double current)
	{
		throw new RuntimeException("Not implemented");
	}

	public static VectorND createMagneticFieldCircularFilament(
			final double[] centre, final double[] normal, final double radius, final double current)
	{
		return new VectorND()
		{
			@Override
	public double[][] eval(double[][] pos)
	{
		return magneticFieldCircularFilament(centre, normal, radius,
				current, pos);
	}
		};
	}

	public static VectorND createVectorPotentialCircularFilament(
			final double[] centre, final double[] normal, final double radius, final double current)
	{
		return new VectorND()
		{
			@Override
	public double[][] eval(double[][] pos)
	{
		return vectorPotentialCircularFilament(centre, normal, radius,
				current, pos);
	}
		};
	}

	public static VectorND createMagneticFieldPolygonFilament(
			final double[][] vertices,
			final double current)
	{
		return new VectorND()
		{
			@Override
	public double[][] eval(double[][] pos)
	{
		return magneticFieldPolygonFilament(vertices, current, pos);
	}
		};
	}

	/**
	 * Creates a vector potential object for the polygonal filament given by the
	 * vertices <b>vertices</b> carrying current <b>current</b>.
	 * <p>
	 * See (container, {@link Magnetostatics#createPolygonalCircle}) to create
	 * vertices for a filament in the shape of a circle.
	 * 
	 * @param vertices
	 * @param current
	 * @return
	 */
	public static VectorND createVectorPotentialPolygonFilament(
			final double[][] vertices, final double current)
	{
		return new VectorND()
		{
			@Override
	public double[][] eval(double[][] pos)
	{
		return vectorPotentialPolygonFilament(vertices, current, pos);
	}
		};
	}

	public static VectorND createMagneticFieldDipole(
			final double[] centre, final double[] moment)
	{
		return new VectorND()
		{
			@Override
	public double[][] eval(double[][] pos)
	{
		return magneticFieldDipole(centre, moment, pos);
	}
		};
	}

	public static VectorND createVectorPotentialDipole(
			final double[] centre, final double[] moment)
	{
		return new VectorND()
		{
			@Override
	public double[][] eval(double[][] pos)
	{
		return vectorPotentialDipole(centre, moment, pos);
	}
		};
	}

	public static VectorND createMagneticFieldSolidCircularArc(
			final double[] centre, final double[] normal,
			final double[] r0, final double width,
			final double height, final double arcAngularExtent,
			final double current,
			final double[][] gaussLegendrePolesAndWeights)
	{
		return new VectorND()
		{
			@Override
	public double[][] eval(double[][] pos)
	{
		return magneticFieldSolidCircularArc(centre, normal, r0, width,
				height, arcAngularExtent, current, gaussLegendrePolesAndWeights,
				pos);
	}
		};
	}

	public static VectorND createVectorPotentialSolidCircularArc(
			final double[] centre, final double[] normal,
			final double[] r0, final double width,
			final double height, final double arcAngularExtent,
			final double current,
			final double[][] gaussLegendrePolesAndWeights)
	{
		return new VectorND()
		{
			@Override
	public double[][] eval(double[][] pos)
	{
		return vectorPotentialSolidCircularArc(centre, normal, r0, width,
				height, arcAngularExtent, current, gaussLegendrePolesAndWeights,
				pos);
	}
		};
	}

	/**
	 * Creates a VectorND object which, when operated on a set of points (in a
	 * 3xN array) will give the field which is the superposition of the fields
	 * given by all the input fields.
	 * <p>
	 * This can be used to superpose e.g. fields from simple filament
	 * geometries, such as single polygonal filament, single infinite line
	 * filament, single circular filament, dipole field. A functional object
	 * as such can then itself be used as a field.
	 * <p>
	 * Based on the linearity of Maxwell's equations, the field of a number
	 * of conductor segments is found by summing the individual fields.
	 * 
	 * @param fields
	 * @return
	 */
	public static VectorND createSuperposedField(final VectorND[] fields)
	{
		return new VectorND()
		{
			@Override
	public double[][] eval(double[][] pos)
	{
		// The sum has the shape of pos, so every field must return an array at least that large.
		// An empty fields array yields zeros.
		final double[][] ret = new double[pos.length][pos[0].length];
		for (final VectorND field : fields)
		{
			final double[][] t = field.eval(pos);
			for (int i = 0; i < ret.length; i++)
				for (int j = 0; j < ret[i].length; j++)
					ret[i][j] += t[i][j];
		}
		return ret;
	}
		};
	}

	/*
	 * create* routines
	 * ----------------
	 */
	/**
	 * Create polygonal circle.
	 * <p>
	 * This routine creates the vertices of a polygonal circle.
	 * <p>
	 * The parameters of <b>centre</b> and <b>normal</b> are as for some other
	 * routines. The centre 3D point gives the centre of the circle and the
	 * normal vector is a direction around which the circle is formed.
	 * <p>
	 * The parameter <b>r0</b> determines the radius of the circle by the norm
	 * of its difference from the <b>centre</b>.
	 * <p>
	 * The final parameter <b>numVertices</b> sets the number of vertices.
	 * The last vertex repeats the first one so that the polygon is closed.
	 * <p>
	 * The returned 3xN (N=numVertices) double array will contain the vertex
	 * coordinates according to which the polygon is defined. The returned
	 * array is suitable as the parameter <b>vertices</b> in for example
	 * the method <b>magneticFieldPolygonFilament</b>.
	 * 
	 * @param centre
	 * @param normal
	 * @param r0
	 * @param numVertices
	 * @return
	 */
	public static double[][] createPolygonalCircle(
			double[] centre, double[] normal, double[] r0, int numVertices)
	{
		final double[][] ret = new double[3][numVertices];

		final double[] x1 = minusExpr(new double[3], r0, centre);
		final double[] x3 = normal.clone();
		final double[] x2 = crossExpr(new double[3], x3, x1);

		normaliseExpr(x1, x1);
		normaliseExpr(x2, x2);
		normaliseExpr(x3, x3);

		final double[] t1 = new double[3], t2 = new double[3], /**/
		v = new double[3];
		final double r = magnitude(minusExpr(t1, r0, centre));
		// Equal angular steps with numVertices-1 distinct vertices. For example, 5 vertices give
		// dphi = pi/2, a square plus the closing vertex. numVertices must be at least 2.
		final double dphi = 1.0 / (numVertices - 1) * 2 * Math.PI;
		for (int i = 0; i < numVertices - 1; i++)
		{
			// Vertex 0 lies at r0, and the circle proceeds from x1 towards x2.
			final double cx1 = r * FastMath.cos(i * dphi);
			final double cx2 = r * FastMath.sin(i * dphi);
			mulExpr(t1, x1, cx1);
			mulExpr(t2, x2, cx2);
			addExpr(v, centre, addExpr(t1, t1, t2));
			ret[0][i] = v[0];
			ret[1][i] = v[1];
			ret[2][i] = v[2];
		}
		// The closing vertex copies the first exactly rather than recomputing cos(2*pi), so the
		// polygon closes with no rounding gap.
		ret[0][numVertices - 1] = ret[0][0];
		ret[1][numVertices - 1] = ret[1][0];
		ret[2][numVertices - 1] = ret[2][0];
		return ret;
	}

	/*
	 * Various routines for special and repetitive use
	 */
	/**
	 * x component of the cross product a x b.
	 * 
	 * @param a
	 * @param b
	 * @return
	 */
	public final static double crossx(double[] a, double[] b)
	{
		return a[1] * b[2] - a[2] * b[1];
	}

	/**
	 * y component of the cross product a x b.
	 * @see #crossx(double[], double[])
	 */
	public final static double crossy(double[] a, double[] b)
	{
		return a[2] * b[0] - a[0] * b[2];
	}

	/**
	 * z component of the cross product a x b.
	 * @see #crossx(double[], double[])
	 */
	public final static double crossz(double[] a, double[] b)
	{
		return a[0] * b[1] - a[1] * b[0];
	}

	/**
	 * The mth element of the ret array is computed as ret[m] = a[n]*b[p] -
	 * a[p]*b[n] where n,p,m = (1,2,0), (2,0,1), (0,1,2).
	 * <p>
	 * This can be used to conveniently compute cross products of vectors. All
	 * the cross product coordinates are computed in one call.
	 * <p>
	 * NOTE: Vectors are double[] arrays of 3 elements.
	 * 
	 * @param ret
	 * @param a
	 * @param b
	 * @return
	 */
	public final static double[] crossExpr(double[] ret, double[] a, double[] b)
	{
		// ret must not be the same array as a or b, because ret[0] is written before crossy and
		// crossz read a[0] and b[0].
		ret[0] = crossx(a, b);
		ret[1] = crossy(a, b);
		ret[2] = crossz(a, b);
		return ret;
	}

	/**
	 * Return the magnitude of the vector a.
	 * @param a
	 * @return
	 */
	public final static double magnitude(double[] a)
	{
		return mth.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
	}

	/**
	 * Return the squared magnitude of the vector a.
	 * @see #magnitude(double[])
	 */
	public final static double magnitude2(double[] a)
	{
		return a[0] * a[0] + a[1] * a[1] + a[2] * a[2];
	}

	/**
	 * ret[i] = a[i] * factor
	 * 
	 * @param ret
	 * @param a
	 * @param factor
	 * @return
	 */
	public final static double[] mulExpr(double[] ret, double[] a, double factor)
	{
		// ret may be the same array as a, since each component reads only its own index; callers
		// rely on this, as in mulExpr(B, B, ...).
		ret[0] = a[0] * factor;
		ret[1] = a[1] * factor;
		ret[2] = a[2] * factor;
		return ret;
	}

	/**
	 * ret[i] = a[i] + b[i]
	 * 
	 * @param ret
	 * @param a
	 * @param b
	 * @return
	 */
	public final static double[] addExpr(double[] ret, double[] a, double[] b)
	{
		ret[0] = a[0] + b[0];
		ret[1] = a[1] + b[1];
		ret[2] = a[2] + b[2];
		return ret;
	}

	/**
	 * ret[i] = a[i] - b[i]
	 * 
	 * @param ret
	 * @param a
	 * @param b
	 * @return
	 */
	public final static double[] minusExpr(double[] ret, double[] a, double[] b)
	{
		ret[0] = a[0] - b[0];
		ret[1] = a[1] - b[1];
		ret[2] = a[2] - b[2];
		return ret;
	}

	/**
	 * ret[i] = a
	 * 
	 * @param ret
	 * @param a
	 * @return
	 */
	public final static double[] constExpr(double[] ret, double a)
	{
		ret[0] = a;
		ret[1] = a;
		ret[2] = a;
		return ret;
	}

	/**
	 * Normalise the 3-vector a renormalising to a unit length and store the
	 * coordinates in the ret[3] double array.
	 * 
	 * @param ret
	 * @param a
	 * @return
	 */
	public final static double[] normaliseExpr(double[] ret, double[] a)
	{
		// A zero vector gives 1/0 = Infinity and 0*Infinity = NaN, so every caller needs a
		// non-zero input.
		return mulExpr(ret, a, 1.0 / magnitude(a));
	}

	/**
	 * Copy the 3-vector a to ret so that ret[i] = a[i] for i = 0..2.
	 * 
	 * @param ret
	 * @param a
	 * @return
	 */
	public final static double[] copyExpr(double[] ret, double[] a)
	{
		ret[0] = a[0];
		ret[1] = a[1];
		ret[2] = a[2];
		return ret;
	}

	public final static double[] copySingleExpr(double[] vector, double[][] vectors, int index)
	{
		vector[0] = vectors[0][index];
		vector[1] = vectors[1][index];
		vector[2] = vectors[2][index];
		return vector;
	}

	public final static double dot(double[] a, double[] b)
	{
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	/**
	 * Find curl of field at points <b>pos</b>.
	 * <p>
	 * The derivatives are found by central differences, displacing each given
	 * point by epsilon in 6 directions. The argument of the field object called
	 * in <b>field.eval(...)</b> is thus of size 3x(N*6).
	 * 
	 * @param field
	 * @param pos
	 * @param epsilon
	 * @return
	 */
	public static double[][] curl(
			VectorND field, double[][] pos,
			double epsilon)
	{
		final int numPoints = pos[0].length;
		final double[][] ret = new double[3][numPoints];

		final int d = 3;
		final int maxd = d * 2;

		// Each point gets six neighbours at base = i*6, in the order -x, +x, -y, +y, -z, +z, so
		// the field is evaluated in a single call.
		final double[][] points = new double[d][maxd * numPoints];
		for (int i = 0; i < numPoints; i++)
		{
			final int base = i * maxd;
			points[0][base + 0] = pos[0][i] - epsilon;
			points[1][base + 0] = pos[1][i];
			points[2][base + 0] = pos[2][i];

			points[0][base + 1] = pos[0][i] + epsilon;
			points[1][base + 1] = pos[1][i];
			points[2][base + 1] = pos[2][i];

			points[0][base + 2] = pos[0][i];
			points[1][base + 2] = pos[1][i] - epsilon;
			points[2][base + 2] = pos[2][i];

			points[0][base + 3] = pos[0][i];
			points[1][base + 3] = pos[1][i] + epsilon;
			points[2][base + 3] = pos[2][i];

			points[0][base + 4] = pos[0][i];
			points[1][base + 4] = pos[1][i];
			points[2][base + 4] = pos[2][i] - epsilon;

			points[0][base + 5] = pos[0][i];
			points[1][base + 5] = pos[1][i];
			points[2][base + 5] = pos[2][i] + epsilon;
		}

		final double[][] b = field.eval(points);

		for (int i = 0; i < numPoints; i++)
		{
			final int base = i * maxd;
			// (x,y,z) = (0,1,2)
			final double fx = (b[2][base + 3] - b[2][base + 2] - b[1][base +
					5] + b[1][base + 4]) / (2.0 * epsilon);
			final double fy = (b[0][base + 5] - b[0][base + 4] - b[2][base +
					1] + b[2][base + 0]) / (2.0 * epsilon);
			final double fz = (b[1][base + 1] - b[1][base + 0] - b[0][base +
					3] + b[0][base + 2]) / (2.0 * epsilon);

			ret[0][i] = fx;
			ret[1][i] = fy;
			ret[2][i] = fz;
		}
		return ret;
	}

	/**
	 * Integrate <b>B.dl</b> of the field along a path.
	 * <p>
	 * The <b>path</b> can be an arbitrary 3xN matrix which is set up as a
	 * polygon.
	 * 
	 * @param field
	 * @param path
	 * @param gaussLegendrePolesAndWeights
	 * @return
	 */
	public static double lineIntegral(
			VectorND field, double[][] path,
			double[][] gaussLegendrePolesAndWeights)
	{
		final int numPoints = path[0].length;
		final int dim = path.length;
		// Only the 3-row shape is checked. Each eval result needs one column per node.
		if (dim != 3) /* B.dl for 3x1 B field and (3xN) dl path */
		throw new RuntimeException(
				"lineIntegral currently only works for 3D fields");

		final double[] n = new double[3];
		final double[] v1 = new double[3], v2 = new double[3];
		final double[] r = new double[3];
		final double[] t = new double[3];
		final double[] b = new double[3];

		final double[] polesNorm = gaussLegendrePolesAndWeights[0], /**/
		weightsNorm = gaussLegendrePolesAndWeights[1];

		final double[][] pos = new double[3][polesNorm.length];
		double ret = 0;

		for (int i = 0; i < numPoints - 1; i++)
		{
			copySingleExpr(v1, path, i);
			copySingleExpr(v2, path, i+1);
			minusExpr(n, v2, v1);
			final double lowerLimit = 0, upperLimit = magnitude(n);
			// A zero-length segment makes n NaN, and with it the whole integral.
			normaliseExpr(n, n);
			final double d = (upperLimit - lowerLimit) / 2.0;
			for (int j = 0; j < polesNorm.length; j++)
			{
				// The pole in normal direction
				final double s = d * (polesNorm[j] + 1.0) + lowerLimit;
				addExpr(r, v1, mulExpr(t, n, s));
				pos[0][j] = r[0];
				pos[1][j] = r[1];
				pos[2][j] = r[2];
			}

			// Find B field contributions
			final double[][] bres = field.eval(pos); /* 3XpolesNorm.length */

			for (int j = 0; j < polesNorm.length; j++) // Integrate/sum
			{
				copySingleExpr(b, bres, j);
				final double w = d * weightsNorm[j];
				final double tt = dot(b, n);
				if (Double.isNaN(tt))
					System.out.println("Is nan");
				ret += w * dot(b, n);
			}
		}

		return ret;
	}

	/**
	 * Find line integral of field over some path,
	 * from <b>path[j]</b> to <b>path[j+1]</b> using the prescribed order of
	 * Gauss-Legendre quadrature.
	 * 
	 * @param field
	 * @param path
	 * @param gaussLegendreIntegrationOrder
	 * @return
	 */
	public static double lineIntegral(
			VectorND field, double[][] path,
			int gaussLegendreIntegrationOrder)
	{
		return lineIntegral(field, path, Algorithms.createGaussLegendrePolesAndWeights(gaussLegendreIntegrationOrder));
	}

	/**
	 * Find line integral of field over some piece wise linear path,
	 * from <b>path[j]</b> to <b>path[j+1]</b> using 6th order Gauss-Legendre
	 * quadrature.
	 * 
	 * @param field
	 * @param path
	 * @return
	 */
	public static double lineIntegral(VectorND field, double[][] path)
	{
		// 6 nodes per segment integrate exactly any integrand that is a polynomial of degree up to
		// 11 along the segment.
		return lineIntegral(field, path, 6);
	}
}
