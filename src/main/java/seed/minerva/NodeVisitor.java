/*
 * Records every node passed to visit, in call order, and never reports itself finished.
 */
package seed.minerva;

import java.util.ArrayList;
import java.util.List;

public class NodeVisitor implements GraphVisitor {

	/**
	 * Duplicates are kept; visiting a node twice adds it twice.
	 */
	List<Node> visitedNodes = new ArrayList<Node>();
	
	/**
	 * Always false, so a walker that checks it never stops early because of this visitor.
	 */
	public boolean isDone() {
		return false;
	}
	
	public void visit(Node node) {
		visitedNodes.add(node);
	}
	
	/**
	 * Returns the live list, so later visits and clear() show up in it.
	 */
	public List<Node> getVisitedNodes() {
		return visitedNodes;
	}
	
	public void clear() {
		visitedNodes.clear();
	}
	
}
