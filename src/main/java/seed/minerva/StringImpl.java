package seed.minerva;

import seed.minerva.nodetypes.StringValue;

/**
 * String property node.
 */
public class StringImpl extends StateFullNodeImpl implements StringValue {

    //*****************************************************************************************************************
    // Fields
    //*****************************************************************************************************************

    /** String value held */
    String value = "";


    //*****************************************************************************************************************
    // Construction
    //*****************************************************************************************************************

    /** No arg creator for external packages. */
    public StringImpl() {
    }

    /**
     * Class creator taking name.
     *
     * @param name String name.
     */
    public StringImpl(String name) {
        this(null, name, "");
    }

    /**
     * Class creator taking name and String value.
     *
     * @param name  String name.
     * @param value String value.
     */
    public StringImpl(String name, String value) {
        this(null, name, value);
    }

    /**
     * Class creator for issuing a String property node.
     *
     * @param g      graph to join or null if not joining a graph.
     * @param name   String name.
     * @param value String value.
     */
    public StringImpl(Graph g, String name, String value) {
        super(name);
        this.value = value;
        if (g != null)
            g.addNode(this);
    }

    //*****************************************************************************************************************
    // Methods
    //*****************************************************************************************************************


    /** {@inheritDoc} */
    @Override
    public String getString() {
        return value;
    }

    /** Set the string value, flagging a change if it differs. */
    public void setString(String value) {
        if (this.value != value) {
            this.value = value;
            setChanged();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void updateState() {
    }


}
