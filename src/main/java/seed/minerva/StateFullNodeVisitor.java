package seed.minerva;

import java.util.ArrayList;
import java.util.List;

/**
 * A graph visitor which collects state full nodes visited into a list.
 */
public class StateFullNodeVisitor implements GraphVisitor {

    //*****************************************************************************************************************
    // Fields
    //*****************************************************************************************************************

    /** The list containing the nodes we have visited. */
    List<StateFullNodeImpl> visitedNodes = new ArrayList<StateFullNodeImpl>();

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

        if (node instanceof StateFull) {
            visitedNodes.add((StateFullNodeImpl) node);
        }
    }

    /**
     * Get the nodes we have visited so far.
     *
     * @return list of nodes
     */
    public List<StateFullNodeImpl> getVisitedNodes() {
        return visitedNodes;
    }

    /** Clear all visited nodes. */
    public void clear() {
        visitedNodes.clear();
    }


}
