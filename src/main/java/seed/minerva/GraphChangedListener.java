package seed.minerva;

public interface GraphChangedListener
{

    /**
     * Notified when a graph has changed.  Call graph.getRootGraph() then add a listener
     * to retrieve all graph changed events.
     * @param graph
     */
    public void graphChanged(Graph graph);

}
