package seed.minerva.optics.types;

/**
 * A ray: where it starts, its unit direction, its wavelength (metres) and its complex electric
 * field (real and imaginary parts of a 3-vector, perpendicular to the direction), whose squared
 * magnitude is the ray's intensity.
 */
public class Ray {

	public double[] startPos;
	public double[] dir;
	public double wavelength;
	public double[] ERe, EIm;

	public Ray(double[] startPos, double[] dir, double wavelength, double[] ERe, double[] EIm) {
		this.startPos = startPos;
		this.dir = dir;
		this.wavelength = wavelength;
		this.ERe = ERe;
		this.EIm = EIm;
	}

	public double getIntensity() {
		double sum = 0;
		for (int i = 0; i < 3; i++)
			sum += ERe[i] * ERe[i] + EIm[i] * EIm[i];
		return sum;
	}
}
