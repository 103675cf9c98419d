/*
 * Collects doubles in a growable backing array: add writes at index sp and extends capacity by a
 * fixed step when full, and trim or getTrimmedArray shrinks the array to exactly the filled part.
 */
package seed.minerva;

import java.io.Serializable;

/**
 * 
 * Class for dynamic double arrays
 * 
 * 
 * 
 */

public class DynamicDoubleArray implements Serializable {
	int sp = 0;
	private double[] array;
	private int growthSize;

	public DynamicDoubleArray() {
		this(1024);
	}

	public DynamicDoubleArray(int initialSize) {
		// The step defaults to a quarter of the start size: 1024 gives 256, so the 1025th add
		// grows capacity to 1280.
		this(initialSize, initialSize / 4);
	}

	public DynamicDoubleArray(int initialSize, int growthSize) {
		this.growthSize = growthSize;
		array = new double[initialSize];
	}

	public void add(double elem) {
		if (sp >= array.length) {
			// grow by at least one element so small initial sizes still work
			double[] tmpArray = new double[array.length + Math.max(growthSize, 1)];
			System.arraycopy(array, 0, tmpArray, 0, array.length);
			array = tmpArray;
		}
		array[sp] = elem;
		sp++;
	}

	public void trim() {
		if (array.length == sp)
			return;
		double[] trimmedArray = new double[sp];
		System.arraycopy(array, 0, trimmedArray, 0, trimmedArray.length);
		array = trimmedArray;
	}

	public double[] getArray() {
		// Returns the backing array itself, which may be longer than size(); slots past size()
		// hold zeros or old values.
		return array;
	}
	
	public double[] getTrimmedArray() {
		trim();
		return getArray();
	}
	
	public int size() {
		return sp;
	}
	
	public void reset() {
		// Only the count is cleared; capacity and old contents stay, and if the array was trimmed
		// the next add grows it again.
		sp = 0;
	}
}
