package seed.minerva.optics.interfaces;

import net.jafama.FastMath;

/**
 * An ideal dielectric interface calculating reflection and transmission according to the standard
 * Fresnel equations.
 *
 */
public class IsoIsoStdFresnel extends IsoIsoInterface {

	/**
	 * Shared zero-absorption instance returned by both idealFresnel() and ideal().
	 */
	private static final IsoIsoStdFresnel ideal = new IsoIsoStdFresnel(0);
	
	public final static IsoIsoStdFresnel idealFresnel(){
		return ideal;
	}

	/**
	 * Constructor
	 * 
	 * @param absorbedIntensityFraction the fraction of incident light that is absorbed by the interface
	 */
	public IsoIsoStdFresnel(double absorbedIntensityFraction) {
		super(absorbedIntensityFraction);
	}

	@Override
	public IsoIsoInterface.InterfaceCoeffs getTransmissionReflectionCoefficients(double nI, double nT, double cosThetaI, double cosThetaT, double wavelength){
		InterfaceCoeffs ret = new InterfaceCoeffs();

		//calculate reflection coefficients
		//reflection coefficient for s-polarized rays
		ret.RsRe = (nI*cosThetaI - nT*cosThetaT) / (nI*cosThetaI + nT*cosThetaT);
		//reflection coefficient for p-polarized rays
		ret.RpRe = (nT*cosThetaI - nI*cosThetaT) / (nI*cosThetaT + nT*cosThetaI);
		// Real indices give real coefficients, so no phase shift is carried.
		ret.RsIm = 0;
		ret.RpIm = 0;

		//calculate transmission coefficients
		//transmission coefficient for s-polarized rays
		ret.TsRe = 2*nI*cosThetaI / (nI*cosThetaI + nT*cosThetaT);
		//transmission coefficient for p-polarized rays
		ret.TpRe = 2*nI*cosThetaI / (nI*cosThetaT + nT*cosThetaI);
		ret.TsIm = 0;
		ret.TpIm = 0;

		//get ray energy scaling amplitude
		double deltaCSA = FastMath.sqrt(nT*cosThetaT/(nI*cosThetaI));
		//scale the transmission coefficients
		ret.TsRe *= deltaCSA;
		ret.TpRe *= deltaCSA;

		return ret;
	}

	public static IsoIsoInterface ideal(){
		return idealFresnel();
	}
}
