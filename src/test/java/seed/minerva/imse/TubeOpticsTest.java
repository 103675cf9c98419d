/*
 * Checks that a default TubeOptics lists its surfaces in a fixed order under fixed names, and that
 * chosen surfaces carry the expected media, interfaces and geometry. It then checks that a Disc
 * pairing a birefringent medium with an isotropic Fresnel interface is rejected with an
 * IllegalArgumentException whose message mentions "isotropic".
 */
package seed.minerva.imse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import seed.minerva.optics.interfaces.Absorber;
import seed.minerva.optics.interfaces.IsoIsoStdFresnel;
import seed.minerva.optics.materials.LithiumNiobate;
import seed.minerva.optics.surfaces.Disc;
import seed.minerva.optics.surfaces.Square;
import seed.minerva.optics.types.Medium;
import seed.minerva.optics.types.Surface;

public class TubeOpticsTest {

	@Test
	public void buildsItsSurfacesInOrder() {
		TubeOptics tube = new TubeOptics();
		// Expected names in allSurfaces order, spelled and cased exactly as getName returns them,
		// so the loop below fails if the tube adds, drops or reorders a surface.
		String[] names = { "window1Iris", "window1Front", "window1Back", "window1InnerTube", "lens1Iris", "lens1Front", "lens1Back",
				"hwpIris", "hwpFront", "hwpBack", "lens2Iris", "lens2Front", "lens2Back", "PEMSFront", "PEMsBack", "lens3AIris",
				"lens3AFront", "lens3ABack", "lens3BFront", "lens3BBack", "lens3BIris", "fibreEnds", "innerTube" };
		// Checking the size first makes a missing or extra surface fail here rather than as an
		// index error inside the loop.
		assertEquals(names.length, tube.allSurfaces.size());
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], tube.allSurfaces.get(i).getName());

		// Index 5 is "lens1Front" in the names above.
		Surface lens1Front = tube.allSurfaces.get(5);
		assertSame(tube.lensGlass, lens1Front.getFrontMedium());
		assertNull(lens1Front.getBackMedium());
		assertSame(IsoIsoStdFresnel.idealFresnel(), lens1Front.getInterface());
		assertSame(tube.windowIFace, tube.window1Front.getInterface());
		assertSame(tube.windowGlass, tube.window1Back.getBackMedium());
		assertSame(Absorber.ideal(), tube.innerTube.getInterface());

		// the PEM faces from three corners: normals out of the glass, -x and +x
		assertArrayEquals(new double[] { -1, 0, 0 }, tube.PEMsFront.normal, 1e-15);
		assertArrayEquals(new double[] { 1, 0, 0 }, tube.PEMsBack.normal, 1e-15);
		assertEquals(0.336, tube.PEMsFront.height, 1e-12);
		assertArrayEquals(new double[] { 1.42, 0.048, 0 }, tube.PEMsFront.centre, 1e-12);
		Square fibre = tube.fibreEnds;
		// Compared with zero tolerance, so the up vector must be exactly +z.
		assertArrayEquals(new double[] { 0, 0, 1 }, fibre.up, 0);

		// an isotropic interface refuses a birefringent medium
		try {
			// Centre at the origin, normal +x, radius 1, no front medium and lithium niobate
			// behind, the same argument order as the discs built elsewhere with a medium behind.
			new Disc("d", new double[3], new double[] { 1, 0, 0 }, 1, null, new Medium(new LithiumNiobate()), IsoIsoStdFresnel.idealFresnel());
			fail();
		} catch (IllegalArgumentException expected) {
			assertTrue(expected.getMessage().contains("isotropic"));
		}
	}
}
