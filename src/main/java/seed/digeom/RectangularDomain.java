package seed.digeom;

/**
 * An axis-aligned box: for each dimension a lower and an upper bound (which may be infinite)
 * and a name.
 */
public class RectangularDomain {

	private final double[][] bounds;
	private final String[] names;

	/** bounds is [dimension][0=low,1=high] */
	public RectangularDomain(double[][] bounds, String[] names) {
		this.bounds = bounds;
		this.names = names;
	}

	public int dim() {
		return bounds.length;
	}

	/** [dimension][0=low,1=high] */
	public double[][] getRectangularBounds() {
		return bounds;
	}

	public String[] getNames() {
		return names;
	}
}
