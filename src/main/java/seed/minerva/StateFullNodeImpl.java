package seed.minerva;

import java.util.HashMap;

/**
 * Implementation of the <code>StateFull</code> interface for graph nodes.
 */
public abstract class StateFullNodeImpl extends NodeImpl implements StateFull {


    //*****************************************************************************************************************
    // Fields
    //*****************************************************************************************************************

    /**  Indicate if this node needs to be updated before being used. */
    boolean needsUpdate = false;

    /**  Indicate if this node has any non-broadcasted changes */
    boolean hasNonBroadcastedChanges = false;

    /** Map containing the properties that have been marked changed */
    HashMap<String,Object> changedProperties = new HashMap<String,Object>();



    //=============================================================================
    // Class Methods
    //=============================================================================

    /** No arg class creator. */
    public StateFullNodeImpl() {
        super();
    }

    /** Class creator requiring a string name. */
    public StateFullNodeImpl(String name) {
        super(name);
    }

    /** Class creator defining a graph to join. */
    public StateFullNodeImpl(Graph g, String name) {
        super(g, name);
    }


    /** {@inheritDoc} */
    @Override
    public void clearHasNonBroadcastedChanges() {
        this.hasNonBroadcastedChanges = false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasNonBroadcastedChanges() {
        return(hasNonBroadcastedChanges);
    }



    /** {@inheritDoc} */
    @Override
    public void setChanged() {
        // Both flags are set and the root graph is notified. The cast assumes the root graph is a
        // GraphImpl.
        hasNonBroadcastedChanges = true;
        needsUpdate = true;

        // Also alert the root graph this has changed
        if (graph != null)
            ((GraphImpl)graph.getRootGraph()).setChanged();
    }


    /** {@inheritDoc} */
    @Override
    public void setChanged(String name) {
        setChanged();
        // The map serves as a set. Storing the name as its own value keeps the null test in
        // isPropertyChanged(name) valid.
        changedProperties.put(name, name);
    }

    private static int level =0;

    /** {@inheritDoc} */
    @Override
    public void update() {

        // Pending root changes are broadcast before needsUpdate is tested. Broadcasting can reach
        // setAncestorChanged on this node and set needsUpdate.
        Graph root = graph == null ? null : graph.getRootGraph();
        if (root != null && root.hasNonBroadcastedChanges()) {
            root.broadcastChanges();
        }

        // This one doesn't need doing
        if (!needsUpdate())
            return;

        // Update ourselves
        updateState();
        // Flags are cleared only after updateState returns. If it throws, the node stays marked
        // and the next update() retries.
        setUpdated();
    }


    /** {@inheritDoc} */
    @Override
    public boolean isAncestorChanged(String connectionPointName) {

        Connection connection = getConnection(connectionPointName);
        return connection.isAncestorChanged();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isPropertyChanged(String name) {
        return changedProperties.get(name)!=null;
    }


    /** {@inheritDoc} */
    @Override
    public boolean isPropertyChanged() {
        return !(changedProperties.isEmpty());
    }


    /** {@inheritDoc} */
    @Override
    public void setAncestorChanged(Node parent) {
        super.setAncestorChanged(parent);
        // An ancestor change forces recalculation but does not set hasNonBroadcastedChanges.
        needsUpdate = true;
    }

    /** Set the updated state of this node and clear all changed markers. */
    protected void setUpdated() {
        clearAncestorChanged();
        changedProperties.clear();
        needsUpdate = false;
    }

    /** Return true if this node needs to be updated before being used. */
    public boolean needsUpdate() {
        return needsUpdate;
    }


    /** {@inheritDoc} */
    @Override
    public void tidyUp() {
        // The state is tidied first. The node is then flagged with the "__tidyUp" property so that
        // the next update() recalculates.
        tidyUpState();
        setChanged("__tidyUp");
    }

    /** {@inheritDoc} */
    @Override
    public void tidyUpState() {
        // Default does nothing
    }


}
