/*
 * A graph node whose named connection points are wired to parent nodes, directly or through a
 * method proxy, and whose matching typed fields are filled by reflection. Every connection point
 * gets one Connection, which records its parent, the object actually injected, and an
 * ancestor-changed flag; parent and child sets mirror these links as graph edges. Public
 * setConnection calls only validate and hand off to the graph's connect, while _setConnection does
 * the edge bookkeeping, the type matching, the field injection and the change notifications.
 * Ancestor-changed flags are set per connection and per node, can be pushed down to all
 * descendants, and are reset by clearAncestorChanged.
 */
package seed.minerva;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import seed.minerva.methodproxies.MethodProxy;
import seed.minerva.methodproxies.MethodProxyManager;

public class NodeImpl implements Node {

	String name;
	Graph graph;
	/**
	 * Linked sets keep insertion order and ignore a second add, so a parent feeding several
	 * connection points appears once.
	 */
	Set<Node> parents = new LinkedHashSet<Node>();
	Set<Node> children = new LinkedHashSet<Node>();
	ArrayList<ConnectionPoint> connectionPoints = new ArrayList<ConnectionPoint>();
	/**
	 * Each point name maps to one point and, in nameConnectionMap, to one Connection;
	 * addConnectionPoint and removeConnectionPoint keep the lists and maps in step.
	 */
	HashMap<String, ConnectionPoint> nameConnectionPointMap = new HashMap<String, ConnectionPoint>();
	ArrayList<Connection> connections = new ArrayList<Connection>();
	HashMap<String, Connection> nameConnectionMap = new HashMap<String, Connection>();
	List<Class> visibleInterfaces = new ArrayList<Class>();
	boolean ancestorChanged = false;
	List<NodeListener> nodeListeners = new ArrayList<NodeListener>();
	
	
	public NodeImpl() {
		this(null, "");
	}
	
	public NodeImpl(String name) {
		this(null, name);
	}
	
	public NodeImpl(Graph g) {
		this(g, "");
	}
	
	/**
	 * The name is checked before the node joins the graph, so a dotted name throws and the node is
	 * never added.
	 */
	public NodeImpl(Graph g, String name) {
		setName(name);
		initConnections();
		if (g != null)
			g.addNode(this);
	}

	public String getName() {
		return name;
	}
	
	public String getPath() {
		// Graph paths are joined with dots, e.g. graph path "g" and name "x" give "g.x"; setName
		// rejects dots for this reason.
		return graph == null ? name : graph.getPath() + "." + name;
	}
	
	public void setName(String name) {
		if (name.indexOf(".") != -1)
			throw new MinervaRuntimeException("Dot '.' not allowed in node names.");
		
		this.name = name;
	}
	
	/**
	 * Return the list of all ConnectionPoints 
	 */
	public List<ConnectionPoint> getConnectionPoints() {
		return connectionPoints;
	}
	
	protected void addConnectionPoint(ConnectionPoint connectionPoint) {
		if (connectionPoint.getName() == null || connectionPoint.getName().equals(""))
			throw new MinervaRuntimeException("A connection point must have a name.");

		// Every point already has a Connection, so scanning connections catches both the same
		// object and a second point with the same name.
		for (Connection connection : connections) {
			if (connection.getConnectionPoint() == connectionPoint ||
				connection.getConnectionPoint().getName().equals(connectionPoint.getName())) {
				throw new MinervaRuntimeException("A connection point with the name " + connectionPoint.getName() + " already exists.");
			}
		}

		connectionPoints.add(connectionPoint);
		nameConnectionPointMap.put(connectionPoint.getName(), connectionPoint);
		
		// A new point starts unconnected: no parent and no implementing object.
		Connection connection = new Connection(connectionPoint, this, null, null);
		connections.add(connection);
		nameConnectionMap.put(connectionPoint.getName(), connection);
	}
	
	/**
	 * Removes a connection point. Calling this method while the connection point
	 * is connected will produce undefined results.
	 */
	protected void removeConnectionPoint(ConnectionPoint connectionPoint) {
		connectionPoints.remove(connectionPoint);
		nameConnectionPointMap.remove(connectionPoint.getName());
		
		Connection connection = getConnection(connectionPoint.getName());
		connections.remove(connection);
		nameConnectionMap.remove(connectionPoint.getName());
		
	}
	
	public ConnectionPoint getConnectionPoint(String name) {
		return nameConnectionPointMap.get(name);
	}
	
	protected void initConnections() {
		// Rebuilds one unparented Connection per point; nameConnectionMap is not rebuilt here.
		connections.clear();
		for (ConnectionPoint connectionPoint : connectionPoints) {
			Connection connection = new Connection(connectionPoint, this, null, null);
			connections.add(connection);
		}
	}
	
	public List<Connection> getConnections() {
		return connections;
	}
	
	public Connection getConnection(String connectionPointName) {
		return nameConnectionMap.get(connectionPointName);
	}
	
	public Graph getGraph() {
		return graph;
	}
	
	protected void setGraph(Graph graph) {
		this.graph = graph;
	}
	
	/**
	 * Return a new list of unassigned ConnectionPoints 
	 */
	public List<ConnectionPoint> getUnassignedConnectionPoints() {
		ArrayList<ConnectionPoint> ret = new ArrayList<ConnectionPoint>();
		List<ConnectionPoint> connectionPoints = getConnectionPoints();
		for (ConnectionPoint connectionPoint : connectionPoints) { 
			// A point counts as unassigned when its Connection has no parent.
			if (getParent(connectionPoint.getName()) == null)
				ret.add(connectionPoint);
		}
		
		return ret;
	}


	public void setConnection(String connectionPointName, Node parent, Class parentInterface, Method parentMethod) {
		ConnectionPoint connectionPoint = getConnectionPoint(connectionPointName);
		
		if (connectionPoint == null)
			throw new MinervaRuntimeException("No connection point with the name " + connectionPointName);
			
		setConnection(connectionPoint, parent, parentInterface, parentMethod);
	}
	
	public void detachNode() {
		// Clearing each own connection goes through setConnection, so the node must belong to a
		// graph or this throws.
		for (ConnectionPoint connectionPoint : connectionPoints) {
			setConnection(connectionPoint, null, null, null);
		}
	
		// Children are copied first so the loop does not walk a set that disconnecting may change.
		LinkedHashSet<Node> wereChildren = new LinkedHashSet<Node>(children);
		for (Node child : wereChildren) {
			List<ConnectionPoint> connectionPoints = child.getConnectionPoints();
			for (ConnectionPoint connectionPoint : connectionPoints) {
				// Only the child's points wired to this node are cleared; its links to other
				// parents stay.
				if (child.getParent(connectionPoint.getName()) == this) {
					child.setConnection(connectionPoint.getName(), null, null, null);
				}
			}
		}
	}
	
	public Node getParent(String connectionPointName) {
		Connection connection =  nameConnectionMap.get(connectionPointName);
		
		if (connection == null) {
			return null;
		}
		
		return connection.getParent();
	}
	
	public Object getImplementingParentObject(String connectionPointName) {
		// The name must belong to a connection point; unlike getParent there is no null check. The
		// result is the proxy when the connection used a method, otherwise the parent itself.
		return nameConnectionMap.get(connectionPointName).getParentImplementingObject();
	}
	
	public Set<Node> getParents() {
		return parents;
	}
	
	public Set<Node> getChildren() {
		return children;
	}
	
	
	/**
	 * Returns true if a node is an ancestor of the node.
	 */
	public boolean hasAncestor(Node node) {
		// Recursion follows parents depth-first and stops at the first match; it finishes only if
		// the parent relation has no cycles.
		if (node == this)
			return false;
			
		for (Node parent : parents) {
			if (parent == node)
				return true;
			if (parent.hasAncestor(node))
				return true;
		}
		return false;
	}
	
	public Field getField(String name) {
		Field field = null;
		Class claz = getClass();
		// The loop body is the try statement: a failed lookup moves to the superclass, and when
		// the chain ends at null the method throws.
		while (claz != null)
		try {
			field = claz.getDeclaredField(name);
			return field;
		}
		catch(Exception ex)
		{
			claz = claz.getSuperclass();//The field may be declared in a superclass
		}
		throw new MinervaRuntimeException("Field " + name + " does not exist.");

	}

	public void setConnection(String connectionPointName, Node parent) {
		setConnection(connectionPointName, parent, null, null);
	}
	

	public void setConnection(ConnectionPoint connectionPoint, Node parent, Class parentInterface, Method parentMethod) {
		if (getGraph() == null)
			throw new MinervaRuntimeException("The node is not part of a graph.");

		getGraph().connect(this, connectionPoint, parent, parentInterface, parentMethod);
	}
	
	public void setConnection(String connectionPointName, Node parent, String parentMethod) {
		// The parent must be non-null here; getMethod finds only a public method taking no
		// arguments.
		setConnection(connectionPointName, parent, null, parent.getMethod(parentMethod));
	}
	
	protected void _setConnection(ConnectionPoint connectionPoint, Node parent, Class parentInterface, Method parentMethod) {
		// A parent with no graph yet is accepted and then added to this node's graph.
		if (parent != null && parent.getGraph() != null &&
			!getGraph().belongsToGraphTree(parent)) {
			throw new MinervaRuntimeException("Parent node must belong to the same graph tree as the child node.");
		}
		
		if (this == parent)
			throw new MinervaRuntimeException("Nodes can not be connected to themselves");
	
		if (parent != null && parent.getGraph() == null)
			getGraph().addNode(parent);

		ConnectionTypes connectionTypes = null;
		
		if (parent != null) {
			connectionTypes = getValidConnectionTypes(connectionPoint, parent, parentInterface);
			// A missing type match is tolerated only when a method is given, since the types are
			// then matched against the proxy class instead.
			if (connectionTypes == null && parentMethod == null)
				throw new MinervaRuntimeException("Node " + parent.getName() + " must implement any of: " + connectionPoint.getTypesAsString());
		}
		
		//Look up the existing connection and its old parent (if any)
		Connection connection = nameConnectionMap.get(connectionPoint.getName());
		// The old parent is read before the Connection is updated, so parentMultiplicity below
		// still counts this connection.
		Node oldParent = connection.getParent();

		//If the old parent is connected only through this connection, remove the edges to it.
		if (oldParent != null && parentMultiplicity(oldParent) == 1) {
			oldParent.getChildren().remove(this);
			parents.remove(oldParent);
		}
		
		//Add directed edges between this node and parent
		if (parent != null) {
			parent.getChildren().add(this);
			parents.add(parent);
		}
		
		MethodProxy proxy = null;
		Object implementingObject = null;
		if (parentMethod != null) {
			// The proxy is chosen by the method's signature; its class, not the parent's, decides
			// which typed field is set.
			proxy = MethodProxyManager.instance().findMatchingProxy(parentMethod);
			if (proxy == null)
				throw new MinervaRuntimeException("No proxy object found matching the given method signature: " + parentMethod.getName());
			
			proxy.setMethod(parentMethod);
			proxy.setParent(parent);
			
			connectionTypes = getValidConnectionTypes(connectionPoint, parent, proxy.getProxyClass());
			
			implementingObject = proxy;
		}
		else {
			implementingObject = parent;
		}
		
		try {			
			//Null all previous connections (including the one that is being replaced).
			Field[] fields = connectionPoint.getFields();
			if (fields != null && fields.length != 0)
			{
				for (Field field : fields) {
					field.set(this, null);
				}

				if (parent != null)
					fields[connectionTypes.typeIndex].set(this, proxy != null ? proxy : parent);
			}
		}
		catch(IllegalAccessException ex) {
			throw new MinervaRuntimeException("Could not access field variable " + connectionPoint.getFields()[connectionTypes.typeIndex].getName());
		}

		connection.setParent(parent);
		connection.setParentImplementingObject(implementingObject);
		connection.setParentInterface(parentInterface);
		connection.setParentMethod(parentMethod);
		// The connection is flagged directly because setAncestorChanged(parent) skips a null
		// parent.
		connection.setAncestorChanged(true);
		
		//Make this node aware of the change in ancestor.
		setAncestorChanged(parent);
		
		if (parent instanceof StateFullNodeImpl)
			((StateFullNodeImpl)parent).setChanged();
		
		//Notify that the parent has been replaced.
		parentReplaced(connectionPoint, oldParent, parent, parentMethod);

		//Flag the root graph as having changed.
		((GraphImpl)getGraph().getRootGraph()).setChanged();
	}
	
	/**
	 * typeIndex is the position of the matched type in the point's types, and also indexes the
	 * point's fields.
	 */
	protected static class ConnectionTypes {
		Class childType;
		Class parentType;
		int typeIndex;
		public ConnectionTypes(Class childType, Class parentType, int typeIndex) {
			this.childType = childType;
			this.parentType = parentType;
			this.typeIndex = typeIndex;
		}
	}
	
	/**
	 * Explicit parentInterface wins; otherwise the parent's visible interfaces are used, or its
	 * class when none are set. For point types {A, B} and a parent implementing both, two matches
	 * are counted and this throws; no match returns null.
	 */
	protected ConnectionTypes getValidConnectionTypes(ConnectionPoint connectionPoint, Node parent, Class parentInterface) {
		int matches = 0;
		ConnectionTypes ret = null;
		
		if (parentInterface != null) {
			for (int i = 0; i < connectionPoint.getTypes().length; ++i) {
				Class type = connectionPoint.getTypes()[i];
				if (type.isAssignableFrom(parentInterface)) {
					++matches;
					ret = new ConnectionTypes(type, parentInterface, i);
				}
			}
		}
		//If no type has been set explicitly for the parent, we check if the parent implements any of the connection point types
		else {
		

			//If no explicit type has been set for the parent, we check if it has visible
			//interfaces that can match the connection point.
			if (parent.getVisibleInterfaces().size() == 0) {
				//Match the connection point's interfaces against the interfaces
				//the parent implements.
				for (int i = 0; i < connectionPoint.getTypes().length; ++i) {
					 Class type = connectionPoint.getTypes()[i];
	
					if (type.isAssignableFrom(parent.getClass())) {
						++matches;
						ret = new ConnectionTypes(type, parent.getClass(), i);
					}
				}
			}
			//If visible interfaces have been set, we use them instead
			else {
				//Match the connection point's interfaces against the parent's
				//visible interfaces
				for (Class parentType : parent.getVisibleInterfaces()) {
					for (int i = 0; i < connectionPoint.getTypes().length; ++i) {
						 Class type = connectionPoint.getTypes()[i];
	
						if (type.isAssignableFrom(parentType)) {
							++matches;
							ret = new ConnectionTypes(type, parentType, i);
						}
					}
				}
			}
		}
		
		if (matches > 1) {
			throw new MinervaRuntimeException("Multiple interfaces matches parent type for connection point " + connectionPoint.getName());
		}

		return ret;
	}
	
	/**
	 * Counts connections of this node whose parent is the given node, by identity.
	 */
	public int parentMultiplicity(Node parent) {
		int num = 0;
		List<Connection> connections = getConnections();
		for (Connection connection : connections) {
			if (connection.getParent() == parent)
				++num;
		}
		return num;
	}
	
	
	
	public void setVisibleInterfaces(Class[] interfaces) {
		// Clearing first replaces the previous set; a type the node does not implement throws
		// after earlier types were already added.
		visibleInterfaces.clear();
		for (Class type : interfaces) {
			if (!type.isAssignableFrom(this.getClass()))
				throw new MinervaRuntimeException("Interface " + type.getCanonicalName() + " is not implemented by node " + getName());

			visibleInterfaces.add(type);
		}
	}
	
	public List<Class> getVisibleInterfaces() {
		return visibleInterfaces;
	}
	
	public void clearAncestorChanged() {
		for (Connection connection : connections) {
			connection.setAncestorChanged(false);
		}
		
		ancestorChanged = false;
	}
	
	public boolean isAncestorChanged() {
		return ancestorChanged;
	}
	
	/**
	 * Only connections coming from the given parent are flagged; with a null parent just the node
	 * flag is set.
	 */
	public void setAncestorChanged(Node parent) {
		for (Connection connection : connections) {
			if (parent != null && connection.parent == parent) {
				connection.setAncestorChanged(true);
			}
		}
	
		ancestorChanged = true;
	}
	
	public void propagateAncestorChanged() {
		Set<Node> children = getChildren();
		for (Node child : children) {
			// Each child is flagged for its connections from this node, then recurses; a node
			// reachable by several paths is visited once per path.
			child.setAncestorChanged(this);
			child.propagateAncestorChanged();
		}
	}
	
	public void setListener(NodeListener nodeListener) {
		nodeListeners.add(nodeListener);
	}

	public void removeListener(NodeListener nodeListener) {
		nodeListeners.remove(nodeListener);
	}
	
	public boolean isFullyConnected() {

		for (ConnectionPoint connectionPoint : connectionPoints) {

			// Optional points never block full connection; a mandatory one needs a Connection with
			// a parent.
			if (!connectionPoint.optional) {

				Connection connection = nameConnectionMap.get(connectionPoint.name);
				
				if (connection == null)
					return false;
				
				if (connection.parent == null)
					return false;
			}
			
		}
		
		return true;
	}
	
	public Method getMethod(String method) {
		try {
			return this.getClass().getMethod(method);
		}
		catch(NoSuchMethodException ex) {
			throw new MinervaRuntimeException("Method " + method + " does not exist in " + this.getClass().getCanonicalName());
		}
	}
	
	// Callbacks
	
	public void parentReplaced(ConnectionPoint connectionPoint, Node oldParent, Node newParent, Method newMethod) {}
	
	/**
	 * The node name alone is used, so nodes in different graphs can print the same.
	 */
	public String toString() {
		return getName();
	}
	
}
