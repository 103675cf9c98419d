package seed.minerva;

import java.util.List;

/**
 * A report is a collection of named items. There are two types of items; Header items and sequence items.
 * The header items are data summarising the entire report and are not related to any particular index in the sampling.
 * Sequence items are stored in an array of values that are related to a sampling.
 * <p/>
 */
public interface Report {

    //*****************************************************************************************************************
    // Nested Types
    //*****************************************************************************************************************

    /** A simple class for containing a name and class type of report items.  */
    static class ReportItem {

        /** The name of the item. */
        String name;

        /** The type of the item.  Should be a type accepted by isValidType(). */
        Class type;

        /**
         * Class constructor setting required fields.
         *
         * @param name name
         * @param type type
         */
        public ReportItem(String name, Class type) {
            this.name = name;
            this.type = type;
        }


    }

    //*****************************************************************************************************************
    // Abstract Methods
    //*****************************************************************************************************************


    /**
     * Add a new report item to this report.  This will then expect a matching call to addHeaderValue() where the actual value is supplied.
     *
     * @param name the name of the item.  This must be unique.  If an identical name has previously been used this will return the existing reportItem assuming it is for the correct type.
     * @param type the type of value.
     * @return reportItem descriptor object to link with add values later
     */
    public ReportItem setHeaderItem(String name, Class type);

    /**
     * Add a new sequence report item to this report.
     *
     * @param name the name of the item.  This must be unique.  If an identical name has previously been used this will return the existing reportItem assuming it is for the correct type.
     * @param type the type of value.
     * @return reportItem descriptor object to link with add values later
     */
    public ReportItem setSequenceItem(String name, Class type);

    /**
     * Add a value to an existing header report item.
     *
     * @param reportItem existing report item to receive new value
     * @param value      value
     */
    public void addHeaderValue(ReportItem reportItem, Object value);

    /**
     * Retrieve a previously added header value.
     *
     * @param reportItem existing report item from which to retrieve
     */
    public Object retrieveHeaderValue(ReportItem reportItem);


    /**
     * Add a value to an existing sequence report item .
     *
     * @param reportItem existing report item to receive new value
     * @param value      value
     * @param index      the sample index this value is associated with.
     */
    public void addSequenceValue(ReportItem reportItem, Object value, int index);

    /**
     * Retrieve the value of a sequence report item for a given sample index.
     *
     * @param reportItem existing report item from which to retrieve
     * @param index      the sample index the value is associated with
     */
    public Object retrieveSequenceValue(ReportItem reportItem, int index);

    /**
     * Get a report item by its name from the header report items
     *
     * @param name the name of the header report item
     * @return a reportItem descriptor object with which to get/set report values
     */
    public ReportItem getHeaderReportItem(String name);


    /**
     * Get a report item by its name from the sequence report items
     *
     * @param name the name of the sequence report item
     * @return a reportItem descriptor object with which to get/set report values
     */
    public ReportItem getSequenceReportItem(String name);


    /**
     * Retrieve a sequence item and all its associated values.
     * The report has a single array of values for sequence objects.
     * Each column of this array relates to a given report items.
     * The object returned by this method are an array of materialised object
     * corresponding to the values for the requested column of the array
     * within the report.
     *
     * @param item the item for which to return the corresponding column.
     * @returns The object detailing the array of values corresponding to the column of the internal array within the report.
     */
    public Object retrieveSequence(ReportItem item);

    /**
     * Retrieve a sequence item and all its associated values.
     * The report has a single array of values for sequence objects.
     * Each column of this array relates to a given report items.
     * The object returned by this method are an array of materialised object
     * corresponding to the values for the requested column of the array
     * within the report.
     *
     * @param name the name of the sequence item under which the values are stored.
     * @returns The object detailing the array of values corresponding to the column of the internal array within the report.
     */
    public Object retrieveSequence(String name);

    /**
     * Retrieve a set of sequence report item values for a given index into the set
     * of values associated with the report item.
     * <p/>
     * Also takes an arbitrary number of parametetrisation variables that specify
     * the set of sequence values for which to return the value of this
     * sequence values.
     *
     * @param item    the index of the column from the values in this report from which to return
     * @param parInts set of parametetrisation indices
     * @returns The object index by the i,j,k...  elements of the report item.
     */
    public Object retrieveSequenceForIndex(ReportItem item, int... parInts);

    /** Get the list of the report items in the header. */
    public List<ReportItem> getHeaderItems();

    /** Get the list of the report items in the sequence. */
    public List<ReportItem> getSequenceItems();

    /**
     * Test to see if provided type is a valid type for a report item.
     *
     * @param type type to check
     * @return true if type is valid
     */
    public boolean isValidType(Class type);

    /**
     * Close and release any resources used by this report. After this method has been called any attemopt to access the reports data will throw an exception.
     */
    public void close();

    /**
     * Clear the data in this report.  This will allow the caller to reuse the report for another run.
     * this need not intantly discard all data to a persisted store for file based reports.
     */
    public void clear();
}  // End of interface definition
