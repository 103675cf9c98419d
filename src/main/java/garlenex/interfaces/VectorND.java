package garlenex.interfaces;

/** A vector field in 3D: positions in (3 x N), field values out (3 x N). */
public interface VectorND {
	public double[][] eval(double[][] pos);
}
