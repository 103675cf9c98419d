package garlenex;

import java.io.Serializable;

public class DynamicFloatArray implements Serializable {
	
	
	
	private float[] array;
	
	private int growthSize;
	
	int sp = 0;
	
	public DynamicFloatArray() {
		this(1024);
	}
	
	public DynamicFloatArray(int initialSize) {
		this(initialSize, initialSize/4);
	}
	
	public DynamicFloatArray(int initialSize, int growthSize) {
		this.growthSize = growthSize;
		array = new float[initialSize];
	}
	
	/**
	 * Add an element to the stack, will grow if required.
	 * @param elem The element to add.
	 */
	public void add(float elem) {
		if(sp >= array.length) {
			// must grow array, by at least one slot.
			float[] tmpArray = new float[array.length + Math.max(growthSize, 1)];
			
			System.arraycopy(array, 0, tmpArray, 0, array.length);
			array = tmpArray;
		}
		
		array[sp] = elem;
		sp++;
	}
	
	public void addAll(float[] elems) {
		for(int i = 0; i < elems.length; i++) {
			add(elems[i]);
		}
	}
	
	/**
	 * Trim array so it's size is equal to the current number of elements in it.
	 */
	public void trim() {
		if(array.length == sp) {
			// current size is size of data, no need to trim
			return;
		}
		
		float[] trimmedArray = new float[sp];
		
		System.arraycopy(array, 0, trimmedArray, 0, trimmedArray.length);
		
		array = trimmedArray;
	}
	
	public float[] getArray() {
		return array;
	}
	
	public float[] getTrimmedArray() {
		trim();
		return getArray();
	}
	
	public int size() {
		return sp;
	}

	public void reset() {
		sp = 0;
	}
	
}
