package seed.minerva.optics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import seed.minerva.optics.materials.BK7;
import seed.minerva.optics.materials.LithiumNiobate;
import seed.minerva.optics.materials.SchottSFL6;
import seed.minerva.optics.materials.Vacuum;
import seed.minerva.optics.types.Material;

public class MaterialsTest {

	@Test
	public void refractiveIndicesAndTransmission() {
		// catalogue n_d at the helium d line, 587.6 nm
		assertEquals(1.5168, new BK7().getRefractiveIndex(0, 587.56e-9, 20), 1e-4);
		assertEquals(1.8052, new SchottSFL6().getRefractiveIndex(0, 587.56e-9, 20), 1e-4);
		assertEquals(1, new Vacuum().getRefractiveIndex(0, 587.56e-9, 20), 0);

		// lithium niobate at 633 nm and 24.5 C: ordinary 2.286, extraordinary 2.203
		LithiumNiobate ln = new LithiumNiobate();
		assertEquals(2, ln.getNModes());
		assertEquals(2.2863, ln.getRefractiveIndex(0, 633e-9, 24.5), 2e-4);
		assertEquals(2.2027, ln.getRefractiveIndex(1, 633e-9, 24.5), 2e-4);
		// warmer, the extraordinary index rises (positive thermo-optic coefficient)
		assertTrue(ln.getRefractiveIndex(1, 633e-9, 100) > ln.getRefractiveIndex(1, 633e-9, 24.5));
		// 300 nm lies outside the fit's range and must throw IllegalArgumentException.
		try {
			ln.getRefractiveIndex(0, 300e-9, 24.5);
			fail();
		} catch (IllegalArgumentException outsideTheFit) {
		}

		// across each table's range
		Material[] materials = { new BK7(), new SchottSFL6(), ln };
		// Ranges are in nm, in the order of the materials. Stepping by 5 from each start, the last
		// BK7 and SF L6 samples fall at 2325 nm, while 3100 nm is reached exactly.
		double[][] ranges = { { 310, 2325.4 }, { 365, 2325.4 }, { 400, 3100 } };
		for (int k = 0; k < 3; k++)
			for (double nm = ranges[k][0]; nm <= ranges[k][1]; nm += 5) {
				Material m = materials[k];
				double t = m.getTransmission(0, nm * 1e-9, 20);
				assertTrue(m.getClass().getSimpleName() + " at " + nm + " nm: " + t, t >= 0 && t <= 1);
			}
		// per metre: BK7's 25 mm table value to the 40th power
		assertEquals(Math.pow(0.996, 40), new BK7().getTransmission(0, 500e-9, 20), 1e-12);
	}
}
