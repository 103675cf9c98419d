package seed.minerva;

import seed.minerva.nodetypes.StringArray;

/**
 * String array property node.
 */
public class StringArrayImpl extends StateFullNodeImpl implements StringArray {

    //*****************************************************************************************************************
    // Fields
    //*****************************************************************************************************************

    String[] value = null;

    //*****************************************************************************************************************
    // Construction
    //*****************************************************************************************************************

    /** No arg constructor for external packages. */
    public StringArrayImpl() {
    }

     /**
     * Class creator taking a String name.
     */
    public StringArrayImpl(String name) {
        this(null, name, null);
    }

    /**
     * Class creator taking an String value.
     */
    public StringArrayImpl(String[] value) {
        this(null, "", value);
    }

    /**
     * Class creator taking a String name and String value.
     * @param name  String name.
     * @param value Array of string values.
     */
    public StringArrayImpl(String name, String[] value) {
        this(null, name, value);
    }

    /**
     * Class creator for issuing a String array property node.
     * @param g      graph to join or null if not joining a graph.
     * @param name   String name.
     * @param value  Array of string values.
     */
    public StringArrayImpl(Graph g, String name, String[] value) {
        // Calls super(name) rather than super(g, name). The graph is joined only after the value
        // is stored.
        super(name);
        // Stored by reference. The constructor does not call setChanged().
        this.value = value;
        if (g != null)
            g.addNode(this);
    }

    //*****************************************************************************************************************
    // Methods
    //*****************************************************************************************************************


    /** {@inheritDoc} */
    @Override
    public String[] getStringArray() {
        return value;
    }

    /** Set the array of string values. */
    public void setStringArray(String[] value) {
        this.value = value;
        // Marks the node changed without naming a property, so isPropertyChanged() still returns
        // false.
        setChanged();
    }

    /** Number of values held, or 0 if none. */
    public int dim() {
        // A null array reports 0 rather than throwing.
        if (value==null)
            return 0;
        else
            return value.length;
    }

    /** {@inheritDoc} */
    @Override
    public void updateState() {
    }


}
