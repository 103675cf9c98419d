/*
 * Describes a single-mode glass with the same scheme as the other Sellmeier glass: the refractive
 * index comes from a three-term Sellmeier sum over the squared wavelength in micrometres, and the
 * transmission is an interpolated table value raised to a fixed power. Mode number and temperature
 * never change any result.
 */
package seed.minerva.optics.materials;

import garlenex.LinearInterpolation1D;

import net.jafama.FastMath;

import seed.minerva.optics.types.Material;

/**
 * Schott SF L6 glass
 *
 */
public class SchottSFL6 extends Material {

    //Sellmeier Coefficients (dispersion)
    //for l in micrometers
    private static final double C1 = 1.72448482;
    private static final double C2 = 	0.0134871947;

    private static final double C3 = 	0.390104889;
    private static final double C4 = 	0.0569318095;

    private static final double C5 = 	1.04572858;
    private static final double C6 = 	118.557185;
    

    /**
     * Filled in the constructor; it maps wavelength in nanometres to a transmission value taken
     * from the 19 pairs given there.
     */
    LinearInterpolation1D transmittance;

    public SchottSFL6(){
        transmittance = new LinearInterpolation1D(
                new double[] 	{365.0, 	370.0, 	380.0, 	390.0, 	400.0, 	404.7, 	420.0, 	435.8, 	460.0, 	500.0, 	546.1, 	580.0, 	620.0, 	660.0, 	700.0, 	1060.0, 1529.6, 1970.1, 2325.4},//wavelength, nm
                new double[] 	{0.22, 		0.45, 	0.76, 	0.87, 	0.92, 	0.93, 	0.956, 	0.97, 	0.979, 	0.987, 	0.994, 0.996, 	0.997, 	0.998, 	0.998, 	0.998, 	0.998, 	0.989, 0.965}); //transmission
    }

    @Override
    public int getNModes() {
        return 1;
    }

    @Override
    public double getRefractiveIndex(int modeNumber, double wavelength, double temperature) {
        wavelength *= 1e6;//wavelength given in meters, but Sellmeier coefficients use micrometers
        // Squaring here is the only form the Sellmeier terms need, so each denominator subtracts a
        // coefficient from lambda squared, not from lambda.
        wavelength = wavelength * wavelength;//(lambda)^2
        return FastMath.sqrt(1 +
                (C1 * wavelength)/(wavelength - C2) +
                (C3 * wavelength)/(wavelength - C4) +
                (C5 * wavelength)/(wavelength - C6)
        );
    }

    @Override
    public double getTransmission(int modeNumber, double wavelength, double temperature) {
        // The exponent of 200 punishes small losses strongly: at 700 nm the table value 0.998
        // becomes 0.998^200, about 0.670.
        return FastMath.pow(transmittance.eval(wavelength / 1e-9), 200);
    }

    @Override
    public double getVerdetConstant(int modeNumber, double wavelen, double temperature) {
        // Returns this fixed value for every mode, wavelength and temperature.
        return 5.00e-5;
    }
}
