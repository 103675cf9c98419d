package seed.minerva.optics.types;

/**
 * Where a ray meets a surface: the point, the surface normal there (this hit's own copy) and
 * the rays that the surface's interface makes from it.
 */
public class Intersection {

	public Ray incidentRay;
	public Surface surface;
	public double[] pos;
	public double[] normal;
	public Ray reflectedRay, transmittedRay;

	public Intersection(Ray incidentRay, Surface surface, double[] pos, double[] normal) {
		this.incidentRay = incidentRay;
		this.surface = surface;
		this.pos = pos.clone();
		this.normal = normal.clone();
	}
}
