/*
 * Fills each of the six Dynamic*Array types past its initial capacity. It checks that
 * getTrimmedArray returns exactly the added values in order, with addAll appending after the
 * single adds.
 */
package garlenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DynamicArrayTest {

	@Test
	public void arraysGrowKeepOrderTrimAndReset() {
		// an initial size of 1 gives a growth size of 0: each add must still grow by one
		DynamicDoubleArray d = new DynamicDoubleArray(1);
		DynamicIntArray i = new DynamicIntArray(1);
		DynamicLongArray l = new DynamicLongArray(2, 1);
		DynamicFloatArray f = new DynamicFloatArray(1);
		DynamicByteArray b = new DynamicByteArray(1);
		DynamicBooleanArray z = new DynamicBooleanArray(1);
		for (int k = 0; k < 5; k++) {
			d.add(k + 0.5);
			i.add(k);
			l.add(k);
			f.add(k);
			b.add((byte) k);
			z.add(k % 2 == 0);
		}
		d.addAll(new double[] { 9, 10 });
		i.addAll(new int[] { 9 });
		assertEquals(7, d.size());
		// Five single adds plus two from addAll give seven values, in the order they were added.
		assertArrayEquals(new double[] { 0.5, 1.5, 2.5, 3.5, 4.5, 9, 10 }, d.getTrimmedArray(), 0);
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 9 }, i.getTrimmedArray());
		assertArrayEquals(new long[] { 0, 1, 2, 3, 4 }, l.getTrimmedArray());
		assertArrayEquals(new float[] { 0, 1, 2, 3, 4 }, f.getTrimmedArray(), 0);
		assertArrayEquals(new byte[] { 0, 1, 2, 3, 4 }, b.getTrimmedArray());
		assertArrayEquals(new boolean[] { true, false, true, false, true }, z.getTrimmedArray());

		// After reset the array holds nothing, so one add leaves a trimmed array of length one.
		d.reset();
		d.add(-1);
		assertArrayEquals(new double[] { -1 }, d.getTrimmedArray(), 0);
	}
}
