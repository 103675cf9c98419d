package seed.minerva;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class implementing basics of the Report interface methods.
 * <p>
 * Valid types of report items can be added by adding the class to the
 * <code>validTypes</code> in the subclass. Classes in the
 * <code>validTypes</code> list are, by default:
 * 
 * <pre>
 * double.class,
 * double[].class,
 * double[][].class,
 * int.class,
 * int[].class,
 * int[][].class,
 * String.class,
 * String[].class,
 * String[][].class.
 * </pre>
 */
public abstract class AbstractReport implements Report {
	List<ReportItem> headerItems = new ArrayList<ReportItem>();
	List<ReportItem> sequenceItems = new ArrayList<ReportItem>();

	List<Class> validTypes = new ArrayList<Class>();

	public AbstractReport() {
		validTypes.add(double.class);
		validTypes.add(double[].class);
		validTypes.add(double[][].class);
		validTypes.add(int.class);
		validTypes.add(int[].class);
		validTypes.add(int[][].class);
		validTypes.add(String.class);
		validTypes.add(String[].class);
		validTypes.add(String[][].class);
	}

	/**
	 * Clear this report by removing all items.
	 */
	public void clear() {
		headerItems.clear();
		sequenceItems.clear();
	}

	/**
	 * Sets the header item type.
	 * 
	 * @param name
	 *            the item name
	 * @param type
	 *            the item type
	 * @return the report item
	 */
	public ReportItem setHeaderItem(String name, Class type) {
		if (!isValidType(type))
			throw new MinervaRuntimeException("Invalid report type");
		ReportItem item = new ReportItem(name, type);
		headerItems.add(item);
		return item;
	}

	/**
	 * Sets the sequence item type.
	 * 
	 * @param name
	 *            the item name
	 * @param type
	 *            the item type
	 * @return the report item
	 */
	public ReportItem setSequenceItem(String name, Class type) {
		if (!isValidType(type))
			throw new MinervaRuntimeException("Invalid report type");
		ReportItem item = new ReportItem(name, type);
		sequenceItems.add(item);
		return item;
	}

	/**
	 * Gets the header items.
	 * 
	 * @return the header items
	 */
	public List<ReportItem> getHeaderItems() {
		return headerItems;
	}

	/**
	 * Gets the sequence items.
	 * 
	 * @return the sequence items
	 */
	public List<ReportItem> getSequenceItems() {
		return sequenceItems;
	}

	/**
	 * Gets the header report item.
	 * 
	 * @param name
	 *            the name
	 * @return the header report item
	 */
	public ReportItem getHeaderReportItem(String name) {
		for (ReportItem item : headerItems)
			if (item.name.equals(name))
				return item;
		return null;
	}

	/**
	 * Gets the sequence report item.
	 * 
	 * @param name
	 *            the name
	 * @return the sequence report item
	 */
	public ReportItem getSequenceReportItem(String name) {
		for (ReportItem item : sequenceItems)
			if (item.name.equals(name))
				return item;
		return null;
	}

	/**
	 * Retrieves a sequence.
	 * 
	 * @param name
	 *            the name of the sequence to retrieve.
	 * @return the sequence.
	 */
	public Object retrieveSequence(String name) {
		return retrieveSequence(getSequenceReportItem(name));
	}

	/**
	 * Checks if this is a valid report type.
	 * 
	 * @param type
	 *            the type
	 * @return true, if is valid type
	 */
	public boolean isValidType(Class type) {
		for (Class t : validTypes)
			if (isSameType(t, type))
				return true;
		return false;
	}

	/**
	 * Checks if the two types are the same. This is trivially true if they are
	 * identical. But it is also true for wrapper types of primitive types, such
	 * as the case double <-> Double.
	 * 
	 * @param c1
	 *            the class to compare
	 * @param c2
	 *            the class to compare with c1
	 * @return true, if same class
	 */
	protected static boolean isSameType(Class c1, Class c2) {
		if (c1 == c2)
			return true;

		if ((c1 == double.class && c2 == Double.class) || (c1 == Double.class && c2 == double.class))
			return true;

		if ((c1 == int.class && c2 == Integer.class) || (c1 == Integer.class && c2 == int.class))
			return true;

		if ((c1 == boolean.class && c2 == Boolean.class) || (c1 == Boolean.class && c2 == boolean.class))
			return true;

		if ((c1 == long.class && c2 == Long.class) || (c1 == Long.class && c2 == long.class))
			return true;

		return false;
	}

}
