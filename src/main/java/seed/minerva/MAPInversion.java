package seed.minerva;

import seed.digeom.operators.function.OpFuncLinearTransform;
import seed.optimization.HookeAndJeeves;
import seed.optimization.IOptimizer;

// Question: Why do we need the constructors with explicit doLinearTransformation argument.
//           Can't we just always transform -- or at least transform by default?
public class MAPInversion extends AbstractInversion
{
	/* Todo: Move to superclass. */
	IOptimizer optimizer;
	NegLogPdfFunction objectiveFunction;
	OpFuncLinearTransform objectiveFunctionTransformed;
	boolean doLinearTransformation = false;
	
	public LogPdfFunction getObjectiveFunction() 
	{ return objectiveFunction; } 
	
	public OpFuncLinearTransform getObjectiveFunctionTransformed() 
	{ 
		return objectiveFunctionTransformed; 
	}
	
	/* Todo: this (the counter, not the def ) is a hack*/
	int numRefinements = 0;
	
	// todo: Remove me!
	public MAPInversion(GraphicalModel model) 
	{
		this(model, null, false);
	}
	public MAPInversion(GraphicalModel model, IOptimizer userOptimizer)
	{
		this(model, userOptimizer, false);
		System.err.println("WARNING: Creation of MAPInversion with implicit lack " + 
				"of transformation. Please use constructor MAPInversion(x, y, false)" + 
				" if you really want this.");
	}

	
	// todo: Should we really allow the user to supply the optimizer? Currently, we 
	//   need to take the specific requirements of objectiveFunction into account. 
	//   At least we should guarantee that the necessary special stuff is included 
	//   in any provided optimizer. Feature: What if we are using a thread pool 
	//   optimizer and the given function in the objective function can't be 
	//   concurrently evaluated?
	public MAPInversion(GraphicalModel model, IOptimizer userOptimizer, 
			boolean doLinearTransformation)
	{		
		super(model);

		objectiveFunction = new NegLogPdfFunction(model);
		this.doLinearTransformation = doLinearTransformation;
		
		// No reason to create an inversion if there are no parameters to optimize.
		if (objectiveFunction.numFree <= 0)
		{
			throw new IllegalArgumentException("Trying to create a " +
				"MAPInversion on a model with no free parameters.");
		}
		
		if (doLinearTransformation)
			objectiveFunctionTransformed = objectiveFunction.getTransformedFunction();
		
		// Auto-update of the optimizer not yet implemented. When this is done, 
		//   this explicit request can be removed.
		setGuaranteeCurrentPosition(true);
		
		if (userOptimizer == null)
		{
			this.optimizer = new HookeAndJeeves(
					doLinearTransformation ?
							objectiveFunctionTransformed : objectiveFunction);
		}
		else
		{
			userOptimizer.setObjectiveFunction(
					doLinearTransformation ? 
							objectiveFunctionTransformed : objectiveFunction);
			this.optimizer = userOptimizer;			
		}

		reinitOptimizerAtCurrentPosition();
		
		// TODO: The optimizer should really be managed directly by the 
		//   GraphicalModel. Since the reference to the GraphicalModel
		//   is here, do we really need the objectiveFunction at all?
	}
	
	public void reinitOptimizerAtCurrentPosition()
	{
		double[] x = objectiveFunction.getFreeFromGraph();
		
		double v = objectiveFunction.eval(x);
		if (Double.isNaN(v) || (Double.isInfinite(v) && v < 0))
		{
			// TODO: Make this a checked exception. 
			throw new ArithmeticException("Optimister initialisation at position with " +
					"invalid evaluation (" + v + ").");
		}
		else if (Double.isInfinite(v) && v > 0)
		{
			System.err.println("WARNING: Optimister initialisation at position " +
					"which evaluates as impossible (+ve Infinity). This will most " +
					"likely not go anywhere.");			
		}

		optimizer.init(
				doLinearTransformation ? 
						objectiveFunctionTransformed.transform(x) : x, v);		
	}
	
	// Todo: When changing the optimizer, we should complain if there are other
	//   references to the current optimizer. I can think of reasons for sharing a 
	//   optimizer between different inversions (but none at present), so we should
	//   qualify such condition warnings.
	public void setOptimizer(IOptimizer optimizer)
	{
		this.optimizer = optimizer;
		this.optimizer.setObjectiveFunction(
				doLinearTransformation ? 
						objectiveFunctionTransformed : objectiveFunction);
		
		double[] x = objectiveFunction.getFreeFromGraph();
		optimizer.init(doLinearTransformation ? 
				objectiveFunctionTransformed.transform(x) : x, 
				objectiveFunction.eval(x));			
	}

	public IOptimizer getOptimizer()
	{
		return optimizer;
	}
	
	@Override
	public void refine() 
	{
		optimizer.refine();
		// TODO: Is this necessary? Who checks for this?
		optimizer.getObjectiveFunction().eval(optimizer.getCurrentPos());
		report();
		
		numRefinements++;
	}

	// TODO: MAP items
	protected void report()
	 {
		if (report != null)
		{
			// TODO: make some logic to assign logPdf value here. 
		 report.addSequenceValue(logPdfItem, -optimizer.getCurrentValue(),
				 numRefinements);
		 reportReportObjects(numRefinements);
		}
	 }
	
	/* Todo: Move me somewhere else */
	public void dumpParameterInformation()
	{
		objectiveFunction.dumpParameterInformation(
				doLinearTransformation ? objectiveFunctionTransformed : null);
	}
	
	public double[] getFree() 
	{ 
		return objectiveFunction.getFreeFromGraph();
	}

	protected void setFree(double[] x)
	{
		objectiveFunction.setFree(x);
	}
}
