package garlenex;

import java.io.Serializable;

public class DynamicIntArray implements Serializable {
	
	
	
	private int[] array;
	
	private int growthSize;
	
	int sp = 0;
	
	public DynamicIntArray() {
		this(1024);
	}
	
	public DynamicIntArray(int initialSize) {
		this(initialSize, initialSize/4);
	}
	
	public DynamicIntArray(int initialSize, int growthSize) {
		this.growthSize = growthSize;
		array = new int[initialSize];
	}
	
	/**
	 * Add an element to the stack, will grow if required.
	 * @param elem The element to add.
	 */
	public void add(int elem) {
		if(sp >= array.length) {
			// must grow array, by at least one slot.
			int[] tmpArray = new int[array.length + Math.max(growthSize, 1)];
			
			System.arraycopy(array, 0, tmpArray, 0, array.length);
			array = tmpArray;
		}
		
		array[sp] = elem;
		sp++;
	}
	
	public void addAll(int[] elems) {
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
		
		int[] trimmedArray = new int[sp];
		
		System.arraycopy(array, 0, trimmedArray, 0, trimmedArray.length);
		
		array = trimmedArray;
	}
	
	public int[] getArray() {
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
		sp = 0;
	}
	
}
