/*
 * Turns a graphical model into an N-dimensional function whose value is the summed log density of
 * its nodes, with the parameters of all unobserved nodes flattened into one vector. The
 * constructor sorts the nodes topologically and gathers the free nodes. It then builds
 * per-coordinate names, hard limits and typical ranges, all in the same flattened order, and uses
 * the hard limits as the domain. eval writes a vector into the free nodes, broadcasts the change,
 * and sums each node's logpdf into a likelihood or prior total. getTransformedFunction maps
 * typical ranges onto [-1,1] and derives transformed limits that still map back inside the real
 * ones. The remaining helpers clamp positions, print parameter tables, and rescale typical ranges
 * by bisecting the model's log density along each axis.
 */
package seed.minerva;

import java.util.ArrayList;
import java.util.List;

import oneLiners.OneLiners;

import seed.digeom.FunctionND;
import seed.digeom.FunctionWithDryEval;
import seed.digeom.RectangularDomain;
import seed.digeom.operators.function.OpFuncLinearTransform;

public class LogPdfFunction extends FunctionND implements FunctionWithDryEval{
	// Move outta here
	public static final double hardLimitsNumericalPrecisionMarginMax = 1.0e-5;
	/**
	 * Cap on bisection steps for that search; the loop can also end earlier, once the midpoint no
	 * longer differs from either end in double precision.
	 */
	public static final int hardLimitsNumericalPrecisionMarginSteps = 1000;
	
	protected GraphicalModel model;

	/**
	 * free keeps the getUnobservedNodes order, which fixes the coordinate order of every flattened
	 * vector; nodes holds the topological order that eval walks.
	 */
	protected List<ProbabilityNode> free, nodes;
	/**
	 * Sum of dim() over the free nodes, and the length used for the names, limits and ranges
	 * arrays.
	 */
	int numFree;
	protected int numFunctionEvaluations = 0;

	private String[] pNames; 
	/**
	 * One [low, high] row per flattened coordinate.
	 */
	private double[][] hardLimits, typicalRanges;
	
	/**
	 * When true, eval returns only the log prior, gated on lhdLimit, and never stops early; while
	 * lhdLimit stays NaN the comparison logLhd > NaN is false, so every eval returns negative
	 * infinity.
	 */
	public boolean lhdLimitedPrior = false;
	public double lhdLimit = Double.NaN;

	public LogPdfFunction(GraphicalModel model){
		this.model = model;
		ProbabilityNodeVisitor visitor = new ProbabilityNodeVisitor();
		model.topologicalSort(visitor);
		nodes = visitor.getVisitedNodes();

		free = new ArrayList<ProbabilityNode>();
		free.addAll(model.getUnobservedNodes());

		numFree = 0;
		// numFree must be known before the collect methods run, because they size their arrays
		// with it.
		for (ProbabilityNode node : free) numFree += node.dim();
		
		// The order matters: the hard-limit error messages read pNames, and setDomain needs
		// hardLimits.
		collectParameterNames();
		collectHardLimits();
		collectTypicalRanges();
		
		setDomain(new RectangularDomain(hardLimits, pNames));
	}
	
	private void collectParameterNames(){
		pNames = new String[numFree];
		int index = 0;
		for (ProbabilityNode node : free){
			String nodePath = node.getPath();
			// A univariate node gets its bare path; a multivariate node "a" of dim 3 gets a_0,
			// a_1, a_2.
			if (node.isUnivariate()) pNames[index++] = nodePath;
			else{
				for (int i = 0; i < node.dim(); i++) pNames[index++] = nodePath + "_" + i;
			}
		}
	}
	
	private void collectHardLimits(){
		hardLimits = new double[numFree][2];
		int index = 0;
		for (ProbabilityNode node : free){
			if (node.isUnivariate()){
				if (node instanceof TruncatedDistribution){
					double[][] nodeLimits = ((TruncatedDistribution)node).getHardLimits();
					// Truncated distributions return a 2D array of limits even for univariate nodes; only the first row is used.
					hardLimits[index][0] = nodeLimits[0][0];
					hardLimits[index][1] = nodeLimits[0][1];
					// A NaN end or an interval with low >= high is rejected, so equal ends also
					// throw.
					if (Double.isNaN(hardLimits[index][0]) || Double.isNaN(hardLimits[index][1]) || hardLimits[index][0] >= hardLimits[index][1]){
						throw new RuntimeException("Invalid (graph space) hard limits for parameter "+index+"("+pNames[index]+"): " + hardLimits[index][0] + " < x_"+index+" < " + hardLimits[index][1]);
					}
				}else{
					// A node that is not truncated is unbounded in both directions.
					hardLimits[index][0] = Double.NEGATIVE_INFINITY;
					hardLimits[index][1] = Double.POSITIVE_INFINITY;
				}
				index++;
			}else{
				Multivariate n = (Multivariate)node;
				if (node instanceof TruncatedDistribution){
					double[][] nodeLimits = ((TruncatedDistribution)node).getHardLimits();
					// Row i of the node's limits fills flattened slot index+i; index then advances
					// by the node's dim.
					for (int i = 0; i < nodeLimits.length; i++){
						hardLimits[index+i][0] = nodeLimits[i][0];
						hardLimits[index+i][1] = nodeLimits[i][1];
						if (Double.isNaN(hardLimits[index+i][0]) || Double.isNaN(hardLimits[index+i][1]) || hardLimits[index+i][0] >= hardLimits[index+i][1]){
							throw new RuntimeException("Invalid (graph space) hard limits for parameter "+(index+i)+"("+pNames[index+i]+"): " + hardLimits[index+i][0] + " < x_"+(index+i)+" < " + hardLimits[index+i][1]);
						}
					}
				}else{
					for (int i = 0; i < n.dim(); i++){
						hardLimits[index+i][0] = Double.NEGATIVE_INFINITY;
						hardLimits[index+i][1] = Double.POSITIVE_INFINITY;
					}
				}
				index+= n.dim();
			}
		}
	}

	/**
	 * Each node contributes one coordinate per row of its typical range; the error message reports
	 * the row number within the node, not the flattened index.
	 */
	public void collectTypicalRanges(){
		typicalRanges = new double[numFree][2];
		int index = 0;
		for (ProbabilityNode n : free){
			double[][] range = n.getTypicalRange();
			for (int i = 0; i < range.length; i++){
				if (Double.isNaN(range[i][0]) || Double.isNaN(range[i][1]) || range[i][0] >= range[i][1]){
					throw new RuntimeException("Invalid typical range for parameter "+i+"("+n.getPath()+"): " + range[i][0] + " < x_"+i+" < " + range[i][1]);
				}
				typicalRanges[index][0] = range[i][0];
				typicalRanges[index][1] = range[i][1];
				index++;
			}
		}
	}

	public OpFuncLinearTransform getTransformedFunction(){
		double[] scale = new double[numFree];
		double[] offset = new double[numFree];
		for (int i = 0; i < numFree; i++){
			// With scale=1/s and offset=-m/s, scale*x+offset sends the range [2,6] (s=2, m=4) to
			// 0.5*2-2=-1 and 0.5*6-2=1.
			double s = (typicalRanges[i][1]-typicalRanges[i][0])/2;
			double m = (typicalRanges[i][0]+typicalRanges[i][1])/2;
			scale[i] = 1/s;
			offset[i] = -m/s;
		}
		OpFuncLinearTransform transformedFunc = new OpFuncLinearTransform(this, scale, offset);
		
		// This runs after the wrapper exists because the limits are checked by round-tripping
		// through its own transform and transformBack.
		double[][] hlTransformed = getTransformedHardLimits(transformedFunc);
		
		transformedFunc.setDomain(new RectangularDomain(hlTransformed, pNames));
		
		return transformedFunc;
	}

	private double[][] getTransformedHardLimits(OpFuncLinearTransform transformedFunc){
		// This may result in losing a small margin (<= hardLimitsNumericalPrecisionMarginMax, depending on the resolution
		// of the search).
		double[][] hlRealTransposed = OneLiners.transpose(hardLimits);
		double[][] hlTrans = new double[numFree][2];
		double[] low, high, xTrans, xReal;
		double margin0, margin1, margin;
		
		low = transformedFunc.transform(hlRealTransposed[0]);
		for (int i = 0; i < numFree; i++){
			// Lower bound
			xTrans = new double[numFree];
			xTrans[i] = low[i];
			xReal = transformedFunc.transformBack(xTrans);
			// Rounding can make the round trip land just below the real limit; in that case the
			// limit is nudged inward.
			if (xReal[i] >= hardLimits[i][0]){
				hlTrans[i][0] = low[i];
			}else{
				// Out of hard limits after transform.
				// Set to lowest xTrans for which back transformed param[i] is inside hardLimits).
				xTrans[i] = low[i]+hardLimitsNumericalPrecisionMarginMax;
				xReal = transformedFunc.transformBack(xTrans);
				if (xReal[i] < hardLimits[i][0]){
					throw new ArithmeticException("Maximum margin ("+hardLimitsNumericalPrecisionMarginMax+") exceeded trying to find a the nearest value to the transformed lower hardLimit which transform back correctly for param " + i+" ("+ pNames[i]+")");
				}else{
					margin0 = 0;
					margin1 = hardLimitsNumericalPrecisionMarginMax;
					// margin0 always fails and margin1 always passes, so the loop ends at
					// low+margin1, the smallest tested shift that maps back inside; the break
					// fires once the midpoint equals an end.
					for (int j = 0; j < hardLimitsNumericalPrecisionMarginSteps; j++){
						margin = (margin0+margin1)/2;
						if (margin <= margin0 || margin >= margin1) break;
						xTrans[i] = low[i] + margin;
						xReal = transformedFunc.transformBack(xTrans);
						if (xReal[i] < hardLimits[i][0]) margin0 = margin;
						else margin1 = margin;
					}
					hlTrans[i][0] = low[i] + margin1;
				}
			}
		}

		high = transformedFunc.transform(hlRealTransposed[1]);
		for (int i = 0; i < numFree; i++){
			// Upper bound
			xTrans = new double[numFree];
			xTrans[i] = high[i];
			xReal = transformedFunc.transformBack(xTrans);
			// Mirror of the lower-bound case: an upper limit that overshoots after the round trip
			// is shifted downward.
			if (xReal[i] <= hardLimits[i][1]){
				hlTrans[i][1] = high[i];
			}else{
				// Out of hard limits after transform.
				// Set to highest xTrans for which back transformed param[i] is inside hardLimits).
				xTrans[i] = high[i]-hardLimitsNumericalPrecisionMarginMax;
				xReal = transformedFunc.transformBack(xTrans);
				if (xReal[i] > hardLimits[i][1]){
					throw new ArithmeticException("Maximum margin ("+hardLimitsNumericalPrecisionMarginMax+") exceeded trying to find a the nearest value to the transformed upper hardLimit which transform back correctly for param " + i+" ("+ pNames[i]+")");
				}else{
					margin0 = 0;
					margin1 = hardLimitsNumericalPrecisionMarginMax;
					for (int j = 0; j < hardLimitsNumericalPrecisionMarginSteps; j++){
						margin = (margin0+margin1)/2;
						if (margin <= margin0 || margin >= margin1) break;
						xTrans[i] = high[i] - margin;
						xReal = transformedFunc.transformBack(xTrans);
						// margin0 marks the shift that still lands above the limit and margin1 the
						// one that lands inside, so high-margin1 is kept.
						if (xReal[i] > hardLimits[i][1]) margin0 = margin;
						else margin1 = margin;
					}
					hlTrans[i][1] = high[i] - margin1;
				}
			}
		}
		return hlTrans;
	}

	public String[] getParameterNames(){ return pNames; }
	public double[][] getTypicalRanges(){ return typicalRanges; }
	public double[][] getHardLimits(){ return hardLimits; }

	/**
	 * A name with no match leaves its row as {0,0}; a matched row is the same array object as in
	 * typicalRanges, so writing to it changes the stored range.
	 */
	public double[][] getTypicalRanges(String[] names){
		double[][] ranges = new double[names.length][2];
		for (int i = 0; i < names.length; i++){
			for (int j = 0; j < pNames.length; j++){
				if (names[i].equals(pNames[j])){
					ranges[i] = typicalRanges[j];
					break;
				}
			}
		}
		return ranges;
	}

	/**
	 * Only writes the values into the nodes: there is no broadcast, no density evaluation and no
	 * count increment.
	 */
	public void dryEval(double[] x){
		setFree(x);
	}

	public double eval(double[] x){
		setFree(x);
		// Runs after setFree and before any logpdf call, so the nodes are read after the new
		// values are propagated.
		model.broadcastChanges();
		double logLhd = 0;
		double logPrior = 0;
		double l;
		for (ProbabilityNode node : nodes){
			l = node.logpdf();
			// Invalid values are only reported; they are still added to the sums below.
			if (Double.isNaN(l) || (Double.isInfinite(l) && (l>0))) System.err.println("Node '" + node.getPath() + "' has invalid logPdf = " + l);
			if (node.isObserved()){
				logLhd += l;
				// Once either sum reaches -1e20, the remaining nodes are skipped and the partial
				// sums are returned.
				if (logLhd <= -1e20 && !lhdLimitedPrior) break;
			}else{
				logPrior += l;
				if (logPrior <= -1e20 && !lhdLimitedPrior) break;
			}
		}
		// Counts every eval, including those that stopped early.
		numFunctionEvaluations++; // TODO Leave this to top level functions like function value evaluator perhaps
		
		if (lhdLimitedPrior){
			// In the LHM formalism a parameter range is allowed if its lhd contribution exceeds the existing lhd.
			// Here, we mimic this by setting the logPrior to -inf unless the lhd exceeds some (fixed) lhdLimit
			if (logLhd > lhdLimit) return logPrior;
			else return Double.NEGATIVE_INFINITY;
		}

		return logLhd + logPrior;
	}

	public int numFunctionEvaluations() {
		return numFunctionEvaluations;
	}

	/**
	 * x must hold at least numFree values in free-node order; each multivariate node receives a
	 * copied slice, e.g. a dim-3 node starting at index 1 gets x[1..3].
	 */
	protected void setFree(double[] x){
		int index = 0;
		for (ProbabilityNode node : free){
			if (node.isUnivariate()){
				((Univariate)node).setDouble(x[index]);
				index++;
			}else{
				Multivariate n = (Multivariate)node;
				double[] xval = new double[node.dim()];
				for (int j = 0; j < xval.length; j++) xval[j] = x[index+j];
				n.setDoubleArray(xval);
				index+= xval.length;
			}
		}
	}

	protected double[] getFreeFromGraph(){
		return model.getFreeParameters();
	}

	public void dumpParameterInformation(OpFuncLinearTransform tranformedFunc){
		System.out.println("-----------------------------------\nMinerva graph free parameter space:\n" + getParameterInformation(tranformedFunc) + "-----------------------------------\n");
	}

	/**
	 * With a transform, the two soft-limit rows are the real-space points that map to -1 and +1;
	 * without one, they are literally -1 and +1.
	 */
	public String getParameterInformation(OpFuncLinearTransform tranformedFunc){
		double[] current = model.getFreeParameters();
		double[][] softLimits = new double[2][current.length];
		for (int i = 0; i < current.length; i++){
			softLimits[0][i] = -1;
			softLimits[1][i] = 1;
		}
		if (tranformedFunc != null){
			softLimits[0] = tranformedFunc.transformBack(softLimits[0]);
			softLimits[1] = tranformedFunc.transformBack(softLimits[1]);
		}
		StringBuffer infoStr = new StringBuffer("Name\tValue\t(-1 xformed.)\t(+1 xformed.)\tLow hard\tHigh hard\n");
		for (int i = 0; i < current.length; i++){
			infoStr.append(pNames[i] + "\t" + current[i] + "\t" + softLimits[0][i] + "\t" + softLimits[1][i] 
			                                                                                           + "\t" + hardLimits[i][0] + "\t" + hardLimits[i][1] + "\n");
		}
		infoStr.append("\n");
		return infoStr.toString();
	}

	/**
	 * Each line gives a node's starting flattened index, e.g. dims 1 then 3 give starts 0 and 1.
	 */
	public String freeParamPathList(){
		String pList = "";
		int i = 0;
		for (ProbabilityNode n : model.getUnobservedNodes()){
			pList += i+"\t"+n.dim()+"\t"+n.getPath()+"\n";
			i += n.dim();
		}
		return pList;
	}
	protected List<ProbabilityNode> getProbabilityNodes(){
		return nodes;
	}

	public List<ProbabilityNode> getFreeNodes(){
		return free;
	}

	@Override
	public int domainDim() {
		return numFree;
	}

	public GraphicalModel getModel(){
		return model;
	}

	public boolean forceIntoLimits(boolean warn, double[] pos){
		return forceIntoLimits(null, pos, warn);
	}
	public boolean forceIntoLimits(OpFuncLinearTransform tranformedFunc, double[] pos, boolean warn){
		return forceIntoLimits(tranformedFunc, pos, warn, Double.NaN);
	}
	public boolean forceIntoLimits(OpFuncLinearTransform tranformedFunc, double[] pos, boolean warn, double overshoot){
		// With a transform, the transformed domain bounds are used, so pos must then be in
		// transformed coordinates; this local hides the field.
		double[][] hardLimits = (tranformedFunc == null) ? this.hardLimits : tranformedFunc.getDomain().getRectangularBounds();
		boolean forced = false;
		for (int i = 0; i < pos.length; i++){
			// A NaN overshoot means no shrinking; otherwise both ends move inward, e.g. [0,1] with
			// 0.2 gives [0.2,0.8], and an overshoot of at least half the width sends the value to
			// the centre.
			double lLim = hardLimits[i][0] + (Double.isNaN(overshoot) ? 0 : overshoot);
			double uLim = hardLimits[i][1] - (Double.isNaN(overshoot) ? 0 : overshoot);
			if (lLim >= uLim){
				System.err.println("WARNING: Trying to force into limits, but overshoots for parameter " + i + "('"+pNames[i]+"') overlap, forcing to central value.");
				pos[i] = (lLim + uLim)/2;
				forced = true;
			}else if (pos[i] < lLim){
				if (warn) System.err.println("WARNING: Forcing parameter " + i + "('"+pNames[i]+"') above lower limit. !(" + hardLimits[i][0] + " < " + pos[i] + " < " + hardLimits[i][1] + ")");
				pos[i] = lLim;
				forced = true;
			}else if (pos[i] > uLim){
				if (warn) System.err.println("WARNING: Forcing parameter " + i + "('"+pNames[i]+"') below upper limit. !(" + hardLimits[i][0] + " < " + pos[i] + " < " + hardLimits[i][1] + ")");
				pos[i] = uLim;
				forced = true;
			}
		}
		return forced;
	}

	/**
	 * Uses the model's current free parameters as the reference point; each row of typicalRanges
	 * is overwritten in place, and each step reads only its own row.
	 */
	public void rescaleToConditionals(){
		int maxNBisects = 50;
		double tolerence = 0.1;
		double[] params = model.getFreeParameters();
		String[] names = getParameterNames(); 
		double yMAP = model.logPdf();
		double xNorm0, xNorm1, xNormMAP;
		double rangeMid, range;
		for (int i = 0; i < params.length; i++){
			System.out.print(names[i] +": " + "MAP=" + params[i] + ", oldRange=" + typicalRanges[i][0] + "-" + typicalRanges[i][1] + ", ");
			// 0 at the range low and 1 at the high; e.g. range [0,10] with value 5 gives 0.5, so
			// the window is xNorm -2..2, which is real -20..20.
			xNormMAP = (params[i] - typicalRanges[i][0]) / (typicalRanges[i][1] - typicalRanges[i][0]);
			xNorm0 = Math.min(-2, 2*(xNormMAP));
			xNorm1 = Math.max(2, 2*(xNormMAP));
			double[] ret = getConditionalRangeInfo(params, yMAP, i, xNorm0, xNorm1, maxNBisects, tolerence);
			// rangeMid ± range/2 simply reproduces the left and right points ret[0] and ret[3].
			rangeMid = (ret[3]+ret[0])/2;
			range = ret[3]-ret[0];
			typicalRanges[i][0] = rangeMid - (range/2);
			typicalRanges[i][1] = rangeMid + (range/2);
			System.out.println("left=" + ret[0] + ", right=" + ret[3] + ", newRange=" + typicalRanges[i][0] + "-" + typicalRanges[i][1]);
		}
		model.overrideTypicalRangesForFreeParameters(typicalRanges);
	}

	/**
	 * Bisects from each far window end toward params[i] for the point where logPdf is about y0-4.
	 * It returns {left real, left normalised, left y, right real, right normalised, right y,
	 * bisection count}.
	 */
	public double[] getConditionalRangeInfo(double[] params, double y0, int i, double xNorm0, double xNorm1, int maxNBisects, double tolerence) {
		double[] p = params.clone();
		int nBisects;
		double xRealA, xRealB, xRealC, targetY, yB;

		// left range
		targetY = y0-4;
		// nBisects is not reset before the right-hand search, so the returned count covers both
		// sides.
		nBisects = 0;
		xRealA = typicalRanges[i][0]+ (xNorm0*(typicalRanges[i][1]-typicalRanges[i][0]));
		xRealC = params[i];
		xRealB = Double.NaN;
		yB = Double.NaN;
		for (int k = 0; k < maxNBisects; k++){
			xRealB = (xRealA + xRealC)/2;
			p[i] = xRealB;
			model.setFreeParameters(p);
			yB = model.logPdf();
			// Early exit is allowed only from the third step onward; otherwise the last midpoint
			// after maxNBisects steps is kept.
			if (k >= 2 && Math.abs(yB - targetY) < tolerence) break;
			// A NaN density counts as below the target, so the outer end moves inward.
			if (!Double.isNaN(yB) && yB > targetY) xRealC = xRealB;
			else xRealA = xRealB;
			nBisects++;
		}
		double xLeftReal = xRealB;
		double xLeftNorm = (xLeftReal - typicalRanges[i][0]) / (typicalRanges[i][1] - typicalRanges[i][0]);
		double yLeft = yB;
		
		// right range
		xRealC = typicalRanges[i][0]+ (xNorm1*(typicalRanges[i][1]-typicalRanges[i][0]));
		xRealA = params[i];
		xRealB = Double.NaN;
		yB = Double.NaN;
		for (int k = 0; k < maxNBisects; k++){
			xRealB = (xRealA + xRealC)/2;
			p[i] = xRealB;
			model.setFreeParameters(p);
			yB = model.logPdf();
			if (k >= 2 && Math.abs(yB - targetY) < tolerence) break;
			// Same as the left search: a NaN density counts as below the target and pulls the
			// outer end inward.
			if (!Double.isNaN(yB) && !(yB < targetY)) xRealA = xRealB;
			else xRealC = xRealB;
			nBisects++;
		}
		double xRightReal = xRealB;
		double xRightNorm = (xRightReal - typicalRanges[i][0]) / (typicalRanges[i][1] - typicalRanges[i][0]);
		double yRight = yB;
		// Restores the original parameters, because the searches left the model at their last
		// trial point.
		model.setFreeParameters(params);
		
		return new double[]{xLeftReal, xLeftNorm, yLeft, xRightReal, xRightNorm, yRight, nBisects};
	}

}
