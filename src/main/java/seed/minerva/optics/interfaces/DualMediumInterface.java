package seed.minerva.optics.interfaces;

import seed.minerva.optics.Util;
import seed.minerva.optics.types.Interface;
import seed.minerva.optics.types.Intersection;
import seed.minerva.optics.types.Medium;

/**
 * A class used to setup interfaces with two materials (a front and back medium).
 *
 */
public abstract class DualMediumInterface implements Interface {

	/**
	 * Called with the media ordered by the side of the surface the ray arrives from.
	 * The normal of the hit faces the incident medium.
	 *
	 * @param newHit the intersection
	 * @param incidentMedium the medium on the side of this surface from which the ray is incident
	 * @param transmissionMedium the medium on the other side of this surface
	 * @param minIntensity the minimum intensity before a ray is stopped
	 */
	public abstract void calcIntersection(Intersection newHit,
									   Medium incidentMedium, Medium transmissionMedium,
									   final double minIntensity);

	@Override
	public final void calcIntersection(final Intersection hit, final double minIntensity) {
		Medium front, back;
		double nDotu = Util.dot(hit.incidentRay.dir, hit.normal);

		if(nDotu <= 0){
			//Ray arrives against the normal: incident from the front medium
			front = hit.surface.getFrontMedium();
			back = hit.surface.getBackMedium();
		} else {
			//Ray arrives along the normal: incident from the back medium, so flip the normal
			front = hit.surface.getBackMedium();
			back =  hit.surface.getFrontMedium();

			hit.normal[0] = -hit.normal[0];
			hit.normal[1] = -hit.normal[1];
			hit.normal[2] = -hit.normal[2];
		}

		calcIntersection(hit, front, back, minIntensity);
	}
}
