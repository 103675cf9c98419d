package seed.minerva.optics.interfaces;

import garlenex.Algorithms;

import seed.minerva.optics.Util;
import seed.minerva.optics.types.Intersection;
import seed.minerva.optics.types.Medium;
import seed.minerva.optics.types.Ray;
import seed.minerva.optics.types.Surface;

/**
 * An interface between two isotropic media. A ray is split into a reflected and a transmitted
 * ray by Snell's law, its field resolved into s and p components (s perpendicular to the plane
 * of incidence, p = s x direction for each ray) and each scaled by the amplitude coefficients
 * of the subclass; beyond the critical angle it is totally reflected. A null medium is vacuum.
 */
public abstract class IsoIsoInterface extends DualMediumInterface {

	/** Complex amplitude coefficients for reflection (R) and transmission (T) of s and p fields */
	public static class InterfaceCoeffs {
		public double RsRe, RsIm, RpRe, RpIm, TsRe, TsIm, TpRe, TpIm;
	}

	/** How far a new ray starts from the hit along its direction, so it does not meet the same surface */
	private static final double START_OFFSET = 1e-9;

	private static IsoIsoInterface ideal;

	protected double absorbedIntensityFraction;

	public IsoIsoInterface(double absorbedIntensityFraction) {
		this.absorbedIntensityFraction = absorbedIntensityFraction;
	}

	/**
	 * The coefficients for a ray going from index nI into index nT; transmission coefficients are
	 * normalised so that |R|^2 + |T|^2 = 1 for a lossless interface.
	 */
	public abstract InterfaceCoeffs getTransmissionReflectionCoefficients(double nI, double nT, double cosThetaI,
			double cosThetaT, double wavelength);

	/** A lossless interface that transmits everything and reflects nothing */
	public static synchronized IsoIsoInterface ideal() {
		if (ideal == null)
			ideal = new IsoIsoInterface(0) {
				@Override
				public InterfaceCoeffs getTransmissionReflectionCoefficients(double nI, double nT, double cosThetaI,
						double cosThetaT, double wavelength) {
					InterfaceCoeffs c = new InterfaceCoeffs();
					c.TsRe = 1;
					c.TpRe = 1;
					return c;
				}
			};
		return ideal;
	}

	@Override
	public void checkCompatibility(Surface surface) {
		for (Medium m : new Medium[] { surface.getFrontMedium(), surface.getBackMedium() })
			if (m != null && m.material.getNModes() != 1)
				throw new IllegalArgumentException("Surface " + surface.getName() + ": " + getClass().getSimpleName()
						+ " needs isotropic media, but " + m.material.getClass().getSimpleName() + " has " + m.material.getNModes() + " modes.");
	}

	@Override
	public void calcIntersection(Intersection hit, Medium incidentMedium, Medium transmissionMedium, double minIntensity) {
		Ray in = hit.incidentRay;
		double[] u = in.dir, n = hit.normal;
		double nI = index(incidentMedium, in.wavelength), nT = index(transmissionMedium, in.wavelength);
		double cosI = -Util.dot(u, n), mu = nI / nT, sin2T = mu * mu * (1 - cosI * cosI);

		double[] r = new double[3];
		for (int i = 0; i < 3; i++)
			r[i] = u[i] + 2 * cosI * n[i];
		double[] s = Algorithms.cross(u, n);
		if (Algorithms.veclength(s) < 1e-12) // normal incidence: any direction across the ray
			s = Algorithms.cross(u, Math.abs(u[0]) < 0.9 ? new double[] { 1, 0, 0 } : new double[] { 0, 1, 0 });
		Algorithms.reNorm(s);
		double[] pI = Algorithms.cross(s, u), pR = Algorithms.cross(s, r);
		double esRe = Util.dot(in.ERe, s), esIm = Util.dot(in.EIm, s), epRe = Util.dot(in.ERe, pI), epIm = Util.dot(in.EIm, pI);
		double scale = Math.sqrt(1 - absorbedIntensityFraction);

		InterfaceCoeffs c;
		double[] t = null, pT = null;
		if (sin2T > 1) {
			// total internal reflection: |rs| = |rp| = 1
			double nu = nT / nI, sq = Math.sqrt(1 - cosI * cosI - nu * nu);
			c = new InterfaceCoeffs();
			double[] rs = complexQuotient(cosI, -sq, cosI, sq), rp = complexQuotient(nu * nu * cosI, -sq, nu * nu * cosI, sq);
			c.RsRe = rs[0];
			c.RsIm = rs[1];
			c.RpRe = rp[0];
			c.RpIm = rp[1];
		} else {
			double cosT = Math.sqrt(1 - sin2T);
			c = getTransmissionReflectionCoefficients(nI, nT, cosI, cosT, in.wavelength);
			t = new double[3];
			for (int i = 0; i < 3; i++)
				t[i] = mu * u[i] + (mu * cosI - cosT) * n[i];
			pT = Algorithms.cross(s, t);
		}
		hit.reflectedRay = child(hit, r, s, pR, c.RsRe, c.RsIm, c.RpRe, c.RpIm, esRe, esIm, epRe, epIm, scale, minIntensity);
		hit.transmittedRay = t == null ? null
				: child(hit, t, s, pT, c.TsRe, c.TsIm, c.TpRe, c.TpIm, esRe, esIm, epRe, epIm, scale, minIntensity);
	}

	private static double index(Medium m, double wavelength) {
		return m == null ? 1 : m.getRefractiveIndex(0, wavelength);
	}

	/** (a + ib)/(c + id) */
	private static double[] complexQuotient(double a, double b, double c, double d) {
		double q = c * c + d * d;
		return new double[] { (a * c + b * d) / q, (b * c - a * d) / q };
	}

	/** The ray leaving in direction dir with field (Cs Es) s + (Cp Ep) p, or null below minIntensity */
	private static Ray child(Intersection hit, double[] dir, double[] s, double[] p, double csRe, double csIm, double cpRe,
			double cpIm, double esRe, double esIm, double epRe, double epIm, double scale, double minIntensity) {
		double aRe = (csRe * esRe - csIm * esIm) * scale, aIm = (csRe * esIm + csIm * esRe) * scale;
		double bRe = (cpRe * epRe - cpIm * epIm) * scale, bIm = (cpRe * epIm + cpIm * epRe) * scale;
		double[] eRe = new double[3], eIm = new double[3], start = new double[3];
		for (int i = 0; i < 3; i++) {
			eRe[i] = aRe * s[i] + bRe * p[i];
			eIm[i] = aIm * s[i] + bIm * p[i];
			start[i] = hit.pos[i] + START_OFFSET * dir[i];
		}
		Ray ray = new Ray(start, dir, hit.incidentRay.wavelength, eRe, eIm);
		return ray.getIntensity() >= minIntensity ? ray : null;
	}
}
