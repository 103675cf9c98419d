package seed.minerva;

import seed.minerva.methodproxies.MethodProxy;
import seed.minerva.methodproxies.MethodProxyManager;

/**
 * The Class AnchorNode. A state-full node without an own updateState method. Before checking its ancestors it
 * broadcasts pending changes of the root graph, so it can be used as a root in the calculation DAG.
 */
public class AnchorNode extends StateFullNodeImpl {

	@Override
	public void updateState() {
	}

	/**
	 * Instantiate a new anchor node.
	 * 
	 * @param g
	 *            the graph to which to add this anchor, may be null
	 */
	public AnchorNode(Graph g, String name) {
		this(g, name, null, null);
	}

	/**
	 * Instantiate a new anchor node.
	 * 
	 * @param g
	 *            the graph to which to add this anchor, may be null
	 */
	public AnchorNode(Graph g, String name, String[] connectionPointNames, Object[] parents) {
		super(name);
		if (g != null)
			g.addNode(this);
		if (connectionPointNames != null && parents != null) {
			int index = 0;
			for (Object parent : parents) {
				if (parent instanceof Node) {
					addConnectionPoint((Node) parent, connectionPointNames[index]);
				} else if (parent instanceof Object[]) {
					Node parentNode = (Node) ((Object[]) parent)[0];
					String parentMethod = (String) ((Object[]) parent)[1];
					addConnectionPoint(parentNode, parentMethod, connectionPointNames[index]);
				}
				index++;
			}
		}
	}

	/**
	 * Adds a new connectionpoint to this anchor.
	 * 
	 * @param parent
	 *            the node to connect to
	 * @param connectionPointName
	 *            the name of the connection point (must be unique)
	 */
	public void addConnectionPoint(Node parent, String connectionPointName) {
		addConnectionPoint(new ConnectionPoint(connectionPointName, parent.getClass(), true, null));
		setConnection(connectionPointName, parent);
	}

	/**
	 * Adds a new connectionpoint to this anchor via the given method of the given parent, using a matching method proxy.
	 * 
	 * @param parent
	 *            the node to which to connect
	 * @param parentMethod
	 *            the method, e.g. getDouble
	 * @param connectionPointName
	 *            the name of the connection point (must be unique)
	 */
	public void addConnectionPoint(Node parent, String parentMethod, String connectionPointName) {
		MethodProxyManager mpm = MethodProxyManager.instance();
		MethodProxy proxy = mpm.findMatchingProxy(parent.getMethod(parentMethod));
		addConnectionPoint(new ConnectionPoint(connectionPointName, proxy.getProxyClass(), true, null));
		setConnection(connectionPointName, parent, parentMethod);
	}

	/**
	 * Checks if any ancestor has been changed. If not, pending changes of the root graph are broadcast first and the check
	 * is repeated. Thus an anchor node can be used as root in the calculation DAG.
	 */
	@Override
	public boolean isAncestorChanged() {
		if (super.isAncestorChanged())
			return true;
		if (getGraph().getRootGraph().hasNonBroadcastedChanges())
			getGraph().getRootGraph().broadcastChanges();
		if (super.isAncestorChanged())
			return true;

		return false;
	}

	@Override
	public boolean isAncestorChanged(String connectionPointName) {
		if (super.isAncestorChanged(connectionPointName))
			return true;
		if (getGraph().getRootGraph().hasNonBroadcastedChanges())
			getGraph().getRootGraph().broadcastChanges();
		if (super.isAncestorChanged(connectionPointName))
			return true;

		return false;
	}

	@Override
	public void setUpdated() {
		super.setUpdated();
	}
}
