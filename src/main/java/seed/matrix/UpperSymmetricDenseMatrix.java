package seed.matrix;

/** Symmetric dense matrix whose upper triangle is authoritative */
public class UpperSymmetricDenseMatrix extends SymmetricDenseMatrix
	{
	private static final long serialVersionUID = 1L;

	protected UpperSymmetricDenseMatrix() {}

	public UpperSymmetricDenseMatrix(double[][] a)
		{
		super(a,false);
		}
	}
