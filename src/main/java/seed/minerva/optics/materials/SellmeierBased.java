package seed.minerva.optics.materials;

import garlenex.exceptions.NotImplementedException;

import seed.minerva.optics.types.Material;

/**
 * A material whose modes follow the temperature-dependent Sellmeier form of D. S. Edwards and
 * M. Lawrence (Optical and Quantum Electronics 16, 1984), one row of coefficients
 * {A1, A2, A3, A4, B1, B2, B3, T0} per mode:
 * n^2 = A1 + (A2 + B1 F) / (l^2 - (A3 + B2 F)^2) + B3 F - A4 l^2, with F = (T - T0)(T + T0 + 546),
 * l the wavelength in micrometres and T the temperature in degrees Celsius. The fit holds
 * between minWavelength and maxWavelength (metres); the transmission is a constant.
 */
public class SellmeierBased extends Material {

	protected double[][] coefficients;
	protected double transmission;
	public double minWavelength = 0, maxWavelength = Double.POSITIVE_INFINITY;

	public SellmeierBased(double[][] coefficients, double transmission) {
		this.coefficients = coefficients;
		this.transmission = transmission;
	}

	@Override
	public int getNModes() {
		return coefficients.length;
	}

	@Override
	public double getRefractiveIndex(int modeNumber, double wavelength, double temperature) {
		if (wavelength < minWavelength || wavelength > maxWavelength)
			throw new IllegalArgumentException("Wavelength " + wavelength + " m is outside the range of the Sellmeier fit ["
					+ minWavelength + ", " + maxWavelength + "] m.");
		double[] c = coefficients[modeNumber];
		double l2 = wavelength * 1e6 * wavelength * 1e6;
		double f = (temperature - c[7]) * (temperature + c[7] + 546);
		double a3 = c[2] + c[5] * f;
		return Math.sqrt(c[0] + (c[1] + c[4] * f) / (l2 - a3 * a3) + c[6] * f - c[3] * l2);
	}

	@Override
	public double getTransmission(int modeNumber, double wavelength, double temperature) {
		return transmission;
	}

	@Override
	public double getVerdetConstant(int modeNumber, double wavelength, double temperature) {
		throw new NotImplementedException();
	}
}
