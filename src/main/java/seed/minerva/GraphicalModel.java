package seed.minerva;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import seed.digeom.Function;

/**
 * A graph of nodes read as a joint probability model: the probability nodes' log densities
 * add up to the model's log density, and the active unobserved nodes are its free parameters.
 */
public class GraphicalModel extends GraphImpl {

	public GraphicalModel() {
		super();
	}

	public GraphicalModel(String name) {
		super(name);
	}

	/** The sum of the active probability nodes' log densities, after the changes are broadcast. */
	public double logPdf() {
		broadcastChanges();
		double sum = 0;
		for (ProbabilityNode node : getActiveProbabilityNodes())
			sum += node.logpdf();
		return sum;
	}

	/** The active observed nodes, in topological order. */
	public List<ProbabilityNode> getObservedNodes() {
		ObservedNodeVisitor visitor = new ObservedNodeVisitor();
		topologicalSort(visitor);
		return visitor.getVisitedNodes();
	}

	/** The active unobserved (free) nodes, in topological order: the order of the free parameters. */
	public List<ProbabilityNode> getUnobservedNodes() {
		UnobservedNodeVisitor visitor = new UnobservedNodeVisitor();
		topologicalSort(visitor);
		return visitor.getVisitedNodes();
	}

	/** The active probability nodes, in topological order. */
	public List<ProbabilityNode> getActiveProbabilityNodes() {
		ProbabilityNodeVisitor visitor = new ProbabilityNodeVisitor();
		topologicalSort(visitor);
		return visitor.getVisitedNodes();
	}

	/** The active probability nodes among the ancestors of node, each once. */
	public List<ProbabilityNode> getActiveProbabilityNodeAncestors(ProbabilityNode node) {
		ProbabilityNodeVisitor visitor = new ProbabilityNodeVisitor();
		depthFirstAncestorTraversal(visitor, node);
		return new ArrayList<ProbabilityNode>(new LinkedHashSet<ProbabilityNode>(visitor.getVisitedNodes()));
	}

	/** The values of the free nodes, joined in the order of getUnobservedNodes(). */
	public double[] getFreeParameters() {
		List<ProbabilityNode> free = getUnobservedNodes();
		double[] ret = new double[numFree(free)];
		int index = 0;
		for (ProbabilityNode node : free) {
			if (node.isUnivariate()) {
				ret[index++] = ((Univariate) node).getDouble();
			} else {
				double[] v = ((Multivariate) node).getDoubleArray();
				System.arraycopy(v, 0, ret, index, node.dim());
				index += node.dim();
			}
		}
		return ret;
	}

	/** Writes x into the free nodes, in the order of getUnobservedNodes(). */
	public void setFreeParameters(double[] x) {
		int index = 0;
		for (ProbabilityNode node : getUnobservedNodes()) {
			if (node.isUnivariate()) {
				((Univariate) node).setDouble(x[index++]);
			} else {
				double[] v = new double[node.dim()];
				System.arraycopy(x, index, v, 0, v.length);
				((Multivariate) node).setDoubleArray(v);
				index += v.length;
			}
		}
	}

	/** The free nodes' typical ranges joined: [parameter][0=low,1=high]. */
	public double[][] getTypicalRangeForFreeParameters() {
		List<ProbabilityNode> free = getUnobservedNodes();
		double[][] ret = new double[numFree(free)][];
		int index = 0;
		for (ProbabilityNode node : free)
			for (double[] range : node.getTypicalRange())
				ret[index++] = range;
		return ret;
	}

	/** Splits ranges ([parameter][0=low,1=high]) over the free nodes and overrides their typical ranges. */
	public void overrideTypicalRangesForFreeParameters(double[][] ranges) {
		int index = 0;
		for (ProbabilityNode node : getUnobservedNodes()) {
			double[][] nodeRanges = new double[node.dim()][];
			for (int i = 0; i < nodeRanges.length; i++)
				nodeRanges[i] = ranges[index++].clone();
			node.setTypicalRangeOverride(nodeRanges);
		}
	}

	/** The model's log density as a function of the free parameters. */
	public Function getLogPdfFunction() {
		return new LogPdfFunction(this);
	}

	private static int numFree(List<ProbabilityNode> free) {
		int n = 0;
		for (ProbabilityNode node : free)
			n += node.dim();
		return n;
	}
}
