package seed.minerva.optics.types;

/**
 * The optical properties of a material, for each of its polarisation modes, as functions of
 * the wavelength (in metres) and the temperature (in degrees Celsius).
 */
public abstract class Material {

	/** 1 for an isotropic material, 2 for a birefringent one */
	public abstract int getNModes();

	public abstract double getRefractiveIndex(int modeNumber, double wavelength, double temperature);

	/** The internal transmission of one metre of the material */
	public abstract double getTransmission(int modeNumber, double wavelength, double temperature);

	public abstract double getVerdetConstant(int modeNumber, double wavelength, double temperature);
}
