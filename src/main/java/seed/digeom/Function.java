package seed.digeom;

/**
 * A real function of a vector argument, defined on a domain.
 */
public abstract class Function {

	protected RectangularDomain domain;

	/** The value of the function at x. */
	public abstract double eval(double[] x);

	/** The number of arguments. */
	public abstract int domainDim();

	public RectangularDomain getDomain() {
		return domain;
	}

	public void setDomain(RectangularDomain domain) {
		this.domain = domain;
	}
}
