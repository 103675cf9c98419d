package seed.minerva;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

/**
 * Interface for the graph model. All nodes and graphs have access to the graph they
 * are connected to. This provides access to the model as it connects them together
 * and instigates data transfer between the nodes.
 */
public interface Graph extends GraphElement
{



    /**
     * Adds node to the current graph.
     * @param nodes
     */
	public void addNode(Node... nodes);

	/**
     * Removes node from the current graph.
     * @param node
     */
	public void removeNode(Node node);

	/**
     * Returns all of the nodes contained in the specified graph.
     * @return
     */
	public Set<Node> getNodes();

	/**
     * Returns the node specified by name.
     * @param name
     * @return
     */
	public Node getNode(String name);

	/**
     * Returns the graph specified by name.
     * @param name
     * @return
     */
	public Graph getGraph(String name);

    /**
         * Returns the graph specified by path.
         * @param path
         * @return
         */
	public Graph getGraphFromPath(String path);

    public GraphElement getGraphElement(String name);

	/**
     * Makes the parent node a data parent of the child node through the named
     * connection point of the child node.
     * @param child
     * @param fieldName
     * @param parent
     * @param interfaceClass
     * @param setter
     */
	public void connect(Node child, String fieldName, Node parent,
			Class interfaceClass, Method setter);

    /**
     * Connects the child and parent together through the named connection point.
     * @param child
     * @param fieldName
     * @param parent
     */
	public void connect(Node child, String fieldName, Node parent);

    /**
     *
     * @param child
     * @param connectionPoint
     * @param parent
     * @param interfaceClass
     * @param setter
     */
	public void connect(Node child, ConnectionPoint connectionPoint, Node parent,
			Class interfaceClass, Method setter);

	/**
     * Removes the connection between the nodes.
     * @param child
     * @param parent
     * @param connectionPointName
     */
	public void disconnect(Node child, Node parent, String connectionPointName);

    /**
     * Adds the child graph to the current graph.
     * @param graphs
     */
	public void addGraph(Graph... graphs);

    /**
     * Removes the specified sub-graph from the current graph.
     * @param graph
     */
	public void removeGraph(Graph graph);


    public Graph getGraphParent();

    public Set<Graph> getGraphChildren();

    public Graph getRootGraph();

    public void add(GraphElement... graphElements);

    public boolean nodeExists(String name);

    public void addGraphChangedListener(GraphChangedListener listener);

    public void removeGraphChangedListener(GraphChangedListener listener);

    public void disableGraphChangedListeners();

    public void enableGraphChangedListeners();

    public void broadcastChanges();

    public boolean hasNonBroadcastedChanges();

    /**
     * Given a node will return true if the node has in its native graph tree (root and all children).
     */
    public boolean belongsToGraphTree(Node node);

    /**
     * Get the graph tree id, which is shared by all graphs of the same graph tree.
     */
    public UUID getGraphTreeID();

    public Set<Node> getAllNodes();

    public void topologicalSort (GraphVisitor visitor);

    public void fastTraversal(GraphVisitor visitor);

    public void depthFirstAncestorTraversal (GraphVisitor visitor, Node startNode);

    public void serializeState(OutputStream out) throws IOException;

    public Set<Graph> getAllSubgraphs();

    public void tidyUp();

}
