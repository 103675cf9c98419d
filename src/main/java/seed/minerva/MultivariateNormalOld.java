/*
 * Represents a multivariate normal distribution node whose covariance comes from one of four
 * inputs: a full covariance matrix, a diagonal array, a single variance, or an inverse covariance
 * matrix. Whenever an input or the enable mask changes, updateState rebuilds the cached matrices,
 * the diagonal arrays, the log-determinant and the positive-definite flag. Each public query calls
 * update() first so those caches are current. Missing forms such as the inverse are computed
 * lazily on first use and then kept until the next input change.
 */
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

public class MultivariateNormalOld extends Multivariate {

	/**
	 * The mean, cov, covdiag, var and invcov fields are filled in through the connection points
	 * registered in the constructor, which look them up by field name, so renaming any of them
	 * breaks the wiring.
	 */
	DoubleArray mean;

	DoubleMatrix cov;
	DoubleArray covdiag;
	DoubleValue var;
	DoubleMatrix invcov;

	public static final String MEAN = "mean";
	public static final String COV = "cov";
	public static final String INVCOV = "invcov";

	/**
	 * Working copies of the inputs after they are reordered for the enable mask; meanMatrix is a
	 * single row of length dim.
	 */
	Matrix meanMatrix ;
	Matrix covMatrix ;
	Matrix covInvMatrix ;
	Matrix choleskyLower;

	/**
	 * Only set on the covdiag or var path: the variances and their reciprocals.
	 */
	double[] covdiagArray;
	double[] covinvdiagArray;

	/**
	 * Natural log of |det(cov)|, added to logPdf when spd and tryToNormalise both hold. Fallback
	 * paths store 1 here instead.
	 */
	double logAbsCovDeterminant;
	double absCovDeterminant;
	boolean spd;
	boolean tryToNormalise=true;
	
	boolean normalised=true;

	public MultivariateNormalOld() {this(null,"",null,null,null,ProbabilityNode.FREE);}
	public MultivariateNormalOld(String name) {this(null,name,null,null,null,ProbabilityNode.FREE);}
	public MultivariateNormalOld(Graph g, String name) {this(g,name,null,null,null,ProbabilityNode.FREE);}
	/**
	 * The connection points are registered before the node joins the graph and before
	 * setConnection is called, because connecting looks them up by name. COV accepts a matrix, an
	 * array or a single value, and binds to cov, covdiag or var accordingly.
	 */
	public MultivariateNormalOld(Graph g, String name, Node mean, Node cov, double[] value, int status) {
		super(name);
		addConnectionPoint(new ConnectionPoint(MEAN,DoubleArray.class,false,getField(MEAN)));
		addConnectionPoint(new ConnectionPoint(COV,new Class[] {DoubleMatrix.class,DoubleArray.class,DoubleValue.class},true,new Field[] {getField(COV),getField("covdiag"),getField("var")}));
		addConnectionPoint(new ConnectionPoint(INVCOV,DoubleMatrix.class,true,getField(INVCOV)));

		if (g!=null) g.addNode(this);
		
		if (mean!=null) setConnection(MEAN,mean);
		if (cov!=null) setConnection(COV,cov);
		if (status==ProbabilityNode.OBSERVED) setObserved(true);
		if (value!=null) {
			setDoubleArray(value);
		}
	}
	
	

	/**
	 * Returns the exponent plus -0.5*log|det| - (n/2)*ln(2π). For example, with covdiag [1,4],
	 * mean [0,0] and x [1,2], the exponent is -0.5*(1+0.25*4) = -1. The log-determinant is ln 4 ≈
	 * 1.386, so the result is about -0.693 - 1.838 - 1 = -3.531. If the normalisation is not used,
	 * only the exponent is returned.
	 */
	public double logPdf(double[] x) {
		update();
		double exp = exponent(x);
		if (spd && tryToNormalise) {
			double ret = -0.5*logAbsCovDeterminant - x.length/2.0 * Math.log(2.0*Math.PI);
			ret+=exp;
			return ret;
		}
		else {
			return exp; 
		}
	}

	/**
	 * The diagonal and single-variance forms are diagonal by construction. Otherwise the strictly
	 * lower triangle of cov (or of invcov, if cov is absent) is checked against a tolerance of
	 * 1e-24.
	 */
	public boolean isDiagonal() {
		update();
		if (covdiag==null && var==null) {
			double[][] a;
			if (cov!=null) a=cov.getDoubleMatrix();
			else a = invcov.getDoubleMatrix();
			double eps = 1e-24;
			for(int i=0; i<a.length;i++)
				for(int j=0; j<i; j++)
					if (a[i][j]<-eps || a[i][j]>eps) return false;
			return true;
		}
		else return true;
	}

	/**
	 * Computes -0.5*(x-m)^T C^-1 (x-m). The order of the checks matters: the diagonal arrays are
	 * used first, then a cached inverse. Only as a last resort is covMatrix inverted, and that
	 * inverse is stored so later calls skip the inversion.
	 */
	private double exponent(double[] x) {
		double exp=0;
		if (var!=null || covdiag!=null) {  //Use covinvdiagArray
			double[] m = meanMatrix.toArray()[0];
			for (int i=0; i<x.length; i++)
				exp += covinvdiagArray[i]*Math.pow(x[i]-m[i],2);
			exp *= -0.5;

		}
		else if (covInvMatrix!=null) {
			// x becomes a column vector: the row x minus the mean row, transposed.
			Matrix xM = new DenseMatrix(new double[][] {x}).minus(meanMatrix).transpose();
			exp = -0.5*xM.transpose().times(covInvMatrix).times(xM).get(0,0);
		}
		else if (covMatrix!=null) {
			if (MinervaSettings.getDbgLevel()>2) System.out.print("MVN "+getPath()+": Inverting covariance matrix..");
			covInvMatrix = Mat.inv(covMatrix);
			if (MinervaSettings.getDbgLevel()>2) System.out.println("Done");
			Matrix xM = new DenseMatrix(new double[][] {x}).minus(meanMatrix).transpose();
			exp = -0.5*xM.transpose().times(covInvMatrix).times(xM).get(0,0);
		}
		return exp;
	}
	
	/**
	 * This is chi-squared without the 1/n factor, evaluated at the node's current value.
	 */
	public double chi2() {
		update();
		double chi2Exp = -2.0*exponent(value);
		return chi2Exp;
	}

	/**
	 * Returns the mean of squared standardised residuals: sum((v_i-m_i)^2/var_i)/n. It throws
	 * unless the covariance is diagonal, since only the diagonal entries are read.
	 */
	public double chi2Normalised() {
		update();
		if (!isDiagonal()) throw new MinervaRuntimeException("Covariance matrix must be diagonal for chi2 to be calculated");
		double ret=0;
		double[] mean = meanMatrix.toArray()[0];
		if (cov!=null) {
			for(int i=0; i<mean.length; i++) {
				ret += 1/covMatrix.get(i,i)* (value[i]-mean[i])*(value[i]-mean[i]);
			}
		}
		else if (invcov!=null) {
			for(int i=0; i<mean.length; i++) {
				ret += covInvMatrix.get(i,i)*  (value[i]-mean[i])*(value[i]-mean[i]);
			}
		}
		else {
			for(int i=0; i<covinvdiagArray.length; i++) {
				ret += covinvdiagArray[i]*(value[i]-mean[i])*(value[i]-mean[i]);
			}
		}
		ret /= mean.length;
		return ret;
	}
	
	/**
	 * Returns the per-element residuals scaled by 1/sigma, using the same three branches and the
	 * same diagonal requirement as chi2Normalised.
	 */
	public double[] diffNormalised() {
		update();
		if (!isDiagonal()) throw new MinervaRuntimeException("Covariance matrix must be diagonal for chi2 to be calculated");
		double[] mean = meanMatrix.toArray()[0];

		double[] ret = new double[mean.length];
		if (cov!=null) {
			for(int i=0; i<ret.length; i++) {
				ret[i]=Math.sqrt(1.0/covMatrix.get(i,i)) * (value[i]-mean[i]);
			}
		}
		else if (invcov!=null) {
			for(int i=0; i<ret.length; i++) {
				ret[i]=Math.sqrt(covInvMatrix.get(i,i))*  (value[i]-mean[i]);
			}
		}
		else {
			for(int i=0; i<covinvdiagArray.length; i++) {
				ret[i]=Math.sqrt(covinvdiagArray[i])*(value[i]-mean[i]);
			}
		}
		return ret;
	}
	
	/**
	 * Draws x = mean + L·z, where z is a vector of independent standard normals and L·L^T = cov.
	 * For diagonal inputs L is simply diag(sqrt(var)). The draw is refused when the covariance
	 * failed the Cholesky positive-definite test.
	 */
	public double[] sample() {
		update();
		if (!spd) throw new RuntimeException("Covariance matrix of multivariate normal not (symmetric and positive definite)");
		int dim = dim();
		double[] sample = new double[dim];
		double[] standardNormal = new double[dim];

		for (int i=0; i<dim; i++) standardNormal[i] = RandomManager.instance().nextNormal(0,1);

		//Do diagonal method if diagonal, X=Mean+sqrt(diag(covDiag))*ZSample
		if (cov==null && invcov==null) {
			for (int i=0; i<dim; i++) {
				sample[i] = meanMatrix.get(0,i);
				sample[i] += Math.sqrt(covdiagArray[i]) * standardNormal[i];
			}	
		}
		else {
			//If needed, get covariance matrix (invert it if necessary)
			if (covMatrix==null) {
				if (MinervaSettings.getDbgLevel()>2) System.out.print("MVN "+getPath()+": Inverting inverse covariance matrix..");
				covMatrix = Mat.inv(covInvMatrix);
				if (MinervaSettings.getDbgLevel()>2) System.out.println("Done");
			}

			if (choleskyLower==null) {
				choleskyLower = new CholeskyDecomposition(covMatrix).getL();
			}
			double[][] L = choleskyLower.toArray();
			
			//A recipe for sampling from multivariate normal with covariance matrix A, use Z=LN(0,1), A = L*L_T, L = cholesky 
			//X from multivariate normal is then X=U+Z
			for (int i=0; i<dim; i++) {
				sample[i] = meanMatrix.get(0,i); 
				// L is lower-triangular, so only columns j<=i contribute.
				for (int j=0; j<=i;j++)   { 
					sample[i] += L[i][j] * standardNormal[j] ;
				}
			}
		}
		return sample;
	}

	public int dim() {
		update();
		return value==null ? 0 : value.length;
	}

	public double[] mean() {
		update();
		if (meanMatrix==null) return null;
		else return meanMatrix.getFlatArray();
	}

	/**
	 * Sigma is the square root of each covariance diagonal entry. The invcov path caches the
	 * inverted matrix in covMatrix.
	 */
	public double[] sigma() {
		update();
		double[] sigma=new double[meanMatrix.getFlatArray().length];
		if (cov!=null) {
			for (int i=0; i<sigma.length; i++) sigma[i]=Math.sqrt(covMatrix.get(i,i));
			return sigma;
		}
		else if (invcov!=null) {
			if (covMatrix==null) {
				if (MinervaSettings.getDbgLevel()>2) System.out.print("MVN "+getPath()+": Inverting inverse covariance matrix..");
				covMatrix = Mat.inv(covInvMatrix);
				if (MinervaSettings.getDbgLevel()>2) System.out.println("Done");
			}
			for (int i=0; i<sigma.length; i++) sigma[i]=Math.sqrt(covMatrix.get(i,i));
		}
		else if (covdiag!=null || var!=null) {
			for (int i=0; i<sigma.length; i++) sigma[i]=Math.sqrt(covdiagArray[i]);
		}
		return sigma;
	}
	
	/**
	 * Raw variants expand the enabled-only result back to the full length of the enable mask,
	 * filling disabled slots with disableReplacementValue.
	 */
	public double[] sigmaRaw() {
		update();
		if (enable==null) return sigma();
		else return unshuffleArray(sigma(),enableIndicies,enable.getBooleanArray().length,disableReplacementValue);
	}

	/**
	 * Builds covMatrix on demand: by inverting invcov, or as a DiagonalMatrix from covdiagArray.
	 * Later calls reuse it.
	 */
	public double[][] cov() {
		update();
		if (covMatrix == null) {
			if (covdiag==null && var == null) {
				if (covMatrix==null) {
					if (MinervaSettings.getDbgLevel()>0) System.out.print("MVN "+getPath()+": Inverting inverse covariance matrix..");
					covMatrix = Mat.inv(covInvMatrix);
					if (MinervaSettings.getDbgLevel()>0) System.out.println("Done");
				}
			}
			else covMatrix = new DiagonalMatrix(covdiagArray);
		}

		return covMatrix.toArray();
	}
	
	public double[][] covRaw() {
		update();
		cov();
		if (enable==null) return covMatrix.toArray();
		else return unshuffleSquareMatrix(covMatrix.toArray(),enableIndicies,enable.getBooleanArray().length,disableReplacementValue);
	}
	
	public double[] meanRaw() {
		update();
		if (enable==null) return meanMatrix.getFlatArray();
		else return unshuffleArray(meanMatrix.getFlatArray(),enableIndicies,enable.getBooleanArray().length,disableReplacementValue);
	}

	/**
	 * This mirrors cov(): the inverse is either a matrix inversion or the element-wise reciprocal
	 * of the diagonal.
	 */
	public double[][] covInv() {
		update();
		if (covInvMatrix == null) {
			if (covdiag==null && var == null) {
				if (covInvMatrix==null) {
					if (MinervaSettings.getDbgLevel()>2) System.out.print("MVN "+getPath()+": Inverting covariance matrix..");
					covInvMatrix = Mat.inv(covMatrix);
					if (MinervaSettings.getDbgLevel()>2) System.out.println("Done");
				}
			}
			else covInvMatrix = new DiagonalMatrix(Mat.divide(1.0,covdiagArray));
		}
		return covInvMatrix.toArray();
	}
	
	public double[] covInvDiag() {
		update();
		if (cov==null && invcov==null) return covinvdiagArray;
		else {
			covInv();
			double[] covInvDiag = new double[dim()];
			for (int i=0; i<dim(); i++) covInvDiag[i]=covInvMatrix.get(i,i);
			return covInvDiag;
		}
	}

	public double[] covDiag() {
		update();
		if (cov==null && invcov==null) return covdiagArray;
		else {
			cov();
			double[] covDiag = new double[dim()];
			for (int i=0; i<dim(); i++) covDiag[i]=covMatrix.get(i,i);
			return covDiag;
		}
	}

	public double logpdf() {
		update();
		return logPdf(value);
	}
	
	public void setTryToNormalise(boolean tryToNormalise) {
		this.tryToNormalise=tryToNormalise;
	}
	
	public boolean getTryToNormalise() {
		return tryToNormalise;
	}
	
	@Override
	public void updateState() {
		super.updateState();
		// A change to the enable mask forces every input to be reordered again, even if the input
		// itself did not change.
		boolean enableHasChanged = isAncestorChanged("enable");
		if (isAncestorChanged(MEAN) || enableHasChanged) {
			if (mean==null) meanMatrix = null;
			else {
				double[] m = mean.getDoubleArray();
				// The shuffle is applied only when the input length differs from the enabled
				// count, so inputs already supplied at the enabled length are used as they are.
				// value is resized to match the mean.
				if (enableIndicies!=null && m.length != enableIndicies.length) m = shuffleArray(m,enableIndicies,null);
				meanMatrix = new DenseMatrix(new double[][] {m});
				if (value==null ||value.length != m.length)	value = new double[m.length];
			}
		}
		if (isAncestorChanged(COV) || (enableHasChanged && (cov!=null || covdiag!=null || var!=null))) {
			if (cov!=null) {
				double[][] c =cov.getDoubleMatrix();
				if (enableIndicies!=null && c.length != enableIndicies.length) c=shuffleSquareMatrix(c, enableIndicies,null);
				else c = OneLiners.copyArray(c);
				// Nothing is rebuilt if the content is unchanged. This keeps the cached inverse
				// and the LU-based determinant from being recomputed needlessly.
				if (!Arrays.deepEquals(c,covMatrix==null ? null : covMatrix.toArray())) {
					covMatrix = new LowerSymmetricDenseMatrix(c);
					covInvMatrix = null;
					
					//Get determinant of covariance matrix
					boolean output = MinervaSettings.getDbgLevel()>2;
					logAbsCovDeterminant=1;
					if (tryToNormalise) {
						if (output)	System.out.print("MVN "+getPath()+": Evaluating covariance matrix: LU decomposition... ");
						LUDecomposition lu = new LUDecomposition(covMatrix);
						// An infinite log, from a zero determinant, is replaced by 1. If
						// tryToNormalise is off, the value stays at the 1 set just above.
						logAbsCovDeterminant=Math.log(Math.abs(lu.det())); if (Double.isInfinite(logAbsCovDeterminant)) logAbsCovDeterminant=1;
						if (output) System.out.println("Done.");
					}
				}
			}
			else if (covdiag!=null) {
				covdiagArray = covdiag.getDoubleArray();
				if (enableIndicies!=null && covdiagArray.length != enableIndicies.length) covdiagArray = shuffleArray(covdiagArray,enableIndicies,null);
				
				//Invert diagonal and get log determinant
				covinvdiagArray = new double[covdiagArray.length];
				logAbsCovDeterminant=0;
				for (int i=0; i<covdiagArray.length; i++) {
					covinvdiagArray[i]=1.0/covdiagArray[i];
					logAbsCovDeterminant += Math.log(covdiagArray[i]);
				}
				covMatrix=null;
				covInvMatrix=null;
			}
			else if (var!=null) {
				// The var path takes its dimension from meanMatrix, so it needs the mean to be
				// connected.
				if (mean==null) throw new RuntimeException("If single variance is used for matrix, mean must first be given.");
				double single = var.getDouble();
				int dim = meanMatrix.toArray()[0].length;
				covdiagArray = new double[dim];
				covinvdiagArray = new double[dim];
				for (int i=0; i<dim; i++) {
					covdiagArray[i]=single;
					covinvdiagArray[i]=1.0/single;
				}
				logAbsCovDeterminant = dim*Math.log(single);
				covMatrix=null;
				covInvMatrix=null;
			}
			// This runs on every COV update, even when the content is unchanged. The diagonal
			// paths are marked positive-definite without any check.
			if (cov!=null) {
				CholeskyDecomposition cd = new CholeskyDecomposition(covMatrix);
				spd = cd.isSPD();
				choleskyLower = cd.getL();
			}
			else {
				spd = true;
				choleskyLower=null;
			}
		}
		if (isAncestorChanged(INVCOV) || (enableHasChanged && invcov!=null)) {
			double[][] invc = invcov.getDoubleMatrix();
			if (enableIndicies!=null && invc.length != enableIndicies.length) invc=shuffleSquareMatrix(invc, enableIndicies,null);
			else invc = OneLiners.copyArray(invc);
			if (!Arrays.deepEquals(invc,covInvMatrix==null ? null : covInvMatrix.toArray())) {
				covInvMatrix = new LowerSymmetricDenseMatrix(invc);
				covMatrix=null;
				choleskyLower=null;
				//Check if inverse covariance matrix is SPD and get determinant if it is
				CholeskyDecomposition cd = new CholeskyDecomposition(covInvMatrix);
				spd = cd.isSPD();
				if (spd && tryToNormalise) {
					try {
						LUDecomposition lu = new LUDecomposition(covInvMatrix);
						// det(C) = 1/det(C^-1), so the log-determinant uses the reciprocal. A
						// failed decomposition falls back to 1.
						logAbsCovDeterminant=Math.log(Math.abs(1.0/lu.det())); if (Double.isInfinite(logAbsCovDeterminant)) logAbsCovDeterminant=1;
					} catch (Exception ex) {
						logAbsCovDeterminant=1;
					}
				}
				else logAbsCovDeterminant = 1;
			}
		}
	}

	@Override
	public boolean isNormalised() {
		update();
		return spd && tryToNormalise;
	}
	
	public boolean isCovSPD() {
		update();
		return spd;
	}

}
