package seed.minerva;

import seed.digeom.Function;
import seed.digeom.operators.function.OpFuncLinearTransform;
import seed.mcmc.AdaptiveMetropolisAdapter;
import seed.mcmc.GaussianProposalRMW;
import seed.mcmc.MetropolisHastingsSampler;
import seed.mcmc.ProposalDistribution;

// Todo: Make me use the Proposal and Adapter declarations from the module seed.mcmc
// Todo: Allow manual choice between only logPdf Function or full MCModel to be used.
// Todo: This class should not be called "MCMCInversion", this is a general 
//       MC driver. These classes can't hold methods to set up the inference, 
//       they are only to *do* inference, not to create it. This should be 
//       transparent regardless if the provider class is based on approx or
//       MC inference.
public class MCMCInversion extends AbstractInversion
{
	MetropolisHastingsSampler sampler;
	boolean doLinearTransformation = false;
	OpFuncLinearTransform transformedFunction;

	public MCMCInversion(GraphicalModel model) 
	{
		this(model, null, false);
	}
	
	public MCMCInversion(GraphicalModel model, MetropolisHastingsSampler sampler)
	{
		this(model, sampler, false);
		
		/* Hmm... should maybe check that the transformation is not already done 
		 *   by b in the sampler.
		 */
	}

	public MCMCInversion(GraphicalModel model, MetropolisHastingsSampler sampler,
		boolean doLinearTransformation)
	{
		super(model);
		this.doLinearTransformation = doLinearTransformation;
		
		Function logPdfFunction = model.getLogPdfFunction();

		/* Todo: What kind of transformation should we do by default. */
		if (doLinearTransformation)
			logPdfFunction = transformedFunction = createTransformedObjectiveFunction(logPdfFunction);
		
		/* If the user doesn't supply any sampler, we will create one from 
		 *   the given model. */
		if (sampler == null)
		{
			int domDim = logPdfFunction.getDomain().dim();
			ProposalDistribution propDist = new GaussianProposalRMW(domDim);
			AdaptiveMetropolisAdapter adapter = new AdaptiveMetropolisAdapter();
			
			// todo: Get this from the current model. Or not?
			double[] initialPos = 
					doLinearTransformation ? 
						((OpFuncLinearTransform) logPdfFunction).transform(
								model.getFreeParameters()) : 
							model.getFreeParameters();
			
			sampler = new MetropolisHastingsSampler(logPdfFunction, propDist, 
				initialPos, adapter);
			
		}
		this.sampler = sampler;
	}
	
	// Todo: unify this with the similar method for the optimizer.
	protected OpFuncLinearTransform createTransformedObjectiveFunction(
			Function origFunction)
	{
		int dim = origFunction.getDomain().dim();
		double[] scale = new double[dim];
		double[] offset = new double[dim];

		/* Get the typical range and map each parameter's range onto [-1, 1]. */
		double[][] range = model.getTypicalRangeForFreeParameters();
		if (range.length != dim)
		{
			throw new MinervaRuntimeException("Internal error: dimensions differ: " 
					+ dim + " != " + range.length);		
		}
		else
		{
			for (int i = 0; i < range.length; i++)
			{
				double s = (range[i][1] - range[i][0]) / 2;
				double m = (range[i][0] + range[i][1]) / 2;
				scale[i] = 1 / s; 
				offset[i] = - m / s; 
			}
		}

		return new OpFuncLinearTransform(origFunction, scale, offset);
	}
	
	@Override
	public void refine() 
	{
		sampler.iterate();		
	}

	@Override
	public void refine(int num)
	{
		sampler.iterate(num);
	}
	
	/*
	 * GETTERS
	 */
	public MetropolisHastingsSampler getSampler()
	{
		return sampler;
	}
	
	/*
	 *  INFERENCE INFO
	 */
	public double[] getPos()  
	{
		return doLinearTransformation ? transformedFunction.transformBack(sampler.getPos()) : sampler.getPos();
	}
	
	public double getLogPdf()  
	{
		return sampler.getLogValue();
	}
	
	// TODO: Estimates ++ -> Note: We need different implementations for different
	//   distributions. Oin the multidim normal case, this is well defined and 
	//   can be accessed via the covFact interface. Also need to now if an 
	//   estimate really needs to be updated to be accessed correctly (via an 
	//   update() call or similar). And how do we arrange this when we have 
	//   multiple chains.
}
