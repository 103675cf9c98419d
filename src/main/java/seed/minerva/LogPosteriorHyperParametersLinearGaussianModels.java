package seed.minerva;

import garlenex.DynamicDoubleArray;

import java.util.ArrayList;
import java.util.List;

import oneLiners.OneLiners;

import seed.digeom.FunctionND;
import seed.digeom.FunctionWithDryEval;
import seed.digeom.RectangularDomain;
import seed.digeom.operators.function.OpFuncLinearTransform;

/**
 * The log-posterior (up to a constant) that the hyper-parameters of a linear Gaussian model are 
 * correct. This is calculated using the LinearGaussianInversion class's estimation of the log evidence and
 * the log prior of each of the parameters provided.
 * 
 */
public class LogPosteriorHyperParametersLinearGaussianModels extends FunctionND implements FunctionWithDryEval
{
    /**
     * When testing the validity of the transformed parameter space, if the the transform back from the lower limit
     * does not lie inside the real lower limit fails then we start to look for points with in the transformed space
     * near by. This is the maximum size of the margin (in the transformed space) we will look in. 
     */
    public static final double hardLimitsNumericalPrecisionMarginMax=1e-5;
    
    /**
     * The number of steps to use when testing for consistent upper and lower limits due to numerical precision
     * on the backward transform stage in getTransformedFunction(). 
     */
    public static final int hardLimitsNumericalPrecisionMarginSteps=1000;

    /**
     * The total graph model.
     */
    protected GraphicalModel model;
    
    /**
     * The hyper parameter nodes we are using instations of.
     */
    protected List<ProbabilityNode> free;
    
    /**
     * The number of free parameters (the sum of all free nodes)
     */
    int numFree; 
    
    /**
     * The number of times the function has been evaluated. 
     */
    protected int numFunctionEvaluations=0;

    /**
     * The parameter names of the free parameters.
     * Length of numFree.
     */
    private String[] pNames;
    
    /**
     * The hard limits for each free parameter.
     * Size is numFree x 2.
     */
    private double[][] hardLimits;
    
    /**
     * The typical ranges for each free parameter.
     * Size is numFree x 2.
     */
    private double[][] typicalRanges;

    /**
     * Constructor.
     * @param model
     * @param hyperParameters Nodes containing the hyper parameters to use, by default, these
     * parameters should be set to their 'forward' values prior to running the optimiser and
     * it is also the wise to update the model.
     * The nodes should also have sensible typical ranges and hard limits to protect against illegal 
     * ranges which compute. The parameters which are 'random' (i.e. not the given parameters 
     * or hyper parameters) can typically be left at their prior values, though checking iteratively
     * that these follow the distributions of the hyper parameters inverted for is a good idea.
     */
    public LogPosteriorHyperParametersLinearGaussianModels(GraphicalModel model,ProbabilityNode[] hyperParameters)
    {
        this.model=model;
        free=new ArrayList<ProbabilityNode>();
        for(int i=0; i<hyperParameters.length; i++)
            free.add(hyperParameters[i]);
        numFree=0; for(ProbabilityNode node : free) numFree+=node.dim();
        collectParameterNames();
        collectHardLimits();
        collectTypicalRanges();
        setDomain(new RectangularDomain(hardLimits,pNames));
    }
    
    /**
     * Collects the names of each parameter, one for each dimension of the univariate nodes and each
     * dimension of each of the multivariate nodes.
     * Sets pNames.
     */
    private void collectParameterNames()
    {
        pNames=new String[numFree];
        int index=0;
        for(ProbabilityNode node : free)
        {
            String nodePath=node.getPath();
            if(node.isUnivariate()) pNames[index++]=nodePath;
            else for(int i=0; i<node.dim(); i++) pNames[index++]=nodePath+"_"+i;
        }
    }
    
    /**
     * Collects the lower and upper hard limits of each graph parameter.
     * Sets hardLimits.
     */
    private void collectHardLimits()
    {
        hardLimits=new double[numFree][2];
        int index=0;
        for(ProbabilityNode node : free)
        {
            if(node.isUnivariate())
            {
                // If possible, get hard limits set on the parameter:
                if(node instanceof TruncatedDistribution)
                {
                    double hl[][]=((TruncatedDistribution)node).getHardLimits();
                    hardLimits[index][0]=hl[0][0];
                    hardLimits[index][1]=hl[0][1];
                    if(Double.isNaN(hardLimits[index][0]) || Double.isNaN(hardLimits[index][1]) || hardLimits[index][0]>=hardLimits[index][1])
                        throw new RuntimeException("Invalid (graph space) hard limits for parameter "+index
                        +"("+pNames[index]+"): "+hardLimits[index][0]+" < x_"+index+" < "+hardLimits[index][1]);
                }
                // Otherwise, assume unbounded parameter:
                else
                {
                    hardLimits[index][0]=Double.NEGATIVE_INFINITY;
                    hardLimits[index][1]=Double.POSITIVE_INFINITY;
                }
                index++;
            }
            else
            {
                Multivariate n=(Multivariate)node;
                // If this is a bounded distribution, get the bounds:
                if(node instanceof TruncatedDistribution)
                {
                    double hl[][]=((TruncatedDistribution)node).getHardLimits();
                    for(int i=0; i<hl.length; i++)
                    {
                        int j=index+i;
                        hardLimits[j][0]=hl[i][0];
                        hardLimits[j][1]=hl[i][1];
                        if(Double.isNaN(hardLimits[j][0]) || Double.isNaN(hardLimits[j][1]) || hardLimits[j][0]>=hardLimits[j][1])
                            throw new RuntimeException("Invalid (graph space) hard limits for parameter "+j
                            +"("+pNames[j]+"): "+hardLimits[j][0]+" < x_"+j+" < "+hardLimits[j][1]);
                    }
                }
                // Otherwise, assume unbounded:
                else for(int i=0; i<n.dim(); i++)
                {
                    int j=index+i;
                    hardLimits[j][0]=Double.NEGATIVE_INFINITY;
                    hardLimits[j][1]=Double.POSITIVE_INFINITY;
                }
                index+=n.dim();
            }
        }
    }
    
    /**
     * Collect typical ranges of parameters from the model node.
     */
    public void collectTypicalRanges()
    {
        typicalRanges=new double[numFree][2];
        int index=0;
        for(ProbabilityNode n : free)
        {
            double[][] range=n.getTypicalRange();
            for(int i=0; i<range.length; i++)
            {
                if(Double.isNaN(range[i][0]) || Double.isNaN(range[i][1]) || range[i][0]>=range[i][1])
                    throw new RuntimeException("Invalid typical range for parameter "+i
                            +"("+n.getPath()+"): "+range[i][0]+" < x_"+i+" < "+range[i][1]);
                typicalRanges[index][0]=range[i][0];
                typicalRanges[index][1]=range[i][1];
                index++;
            }
        }
    }
    
    /**
     * Returns a version of this function which is linearly transformed.
     */
    public OpFuncLinearTransform getTransformedFunction()
    {
        // Find the scale and offset to use for linear tranform taking +/-1 from middle
        // of the region to the edges of the typical ranges of the parameters:
        double[] scale=new double[numFree];
        double[] offset=new double[numFree];
        for(int i=0; i<numFree; i++)
        {
            // Find size and middle of interval:
            double s=(typicalRanges[i][1]-typicalRanges[i][0])/2;
            double m=(typicalRanges[i][0]+typicalRanges[i][1])/2;
            scale[i]=1/s;
            offset[i]=-m/s;
        }
        // Set up the transformed function using a linear transform of the typical ranges:
        OpFuncLinearTransform transformedFunc=new OpFuncLinearTransform(this,scale,offset);
        // Set the domain to be the transformed hard limits:
        double[][] hlTransformed=getTransformedHardLimits(transformedFunc);
        transformedFunc.setDomain(new RectangularDomain(hlTransformed,pNames));
        return transformedFunc;
    }
    
    /**
     * Work out the transformed hard limit cube which, when transformed back produces
     * points just inside the real hard limits. This searches in a small region for
     * points in the transformed space which transform back correctly. Throws an
     * ArithmeticException if a sensible transformed limit is not possible within
     * hardLimitsNumericalPrecisionMarginMax.
     * @param transformedFunc A function which has had a linear transform applied to it,
     * if any of the lower or upper hard limits cannot be set precisely such that they
     * trasform back correctly, then the nearest transformed value found which does is used.
     */
    private double[][] getTransformedHardLimits(OpFuncLinearTransform transformedFunc)
    {
        double[][] hlRealTransposed=OneLiners.transpose(hardLimits);
        double[][] hlTrans=new double[numFree][2];
       
        /*
         * The starting point for finding a point which transforms back into the
         * lower real hard limits. If this doesn't work then search for a better
         * point inwards a bit at a time.
         */
        double[] low=transformedFunc.transform(hlRealTransposed[0]);
        
        for(int i=0; i<numFree; i++)
        {
            /*
             * Check that low transforms back into the hardlimits for this position, if not, then
             * go searching in that dimension up to a limit of hardLimitsNumericalPrecisionMarginMax:
             */ 
            double[] xTrans=new double[numFree];
            xTrans[i]=low[i];
            double[] xReal=transformedFunc.transformBack(xTrans);
            if(xReal[i]>=hardLimits[i][0]) hlTrans[i][0]=low[i];
            else
            {
                xTrans[i]=low[i]+hardLimitsNumericalPrecisionMarginMax;
                xReal=transformedFunc.transformBack(xTrans);
                if(xReal[i]<hardLimits[i][0]) throw new ArithmeticException(
                        "Maximum margin ("+hardLimitsNumericalPrecisionMarginMax+") exceeded trying to find"
                        +" a the nearest value to the transformed lower hardLimit which transform back"
                        +" correctly for param "+i+" ("+pNames[i]+")");
                
                // Do a binary search to find the nearest transformed value whose transform back is
                // still inside hard limits:
                double margin0=0, margin1=hardLimitsNumericalPrecisionMarginMax;
                for(int step=0; step<hardLimitsNumericalPrecisionMarginSteps; step++)
                {
                    double margin=(margin0+margin1)/2;
                    if(margin<=margin0 || margin>=margin1) break;
                    xTrans[i]=low[i]+margin;
                    xReal=transformedFunc.transformBack(xTrans);
                    if(xReal[i]<hardLimits[i][0]) margin0=margin;
                    else margin1=margin;
                }
                hlTrans[i][0]=low[i]+margin1;
            }
        }
        
        /*
         * The starting point for finding a point which transforms back into the
         * upper real hard limits. If this doesn't work then search for a better
         * point inwards a bit at a time.
         */
        double[] high=transformedFunc.transform(hlRealTransposed[1]);

        for(int i=0; i<numFree; i++)
        {
            /*
             * Check that high transforms back into the hardlimits for this position, if not, then
             * go searching in that dimension up to a limit of hardLimitsNumericalPrecisionMarginMax:
             */ 
            double[] xTrans=new double[numFree];
            xTrans[i]=high[i];
            double[] xReal=transformedFunc.transformBack(xTrans);
            if(xReal[i]<=hardLimits[i][1]) hlTrans[i][1]=high[i];
            else
            {
                xTrans[i]=high[i]-hardLimitsNumericalPrecisionMarginMax;
                xReal=transformedFunc.transformBack(xTrans);
                if(xReal[i]>hardLimits[i][1]) throw new ArithmeticException(
                        "Maximum margin ("+hardLimitsNumericalPrecisionMarginMax+") exceeded trying to find"
                        +" a the nearest value to the transformed upper hardLimit which transform back"
                        +" correctly for param "+i+" ("+pNames[i]+")");

                // Do a binary search to find the nearest transformed value whose transform back is
                // still inside hard limits:
                double margin0=0, margin1=hardLimitsNumericalPrecisionMarginMax;
                for(int step=0; step<hardLimitsNumericalPrecisionMarginSteps; step++)
                {
                    double margin=(margin0+margin1)/2;
                    if(margin<=margin0 || margin>=margin1) break;
                    xTrans[i]=high[i]-margin;
                    xReal=transformedFunc.transformBack(xTrans);
                    if(xReal[i]>hardLimits[i][1]) margin0=margin;
                    else margin1=margin;
                }
                hlTrans[i][1]=high[i]-margin1;
            }
        }
        
        return hlTrans;
    }

    /**
     * Returns string array of parameter names. If function is transformed, these names should be the same.
     */
    public String[] getParameterNames() { return pNames; }

    /**
     * Returns the typical ranges array, size numFree x 2.
     */
    public double[][] getTypicalRanges() { return typicalRanges; }

    /**
     * Returns the hard limits array, size numFree x 2.
     */
    public double[][] getHardLimits() { return hardLimits; }

    /**
     * Returns the typical ranges array, size nNames x 2 of the given list of parameter names
     * (in the same order). A {0,0} entry is included if the parameter name cannot be found in
     * this function.
     */
    public double[][] getTypicalRanges(String[] names) 
    {
        double[][] ranges=new double[names.length][2];
        for(int i=0; i<names.length; i++)
        for(int j=0; j<pNames.length; j++)
            if(names[i].equals(pNames[j]))
            { ranges[i]=typicalRanges[j]; break; }
        return ranges;
    }

    /**
     * Performs an eval like eval(double[]), only just sets the positions of the free parameters
     * to that of the given coords array. This can be used to assess whether the model arrives at
     * a given position without assessing the function value in the region as well (which can be
     * time consuming).
     */
    public void dryEval(double[] x)
    {
        setFree(x);
    }

    /**
     * Evaluates and returns the log of the likelihood+prior (log posterior) that the given coordinates 
     * represent the true parameters of the model. 
     */
    @Override
    public double eval(double[] x)
    {
        setFree(x);
        model.broadcastChanges();
        double logPriorHyperParameters=logPriorHyperParameters();
        if(logPriorHyperParameters<=-1e20) return -1e20;
        LinearGaussianInversion linv=new LinearGaussianInversion(model);
        numFunctionEvaluations++;
        return linv.logEvidence()+logPriorHyperParameters;
    }
    
    /**
     * Returns the log prior (summed if more than one) of the hyper parameters. The prior for each
     * is obtained using node.logpdf() with the current value. Free hyper parameters can be of any
     * dimension.
     */
    public double logPriorHyperParameters()
    {
		double logPdf = 0;
		for(ProbabilityNode node : free)
		{
			logPdf+=node.logpdf();
			// abort loop early if it the probability is too low...
			if(logPdf<=-1e20 )
				break;
		}
        return logPdf;
    }

    /**
     * How many times eval(double[]) has been called.
     */
    public int numFunctionEvaluations() { return numFunctionEvaluations; }
    
    /**
     * Sets all the free parameters (scanning in order of the free parameter list). The first
     * parameter of the coordinates array corresponds to the first element of the first Node 
     * in free. The next coordinate apples to the next element (or the next node, if the first is 
     * univariate) and so on.
     */
    protected void setFree(double[] x)
    {
        int index=0;
        for(ProbabilityNode node : free)
        {
            if(node.isUnivariate())
            {
                ((Univariate)node).setDouble(x[index]);
                index++;
            }
            else
            {
                Multivariate n=(Multivariate)node;
                double[] xval=new double[node.dim()];
                for(int j=0; j<xval.length; j++) xval[j]=x[index+j];
                n.setDoubleArray(xval);
                index+=xval.length;
            }
        }
    }
        
    /**
     * Returns an array containing the parameter values of the free parameters, scanning in
     * the order of the free parameter list.
     */
    protected double[] getFree()
    {
        DynamicDoubleArray values=new DynamicDoubleArray();
        for(Node node : free)
        {
            if(node instanceof Univariate) values.add(((Univariate)node).getDouble());
            else if(node instanceof Multivariate)
            {
                double[] array=((Multivariate)node).getDoubleArray();
                for(int j=0; j<array.length; j++) values.add(array[j]);
            }
        }
        return values.getTrimmedArray();
    }

    /**
     * This is a parameter info list that belongs to this function rather than any
     * transformed version of this function. 
     * @param tranformedFunc A transformed version of this function whose domain defines 
     * reasonable bounds of the parameters to dump. This can be null.
     */
    public void dumpParameterInformation(OpFuncLinearTransform tranformedFunc)
    {
        System.out.println(
            "-----------------------------------\n"
            +"Minerva graph free parameter space:\n"
            +getParameterInformation(tranformedFunc)
            +"-----------------------------------\n");
    }
    
    /**
     * Returns string containing a list of parameters, value, soft limits and hard limits. 
     * <p>
     * The soft limits are the points -1 and +1 in the transformed space - to get the real
     * values, these are transformed back (in the case where a transformed function has been
     * supplied). If a transformed function is not supplied, the values default to -1 and +1. 
     * @param tranformedFunc A transformed version of this function whose domain defines 
     * reasonable bounds of the parameters to dump. This can be null.
     */
    public String getParameterInformation(OpFuncLinearTransform tranformedFunc)
    {
        double[] current=getFree();
        double[][] softLimits=new double[2][current.length];
        // Set soft limits to -1 and +1 in transformed space:
        for(int i=0; i<current.length; i++)
        {
            softLimits[0][i]=-1;
            softLimits[1][i]=1;
        }
        if(tranformedFunc!=null)
        {
            softLimits[0]=tranformedFunc.transformBack(softLimits[0]);
            softLimits[1]=tranformedFunc.transformBack(softLimits[1]);
        }
        
        StringBuffer infoStr=new StringBuffer("Name\tValue\t(-1 xformed.)\t(+1 xformed.)\tLow hard\tHigh hard\n");
        for(int i=0; i<current.length; i++) 
            infoStr.append( 
                pNames[i]+"\t"
                +current[i]+"\t"
                +softLimits[0][i]+"\t"
                +softLimits[1][i]+"\t"
                +hardLimits[i][0]+"\t"
                +hardLimits[i][1]+"\n");
        infoStr.append("\n");
        
        return infoStr.toString();
    }
    
    /** 
     * Returns a string containing a list of the free parameter node paths, their dimension
     * and the free space index of their first element (subsequent free space indexes are 
     * incremental for each node in order of the free list.) Each line is tab separated:
     * startIndex, dim, path.
     */
    public String freeParamPathList()
    {
        String pList="";
        int i=0;
        for(ProbabilityNode n : free)
        {
            pList+=i+"\t"+n.dim()+"\t"+n.getPath()+"\n";
            i+=n.dim();
        }
        return pList;
    }
    
    /** 
     * Returns an array list of the free nodes which control this function.
     */
    public List<ProbabilityNode> getFreeNodes() { return free; }
    
    /** 
     * Returns the dimension of the domain of this function (the total dimension of all the
     * parameters it controls).
     */
    public int domainDim() { return numFree; }

	public GraphicalModel getModel()
    {
        return model;
    }
	
    /**
     * Checks if the given vector pos violates the hard limits of this inversion.
     * It will return false if all hard limits are satisfied and true if adjustment was necessary.
     * If <code>warn</code>, a warning is printed on System.err for each limit which is broken.
     */
    public boolean forceIntoLimits(boolean warn, double[] pos)
    {
        return forceIntoLimits(null, pos, warn);
    }

    /**
     * Checks if the given vector pos violates the hard limits of this inversion.
     * It will return false if all hard limits are satisfied and true if adjustment was necessary.
     * If <code>warn</code>, a warning is printed on System.err for each limit which is broken.
     * A null tranformedFunc uses the hard limits of this function, otherwise the hard limit 
     * set on the tranformedFunc domain is used.
     */
    public boolean forceIntoLimits(OpFuncLinearTransform tranformedFunc, double[] pos, boolean warn)
    {
        return forceIntoLimits(tranformedFunc, pos, warn, Double.NaN);
    }
    
    /**
     * Checks if the given vector pos violates the hard limits of this inversion.
     * It will return false if all hard limits are satisfied and true if adjustment was necessary.
     * If <code>warn</code>, a warning is printed on System.err for each limit which is broken.
     * If <code>overshoot</code> is not NaN, then the new value for each overshooot parameter is set 
     * this much inside the lower/upper hard limit (or the centre of the bounds if the lower/upper
     * overlap after adding the overshoot.) A null tranformedFunc uses the hard limits of this 
     * function, otherwise the hard limit set on the tranformedFunc domain is used.
     */
    public boolean forceIntoLimits(OpFuncLinearTransform tranformedFunc, double[] pos, boolean warn, double overshoot)
    {
        double[][] hardLimits=(tranformedFunc==null
                ?this.hardLimits
                :tranformedFunc.getDomain().getRectangularBounds());
        
        boolean forced=false;
        for(int i=0; i<pos.length; i++)
        {
            double lLim=hardLimits[i][0]+(Double.isNaN(overshoot)?0:overshoot),
                uLim=hardLimits[i][1]-(Double.isNaN(overshoot)?0:overshoot);
            if(lLim>=uLim)
            {
                System.err.println("WARNING: Trying to force into limits, but overshoots for parameter "+i
                        +"('"+pNames[i]+"') overlap, forcing to central value.");
                pos[i]=(lLim+uLim)/2;
                forced=true;
            }
            else if(pos[i]<lLim)
            {
                if(warn) System.err.println("WARNING: Forcing parameter "+i+"('"+pNames[i]
                    +"') above lower limit. !("
                    +hardLimits[i][0]+" < "+pos[i]+" < "+hardLimits[i][1]+")");
                pos[i]=lLim;
                forced=true;
            }
            else if(pos[i]>uLim)
            {
                if(warn) System.err.println("WARNING: Forcing parameter "+i+"('"+pNames[i]
                    +"') below upper limit. !("
                    +hardLimits[i][0]+" < "+pos[i]+" < "+hardLimits[i][1]+")");
                pos[i]=uLim;
                forced=true;
            }
        }
        return forced;
    }
}
