/*
 * Gives any caller of Material the properties of empty space, the same for every mode number,
 * wavelength and temperature, since all arguments are ignored.
 */
package seed.minerva.optics.materials;

import seed.minerva.optics.types.Material;

/**
 * Vacuum: index 1, lossless, no Faraday rotation.
 */
public class Vacuum extends Material {

	@Override
	public int getNModes() {
		return 1;
	}

	@Override
	public double getRefractiveIndex(int modeNumber, double wavelength, double temperature) {
		return 1;
	}

	/**
	 * A transmission of 1 per metre stays 1 over any path length.
	 */
	@Override
	public double getTransmission(int modeNumber, double wavelength, double temperature) {
		return 1;
	}

	@Override
	public double getVerdetConstant(int modeNumber, double wavelength, double temperature) {
		return 0;
	}
}
