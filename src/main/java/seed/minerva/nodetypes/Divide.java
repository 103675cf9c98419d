/*
 * Divides the first connected input by the second, where each may be a scalar, an array or a
 * matrix. Mode tracking and interface selection follow the same steps as the addition node:
 * parentReplaced records which typed fields are bound and shows one matching interface. Each
 * getter then divides elementwise into a new array for the exact combinations it handles and
 * throws MinervaRuntimeException for any other. Division uses double arithmetic, so a zero divisor
 * gives an infinity or NaN instead of an exception.
 */
package seed.minerva.nodetypes;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import seed.minerva.ConnectionPoint;
import seed.minerva.Graph;
import seed.minerva.MinervaRuntimeException;
import seed.minerva.Node;

/**
 * Divides the values of two operators (scalars, vectors or matrices)
 */

public class Divide extends BinaryOperator implements DoubleValue, DoubleArray, DoubleMatrix {
	/**
	 * Typed views of the dividend input; only the fields flagged in mode are read.
	 */
	DoubleValue ds_arg1;
	DoubleValue ds_arg2;

	DoubleArray dv_arg1;
	DoubleArray dv_arg2;

	DoubleMatrix dm_arg1;
	DoubleMatrix dm_arg2;

	/**
	 * One bit per input and type pair: the low three bits belong to the dividend and the high
	 * three to the divisor.
	 */
	final int D1 = 0x1;
	final int V1 = 0x2;
	final int M1 = 0x4;
	final int D2 = 0x8;
	final int V2 = 0x10;
	final int M2 = 0x20;

	int mode;

	public Divide() {
		this(null, "/");
	}

	public Divide(String name) {
		this(null, name);
	}

	/**
	 * This constructor takes no input nodes, so both connections must be made after construction,
	 * and mode stays zero until the first parent replacement.
	 */
	public Divide(Graph g, String name) {
		super(g, name);
		addConnectionPoint(new ConnectionPoint("arg1", new Class[] { DoubleValue.class,
				DoubleArray.class, DoubleMatrix.class }, false, new Field[] {
				getField("ds_arg1"), getField("dv_arg1"), getField("dm_arg1") }));
		addConnectionPoint(new ConnectionPoint("arg2", new Class[] { DoubleValue.class,
				DoubleArray.class, DoubleMatrix.class }, false, new Field[] {
				getField("ds_arg2"), getField("dv_arg2"), getField("dm_arg2") }));
	}

	@Override
	public void parentReplaced(ConnectionPoint connectionPoint, Node oldParent, Node newParent,
			Method newMethod) {

		super.parentReplaced(connectionPoint, oldParent, newParent, newMethod);

		// Reset so that a changed input type does not leave a stale flag set.
		mode = 0;

		if (ds_arg1 != null)
			mode |= D1;
		if (dv_arg1 != null)
			mode |= V1;
		if (dm_arg1 != null)
			mode |= M1;

		if (ds_arg2 != null)
			mode |= D2;
		if (dv_arg2 != null)
			mode |= V2;
		if (dm_arg2 != null)
			mode |= M2;

		// Same priority as addition: two scalars give a scalar, otherwise an array input wins over
		// a matrix input.
		if ((mode & D1) != 0 && (mode & D2) != 0)
			setVisibleInterfaces(new Class[] { DoubleValue.class });
		else if ((mode & V1) != 0 || (mode & V2) != 0) {
			setVisibleInterfaces(new Class[] { DoubleArray.class });
		} else if ((mode & M1) != 0 || (mode & M2) != 0) {
			setVisibleInterfaces(new Class[] { DoubleMatrix.class });
		}
	}

	//
	// DoubleValue implementation
	//
	public double getDouble() {
		// The scalar result is returned only when both inputs are scalars.
		if (mode == (D1 | D2))
			return ds_arg1.getDouble() / ds_arg2.getDouble();
		else
			throw new MinervaRuntimeException("This operator can not return a scalar value.");
	}

	//
	// DoubleArray implementation
	//
	@Override
	public double[] getDoubleArray() {
		// Example: scalar 6 over array {2, 3} gives mode D1|V2 and returns {3, 2}; in this branch
		// the scalar is the dividend.
		if (mode == (D1 | V2)) {
			double d1 = ds_arg1.getDouble();
			double[] d2 = dv_arg2.getDoubleArray();

			double[] ret = new double[d2.length];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = d1 / d2[i];
			}

			return ret;
		} else if (mode == (D2 | V1)) {
			// Here the array is the dividend, so {6, 9} over 3 gives {2, 3}.
			double[] d1 = dv_arg1.getDoubleArray();
			double d2 = ds_arg2.getDouble();

			double[] ret = new double[d1.length];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = d1[i] / d2;
			}

			return ret;
		} else if (mode == (V1 | V2)) {
			double[] d1 = dv_arg1.getDoubleArray();
			double[] d2 = dv_arg2.getDoubleArray();

			// Elementwise division needs equal lengths; there is no broadcasting.
			if (d1.length != d2.length)
				throw new MinervaRuntimeException(
						"Arrays must be of the same length for elementwise division");

			double[] ret = new double[d1.length];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = d1[i] / d2[i];
			}

			return ret;
		} else
			throw new MinervaRuntimeException("This operator can not return a scalar value.");
	}

	public double[][] getDoubleMatrix() {
		if (mode == (D1 | M2)) {
			double d1 = ds_arg1.getDouble();
			double[][] d2 = dm_arg2.getDoubleMatrix();

			// The shape follows the matrix divisor, using row 0's width for every row; a matrix
			// with no rows fails when row 0 is read.
			double[][] ret = new double[d2.length][d2[0].length];
			for (int i = 0; i < ret.length; i++) {
				for (int j = 0; j < ret[0].length; j++) {
					ret[i][j] = d1 / d2[i][j];
				}
			}

			return ret;
		} else if (mode == (D2 | M1)) {
			double[][] d1 = dm_arg1.getDoubleMatrix();
			double d2 = ds_arg2.getDouble();

			double[][] ret = new double[d1.length][d1[0].length];
			for (int i = 0; i < ret.length; i++) {
				for (int j = 0; j < ret[0].length; j++) {
					ret[i][j] = d1[i][j] / d2;
				}
			}

			return ret;
		} else if (mode == (M1 | M2)) {
			double[][] d1 = dm_arg1.getDoubleMatrix();
			double[][] d2 = dm_arg2.getDoubleMatrix();

			// Only row counts and row 0 widths are compared, then each element of the first matrix
			// is divided by the matching element of the second.
			if (d1.length != d2.length || d1[0].length != d2[0].length)
				throw new MinervaRuntimeException(
						"Matrices must be of the same size for elementwise multiplication");

			double[][] ret = new double[d1.length][d1[0].length];
			for (int i = 0; i < ret.length; i++) {
				for (int j = 0; j < ret[0].length; j++) {
					ret[i][j] = d1[i][j] / d2[i][j];
				}
			}

			return ret;
		} else
			throw new MinervaRuntimeException("This operator can not return a scalar value.");
	}
}
