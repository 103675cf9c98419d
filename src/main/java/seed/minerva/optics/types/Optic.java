package seed.minerva.optics.types;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * An optical system: its own surfaces and its sub-systems.
 */
public class Optic {

	protected String name;
	public List<Optic> subOptics = new LinkedList<Optic>();
	public List<Surface> surfaces = new LinkedList<Surface>();
	/** Built by buildLists(): this optic's surfaces, then those of each sub-optic */
	public List<Surface> allSurfaces = new ArrayList<Surface>();

	public Optic(String name) {
		this.name = name;
	}

	/** Builds allSurfaces, here and in the sub-optics. */
	public void buildLists() {
		allSurfaces = new ArrayList<Surface>(surfaces);
		for (Optic o : subOptics) {
			o.buildLists();
			allSurfaces.addAll(o.allSurfaces);
		}
	}
}
