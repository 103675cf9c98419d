/*
 * Collects ints in a growable backing array that add, trim and the getters share; sp counts the
 * filled slots and is the next write position.
 */
package seed.minerva;

import java.io.Serializable;

/**
 * 
 * Class for dynamic int arrays
 * 
 * 
 * 
 */

public class DynamicIntArray implements Serializable {
	int sp = 0;
	private int[] array;
	private int growthSize;

	public DynamicIntArray() {
		this(1024);
	}

	public DynamicIntArray(int initialSize) {
		// Integer division makes the step 0 for start sizes below 4, which is why add grows by at
		// least one slot.
		this(initialSize, initialSize / 4);
	}

	public DynamicIntArray(int initialSize, int growthSize) {
		this.growthSize = growthSize;
		array = new int[initialSize];
	}

	public void add(int elem) {
		if (sp >= array.length) {
			// grow by at least one element so small initial sizes still work
			int[] tmpArray = new int[array.length + Math.max(growthSize, 1)];
			System.arraycopy(array, 0, tmpArray, 0, array.length);
			array = tmpArray;
		}
		array[sp] = elem;
		sp++;
	}

	public void trim() {
		// Nothing to do when capacity already equals the count; otherwise the first sp entries are
		// copied into an array of exact size.
		if (array.length == sp)
			return;
		int[] trimmedArray = new int[sp];
		System.arraycopy(array, 0, trimmedArray, 0, trimmedArray.length);
		array = trimmedArray;
	}

	public int[] getArray() {
		// Hands out the live backing array, so later adds write into it until growth or trim
		// replaces it.
		return array;
	}
	
	public int[] getTrimmedArray() {
		trim();
		return getArray();
	}
	
	public int size() {
		return sp;
	}
	
	public void reset() {
		// Capacity and stored values are left in place; the next add overwrites from index 0.
		sp = 0;
	}
}
