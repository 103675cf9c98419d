package seed.minerva.optics.surfaces;

import seed.minerva.optics.types.Interface;
import seed.minerva.optics.types.Surface;

/**
 * A tube: the centre of its axis, the axis direction, its radius and its length, with no media.
 */
public class Cylinder extends Surface {

	public double[] centre, axis;
	public double radius, length;

	public Cylinder(String name, double[] centre, double[] axis, double radius, double length, Interface iface) {
		super(name, null, null, iface);
		this.centre = centre;
		this.axis = axis;
		this.radius = radius;
		this.length = length;
	}
}
