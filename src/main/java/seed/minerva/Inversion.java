package seed.minerva;

/**
 * An inference method working on a GraphicalModel; each refinement is one step.
 */
public interface Inversion {

	/** One step of the inversion. */
	public void refine();
}
