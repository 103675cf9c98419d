package seed.minerva;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns all nodes that are set as observed.
 * 
 * If this visitor should only visit nodes that are active, set
 * activeNodesOnly to true
 */
public class ObservedNodeVisitor implements GraphVisitor {

	List<ProbabilityNode> visitedNodes = new ArrayList<ProbabilityNode>();
	boolean activeNodesOnly = true;
	
	public boolean isDone() {
		return false;
	}
	
	public void visit(Node node) {
		if (node instanceof ProbabilityNode) {
			ProbabilityNode n = (ProbabilityNode)node;
			if (n.isObserved() && (activeNodesOnly&& n.isActive() || !activeNodesOnly))
				visitedNodes.add(n);
		}
	}
	
	public List<ProbabilityNode> getVisitedNodes() {
		return visitedNodes;
	}
	
	public void clear() {
		visitedNodes.clear();
	}

	public void setVisitActiveNodesOnly(boolean activeNodesOnly) {
		this.activeNodesOnly = activeNodesOnly;
	}
	
	public boolean getActiveNodesOnly() {
		return activeNodesOnly;
	}
	
}
