package seed.minerva;

import garlenex.DynamicIntArray;

import java.util.ArrayList;
import java.util.List;

import seed.matrix.BlockSparseMatrix;
import seed.matrix.CholeskyDecomposition;
import seed.matrix.DenseMatrix;
import seed.matrix.DiagonalMatrix;
import seed.matrix.LowerSymmetricDenseMatrix;
import seed.matrix.Mat;
import seed.matrix.Matrix;
import seed.matrix.RowwiseSparseMatrix;
import seed.minerva.support.EvecAlignedTGaussGibbs;

/**
 * Linear Gaussian inversion of a graphical model.
 * 
 * - Construction makes some assumptions about the form of the Bayes model
 * returned by getModel(): all parameters and observations must be normal
 * and the priors must not be hierarchical.
 * - Call {@link #refine()} to construct M (by perturbing each parameter) and
 * calculate the posterior mean, which is then set in the model.
 * - Use {@link #sample()} to draw samples from the posterior distribution,
 * or {@link #sampleTruncatedInit(int)} and {@link #sampleTruncated()} for
 * truncated priors.
 */
public class LinearGaussianInversion extends AbstractInversion {
	
	//Graph structure bits & objects:
	List<ProbabilityNode> observations;
	List<ProbabilityNode> parameters;
	
	/**
	 * Flattened parameter and data lengths. Every vector and matrix here follows the node lists,
	 * with each node's entries in sequence.
	 */
	int dim;
	int ndata;
	/**
	 * When true, covDInv is null and covDInvDiag holds the data precisions.
	 */
	boolean dcovIsDiagonal;
	boolean dropNonGaussianParams;

	private String inversionName = "Linear Inversion";
	private boolean enableTiming = false;
	
	//Matrices & vectors for inverse:
	/**
	 * Constant model response, i.e. the prediction with all parameters at zero.
	 */
	Matrix C;
	/**
	 * Determine sensivity of model to parameter perturbations. Each row holds
	 * data point, and each column contributing parameter.
	 */
	Matrix M;
	/**
	 * Column vector of measured data.
	 */
	Matrix D;
	
	/**
	 * M^T times the inverse data covariance, dim x ndata, rebuilt together with the posterior
	 * covariance.
	 */
	Matrix MtcovDInv;
	/**
	 * Full data covariance inverse. 
	 */
	Matrix covDInv;
	/**
	 * Full data covariance. 
	 */
	Matrix dataCov;
	/**
	 * Full inverse of prior covariance. 
	 */
	Matrix covPriorInv;

	Matrix priorMean;
	
	/**
	 * Posterior mean.
	 */
	Matrix posteriorMean;
	/**
	 * Posterior (parameter) covariance.
	 */
	Matrix posteriorCov;
	/**
	 * Lower terms of posterior cholesky decomposition (A=LL^T).
	 */
	Matrix choleskyLower;

	/**
	 * Inverse of diagonals of data covariance. 
	 */
	double[] covDInvDiag;
	/**
	 * Diagonals of data covariance. 
	 */
	double[] dataCovDiag;
	
	/**
	 * Step used to shift each parameter when building M. A step of zero gives NaN or infinite
	 * entries.
	 */
	double parameterUnitForResponseFactors = 1.0;
	
	private boolean isTruncated = false;
	
	private boolean sparseM = false;

	/**
	 * While true, M, priorMean and covPriorInv hold the reduced set, and the _orig fields hold the
	 * full one.
	 */
	private boolean usingReducedParameterSet = false;
	Matrix M_orig = null;
	Matrix priorMean_orig = null;
	Matrix covPriorInv_orig = null;
	/**
	 * Ascending positions in the full flattened parameter vector that the reduced inversion keeps.
	 */
	int[] keepIndicies = null;

	/**
	 * Constructs LinearGaussianInversion object and analyses the model to
	 * do setup (get dimensionality, and determine the structure of the
	 * prior covariance). The model shall remain structurally unchanged until
	 * a new object is created (so you can refine() more than once if the model
	 * didn't change, or call broadcastChanges()).
	 * 
	 * Equivalent to calling the three-argument constructor with false and null.
	 * 
	 * @param model
	 *            - the GraphicalModel to invert
	 * @see #LinearGaussianInversion(GraphicalModel, boolean, String)
	 */
	public LinearGaussianInversion(GraphicalModel model){
		this(model, false, null);
	}
	
	/**
	 * Constructs LinearGaussianInversion object and analyses the model to
	 * do setup (get dimensionality, and determine the structure of the
	 * prior covariance). The model shall remain structurally unchanged until
	 * a new object is created (so you can refine() more than once if the model
	 * didn't change, or call broadcastChanges()). Equivalent to
	 * {@link #LinearGaussianInversion(GraphicalModel, boolean, String)} with name
	 * set to null.
	 * 
	 * @param model
	 *            - the GraphicalModel to invert
	 * @param dropNonGaussianParams
	 *            - Flag to enable ignoring of non-Gaussian parameters. The
	 *            default is to throw a MinervaRuntimeException when one is
	 *            encountered.
	 * @see #LinearGaussianInversion(GraphicalModel, boolean, String)
	 */
	public LinearGaussianInversion(GraphicalModel model, boolean dropNonGaussianParams){
		this(model, dropNonGaussianParams, null);
	}

	/**
	 * Constructs LinearGaussianInversion object and analyses the model to
	 * do setup (get dimensionality, and determine the structure of the
	 * prior covariance). The model shall remain structurally unchanged until
	 * a new object is created (so you can refine() more than once if the model
	 * didn't change, or call broadcastChanges()).
	 * 
	 * @param model
	 *            - the GraphicalModel to invert
	 * @param dropNonGaussianParams
	 *            - Flag to enable ignoring of non-Gaussian parameters. The
	 *            default is to throw a MinervaRuntimeException when one is
	 *            encountered.
	 * @param inversionName
	 *            - If not null, this name is used when printing diagnostic
	 *            messages instead of the default.
	 */
	public LinearGaussianInversion(GraphicalModel model,
			boolean dropNonGaussianParams, String inversionName){
		super(model);
		this.dropNonGaussianParams = dropNonGaussianParams;
		if(inversionName != null){
			this.inversionName = inversionName;
		}
		tic();
		
		// Nodes are read only after broadcastChanges, and checkModel relies on this.
		model.broadcastChanges();
		observations = model.getObservedNodes();
		parameters = model.getUnobservedNodes();
		checkModel();
		dim = dim();
		ndata = ndata();
		
		// A model with no observed entries cannot be inverted.
		if(ndata <= 0){
			throw new IllegalArgumentException("No data points to invert.");
		}
		
		tocOut("constructor");
	}
	
	public void setEnableTiming(boolean enableTiming) {
		this.enableTiming = enableTiming;
	}
	
	/**
	 * Performs inversion (only needed once for a given inversion configuration),
	 * which calculates mean of posterior then sets parameters to that
	 * state. Sampling can be done from this point. The generated state is
	 * discarded at next refine...() call.
	 */
	public void refine(){
		// Clears the reduced-set flag and puts the full M and prior back before anything else uses
		// them.
		if (usingReducedParameterSet) {
			restoreStateReducedParameterSet();
		}
		createBaseParameters();
		createPosteriorCov();
		
		tic();
		
		// Posterior mean of the linear Gaussian model: mu_post = mu_prior + Sigma_post * M^T *
		// covD^-1 * (D - C - M*mu_prior). MtcovDInv and posteriorCov must already be built from
		// the current M, data covariance and prior.
		Matrix MPriorMean = M.times(priorMean);
		Matrix DCPMean = D.minus(C).minus(MPriorMean);
		Matrix MtDCovDCPMean = MtcovDInv.times(DCPMean);
		Matrix PoCovMtDCovDCPMean = posteriorCov.times(MtDCovDCPMean);
		posteriorMean = priorMean.plus(PoCovMtDCovDCPMean);
		
		tocOut("posteriorMean");
		
		setParameters(posteriorMean.getFlatArray());
		model.broadcastChanges();
		// Both depend on the posterior just replaced. The Cholesky factor is rebuilt on the next
		// sample(), and truncated sampling needs a new sampleTruncatedInit().
		choleskyLower = null;
		truncatedSampler = null;
	}

	/**
	 * Re-reads the node lists and rebuilds D, M, C, the prior and the data covariance. M must come
	 * before C, because C subtracts M times the current parameters from the prediction. checkModel
	 * must come before dim() and ndata(), so dropped non-normal parameters are not counted.
	 */
	private void createBaseParameters() {
		getModel().broadcastChanges();
		tic();
		observations = model.getObservedNodes();
		parameters = model.getUnobservedNodes();
		checkModel();
		dim = dim();
		ndata = ndata();
		tocOut("refine-init");

		createD();
		createM();
		createC();
		createPrior();
		try{
			createCovDInv();
		}catch(Exception ex){
			if(ex instanceof MinervaRuntimeException){
				throw (MinervaRuntimeException)ex;
			}else{
				ex.printStackTrace();
				throw new MinervaRuntimeException(
						"Could not inverse covariance matrix for data.");
			}
		}
	}

	private void createPrior() {
		createPriorMean();
		try{
			createCovPriorInv();
		}catch(Exception ex){
			if(ex instanceof MinervaRuntimeException){
				throw (MinervaRuntimeException)ex;
			}else{
				ex.printStackTrace();
				throw new MinervaRuntimeException(
						"Could not inverse prior covariance matrix.");
			}
		}
	}
	
	/**
	 * Allows user to specify prior mean and inverse covariance. Recalculates
	 * the posterior after setting the given fields (leaving M, and the data
	 * and data covariance unchanged). Null arguments keep the current values.
	 * 
	 * @param _priorMean
	 * @param _covPriorInv
	 */
	public void refineWithNewPrior(double[] _priorMean, double[][] _covPriorInv){
		if (usingReducedParameterSet) {
			restoreStateReducedParameterSet();
		}
		// A null argument keeps the current value. priorMean must have dim entries and is stored
		// as a column vector. M, C, D and the data covariance are reused.
		if(_priorMean != null){
			priorMean = new DenseMatrix(new double[][]{_priorMean}).transpose();
		}
		if(_covPriorInv != null){
			// TODO (?) Checking that it is diagonal and storing as such?
			covPriorInv = new LowerSymmetricDenseMatrix(_covPriorInv);
		}
		
		createPosteriorCov();
		tic();
		
		Matrix MPriorMean = M.times(priorMean);
		Matrix DCPMean = D.minus(C).minus(MPriorMean);
		Matrix MtDCovDCPMean = MtcovDInv.times(DCPMean);
		Matrix PoCovMtDCovDCPMean = posteriorCov.times(MtDCovDCPMean);
		posteriorMean = priorMean.plus(PoCovMtDCovDCPMean);
		
		tocOut("posteriorMean");
		
		setParameters(posteriorMean.getFlatArray());
		model.broadcastChanges();
		choleskyLower = null;
		truncatedSampler = null;
	}

	/**
	 * Takes current GraphicalModel to be linear and recalculates the posterior
	 * after re-constructing the prior.
	 */
	public void refineFromNewPrior(){
		if (usingReducedParameterSet) {
			restoreStateReducedParameterSet();
		}
		createPrior();
		createPosteriorCov();
		tic();

		Matrix MPriorMean = M.times(priorMean);
		Matrix DCPMean = D.minus(C).minus(MPriorMean);
		Matrix MtDCovDCPMean = MtcovDInv.times(DCPMean);
		Matrix PoCovMtDCovDCPMean = posteriorCov.times(MtDCovDCPMean);
		posteriorMean = priorMean.plus(PoCovMtDCovDCPMean);

		tocOut("posteriorMean");

		setParameters(posteriorMean.getFlatArray());
		model.broadcastChanges();
		choleskyLower = null;
		truncatedSampler = null;
	}

	/**
	 * Performs inversion using a subset of the parameters.
	 *
	 * @param parameterSubset The model parameters to use
	 * @param keepIndiciesForSubsetNodes Indicies of each node's parameters to use. Ordered according to parameterSubset
	 */
	public void refineUsingReducedParameterSet(ProbabilityNode[] parameterSubset, int[][] keepIndiciesForSubsetNodes) {
		// The first call saves the full M and prior. Later calls restore them first, so each
		// reduction is cut from the full matrices, never from an earlier reduction.
		if (usingReducedParameterSet) {
			restoreStateReducedParameterSet();
		} else {
			saveStateReducedParameterSet();
		}
		usingReducedParameterSet = true;
		// Setup keepIndicies using provided input
		DynamicIntArray keep = new DynamicIntArray();
		int index = 0;
		keepIndicies = null;
		// keepIndicies holds positions in the full flattened parameter vector, taken in the order
		// of parameters. A node listed in parameterSubset keeps only the local indices given for
		// it, and every other node keeps all its entries. Example: A of dim 3 then B of dim 2,
		// with subset {A} and indices {0,2}, gives keep = [0, 2, 3, 4]. Local indices outside
		// 0..dim-1 are ignored, and repeated ones are added once.
		for (ProbabilityNode node: parameters) {
			keepIndicies = null;
			// Check if we should be keeping this node's parameters and if we keep a subset of its parameters
			for (int i = 0; i < parameterSubset.length; i++) {
				if (node == parameterSubset[i]) {
					keepIndicies = keepIndiciesForSubsetNodes[i];
					break;
				}
			}
			if (keepIndicies != null) {
				// Keep a subset of this node's parameters
				for (int i = 0; i < node.dim(); i++) {
					for (int j = 0; j < keepIndicies.length; j++) {
						if (i == keepIndicies[j]) {
							keep.add(index);
							break;
						}
					}
					index++;
				}
			} else {
				// Keep all of this node's parameters
				for (int i = 0; i < node.dim(); i++) {
					keep.add(index);
					index++;
				}
			}
		}
		keepIndicies = keep.getTrimmedArray();

		// The kept prior means, in keepIndicies order, which is ascending.
		priorMean = new DenseMatrix(new double[][]{Mat.extractElems(priorMean.getFlatArray(),keepIndicies)}).transpose();
		// The prior is marginalised, not cut directly. The prior precision is inverted to a
		// covariance, reduced to the kept rows and columns, and inverted back. A Gaussian marginal
		// keeps the covariance sub-block, while cutting the precision matrix would condition on
		// the dropped parameters instead.
		Matrix covPrior = Mat.inv(covPriorInv);
		covPrior = new DenseMatrix(Mat.extractElems(covPrior.toArray(), keepIndicies, keepIndicies));
		covPriorInv = Mat.inv(covPrior);

		boolean recalculatePrior = false;
		if (recalculatePrior) {
			createPrior();
			covPrior = Mat.inv(covPriorInv);
			covPrior = new DenseMatrix(Mat.extractElems(covPrior.toArray(), keepIndicies, keepIndicies));
			covPriorInv = Mat.inv(covPrior);
			priorMean = new DenseMatrix(new double[][]{Mat.extractElems(priorMean.getFlatArray(),keepIndicies)}).transpose();
		}

		// M keeps every data row and only the kept columns. C, D and the data covariance are left
		// as they are.
		M = new DenseMatrix(Mat.extractElems(M.toArray(), Mat.linSpaceInt(0,M.getNumRows()-1,1), keepIndicies));

		createPosteriorCov();
		tic();
		
		Matrix MPriorMean = M.times(priorMean);
		Matrix DCPMean = D.minus(C).minus(MPriorMean);
		Matrix MtDCovDCPMean = MtcovDInv.times(DCPMean);
		Matrix PoCovMtDCovDCPMean = posteriorCov.times(MtDCovDCPMean);
		posteriorMean = priorMean.plus(PoCovMtDCovDCPMean);
		
		tocOut("posteriorMean");
		
		// Parameters outside the reduced set are written to the model as zero.
		setParameters(getFullParametersFromReducedSet(posteriorMean.getFlatArray()));
		model.broadcastChanges();

		usingReducedParameterSet = true;
		choleskyLower = null;
		truncatedSampler = null;
	}
	
	/**
	 * Expands a parameter array from the reduced parameter set used for
	 * inversion to the full set. Parameters not in the reduced set are zero.
	 * 
	 * @param reducedParameters
	 *            - a flat vector of parameters from the reduced set
	 * @return double[] - the full set of parameters indexed for all inversion
	 *         parameters
	 */
	private double[] getFullParametersFromReducedSet(double[] reducedParameters) {
		// The length comes from the saved full prior mean, which holds dim entries.
		double[] origParameters = new double[priorMean_orig.getFlatArray().length];
        for (int i = 0; i < keepIndicies.length; i++) {
        	origParameters[keepIndicies[i]] = reducedParameters[i];
        }
        return origParameters;
	}

	private void saveStateReducedParameterSet() {
		M_orig = M;
		priorMean_orig = priorMean;
		covPriorInv_orig = covPriorInv;
	}

	private void restoreStateReducedParameterSet() {
		M = M_orig;
		priorMean = priorMean_orig;
		covPriorInv = covPriorInv_orig;
		usingReducedParameterSet = false;
	}

	/**
	 * Takes current GraphicalModel to be linear and recalculates the posterior
	 * after re-constructing the data and data covariance.
	 */
	public void refineFromNewData(){
		if (usingReducedParameterSet) {
			restoreStateReducedParameterSet();
		}
		// C, D and the data covariance are rebuilt from the model, while M and the prior are
		// reused.
		createC();
		createD();
		createCovDInv();		
		createPosteriorCov();
		tic();

		Matrix MPriorMean = M.times(priorMean);
		Matrix DCPMean = D.minus(C).minus(MPriorMean);
		Matrix MtDCovDCPMean = MtcovDInv.times(DCPMean);
		Matrix PoCovMtDCovDCPMean = posteriorCov.times(MtDCovDCPMean);
		posteriorMean = priorMean.plus(PoCovMtDCovDCPMean);
		
		tocOut("posteriorMean");

		setParameters(posteriorMean.getFlatArray());
		model.broadcastChanges();
		choleskyLower = null;
		truncatedSampler = null;
	}

	/**
	 * From current GraphicalModel state, reconstructs C and D, then
	 * recalculates the posterior mean, using the data covariance and posterior
	 * covariance already stored. The model parameters are not changed.
	 */
	public void refineFromNewDataUseStoredDataCovariance(){
		if (usingReducedParameterSet) {
			restoreStateReducedParameterSet();
		}
		createC();
		createD();
		tic();

		Matrix MPriorMean = M.times(priorMean);
		Matrix DCPMean = D.minus(C).minus(MPriorMean);
		Matrix MtDCovDCPMean = MtcovDInv.times(DCPMean);
		Matrix PoCovMtDCovDCPMean = posteriorCov.times(MtDCovDCPMean);
		posteriorMean = priorMean.plus(PoCovMtDCovDCPMean);

		tocOut("posteriorMean");
		
		// choleskyLower is kept because posteriorCov is unchanged. The truncated sampler was built
		// from the old mean, so it is reset. The model's parameters are not updated.
		truncatedSampler = null;
	}

	/**
	 * @return double[] - parameter dim() posterior mean. Note this is the mean
	 *         EXCLUDING any truncation of the prior!
	 * @see #sampleTruncatedInit(int)
	 */
	public double[] getPosteriorMean(){
		if(isTruncated){
			System.err.println("WARNING: LinearGaussianInversion.getPosteriorMean() returning mean of non-trucated distribution for truncated inversion.");
		}
		return posteriorMean.getFlatArray();
	}
	
	/**
	 * @return double[][] - parameter dim()*dim() posterior covariance
	 */
	public double[][] getPosteriorCov(){
		return posteriorCov.toArray();
	}
	
	public Matrix getPosteriorCov_Matrix(){
		return posteriorCov;
	}
	
	/**
	 * Sets posterior mean, e.g. so you can use values calculated externally and
	 * not use {@link #refine()}. Also nullifies internal Cholesky decomposition
	 * components.
	 * 
	 * @param m - same format as from {@link #getPosteriorMean()}.
	 */
	public void setPosteriorMean(double[] m){
		// m is stored as a column vector of its own length.
		posteriorMean = new DenseMatrix(m.length, 1, m);
		choleskyLower = null;
		truncatedSampler = null;
	}
	
	/**
	 * Sets posterior (parameter) covariance, e.g. if you used externally
	 * calculated M, data covariance and prior covariance. Also nullifies
	 * internal Cholseky decomposition components.
	 * 
	 * @param c - same format as from {@link #getPosteriorCov()}
	 */
	public void setPosteriorCov(double[][] c){
		posteriorCov = new DenseMatrix(c);
		choleskyLower = null;
		truncatedSampler = null;
	}
	
	public double[][] getM(){
		return M.toArray();
	}
	
	public Matrix getM_Matrix(){
		return M;
	}
	
	/**
	 * Gets C, the response of the graph state when all parameters are zero.
	 */
	public double[] getC(){
		return C.transpose().toArray()[0];
	}
	
	/**
	 * Gets C, the response of the graph state when all parameters are zero,
	 * as Matrix object.
	 */
	public Matrix getC_Matrix(){
		return C;
	}
	
	public double[] getPriorMean(){
		return priorMean.transpose().toArray()[0];		
	}
	
	public Matrix getPriorMean_Matrix(){
		return priorMean;
	}
	
	public double[][] getPriorCovInverse(){
		return covPriorInv.toArray();		
	}
	
	public Matrix getPriorCovInverse_Matrix(){
		return covPriorInv;
	}
	
	public double[][] getDataCov(){
		return this.dataCov.toArray();
	}
	
	public Matrix getDataCov_Matrix(){
		return this.dataCov;
	}
	
	public double[] getD(){
		return D.transpose().toArray()[0];
	}
	
	public Matrix getD_Matrix(){
		return D;
	}
	
	/**
	 * Calculates dimensionality of unconstrained parameter set.
	 */
	public int dim(){
		int ret = 0;
		for(ProbabilityNode n : parameters){
			ret += n.dim();
		}
		return ret;
	}

	/**
	 * Calculates dimensionality of data.
	 */
	public int ndata(){
		int ret = 0;
		for(ProbabilityNode n : observations){
			ret += n.dim();
		}
		return ret;
	}
	
	public void checkModel(){
		// Assumes we've already done model.broadcastChanges()
		
		List<ProbabilityNode> goodParams = new ArrayList<ProbabilityNode>();
		isTruncated = false;
		// Only normal and multivariate normal parameters are kept. With dropNonGaussianParams set,
		// the others are removed from parameters and so from dim. The hierarchy test still applies
		// to every parameter, dropped or not, and any probability ancestor throws.
		for(ProbabilityNode n : parameters){
			if(n instanceof MultivariateNormal || n instanceof Normal){
				goodParams.add(n);
			}else{
				String errStr = "Model " + getModel().getName() + " not " +
						"applicable for LinearGaussianInversion: parameter '" +
						n.getPath() + "' is non-normal: " +
						n.getClass().getCanonicalName()+", removing parameter";
				if(!dropNonGaussianParams){
					throw new MinervaRuntimeException(errStr);
				}else{
					System.err.println("WARNING: "+errStr);
				}
			}
			// Truncated nodes pass the normal test. isTruncated is set only when a truncation is
			// not at its normal limit.
			if((n instanceof TruncatedMultivariateNormal 
						&& !((TruncatedMultivariateNormal)n).isNormalLimit()) 
					|| (n instanceof TruncatedNormal 
						&& !((TruncatedNormal)n).isNormalLimit())){
				isTruncated = true;
			}
			List<ProbabilityNode> probabilityAncestors = 
					getModel().getActiveProbabilityNodeAncestors(n);
			if(probabilityAncestors.size() > 0){
				throw new MinervaRuntimeException("Model " + getModel().getName() + 
						" not " +	"applicable for LinearGaussianInversion: hierarchical prior " +
						"starting at node " + n.getName());
			}
		}
		parameters = goodParams;
		
		for(ProbabilityNode n : observations){
			if(!(n instanceof MultivariateNormal || n instanceof Normal)){
				throw new MinervaRuntimeException("Model " + getModel().getName() + 
						" not applicable for LinearGaussianInversion: contains " +
						"non-normal observation:"+n.getClass().getCanonicalName());
			}
		}
	}
	
	/**
	 * Builds Sigma_post = (M^T covD^-1 M + covPriorInv)^-1 and keeps M^T covD^-1 (dim x ndata) in
	 * MtcovDInv for the mean. With a diagonal data covariance the product uses the reciprocal
	 * diagonal, so no ndata x ndata matrix is formed.
	 */
	private void createPosteriorCov() {
		long t0 = 0;
		if (enableTiming) {
			System.out.print(inversionName + ": Creating inverse posterior covariance ( M' . invCov_D . M  + invCov_P )... ");
			t0 = System.nanoTime();
		}
		if(dcovIsDiagonal){
			MtcovDInv = Mat.mul(M, true, new DiagonalMatrix(covDInvDiag), false);
		}else{
			MtcovDInv = Mat.mul(M, true, covDInv, false);
		}
		Matrix MtcovDInvM = MtcovDInv.times(M);
		Matrix t = MtcovDInvM.toDenseMatrix().plus(covPriorInv);
		if (enableTiming) {
			System.out.println("done [" + (System.nanoTime()-t0)/1000 + " us].");
			System.out.print(inversionName + ": Inverting to posterior covariance... ");
			t0 = System.nanoTime();
		}

		if (enableTiming) {
			System.out.println(inversionName + ": Time createPosteriorCov.internalMatrixAlgebra: [ms]"+(System.nanoTime()-t0)/1000000);
		}
		
		double[][] pcov = Mat.inv(t).toArray();
		if (enableTiming) {
			System.out.println("done [" + (System.nanoTime()-t0)/1000 + " us].");			
			System.out.print(inversionName + ": Symmetrising... ");
			t0 = System.nanoTime();
		}

		// The numerical inverse is symmetric only up to rounding. Averaging each pair makes both
		// triangles hold the same value before the matrix is stored as symmetric.
		for(int i = 0; i < pcov.length; i++){
			for(int j = 0; j <= i; j++){
				double m = (pcov[i][j]+pcov[j][i])/2.0;
				pcov[j][i] = pcov[i][j] = m;
			}
		}

		if (enableTiming) {
			System.out.println("done [" + (System.nanoTime()-t0)/1000 + " us].");			
			System.out.print(inversionName + ": Creating matrix object... ");
			t0 = System.nanoTime();
		}

		posteriorCov = new LowerSymmetricDenseMatrix(pcov);
		
		if (enableTiming) {
			System.out.println("done [" + (System.nanoTime()-t0)/1000 + " us].");			
			t0 = System.nanoTime();
		}
	}
	
	private void createPosteriorCholeskyDecomposition(){
		CholeskyDecomposition chol = new CholeskyDecomposition(posteriorCov);
		if(!chol.isSPD()){
			throw new RuntimeException("Posterior covariance is not SPD.");
		}
		choleskyLower = chol.getL();
	}
	
	private void createD() {
		tic();
		double[] ret = new double[ndata];
		int index = 0;
		for(ProbabilityNode n : observations){
			if(n.isUnivariate()){
				ret[index] = ((Univariate)n).getDouble();
				index++;
			}else{
				double[] v = ((Multivariate)n).getDoubleArray();
				for(int i = 0; i < v.length; i++){
					ret[index] = v[i];
					index++;
				}
			}
		}
		D = new DenseMatrix(new double[][]{ret}).transpose();
		tocOut("createD");
	}

	private void createCovDInv() {
		tic();
		
		if(MinervaSettings.getDbgLevel() > 0){
			System.out.print(inversionName + ": Inverting data matrix (" + 
					ndata + "x" + ndata + ") ... ");
		}
		
		// The diagonal path is taken only if every observation is univariate or a diagonal
		// multivariate normal. On that path covDInv stays null and covDInvDiag holds the
		// reciprocals.
		dcovIsDiagonal = true;
		for(ProbabilityNode n : observations){
			dcovIsDiagonal &= n.isUnivariate() || ((MultivariateNormal)n).isDiagonal();
		}
		
		if(dcovIsDiagonal){
			if(MinervaSettings.getDbgLevel() > 0){
				System.out.print("(Diagonal) ");				
			}
			double[] covDiag = new double[ndata];
			int row = 0;
			for(ProbabilityNode n : observations){
				if(n.isUnivariate()){
					// Univariate variance is sigma squared. A zero variance gives an infinite
					// entry in covDInvDiag.
					covDiag[row] = Math.pow(((Normal)n).sigma.getDouble(), 2.0);
					row++;
				}else{
					double[] covpDiag = ((MultivariateNormal)n).getCovDiag();
					if(covpDiag == null){
						throw new MinervaRuntimeException("No covariance matrix defined for node "+
								n.getName());
					}
					for(int i = 0; i < covpDiag.length; i++){
						covDiag[row+i] = covpDiag[i];
					}
					row += covpDiag.length;
				}
			}
			covDInvDiag = new double[ndata];
			for(int i = 0; i < ndata; i++){
				covDInvDiag[i] = 1.0 / covDiag[i];
			}
			covDInv = null;
			dataCov = new DiagonalMatrix(covDiag);
			
		}else{
			// Each node's covariance fills its own diagonal block, so covariance between different
			// observation nodes is always zero here.
			double[][] cov = new double[ndata][ndata];
			int row = 0;
			for(ProbabilityNode n : observations){
				if(n.isUnivariate()){
					cov[row][row] = Math.pow(((Normal)n).sigma.getDouble(), 2.0);
					row++;
				}else{
					if(((MultivariateNormal)n).isDiagonal()){
						double[] covpDiag = ((MultivariateNormal)n).getCovDiag();
						if(covpDiag == null){
							throw new MinervaRuntimeException("No covariance matrix defined for node "+
									n.getName());
						}
						for(int i = 0; i < covpDiag.length; i++){
							cov[row+i][row+i] = covpDiag[i];
						}
						row += covpDiag.length;
					}else{
						double[][] covp = ((MultivariateNormal)n).getCov();
						if(covp == null){
							throw new MinervaRuntimeException("No covariance matrix defined for node "+
									n.getName());
						}
						for(int i = 0; i < covp.length; i++){
							for(int j = 0; j < covp.length; j++){
								cov[row+i][row+j] = covp[i][j];								
							}
						}
						row += covp.length;
					}
				}
			}
			dataCov = new LowerSymmetricDenseMatrix(cov);
			covDInv = Mat.inv(dataCov);
			dataCovDiag = null;
			covDInvDiag = null;
		}

		if(MinervaSettings.getDbgLevel() > 0){
			System.out.println("Done.");
		}
		tocOut("createCovDInv");
	}
	
	/**
	 * Concatenates node means in observation-list order. createD and createCovDInv use the same
	 * order, so rows of D, C, M and the data covariance line up.
	 */
	public double[] predictData(){
		double[] ret = new double[ndata];
		int index = 0;
		for(ProbabilityNode n : observations){
			if(n.isUnivariate()){
				ret[index] = ((Normal)n).mean.getDouble();
				index++;
			}else{
				((MultivariateNormal)n).update();
				double[] v = ((MultivariateNormal)n).internalGetMean();
				for(int i = 0; i < v.length; i++){
					ret[index] = v[i];
					index++;
				}
			}
		}
		return ret;
	}
	
	private void createC() {
		tic();
		
		if(MinervaSettings.getDbgLevel() > 0){
			System.out.print(inversionName + ": Calculating constant responses... ");
		}
		
		// C is the prediction extrapolated to all-zero parameters: predicted data minus M times
		// the current parameters. It needs M from the current model.
		Matrix I = new DenseMatrix(new double[][]{getParameters()}).transpose();
		C = new DenseMatrix(new double[][]{predictData()}).transpose().minus(M.times(I));
		
		if(MinervaSettings.getDbgLevel() > 0){
			System.out.println(" Done.");
		}
		tocOut("createC");
	}
	
	/**
	 * The prior precision is assembled per node as a block-diagonal matrix from each node's own
	 * inverse covariance. There is no cross-node prior correlation, and no full dim x dim
	 * inversion is done.
	 */
	private void createCovPriorInv() {
		tic();
		
		boolean priorIsDiagonal = true;
		for(ProbabilityNode n : parameters){
			priorIsDiagonal &= n.isUnivariate() || 
					((MultivariateNormal)n).isDiagonal();
		}

		if(priorIsDiagonal){
			double[] invCovDiag = new double[dim];
			int row = 0;
			for(ProbabilityNode n : parameters){
				if(n.isUnivariate()){
					invCovDiag[row] = Math.pow(((Normal)n).sigma.getDouble(), -2.0);
					row++;
				}else{
					double[] invCovDiagP = ((MultivariateNormal)n).getInvCovDiag();
					for(int i = 0; i < invCovDiagP.length; i++){
						invCovDiag[row+i] = invCovDiagP[i];
					}
					row += invCovDiagP.length;					
				}
			}
			covPriorInv = new DiagonalMatrix(invCovDiag);
		}else{
			BlockSparseMatrix blockCovPriorInv = new BlockSparseMatrix(dim, dim);
			int row = 0;
			for(ProbabilityNode n : parameters){
				if(n.isUnivariate()){
					blockCovPriorInv.insertBlock(row, row, 
							new DenseMatrix(1, 1, new double[]{
									Math.pow(((Normal)n).sigma.getDouble(), -2.0)}));
					row++;
				}else{
					if(((MultivariateNormal)n).isDiagonal()){
						double[] invCovDiagP = ((MultivariateNormal)n).getInvCovDiag();
						blockCovPriorInv.insertBlock(row, row, 
								new DiagonalMatrix(invCovDiagP));
						row += invCovDiagP.length;
					}else{
						double[][] nodeInvCov = ((MultivariateNormal)n).getInvCov();
						blockCovPriorInv.insertBlock(row, row, 
								new LowerSymmetricDenseMatrix(nodeInvCov));
						row += nodeInvCov.length;
					}
				}
			}
			covPriorInv = blockCovPriorInv;
		}

		tocOut("createCovPriorInv");
	}

	public Matrix createCovPrior() {
		tic();
		double[][] cov = new double[dim][dim];
		int row = 0;
		for(ProbabilityNode n : parameters){
			if(n.isUnivariate()){
				cov[row][row] = Math.pow(((Normal)n).sigma.getDouble(), 2.0);
				row++;
			}else{
				double[][] covp = ((MultivariateNormal)n).getCov();
				for(int i = 0; i < covp.length; i++){
					for(int j = 0; j < covp.length; j++){
						cov[row+i][row+j] = covp[i][j];								
					}
				}
				row += covp.length;
			}
		}
		Matrix ret = new LowerSymmetricDenseMatrix(cov);
		tocOut("createCovPrior");
		return ret;
	}
	
	private void createPriorMean() {
		tic();
		double[] ret = new double[dim];
		int index = 0;
		for(ProbabilityNode n : parameters){
			if(n.isUnivariate()){
				ret[index] = ((Normal)n).mean.getDouble();
				index++;
			}else{
				((MultivariateNormal)n).update();
				double[] v = ((MultivariateNormal)n).internalGetMean();
				for(int i = 0; i < v.length; i++){
					ret[index] = v[i];
					index++;
				}
			}
		}
		priorMean = new DenseMatrix(new double[][]{ret}).transpose();
		tocOut("createPriorMean");
	}

	public void createM() {
		if(sparseM){
			createMSparse();
		}else{
			createMDense();
		}
	}
	
	/**
	 * M is built by finite differences. Each parameter in turn is shifted by
	 * parameterUnitForResponseFactors and the model is re-evaluated. The change in predicted data,
	 * divided by the step, fills one column. This is exact only when the model is linear in the
	 * parameters. Example: step 1.0, with a prediction of 3.0 at the base state and 5.0 after the
	 * shift, gives an entry of 2.0.
	 */
	public void createMDense() {
		tic();

		if(MinervaSettings.getDbgLevel() > 0){
			System.out.print(inversionName + ": Calculating linear response matrix:");
		}
		// Each column of M is the response of the data to a unit change in one parameter.
		double[][] ret = new double[ndata][dim];
		
		getModel().broadcastChanges();
		
		//TODO: To this more efficiently somehow...
		double[] d0 = predictData();
		double[] p = getParameters();
		int dbgLevel = MinervaSettings.getDbgLevel();
		long t0 = System.currentTimeMillis();
		int lastN = -1;
		
		for(int i = 0; i < dim; i++){
			double oldp = p[i];
			p[i] = p[i]+parameterUnitForResponseFactors;
			
			setParameters(p);
			getModel().broadcastChanges();
			
			double[] d = predictData();
			for(int j = 0; j < ndata; j++){
				ret[j][i] = (d[j]-d0[j]) / parameterUnitForResponseFactors;
			}
			// Restored at once, so only one parameter differs from the base state at a time.
			p[i] = oldp;
						
			// Prints about 50 dots in all. For example, dim 200 gives a dot every 5th parameter.
			if(dbgLevel > 0 && (i % (int)(dim / 50.0 + 1) == 0)){
				System.out.print(".");
			}
			if(System.currentTimeMillis() - t0 > 3000){
				// lastN starts at -1, so the divisor i - lastN is at least 1.
				System.out.println("["+i+"/"+dim+" ("+(i*100/dim)
						+"%), "+(System.currentTimeMillis() - t0)/(i - lastN)+" ms/row]");				
				lastN = i;
				t0 = System.currentTimeMillis();
			}
		}//end for(i over dim())
		// Writes the unshifted values back into the nodes.
		setParameters(p);
		M = new DenseMatrix(ret);
		
		if(MinervaSettings.getDbgLevel() > 0){
			System.out.println("Done.");
		}
		tocOut("createM");
	}
	
	private void createMSparse() {
		tic();
		
		if(MinervaSettings.getDbgLevel() > 0){
			System.out.print(inversionName + ": Calculating linear response matrix:");
		}
		
		RowwiseSparseMatrix rwM = new RowwiseSparseMatrix(ndata, dim);

		getModel().broadcastChanges();
		
		//TODO: To this more efficiently somehow...
		double[] d0 = predictData();
		double[] p = getParameters();
		int dbgLevel = MinervaSettings.getDbgLevel();
		long t0 = System.currentTimeMillis();
		int lastN = -1;
		
		for(int i = 0; i < dim; i++){
			double[] ret = new double[ndata];
			double oldp = p[i];
			p[i] = p[i]+parameterUnitForResponseFactors;
			setParameters(p);
			
			getModel().broadcastChanges();

			double[] d = predictData();
			for(int j = 0; j < ndata; j++){
				ret[j] = (d[j]-d0[j]) / parameterUnitForResponseFactors;
				// Only exact zeros are left out of the sparse matrix.
				if(ret[j] != 0.0){
					rwM.insertRowPart(j, i, new double[]{ret[j]});
				}
			}
			p[i] = oldp;
			if(dbgLevel > 0 && (i % (int)(dim / 50.0 + 1) == 0)){
				System.out.print(".");
			}
			if(System.currentTimeMillis() - t0 > 5000){
				System.out.println("["+i+"/"+dim+" ("+(i*100/dim)
						+"%), "+(System.currentTimeMillis() - t0)/(i - lastN)+" ms/row]");				
				lastN = i;
				t0 = System.currentTimeMillis();
			}
		}
		setParameters(p);
		M = rwM;
		
		if(MinervaSettings.getDbgLevel() > 0){
			System.out.println("Done.");
		}
		tocOut("createM");
	}
	
	private void zeroParameters() {
		for(ProbabilityNode n : parameters){
			if(n.isUnivariate()){
				((Univariate)n).setDouble(0.0);
			}else{
				((Multivariate)n).setDoubleArray(new double[n.dim()]);
			}
		}
	}
	
	/**
	 * Reads p in the same node order and flattening as getParameters(), and needs at least dim
	 * entries.
	 */
	private void setParameters(double[] p) {
		int index = 0;
		for(ProbabilityNode n : parameters){
			if(n.isUnivariate()){
				((Univariate)n).setDouble(p[index]);
				index++;
			}else{
				int dimp = n.dim();
				double[] pp = new double[dimp];
				for(int i = 0; i < dimp; i++){
					pp[i] = p[index];
					index++;
				}
				((Multivariate)n).setDoubleArray(pp);
			}
		}
	}
	
	public double[] getParameters() {
		double[] ret = new double[dim];
		int index = 0;
		for(ProbabilityNode n : parameters){
			if(n.isUnivariate()){
				ret[index] = ((Univariate)n).getDouble();
				index++;
			}else{
				int dimp = n.dim();
				double[] pp = ((Multivariate)n).getDoubleArray();
				for(int i = 0; i < dimp; i++){
					ret[index] = pp[i];
					index++;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Creates a sample from the unconstrained posterior distribution, using
	 * the Cholesky decomposition of the posterior covariance.
	 * 
	 * @see #sampleAndSet()
	 * @see #refine()
	 */
	public double [] sample() {
		// Lazily factorises posteriorCov = L L^T. Every method that replaces the posterior
		// covariance nulls choleskyLower.
		if(choleskyLower == null){
			createPosteriorCholeskyDecomposition();
		}
		int numParameters = posteriorMean.getFlatArray().length;
		double[][] L = choleskyLower.toArray();
		double[] sample = new double[numParameters];
		double[] standardNormal = new double[numParameters];
		for(int i=0; i < numParameters; i++){
			standardNormal[i] = RandomManager.instance().nextNormal(0,1);
		}
		// x = mean + L z with z standard normal, so x has covariance L L^T. Only the lower
		// triangle of L is read.
		for(int i=0; i<numParameters; i++){
			sample[i] = posteriorMean.get(i,0);
			for(int j=0; j<=i; j++){
				sample[i] += L[i][j] * standardNormal[j];
			}
		}

		// In reduced mode the sample has the reduced length. It is expanded here, with zeros for
		// dropped parameters.
		if (usingReducedParameterSet) {
			return getFullParametersFromReducedSet(sample);
		} else {
			return sample;
		}
	}
	
	/**
	 * Creates an array with the upper and lower limits for the node parameters
	 * in the same order as getParameters(). Strictly for use with constrained
	 * sampling; every node must be either univariate or multivariate.
	 * 
	 * @return double[][] - [0,] for lower and [1,] for upper limits respectively
	 */
	private double[][] getLimits(){
		// Row 0 holds lower limits and row 1 upper limits, in the flattened order of
		// getParameters(). Each truncated entry must have lower < upper strictly, with neither
		// limit NaN. Untruncated entries are unbounded.
		double[][] limits = new double[2][dim];
		int index = 0;
		for(ProbabilityNode node : this.parameters){
			if(node.isUnivariate()){
				// Construct limits for this parameter
				if(node instanceof TruncatedDistribution){
					double[][] nodeLimits = ((TruncatedDistribution)node).getHardLimits();
					limits[0][index] = nodeLimits[0][0];
					limits[1][index] = nodeLimits[0][1];
					if(Double.isNaN(limits[0][index]) || Double.isNaN(limits[1][index]) || limits[0][index] >= limits[1][index]){
						throw new RuntimeException("Invalid (graph space) hard limits for parameter "+index+"("+
								node.getPath()+"): "+limits[0][index]+" < x_"+index+" < "+limits[1][index]);
					}
				}else{
					limits[0][index] = Double.NEGATIVE_INFINITY;
					limits[1][index] = Double.POSITIVE_INFINITY;
				}
				index++;
			}else{
				Multivariate n = (Multivariate)node;
				// Construct limits for this parameter set
				if(node instanceof TruncatedDistribution){
					double[][] nodeLimits = ((TruncatedDistribution)node).getHardLimits();
					for(int i = 0; i < nodeLimits.length; i++){
						int j = i+index;
						limits[0][j] = nodeLimits[i][0];
						limits[1][j] = nodeLimits[i][1];
						if(Double.isNaN(limits[0][j]) || Double.isNaN(limits[1][j]) ||
								limits[0][j] >= limits[1][j]){
							throw new RuntimeException("Invalid (graph space) hard limits for parameter "+
									j+"("+node.getPath()+"_"+j+"): "+
									limits[0][j]+" < x_"+j+" < "+limits[1][j]);
						}
					}
				}else{
					for(int i = 0; i < n.dim(); i++){
						limits[0][index+i] = Double.NEGATIVE_INFINITY;
						limits[1][index+i] = Double.POSITIVE_INFINITY;
					}
				}
				index += n.dim();
			}
		}
		return limits;
	}
	
	private EvecAlignedTGaussGibbs truncatedSampler = null;

	/**
	 * Sets up constrained sampling of truncated normal distribution. Uses
	 * the posterior mean, clipped to the limits, as the initial position and
	 * gets limits from truncated priors of graph.
	 * 
	 * @param burnInLength
	 *            - the number of iterations to discount before trusting
	 *            truncated samples to be from posterior distribution.
	 * @see #sampleTruncated()
	 */
	public void sampleTruncatedInit(int burnInLength) {
		double[][] limits = getLimits();
		truncatedSampler = new EvecAlignedTGaussGibbs(
				posteriorCov, posteriorMean.getFlatArray(), 
				limits[0], limits[1]);
		// The start is clipped into the limits, so the sampler begins inside the allowed region
		// even when the untruncated mean lies outside it.
		double[] pos = getPosteriorMean().clone();
		for(int i = 0; i < pos.length; i++){
			if(pos[i] < limits[0][i]){
				pos[i] = limits[0][i];
			}
			if(pos[i] > limits[1][i]){
				pos[i] = limits[1][i];
			}
		}
		truncatedSampler.setPosition(pos);
		System.out.println(inversionName + ": TruncatedLGI burn-in: ");
		for(int k = 0; k < burnInLength; k++){
			truncatedSampler.nextPass();
			// Progress is printed about every tenth of the burn-in, in integer arithmetic; e.g. k
			// 5 of 20 prints 25. With burnInLength 0 the loop body never runs.
			if(k % Math.max(1, burnInLength / 10) == 0){
				System.out.print(Math.round(100*k/burnInLength)+"% ");
			}
		}
		System.out.println();
	}

	/**
	 * Sets up constrained sampling of truncated normal distribution, starting
	 * from the given position. Limits are taken from truncated priors of graph.
	 * 
	 * @param burnInLength
	 *            - the number of iterations to discount before trusting
	 *            truncated samples to be from posterior distribution.
	 * @param initalSamplerPosition
	 *            - the initial position of the sampler.
	 * @see #sampleTruncated()
	 */
	public void sampleTruncatedInit(int burnInLength, double[] initalSamplerPosition) {
		double[][] limits = getLimits();
		truncatedSampler = new EvecAlignedTGaussGibbs(
				posteriorCov, posteriorMean.getFlatArray(), 
				limits[0], limits[1]);
		truncatedSampler.setPosition(initalSamplerPosition);
		System.out.println(inversionName + ": TruncatedLGI burn-in: ");
		for(int k = 0; k < burnInLength; k++){
			truncatedSampler.nextPass();
			if(k % Math.max(1, burnInLength / 10) == 0){
				System.out.print(Math.round(100*k/burnInLength)+"% ");
			}
		}
		System.out.println();
	}

	/**
	 * Constrained sampling of truncated Gaussian distribution. Have done
	 * {@link #sampleTruncatedInit(int)} prior to use.
	 * 
	 * @return double[] - from posterior distribution, where some of it is
	 *         truncated away.
	 */
	public double[] sampleTruncated() {
		if(truncatedSampler == null){
			throw new RuntimeException("Must call LinearGaussianInversion.sampleTruncatedInit() before sampleTruncated()");
		}
		// Ten Gibbs passes run between returned positions, so successive returns are less
		// correlated than single passes.
		for(int k = 0; k < 10; k++){
			truncatedSampler.nextPass();
		}
		return truncatedSampler.getCurrentPosition();
	}
	
	/**
	 * Calls {@link #sample()} and sets values in GraphicalModel to that sampled
	 * point, then returns sample.
	 * 
	 * This makes LinearGaussianInversion object work similarly to other
	 * sampling algorithm objects.
	 * 
	 * @see #sample()
	 * @see #refine()
	 */
	public double[] sampleAndSet() {
		double[] sample = sample();
		setParameters(sample);
		model.broadcastChanges();
		return sample;
	}
	
	/**
	 * Calls {@link #sampleTruncated()} and sets values in GraphicalModel to the
	 * last sampled point, then returns that sample. Have called
	 * {@link #sampleTruncatedInit(int)} prior to use.
	 */
	public double[] sampleTruncatedAndSet(){
		double[] sample = sampleTruncated();
		setParameters(sample);
		return sample;
	}


	/**
	 * Calculates the log of the evidence for the linear Gaussian model. Unless
	 * a reduced parameter set is in use, the base matrices are recalculated
	 * from the current model first.
	 * 
	 * @return double - the log of the evidence
	 */
	public double logEvidence(){
		// In reduced mode the reduced M and prior are used as they stand.
		if(!usingReducedParameterSet){
			createBaseParameters();
		}
		Matrix sp = Mat.inv(covPriorInv);

		CholeskyDecomposition chol = new CholeskyDecomposition(sp);
		if(!chol.isSPD()){
			if(MinervaSettings.getDbgLevel() > 0){
				System.out.print(inversionName + ": logEvidence: " +
					"prior covariance is not spd, trying to find nearest spd. ");
			}
			// A prior covariance that fails the SPD test is replaced by a nearby SPD matrix with
			// tolerance 1e-12, instead of aborting.
			sp = Mat.makeSPD(sp, 1e-12);
			if(MinervaSettings.getDbgLevel() > 0){
				System.out.println("Done.");
			}
		}

		tic();
		// Mean and covariance of the predicted data
		Matrix my = M.times(priorMean).plus(C);
		Matrix sy = dataCov.plus(M.times(sp).times(M.transpose()));

		chol = new CholeskyDecomposition(sy);
		if(!chol.isSPD()){
			if(MinervaSettings.getDbgLevel() > 0){
				System.out.print(inversionName + ": logEvidence: " +
					"data covariance is not spd, trying to find nearest spd. ");
			}
			sy = Mat.makeSPD(sy, 1e-12);
			if(MinervaSettings.getDbgLevel() > 0){
				System.out.println("Done.");
			}
		}

		double N = dataCov.getNumRows();
		double sy_logAbsDet = Mat.logAbsDet(sy);
		
		// log p(D) = -N/2 log(2 pi) - 1/2 log|Sy| - 1/2 (D-my)^T Sy^-1 (D-my), with N the number
		// of data points.
		double logEvidence = (-N/2.0 * Mat.log(2.0 * Math.PI)) 
				- (0.5 * sy_logAbsDet);
		
		Matrix sy_inv = Mat.inv(sy);
		logEvidence += -0.5 * D.minus(my).transpose().times(sy_inv)
										.times(D.minus(my)).get(0, 0);
		tocOut("Calculated evidence");
		return logEvidence;
	}
	
	/**
	 * Calculates log evidence of given parameters, not those stored in the model.
	 * 
	 * @return double - the log of the evidence of the model with the given linear response
	 *                  and prior.
	 */
	public double logEvidence(Matrix M, Matrix priorMean, Matrix covPrior) {
		// Only M and C are restored afterwards. D, dataCov, covDInv, covDInvDiag and
		// dcovIsDiagonal stay rebuilt from the current model. The priorMean argument hides the
		// field, and covPrior is a covariance, not an inverse.
		Matrix savedM = this.M, savedC = C;
		
		this.M = M;
		createD();
		createCovDInv();
		// C is recomputed with the supplied M, so this must follow the assignment to this.M.
		createC();

		Matrix my = M.times(priorMean).plus(C);
		Matrix sy = dataCov.plus(M.times(covPrior).times(M.transpose()));
		
		double N = dataCov.getNumRows();
		double logEvidence = (-N/2.0 * Mat.log(2.0 * Math.PI)) - (0.5 * Mat.logAbsDet(sy));
		logEvidence += -0.5 * D.minus(my).transpose().times(Mat.inv(sy))
										.times(D.minus(my)).get(0, 0);
		
		this.M = savedM;
		C = savedC;
		
		return(logEvidence);
	}
	
	/**
	 * Calculates the Kullback-Leibler divergence of the posterior from the
	 * prior, measured in bits. Recalculates the posterior covariance.
	 * 
	 * @return KLDiv of the posterior from the prior measured in bits. Inversion's prior covariance
	 *         must be SPD for result to work. 
	 */
	public double klDivergence() {

		// KL(posterior || prior) = 1/2 [log|Sp| - log|Sq| + tr(Sp^-1 Sq) + (mp-mq)^T Sp^-1 (mp-mq)
		// - k], where k is the parameter count. The posterior covariance is rebuilt, but
		// posteriorMean is used as stored, so a refine call must have run first.
		Matrix priorCov = Mat.inv(covPriorInv);
		
		CholeskyDecomposition chol = new CholeskyDecomposition(priorCov);
		if(!chol.isSPD()){
			if(MinervaSettings.getDbgLevel() > 0){
				System.out.print(inversionName + ": klDivergence: " +
					"prior covariance is not spd, trying to find nearest spd. ");
			}
			priorCov = Mat.makeSPD(priorCov, 1e-12);
			if(MinervaSettings.getDbgLevel() > 0){
				System.out.println("Done.");
			}
		}

		tic();
		Matrix invPriorCov = covPriorInv;
		chol = new CholeskyDecomposition(invPriorCov);
		if(!chol.isSPD()){
			if(MinervaSettings.getDbgLevel() > 0){
				System.out.print(inversionName + ": klDivergence: " +
					"prior covariance is not spd, trying to find nearest spd. ");
			}
			invPriorCov = Mat.makeSPD(invPriorCov, 1e-12);
			if(MinervaSettings.getDbgLevel() > 0){
				System.out.println(" Done.");
			}
		}

		tic();

		createPosteriorCov();
		Matrix posterior = posteriorCov;
		chol = new CholeskyDecomposition(posterior);
		if(!chol.isSPD()){
			if(MinervaSettings.getDbgLevel() > 0){
				System.out.print(inversionName + ": klDivergence: " +
					"posterior covariance is not spd, trying to find nearest spd. ");
			}
			posterior = Mat.makeSPD(posterior, 1e-12);
			if(MinervaSettings.getDbgLevel() > 0){
				System.out.println(" Done.");
			}
		}
		
		Matrix priorMpostMean = priorMean.minus(posteriorMean);
		double KLDiv = Mat.logAbsDet(priorCov);
		KLDiv += -Mat.logAbsDet(posterior);
		KLDiv += Mat.trace(invPriorCov.times(posterior));
		KLDiv += priorMpostMean.transpose().times(invPriorCov)
									.times(priorMpostMean).getFlatArray()[0];
		KLDiv += -priorMean.getNumRows();
		// Dividing by log 2 turns the natural-log result into bits.
		KLDiv *= 0.5 / Mat.log(2.0);
		tocOut("Calculated KL divergence.");
		return(KLDiv);
	}

	/**
	 * Uses the stored M, C, D, prior mean and data covariance. Only the prior covariance is
	 * replaced.
	 */
	public double logEvidence(Matrix covPrior) {		
		Matrix my = M.times(priorMean).plus(C);
		Matrix sy = dataCov.plus(M.times(covPrior).times(M.transpose()));
		
		double N = dataCov.getNumRows();
		double logEvidence = (-N/2.0 * Mat.log(2.0 * Math.PI)) - (0.5 * Mat.logAbsDet(sy));
		logEvidence += -0.5 * D.minus(my).transpose().times(Mat.inv(sy))
										.times(D.minus(my)).get(0, 0);
		return logEvidence;
	}

	/**
	 * For a truncated Gaussian prior, gets constrained samples and returns
	 * their mean.
	 * 
	 * @param numBurnIn
	 *            - number of burn-in iterations of the sampler.
	 * @param numSamples
	 *            - number of samples to average.
	 * @param initSamplerPosition
	 *            - the initial location for the sampler. The posterior mean,
	 *            clipped to the limits, is used if this argument is null.
	 * @return double[] - flat parameter array set to mean of samples.
	 * @see #sampleTruncatedInit(int)
	 * @see #sampleTruncated()
	 */
	public double[] getPosteriorMeanFromSamples(int numBurnIn, int numSamples, 
			double [] initSamplerPosition){
		if(initSamplerPosition == null){
			sampleTruncatedInit(numBurnIn);
		}else{
			sampleTruncatedInit(numBurnIn, initSamplerPosition);
		}
		double[] t = new double[dim()];
		for(int i = 0; i < numSamples; i++){
			Mat.addEquals(t, sampleTruncated());
		}
		return Mat.divideEquals(t, numSamples);
	}
	
	public double getParameterUnitForResponseFactors() {
		return parameterUnitForResponseFactors;
	}

	public void setParameterUnitForResponseFactors(
			double parameterUnitForResponseFactors) {
		this.parameterUnitForResponseFactors = parameterUnitForResponseFactors;
	}

	long _timingStart;
	private final void tic(){
		_timingStart = System.currentTimeMillis();
	}
	private final long toc(){
		return System.currentTimeMillis() - _timingStart;
	}
	private final void tocOut(String name){
		if (this.enableTiming) {
			System.out.println(this.inversionName + ": Time " + name + " [ms]: " + toc());			
		}
	}
	
	/**
	 * Extra matrices may be null if they weren't used by the calculation
	 * or have not been calculated if they weren't required (such as
	 * {@link LinearGaussianInversion#covDInv} if the data covariance is
	 * diagonal).
	 * 
	 * @param path
	 *            - to store files in, use "" for local working directory.
	 * @param filePostfix
	 *            - optional String to be added to end of filenames to
	 *            identify different instances ("" works)
	 */
	public void dumpInternals(String path, String filePostfix){
		Mat.dump(C, path+"/C"+filePostfix+".txt");
		Mat.dump(M, path+"/M"+filePostfix+".txt");
		Mat.dump(D, path+"/D"+filePostfix+".txt");
		Mat.dump(MtcovDInv, path+"/MtICovD"+filePostfix+".txt");
		
		if(covDInv != null){
			Mat.dump(covDInv, path+"/covDInv"+filePostfix+".txt");
		}
		if(dataCov != null){
			Mat.dump(dataCov, path+"/dataCov"+filePostfix+".txt");
		}
		if(covDInvDiag != null){
			Mat.dump(covDInvDiag, path+"/covDInvDiag"+filePostfix+".txt");
		}
		if(dataCovDiag != null){
			Mat.dump(dataCovDiag, path+"/dataCovDiag"+filePostfix+".txt");
		}
		
		Mat.dump(covPriorInv, path+"/covPriorInv"+filePostfix+".txt");
		Mat.dump(priorMean, path+"/priorMean"+filePostfix+".txt");
		
		Mat.dump(posteriorMean, path+"/posteriorMean"+filePostfix+".txt");
		Mat.dump(posteriorCov, path+"/posteriorCov"+filePostfix+".txt");
		
		if(choleskyLower != null){
			Mat.dump(choleskyLower, path+"/choleskyLower"+filePostfix+".txt");
		}
	}

	public void setSparseM(boolean sparseM) {
		this.sparseM = sparseM;
	}
	
	public boolean isSparseM() {
		return sparseM;
	}

}
