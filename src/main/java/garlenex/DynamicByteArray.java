package garlenex;

import java.io.Serializable;

public class DynamicByteArray implements Serializable {
	
	
	
	private byte[] array;
	
	private int growthSize;
	
	int sp = 0;
	
	public DynamicByteArray() {
		this(1024);
	}
	
	public DynamicByteArray(int initialSize) {
		this(initialSize, initialSize/4);
	}
	
	public DynamicByteArray(int initialSize, int growthSize) {
		this.growthSize = growthSize;
		array = new byte[initialSize];
	}
	
	/**
	 * Add an element to the stack, will grow if required.
	 * @param elem The element to add.
	 */
	public void add(byte elem) {
		if(sp >= array.length) {
			// must grow array, by at least one slot.
			byte[] tmpArray = new byte[array.length + Math.max(growthSize, 1)];
			
			System.arraycopy(array, 0, tmpArray, 0, array.length);
			array = tmpArray;
		}
		
		array[sp] = elem;
		sp++;
	}
	
	public void addAll(byte[] elems) {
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
		
		byte[] trimmedArray = new byte[sp];
		
		System.arraycopy(array, 0, trimmedArray, 0, trimmedArray.length);
		
		array = trimmedArray;
	}
	
	public byte[] getArray() {
		return array;
	}
	
	public byte[] getTrimmedArray() {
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
