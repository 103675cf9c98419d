package seed.minerva;

/**
 * Interface defining stateful nodes.  Stateful nodes depend on their ancestors and are updated via a call to
 * update().
 * <p/>
 */
public interface StateFull {

    /**
     * This method is to be called when a change has occurred that might invalidate this
     * node's state.
     */
    public void setChanged();

    /**
     * Set the state flag for a given property.
     *
     * @param name property name
     */
    public void setChanged(String name);

    /**
     * Check to see if a property has been modified.
     *
     * @param name name of property to check
     * @return true if the property has been modified
     */
    public boolean isPropertyChanged(String name);

    /** Return true if any property has been changed */
    public boolean isPropertyChanged();


    /** Release non broadcasted changes flag. */
    public void clearHasNonBroadcastedChanges();

    /** getter for non broadcasted changes flag. */
    public boolean hasNonBroadcastedChanges();

    /**
     * Method to invoke a node update.  If anything in this nodes state is invalid due to an upstream change this
     * method will trigger a recalculation of the node's state.
     */
    public void update();

    /**
     * Method to recurse down the graph checking for ancestor changes on the named connections.  No detail is
     * given about the ancestors which have changed.  If no ancestors have changed then a false flag is given.
     *
     * @param connectionPointName name of the connection point included on the search path.
     * @return true if an ancestor on the search has changed.
     */
    public boolean isAncestorChanged(String connectionPointName);


    /**
     * Update the internal/calculated state of the node to reflect a change in the ancestors or the nodes
     * properties.
     */
    public void updateState();


    //=============================================================================
    // Reset Handling
    //=============================================================================

    /**
     * Public entry method for causing a tidyup on the model.
     * It will call tidyUpState, and also flag the __tidyUp property as changed.
     */
    public void tidyUp();

    /**
     * Cause this node to update its state.  Used to cause this node to remove or condense its state.  This lets
     * it choose what it means to set the graph to a memory conservative or a discardable tidy state.
     */
    public void tidyUpState();
}
