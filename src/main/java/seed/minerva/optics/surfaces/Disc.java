/*
 * Holds a flat circular surface's centre, normal and radius, with the media on each side and the
 * interface.
 */
package seed.minerva.optics.surfaces;

import seed.minerva.optics.types.Interface;
import seed.minerva.optics.types.Medium;
import seed.minerva.optics.types.Surface;

/**
 * A flat circular surface.
 */
public class Disc extends Surface {

	public double[] centre, normal;
	public double radius;

	public Disc(String name, double[] centre, double[] normal, double radius, Medium frontMedium, Medium backMedium,
			Interface iface) {
		// The superclass asks the interface to check compatibility before the lines below run, so
		// that check sees centre and normal null and radius zero.
		super(name, frontMedium, backMedium, iface);
		this.centre = centre;
		this.normal = normal;
		this.radius = radius;
	}
}
