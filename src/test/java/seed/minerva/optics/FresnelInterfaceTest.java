package seed.minerva.optics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import seed.minerva.optics.interfaces.Absorber;
import seed.minerva.optics.interfaces.IsoIsoInterface;
import seed.minerva.optics.interfaces.IsoIsoStdFresnel;
import seed.minerva.optics.surfaces.Disc;
import seed.minerva.optics.types.Intersection;
import seed.minerva.optics.types.Material;
import seed.minerva.optics.types.Medium;
import seed.minerva.optics.types.Ray;

public class FresnelInterfaceTest {

	static final double N = 1.5, WL = 600e-9;

	/** glass of index 1.5 */
	static final Medium GLASS = new Medium(new Material() {
		public int getNModes() { return 1; }
		public double getRefractiveIndex(int mode, double wavelength, double temperature) { return N; }
		public double getTransmission(int mode, double wavelength, double temperature) { return 1; }
		public double getVerdetConstant(int mode, double wavelength, double temperature) { return 0; }
	});

	/** A disc at the origin, normal +z, vacuum in front, glass behind */
	static Disc disc(seed.minerva.optics.types.Interface iface) {
		return new Disc("disc", new double[] { 0, 0, 0 }, new double[] { 0, 0, 1 }, 1, null, GLASS, iface);
	}

	/** A hit of a ray with direction dir and unit field e on the disc */
	static Intersection hit(Disc disc, double[] dir, double[] e, double minIntensity) {
		// The intersection is built at the origin with normal +z rather than traced. Only
		// calcIntersection fills the reflected and transmitted rays, dropping any below
		// minIntensity.
		Ray ray = new Ray(new double[] { 0, 0, 1 }, dir, WL, e, new double[3]);
		Intersection hit = new Intersection(ray, disc, new double[] { 0, 0, 0 }, new double[] { 0, 0, 1 });
		disc.getInterface().calcIntersection(hit, minIntensity);
		return hit;
	}

	@Test
	public void snellFresnelAndTotalInternalReflection() {
		Disc disc = disc(IsoIsoStdFresnel.idealFresnel());

		// normal incidence: R = ((n-1)/(n+1))^2
		Intersection h = hit(disc, new double[] { 0, 0, -1 }, new double[] { 1, 0, 0 }, 0);
		// (0.5 / 2.5)² = 0.04.
		double r = Math.pow((N - 1) / (N + 1), 2);
		assertEquals(r, h.reflectedRay.getIntensity(), 1e-14);
		assertEquals(1 - r, h.transmittedRay.getIntensity(), 1e-14);
		assertArrayEquals(new double[] { 0, 0, 1 }, h.reflectedRay.dir, 1e-15);
		assertArrayEquals(new double[] { 0, 0, -1 }, h.transmittedRay.dir, 1e-15);

		// 45 degrees, s polarised (field along y, plane of incidence xz)
		double c = Math.cos(Math.PI / 4), sinT = Math.sin(Math.PI / 4) / N, cosT = Math.sqrt(1 - sinT * sinT);
		h = hit(disc, new double[] { c, 0, -c }, new double[] { 0, 1, 0 }, 0);
		double rs = Math.pow((c - N * cosT) / (c + N * cosT), 2);
		assertEquals(rs, h.reflectedRay.getIntensity(), 1e-14);
		assertEquals(1 - rs, h.transmittedRay.getIntensity(), 1e-14);
		assertArrayEquals(new double[] { c, 0, c }, h.reflectedRay.dir, 1e-15);
		assertArrayEquals(new double[] { sinT, 0, -cosT }, h.transmittedRay.dir, 1e-15);
		// The transmitted field amplitude along y is √(1 - rs), so its square equals the
		// transmitted intensity.
		assertEquals(1, h.transmittedRay.ERe[1] / Math.sqrt(1 - rs), 1e-14);

		// p polarised: Brewster's angle reflects nothing
		double b = Math.atan(N);
		double[] dir = { Math.sin(b), 0, -Math.cos(b) };
		h = hit(disc, dir, new double[] { Math.cos(b), 0, Math.sin(b) }, 0);
		assertEquals(0, h.reflectedRay.getIntensity(), 1e-14);
		assertEquals(1, h.transmittedRay.getIntensity(), 1e-14);

		// from inside the glass at 60 degrees, beyond the critical angle: only the reflection, all of it
		double s60 = Math.sin(Math.PI / 3);
		// Travelling +z, the ray leaves the glass, and the critical angle asin(1/1.5) ≈ 41.8° is
		// below 60°. The field is a unit vector perpendicular to dir with both s and p parts.
		h = hit(disc, new double[] { s60, 0, 0.5 }, new double[] { 0.5 * 0.6, 0.8, -s60 * 0.6 }, 0);
		assertNull(h.transmittedRay);
		assertEquals(1, h.reflectedRay.getIntensity(), 1e-14);
		assertArrayEquals(new double[] { s60, 0, -0.5 }, h.reflectedRay.dir, 1e-15);
		// the normal was turned to face the incident side
		assertArrayEquals(new double[] { 0, 0, -1 }, h.normal, 0);
	}

	@Test
	public void absorptionThresholdIdealAndAbsorber() {
		// 10 % absorbed
		Intersection h = hit(disc(new IsoIsoStdFresnel(0.1)), new double[] { 0, 0, -1 }, new double[] { 1, 0, 0 }, 0);
		assertEquals(0.9, h.reflectedRay.getIntensity() + h.transmittedRay.getIntensity(), 1e-14);
		// the 4 % reflection is dropped below a threshold
		h = hit(disc(IsoIsoStdFresnel.idealFresnel()), new double[] { 0, 0, -1 }, new double[] { 1, 0, 0 }, 0.1);
		assertNull(h.reflectedRay);
		assertEquals(0.96, h.transmittedRay.getIntensity(), 1e-14);
		// the ideal interface refracts without reflecting
		h = hit(disc(IsoIsoInterface.ideal()), new double[] { 0.6, 0, -0.8 }, new double[] { 0, 1, 0 }, 0);
		assertEquals(0, h.reflectedRay.getIntensity(), 0);
		assertEquals(1, h.transmittedRay.getIntensity(), 1e-14);
		assertEquals(0.4, h.transmittedRay.dir[0], 1e-15);
		// an absorber makes no ray
		h = hit(disc(Absorber.ideal()), new double[] { 0, 0, -1 }, new double[] { 1, 0, 0 }, 0);
		assertNull(h.reflectedRay);
		assertNull(h.transmittedRay);
	}
}
