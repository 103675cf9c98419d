/*
 * Records one link from a child node to a parent through a connection point, together with the
 * object that implements the parent side, the interface and method resolved for it, and a flag for
 * whether an ancestor has changed.
 */
package seed.minerva;

import java.lang.reflect.Method;

/**
 * An activated connectionpoint of a parent node.
 */
public class Connection {

	ConnectionPoint connectionPoint;
	Node parent;
	Node child;
	Object parentImplementingObject;
	/**
	 * The parent interface and method are not set by the constructor and stay null until their
	 * protected setters are called.
	 */
	Class parentInterface;
	Method parentMethod;
	/**
	 * Starts false; this class never changes it on its own and only stores what callers pass to
	 * setAncestorChanged.
	 */
	boolean ancestorChanged = false;

	public Connection(ConnectionPoint connectionPoint, Node child, Node parent, Object parentImplementingObject) {
		this.connectionPoint = connectionPoint;
		this.child = child;
		this.parent = parent;
		this.parentImplementingObject = parentImplementingObject;
	}

	public boolean isAncestorChanged() {
		return ancestorChanged;
	}

	public void setAncestorChanged(boolean ancestorChanged) {
		this.ancestorChanged = ancestorChanged;
	}

	public ConnectionPoint getConnectionPoint() {
		return connectionPoint;
	}

	public Node getParent() {
		return parent;
	}

	public Node getChild() {
		return child;
	}

	public Class getParentInterface() {
		return parentInterface;
	}

	public Method getParentMethod() {
		return parentMethod;
	}

	public Object getParentImplementingObject() {
		return parentImplementingObject;
	}

	/**
	 * The parent side of the link can be re-pointed after construction through these setters.
	 */
	protected void setParent(Node parent) {
		this.parent = parent;
	}

	protected void setParentInterface(Class parentInterface) {
		this.parentInterface = parentInterface;
	}

	protected void setParentMethod(Method parentMethod) {
		this.parentMethod = parentMethod;
	}

	protected void setParentImplementingObject(Object parentImplementingObject) {
		this.parentImplementingObject = parentImplementingObject;

	}

}
