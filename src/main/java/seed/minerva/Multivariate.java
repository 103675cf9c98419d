package seed.minerva;

import garlenex.DynamicIntArray;

import oneLiners.OneLiners;

import seed.minerva.nodetypes.BooleanArray;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleArrayWriteable;

/** 
 * 
 * <p>In case some components of the value are unused (not enabled), the value 
 *   acts as if the node had lower dimensionality than the normaial.</p>
 * 
 * note: review handling of null/default observations. they should be allowed 
 *   subject to the enable constraint, but perhaps they should be handled as 
 *   missing data in the future. Featuring this, e.g., non-first-order
 *   (floor) censoring schemes.
 */
public abstract class Multivariate extends ProbabilityNodeImpl implements DoubleArrayWriteable
{
	protected DoubleArray valueDataSource;
	protected BooleanArray enable;
	protected double[] value;
	protected int[] enableIndicies;
	protected double disableReplacementValue = Double.NaN;
	
	public static final String VALUE = "value";
	public static final String ENABLE = "enable";
	
	public Multivariate(String name)
	{
		super(name);

		addConnectionPoint(new DataSourceConnectionPoint(
				VALUE, DoubleArray.class, true, getField("valueDataSource")));

		// todo: rename "BooleanArray" to "LogicalArray".		
		addConnectionPoint(new ConnectionPoint(
				ENABLE, BooleanArray.class, true, getField("enable")));
	}
	
	@Override
	public void sampleAndSet()
	{
		setDoubleArray(sample());
	}
	
	@Override
	public double[] getDoubleArray()
	{
		// Brings enable and the data source up to date first, so the returned array matches the
		// current mask.
		update();
		
		// TODO: This is too complex when we have multiple roots. Rebuild!
		return value;
 	}

	@Override
	public void setDoubleArray(double[] value)
	{
		update();
		if (valueDataSource != null)
			issueValueOverwriteWarning();
		
		// Check for general consistency.
		// Should be the same as the dimensionality. An exception here is the empty array,
		//   used to set new values for low-level nodes. We need to set the value of 
		//   this array according to the current settings.
		int dim = this.dim();
		// A dimensionality of 0 skips the length check, so any length is accepted then.
		if (dim != 0 && dim != value.length)
		{
				throw new MinervaRuntimeException(
					"Dimension of value (" + value.length + ") differs from node " + 
						"dimensionality (" + dim + ") for node " + getName());
		}
	
		// It's always the nodewise generalized interface that is used.
		this.value = value;
		
		setChanged();
	}
	
	/** Set the value of the node employing a value array equivalent to the 
	 *    one with the node is "enabled" to generalize. */
	public void setDoubleArrayRaw(double[] valueRaw)
	{
		update();
		if (valueDataSource != null)
			issueValueOverwriteWarning();

		// This is only allowed value if the enable-mask can be applied, in which 
		//   case the length of the input array should be equal to the length of the 
		//   boolean enable-array.

		// Use enable-mask length for exception check if ther is a mask. else use 
		//   superclass length logic.
		if (enable != null)
		{
			int enableLength = enable.getBooleanArray().length;
			if (enableLength != valueRaw.length)
				throw new MinervaRuntimeException("Length of array of observations " +
					"for " + getName() + " must be " + enableLength);
			
			// apply the enable maska on the enabled values to form the generalized value.
			value = shuffleArray(valueRaw, enableIndicies, null); // no pre-allocated return value needed.
		}
		else
		{
			int dim = dim();
			if (valueRaw.length != dim)
				throw new MinervaRuntimeException("Length of array of observations " +
					"for " + getName() + " must be " + dim);

			// the equivalent value array equals the input array. Do not copy 
			//   values (but see ova in multinomial and categorical).
			value = valueRaw;
		}
		
		setChanged();		
	}
	
	/** Get the value as it would look with no forced generalization, assuming the 
	 *   current enable-configuration.
	 */
	public double[] getDoubleArrayRaw()
	{
		update();
		
		// If enable is null, the value is already the full array.
		if (enable == null)
			return value;
		else
		{
			return unshuffleArray(
					value, enableIndicies, enable.getBooleanArray().length, disableReplacementValue);
		}
	}

	public boolean[] getEnable()
	{
		update();
		return enable == null ? null : enable.getBooleanArray();
	}
	
	/** Generate a sample according to the seed-distribution of the class. */
	public abstract double[] sample();
	
	/** Generate a number of samples according to the seed-distribution of the class.*/
	public double[][] samples(int num)
	{
		update();
		// Each row allocated here is replaced by the array that sample() returns.
		double ret[][] = new double[num][dim()];
		for (int i = 0; i < num; i++)
			ret[i] = sample();
		return ret;
	}
	
	public abstract double logPdf(double[] p);
		
	@Override
	public boolean isUnivariate() { return false;	}

	public void setDisableReplacementValue(double disableReplacementValue) 
	{
		this.disableReplacementValue = disableReplacementValue;
		// The named change marks this field so dependents recompute on their next update.
		setChanged("disableReplacementValue");
	}

	public double getDisableReplacementValue() 
	{ return disableReplacementValue; }
	
	
	/* stuff that should probably be somewhere else */
	protected static double[] shuffleArray(double[] array, int[] indicies, double[] ret)
	{
		// A supplied ret needs at least indicies.length entries.
		if (ret == null)
			ret = new double[indicies.length];

		for (int i = 0; i < indicies.length; i++)
			ret[i] = array[indicies[i]];
		return ret;
	}
	
	// Todo: names of inputs are confusing -- same as in shuffle, but meaning is totally different.
	// in shuffle, inds[i] is the INPUT INDEX -- here, in case, it is supposed to represent 
	//   the OUTPUT INDEX!
	protected static double[] unshuffleArray(
		double[] array, int[] indicies, int dim, double emptyElementValue)
	{		
		double[] ret = new double[dim];
		for (int i = 0; i < ret.length; i++) 
		{
			ret[i] = emptyElementValue;
		}
		for (int i = 0; i < indicies.length; i++)
			ret[indicies[i]] = array[i];
		return ret;
	}

	protected static double[][] unshuffleSquareMatrix(double[][] matrix, int[] indicies, 
			int dim, double emptyElementValue)
	{		
		double[][] ret = new double[dim][dim];
		for (int i = 0; i < dim; i++) 
		{
			for (int j = 0; j < dim; j++) 
			{
				ret[i][j] = emptyElementValue;
			}
		}
		for (int i = 0; i < indicies.length; i++) 
		{
			for (int j = 0; j < indicies.length; j++) 
			{
				// Entry (i, j) of the compressed matrix goes to row indicies[i], column
				// indicies[j] of the full one.
				ret[indicies[i]][indicies[j]] = matrix[i][j];
			}			
		}
		return ret;
	}

	protected static double[][] shuffleSquareMatrix(
			double[][] matrix, int[] indicies, double[][] ret)
	{
		if (ret == null)
			ret = new double[indicies.length][indicies.length];
		
		for (int i = 0; i < indicies.length; i++)
			for (int j = 0; j < indicies.length; j++)
		
				ret[i][j] = matrix[indicies[i]][indicies[j]];
		return ret;
	}

	
	/** This update proxy performs updates intrinsic to the multivariate class. */
	@Override
	public void updateState()
	{
		boolean enableHasChanged = isAncestorChanged(ENABLE);
		// Captured before the mask is recomputed, so the remap below can still place the old
		// compressed values at their full positions.
		int[] oldEnableIndicies = enableIndicies;
		if (enableHasChanged)
		{
			// This is the intended way to use the enable node. This corresponds 
			//   exactly to the previous functionality of setting the enable-field.
			if (enable != null)
			{
				boolean[] e = enable.getBooleanArray();
				
				// Get inddices where enable[i] is true. This can probably be done 
				//   much more nicely like using some oneliner like find(e).
				DynamicIntArray indicies = new DynamicIntArray();
				for (int i = 0; i < e.length; i++)
					if (e[i])
						indicies.add(i);
				
				// Ascending positions of the true entries in enable, e.g. {true, false, true}
				// gives {0, 2}; value then holds only those enabled components.
				enableIndicies = indicies.getTrimmedArray();
			}
			else
			{
				enableIndicies = null;
			}
		}

		if (isAncestorChanged(VALUE) || enableHasChanged)
		{
			// Now, it gets a bit messy: Cases handled:
			
			if (valueDataSource != null)
			{
				// 1. valueDataSource: value is directly from the data-source.
				value = valueDataSource.getDoubleArray();

				// if enable is longer than the data source, values needs to
				//   be shuffled.
				if (enableIndicies != null && enableIndicies.length != value.length)
				{
					// A data source supplying more entries than enabled components is compressed
					// to the enabled ones; an equal length is taken as already compressed.
					value = shuffleArray(value, enableIndicies, null); // no pre-allocated buffer needed.
				}
			}
			else if (enableIndicies != null && (value == null || enableIndicies.length != value.length
					|| (enableHasChanged && oldEnableIndicies != null)))
			{
				// 2. if no direct valueDataSource is used, we are generalizing...
				
				// Case 1: ...and the value is null. In this case we will just create a new array 
				//   the length of enable. todo: use updateFlags or similar to query here.					
				if (value == null)
				{
					value = new double[enableIndicies.length];
				}
				else
				{
					if (oldEnableIndicies != null)
					{
						// Case: Enable-array was changed going from one OK to another.
						
						// Build new full array from the old enabled values, filling the 
						//   remaining elements with the replacement value.
						int nFull = Math.max(
							OneLiners.max(oldEnableIndicies), OneLiners.max(enableIndicies))+1;

						double[] newValues;
						if (valueDataSource != null)
						{
							newValues = valueDataSource.getDoubleArray();
						}									
						else
						{
							newValues = OneLiners.fillArray(disableReplacementValue, nFull);
						}
						
						/* We will unshuffle according to the right logic here. */
						for (int i = 0; i < oldEnableIndicies.length; i++)
						{
							// Old compressed values go back to their full positions; components
							// enabled only by the new mask keep disableReplacementValue when the
							// shuffle below picks them.
							newValues[oldEnableIndicies[i]] = value[i];
						}
						value = newValues;
					}

					// shuffle and save.
					value = shuffleArray(value, enableIndicies, null);
				}					
			}								
		}	
	}
}
