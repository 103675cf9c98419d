/*
 * Tests that ColorMaps.jet(5) gives five RGB triples running from dark blue through green to dark
 * red.
 */
package garlenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ColorMapsTest {

	@Test
	public void jetRunsFromDarkBlueThroughGreenToDarkRed() {
		double[][] c = ColorMaps.jet(5);
		double[][] expected = { { 0, 0, 0.5 }, { 0, 0.5, 1 }, { 0.5, 1, 0.5 }, { 1, 0.5, 0 }, { 0.5, 0, 0 } };
		assertEquals(5, c.length);
		for (int i = 0; i < 5; i++)
			assertArrayEquals(expected[i], c[i], 1e-12);
		// A one-entry map gives the middle colour, {0.5, 1, 0.5}.
		assertArrayEquals(expected[2], ColorMaps.jet(1)[0], 1e-12);
	}
}
