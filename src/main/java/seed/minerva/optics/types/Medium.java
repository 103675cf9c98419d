package seed.minerva.optics.types;

/**
 * A material at a temperature (degrees Celsius, 20 unless set).
 */
public class Medium {

	public Material material;
	public double temperature = 20;

	public Medium(Material material) {
		this.material = material;
	}

	public double getRefractiveIndex(int modeNumber, double wavelength) {
		return material.getRefractiveIndex(modeNumber, wavelength, temperature);
	}
}
