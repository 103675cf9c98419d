package seed.minerva.optics.surfaces;

import seed.minerva.optics.types.Interface;
import seed.minerva.optics.types.Medium;
import seed.minerva.optics.types.Surface;

/**
 * A spherical cap: its vertex, the axis from the vertex towards the centre of curvature (the
 * concave side, where the front medium is), the radius of curvature and the radius of the rim.
 */
public class Dish extends Surface {

	public double[] vertex, axis;
	public double radiusOfCurvature, rimRadius;

	public Dish(String name, double[] vertex, double[] axis, double radiusOfCurvature, double rimRadius, Medium frontMedium,
			Medium backMedium, Interface iface) {
		super(name, frontMedium, backMedium, iface);
		this.vertex = vertex;
		this.axis = axis;
		this.radiusOfCurvature = radiusOfCurvature;
		this.rimRadius = rimRadius;
	}
}
