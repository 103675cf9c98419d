package seed.minerva.optics.materials;

/**
 * Lithium niobate (LiNbO3)
 *
 */
public class LithiumNiobate extends SellmeierBased {

	/**
	 * Sellmeier Coefficients for LiNbO3 (dispersion) for l in micrometers
	 */
	public LithiumNiobate(){
		super(new double[][]{
						{4.9048,	0.11775,	0.21802,	0.027153,	2.2314e-08, -2.9671e-08, 2.1429e-08,  24.5},
						{4.582, 	0.09921, 	0.21090, 	0.02194,  5.2716e-08, -4.9143e-08, 2.2971e-07,  24.5}
		}, 1.0);
		minWavelength = 400.0e-9;
		maxWavelength = 3.1e-6;
	}
}
