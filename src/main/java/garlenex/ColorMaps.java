package garlenex;

public abstract class ColorMaps {

	/**
	 * Jet color map. This takes an integer, indicating how many colors to generate.
	 * For 256 colors, use jet(256).
	 * Outputs colors as 3-length double arrays, from 0 to 1.
	 *  
	 * @param nStarts
	 * @return
	 */
	public static double[][] jet(int nStarts) {
		double[][] col = new double[nStarts][];

		double[] cx = new double[]{0.0,0.125,0.375,0.625,0.875,1.0};
		
		LinearInterpolation1D iRed = new LinearInterpolation1D(cx, 
				new double[]{0.0,0.0,0.0,1.0,1.0,0.5});
		LinearInterpolation1D iGrn = new LinearInterpolation1D(cx, 
				new double[]{0.0,0.0,1.0,1.0,0.0,0.0});
		LinearInterpolation1D iBlu = new LinearInterpolation1D(cx, 
				new double[]{0.5,1.0,1.0,0.0,0.0,0.0});
		
		for(int i=0;i<nStarts;i++) {
			// A single colour takes the midpoint of the map, which also avoids 0/0; for nStarts=5,
			// x runs 0, 0.25, 0.5, 0.75, 1.
			double x = (nStarts==1?0.5:i/(nStarts-1.0));
			
			col[i] = new double[]{iRed.eval(x),iGrn.eval(x),iBlu.eval(x)};
		}
		
		return col;
	}


	
}
