package seed.minerva;

import java.util.ArrayList;
import java.util.List;

/**
 * Visits unobserved nodes in a graph.
 */
public class UnobservedNodeVisitor implements GraphVisitor {

	/* if true, only active nodes (i.e., '<Node>.isActive()')  are visited */
	boolean activeNodesOnly = true; 
	
	/* store list of visited nodes */
	List<ProbabilityNode> visitedNodes=new ArrayList<ProbabilityNode>();
	
	@Override
	public boolean isDone() {
		return false;
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public void visit(Node node) {
		if (node instanceof ProbabilityNode) {
			ProbabilityNode n=(ProbabilityNode)node;
			if ((!n.isObserved()) && ((activeNodesOnly && n.isActive()) || !activeNodesOnly))
				visitedNodes.add(n);
		}
	}

	/**
	 * Returns all visited nodes.
	 */
	@SuppressWarnings("rawtypes")
	public List<ProbabilityNode> getVisitedNodes() { return visitedNodes; }

	/**
	 * Clears internal list of visited nodes.
	 */
	public void clear() {
		visitedNodes.clear();
	}
	
	/**
	 * If true (default), only active nodes (i.e., isActive()) are visited.
	 */
	public void setVisitActiveNodesOnly(boolean activeNodesOnly) {
		this.activeNodesOnly=activeNodesOnly;
	}

	/**
	 * If true, only active nodes (i.e., isActive()) are visited.
	 */
	public boolean getActiveNodesOnly() { return activeNodesOnly; }
}
