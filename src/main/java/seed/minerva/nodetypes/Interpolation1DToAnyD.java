/*
 * Interpolation1DToAnyD applies a linear one-dimensional interpolation to a single row of a
 * multi-dimensional position array, so it can be used as a ScalarND. eval(double[][]) picks row
 * multiDimSelect and hands it to the inherited eval, which updates the interpolant. The
 * extrapolation setters each change one setting while keeping the other.
 */
package seed.minerva.nodetypes;

import garlenex.Interpolation1D;

/**
 * Wrapper for the interpolation functions. Gives you a node to call eval on,
 * interpolating along one selected dimension of the given positions.
 * 
 * 
 *
 *
 */
public class Interpolation1DToAnyD extends Interpolation1DNode implements ScalarND{

	public int multiDimSelect=0;

	public Interpolation1DToAnyD() {
		// The default name is the simple class name, i.e. the text after the last dot in the
		// qualified name.
		this(Interpolation1DToAnyD.class.getName().substring(
				Interpolation1DToAnyD.class.getName().lastIndexOf(".") + 1), 0,
				Interpolation1D.EXTRAPOLATE_CONSTANT_VALUE, Double.NaN);
	}

	public Interpolation1DToAnyD(String name, int multiDimSelect,
			int extrapolationMode, double extrpolationValue) {
		super(name, INTERPOLATION_MODE_LINEAR, extrapolationMode,
				extrpolationValue);
		this.multiDimSelect = multiDimSelect;
	}

	@Override
	public double[] eval(double[][] pos) {
		// The selection is read on each call; with multiDimSelect = 1, the row pos[1] is
		// interpolated and all other rows are ignored.
		return eval(pos[multiDimSelect]);
	}

	public void setMultDimSelect(int multiDimSelect) {
		this.multiDimSelect = multiDimSelect;
		setChanged("multDimSelect");
	}

	public void setExtrapolationMode(int extrapolationMode) {
		setExtrapolation(extrapolationMode, getExtrapolationValue());
	}

	public void setExtrapolationValue(double extrapolationValue) {
		setExtrapolation(getExtrapolationMode(), extrapolationValue);
	}

}
