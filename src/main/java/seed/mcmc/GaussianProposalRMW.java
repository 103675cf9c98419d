package seed.mcmc;

import seed.matrix.CholeskyDecomposition;
import seed.matrix.LowerSymmetricDenseMatrix;
import seed.minerva.RandomManager;

/**
 * Random-walk Metropolis proposal: the current state plus a draw from N(0, C),
 * with C the identity until it is set.
 */
public class GaussianProposalRMW implements ProposalDistribution {

	/** Cholesky factor of C */
	private double[][] L;

	public GaussianProposalRMW(int dim) {
		L = new double[dim][dim];
		for (int i = 0; i < dim; i++)
			L[i][i] = 1;
	}

	/** Sets C; a matrix that is not positive definite is ignored. */
	public void setCovariance(double[][] cov) {
		CholeskyDecomposition chol = new CholeskyDecomposition(new LowerSymmetricDenseMatrix(cov));
		if (chol.isSPD())
			L = chol.getL().toArray();
	}

	@Override
	public double[] propose(double[] current) {
		int n = current.length;
		double[] z = new double[n];
		for (int i = 0; i < n; i++)
			z[i] = RandomManager.instance().nextNormal(0, 1);
		double[] ret = current.clone();
		for (int i = 0; i < n; i++)
			for (int j = 0; j <= i; j++)
				ret[i] += L[i][j] * z[j];
		return ret;
	}
}
