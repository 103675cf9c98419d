package seed.minerva;

import java.lang.reflect.Field;
import java.util.Arrays;

import oneLiners.OneLiners;

import seed.matrix.CholeskyDecomposition;
import seed.matrix.DenseMatrix;
import seed.matrix.DiagonalMatrix;
import seed.matrix.LUDecomposition;
import seed.matrix.LowerSymmetricDenseMatrix;
import seed.matrix.Mat;
import seed.matrix.Matrix;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleMatrix;
import seed.minerva.nodetypes.DoubleValue;

/*
 * Class for multivariate normal distributions.
 */

public class MultivariateNormal extends Multivariate 
{
  DoubleArray meanParent;
  DoubleMatrix covMatrixParent;
  DoubleMatrix invCovMatrixParent;
  DoubleArray covVectorParent;
  DoubleArray invCovVectorParent;
  DoubleValue covScalarParent;
  DoubleValue invCovScalarParent;

  public final static String MEAN = "mean";
  public final static String COV = "cov";
  public final static String INVCOV = "invcov";
 
  int nDim; // dimension

  /**
   * These caches are valid only for the current covSource and parent values; resetCovStores()
   * clears or replaces them together.
   */
  private CholeskyDecomposition choleskyDecompositionStore;
  private double logAbsCovDeterminantStore;
  private boolean spdStore;
  private boolean spdSet;
  private boolean isDiagonalStore;
  private boolean isDiagonalStoreSet;
  boolean tryToNormalise = true; // Normalise the Gaussian (i.e include the normalisation constant). 
  // If set to false then always treat the distribution as un-normalised (no normalisation constant included)
  boolean normalised = true; // Treat the distribution as normalised (Default is true)

  private boolean shuffleCovariance = false;  //Default is false
  //When it is true then the parent's inverse covariance matrix is re-sorted
  //with the enable indices (See resetCovStores()).

  private double[][] covFromParent;
  private double[][] invCovFromParent;
  private double[] covDiagFromParent;
  private double[] invCovDiagFromParent;
  private double varFromParent;
  private double invVarFromParent;
  private boolean varFromParentSet;
  private boolean invVarFromParentSet;
  
  /**
   * Derived stores; at most the ones matching covSource are filled eagerly, the rest lazily on
   * request.
   */
  private Matrix covStoreMatrix;
  private Matrix invCovStoreMatrix;
  private double[] covDiagStore;
  private double[] invCovDiagStore;
  private double varStore;
  private double invVarStore;
  private boolean varStoreSet;
  private boolean invVarStoreSet;
  
  protected double[] meanStore; //Mean array, dimensions shuffled according to enable array if required.

  //Represents whether the covariance source for this MVN is a parent value or matrix
  private static final int COV_SOURCE_INVALID = 0;
  private static final int COV_SOURCE_COV = 1;
  private static final int COV_SOURCE_COVDIAG = 2;
  private static final int COV_SOURCE_VAR = 3;
  private static final int COV_SOURCE_INVCOV = 4;
  private static final int COV_SOURCE_INVCOVDIAG = 5;
  private static final int COV_SOURCE_INVVAR = 6;
  
  /**
   * Which parent supplies the covariance; chosen by findCovSource(), and every internal getter
   * dispatches on it.
   */
  private int covSource = COV_SOURCE_INVALID;


  /**
   * Default constructor.
   */
  public MultivariateNormal()
  {
    this(null, "", null, null, null, ProbabilityNode.FREE);
  }

  /**
   * Constructor with a name for matrix specified with the cov connection point.
   * @param name  Name of the node
   */
  public MultivariateNormal(String name)
  {
    this(null, name, null, null, null, ProbabilityNode.FREE);
  }

  /**
   * Constructor with graph and name, for matrix specified with the cov connection point.
   * @param g     Graph to which to add the node (if not null)
   * @param name  Name of the node
   */
  public MultivariateNormal(Graph g, String name)
  {
    this(g, name, null, null, null, ProbabilityNode.FREE);
  }

  /**
   * Constructor with graph and name for setting the mean and matrix specified with the cov connection point.
   * @param g     Graph to which to add the node (if not null)
   * @param name  Name of the node
   * @param mean  Node connected to the mean connection point
   * @param cov   Node providing the covariance matrix, vector or value
   */
  public MultivariateNormal(Graph g, String name, Node mean, Node cov,
			    double[] value, int status)
  {
    this(g, name, mean, cov, null, value, status);
  }

  /**
   * Constructor with graph and name for setting the mean, matrix specified with the cov connection point and an inverse covariance matrix.
   * @param g     Graph to which to add the node (if not null)
   * @param name  Name of the node
   * @param mean  Node connected to the mean connection point
   * @param cov   Node providing the covariance matrix, vector or value
   * @param invCov   Node providing the inverse covariance matrix, vector or value
   */
  public MultivariateNormal(Graph g, String name, Node mean, Node cov, Node invCov,
			    double[] value, int status)
  {
    super(name);
    addConnectionPoint(new ConnectionPoint(MEAN, DoubleArray.class, true, getField("meanParent")));
    addConnectionPoint(new ConnectionPoint(COV, new Class[]{DoubleMatrix.class, DoubleArray.class, DoubleValue.class}, true, 
    		new Field[]{getField("covMatrixParent"), getField("covVectorParent"), getField("covScalarParent")}));
    addConnectionPoint(new ConnectionPoint(INVCOV, new Class[]{DoubleMatrix.class, DoubleArray.class, DoubleValue.class}, true, 
		    new Field[]{getField("invCovMatrixParent"), getField("invCovVectorParent"), getField("invCovScalarParent")}));

    if (g != null) {
      g.addNode(this);
    }
    if (mean != null) {
      setConnection(MEAN, mean);
    }
    if (cov != null) {
      setConnection(COV, cov);
    }   
    if (invCov != null) {
      setConnection(INVCOV, invCov);
    }   
    if(status == ProbabilityNode.OBSERVED){
      setObserved(true);
    }
    if (value != null) {
      setDoubleArray(value);
    }
  }


  /**
   * Get the covariance matrix
   * @return  Covariance matrix as a double[][]
   */
  public double[][] getCov()
  {
    update();
    return internalGetCov().toArray(); 
  }

  /**
   * Get the diagonal entries of the covariance matrix. This is an alternative to getVar() for diagonal covariance cases.
   * @return  Diagonal covariance terms as a double[]
   */
  public double[] getCovDiag()
  {
    update();
    return internalGetCovDiag(); 
  }

  /**
   * Get the single variance. Only defined when the covariance source is a scalar variance
   * or a scalar inverse variance.
   * @return  Variance as a double, but only if the covariance source is a scalar double,
   * if not then a runtime exception will be thrown.
   */
  public double getVar()
  {
    update();
    return internalGetVar(); 
  }

  /**
   * Get the inverse of the covariance matrix
   * @return  Inverse covariance matrix as a double[][]
   */
  public double[][] getInvCov()
  {
    update();
    return internalGetInvCov().toArray(); 
  }

  /**
   * Get the diagonal entries of the inverse covariance matrix. This is an alternative to getInvVar() for diagonal
   * covariance/inverse covariance cases.
   * @return  Diagonal inverse covariance terms as a double[]
   */
  public double[] getInvCovDiag()
  {
    update();
    return internalGetInvCovDiag(); 
  }

  /**
   * Get the single inverse variance. Only defined when the covariance source is a scalar variance
   * or a scalar inverse variance.
   * @return  Inverse variance as a double, but only if the covariance source is a scalar double,
   * if not then a runtime exception will be thrown.
   */
  public double getInvVar()
  {
    update();
    return internalGetInvVar(); 
  }

  /**
   * Determines if the covariance matrix is diagonal and can take some faster operations
   * when obtaining the inverse covariance, determinant and likelihood.
   * @return boolean indicating if the covariance matrix is diagonal.
   */
  public boolean isDiagonal()
  {
    update();
    return internalIsDiagonal(); 
  }

  /**
   * Determines if the covariance matrix is diagonal with all components sharing the same variance.
   * @return boolean indicating if the covariance matrix is diagonal and with all components sharing the same variance
   */
  public boolean isSingleVariance()
  {
    update();
    return internalIsFromSingleVariance(); 
  }

  /**
   * Returns the covariance matrix associated with this object.
   * @return the covariance matrix
   */
  public double[][] cov()
  {
    return getCov(); //Can only return the doubles, will lose efficient storage forms since Matrix could be banded/sparse/etc.
  } 
  	
  /**
   * Returns the inverse of the covariance matrix associated with this object.
   * @return inverse of the covariance matrix
   */
  public double[][] covInv()
  {
    return getInvCov(); //Can only return the doubles, will lose efficient storage forms since Matrix could be banded/sparse/etc.
  }
    
   /**
    * Returns the diagonal terms of the inverse covariance matrix associated with this object.
    * @return diagonal of the inverse covariance matrix
    */
  public double[] covInvDiag()
  {
    return getInvCovDiag();
  }
    
  /**
   * Returns the diagonal terms of the covariance matrix associated with this object.
   * @return diagonal of the covariance matrix
   */
  public double[] covDiag()
  {
    return getCovDiag();
  }

  protected Matrix internalGetCov()
  { 
    // Once built, the matrix is cached until resetCovStores() or tidyUpState() clears it, so the
    // inversion below runs at most once per change.
    if (covStoreMatrix != null) {
      return covStoreMatrix;
    }

    int n = meanStore.length;

    switch (covSource) {
    case COV_SOURCE_COVDIAG: //We will get here in the case where we are requesting the full cov matrix and the source is a diagonal vector
    case COV_SOURCE_VAR: //For single-value variance source we need a diagonal cov matrix with all the same value
    case COV_SOURCE_INVCOVDIAG: //We will get here in the case where we are requesting the full cov matrix and the source is a diagonal inverse vector
    case COV_SOURCE_INVVAR: //For single-value inverse variance source we need a diagonal cov matrix with all the same value
      // Scalar and diagonal sources are expanded into a diagonal matrix of length meanStore.length
      // for scalars, or the array length otherwise.
      covStoreMatrix = new DiagonalMatrix(internalGetCovDiag());
      break;
    case COV_SOURCE_INVCOV: //We will get here in the case where we are requesting the full cov matrix and the source is an inv cov matrix (covstoremat is null)
      if(MinervaSettings.getDbgLevel() > 2){ System.out.print("MVN " + getPath() + ": Obtaining covariance matrix from source inverse cov (inverting)... ");}
      // The inverse source is stored in invCovStoreMatrix by resetCovStores(), so it is non-null
      // here.
      covStoreMatrix = Mat.inv(invCovStoreMatrix);
      if(MinervaSettings.getDbgLevel() > 2){ System.out.println("Done");}
      break;
    default:
      throw new RuntimeException("Unknown covariance source");
    }
    return covStoreMatrix;
  }

  protected double[] internalGetCovDiag()
  {
    
    // A COVDIAG source stores its array here directly, so that source never reaches the switch.
    if (covDiagStore != null) {
      return covDiagStore;
    }
    int n = meanStore.length;
    switch (covSource) {
    case COV_SOURCE_COV: //Should only get here if we are requesting the diagonal covariance AND the source is a matrix
    case COV_SOURCE_INVCOV: //We will get here in the case where we are requesting the diagonal of the cov matrix and the source is an inv cov matrix
      Matrix cov = internalGetCov(); //Get the full cov matrix from one of the two ways it can be generated
      n = cov.getNumCols();
      covDiagStore = new double[n]; //Allocate the diagonal vector
      for (int i = 0; i < n; i++) {
        covDiagStore[i] = cov.get(i,i);
      }
      break;
    case COV_SOURCE_VAR:
      covDiagStore = new double[n];
      for (int i = 0; i < n; i++) {
        covDiagStore[i] = varStore;
      }
      break;
    case COV_SOURCE_INVCOVDIAG: //We will get here in the case where we are requesting the diagonal of the cov matrix and the source is a diagonal inv cov vector
      n = invCovDiagStore.length;
      covDiagStore = new double[n];
      for (int i = 0; i < n; i++) {
        // Element-wise reciprocal is valid only because the source is diagonal, e.g. inverse
        // diagonal [4, 0.5] gives [0.25, 2].
        covDiagStore[i] = 1.0/invCovDiagStore[i];
      }
      break;
    case COV_SOURCE_INVVAR:
      covDiagStore = new double[n];
      for (int i = 0; i < n; i++) {
        covDiagStore[i] = 1.0/invVarStore;
      }
      break;
    default: //Shoulnd't happen
      throw new RuntimeException("Unknown covariance source");
    }
    return covDiagStore;
  }

  protected double internalGetVar()
  {
    // For a VAR source this is already set by resetCovStores(); only an INVVAR source reaches the
    // derivation.
    if (varStoreSet) {
      return varStore;
    }
    if (covSource == COV_SOURCE_INVVAR) {
      // e.g. inverse variance 4 gives variance 0.25; an inverse variance of 0 gives Infinity.
      varStore = 1/invVarStore;
      varStoreSet = true;
      return varStore;
    } else {
      throw new RuntimeException("Variance ill defined when covariance source is martix/array");
    }
  }

  protected Matrix internalGetInvCov()
  {
    if (invCovStoreMatrix != null) {
      return invCovStoreMatrix;
    }
    // Called for its update() side effect before any stores are read.
    dim();
    switch (covSource) {
    case COV_SOURCE_COV:
      if(MinervaSettings.getDbgLevel() > 2){ System.out.print("MVN " + getPath() + ": Obtaining inverse covariance matrix from source cov (inverting)... ");}
      invCovStoreMatrix = Mat.inv(covStoreMatrix);
      if(MinervaSettings.getDbgLevel() > 2){ System.out.println("Done");}
      break;
    case COV_SOURCE_COVDIAG:
    case COV_SOURCE_VAR:
    case COV_SOURCE_INVCOVDIAG:
    case COV_SOURCE_INVVAR:
      invCovStoreMatrix = new DiagonalMatrix(internalGetInvCovDiag());
      break;
    default:
      throw new RuntimeException("Unknown covariance source");
    }
    return invCovStoreMatrix;
  }

  protected double[] internalGetInvCovDiag()
  {
    // An INVCOVDIAG source stores its array here directly, so that source never reaches the
    // switch.
    if (invCovDiagStore != null) {
      return invCovDiagStore;
    }
    int n = meanStore.length;
    switch (covSource) {
    case COV_SOURCE_COV: //Should only get here if we are requesting the inverse diagonal covariance AND the source is a matrix
    case COV_SOURCE_INVCOV: //We should only get here if we are requesting the diagonal of the inv cov matrix AND the source is actually the inv cov matrix
      Matrix invCov = internalGetInvCov(); //Get the full inv cov matrix from one of the two ways it can be generated (cov or invCov source)
      n = invCov.getNumCols();
      invCovDiagStore = new double[n];//Recreate the diagonal vector
      for (int i = 0; i < n; i++) {
        invCovDiagStore[i] = invCov.get(i,i);
      }
      break;
    case COV_SOURCE_COVDIAG:
      n = covDiagStore.length;
      invCovDiagStore = new double[n];
      for (int i = 0; i < n; i++) {
        invCovDiagStore[i] = 1.0/covDiagStore[i];
      }
      break;
    case COV_SOURCE_VAR:
      invCovDiagStore = new double[n];
      for (int i = 0; i < n; i++) {
        invCovDiagStore[i] = 1.0/varStore;
      }
      break;
    case COV_SOURCE_INVVAR:
      invCovDiagStore = new double[n];
      for (int i = 0; i < n; i++) {
        invCovDiagStore[i] = invVarStore;
      }
      break;
    default: //Shoulnd't happen
      throw new RuntimeException("Unknown covariance source");
    }
    return invCovDiagStore;
  }

  protected double internalGetInvVar()
  {
    // For an INVVAR source this is already set by resetCovStores(); only a VAR source reaches the
    // derivation.
    if (invVarStoreSet) {
      return invVarStore;
    }
    if (covSource == COV_SOURCE_VAR) {
      invVarStore = 1/varStore;
      invVarStoreSet = true;
      return invVarStore;
    } else {
      throw new RuntimeException("Inverse variance ill defined when covariance source is martix/array");
    }
  }

  protected boolean internalIsFromSingleVariance()
  {
    if (covSource == COV_SOURCE_VAR || covSource == COV_SOURCE_INVVAR) {
      return true;
    } else {
      return false;
    }
  }

  protected boolean internalIsFromDiagonalCovs()
  {
   if (covSource == COV_SOURCE_COV || covSource == COV_SOURCE_INVCOV) {
      return false;
    } else {
      return true;
    }
 }

  protected boolean internalIsDiagonal()
  {
    if(isDiagonalStoreSet){
      return isDiagonalStore;
    }
    // The absolute threshold is tiny, so almost any nonzero off-diagonal entry makes the matrix
    // count as non-diagonal regardless of the matrix scale.
    double eps = 1.0e-24;
    switch (covSource) {
    case COV_SOURCE_COV:
      int n = covStoreMatrix.getNumCols();
      // Marked set before the scan, since every exit from this case stores the result.
      isDiagonalStoreSet = true;
      //Check that all off-diagonal elements are zero
      for (int i = 0; i < n; i++) {
        for (int j = 0; j < n; j++) {
          //If off diagonal element is greater than a small epsilon
          if (i != j && Math.abs(covStoreMatrix.get(i,j)) > eps) {
            isDiagonalStore = false;
            return false;
          }
        }
      }
      isDiagonalStore = true;
      return true;
    case COV_SOURCE_INVCOV: //Source is a full inverse covariance matrix
      n = invCovStoreMatrix.getNumCols();
      isDiagonalStoreSet = true;
      //Check that all off-diagonal elements are zero
      for (int i = 0; i < n; i++) {
        for (int j = 0; j < n; j++) {
          //If off diagonal element is greater than a small epsilon
          if (i != j && Math.abs(invCovStoreMatrix.get(i,j)) > eps) {
            isDiagonalStore = false;
            return false;
          }
        }
      }
      isDiagonalStore = true;
      return true;
    case COV_SOURCE_COVDIAG:
    case COV_SOURCE_VAR: //Source is a single variance so the covariance matrix is diagonal by construction
    case COV_SOURCE_INVCOVDIAG:
    case COV_SOURCE_INVVAR: //Source is a single variance so the inv covariance matrix is diagonal by construction
      isDiagonalStoreSet = true;
      isDiagonalStore = true;
      return true;
    default:
      throw new RuntimeException("Unknown covariance source");
    }
 } 

  //Return the log-likelihood; the normalisation constant is only included
  //when the covariance matrix is symmetric and positive definite.
  protected double internalLogPdf(double[] x)
  {
    double exp = exponent(x);
    // The SPD test runs only when normalisation is wanted, because it may need a Cholesky
    // decomposition.
    if(tryToNormalise && internalGetIsSpd()) {
      // log of (2π)^(-n/2)·|C|^(-1/2). For example, n = 2 with diagonal [2, 2] gives -0.5·ln4 -
      // ln(2π) ≈ -0.693 - 1.838 = -2.531.
      double logFactor = -0.5*internalGetLogAbsCovDeterminant() - x.length/2.0*Math.log(2*Math.PI);
      return logFactor + exp;
    } else {
      //Covariance matrix is not Symmetric+Positive-definite, so no normalisation constant
      return exp;
    }
  } 

  /*
   * exponent ONLY part of normal distribution
   * (-0.5 (x-u)^T inv(C) (x-u))
   */
  private double exponent(double[] x)
  {
    Matrix invCov;
    double[] covInvDiag;
    double exp = 0.0;
    switch (covSource) {
    case COV_SOURCE_COV: //Covariance taken directly from matrix source
    case COV_SOURCE_INVCOV: //Inverse covariance taken directly from matrix source
      invCov = internalGetInvCov();
      // Both vectors are 1×n rows; after the subtraction the difference is transposed to an n×1
      // column, so the product below is 1×1.
      Matrix meanMatrix = new DenseMatrix(new double[][]{meanStore}); //meanStore is already shuffled by the enable array
      Matrix xM = new DenseMatrix(new double[][]{x}).minus(meanMatrix).transpose();
      exp = -0.5*xM.transpose().times(invCov).times(xM).get(0,0); //-0.5(x-m)^T inv(C) (x-m) 
      break;
    case COV_SOURCE_COVDIAG:
    case COV_SOURCE_INVCOVDIAG:
    case COV_SOURCE_VAR:
    case COV_SOURCE_INVVAR:
      // Diagonal sources avoid matrix products: each term is invVar_i·(x_i - m_i)², e.g. invVar
      // 0.5, x 3, m 1 gives 2 before the -0.5 factor.
      covInvDiag = internalGetInvCovDiag();
      for(int i=0;i<x.length;i++){
        exp += covInvDiag[i]*Math.pow(x[i] - meanStore[i],2.0);
      }
      exp *= -0.5;
      break;
    // An unset source falls through with exponent 0.0.
    default:
    }
   return exp;
  }

  public double chi2()
  {
    update();
    // chi² is -2 times the exponent, i.e. (x-m)ᵀC⁻¹(x-m) with no normalisation term.
    return -2.0*exponent(value);
  }

  public double chi2Normalised()
  {
    update();
    if(!isDiagonal()){
      throw new MinervaRuntimeException("Covariance matrix must be diagonal for chi2 to be calculated");
    }
    double[] covDiag = internalGetCovDiag();
    double ret = 0.0;
    for(int i=0;i<meanStore.length;i++){
      // e.g. value [1, 3], mean [0, 0], covDiag [1, 4] gives 1 + 9/4 = 3.25, then divided by 2
      // gives 1.625.
      ret += (1.0/covDiag[i])*(value[i] - meanStore[i])*(value[i] - meanStore[i]);
    }
    ret /= meanStore.length;
    return ret;
  }

  /*
   * Returns a set of residuals, normalised by the covariance values.
   * (Only really for diagonal covariance matrices)
   */
  public double[] diffNormalised()
  {
    update();
    if(!isDiagonal()){
      throw new MinervaRuntimeException("Covariance matrix must be diagonal for diffNormalised to be calculated");
    }
    double[] ret = new double[meanStore.length];
    double[] covDiag = internalGetCovDiag();
    for(int i=0;i<covDiag.length;i++){
      // e.g. value 3, mean 1, variance 4 gives (3-1)/2 = 1.0.
      ret[i] = (value[i] - meanStore[i])/Math.sqrt(covDiag[i]);
    }
    return ret;
  }

  /**
   * Returns a sample drawn from this distribution.
   * Only works on normalised distributions, 
   * works by multiplying a vector of standard normal samples by the
   * lower Cholesky factor of the covariance and adding the mean.
   * Evaluates the update() method first.
   * @return double[]
   */
  public double[] sample()
  {
    update();
    // Checked before drawing, because a matrix that is not SPD has no Cholesky factor to scale the
    // deviates with.
    if(!internalGetIsSpd()){
      throw new RuntimeException("Covariance matrix of multivariate normal not (symmetric and positive definite)");
    }
    int dim = dim();
    double[] sample = new double[dim];
    double[] standardNormal = new double[dim];

    //Create a vector of samples (mean,sd) = (0,1) normal deviates
    for(int i=0;i<dim;i++){
      standardNormal[i] = RandomManager.instance().nextNormal(0,1);
    }

    //sample = L u + mean
    //where L is the lower Cholesky decomposition of covariance matrix,
    //u is the vector of ~(0,1)
    switch (covSource) {
    case COV_SOURCE_COV:
    case COV_SOURCE_INVCOV:
      // The covariance must exist before the Cholesky factor is built; for an INVCOV source this
      // call performs the inversion.
      internalGetCov();
      Matrix choleskyLower = internalGetCholeskyDecomposition().getL();
      double[][] L = choleskyLower.toArray();
      for (int i=0; i < dim; i++){
        sample[i] = meanStore[i];
        // L is lower-triangular, so only j ≤ i contributes.
        for (int j = 0; j <= i; j++)
          sample[i] += L[i][j]*standardNormal[j];
      }
      break;
    case COV_SOURCE_COVDIAG:
    case COV_SOURCE_INVCOVDIAG:
    case COV_SOURCE_VAR:
    case COV_SOURCE_INVVAR:
      double[] covDiag = internalGetCovDiag();
      for (int i=0; i<dim;i++){
        sample[i] = meanStore[i];
        // e.g. mean 1, variance 4, deviate 0.5 gives 1 + 2·0.5 = 2.
        sample[i] += Math.sqrt(covDiag[i])*standardNormal[i]; //Multiply by the diagonal elements sqrt
      }
    default:
    }
    return sample;
  }


  // Various inherited methods for Distribution & Density
  public int dim()
  {
    update(); //query implictly updatess the current object
    // The length comes from value, which updateState() resizes to the mean length whenever a mean
    // is present; it is 0 before any value exists.
    return value == null ? 0 : value.length;
  }

  /*
   * Return the mean as a double[] array
   */
  public double[] mean() 
  {
    update(); //query implictly updatess the current object
    return internalGetMean();
  }

  protected double[] internalGetMean()
  {
    return meanStore;
  }

  public double[] sigma()
  {
    update(); //query implictly updatess the current object
    return internalGetSigma();
  }

  protected double[] internalGetSigma()
  {
    int n = meanStore.length;
    double[] sigma = new double[n];
    double[] covDiag = internalGetCovDiag();
    for(int i=0;i<n;i++){
      sigma[i] = Math.sqrt(covDiag[i]);
    }
    return sigma;
  }

 
  //Like sigma() but includes all non-enabled dimensions
  //And uses disableReplacementValue for the non-enabled dimensions
  public double[] sigmaRaw()
  {
    update(); //query implictly updatess the current object
    // Without an enable connection there are no hidden dimensions, so the enabled result is
    // already full length.
    if(enable == null){
      return sigma();
    }
    // Expands back to the full enable length; disabled positions get disableReplacementValue.
    return unshuffleArray(sigma(),enableIndicies,enable.getBooleanArray().length,disableReplacementValue); 
  }

  //Like cov() but includes all non-enabled dimensions
  //And uses disableReplacementValue for the non-enabled dimensions
  public double [][] covRaw()
  {
    update(); //query implictly updatess the current object
    double[][] cov = internalGetCov().toArray();
    if(enable == null){
      return cov;
    }
    return unshuffleSquareMatrix(cov,enableIndicies,enable.getBooleanArray().length,disableReplacementValue); 
  }

  public double[] meanRaw()
  {
    update(); //query implictly updatess the current object
    if(enable == null){
      // This returns the internal mean array itself, so changing it changes the cached mean.
      return meanStore;
    }
    return unshuffleArray(meanStore,enableIndicies,enable.getBooleanArray().length,disableReplacementValue); 
  }

  /**
   * Computes natural log of the probability (density) of the values at the current connection point.
   * @return double containing the natural logarithm of the value of the density function at the vector location
   * defined by the current values at all connection points.
   */
  public double logpdf()
  {
    update(); //query implictly updatess the current object
    return logPdf(value);
  }

  /**
   * Computes natural log of the probability (density) of the values passed in.
   * @return double containing the natural logarithm of the value of the density function at the vector location x.
   */
  public double logPdf(double[] x)
  {
    update();
    return internalLogPdf(x);
  }

  //MVN specific
  public void setTryToNormalise(boolean tryToNormalise)
  {
    this.tryToNormalise = tryToNormalise;
  } 

  public boolean getTryToNormalise()
  {
    return tryToNormalise;
  }

  private boolean findCovSource()
  {
    // A tidy-up clears every array read from the parents, so after one the parents must be re-read
    // even if no ancestor reports a change; an unset source forces the same on first use.
    boolean forceReadParents = covSource == COV_SOURCE_INVALID || isPropertyChanged("__tidyUp");
    boolean covParentChanged = isAncestorChanged(COV);
    boolean invCovParentChanged = isAncestorChanged(INVCOV);
    if(forceReadParents || covParentChanged || invCovParentChanged){
      //Need to update the covariance source since the parent connections have changed
      covSource = COV_SOURCE_INVALID;
      //We need to re-evaluate which covariance source is now being used, 
      //check the coavriance source first if it has changed or can be re-evaluated
       if(isAncestorChanged(COV) || forceReadParents){
         //Reset extra parents when cov parent reset
         covFromParent = null;
         covDiagFromParent = null;
         varFromParent = Double.NaN;
         varFromParentSet = false;
        // One connection point has three typed fields, one per accepted parent type; more than one
        // filled means the connection wiring itself is inconsistent.
        int nNotNull = ((covMatrixParent != null ? 1 : 0)
                        +(covVectorParent != null ? 1 : 0)
                        +(covScalarParent != null ? 1 : 0));
        if(nNotNull > 1){
          //Sanity check that only one parent object is not null
          throw new RuntimeException("SANITY CHECK: Multiple parent objects form the single connection point COV were non-null!!!");
        }
        if(covMatrixParent != null){
          covFromParent = covMatrixParent.getDoubleMatrix();
          // A matrix parent that yields null leaves the source unset, so the next candidate type
          // is tried rather than failing here.
          if(covFromParent != null){
            covSource = COV_SOURCE_COV;
          }
        }
        if(covSource == COV_SOURCE_INVALID && covVectorParent != null){
          covDiagFromParent = covVectorParent.getDoubleArray();
          if(covDiagFromParent != null){
            covSource = COV_SOURCE_COVDIAG;
          }
        }
        // A scalar parent always sets the source, because a primitive double cannot be null; NaN
        // is not filtered out.
        if(covSource == COV_SOURCE_INVALID && covScalarParent != null){
          varFromParent = covScalarParent.getDouble();
          varFromParentSet = true;
          covSource = COV_SOURCE_VAR;
        }
      }
      if(covSource == COV_SOURCE_INVALID && (isAncestorChanged(INVCOV) || forceReadParents)){
        //Reset extra parents when inv cov parent reset
        invCovFromParent = null;
        invCovDiagFromParent = null;
        invVarFromParent = Double.NaN;
        invVarFromParentSet = false;
        int nNotNull = ((invCovMatrixParent != null ? 1 : 0)
                        +(invCovVectorParent != null ? 1 : 0)
                        +(invCovScalarParent != null ? 1 : 0));
        if(nNotNull > 1){
          //Sanity check that only one parent object is not null
          throw new RuntimeException("SANITY CHECK: Multiple parent objects form the single connection point INVCOV were non-null!!!");
        }
        if(invCovMatrixParent != null){
          invCovFromParent = invCovMatrixParent.getDoubleMatrix();
          if(invCovFromParent != null){
            covSource = COV_SOURCE_INVCOV;
          }
        }
        if(covSource == COV_SOURCE_INVALID && invCovVectorParent != null){
          invCovDiagFromParent = invCovVectorParent.getDoubleArray();
          if(invCovDiagFromParent != null){
            covSource = COV_SOURCE_INVCOVDIAG;
          }
        }
        if(covSource == COV_SOURCE_INVALID && invCovScalarParent != null){
          invVarFromParent = invCovScalarParent.getDouble();
          invVarFromParentSet = true;
          covSource = COV_SOURCE_INVVAR;
        }
      }
      // Reaching here means neither connection gave a non-null matrix, array or value, and every
      // internal getter would otherwise hit its "unknown source" branch.
      if(covSource == COV_SOURCE_INVALID){
        throw new RuntimeException("Node '" + getPath()
            + "' has no covariace, diagonal covariance, variance, inverse covariance,"
            + " inverse diagonal covariance or inverse variance found."
            + "Connect either COV or INVCOV parents to at least one provider of a non-null, matrix/array/value");
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Rebuilds the caches for the current source and returns true only if they were replaced. An
   * unchanged source with equal contents keeps every derived cache, including the Cholesky factor
   * and determinant.
   */
  private boolean resetCovStores(int oldCovSource)
  {
    //Reset additional stores connected to the current connected parent
    switch (covSource) {
    case COV_SOURCE_COV:
      // Full matrices are not reordered by the enable indices, so a matrix source combined with
      // enable indices is rejected outright.
      if(enableIndicies != null){
        throw new RuntimeException("MultivariateNormal node '" + getPath() + "' has enable indecies connection and"
            + "has a full covariance matrix as the primary covariance source. This is not allowed.");
      }
      double[][] newCovStore = OneLiners.copyArray(covFromParent);
      //If we have already got one then check if it is new, if it is then update all the stores (including a deep copy of the
      //covariance store)
      if(covStoreMatrix != null 
         && oldCovSource == covSource 
         && Arrays.deepEquals(covStoreMatrix.toArray(),newCovStore)){
        //Old cov. matrix is the same as new one, do nothing
        return false;
      } else {
        //Update stores
        covStoreMatrix = new LowerSymmetricDenseMatrix(newCovStore);
        // Everything derived from the old matrix is dropped; the SPD and diagonal flags are left
        // unset so they are recomputed lazily from the new matrix.
        invCovStoreMatrix = null;
        covDiagStore = null;
        invCovDiagStore = null;
        varStore = Double.NaN;
        invVarStore = Double.NaN;
        varStoreSet = false;
        invVarStoreSet = false;
        logAbsCovDeterminantStore = Double.NaN;
        choleskyDecompositionStore = null;
        spdSet = false;
        isDiagonalStoreSet = false;
        return true;
      }
    case COV_SOURCE_COVDIAG:
       double[] newCovDiagStore;
       if(enableIndicies != null){
         // Diagonal arrays follow the enable reordering so that entry i lines up with meanStore[i]
         // and value[i].
         newCovDiagStore = shuffleArray(covDiagFromParent,enableIndicies,null);
       } else {
         newCovDiagStore = covDiagFromParent.clone();
       }
      //If we have already got one then check if it is new, if it is then update all the stores (including a deep copy of the
      //covariance store)
      if(covDiagStore != null 
         && oldCovSource == covSource
         && Arrays.equals(covDiagStore,newCovDiagStore)){
        //old cov diagonal is the same as the new one, do nothing
        return false;
      } else {
        //Update stores
        covStoreMatrix = null;
        invCovStoreMatrix = null;
        covDiagStore = newCovDiagStore;
        invCovDiagStore = null;
        varStore = Double.NaN;
        invVarStore = Double.NaN;
        varStoreSet = false;
        invVarStoreSet = false;
        logAbsCovDeterminantStore = Double.NaN;
        choleskyDecompositionStore = null;
        // For diagonal and scalar sources the SPD and diagonal flags are set true without
        // inspecting the entries, so zero or negative variances still report as SPD.
        spdSet = true;
        spdStore = true;
        isDiagonalStore = true;
        isDiagonalStoreSet = true;
        return true;
      }
    case COV_SOURCE_VAR:
      double newVarStore = varFromParent;
      //If we have already got one then check if it is new, if it is then update all the stores
      if(varStoreSet 
         && oldCovSource == covSource
         && varStore == newVarStore
         && !isAncestorChanged(ENABLE)){
        //old variance is the same as the new one, do nothing
        return false;
      } else {
        //Update stores
        covStoreMatrix = null;
        invCovStoreMatrix = null;
        covDiagStore = null;
        invCovDiagStore = null;
        varStore = newVarStore;
        invVarStore = Double.NaN;
        varStoreSet = true;
        invVarStoreSet = false;
        logAbsCovDeterminantStore = Double.NaN;
        choleskyDecompositionStore = null;
        spdSet = true;
        spdStore = true;
        isDiagonalStore = true;
        isDiagonalStoreSet = true;
        return true;
      }
    case COV_SOURCE_INVCOV:
      if(enableIndicies != null){
        throw new RuntimeException("MultivariateNormal node '" + getPath() + "' has enable indecies connection and"
            + "has a full inverse covariance matrix as the primary covariance source. This is not allowed.");
      }
      double[][] newInvCovStore = OneLiners.copyArray(invCovFromParent);
      //If inverse covariance can be shuffled and we are using enable indecies then resort access to the inverse covariance
      if(shuffleCovariance && enableIndicies != null){
        newInvCovStore =  shuffleSquareMatrix(invCovFromParent,enableIndicies,null);
      } else {
        newInvCovStore = OneLiners.copyArray(invCovFromParent);
      }
      //If we have already got one then check if it is new, if it is then update all the stores (including a deep copy of the
      //inverse covariance store)
      if(invCovStoreMatrix != null 
         && oldCovSource == covSource
         && Arrays.deepEquals(invCovStoreMatrix.toArray(),newInvCovStore)){
        //Old inv-cov. matrix is the same as new one, do nothing
        return false;
      } else {
        //Update stores
        covStoreMatrix = null;
        // Only the inverse is stored here; the covariance is obtained by inversion on first
        // request in internalGetCov().
        invCovStoreMatrix = new LowerSymmetricDenseMatrix(newInvCovStore);
        covDiagStore = null;
        invCovDiagStore = null;
        varStore = Double.NaN;
        invVarStore = Double.NaN;
        varStoreSet = false;
        invVarStoreSet = false;
        logAbsCovDeterminantStore = Double.NaN;
        choleskyDecompositionStore = null;
        spdSet = false;
        isDiagonalStoreSet = false;
        return true;
      }
    case COV_SOURCE_INVCOVDIAG:
      double[] newInvCovDiagStore;
       if(enableIndicies != null){
         newInvCovDiagStore = shuffleArray(invCovDiagFromParent,enableIndicies,null);
       } else {
         newInvCovDiagStore = invCovDiagFromParent.clone();
       }
      //If we have already got one then check if it is new, if it is then update all the stores
      if(invCovDiagStore != null 
         && oldCovSource == covSource
         && Arrays.equals(invCovDiagStore,newInvCovDiagStore)){
        //old inv cov diagonal is the same as the new one, do nothing
        return false;
      } else {
        //Update stores
        covStoreMatrix = null;
        invCovStoreMatrix = null;
        covDiagStore = null;
        invCovDiagStore = newInvCovDiagStore;
        varStore = Double.NaN;
        invVarStore = Double.NaN;
        varStoreSet = false;
        invVarStoreSet = false;
        logAbsCovDeterminantStore = Double.NaN;
        choleskyDecompositionStore = null;
        spdSet = true;
        spdStore = true;
        isDiagonalStore = true;
        isDiagonalStoreSet = true;
        return true;
      }
    case COV_SOURCE_INVVAR:
      double newInvVarStore = invVarFromParent;
      //If we have already got one then check if it is new, if it is then update all the stores
      if(invVarStoreSet 
         && oldCovSource == covSource
         && invVarStore == newInvVarStore
         && !isAncestorChanged(ENABLE)){
        //old inverse variance is the same as the new one, do nothing
        return false;
      } else {
        //Update stores
        covStoreMatrix = null;
        invCovStoreMatrix = null;
        covDiagStore = null;
        invCovDiagStore = null;
        varStore = Double.NaN;
        invVarStore = newInvVarStore;
        varStoreSet = false;
        invVarStoreSet = true;
        logAbsCovDeterminantStore = Double.NaN;
        choleskyDecompositionStore = null;
        spdSet = true;
        spdStore = true;
        isDiagonalStore = true;
        isDiagonalStoreSet = true;
        return true;
      }
    default:
      throw new RuntimeException("Unknonw covariance source");
    }
  }

  //See comment on def of shuffleCovariance above for more details of 
  //what this method is for.
  public void shuffleNonDiagonalCovarianceIfEnableChanged(boolean shuffleCovariance)
  {
    this.shuffleCovariance = shuffleCovariance;
  }


  /**
   * Update the state of this node given any changes to the graph.
   * This method shouldn't really be called directly but is automatically within the update() method.
   */
  public void updateState()
  {
    super.updateState();
    // Read before findCovSource() and resetCovStores(), which only react to changes and need this
    // flag to rebuild shuffled stores after an enable change.
    boolean enableHasChanged = isAncestorChanged("enable");
    int oldCovSource = covSource;
    boolean covSourceChanged = findCovSource();
    boolean covStoresChanged = false;
    // The stores are rebuilt only when the source was re-read or the enable set changed, so a
    // plain update keeps every cached inverse and factor.
    if(covSourceChanged || enableHasChanged){
      covStoresChanged = resetCovStores(oldCovSource);
    }
    //Reset mean stores if mean changed or enable changed
    if(meanStore == null || isAncestorChanged(MEAN) || enableHasChanged){
      double[] newMeanStore = meanParent != null ? meanParent.getDoubleArray() : null;
      if(newMeanStore != null){
        if(enableIndicies != null){
          meanStore = shuffleArray(newMeanStore,enableIndicies,null);
        } else {
          meanStore = newMeanStore.clone();
        }
        // value is resized to the mean length and zero-filled, e.g. a value of length 3 with a
        // mean of length 5 becomes five zeros. dim() reports this length.
        if(value == null || value.length != meanStore.length){
          if(MinervaSettings.getDbgLevel() > 2 && value != null){
            System.out.println("Mean and value different length in " + getName() + ", resetting value to zeroes (value.length=" + value.length + ", mean.length=" + meanStore.length + ")");
          }
          value = new double[meanStore.length]; //Shoud really be an error but let's not crash MCMC sampling just like that.
        }
      }
    }
  }

  /**
   * Keeps the graph but removes values.
   */
  public void tidyUpState()
  {
    super.tidyUpState();
    // covSource is kept, but the "__tidyUp" property change makes findCovSource() re-read the
    // parents before these nulls are used.
    covStoreMatrix = null;
    invCovStoreMatrix = null;
    covDiagStore = null;
    invCovDiagStore = null;
    choleskyDecompositionStore = null;
    covFromParent = null;
    invCovFromParent = null;
    covDiagFromParent = null;
    invCovDiagFromParent = null;
    meanStore = null;
    // The value is cleared only when it comes from a value parent, so it can be re-read; a value
    // set directly is kept.
    if(valueDataSource != null){
      value = null;
      System.err.println("WARNING: Cleared value for MVN '" 
           + getName() + "' in tidyUpState() because it has a value parent");
    }
  }


  protected boolean internalGetIsSpd()
  {
    if(spdSet){
      return spdStore;
    } 
    // For matrix sources this factorises the covariance, which for an INVCOV source first inverts
    // the stored inverse.
    CholeskyDecomposition cd = internalGetCholeskyDecomposition();
    spdStore = cd.isSPD();
    spdSet = true;
    return spdStore;
  }   

  protected CholeskyDecomposition internalGetCholeskyDecomposition()
  {
    if(choleskyDecompositionStore != null){
      return choleskyDecompositionStore;
    }
    // Built from internalGetCov(), so sample() and the SPD check share one factorisation until the
    // stores are reset.
    choleskyDecompositionStore = new CholeskyDecomposition(internalGetCov());
    return choleskyDecompositionStore;
  }

  protected double internalGetLogAbsCovDeterminant()
  {
    // NaN marks "not yet computed"; every branch stores a finite number or 1.0, so the result is
    // cached until resetCovStores() sets NaN again.
    if(!Double.isNaN(logAbsCovDeterminantStore)){ //Return the cached value if already computed
      return logAbsCovDeterminantStore;
    }
    LUDecomposition lu;
    double[] covDiag;
    boolean output = MinervaSettings.getDbgLevel() > 2;

    switch (covSource) {
    case COV_SOURCE_COV:
      if(tryToNormalise){
        if(output){ System.out.print("MVN " + getPath() + ": Evaluating covariance matrix: LU decomposition... ");}
        lu = new LUDecomposition(covStoreMatrix);
        logAbsCovDeterminantStore = Math.log(Math.abs(lu.det()));
        // log(0) gives -Infinity and an overflowing determinant gives +Infinity; in both cases 1.0
        // is stored so the value stays cached and finite.
        if(Double.isInfinite(logAbsCovDeterminantStore)){ //Determinant is very large or very small, fall back to a constant
          logAbsCovDeterminantStore = 1.0;
          if(output){ System.out.println("Failed, MVN will not normalised.");}
        } else {
          if(output){ System.out.println("Done.");}
       }
      } else {
        // With normalisation off the log determinant is not used by internalLogPdf(), so the LU
        // decomposition is skipped.
        logAbsCovDeterminantStore = 1.0;
      }
      break;
    case COV_SOURCE_COVDIAG:
    case COV_SOURCE_INVCOVDIAG:
      //If we have a diagonal covariance then this is a fast operation.
        covDiag = internalGetCovDiag();
        logAbsCovDeterminantStore = 0.0;
        for(int i=0;i<covDiag.length;i++){
          // Log of a product as a sum of logs, e.g. diagonal [2, 8] gives ln2 + ln8 = ln16 ≈
          // 2.773, with no overflow from the product itself.
          logAbsCovDeterminantStore += Math.log(covDiag[i]);
        }
      break;
    case COV_SOURCE_VAR:
    case COV_SOURCE_INVVAR:
      // n equal variances give n·ln(var), e.g. three dimensions with var 2 give 3·ln2 ≈ 2.079. For
      // an INVVAR source internalGetVar() derives the variance first.
      logAbsCovDeterminantStore = meanStore.length*Math.log(internalGetVar());
      break;
    case COV_SOURCE_INVCOV:
      if(tryToNormalise){
        try {
          lu = new LUDecomposition(invCovStoreMatrix);
          // det(C) = 1/det(C⁻¹), so only the inverse matrix is decomposed and no inversion is
          // needed.
          logAbsCovDeterminantStore = Math.log(Math.abs(1.0/lu.det()));
          if(Double.isInfinite(logAbsCovDeterminantStore)){ //Determinant is very large or very small, fall back to a constant
            logAbsCovDeterminantStore = 1.0;
          }
        } catch (Exception ex){//Singular matrix
          logAbsCovDeterminantStore = 1.0;
        }
      } else {
        logAbsCovDeterminantStore = 1.0;
      }
      break;
    default:
      throw new RuntimeException("Unknown covariance soruce");
    }
    return logAbsCovDeterminantStore;
  }

  public boolean isNormalised()
  { 
    update(); //query implicitly perfroms update of current object
    return tryToNormalise && internalGetIsSpd();
  }

  public boolean isCovSPD()
  { 
    update(); //query implicitly perfroms update of current object
    return internalGetIsSpd();
  }

}
