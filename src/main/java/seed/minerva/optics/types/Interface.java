package seed.minerva.optics.types;

/**
 * The physics of what happens to a ray where it meets a surface.
 */
public interface Interface {

	/** Throws if this interface cannot work between the surface's media. */
	public void checkCompatibility(Surface surface);

	/** Makes the rays that leave the hit (attached to it), dropping those below minIntensity. */
	public void calcIntersection(Intersection hit, double minIntensity);
}
