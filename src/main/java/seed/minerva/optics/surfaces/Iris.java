package seed.minerva.optics.surfaces;

import seed.minerva.optics.types.Interface;
import seed.minerva.optics.types.Surface;

/**
 * A flat annulus between the aperture radius and the outer radius, with no media.
 */
public class Iris extends Surface {

	public double[] centre, normal;
	public double outerRadius, apertureRadius;

	public Iris(String name, double[] centre, double[] normal, double outerRadius, double apertureRadius, Interface iface) {
		super(name, null, null, iface);
		this.centre = centre;
		this.normal = normal;
		this.outerRadius = outerRadius;
		this.apertureRadius = apertureRadius;
	}
}
