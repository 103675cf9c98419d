/*
 * Evaluates a model's log-pdf at outer parameters after first solving an inner set of nodes by
 * repeated linear Gaussian inversion. The constructor snapshots the inner nodes' current values.
 * Each eval writes the outer vector and swaps active flags so only the inner nodes are free. It
 * then restarts those nodes from the snapshot, refines them, and swaps the flags back before
 * summing every node's log-pdf.
 */
package seed.minerva;

import java.util.ArrayList;
import java.util.List;

public class NestedLinearLogPdfFunction extends LogPdfFunction {

	List<ProbabilityNode> innerFree;
	double[] innerStartingPoint;
	int nInversions=1; //Number of linear inversions for inner problem

	/** The inner parameters are the model's inactive unobserved nodes. */
	public NestedLinearLogPdfFunction(GraphicalModel model) {
		this(model, inactiveUnobservedNodes(model));
	}

	/**
	 * Visits unobserved nodes across the whole model, including inactive ones, and keeps only the
	 * inactive ones.
	 */
	private static List<ProbabilityNode> inactiveUnobservedNodes(GraphicalModel model) {
		UnobservedNodeVisitor visitor = new UnobservedNodeVisitor();
		visitor.setVisitActiveNodesOnly(false);
		model.topologicalSort(visitor);
		List<ProbabilityNode> ret = new ArrayList<ProbabilityNode>();
		for (ProbabilityNode n : visitor.getVisitedNodes())
			if (!n.isActive()) ret.add(n);
		return ret;
	}
	
	public NestedLinearLogPdfFunction(GraphicalModel model, List<ProbabilityNode> innerFree, int nInversions) {
		this(model,innerFree);
		this.nInversions=nInversions;
	}
	
	public NestedLinearLogPdfFunction(GraphicalModel model, List<ProbabilityNode> innerFree) {
		super(model);
		this.innerFree = innerFree;
		//Get starting snapshot of values for innerFree
		for (ProbabilityNode n: free) n.setActive(false);
		for (ProbabilityNode n : innerFree) n.setActive(true);
		innerStartingPoint=model.getFreeParameters();
		for (ProbabilityNode n: innerFree) n.setActive(false);
		for (ProbabilityNode n : free) n.setActive(true);
	}

	@Override
	public double eval(double[] x) {
		setFree(x);
		
		//First invert for inner stuff
		for (ProbabilityNode n: free) n.setActive(false);
		for (ProbabilityNode n : innerFree) n.setActive(true);
		// Restarting from the snapshot makes each evaluation independent of the inner solution
		// left by the previous call.
		model.setFreeParameters(innerStartingPoint);
		for (int i=0; i<nInversions; i++) {
			LinearGaussianInversion linv = new LinearGaussianInversion(model);
			linv.refine();
		}
		//Reset to normal mode
		for (ProbabilityNode n: innerFree) n.setActive(false);
		for (ProbabilityNode n : free) n.setActive(true);

		double logPdf = 0.0;
		
		for(ProbabilityNode node : nodes) {
			double l = node.logpdf();
			if (Double.isNaN(l) || (Double.isInfinite(l) && l>0)) System.err.println("Node '"+node.getPath()+"' has invalid logPdf = "+l);
			logPdf += l;
			// Stops early once the running total drops below -1e20 and returns that partial sum.
			if (logPdf<-1e20) break;
		}

		numFunctionEvaluations++;
		return logPdf;
	}
	
}
