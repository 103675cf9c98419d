package seed.minerva;

import garlenex.DynamicDoubleArray;

import seed.digeom.Function;
import seed.digeom.operators.function.OpFuncLinearTransform;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleArrayWriteable;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.DoubleValueWriteable;
import seed.optimization.HookeAndJeeves;
import seed.optimization.IOptimizer;

/**
 * Class for performing estimations of the maximum a posteriori values for the hyper-
 * parameter nodes of an linear inversion.
 * <p>
 * Does this by doing a search on the repeated measure of the evidence given a set of
 * hyper-parameter values. This object does not assume numFree changes dimension 
 * during an inversion.
 */
public class MAPHyperParametersForLinearGaussianModels extends AbstractInversion
{
    /**
     * The hyper parameters nodes we est to given values.
     */
    ProbabilityNode[] hyperParameters;

    /**
     * The optimiser to house the objective function.
     */
    IOptimizer optimizer;
    
    /**
     * The objective function which will find the maximum a posteriori parameters of.
     */
    NegLogPosteriorHyperParametersLinearGaussianModels objectiveFunction;
    
    /**
     * The above function with a linear transform applied which should hopefully
     * increase the relative region over with it varies linearly. 
     */
    OpFuncLinearTransform objectiveFunctionTransformed;

    /**
     * If this is set to true, the objectiveFunction will work in transformed
     * coordinates using objectiveFunctionTransformed as the function to hand to
     * the optimiser.
     */
    boolean doLinearTransformation=false;

    /**
     * Returns the objectiveFunction.
     */
    public NegLogPosteriorHyperParametersLinearGaussianModels getObjectiveFunction()
    {
        return objectiveFunction;
    }

    /**
     * Returns the objectiveFunctionTransformed.
     */
    public OpFuncLinearTransform getObjectiveFunctionTransformed()
    {
        return objectiveFunctionTransformed;
    }

    /**
     * The log evidence at the current position. Update on each refine step.
     */
    double latestLogEvidence=Double.NaN;
    
	/**
	 * How many times we have reported the current MAP values (incrementing the refinement step which the report belongs to).
	 */
	int numRefinements=0;
    
    /**
     * Constructor for the MAPHyperParameters object. A default Hooke and Jeeves optimiser is used
     * without a linear transform.
     */
    public MAPHyperParametersForLinearGaussianModels(GraphicalModel model, ProbabilityNode[] hyperParameters)
    {
        this(model, null, hyperParameters, false);
    }
    
    /**
     * Constructor for the MAPHyperParameters object. A default Hooke and Jeeves optimiser is
     * used if userOptimizer is null.
     * @param linearTransform Linear transform the objective function such that there is a
     * presumed linear range 1 unit from the inital value.
     */
    public MAPHyperParametersForLinearGaussianModels(GraphicalModel model, IOptimizer userOptimizer, ProbabilityNode[] hyperParameters, boolean linearTransform)
    {
        this(model, userOptimizer, null, hyperParameters, linearTransform);
    }
    
    /**
     * Constructor for the MAPHyperParameters object, may provide all optional values.
     */
    public MAPHyperParametersForLinearGaussianModels(
            GraphicalModel model, 
            IOptimizer userOptimizer, 
            NegLogPosteriorHyperParametersLinearGaussianModels userLogEvidence, 
            ProbabilityNode[] hyperParameters, 
            boolean linearTransform)
    {
        super(model);
        this.hyperParameters=hyperParameters;
        
        // Create the log evidence object to work from:
        if(userLogEvidence!=null) objectiveFunction=userLogEvidence;
        else objectiveFunction=new NegLogPosteriorHyperParametersLinearGaussianModels(model, hyperParameters);
        doLinearTransformation=linearTransform;
        
        // If we have no objectiveFunction free parameters, throw exception:
        if(objectiveFunction.numFree<=0) throw new IllegalArgumentException(
            "Trying to create a LinearGaussianInversionHyperParameters on a model with no hyper parameters.");

        // Create the transformed version if a linear transform is required:
        if(linearTransform) objectiveFunctionTransformed=objectiveFunction.getTransformedFunction();
        
        // Mark the current position as guaranteed:
        setGuaranteeCurrentPosition(true);
        
        // Create a new optimiser Hooke and Jeeves, or use the provided one:
        if(userOptimizer==null) optimizer=new HookeAndJeeves(doLinearTransformation?(Function)objectiveFunctionTransformed:objectiveFunction);
        else { userOptimizer.setObjectiveFunction(doLinearTransformation?(Function)objectiveFunctionTransformed:objectiveFunction); optimizer=userOptimizer; }
        
        // Init the optimiser at the current position:
        reinitOptimizerAtCurrentPosition();
    }
    
    /**
     * Reinitialise the optimiser at the current position.
     */
    public void reinitOptimizerAtCurrentPosition()
    {
        double[] x=objectiveFunction.getFree();
        double v=objectiveFunction.eval(x);
        if(Double.isNaN(v) || (Double.isInfinite(v) && v<0))
            throw new ArithmeticException("Optimister initialisation at position with invalid evaluation ("+v+").");
        else if(Double.isInfinite(v) && v>0)
            System.err.println("WARNING: Optimister initialisation at position which evaluates as impossible (+ve Infinity). This will most likely not go anywhere.");
        latestLogEvidence=-v;
        optimizer.init(doLinearTransformation?objectiveFunctionTransformed.transform(x):x,v);
    }

    /**
     * Replace the current optimiser with a new one. The optimiser is initialised at the
     * current position for the model.
     */
    public void setOptimizer(IOptimizer optimizer)
    {
        this.optimizer=optimizer;
        optimizer.setObjectiveFunction(doLinearTransformation?(Function)objectiveFunctionTransformed:objectiveFunction);
        double[] x=objectiveFunction.getFree();
        optimizer.init(doLinearTransformation?objectiveFunctionTransformed.transform(x):x, objectiveFunction.eval(x));
    }
    
    /**
     * Returns the optimiser we are using. This is likely to be in transformed coordinates
     * which could indicate difficulties for violations of hard limits, etc. Be warned.
     * @see #getObjectiveFunction()
     * @see #getObjectiveFunctionTransformed()
     */
    public IOptimizer getOptimizer() { return optimizer; }

    /**
     * Run the optimiser for one iteration.
     */
    @Override
    public void refine()
    {
        optimizer.refine();
        latestLogEvidence=-optimizer.getObjectiveFunction().eval(optimizer.getCurrentPos());
        report();
        numRefinements++;
    }

    /**
     * Report progress of inversion:
     */
    protected void report()
    {
        if(report!=null)
        {
            report.addSequenceValue(logPdfItem,-optimizer.getCurrentValue(),numRefinements);
            reportReportObjects(numRefinements);
        }
    }

    /**
     * Dumps the parameter information to system.out
     * @see LogPosteriorHyperParametersLinearGaussianModels#dumpParameterInformation(OpFuncLinearTransform)
     */
    public void dumpParameterInformation()
    {
        objectiveFunction.dumpParameterInformation(doLinearTransformation?objectiveFunctionTransformed:null);
    }
    
    /**
     * The last set of free space coordinates, in the native coordinate space of the graph
     * inversion.
     */
    public double[] getFree()
    {
        return objectiveFunction.getFree();
    }

    /**
     * Returns the latest estimate of the log evidence.
     */
    public double logEvidence()
    {
        return latestLogEvidence;
    }

    /**
     * Returns the current values of the hyper parameters.
     */
    public double[] getHyperParameters() { return getNodeValues(hyperParameters); }
    
    /**
     * Returns a copy of the values of each of the given nodes. Currently supports all
     * combinations of DoubleValue and DoubleArray nodes.
     */
    public static double[] getNodeValues(Node[] nodes)
    {
        DynamicDoubleArray values=new DynamicDoubleArray();
        for(int i=0; i<nodes.length; i++)
        {
            Node node=nodes[i];
            if(node instanceof DoubleValue) values.add(((DoubleValue)node).getDouble());
            else if(node instanceof DoubleArray)
            {
                double[] array=((DoubleArray)node).getDoubleArray();
                for(int j=0; j<array.length; j++) values.add(array[j]);
            }
        }
        return values.getTrimmedArray();
    }
    
    /**
     * Sets the values of each of the given nodes from a given array. Currently supports all
     * combinations of DoubleValue and DoubleArray nodes. If any DoubleValue or DoubleArray
     * node is not writeable then an exception is thrown.
     */
    public static void setNodeValues(Node[] nodes, double[] values)
    {
        int index=0;
        for(int i=0; i<nodes.length; i++)
        {
            Node node=nodes[i];
            if(node instanceof DoubleValue)
            {
                ((DoubleValueWriteable)node).setDouble(values[index]);
                index++;
            }
            else if(node instanceof DoubleArray)
            {
                double[] array=new double[((DoubleArray)node).getDoubleArray().length];
                for(int j=0; j<array.length; j++)
                {
                    array[j]=values[index];
                    index++;
                }
                ((DoubleArrayWriteable)node).setDoubleArray(array);
            }
        }
    }
}
