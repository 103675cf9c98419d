package seed.minerva;

import java.util.ArrayList;
import java.util.List;

/**
 * A graph visitor which collects probability nodes visited into a list.
 */
public class ProbabilityNodeVisitor implements GraphVisitor {

    //*****************************************************************************************************************
    // Fields
    //*****************************************************************************************************************

    /** The list containing the nodes we have visited. */
    List<ProbabilityNode> visitedNodes = new ArrayList<ProbabilityNode>();

    /** If true then we visit active nodes only.  Default is true. */
    boolean activeNodesOnly = true;

    //*****************************************************************************************************************
    // Methods
    //*****************************************************************************************************************

    /** {@inheritDoc} */
    @Override
    public boolean isDone() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void visit(Node node) {

        if (node instanceof ProbabilityNode) {
            ProbabilityNode n = (ProbabilityNode) node;
            if ((activeNodesOnly&&n.isActive()) || !activeNodesOnly)
                visitedNodes.add(n);
        }
    }

    /**
     * Get the nodes we have visited so far.
     *
     * @return list of nodes
     */
    public List<ProbabilityNode> getVisitedNodes() {
        return visitedNodes;
    }

    /** Clear all visited nodes. */
    public void clear() {
        visitedNodes.clear();
    }

    /**
     * Set flag saying only active nodes are to be included in the visited set or not.
     *
     * @param activeNodesOnly true if only active nodes whould be included in the visited set.
     */
    public void setVisitActiveNodesOnly(boolean activeNodesOnly) {
        this.activeNodesOnly = activeNodesOnly;
    }

    /**
     * Get flag saying only active nodes are to be included in the visited set.
     * @return activeNodesOnly true if only active nodes whould be included in the visited set.
     */
    public boolean getActiveNodesOnly() {
        return activeNodesOnly;
    }


}
