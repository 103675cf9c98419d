package seed.minerva.optics.interfaces;

import seed.minerva.optics.types.Interface;
import seed.minerva.optics.types.Intersection;
import seed.minerva.optics.types.Surface;

/**
 * An ideal absorbing interface.
 *
 */
public final class Absorber implements Interface {

	private final static Absorber ideal = new Absorber();

	private Absorber(){
	}

	@Override
	public final void checkCompatibility(final Surface surface) {
	}

	@Override
	public final void calcIntersection(final Intersection newHit, final double minIntensity) {}
	

	/**
	 * Return an ideal Absorber
	 *
	 * @return an ideal, absorbing interface
	 */
	public final static Absorber ideal(){
		return ideal;
	}
}
