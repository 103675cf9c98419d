/*
 * Models a single-mode glass with two rules that ignore both mode number and temperature: the
 * refractive index is a three-term Sellmeier sum over the squared wavelength in micrometres, and
 * the transmission is a tabulated curve in nanometres, linearly interpolated and raised to a fixed
 * power.
 */
package seed.minerva.optics.materials;

import garlenex.LinearInterpolation1D;
import garlenex.exceptions.NotImplementedException;

import net.jafama.FastMath;

import seed.minerva.optics.types.Material;

/**
 * Schott borosilicate crown glass
 *
 */
public class BK7 extends Material{

	//Sellmeier Coefficients for BK7 (dispersion),
	//for l in micrometers
	private static final double C1 = 1.03961212;
	private static final double C2 = 	0.00600069867;

	private static final double C3 = 	0.231792344;
	private static final double C4 = 	0.0200179144;

	private static final double C5 = 	1.01046945;
	private static final double C6 = 	103.560653;


	LinearInterpolation1D transmittance;

	/**
	 * Builds the table once per instance; its 23 wavelengths rise monotonically and pair
	 * one-to-one with the 23 transmission values.
	 */
	public BK7(){
		transmittance = new LinearInterpolation1D(
				new double[] {310, 	320, 	334.1, 	350, 		365, 	370, 	380, 	390, 	400, 	404.7, 	420, 	435.8, 	460, 	500, 	546.1, 	580, 	620, 	660, 	700, 		1060, 		1529.6, 	1970.1, 	2325.4}, //wavelength, nm
				new double[] {0.07, 0.35, 0.77, 	0.93, 	0.969, 	0.974, 	0.98, 	0.989, 0.991, 0.993, 0.993, 0.994, 0.994, 0.996, 0.996, 	0.996, 0.997, 0.997, 0.998, 0.998, 		0.985, 	0.85, 		0.57	}); //transmission
	}


	@Override
	public int getNModes() {
		return 1;
	}

	@Override
	public double getRefractiveIndex(int modeNumber, double wavelength, double temperature) {
		wavelength *= 1e6;//wavelength given in meters, but Sellmeier coefficients use micrometers
		// For 0.5876e-6 m this gives 0.5876 and then 0.34527, and the three terms 1.05799, 0.24606
		// and -0.00338 add with 1 to 2.30067, so n is about 1.5168.
		wavelength = wavelength * wavelength;//lambda^2
		return FastMath.sqrt(1 +
			(C1 * wavelength)/(wavelength - C2) +
			(C3 * wavelength)/(wavelength - C4) +
			(C5 * wavelength)/(wavelength - C6)
		);
		
	}


	@Override
	public double getTransmission(int modeNumber, double wavelength, double temperature) {
		// Dividing by 1e-9 turns metres into the table's nanometres; at 546.1 nm the table value
		// 0.996 becomes 0.996^40, about 0.852.
		return FastMath.pow(transmittance.eval(wavelength / 1e-9), 40);
	}


	@Override
	public double getVerdetConstant(int modeNumber, double wavelen, double temperature) {
		throw new NotImplementedException();
	}
	
}
