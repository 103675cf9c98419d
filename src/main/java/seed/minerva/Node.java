package seed.minerva;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

public interface Node extends GraphElement {

	/**
	 * Return the list of all ConnectionPoints 
	 */
	List<ConnectionPoint> getConnectionPoints();
	
	ConnectionPoint getConnectionPoint(String name);
	
	/**
	 * Return a list of unassigned ConnectionPoints 
	 */
	List<ConnectionPoint> getUnassignedConnectionPoints();
	
	List<Connection> getConnections();
	
	Connection getConnection(String connectionPointName);
	
	void setConnection(String connectionPointName, Node parent, Class parentInterface, Method parentMethod);

	void setConnection(ConnectionPoint connectionPoint, Node parent, Class parentInterface, Method parentMethod);

	void setConnection(String connectionPointName, Node parent);
	
	void setConnection(String connectionPointName, Node parent, String parentMethod);

	void detachNode();
	
	Node getParent(String connectionPointName);
	
	Set<Node> getParents();
	
	Set<Node> getChildren();
	
	Graph getGraph();
	
	/**
	 * In some cases the parent object is wrapped before being set to the node
	 * (this is for example the case when child nodes require a parameter
	 * that must be changed for the child node, but not the node itself, e.g. 
	 * Multiplex nodes), thus the real parent node object is replaced by the 
	 * proxy object. 
	 * @param connectionPointName the name of the connection point.
	 * @return a pointer to the object that implements the connection point's interface.
	 */
	Object getImplementingParentObject(String connectionPointName);
	
	/**
	 * Returns true if a node is an ancestor of the node.
	 */
	boolean hasAncestor(Node node);


	//Package or protected
	void parentReplaced(ConnectionPoint connectionPoint, Node oldParent, Node newParent, Method newMethod);
	//TODO: Should this be protected?
	void setAncestorChanged(Node parent);
	void clearAncestorChanged();
	boolean isAncestorChanged();
	void propagateAncestorChanged();

	void setListener(NodeListener nodeListener);

	void removeListener(NodeListener nodeListener);
	
	/**
	 * All interfaces that are to be accessible from the connection
	 * point when connected to this node, must be set. Else, any
	 * interfaces returned by getClass() will be available.
	 * @param interfaces
	 */
	void setVisibleInterfaces(Class[] interfaces);
	
	List<Class> getVisibleInterfaces();

	boolean isFullyConnected();
	
	Method getMethod(String method);

}
