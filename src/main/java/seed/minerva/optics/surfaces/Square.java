package seed.minerva.optics.surfaces;

import garlenex.Algorithms;

import seed.minerva.optics.types.Interface;
import seed.minerva.optics.types.Medium;
import seed.minerva.optics.types.Surface;

/**
 * A flat rectangle: its centre, its unit normal, the unit direction of its height ('up'), its
 * width and its height.
 */
public class Square extends Surface {

	public double[] centre, normal, up;
	public double width, height;

	/** A rectangle with no media */
	public Square(String name, double[] centre, double[] normal, double[] up, double width, double height, Interface iface) {
		super(name, null, null, iface);
		this.centre = centre;
		this.normal = Algorithms.reNorm(normal.clone());
		this.up = Algorithms.reNorm(up.clone());
		this.width = width;
		this.height = height;
	}

	/**
	 * The rectangle with corners c1, c2, c3 (c2 the corner between the other two) and
	 * c1 + c3 - c2; its normal is (c2 - c1) x (c3 - c2) and its height runs along c3 - c2.
	 */
	public Square(String name, double[] c1, double[] c2, double[] c3, Medium frontMedium, Medium backMedium, Interface iface) {
		super(name, frontMedium, backMedium, iface);
		double[] a = new double[3], b = new double[3];
		centre = new double[3];
		for (int i = 0; i < 3; i++) {
			a[i] = c2[i] - c1[i];
			b[i] = c3[i] - c2[i];
			centre[i] = (c1[i] + c3[i]) / 2;
		}
		width = Algorithms.veclength(a);
		height = Algorithms.veclength(b);
		normal = Algorithms.reNorm(Algorithms.cross(a, b));
		up = Algorithms.reNorm(b);
	}
}
