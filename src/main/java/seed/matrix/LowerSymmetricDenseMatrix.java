package seed.matrix;

/** Symmetric dense matrix whose lower triangle is authoritative */
public class LowerSymmetricDenseMatrix extends SymmetricDenseMatrix
	{
	private static final long serialVersionUID = 1L;

	protected LowerSymmetricDenseMatrix() {}

	public LowerSymmetricDenseMatrix(double[][] a)
		{
		super(a,true);
		}
	}
