package seed.minerva.optics.types;

/**
 * A surface of an optical system: its name, the medium on the side its normal points to (the
 * front), the medium behind it (a null medium is vacuum) and its interface.
 */
public abstract class Surface {

	protected String name;
	protected Medium frontMedium, backMedium;
	protected Interface iface;

	protected Surface(String name, Medium frontMedium, Medium backMedium, Interface iface) {
		this.name = name;
		this.frontMedium = frontMedium;
		this.backMedium = backMedium;
		this.iface = iface;
		iface.checkCompatibility(this);
	}

	public String getName() {
		return name;
	}

	public Medium getFrontMedium() {
		return frontMedium;
	}

	public Medium getBackMedium() {
		return backMedium;
	}

	public Interface getInterface() {
		return iface;
	}
}
