/*
 * Keeps report values in memory so they can be read back after a run. Header values are held one
 * per item in a map. Sequence values are appended to a per-item store that is created on the
 * item's first value: a growable primitive array for double and int items, and an ArrayList for
 * array and String types. Every add first checks that the item is in the base class's matching set
 * of registered items and that the value's class fits the item's type. Retrieval returns the
 * stored header object, the whole sequence, or one element by its position in add order.
 */
package seed.minerva;

import garlenex.DynamicDoubleArray;
import garlenex.DynamicIntArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/** A report-object containing the reported properties in memory, 
 *    that can be accessed after the run has finished.
 */ 
public class MemoryReport extends AbstractReport
{
	/**
	 * Linked maps keep items in the order of their first value, and a second header value for the
	 * same item replaces the first.
	 */
	HashMap<ReportItem, Object> headerValues = new LinkedHashMap<ReportItem, Object>();
	HashMap<ReportItem, Object> sequenceValues = new LinkedHashMap<ReportItem, Object>();

	@Override
	public void addHeaderValue(ReportItem item, Object value) 
	{
		if (!headerItems.contains(item))
			throw new MinervaRuntimeException("Item " + item.name + " is not registred " +
					"as a header item.");
		// A null value throws NullPointerException here at value.getClass(), before anything is
		// stored.
		if (!isSameType(item.type, value.getClass()))
			throw new MinervaRuntimeException("Value for item " + item.name + " has wrong " +
					"type (" + value.getClass().getCanonicalName() + " can not be assigned to " + 
					item.type.getCanonicalName() + ").");		
		
		headerValues.put(item, value);
	}
	
	@Override
	public void addSequenceValue(ReportItem item, Object value, int sequenceNum) 
	{
		if (!sequenceItems.contains(item))
			throw new MinervaRuntimeException("Item " + item.name + " is not registred as " +
					"a sequence item.");
		if (!isSameType(item.type, value.getClass()))
			throw new MinervaRuntimeException("Value for item " + item.name + " has wrong " +
					"type (" + value.getClass().getCanonicalName() + " can not be assigned to " + 
					item.type.getCanonicalName() + ").");		
		
		// Storage is made lazily, so an item that is registered but never given a value has no
		// entry, and retrieveSequence returns null for it.
		Object sequence = sequenceValues.get(item);
		if (sequence == null)
		{
			// The store's class is chosen from item.type, so for a double or int item the Double
			// or Integer cast below matches the value whose type was checked above.
			sequence = createSequenceStorageForItemType(item.type);
			sequenceValues.put(item, sequence);
		}
		
		// Maybe a switch here?
		
		// Is there an elegant solution to this? Why do we need to explicitly 
		//   branch depending on type?
		
		if (sequence instanceof List)
		{
			((List) sequence).add(value);
		}
		else if (sequence instanceof DynamicDoubleArray)
		{
			((DynamicDoubleArray) sequence).add((Double) value);
		}
		else if (sequence instanceof DynamicIntArray)
		{
			((DynamicIntArray) sequence).add((Integer) value);
		}
		else
		{
			throw new MinervaRuntimeException("Internal error: No matching sequence type: " +
					sequence.getClass().getCanonicalName());
		}			
	}
	
	/* Factory method for determining sequence value storage depending 
	 *   on item type. */
	protected Object createSequenceStorageForItemType(Class type)
	{
		// Only plain double and int get a primitive store; each array and String type is kept as
		// objects in an ArrayList, and any other type throws.
		if (isSameType(type, double.class))
		{
			return new DynamicDoubleArray();
		}
		else if (isSameType(type, double[].class))
		{
			return new ArrayList<Object>();
		}
		else if (isSameType(double[][].class, type))
		{
			return new ArrayList<Object>();
		}
		else if (isSameType(int.class, type))
		{
			return new DynamicIntArray();
		}
		else if (isSameType(int[].class, type))
		{
			return new ArrayList<Object>();
		}
		else if (isSameType(int[][].class, type))
		{
			return new ArrayList<Object>();
		}
		else if (isSameType(String.class, type))
		{
			return new ArrayList<Object>();
		}
		else if (isSameType(String[].class, type))
		{
			return new ArrayList<Object>();
		}
		else if (isSameType(String[][].class, type))
		{
			return new ArrayList<Object>();
		}		
		else
		throw new MinervaRuntimeException("Internal error: No matching sequence type: " +
				type.getCanonicalName());
	}
	
	@Override
	public Object retrieveHeaderValue(ReportItem item) {
		return headerValues.get(item);
	}

	@Override
	public Object retrieveSequence(ReportItem item) {
		// If the object is a primitive array: return it. Else, return the 
		//   corresponding List.
		Object sequence = sequenceValues.get(item);
		if (sequence instanceof DynamicDoubleArray)
		{
			// The trimmed array holds only the values added, so three adds give a double[3]; List
			// stores are returned as they are.
			return ((DynamicDoubleArray) sequence).getTrimmedArray();
		}
		else if (sequence instanceof DynamicIntArray)
		{
			return ((DynamicIntArray) sequence).getTrimmedArray();
		}
		return sequence;
	}	
	
	@Override
	public Object retrieveSequenceForIndex(ReportItem item, int ... index) {
		return null;
	}
	
	@Override
	public Object retrieveSequenceValue(ReportItem item, int pos) {
		// pos counts values in add order from zero, so the value from the first addSequenceValue
		// call for this item is at pos 0.
		Object sequence = sequenceValues.get(item);
		// Too dirty; implement an interface or baseclass with this method at some point.
		if (sequence instanceof List)
			return ((List) sequence).get(pos);
		else if (sequence instanceof DynamicDoubleArray)
			return ((DynamicDoubleArray) sequence).getArray()[pos];
		else if (sequence instanceof DynamicIntArray)
			return ((DynamicIntArray) sequence).getArray()[pos];
		else
			throw new MinervaRuntimeException(
				"Internal error: unknwown sequence type: " + 
				sequence.getClass().getCanonicalName());
	}

	@Override
	public void close() {
		// Nothing to do.
	}
}
